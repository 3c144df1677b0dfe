/*
 * Checks automatic discounts against the database filled by syncFromBackOffice. Six test discounts
 * and one variation link are saved beside the synced ones, and a five-item cart is recalculated at
 * locations 1 and 2. Each line is compared as a "type amount name" string, and the same cart then
 * feeds the display text and the breakdown. The session location, the link and the six discounts
 * are put back or removed in finally.
 */
package com.torrovio.service.business;

import com.torrovio.PosTestBase;
import com.torrovio.model.Discount;
import com.torrovio.model.DiscountVariation;
import com.torrovio.model.dto.CartItem;
import com.torrovio.model.dto.DiscountBreakdown;
import com.torrovio.model.dto.ShoppingCart;
import com.torrovio.repository.DiscountRepository;
import com.torrovio.repository.DiscountVariationRepository;
import com.torrovio.service.auth.SessionService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.*;

class DiscountServiceTest extends PosTestBase {

    @Autowired
    DiscountService discountService;
    @Autowired
    DiscountRepository discounts;
    @Autowired
    DiscountVariationRepository discountVariations;
    @Autowired
    SessionService sessionService;

    /**
     * Builds an unsaved discount for business 1 named "tsale-<id>". Location, dates, brand and
     * category stay unset unless the test sets them. The amount is parsed from a string, so it is
     * an exact decimal.
     */
    private static Discount discount(long id, String type, String amount, int priority) {
        return Discount.builder().id(id).name("tsale-" + id).businessId(1L).discountType(type)
                .discountAmount(new BigDecimal(amount)).priority(priority).build();
    }

    private static CartItem item(long variationId, String price) {
        return CartItem.builder().variationId(variationId).productName("v" + variationId)
                .unitPrice(new BigDecimal(price)).build();
    }

    /** "type amount name" of each cart item's discount. */
    private static List<String> applied(ShoppingCart cart) {
        // stripTrailingZeros followed by toPlainString makes 50.00 print as "50" rather than
        // "5E+1", so expected strings need no scale. A line without an applied name prints "null".
        return cart.getItems().stream().map(i -> i.getDiscountType() + " "
                + i.getDiscountAmount().stripTrailingZeros().toPlainString() + " "
                + i.getItemMetadata().get("appliedDiscountName")).toList();
    }

