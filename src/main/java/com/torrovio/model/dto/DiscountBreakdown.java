/*
 * Collects the discounts applied to an order. Item discounts are summed per name in insertion
 * order, and one cart-level discount is kept by name and amount. A running total grows with every
 * add call, so callers record amounts first and then read the getters.
 */
package com.torrovio.model.dto;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiscountBreakdown {

    private final Map<String, BigDecimal> itemDiscounts = new LinkedHashMap<>();
    private BigDecimal cartDiscount = BigDecimal.ZERO;
    private String cartDiscountName;
    private BigDecimal totalDiscount = BigDecimal.ZERO;

    public void addItemDiscount(String name, BigDecimal amount) {
        // A repeated name sums its amounts, so "A" with 2 and then 3 stores 5; a null amount makes
        // merge throw a NullPointerException.
        itemDiscounts.merge(name, amount, BigDecimal::add);
        totalDiscount = totalDiscount.add(amount);
    }

    public void addCartDiscount(String name, BigDecimal amount) {
        this.cartDiscount = amount;
        this.cartDiscountName = name;
        this.totalDiscount = totalDiscount.add(amount);
    }

    /**
     * The live map is returned, so entries changed through it do not update the total.
     */
    public Map<String, BigDecimal> getItemDiscounts() { return itemDiscounts; }
    public BigDecimal getCartDiscount()               { return cartDiscount; }
    public String getCartDiscountName()               { return cartDiscountName; }
    public BigDecimal getTotalDiscount()              { return totalDiscount; }
}
