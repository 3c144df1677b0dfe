/*
 * Carries a product variation between the ProductVariation entity and JSON, where Jackson uses the
 * snake_case names on the annotated fields. fromEntity copies every entity field into a new DTO.
 * toEntity writes the DTO's values back onto a given or new entity; it leaves createdAt and
 * updatedAt untouched and treats productId and isDummy specially. calculateSellPriceWithTax picks
 * one price from the two stored prices.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.ProductVariation;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProductVariationDto {

    private Long id;

    @JsonProperty("variation_template_id")
    private Integer variationTemplateId;

    private String name;

    @JsonProperty("product_id")
    private Long productId;

    @JsonProperty("is_dummy")
    private Boolean isDummy;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;

    @JsonProperty("api_id")
    private Integer apiId;

    @JsonProperty("default_sell_price")
    private BigDecimal defaultSellPrice;

    @JsonProperty("variation_name")
    private String variationName;

    @JsonProperty("profit_percent")
    private BigDecimal profitPercent;

    @JsonProperty("sell_price_inc_tax")
    private BigDecimal sellPriceIncTax;

    @JsonProperty("variation_value_id")
    private Integer variationValueId;

    /**
     * Converts entity to DTO
     */
    public static ProductVariationDto fromEntity(ProductVariation entity) {
        // A null entity maps to a null DTO rather than an empty one, so callers must check the
        // result.
        if (entity == null) {
            return null;
        }

        return ProductVariationDto.builder()
                .id(entity.getId())
                .variationTemplateId(entity.getVariationTemplateId())
                .name(entity.getName())
                .productId(entity.getProductId())
                .isDummy(entity.getIsDummy())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .apiId(entity.getApiId())
                .defaultSellPrice(entity.getDefaultSellPrice())
                .variationName(entity.getVariationName())
                .profitPercent(entity.getProfitPercent())
                .sellPriceIncTax(entity.getSellPriceIncTax())
                .variationValueId(entity.getVariationValueId())
                .apiId(entity.getApiId())
                .build();
    }

    /**
     * Converts DTO to Entity
     */
    public ProductVariation toEntity(ProductVariation entity) {
        // With a non-null argument the passed entity is changed in place and returned; with null a
        // fresh entity is built, so one method serves both create and update.
        if (entity == null) {
            entity = new ProductVariation();
        }

        // Set fields that exist in both DTO and Entity
        entity.setId(this.id);
        entity.setVariationTemplateId(this.variationTemplateId);
        entity.setName(this.name);

        // Only update productId if it's provided in the DTO
        if (this.productId != null && !this.productId.equals(entity.getProductId())) {
            entity.setProductId(this.productId);
        }

        // A missing flag becomes true, so a DTO built without isDummy yields a dummy variation.
        entity.setIsDummy(this.isDummy != null ? this.isDummy : true);

        // Set additional fields from DTO to Entity
        entity.setApiId(this.apiId);
        entity.setDefaultSellPrice(this.defaultSellPrice);
        entity.setVariationName(this.variationName);
        entity.setProfitPercent(this.profitPercent);
        entity.setSellPriceIncTax(this.sellPriceIncTax);
        entity.setVariationValueId(this.variationValueId);

        return entity;
    }

    /**
     * Calculates the sell price with tax using the most appropriate value
     */
    public BigDecimal calculateSellPriceWithTax() {
        // The tax-inclusive price wins: with sellPriceIncTax 12.00 and defaultSellPrice 10.00 the
        // result is 12.00.
        if (this.sellPriceIncTax != null) {
            return this.sellPriceIncTax;
        } else if (this.defaultSellPrice != null) {
            return this.defaultSellPrice;
        }
        // With both prices null the result is ZERO, so callers never receive null.
        return BigDecimal.ZERO;
    }
}