    /** Each item gets its best active discount (dates, flag, location, variation/brand/category, priority), fixed capped at the unit price; display and breakdown. */
    @Test
    void autoDiscountsPickTheBestActiveDiscountPerItem() throws Exception {
        syncFromBackOffice();
        // Dates sit a whole day from now, so the future discount has not started and the expired
        // one has ended at any time of day.
        LocalDateTime now = LocalDateTime.now();
        // Synced: "Happy hour drinks" 10 % on Beverages (priority 1), "Burger deal" 100 off variation 5
        // (priority 2), both at location 1. The smaller priority number wins; no priority ranks last.
        Discount brandFixed = discount(9301, "fixed", "500", 0);
        brandFixed.setBrandId(1L);
        // The three 50 % discounts have priority -1 and would outrank everything. No 50 % shows up
        // in the results because of the start date, the end date and the active flag.
        Discount future = discount(9302, "percentage", "50", -1);
        future.setCategoryId(1L);
        future.setStartsAt(now.plusDays(1));
        Discount expired = discount(9303, "percentage", "50", -1);
        expired.setCategoryId(1L);
        expired.setEndsAt(now.minusDays(1));
        Discount inactive = discount(9304, "percentage", "50", -1);
        inactive.setCategoryId(1L);
        inactive.setIsActive(false);
        // 9305 reaches ice cream only through the variation link saved below, and applies only at
        // location 2.
        Discount listed = discount(9305, "percentage", "20", 3);
        listed.setLocationId(2L);
        Discount unranked = discount(9306, "percentage", "90", 0);
        unranked.setPriority(null);
        unranked.setCategoryId(1L);
        unranked.setLocationId(1L);
        discounts.saveAll(List.of(brandFixed, future, expired, inactive, listed, unranked));
        Long location = sessionService.getUserLocationId();
        discountVariations.save(DiscountVariation.builder().discountId(9305L).variationId(6L).build());
        try {
            // water (brand 1, Beverages), juice (Beverages), burger (variation 5), ice cream (variation 6), crisps
            ShoppingCart cart = ShoppingCart.builder().businessId(1L).locationId(1L).items(new ArrayList<>(List.of(
                    item(1, "50"), item(2, "120"), item(5, "650"), item(6, "150"), item(9, "100")))).build();
            // At location 1, water's 500 fixed is capped to its 50 price. Juice gets 10 % of 120 =
            // 12, since amounts are money, not percent. Ice cream's discount is for location 2
            // only. Crisps match nothing, which shows as "fixed 0 null".
            discountService.autoRecalculateCartDiscounts(cart);
            assertEquals(List.of("fixed 50 tsale-9301", "percentage 12 Happy hour drinks", "fixed 100 Burger deal",
                    "fixed 0 null", "fixed 0 null"), applied(cart));

            // At location 2 the brand discount, which has no location, still applies. Juice and
            // burger lose their location-1 discounts on recalculation, and ice cream gets 20 % of
            // 150 = 30.
            cart.setLocationId(2L);
            discountService.autoRecalculateCartDiscounts(cart);
            assertEquals(List.of("fixed 50 tsale-9301", "fixed 0 null", "fixed 0 null",
                    "percentage 30 tsale-9305", "fixed 0 null"), applied(cart));

            assertEquals("tsale-9301", discountService.getDiscountDisplayForItem(cart.getItems().get(0)));
            assertNull(discountService.getDiscountDisplayForItem(cart.getItems().get(1)));
            // An item with an amount but no applied name is shown as the amount followed by "off".
            CartItem unnamed = item(9, "100");
            unnamed.setDiscountAmount(new BigDecimal("5"));
            assertEquals("5 off", discountService.getDiscountDisplayForItem(unnamed));

            cart.applyCartDiscount("fixed", new BigDecimal("10"));
            cart.getCartMetadata().put("cartDiscountName", "tsale-cart");
            // Item discounts are keyed by name in cart order, for discounted items only. The total
            // is 50 + 30 + the cart's 10 = 90.
            DiscountBreakdown breakdown = discountService.getCartDiscountBreakdown(cart);
            assertEquals(List.of("tsale-9301", "tsale-9305"), List.copyOf(breakdown.getItemDiscounts().keySet()));
            assertEquals("tsale-cart", breakdown.getCartDiscountName());
            assertThat(breakdown.getCartDiscount()).isEqualByComparingTo("10");
            assertThat(breakdown.getTotalDiscount()).isEqualByComparingTo("90");

            // The single-item call checks the current location; an item with no discount loses a stale one.
            sessionService.setCurrentLocationId(1L);
            // Only the business id is passed, so the same ice cream gets 0 here and 30 at location
            // 2.
            assertThat(discountService.applyAutoDiscountToCartItem(item(6, "150"), 1L).getDiscountAmount()).isZero();
            sessionService.setCurrentLocationId(2L);
            CartItem iceCream = discountService.applyAutoDiscountToCartItem(item(6, "150"), 1L);
            assertThat(iceCream.getDiscountAmount()).isEqualByComparingTo("30");
            CartItem crisps = item(9, "100");
            crisps.setDiscountAmount(new BigDecimal("5"));
            crisps.setItemMetadata(new HashMap<>(Map.of("appliedDiscountName", "old")));
            discountService.applyAutoDiscountToCartItem(crisps, 1L);
            assertThat(crisps.getDiscountAmount()).isZero();
            assertNull(crisps.getItemMetadata().get("appliedDiscountName"));
        } finally {
            sessionService.setCurrentLocationId(location);
            discountVariations.deleteById(new DiscountVariation.DiscountVariationId(9305L, 6L));
            discounts.deleteAllById(List.of(9301L, 9302L, 9303L, 9304L, 9305L, 9306L));
        }
    }
}
