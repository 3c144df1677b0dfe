/*
 * Models a stored discount: a percentage or fixed amount, optional brand, category, location or
 * variation targeting, and an active flag with an optional date window. JPA lifecycle callbacks
 * assign the id and the timestamps on insert and update. After a load, the eagerly fetched join
 * rows are flattened into a transient list of distinct variations, which the variation helpers
 * read and edit in memory. calculateFinalPrice builds on calculateDiscount, which branches on
 * discountType. The date checks read the clock on every call, so results change over time.
 */
package com.torrovio.model;

import com.torrovio.util.IdGenerator;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.PostLoad;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Discount entity representing discounts and offers
 * Supports flexible discount application and variation targeting
 */
@Entity
@Table(name = "discounts", indexes = {
    @Index(name = "discounts_business_id_index", columnList = "business_id"),
    @Index(name = "discounts_brand_id_index", columnList = "brand_id"),
    @Index(name = "discounts_category_id_index", columnList = "category_id"),
    @Index(name = "discounts_location_id_index", columnList = "location_id"),
    @Index(name = "discounts_priority_index", columnList = "priority")
})
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder

public class Discount {
    
    // Left null by default so onCreate can tell a new row and draw an id from IdGenerator; an id
    // set by the caller is kept.
    @Id
    @Column(name = "id")
    @Builder.Default

    private Long id = null;
    
    @Column(name = "name", nullable = false, length = 191)
    private String name;
    
    // The same column is mapped read-only by the business association below, so this field is the
    // one that is written; the brand, category and location ids work the same way.
    @Column(name = "business_id", nullable = false)

    private Long businessId;
    
    @Column(name = "brand_id")

    private Long brandId;
    
    @Column(name = "category_id")

    private Long categoryId;
    
    @Column(name = "location_id")

    private Long locationId;
    
    @Column(name = "priority")

    private Integer priority;
    
    @Column(name = "discount_type", length = 191)

    private String discountType;
    
    // Read as percentage points or as a money amount, depending on discountType; the zero default
    // makes a builder-made discount fail isValid until a positive amount is set.
    @Column(name = "discount_amount", precision = 22, scale = 4, nullable = false)
    @Builder.Default

    private BigDecimal discountAmount = BigDecimal.ZERO;
    
    @Column(name = "starts_at")
    private LocalDateTime startsAt;
    
    @Column(name = "ends_at")
    private LocalDateTime endsAt;
    
    // A Boolean object that isCurrentlyActive unboxes, so a null value there throws
    // NullPointerException.
    @Column(name = "is_active", nullable = false)
    @Builder.Default

    private Boolean isActive = true;
    
    @Column(name = "applicable_in_spg")
    @Builder.Default

    private Boolean applicableInSpg = false;
    
    @Column(name = "applicable_in_cg")
    @Builder.Default

    private Boolean applicableInCg = false;
    
    @Column(name = "created_at")
    private LocalDateTime createdAt;
    
    @Column(name = "updated_at")
    private LocalDateTime updatedAt;
    
