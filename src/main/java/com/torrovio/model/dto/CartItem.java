package com.torrovio.model.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * One line of the shopping cart. The discount is per unit; its kind ("fixed" or "percentage")
 * and the applied discount's id and name sit in the metadata.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CartItem {
    private Long variationId;
    private String productName;
    private BigDecimal unitPrice;
    /**
     * Builder defaults are one unit, no discount and the fixed kind. Quantity is a BigDecimal, so
     * fractions such as 0.5 are allowed.
     */
    @Builder.Default
    private BigDecimal quantity = BigDecimal.ONE;
    @Builder.Default
    private BigDecimal discountAmount = BigDecimal.ZERO;
    @Builder.Default
    private String discountType = "fixed";
    @Builder.Default
    private Map<String, Object> itemMetadata = new HashMap<>();
}
