/*
 * Carries a quantity-available record, keyed by product, variation and location ids, between JSON
 * and the VariationLocationDetail entity, with Jackson mapping the fields to snake_case keys.
 * toEntity copies every field onto an entity, and fromEntity builds a DTO through the Lombok
 * builder.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.VariationLocationDetail;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.LocalDateTime;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class VariationLocationDetailDto {
    private Long id;

    @JsonProperty("product_id")
    private Long productId;

    @JsonProperty("variation_id")
    private Long variationId;

    @JsonProperty("location_id")
    private Long locationId;

    @JsonProperty("product_variation_id")
    private Long productVariationId;

    /**
     * BigDecimal keeps fractional quantities exact through JSON.
     */
    @JsonProperty("qty_available")
    private BigDecimal qtyAvailable;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;

    /**
     * Convert DTO to Entity (without JPA relationships)
     */
    public VariationLocationDetail toEntity(VariationLocationDetail entity) {
        // Passing null creates a new entity; passing an existing one updates it in place and
        // returns that same instance.
        if (entity == null) {
            entity = new VariationLocationDetail();
        }

        // Every field is overwritten, including id and both timestamps, so null fields in the DTO
        // clear the entity's values.
        entity.setId(this.id);
        entity.setProductId(this.productId);
        entity.setVariationId(this.variationId);
        entity.setLocationId(this.locationId);
        entity.setProductVariationId(this.productVariationId);
        entity.setQtyAvailable(this.qtyAvailable);
        entity.setCreatedAt(this.createdAt);
        entity.setUpdatedAt(this.updatedAt);

        return entity;
    }

    /**
     * Create DTO from Entity
     */
    public static VariationLocationDetailDto fromEntity(VariationLocationDetail entity) {
        // A null entity yields null rather than an empty DTO, so callers must check the result.
        if (entity == null) {
            return null;
        }

        return VariationLocationDetailDto.builder()
                .id(entity.getId())
                .productId(entity.getProductId())
                .variationId(entity.getVariationId())
                .locationId(entity.getLocationId())
                .qtyAvailable(entity.getQtyAvailable())
                .productVariationId(entity.getProductVariationId())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

}
