/*
 * Holds one subscription record as JSON with snake_case keys, mapped by Jackson, while Lombok
 * generates accessors, equals/hashCode, a builder and both constructors.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Map;

/**
 * Lombok's builder needs the all-args constructor, so it must be declared explicitly once the
 * no-args constructor, which Jackson can use, is added.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SubscriptionDataDto {

    private Long id;

    @JsonProperty("business_id")
    private Long businessId;

    @JsonProperty("package_id")
    private Long packageId;

    @JsonProperty("start_date")
    private LocalDateTime startDate;

    @JsonProperty("trial_end_date")
    private LocalDateTime trialEndDate;

    @JsonProperty("end_date")
    private LocalDateTime endDate;

    @JsonProperty("package_price")
    private BigDecimal packagePrice;

    /**
     * Untyped map, so each nested JSON value arrives as whatever Jackson's default types are, not
     * as a fixed structure.
     */
    @JsonProperty("package_details")
    private Map<String, Object> packageDetails;

    @JsonProperty("created_id")
    private Long createdId;

    @JsonProperty("paid_via")
    private String paidVia;

    @JsonProperty("payment_transaction_id")
    private String paymentTransactionId;

    private String status;

    private String note;

    @JsonProperty("deleted_at")
    private LocalDateTime deletedAt;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;

    /**
     * Wrapper type keeps a missing key as null, distinct from false.
     */
    @JsonProperty("is_grace_period")
    private Boolean isGracePeriod;

    /**
     * The Java field cannot be named package, a reserved word, so the annotation supplies the key.
     */
    @JsonProperty("package")
    private PackageDto packagePlan; // This maps to the nested "package" object
}
