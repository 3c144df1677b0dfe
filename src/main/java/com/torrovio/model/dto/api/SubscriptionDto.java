/*
 * Carries subscription data across the JSON API under snake_case keys and converts it to and from
 * the Subscription entity. fromEntity builds a new DTO, widening the entity's calendar dates to
 * midnight timestamps and turning the status enum into its name. toEntity writes the DTO onto a
 * given or new entity, cutting timestamps back to dates and parsing the status name. A round trip
 * keeps each date but drops any time of day, so 10:30 on the start date returns as 00:00.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.Subscription;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Map;

/**
 * DTO for Subscription entity
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SubscriptionDto {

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

    // Grace period fields
    @JsonProperty("is_grace_period")
    private Boolean isGracePeriod;

    /**
     * Nested package plan, serialized under the JSON key "package". fromEntity fills it through
     * PackageDto.fromEntity when the entity has a plan.
     */
    @JsonProperty("package")
    private PackageDto packagePlan;

    /**
     * Create a SubscriptionDto from a Subscription entity
     * @param entity The Subscription entity
     * @return The SubscriptionDto
     */
    public static SubscriptionDto fromEntity(Subscription entity) {
        // A null entity yields a null DTO rather than an empty one.
        if (entity == null) {
            return null;
        }

        // Each date and the status are null-checked before conversion because atStartOfDay and
        // name would throw on null. A null source leaves the DTO field null.
        return SubscriptionDto.builder()
                .id(entity.getId())
                .businessId(entity.getBusinessId())
                .packageId(entity.getPackageId())
                .startDate(entity.getStartDate() != null ? entity.getStartDate().atStartOfDay() : null)
                .trialEndDate(entity.getTrialEndDate() != null ? entity.getTrialEndDate().atStartOfDay() : null)
                .endDate(entity.getEndDate() != null ? entity.getEndDate().atStartOfDay() : null)
                .packagePrice(entity.getPackagePrice())
                .createdId(entity.getCreatedId())
                .paidVia(entity.getPaidVia())
                .paymentTransactionId(entity.getPaymentTransactionId())
                .status(entity.getStatus() != null ? entity.getStatus().name() : null)
                .note(entity.getNote())
                .deletedAt(entity.getDeletedAt())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .isGracePeriod(entity.getIsGracePeriod())
                .packagePlan(entity.getPackagePlan() != null ? PackageDto.fromEntity(entity.getPackagePlan()) : null)
                .build();
    }

    /**
     * Convert this DTO to a Subscription entity
     * @param entity The existing entity to update, or null to create a new one
     * @return The updated or new Subscription entity
     */
    public Subscription toEntity(Subscription entity) {
        // Passing an existing entity updates it in place, and passing null creates a fresh one.
        if (entity == null) {
            entity = new Subscription();
        }

        // These setters run unconditionally, so a null in the DTO overwrites the entity's value.
        // The guarded dates and status below behave differently.
        entity.setId(this.id);
        entity.setBusinessId(this.businessId);
        entity.setPackageId(this.packageId);
        // Null dates are skipped, so the entity keeps what it already holds. toLocalDate discards
        // the time, so a timestamp at 18:45 stores only its day.
        if (startDate != null)
            entity.setStartDate(this.startDate.toLocalDate());
        if (trialEndDate != null)
            entity.setTrialEndDate(this.trialEndDate.toLocalDate());
        if (endDate != null)
            entity.setEndDate(this.endDate.toLocalDate());
        entity.setPackagePrice(this.packagePrice);
        entity.setCreatedId(this.createdId);
        entity.setPaidVia(this.paidVia);
        entity.setPaymentTransactionId(this.paymentTransactionId);
        // valueOf needs the exact enum constant name. It throws IllegalArgumentException for any
        // other string, including one that differs only in letter case.
        if (this.status != null)
            entity.setStatus(Subscription.SubscriptionStatus.valueOf(this.status));
        entity.setNote(this.note);
        entity.setDeletedAt(this.deletedAt);
        entity.setCreatedAt(this.createdAt);
        entity.setUpdatedAt(this.updatedAt);

        entity.setIsGracePeriod(this.isGracePeriod);
        return entity;
    }
}
