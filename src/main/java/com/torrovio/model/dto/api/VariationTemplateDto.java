/*
 * Moves variation templates between JSON and the VariationTemplate entity and adds display
 * helpers. fromEntity copies scalar fields, converts each child through
 * VariationValueTemplateDto.fromEntity and derives valuesCount from the child list size. toEntity
 * writes back only scalar fields. getSummary reads valuesCount and isLinkedToWooCommerce.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.VariationTemplate;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

/**
 * DTO for VariationTemplate entity
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class VariationTemplateDto {

    private Long id;

    private String name;

    @JsonProperty("business_id")
    private Long businessId;

    @JsonProperty("woocommerce_attr_id")
    private Integer woocommerceAttrId;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;

    // Related data
    @JsonProperty("values")
    private List<VariationValueTemplateDto> variationValues;

    /**
     * toEntity ignores this field, so it means something only when filled by fromEntity or a
     * caller.
     */
    @JsonProperty("values_count")
    private Long valuesCount;

    /**
     * Convert DTO to Entity
     */
    public VariationTemplate toEntity(VariationTemplate entity) {
        if (entity == null) {
            entity = new VariationTemplate();
        }

        // variationValues and valuesCount are not written back, so edits to the DTO's values list
        // do not reach the entity here.
        entity.setId(this.id);
        entity.setName(this.name);
        entity.setBusinessId(this.businessId);
        entity.setWoocommerceAttrId(this.woocommerceAttrId);
        entity.setCreatedAt(this.createdAt);
        entity.setUpdatedAt(this.updatedAt);

        return entity;
    }

    /**
     * Create DTO from Entity
     */
    public static VariationTemplateDto fromEntity(VariationTemplate entity) {
        if (entity == null) {
            return null;
        }

        return VariationTemplateDto.builder()
                .id(entity.getId())
                .name(entity.getName())
                .businessId(entity.getBusinessId())
                .woocommerceAttrId(entity.getWoocommerceAttrId())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .valuesCount(entity.getVariationValues() != null ? entity.getVariationValues().size() : 0L)
                .variationValues(entity.getVariationValues() != null ?
                        entity.getVariationValues().stream()
                                .map(VariationValueTemplateDto::fromEntity)
                                .collect(Collectors.toList()) : null)
                .build();
    }

    /**
     * Get a summary string for display purposes
     */
    public String getSummary() {
        StringBuilder summary = new StringBuilder();
        // A null name or id appears as the text null. For name Size, id 7, valuesCount 3 and
        // woocommerceAttrId 12 the result is Size (ID: 7) - 3 values - WooCommerce ID: 12.
        summary.append(name).append(" (ID: ").append(id).append(")");

        if (valuesCount != null && valuesCount > 0) {
            summary.append(" - ").append(valuesCount).append(" values");
        }

        if (isLinkedToWooCommerce()) {
            summary.append(" - WooCommerce ID: ").append(woocommerceAttrId);
        }

        return summary.toString();
    }

    /**
     * Check if this template is linked to WooCommerce
     */
    public boolean isLinkedToWooCommerce() {
        // Zero and negative ids count as unlinked, the same as null.
        return woocommerceAttrId != null && woocommerceAttrId > 0;
    }

    /**
     * Check if this template has variation values
     */
    public boolean hasVariationValues() {
        // Checks the list rather than valuesCount, so the two can disagree when only one was set.
        return variationValues != null && !variationValues.isEmpty();
    }
}
