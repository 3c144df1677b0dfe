package com.torrovio.model.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Items being sold at one business location. The cart discount is kept in the metadata under
 * "cartDiscountType" and "cartDiscountAmount" (money off the cart, a BigDecimal).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShoppingCart {
    private Long businessId;
    private Long locationId;
    @Builder.Default
    private List<CartItem> items = new ArrayList<>();
    @Builder.Default
    private Map<String, Object> cartMetadata = new HashMap<>();

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    /**
     * Records a cart discount: a "percentage" of the discounted item total, else a fixed amount,
     * never more than that total.
     */
    public void applyCartDiscount(String discountType, BigDecimal value) {
        // Subtotal is the sum of (unitPrice − discountAmount) × quantity, taking a missing price
        // or discount as 0 and a missing quantity as 1. For example, 100 less 10 for two units
        // gives 180.
        BigDecimal subtotal = BigDecimal.ZERO;
        if (items != null) {
            for (CartItem item : items) {
                BigDecimal price = item.getUnitPrice() != null ? item.getUnitPrice() : BigDecimal.ZERO;
                BigDecimal off = item.getDiscountAmount() != null ? item.getDiscountAmount() : BigDecimal.ZERO;
                BigDecimal qty = item.getQuantity() != null ? item.getQuantity() : BigDecimal.ONE;
                subtotal = subtotal.add(price.subtract(off).multiply(qty));
            }
        }
        BigDecimal amount = value != null ? value : BigDecimal.ZERO;
        if ("percentage".equalsIgnoreCase(discountType)) {
            // A percentage is taken of that subtotal at scale 4, so 10% of 180 is 18.0000. Any
            // other type, null included, is a fixed amount.
            amount = subtotal.multiply(amount).divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
        }
        cartMetadata.put("cartDiscountType", discountType);
        // Capped to 0..subtotal: a fixed 200 on 180 stores 180, and a negative value or subtotal
        // stores 0.
        cartMetadata.put("cartDiscountAmount", amount.min(subtotal).max(BigDecimal.ZERO));
    }
}