    // Relationships
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "business_id", insertable = false, updatable = false,
                foreignKey = @ForeignKey(name = "discounts_business_id_foreign"))

    private Business business;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "brand_id", insertable = false, updatable = false,
                foreignKey = @ForeignKey(name = "discounts_brand_id_foreign"))

    private Brand brand;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "category_id", insertable = false, updatable = false,
                foreignKey = @ForeignKey(name = "discounts_category_id_foreign"))

    private Category category;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "location_id", insertable = false, updatable = false,
                foreignKey = @ForeignKey(name = "discounts_location_id_foreign"))

    private BusinessLocation location;
    
    // Loaded eagerly; loadVariations reads it in the @PostLoad callback.
    @OneToMany(mappedBy = "discount", fetch = FetchType.EAGER)
    @Builder.Default

    private List<DiscountVariation> discountVariations = new ArrayList<>();
    
    // Not persisted: built from discountVariations or through addVariation, and changes here do
    // not touch discountVariations.
    @Transient

    private List<Variation> variations;
    
    // Discount types
    public static final String TYPE_PERCENTAGE = "percentage";
    // Matched case-insensitively against discountType; any other value, or null, yields a zero
    // discount.
    public static final String TYPE_FIXED = "fixed";
    
    // Callbacks
    @PrePersist
    protected void onCreate() {
        // The id is assigned only when none was supplied.
        if (id == null) {
            id = IdGenerator.getNextDiscountId();
        }
        createdAt = LocalDateTime.now();
        updatedAt = LocalDateTime.now();
    }
    
    @PreUpdate
    protected void onUpdate() {
        updatedAt = LocalDateTime.now();
    }
    
    // Load variations
    @PostLoad
    public void loadVariations() {
        // Drops join rows with no variation and removes duplicates by Variation equality.
        if (discountVariations != null) {
            variations = discountVariations.stream()
                    .map(DiscountVariation::getVariation)
                    .filter(Objects::nonNull)
                    .distinct()
                    .collect(Collectors.toList());
        } else {
            variations = new ArrayList<>();
        }
    }
    
    /**
     * Get applicable variations for this discount
     */
    public List<Variation> getVariations() {
        // Covers instances not loaded by JPA, such as builder-made ones, by deriving the list on
        // first access.
        if (variations == null) {
            loadVariations();
        }
        return variations;
    }
    
    /**
     * Check if discount is percentage type
     */
    public boolean isPercentageDiscount() {
        return TYPE_PERCENTAGE.equalsIgnoreCase(discountType);
    }
    
    /**
     * Check if discount is fixed amount type
     */
    public boolean isFixedDiscount() {
        return TYPE_FIXED.equalsIgnoreCase(discountType);
    }
    
    /**
     * Validate discount required fields
     */
    public boolean isValid() {
        // Requires a name that is not blank after trimming, a business, and a strictly positive
        // amount; percentages above 100 are not rejected.
        return name != null && !name.trim().isEmpty()
                && businessId != null
                && discountAmount != null
                && discountAmount.compareTo(BigDecimal.ZERO) > 0;
    }
    
    /**
     * Check if discount is currently active based on dates and flag
     */
    public boolean isCurrentlyActive() {
        if (!isActive) return false;
        
        LocalDateTime now = LocalDateTime.now();
        
        // The bounds are inclusive: a start equal to now counts as started, and an end equal to
        // now is still active.
        if (startsAt != null && startsAt.isAfter(now)) {
            return false;
        }
        
        if (endsAt != null && endsAt.isBefore(now)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Check if discount has started
     */
    public boolean hasStarted() {
        // The exact negation of isUpcoming.
        return startsAt == null || !startsAt.isAfter(LocalDateTime.now());
    }
    
    /**
     * Check if discount has ended
     */
    public boolean hasEnded() {
        return endsAt != null && endsAt.isBefore(LocalDateTime.now());
    }
    
    /**
     * Check if discount is expired (ended)
     */
    public boolean isExpired() {
        return hasEnded();
    }
    
    /**
     * Check if discount is upcoming (not started yet)
     */
    public boolean isUpcoming() {
        return startsAt != null && startsAt.isAfter(LocalDateTime.now());
    }
    
    /**
     * Get days until discount starts
     */
    public long getDaysUntilStart() {
        if (startsAt == null) return 0;
        // toDays truncates toward zero, so a start 36 hours ahead gives 1 and a start in the past
        // gives zero or a negative number.
        return Duration.between(LocalDateTime.now(), startsAt).toDays();
    }
    
    /**
     * Get days until discount ends
     */
    public long getDaysUntilEnd() {
        // With no end date, Long.MAX_VALUE stands for an open-ended discount.
        if (endsAt == null) return Long.MAX_VALUE;
        return Duration.between(LocalDateTime.now(), endsAt).toDays();
    }
    
    /**
     * Check if discount applies to brand
     */
    public boolean appliesToBrand() {
        // A zero or negative id counts as no target, as in the two checks below.
        return brandId != null && brandId > 0;
    }
    
    /**
     * Check if discount applies to category
     */
    public boolean appliesToCategory() {
        return categoryId != null && categoryId > 0;
    }
    
    /**
     * Check if discount applies to location
     */
    public boolean appliesToLocation() {
        return locationId != null && locationId > 0;
    }
    
    /**
     * Check if discount applies to specific variations
     */
    public boolean appliesToSpecificVariations() {
        // Reads the field directly rather than through getVariations, so it is false for an
        // instance whose list has not been derived yet.
        return variations != null && !variations.isEmpty();
    }
    
    /**
     * Calculate discount amount for given price
     */
    public BigDecimal calculateDiscount(BigDecimal price) {
        // A null, zero or negative price gives no discount.
        if (price == null || price.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        
        if (isPercentageDiscount()) {
            // Price 80 at 15 gives 80 × 15 / 100 = 12.0000, rounded half up to four places.
            return price.multiply(discountAmount)
                    .divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP);
        } else if (isFixedDiscount()) {
            // A fixed 50 off a price of 30 gives 30.
            return discountAmount.min(price); // Discount can't exceed price
        }
        
        return BigDecimal.ZERO;
    }
    
    /**
     * Calculate final price after discount
     */
    public BigDecimal calculateFinalPrice(BigDecimal price) {
        // The result is clamped at zero: at 150 percent, price 10 gives a discount of 15 and a
        // final price of 0 rather than -5.
        BigDecimal discount = calculateDiscount(price);
        return price.subtract(discount).max(BigDecimal.ZERO);
    }
    
    /**
     * Get discount as readable string
     */
    public String getDiscountDisplay() {
        // Only the percentage type gets a suffix; fixed and unknown types show the bare number.
        // toPlainString keeps 10.0000, stripped to 1E+1, printed as "10".
        if (isPercentageDiscount()) {
            return discountAmount.stripTrailingZeros().toPlainString() + "%";
        } else {
            return discountAmount.stripTrailingZeros().toPlainString();
        }
    }
    
    /**
     * Add variation if not already present
     */
    public void addVariation(Variation variation) {
        // The duplicate check uses Variation equality, the same rule as the distinct step in
        // loadVariations.
        if (variations == null) {
            variations = new ArrayList<>();
        }
        if (!variations.contains(variation)) {
            variations.add(variation);
        }
    }
    
    /**
     * Remove variation
     */
    public void removeVariation(Variation variation) {
        if (variations != null) {
            variations.remove(variation);
        }
    }
    
    @Override
    public String toString() {
        // Combines the name with the display form, for example "Summer (15%)".
        return name + " (" + getDiscountDisplay() + ")";
    }
}
