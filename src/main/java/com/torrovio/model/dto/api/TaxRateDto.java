/*
 * Carries a tax rate between the JSON API and the TaxRate entity, with each snake_case JSON name
 * set per field by JsonProperty. fromEntity builds a DTO from an entity field by field, and
 * toEntity writes the same eleven fields back onto a given or new entity.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.TaxRate;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * DTO for {@link com.torrovio.model.TaxRate}
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TaxRateDto {
    
    private Long id;

    @JsonProperty("business_id")
    private Long businessId;

    private String name;

    private BigDecimal amount;

    @JsonProperty("is_tax_group")
    private Boolean isTaxGroup;

    @JsonProperty("for_tax_group")
    private Boolean forTaxGroup;

    @JsonProperty("created_by")
    private Long createdBy;

    @JsonProperty("woocommerce_tax_rate_id")
    private Integer woocommerceTaxRateId;

    @JsonProperty("deleted_at")
    private LocalDateTime deletedAt;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;
    
    /**
     * Returns null for a null entity instead of throwing, so callers mapping an optional relation
     * must handle a null result.
     */
    public static TaxRateDto fromEntity(TaxRate entity) {
        if (entity == null) return null;
        return TaxRateDto.builder()
            .id(entity.getId())
            .businessId(entity.getBusinessId())
            .name(entity.getName())
            .amount(entity.getAmount())
            .isTaxGroup(entity.getIsTaxGroup())
            .forTaxGroup(entity.getForTaxGroup())
            .createdBy(entity.getCreatedBy())
            .woocommerceTaxRateId(entity.getWoocommerceTaxRateId())
            .deletedAt(entity.getDeletedAt())
            .createdAt(entity.getCreatedAt())
            .updatedAt(entity.getUpdatedAt())
            .build();
    }
    
    /**
     * Overwrites every field of the target with this DTO's value, including id and the audit
     * timestamps, so a field left null here clears the entity's value rather than keeping it. A
     * null target is replaced by a fresh TaxRate; otherwise the passed-in instance itself is
     * changed and returned.
     */
    public TaxRate toEntity(TaxRate entity) {
        if (entity == null) {
            entity = new TaxRate();
        }
        entity.setId(id);
        entity.setBusinessId(businessId);
        entity.setName(name);
        entity.setAmount(amount);
        entity.setIsTaxGroup(isTaxGroup);
        entity.setForTaxGroup(forTaxGroup);
        entity.setCreatedBy(createdBy);
        entity.setWoocommerceTaxRateId(woocommerceTaxRateId);
        entity.setDeletedAt(deletedAt);
        entity.setCreatedAt(createdAt);
        entity.setUpdatedAt(updatedAt);
        return entity;
    }
}
