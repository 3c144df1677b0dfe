/*
 * JPA entity for a subscription package row: per-plan limits, feature flags, billing interval,
 * price, a raw permissions string and soft-delete state. Lombok generates the accessors, the
 * constructors and a builder whose defaults match the non-null columns. Persistence callbacks
 * stamp the timestamps, and the SQLDelete clause turns an entity delete into an update that only
 * sets deleted_at. The hand-written helpers read fields directly and treat null wrappers as false
 * or absent. The display helpers chain: getDisplayPrice calls getBillingCycle, and
 * getFeaturesSummary and getAvailableFeatures build on the has* checks.
 */
package com.torrovio.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.SQLDelete;

/**
 * PackagePlan entity with helper methods.
 * Maps to the 'packages' table.
 */
@Data
@Entity
@Table(name = "packages")
@SQLDelete(sql = "UPDATE packages SET deleted_at = NOW() WHERE id = ?")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PackagePlan {

    /**
     * The builder leaves id null unless it is given explicitly.
     */
    @Id
    @Column(name = "id")
    @Builder.Default
    private Long id = null;

    @Column(name = "name", nullable = false, length = 191)
    private String name;

    @Column(name = "description", nullable = false, columnDefinition = "TEXT")
    private String description;

    /**
     * A value of 0 means unlimited: isUnlimitedLocations reports it, and isSuitableForBusinessSize
     * applies no cap.
     */
    @Column(name = "location_count", nullable = false)
    @Builder.Default
    private Integer locationCount = 0;

    /**
     * As with locationCount, 0 or null means no cap in isSuitableForBusinessSize.
     */
    @Column(name = "user_count", nullable = false)
    @Builder.Default
    private Integer userCount = 0;

    @Column(name = "product_count", nullable = false)
    @Builder.Default
    private Integer productCount = 0;

    @Column(name = "bookings", nullable = false)
    @Builder.Default
    private Boolean bookings = false;

    @Column(name = "kitchen", nullable = false)
    @Builder.Default
    private Boolean kitchen = false;

    @Column(name = "order_screen", nullable = false)
    @Builder.Default
    private Boolean orderScreen = false;

    @Column(name = "tables", nullable = false)
    @Builder.Default
    private Boolean tables = false;

    @Column(name = "invoice_count", nullable = false)
    @Builder.Default
    private Integer invoiceCount = 0;

    /**
     * Backticks quote the column name in generated SQL. EnumType.STRING stores the constant names,
     * so they must match the ENUM values listed in the column definition.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "`interval`", nullable = false, columnDefinition = "ENUM('days','months','years')")
    private Interval interval;

    @Column(name = "interval_count", nullable = false)
    @Builder.Default
    private Integer intervalCount = 1;

    @Column(name = "trial_days", nullable = false)
    @Builder.Default
    private Integer trialDays = 0;

    @Column(name = "price", nullable = false, precision = 22, scale = 4)
    @Builder.Default
    private BigDecimal price = BigDecimal.ZERO;

    /**
     * The JSON text is kept raw; hasCustomPermissions counts the defaults "[]" and "{}" as no
     * permissions.
     */
    @Column(name = "custom_permissions", nullable = false, columnDefinition = "LONGTEXT")
    @Builder.Default
    private String customPermissions = "[]";

    /**
     * Not persisted; nothing in this class fills it or keeps it in step with customPermissions.
     */
    @Transient
    private List<String> customPermissionsList;

    @Transient
    private Map<String, Object> customPermissionsMap;

    @Column(name = "created_by", nullable = false)
    private Long createdBy;

    @Column(name = "sort_order", nullable = false)
    @Builder.Default
    private Integer sortOrder = 0;

    @Column(name = "is_active", nullable = false)
    @Builder.Default
    private Boolean isActive = true;

    @Column(name = "is_private", nullable = false)
    @Builder.Default
    private Boolean isPrivate = false;

    @Column(name = "is_one_time", nullable = false)
    @Builder.Default
    private Boolean isOneTime = false;

    @Column(name = "enable_custom_link", nullable = false)
    @Builder.Default
    private Boolean enableCustomLink = false;

    @Column(name = "custom_link", length = 191)
    private String customLink;

    @Column(name = "custom_link_text", length = 191)
    private String customLinkText;

    /**
     * A non-null value marks the row deleted; isDeleted and isActive() read it.
     */
    @Column(name = "deleted_at")
    private LocalDateTime deletedAt;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    // Enums
    public enum Interval {
        /**
         * Lowercase plural names are both the stored values and the text getBillingCycle prints.
         */
        days, months, years
    }

    // Feature constants
    public static final String FEATURE_BOOKINGS = "bookings";
    public static final String FEATURE_KITCHEN = "kitchen";
    public static final String FEATURE_ORDER_SCREEN = "order_screen";
    public static final String FEATURE_TABLES = "tables";

    // Permission constants
    public static final String PERMISSION_MANAGE_USERS = "manage_users";
    public static final String PERMISSION_MANAGE_PRODUCTS = "manage_products";
    public static final String PERMISSION_MANAGE_INVENTORY = "manage_inventory";
    public static final String PERMISSION_VIEW_REPORTS = "view_reports";
    public static final String PERMISSION_MANAGE_SETTINGS = "manage_settings";
    public static final String PERMISSION_MANAGE_SUBSCRIPTIONS = "manage_subscriptions";
    public static final String PERMISSION_API_ACCESS = "api_access";

    /**
     * Sets both timestamps before the first insert; the two now() calls can differ by a few
     * nanoseconds.
     */
    @PrePersist
    protected void onCreate() {
        this.createdAt = LocalDateTime.now();
        this.updatedAt = LocalDateTime.now();
    }

    @PreUpdate
    protected void onUpdate() {
        this.updatedAt = LocalDateTime.now();
    }

    // ========== SOFT DELETE METHODS ==========

    public void softDelete() {
        // Changes only in-memory state until the entity is saved; a repository delete instead goes
        // through the SQLDelete statement, which does not touch is_active.
        this.deletedAt = LocalDateTime.now();
        this.isActive = false;
    }

    public boolean isDeleted() {
        return deletedAt != null;
    }

    /**
     * Hand-written in addition to Lombok's getIsActive; a null flag or any deletion timestamp
     * counts as inactive.
     */
    public boolean isActive() {
        return Boolean.TRUE.equals(isActive) && !isDeleted();
    }

    // ========== HELPER METHODS ==========

    // Access helper methods (Boolean to boolean)
    public boolean isUnlimitedLocations() {
        // Null is not unlimited; only an explicit 0 is.
        return locationCount != null && locationCount == 0;
    }

    public boolean hasBookings() {
        return Boolean.TRUE.equals(bookings);
    }

    public boolean hasKitchen() {
        return Boolean.TRUE.equals(kitchen);
    }

    public boolean hasOrderScreen() {
        return Boolean.TRUE.equals(orderScreen);
    }

    public boolean hasTables() {
        return Boolean.TRUE.equals(tables);
    }

    public boolean isPrivate() {
        return Boolean.TRUE.equals(isPrivate);
    }

    public boolean isOneTime() {
        return Boolean.TRUE.equals(isOneTime);
    }

    public boolean hasCustomLink() {
        // Needs both the flag and a link that is not blank after trimming.
        return Boolean.TRUE.equals(enableCustomLink) && customLink != null && !customLink.trim().isEmpty();
    }

    // Get display price
    public String getDisplayPrice() {
        // Null and zero prices both show as "Free". Example: price 9.99, months, count 1 gives
        // "9.99 per month"; the number is printed at its own scale, so a loaded 9.9900 prints that
        // way.
        if (price == null) return "Free";
        if (price.compareTo(BigDecimal.ZERO) == 0) return "Free";

        String cycle = getBillingCycle();
        return price.toString() + " per " + cycle;
    }

    public String getBillingCycle() {
        // Falls back to "month" when either part is missing.
        if (interval == null || intervalCount == null) return "month";

        String cycle = intervalCount > 1 ? intervalCount + " " + interval.name() : interval.name();
        // Example: months with count 1 gives "months" minus its last character, "month"; count 3
        // keeps "3 months" whole. A count of 0 or less takes the singular branch.
        return cycle.substring(0, cycle.length() - (intervalCount > 1 ? 0 : 1)); // Remove 's' for singular
    }

    // Check if plan has trial
    public boolean hasTrial() {
        return trialDays != null && trialDays > 0;
    }

    // Get trial period display
    public String getTrialPeriod() {
        // Under 30 days is shown in days; beyond 30 it is whole months by integer division.
        // Example: 45 gives 45/30 = 1, "1 month trial"; 90 gives "3 months trial".
        if (trialDays == null || trialDays == 0) return "No trial";
        if (trialDays == 1) return "1 day trial";
        if (trialDays < 30) return trialDays + " days trial";
        if (trialDays == 30) return "30 days trial";
        int months = trialDays / 30;
        return months + (months == 1 ? " month trial" : " months trial");
    }

    // Check if specific feature is enabled
    public boolean isFeatureEnabled(String feature) {
        // The argument is lower-cased directly, so it must be non-null; matching is
        // case-insensitive against the FEATURE constants, and unknown names give false.
        return switch (feature.toLowerCase()) {
            case FEATURE_BOOKINGS -> hasBookings();
            case FEATURE_KITCHEN -> hasKitchen();
            case FEATURE_ORDER_SCREEN -> hasOrderScreen();
            case FEATURE_TABLES -> hasTables();
            default -> false;
        };
    }

    // Get features summary
    public String getFeaturesSummary() {
        // Appends each enabled label with a trailing ", ", then trims the last two characters.
        // Example: bookings and tables give "Bookings, Tables"; no features give an empty string.
        StringBuilder features = new StringBuilder();
        if (hasBookings()) features.append("Bookings, ");
        if (hasKitchen()) features.append("Kitchen, ");
        if (hasOrderScreen()) features.append("Order Screen, ");
        if (hasTables()) features.append("Tables, ");
        if (isUnlimitedLocations()) features.append("Unlimited Locations, ");

        if (features.length() > 0) {
            features.setLength(features.length() - 2); // Remove last ", "
        }
        return features.toString();
    }

    // Check if plan is recommended (sort order 1)
    public boolean isRecommended() {
        // Sort order 1 marks the recommended plan; isPopular uses 2 and 3.
        return sortOrder != null && sortOrder == 1;
    }

    public BigDecimal calculateYearlyPrice() {
        // Any missing input yields zero rather than an exception.
        if (price == null || interval == null || intervalCount == null) {
            return BigDecimal.ZERO;
        }

        // One-time plans return the price as is, without rescaling.
        if (isOneTime()) {
            return price;
        }

        // Periods per year at scale 4, then multiplied. Example: price 10, months, count 3 gives
        // 12/3 = 4.0000 and 40.0000; days with count 7 gives 365/7 = 52.1429 and 521.4290. A count
        // of 0 makes divide throw ArithmeticException.
        BigDecimal multiplier = switch (interval) {
            case days -> BigDecimal.valueOf(365).divide(BigDecimal.valueOf(intervalCount), 4, BigDecimal.ROUND_HALF_UP);
            case months -> BigDecimal.valueOf(12).divide(BigDecimal.valueOf(intervalCount), 4, BigDecimal.ROUND_HALF_UP);
            case years -> BigDecimal.ONE.divide(BigDecimal.valueOf(intervalCount), 4, BigDecimal.ROUND_HALF_UP);
        };

        return price.multiply(multiplier).setScale(4, BigDecimal.ROUND_HALF_UP);
    }

    public String getPlanType() {
        if (isOneTime()) return "One-Time";
        // Unlike getDisplayPrice, this needs a non-null price for plans that are not one-time.
        if (price.compareTo(BigDecimal.ZERO) == 0) return "Free";
        return "Subscription";
    }

    public boolean hasCustomPermissions() {
        // Compares the raw text exactly, so only these literal empty forms count as no
        // permissions.
        return customPermissions != null && !customPermissions.trim().isEmpty()
                && !customPermissions.equals("[]") && !customPermissions.equals("{}");
    }

    public boolean supportsMultipleLocations() {
        // An unlimited plan (0) is not counted here; getAvailableFeatures then lists "Unlimited
        // Locations" instead.
        return locationCount != null && locationCount > 1;
    }

    public boolean isPopular() {
        return sortOrder != null && (sortOrder == 2 || sortOrder == 3);
    }

    public String getCustomLinkDisplay() {
        if (!hasCustomLink()) return null;
        // Prefers the link text when it is not blank, otherwise shows the URL itself.
        return customLinkText != null && !customLinkText.trim().isEmpty()
                ? customLinkText : customLink;
    }

    /**
     * Parameters shadow the fields, so plan limits are read through this. A null or 0 limit
     * imposes no cap. Example: plan userCount 5 and 6 requested users gives false.
     */
    public boolean isSuitableForBusinessSize(int userCount, int locationCount, int productCount) {
        if (this.userCount != null && this.userCount > 0 && userCount > this.userCount) return false;
        if (this.locationCount != null && this.locationCount > 0 && locationCount > this.locationCount) return false;
        if (this.productCount != null && this.productCount > 0 && productCount > this.productCount) return false;
        return true;
    }

    public boolean hasFeature(String featureName) {
        // Null-tolerant version of isFeatureEnabled with the same matching.
        if (featureName == null) return false;

        return switch (featureName.toLowerCase()) {
            case FEATURE_BOOKINGS -> hasBookings();
            case FEATURE_KITCHEN -> hasKitchen();
            case FEATURE_ORDER_SCREEN -> hasOrderScreen();
            case FEATURE_TABLES -> hasTables();
            default -> false;
        };
    }

    public List<String> getAvailableFeatures() {
        // Builds a fixed-order list with nulls for absent features, then filters them out; toList
        // returns an unmodifiable list.
        return Arrays.asList(
                hasBookings() ? "Bookings" : null,
                hasKitchen() ? "Kitchen" : null,
                hasOrderScreen() ? "Order Screen" : null,
                hasTables() ? "Tables" : null,
                isUnlimitedLocations() ? "Unlimited Locations" : null,
                supportsMultipleLocations() ? "Multiple Locations" : null
        ).stream()
                .filter(feature -> feature != null)
                .toList();
    }
}
