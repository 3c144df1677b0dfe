/*
 * Chooses and applies automatic per-item discounts for a point-of-sale cart, then reads the
 * results back for display. Two entry points feed the same steps: applyAutoDiscountToCartItem
 * handles one item, loads its variation and product one at a time and takes the location from the
 * terminal, while autoRecalculateCartDiscounts resets every item, batch-loads variations and
 * products, and uses the cart's own business and location. Both call findBestApplicableDiscount,
 * which queries the business's active discounts, keeps those that isDiscountApplicableToVariation
 * accepts and picks one by priority. applyDiscountToCartItem then writes the per-unit amount and
 * the metadata keys that getDiscountDisplayForItem and getCartDiscountBreakdown later read,
 * chiefly appliedDiscountName.
 */
package com.torrovio.service.business;

import com.torrovio.model.Discount;
import com.torrovio.model.Product;
import com.torrovio.model.Variation;
import com.torrovio.model.dto.CartItem;
import com.torrovio.model.dto.DiscountBreakdown;
import com.torrovio.model.dto.ShoppingCart;
import com.torrovio.repository.DiscountRepository;
import com.torrovio.repository.ProductRepository;
import com.torrovio.repository.VariationRepository;
import com.torrovio.service.hardware.TerminalService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DiscountService {
    private static final Logger log = LoggerFactory.getLogger(DiscountService.class);
    @Autowired
    private DiscountRepository discountRepository;

    @Autowired
    private VariationRepository variationRepository;

    @Autowired
    private ProductRepository productRepository;

    /**
     * Supplies the location for the single-item path, which has no cart to read a location from.
     */
    @Autowired
    private TerminalService terminalService;

    /**
     * Apply the best applicable discount to a cart item
     */
    public CartItem applyAutoDiscountToCartItem(CartItem cartItem, Long businessId) {
        // These early returns leave the item exactly as it came in, so any discount it already
        // carried is kept rather than reset.
        if (cartItem == null || businessId == null || cartItem.getVariationId() == null) {
            return cartItem;
        }
        Variation variation = variationRepository.findById(cartItem.getVariationId()).orElse(null);
        if (variation == null) return cartItem;
        Product product = productRepository.findById(variation.getProductId()).orElse(null);
        if (product == null) return cartItem;
        // This call runs its own discount query, so each single-item call costs three repository
        // reads.
        Discount bestDiscount = findBestApplicableDiscount(businessId, variation, product,
                terminalService.getCurrentLocationId());

        if (bestDiscount != null) {
            applyDiscountToCartItem(cartItem, bestDiscount);
            log.info("Auto-applied discount '{}' to {} - {}: {}",
                    bestDiscount.getName(),
                    product.getName(),
                    variation.getName(),
                    bestDiscount.getDiscountDisplay());
        } else {
            // No discount found - keep as 0
            cartItem.setDiscountType("fixed");
            // Only the id and name metadata keys are removed here, so appliedDiscountType and
            // appliedDiscountValue from an earlier discount stay in the map.
            cartItem.setDiscountAmount(BigDecimal.ZERO);
            if (cartItem.getItemMetadata() != null) {
                cartItem.getItemMetadata().remove("appliedDiscountId");
                cartItem.getItemMetadata().remove("appliedDiscountName");
            }
        }

        return cartItem;
    }

    /**
     * Auto-apply discounts for ALL items in cart
     */
    public void autoRecalculateCartDiscounts(ShoppingCart cart) {
        // A null or empty cart returns before the reset, so nothing is changed.
        if (cart == null || !cart.hasItems()) {
            return;
        }
        log.info("autoRecalculateCartDiscounts");

        // Step 1: Reset discounts
        for (CartItem item : cart.getItems()) {
            // The reset comes first because step 3 writes only when a discount is found, so an
            // item whose old discount no longer applies has to finish at zero.
            item.setDiscountAmount(BigDecimal.ZERO);
            item.setDiscountType("fixed");
            if (item.getItemMetadata() != null) {
                item.getItemMetadata().remove("appliedDiscountId");
                item.getItemMetadata().remove("appliedDiscountName");
            }
        }

        // Step 2: Load data
        List<Long> variationIds = cart.getItems().stream()
                .map(CartItem::getVariationId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        log.info("variation Ids: {}", variationIds.size());

        // Starting with an empty map skips the repository call when no item has a variation id.
        Map<Long, Variation> variationMap = new HashMap<>();
        if (!variationIds.isEmpty()) {
            // Items that share a variation id share one entry here. Collectors.toMap throws
            // IllegalStateException if the returned list holds two variations with the same id.
            variationMap = variationRepository.findByIdIn(variationIds).stream()
                    .collect(Collectors.toMap(Variation::getId, v -> v));
        }

        // This list can hold the same product id more than once when variations share a product.
        // It can also be empty, and it is still passed to findByIdIn.
        List<Long> productIds = variationMap.values().stream()
                .map(Variation::getProductId)
                .collect(Collectors.toList());

        Map<Long, Product> productMap = productRepository.findByIdIn(productIds).stream()
                .collect(Collectors.toMap(Product::getId, p -> p));

        // Step 3: Apply discounts to each item
        for (CartItem item : cart.getItems()) {

            // An item with a null or unknown variation id gets no discount and keeps the zero set
            // in step 1.
            Variation variation = variationMap.get(item.getVariationId());
            if (variation != null) {
                // The product may be null when it was not loaded. The brand and category tests
                // then fail, and only an explicit variation match can apply.
                Product product = productMap.get(variation.getProductId());
                // Each item triggers its own findCurrentlyActiveDiscounts query, so a cart with n
                // items makes n discount queries.
                Discount bestDiscount = findBestApplicableDiscount(
                        cart.getBusinessId(), variation, product, cart.getLocationId()
                );


                if (bestDiscount != null) {
                    applyDiscountToCartItem(item, bestDiscount);
                } else {
                    log.info("No active discount found");
                }
            } else {
                log.info("No discount found for: {}", item.getProductName());
            }
        }
    }

    /**
     * Find the best applicable discount for an item
     */
    private Discount findBestApplicableDiscount(Long businessId, Variation variation,
                                                Product product, Long locationId) {
        if (businessId == null || variation == null) {
            return null;
        }
        LocalDateTime now = LocalDateTime.now();
        List<Discount> allDiscounts = discountRepository.findCurrentlyActiveDiscounts(businessId, now);

        log.info("findBestApplicableDiscount: {},{}", allDiscounts.size(),
                product != null ? product.getName() : null);
        // The comparator puts a null priority at the bottom and reverses the numeric order, so max
        // picks the discount with the smallest priority number, and one with null priority only
        // when no other applies. Example: with priorities 1, 5 and null, 1 wins. Ties return
        // whichever equal element the stream meets first.
        return allDiscounts.stream()
                .filter(discount -> isDiscountApplicableToVariation(discount, variation, product, locationId))
                .max(Comparator.comparing(Discount::getPriority, Comparator.nullsFirst(Comparator.reverseOrder())))
                .orElse(null);
    }

    /**
     * Check if discount applies to a specific variation
     */
    private boolean isDiscountApplicableToVariation(Discount discount, Variation variation,
                                                    Product product, Long locationId) {
        // Each candidate's isCurrentlyActive is checked again here, even though the repository
        // query was already asked for discounts active now.
        if (discount == null || variation == null || !discount.isCurrentlyActive()) {
            return false;
        }
        // The location filter applies only when both the discount and the caller name a location.
        // A discount with no location matches everywhere, and a null locationId skips the check.
        if (discount.getLocationId() != null && locationId != null) {
            if (!discount.getLocationId().equals(locationId)) {
                return false;
            }
        }
        // The three tests are independent, and the first one that matches returns true. A discount
        // flagged for both variations and a brand can therefore match through the brand even when
        // the variation is not in its list, and a discount with none of the flags never matches.
        if (discount.appliesToSpecificVariations()) {
            boolean variationMatches = discount.getVariations().stream()
                    .anyMatch(v -> variation.getId().equals(v.getId()));
            if (variationMatches) return true;
        }

        if (discount.appliesToBrand() && product != null && discount.getBrandId() != null) {
            // A product with a null brand id never matches, because the equals call is made on the
            // discount's non-null brand id.
            if (discount.getBrandId().equals(product.getBrandId())) return true;
        }

        if (discount.appliesToCategory() && product != null && discount.getCategoryId() != null) {
            if (discount.getCategoryId().equals(product.getCategoryId())) return true;
        }

        return false;
    }

    /**
     * Apply best cart level discount
     */
    private void applyBestCartLevelDiscount(ShoppingCart cart) {
        // Picks one cart-wide discount using the same priority order as items and records it in
        // the cart metadata.
        if (cart == null || !cart.hasItems()) return;

        LocalDateTime now = LocalDateTime.now();
        // The only filter here is the location rule used at item level; there is no variation,
        // brand or category test, so any active discount of the business can win.
        List<Discount> cartDiscounts = discountRepository.findCurrentlyActiveDiscounts(
                        cart.getBusinessId(), now
                )
                .stream()
                .filter(discount -> {
                    if (discount.getLocationId() != null && cart.getLocationId() != null) {
                        return discount.getLocationId().equals(cart.getLocationId());
                    }
                    return true;
                })
                .collect(Collectors.toList());

        Discount bestCartDiscount = cartDiscounts.stream()
                .max(Comparator.comparing(Discount::getPriority, Comparator.nullsFirst(Comparator.reverseOrder())))
                .orElse(null);

        // Only cartDiscountId, cartDiscountName and cartDiscountValue are written back below;
        // cartDiscountType and cartDiscountAmount are only removed.
        cart.getCartMetadata().remove("cartDiscountId");
        cart.getCartMetadata().remove("cartDiscountName");
        cart.getCartMetadata().remove("cartDiscountType");
        cart.getCartMetadata().remove("cartDiscountAmount");

        if (bestCartDiscount != null) {
            BigDecimal discountAmount;
            if (bestCartDiscount.isPercentageDiscount()) {
                discountAmount = bestCartDiscount.getDiscountAmount();
            } else {
                discountAmount = bestCartDiscount.getDiscountAmount();
            }

            // The discount's stored amount goes to the cart unchanged together with its type, not
            // as a computed currency figure.
            cart.applyCartDiscount(bestCartDiscount.getDiscountType(), discountAmount);
            cart.getCartMetadata().put("cartDiscountId", bestCartDiscount.getId());
            cart.getCartMetadata().put("cartDiscountName", bestCartDiscount.getName());
            cart.getCartMetadata().put("cartDiscountValue", bestCartDiscount.getDiscountAmount());

            log.info("Auto-applied cart discount '{}' - {}",
                    bestCartDiscount.getName(),
                    bestCartDiscount.getDiscountDisplay());
        } else {
            log.info("No discount found");
        }
    }

    /**
     * Apply specific discount to cart item
     */
    private void applyDiscountToCartItem(CartItem cartItem, Discount discount) {
        if (cartItem == null || discount == null) return;

        // The item keeps the discount's own type, while the amount set below is always a currency
        // value per unit.
        cartItem.setDiscountType(discount.getDiscountType());

        BigDecimal discountAmount;
        if (discount.isPercentageDiscount()) {
            // Percentage case: unit price times rate over 100, kept to 4 decimals with HALF_UP
            // rounding. For example 250.00 at 15 gives 3750.00 / 100 = 37.5000 off each unit.
            discountAmount = cartItem.getUnitPrice()
                    .multiply(discount.getDiscountAmount())
                    .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
        } else {
            discountAmount = discount.getDiscountAmount();

            // Only fixed amounts are capped at the unit price, so 300 off a 250 item becomes 250.
            if (discountAmount.compareTo(cartItem.getUnitPrice()) > 0) {
                discountAmount = cartItem.getUnitPrice();
            }
        }

        cartItem.setDiscountAmount(discountAmount);

        // A missing metadata map is created here, so the key writes below cannot fail on null.
        if (cartItem.getItemMetadata() == null) {
            cartItem.setItemMetadata(new HashMap<>());
        }
        cartItem.getItemMetadata().put("appliedDiscountId", discount.getId());
        cartItem.getItemMetadata().put("appliedDiscountName", discount.getName());
        cartItem.getItemMetadata().put("appliedDiscountType", discount.getDiscountType());
        cartItem.getItemMetadata().put("appliedDiscountValue", discount.getDiscountAmount());
        log.info("discount applied, {},{}", cartItem.getProductName(), discount.getName());
    }

    /**
     * Get discount description for display
     */
    public String getDiscountDisplayForItem(CartItem cartItem) {
        // Returns null for a null item, a null amount or any amount that is not above zero.
        if (cartItem == null || cartItem.getDiscountAmount() == null ||
                cartItem.getDiscountAmount().compareTo(BigDecimal.ZERO) <= 0) {
            return null;
        }

        String discountName = (String) cartItem.getItemMetadata().get("appliedDiscountName");
        if (discountName != null) {
            return discountName;
        }

        // Without a stored name this falls back to the raw BigDecimal text, for example "37.5000
        // off".
        return String.format("%s off", cartItem.getDiscountAmount());
    }

    /**
     * Get cart discount breakdown
     */
    public DiscountBreakdown getCartDiscountBreakdown(ShoppingCart cart) {
        DiscountBreakdown breakdown = new DiscountBreakdown();

        if (cart == null || !cart.hasItems()) {
            return breakdown;
        }

        for (CartItem item : cart.getItems()) {
            // Only positive item amounts are listed, and a missing name is shown as "Item
            // Discount".
            if (item.getDiscountAmount() != null &&
                    item.getDiscountAmount().compareTo(BigDecimal.ZERO) > 0) {
                String discountName = (String) item.getItemMetadata().get("appliedDiscountName");
                breakdown.addItemDiscount(
                        discountName != null ? discountName : "Item Discount",
                        item.getDiscountAmount()
                );
            }
        }

        // This reads cartDiscountAmount, which applyBestCartLevelDiscount removes but does not
        // write, so the cart line appears only if other code has set that key.
        BigDecimal cartDiscountAmount = (BigDecimal) cart.getCartMetadata().get("cartDiscountAmount");
        String cartDiscountName = (String) cart.getCartMetadata().get("cartDiscountName");

        if (cartDiscountAmount != null && cartDiscountAmount.compareTo(BigDecimal.ZERO) > 0) {
            breakdown.addCartDiscount(
                    cartDiscountName != null ? cartDiscountName : "Cart Discount",
                    cartDiscountAmount
            );
        }

        return breakdown;
    }
}
