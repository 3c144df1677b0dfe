/*
 * Carries a product variation between its persistence entity and a JSON API shape whose property
 * names are set by JsonProperty. fromEntity builds a DTO from an entity's fields and maps its
 * location details one by one, while toEntity writes the DTO's values back onto a given or new
 * entity. Small helpers derive active status, a stock figure that defaults to zero, and a profit
 * amount from the purchase price and percent.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.Variation;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class VariationDto {

    private Long id;

    private String name;

    @JsonProperty("product_id")
    private Long productId;

    @JsonProperty("sub_sku")
    private String subSku;

    @JsonProperty("product_variation_id")
    private Long productVariationId;

    @JsonProperty("woocommerce_variation_id")
    private Long woocommerceVariationId;

    @JsonProperty("variation_value_id")
    private Long variationValueId;

    @JsonProperty("default_purchase_price")
    private BigDecimal defaultPurchasePrice;

    @JsonProperty("dpp_inc_tax")
    private BigDecimal dppIncTax;

    @JsonProperty("profit_percent")
    private BigDecimal profitPercent;

    @JsonProperty("default_sell_price")
    private BigDecimal defaultSellPrice;

    @JsonProperty("sell_price_inc_tax")
    private BigDecimal sellPriceIncTax;

    @JsonProperty("combo_variations")
    private List<Map<String, Object>> comboVariations;

    @JsonProperty("media")
    private List<Map<String, Object>> media;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;

    @JsonProperty("deleted_at")
    private LocalDateTime deletedAt;

    /**
     * Location details
     */
    @JsonProperty("variation_location_details")
    private List<VariationLocationDetailDto> locationDetails;

    /**
     * Total available quantity across all locations
     */
    @JsonProperty("total_available_quantity")
    private BigDecimal totalAvailableQuantity;

    /**
     * Convert from Entity to DTO
     */
    public static VariationDto fromEntity(Variation entity) {
        // A null entity maps to null, so a stream of entities passed through this method yields
        // null elements for null inputs.
        if (entity == null) return null;

        VariationDto dto = VariationDto.builder()
                .id(entity.getId())
                .name(entity.getName())
                .productId(entity.getProductId())
                .subSku(entity.getSubSku())
                .productVariationId(entity.getProductVariationId())
                .woocommerceVariationId(entity.getWoocommerceVariationId())
                .variationValueId(entity.getVariationValueId())
                .defaultPurchasePrice(entity.getDefaultPurchasePrice())
                .dppIncTax(entity.getDppIncTax())
                .profitPercent(entity.getProfitPercent())
                .defaultSellPrice(entity.getDefaultSellPrice())
                .sellPriceIncTax(entity.getSellPriceIncTax())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .deletedAt(entity.getDeletedAt())
                .totalAvailableQuantity(entity.calculateTotalAvailableQuantity())
                .build();

        // When the entity has no location details or an empty list, locationDetails stays null
        // rather than becoming an empty list.
        if (entity.getLocationDetails() != null && !entity.getLocationDetails().isEmpty()) {
            dto.setLocationDetails(entity.getLocationDetails().stream()
                    .map(VariationLocationDetailDto::fromEntity)
                    .collect(Collectors.toList()));
        }

        return dto;
    }

    /**
     * Convert DTO to Entity
     */
    public Variation toEntity(Variation existingEntity) {
        // A supplied entity is changed in place and the same instance is returned, so callers
        // holding it see the new values.
        Variation entity = existingEntity != null ? existingEntity : new Variation();

        // Each field copied below is overwritten with the DTO's value as is, nulls included,
        // except where a default is applied.
        entity.setId(this.id);
        entity.setName(this.name);
        entity.setProductId(this.productId);
        entity.setSubSku(this.subSku);

        // Skip update if unchanged
        if (!Objects.equals(productVariationId, entity.getProductVariationId())) {
            entity.setProductVariationId(productVariationId);
        }

        entity.setWoocommerceVariationId(this.woocommerceVariationId);
        entity.setVariationValueId(this.variationValueId);
        entity.setDefaultPurchasePrice(this.defaultPurchasePrice);
        // Only dppIncTax and profitPercent fall back to zero when null; the other prices keep a
        // null.
        entity.setDppIncTax(this.dppIncTax != null ? this.dppIncTax : BigDecimal.ZERO);
        entity.setProfitPercent(this.profitPercent != null ? this.profitPercent : BigDecimal.ZERO);
        entity.setDefaultSellPrice(this.defaultSellPrice);
        entity.setSellPriceIncTax(this.sellPriceIncTax);
        entity.setDeletedAt(this.deletedAt);
        entity.setCreatedAt(this.createdAt);
        entity.setUpdatedAt(this.updatedAt);
        // This writes back the quantity that fromEntity took from calculateTotalAvailableQuantity,
        // or whatever a client sent.
        entity.setTotalAvailableQuantity(this.totalAvailableQuantity);

        return entity;
    }
    /**
     * Check if variation is active (not deleted)
     */
    public boolean isActive() {
        // Any non-null deletedAt, whatever its time, makes the variation inactive.
        return deletedAt == null;
    }

    /**
     * Get stock (alias for totalAvailableQuantity)
     */
    public BigDecimal getStock() {
        // A null total reads as zero, so callers can compare or add stock without a null check.
        return totalAvailableQuantity != null ? totalAvailableQuantity : BigDecimal.ZERO;
    }

    /**
     * Profit is taken from the purchase price, not the sell price: 80 at 25 percent gives 80 × 25
     * = 2000, divided by 100 to 20.0000, kept to four decimal places with HALF_UP rounding.
     */
    public BigDecimal calculateProfitAmount() {
        if (defaultPurchasePrice != null && profitPercent != null) {
            return defaultPurchasePrice.multiply(profitPercent)
                    .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
        }
        // A missing purchase price or percent yields zero rather than null.
        return BigDecimal.ZERO;
    }

}
