/*
 * Carries a payment made against a transaction between its JSON form, which uses snake_case names
 * for multiword fields, and the TransactionPayment entity. fromEntity copies all fifteen fields
 * into a new DTO without defaults. toEntity copies them back onto a given or new entity and
 * replaces a missing is_return with false and a missing amount with zero, so the entity never
 * receives null for either field.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.TransactionPayment;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * DTO for {@link com.torrovio.model.TransactionPayment}
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TransactionPaymentDto {

    private Long id;

    @JsonProperty("transaction_id")
    private Long transactionId;

    @JsonProperty("business_id")
    private Long businessId;

    /**
     * Boxed, so an absent JSON flag is null here and becomes false only in toEntity.
     */
    @JsonProperty("is_return")
    private Boolean isReturn;

    /**
     * BigDecimal keeps the amount exact. An entity with a null amount gives a DTO holding null,
     * but converting back stores zero, so a round trip does not return exactly what it started
     * with in that case.
     */
    private BigDecimal amount;

    private String method;

    @JsonProperty("transaction_no")
    private String transactionNo;

    @JsonProperty("paid_on")
    private LocalDateTime paidOn;

    @JsonProperty("created_by")
    private Long createdBy;

    @JsonProperty("payment_for")
    private Long paymentFor;

    private String note;

    @JsonProperty("payment_ref_no")
    private String paymentRefNo;

    @JsonProperty("deleted_at")
    private LocalDateTime deletedAt;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;

    public static TransactionPaymentDto fromEntity(TransactionPayment entity) {
        // Null in gives null out rather than an empty DTO.
        if (entity == null) return null;
        return TransactionPaymentDto.builder()
                .id(entity.getId())
                .transactionId(entity.getTransactionId())
                .businessId(entity.getBusinessId())
                .isReturn(entity.getIsReturn())
                .amount(entity.getAmount())
                .method(entity.getMethod())
                .transactionNo(entity.getTransactionNo())
                .paidOn(entity.getPaidOn())
                .createdBy(entity.getCreatedBy())
                .paymentFor(entity.getPaymentFor())
                .note(entity.getNote())
                .paymentRefNo(entity.getPaymentRefNo())
                .deletedAt(entity.getDeletedAt())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    /**
     * Fills the given payment, or a new one when null; a missing is_return is false and a missing
     * amount zero.
     */
    public TransactionPayment toEntity(TransactionPayment entity) {
        if (entity == null) {
            entity = new TransactionPayment();
        }
        // Every setter runs, so any field absent from the JSON clears the entity's value, except
        // the two fields that get defaults.
        entity.setId(id);
        entity.setTransactionId(transactionId);
        entity.setBusinessId(businessId);
        entity.setIsReturn(isReturn != null ? isReturn : Boolean.FALSE);
        // For example, a JSON payment without an amount yields an entity amount of 0 rather than
        // null.
        entity.setAmount(amount != null ? amount : BigDecimal.ZERO);
        entity.setMethod(method);
        entity.setTransactionNo(transactionNo);
        entity.setPaidOn(paidOn);
        entity.setCreatedBy(createdBy);
        entity.setPaymentFor(paymentFor);
        entity.setNote(note);
        entity.setPaymentRefNo(paymentRefNo);
        entity.setDeletedAt(deletedAt);
        entity.setCreatedAt(createdAt);
        entity.setUpdatedAt(updatedAt);
        return entity;
    }
}
