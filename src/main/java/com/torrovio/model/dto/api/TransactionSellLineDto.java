/*
 * Carries one sale line of a transaction between the TransactionSellLine entity and a REST JSON
 * shape, with snake_case names set by @JsonProperty. fromEntity copies the stored fields, computes
 * the display-only totals and adds product and variation names when those relations are loaded on
 * the entity. toEntity writes the editable fields back onto a given or new entity and fills
 * several missing numbers with zero; it writes no timestamps or display fields. The remaining
 * helpers classify lines by parentSellLineId and childrenType and pick a price to show.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.TransactionSellLine;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * DTO da TransactionSellLine per esposizione API REST
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class TransactionSellLineDto {

    private Long id;

    @JsonProperty("transaction_id")
    private Long transactionId;

    @JsonProperty("product_id")
    private Long productId;

    @JsonProperty("variation_id")
    private Long variationId;

    private BigDecimal quantity;

    @JsonProperty("mfg_waste_percent")
    private BigDecimal manufacturingWastePercent;

    @JsonProperty("quantity_returned")
    private BigDecimal quantityReturned;

    @JsonProperty("unit_price_before_discount")
    private BigDecimal unitPriceBeforeDiscount;

    @JsonProperty("unit_price")
    private BigDecimal unitPrice;

    @JsonProperty("line_discount_type")
    private String lineDiscountType;

    @JsonProperty("line_discount_amount")
    private BigDecimal lineDiscountAmount;

    @JsonProperty("unit_price_inc_tax")
    private BigDecimal unitPriceIncTax;

    @JsonProperty("item_tax")
    private BigDecimal itemTax;

    @JsonProperty("tax_id")
    private Long taxId;

    @JsonProperty("discount_id")
    private Long discountId;

    @JsonProperty("lot_no_line_id")
    private Long lotNoLineId;

    @JsonProperty("sell_line_note")
    private String sellLineNote;

    @JsonProperty("res_service_staff_id")
    private Long restaurantServiceStaffId;

    @JsonProperty("res_line_order_status")
    private String restaurantLineOrderStatus;

    @JsonProperty("woocommerce_line_items_id")
    private Long woocommerceLineItemsId;

    @JsonProperty("parent_sell_line_id")
    private Long parentSellLineId;

    @JsonProperty("children_type")
    private String childrenType;

    @JsonProperty("sub_unit_id")
    private Long subUnitId;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;

    @JsonProperty("deleted_at")
    private LocalDateTime deletedAt;

    // DTO fields aggiuntive per display
    @JsonProperty("product_name")
    private String productName;

    @JsonProperty("variation_name")
    private String variationName;

    @JsonProperty("product_sku")
    private String productSku;

    @JsonProperty("sub_sku")
    private String subSku;

    /**
     * Filled only by fromEntity, as unitPrice times quantity; toEntity never reads it, so a
     * client-sent value is dropped.
     */
    @JsonProperty("line_total")
    private BigDecimal lineTotal;

    @JsonProperty("line_total_with_tax")
    private BigDecimal lineTotalWithTax;

    /**
     * Taken from the entity's own getNetQuantity and not written back by toEntity.
     */
    @JsonProperty("net_quantity")
    private BigDecimal netQuantity;

    @JsonProperty("has_discount")
    private Boolean hasDiscount;

    /**
     * Factory method per convertire da entity a DTO
     */
    public static TransactionSellLineDto fromEntity(TransactionSellLine entity) {
        // A null entity yields a null DTO rather than an empty one, so callers mapping collections
        // may get null elements.
        if (entity == null) {
            return null;
        }

        // The discount type goes out as text, and toEntity parses it back with valueOf, which only
        // accepts an exact enum constant name. lineTotal ignores tax, discount and returns: unit
        // price 2.50 and quantity 4 give 10.00, and a missing price or quantity gives zero.
        // lineTotalWithTax and hasDiscount come from the entity's own methods.
        TransactionSellLineDto dto = TransactionSellLineDto.builder()
                .id(entity.getId())
                .transactionId(entity.getTransactionId())
                .productId(entity.getProductId())
                .variationId(entity.getVariationId())
                .quantity(entity.getQuantity())
                .manufacturingWastePercent(entity.getManufacturingWastePercent())
                .quantityReturned(entity.getQuantityReturned())
                .unitPriceBeforeDiscount(entity.getUnitPriceBeforeDiscount())
                .unitPrice(entity.getUnitPrice())
                .lineDiscountType(entity.getLineDiscountType() != null ? entity.getLineDiscountType().toString() : null)
                .lineDiscountAmount(entity.getLineDiscountAmount())
                .unitPriceIncTax(entity.getUnitPriceIncTax())
                .itemTax(entity.getItemTax())
                .taxId(entity.getTaxId())
                .discountId(entity.getDiscountId())
                .lotNoLineId(entity.getLotNoLineId())
                .sellLineNote(entity.getSellLineNote())
                .restaurantServiceStaffId(entity.getRestaurantServiceStaffId())
                .restaurantLineOrderStatus(entity.getRestaurantLineOrderStatus())
                .woocommerceLineItemsId(entity.getWoocommerceLineItemsId())
                .parentSellLineId(entity.getParentSellLineId())
                .childrenType(entity.getChildrenType())
                .subUnitId(entity.getSubUnitId())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .deletedAt(entity.getDeletedAt())
                .netQuantity(entity.getNetQuantity())
                .lineTotal(entity.getUnitPrice() != null && entity.getQuantity() != null
                        ? entity.getUnitPrice().multiply(entity.getQuantity()) : BigDecimal.ZERO)
                .lineTotalWithTax(entity.getLineTotalIncludingTax())
                .hasDiscount(entity.hasDiscount())
                .build();

        // Carica dati relazioni se disponibili
        if (entity.getProduct() != null) {
            // Name and SKU stay null when the product relation is not loaded, so clients must
            // allow for missing display fields.
            dto.setProductName(entity.getProduct().getName());
            dto.setProductSku(entity.getProduct().getSku());
        }
        if (entity.getVariation() != null) {
            dto.setVariationName(entity.getVariation().getName());
            dto.setSubSku(entity.getVariation().getSubSku());
        }

        return dto;
    }

    /**
     * Converte DTO in entità
     */
    public TransactionSellLine toEntity(TransactionSellLine entity) {
        // With a null argument a fresh entity is built; otherwise the caller's entity is changed
        // in place and the same instance is returned.
        if (entity == null) {
            entity = new TransactionSellLine();
        }

        // The id is copied as-is, so a DTO without an id clears the id of an existing entity
        // passed in.
        entity.setId(id);
        entity.setTransactionId(transactionId);
        entity.setProductId(productId);
        entity.setVariationId(variationId);
        // Null quantity, waste percent, returned quantity and pre-discount price become zero,
        // while unitPrice is copied even when null.
        entity.setQuantity(quantity != null ? quantity : BigDecimal.ZERO);
        entity.setManufacturingWastePercent(manufacturingWastePercent != null ? manufacturingWastePercent : BigDecimal.ZERO);
        entity.setQuantityReturned(quantityReturned != null ? quantityReturned : BigDecimal.ZERO);
        entity.setUnitPriceBeforeDiscount(unitPriceBeforeDiscount != null ? unitPriceBeforeDiscount : BigDecimal.ZERO);
        entity.setUnitPrice(unitPrice);
        // A null or unknown discount type leaves the entity's current type as it was instead of
        // failing the whole conversion; the match is case-sensitive.
        if (lineDiscountType != null) {
            try {
                entity.setLineDiscountType(TransactionSellLine.DiscountType.valueOf(lineDiscountType));
            } catch (IllegalArgumentException e) {
                // Ignora se tipo non valido
            }
        }
        // The discount amount falls back to zero, but the tax fields below keep null.
        entity.setLineDiscountAmount(lineDiscountAmount != null ? lineDiscountAmount : BigDecimal.ZERO);
        entity.setUnitPriceIncTax(unitPriceIncTax);
        entity.setItemTax(itemTax);
        entity.setTaxId(taxId);
        entity.setDiscountId(discountId);
        entity.setLotNoLineId(lotNoLineId);
        entity.setSellLineNote(sellLineNote);
        entity.setRestaurantServiceStaffId(restaurantServiceStaffId);
        entity.setRestaurantLineOrderStatus(restaurantLineOrderStatus);
        entity.setWoocommerceLineItemsId(woocommerceLineItemsId);
        entity.setParentSellLineId(parentSellLineId);
        // A missing childrenType is stored as an empty string, which isParentLine treats the same
        // as null.
        entity.setChildrenType(childrenType != null ? childrenType : "");
        entity.setSubUnitId(subUnitId);

        return entity;
    }

    /**
     * Verifica se è un modificatore
     */
    public boolean isModifier() {
        // Compared ignoring case, so "Modifier" also counts; a null childrenType gives false.
        return "modifier".equalsIgnoreCase(childrenType);
    }

    /**
     * Verifica se è un combo
     */
    public boolean isCombo() {
        // Same rule as isModifier: case is ignored and null gives false.
        return "combo".equalsIgnoreCase(childrenType);
    }

    /**
     * Verifica se è una linea padre
     */
    public boolean isParentLine() {
        // True only for a top-level line that names a child type: no parent id with childrenType
        // "combo" gives true, while an empty childrenType gives false. A line can be neither
        // parent nor child.
        return parentSellLineId == null && childrenType != null && !childrenType.isEmpty();
    }

    /**
     * Verifica se è una linea figlia
     */
    public boolean isChildLine() {
        // Any non-null parent id makes a child line, whatever childrenType holds.
        return parentSellLineId != null;
    }

    /**
     * Ritorna il prezzo (con tasse se disponibile)
     */
    public BigDecimal getUnitPriceDisplay() {
        // The tax-inclusive price wins only when it is above zero: unitPriceIncTax 0 with
        // unitPrice 8.00 shows 8.00, and when both are null the result is zero.
        if (unitPriceIncTax != null && unitPriceIncTax.compareTo(BigDecimal.ZERO) > 0) {
            return unitPriceIncTax;
        }
        return unitPrice != null ? unitPrice : BigDecimal.ZERO;
    }
}
