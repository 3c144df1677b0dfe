/*
 * Maps one row of the subscriptions table, linking a business to a package plan at a fixed price
 * with a status and optional start, trial-end and end dates. Deletion is soft: a delete issued
 * through Hibernate runs the UPDATE in @SQLDelete, and the @Where clause hides rows whose
 * deleted_at is set from entity queries. The JPA callbacks assign the id and timestamps before
 * writes. The status and date predicates build on one another: the display, summary and permission
 * methods combine the approved check, trial, grace, expiry and active-window checks. Every date
 * comparison uses LocalDate.now() at the moment of the call.
 */
package com.torrovio.model;

import com.torrovio.util.IdGenerator;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.SQLDelete;
import org.hibernate.annotations.Where;

/**
 * Subscription entity representing business subscriptions.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "subscriptions", indexes = {
    @Index(name = "subscriptions_business_id_foreign", columnList = "business_id"),
    @Index(name = "subscriptions_package_id_index", columnList = "package_id"),
    @Index(name = "subscriptions_created_id_index", columnList = "created_id")
})
@SQLDelete(sql = "UPDATE subscriptions SET deleted_at = NOW() WHERE id = ?")
@Where(clause = "deleted_at IS NULL")
public class Subscription {

    // No generator is declared, so a null id is filled in by onCreate from IdGenerator;
    // @Builder.Default keeps the null default when the builder is used.
    @Id
    @Column(name = "id")
    @Builder.Default
    private Long id = null;

    // The same column is also mapped by the read-only business association below, so inserts and
    // updates write the business through this scalar field only.
    @Column(name = "business_id", nullable = false)
    private Long businessId;

    @Column(name = "package_id", nullable = false)
    private Long packageId;

    @Column(name = "start_date")
    private LocalDate startDate;

    @Column(name = "trial_end_date")
    private LocalDate trialEndDate;

    @Column(name = "end_date")
    private LocalDate endDate;

    // @Builder.Default keeps the zero default for builder-made instances, which would otherwise
    // get null; the column holds 4 decimal places, so a stored price reads back as, for example,
    // 19.9900.
    @Column(name = "package_price", nullable = false, precision = 22, scale = 4)
    @Builder.Default
    private BigDecimal packagePrice = BigDecimal.ZERO;

    // Defaults to "{}", which hasPackageDetails treats as having no details.
    @Column(name = "package_details", nullable = false, columnDefinition = "LONGTEXT")
    @Builder.Default
    private String packageDetails = "{}";

    // Not stored in any column; packageDetails holds the persisted text.
    @Transient
    private Map<String, Object> packageDetailsMap;

    @Column(name = "created_id", nullable = false)
    private Long createdId;

    @Column(name = "paid_via", length = 191)
    private String paidVia;

    @Column(name = "payment_transaction_id", length = 191)
    private String paymentTransactionId;

    // Stored as the constant's name, so the lowercase constants must match the values of the
    // database ENUM column exactly; renaming one breaks reads and writes of that status.
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, columnDefinition = "ENUM('approved','waiting','declined')")
    @Builder.Default
    private SubscriptionStatus status = SubscriptionStatus.waiting;

    @Column(name = "note", columnDefinition = "TEXT")
    private String note;

    @Column(name = "deleted_at")
    private LocalDateTime deletedAt;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    // A stored flag rather than a value derived from the dates; isExpired, isInGracePeriod and
    // canRenew read it.
    @Column(name = "is_grace_period", nullable = false)
    @Builder.Default
    private Boolean isGracePeriod = false;

    // Payment method constants
    public static final String PAYMENT_CASH = "cash";
    // These values match the cases in getPaymentMethodDisplay, which maps each one to a readable
    // label.
    public static final String PAYMENT_CARD = "card";
    public static final String PAYMENT_CHEQUE = "cheque";
    public static final String PAYMENT_BANK_TRANSFER = "bank_transfer";
    public static final String PAYMENT_PAYPAL = "paypal";
    public static final String PAYMENT_STRIPE = "stripe";
    public static final String PAYMENT_RAZORPAY = "razorpay";

    // The constants are lowercase so that toString yields the stored form; getStatusDisplay falls
    // back to it, returning for example "waiting".
    public enum SubscriptionStatus {
        approved, waiting, declined
    }

    // Relationships
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "business_id", insertable = false, updatable = false, 
                foreignKey = @ForeignKey(name = "subscriptions_business_id_foreign"))
    private Business business;

    // Lazy and read-only; isRecurring, getNextBillingDate and getBillingCycle load it when first
    // accessed, which needs an open persistence context.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "package_id", insertable = false, updatable = false)
    private PackagePlan packagePlan;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_id", insertable = false, updatable = false)
    private User createdByUser;

    // Runs only before the first insert; startDate defaults to today here and is never defaulted
    // on update.
    @PrePersist
    protected void onCreate() {
        if (id == null) {
            id = IdGenerator.getNextSubscriptionId();
        }
        createdAt = LocalDateTime.now();
        updatedAt = LocalDateTime.now();
        if (startDate == null) {
            startDate = LocalDate.now();
        }
    }

    // Also fires after softDelete when the changed entity is flushed, so the soft-delete time and
    // updatedAt are stamped together.
    @PreUpdate
    protected void onUpdate() {
        updatedAt = LocalDateTime.now();
    }

    /**
     * Soft delete the subscription
     */
    public void softDelete() {
        // Only sets the field; the row changes once the entity is saved or flushed, unlike a
        // repository delete, which goes through @SQLDelete.
        this.deletedAt = LocalDateTime.now();
    }

    /**
     * Check if subscription is deleted
     */
    public boolean isDeleted() {
        return this.deletedAt != null;
    }

    /**
     * Check if subscription is active
     */
    public boolean isActive() {
        // Unlike isActiveSubscription, this ignores the dates and checks only status and the
        // soft-delete marker.
        return this.status == SubscriptionStatus.approved && !isDeleted();
    }

    /**
     * Check if subscription is approved
     */
    public boolean isApproved() {
        return this.status == SubscriptionStatus.approved;
    }

    /**
     * Check if subscription is waiting for approval
     */
    public boolean isWaiting() {
        return this.status == SubscriptionStatus.waiting;
    }

    /**
     * Check if subscription is declined
     */
    public boolean isDeclined() {
        return this.status == SubscriptionStatus.declined;
    }

    /**
     * Check if subscription is currently active (approved and within active period)
     */
    public boolean isActiveSubscription() {
        // Both date bounds are inclusive and either may be null: an approved subscription with no
        // dates counts as active indefinitely. It does not look at deletedAt.
        if (!isApproved()) {
            return false;
        }
        
        LocalDate today = LocalDate.now();
        
        // Check if subscription has started
        if (startDate != null && today.isBefore(startDate)) {
            return false;
        }
        
        // Check if subscription has expired
        if (endDate != null && today.isAfter(endDate)) {
            return false;
        }
        
        return true;
    }

    /**
     * Check if subscription is in trial period
     */
    public boolean isInTrialPeriod() {
        if (!isApproved() || trialEndDate == null) {
            return false;
        }
        
        LocalDate today = LocalDate.now();
        // Inclusive of trialEndDate, so the trial still counts on its last day.
        return today.isBefore(trialEndDate) || today.isEqual(trialEndDate);
    }

    /**
     * Check if subscription is in grace period
     */
    public boolean isInGracePeriod() {
        // Boolean.TRUE.equals treats a null flag as false.
        return Boolean.TRUE.equals(isGracePeriod) && isApproved();
    }

    /**
     * Check if subscription has expired
     */
    public boolean isExpired() {
        if (!isApproved() || endDate == null) {
            return false;
        }
        
        LocalDate today = LocalDate.now();
        // With the grace flag set, a subscription past its endDate is not reported as expired.
        return today.isAfter(endDate) && !isInGracePeriod();
    }

    /**
     * Check if subscription will expire soon (within specified days)
     */
    public boolean willExpireSoon(int daysThreshold) {
        if (!isActiveSubscription() || endDate == null) {
            return false;
        }
        
        LocalDate today = LocalDate.now();
        // Example: endDate is ten days away. A threshold of 7 puts thresholdDate three days ahead,
        // so this returns false; a threshold of 10 puts it at today, so this returns true.
        LocalDate thresholdDate = endDate.minusDays(daysThreshold);
        
        return today.isAfter(thresholdDate) || today.isEqual(thresholdDate);
    }

    /**
     * Get days remaining in subscription
     */
    public long getDaysRemaining() {
        if (!isActiveSubscription() || endDate == null) {
            return 0;
        }
        
        LocalDate today = LocalDate.now();
        if (today.isAfter(endDate)) {
            return 0;
        }
        
        // Counts whole days with endDate excluded: an endDate of tomorrow gives 1, and an endDate
        // of today gives 0 while the subscription is still active.
        return ChronoUnit.DAYS.between(today, endDate);
    }

    /**
     * Get days remaining in trial period
     */
    public long getTrialDaysRemaining() {
        if (!isInTrialPeriod() || trialEndDate == null) {
            return 0;
        }
        
        LocalDate today = LocalDate.now();
        // On the last trial day this yields 0 even though isInTrialPeriod is still true.
        return ChronoUnit.DAYS.between(today, trialEndDate);
    }

    /**
     * Get subscription period description
     */
    public String getSubscriptionPeriod() {
        if (startDate == null) {
            return "Not started";
        }
        
        StringBuilder period = new StringBuilder();
        // LocalDate prints in ISO year-month-day form.
        period.append("From ").append(startDate);
        
        if (endDate != null) {
            period.append(" to ").append(endDate);
        } else {
            period.append(" (No end date)");
        }
        
        return period.toString();
    }

    /**
     * Get subscription status with details
     */
    public String getStatusDisplay() {
        // The order decides the label when several states hold at once. A grace-flagged
        // subscription shows "Grace Period" rather than "Expired", and a trial shows "Trial" even
        // near its end. An approved subscription whose startDate is still in the future matches
        // none of these branches and returns "approved".
        if (isDeleted()) {
            return "Deleted";
        }
        
        if (isInGracePeriod()) {
            return "Grace Period";
        }
        
        if (isInTrialPeriod()) {
            return "Trial";
        }
        
        if (isExpired()) {
            return "Expired";
        }
        
        if (isActiveSubscription()) {
            long daysRemaining = getDaysRemaining();
            // Example: an approved subscription ending in 5 days, not in trial or grace, yields
            // "Expiring Soon (5 days)".
            if (daysRemaining <= 7) {
                return "Expiring Soon (" + daysRemaining + " days)";
            }
            return "Active";
        }
        
        return status.toString();
    }

    /**
     * Check if subscription has payment information
     */
    public boolean hasPaymentInfo() {
        // Both the method and the transaction id must be non-blank; isPaid also requires approved
        // status.
        return paidVia != null && !paidVia.trim().isEmpty() &&
               paymentTransactionId != null && !paymentTransactionId.trim().isEmpty();
    }

    /**
     * Get payment method as readable string
     */
    public String getPaymentMethodDisplay() {
        if (paidVia == null || paidVia.trim().isEmpty()) {
            return "Not paid";
        }
        
        // Matching ignores case but not surrounding spaces; any value without a match is returned
        // as stored.
        return switch (paidVia.toLowerCase()) {
            case "cash" -> "Cash";
            case "card" -> "Card";
            case "cheque" -> "Cheque";
            case "bank_transfer" -> "Bank Transfer";
            case "paypal" -> "PayPal";
            case "stripe" -> "Stripe";
            case "razorpay" -> "Razorpay";
            default -> paidVia;
        };
    }

    /**
     * Check if subscription is paid
     */
    public boolean isPaid() {
        return hasPaymentInfo() && isApproved();
    }

    /**
     * Check if subscription has note
     */
    public boolean hasNote() {
        return note != null && !note.trim().isEmpty();
    }

    /**
     * Check if subscription has package details
     */
    public boolean hasPackageDetails() {
        // Whitespace-only text and the literals "{}" and "[]" all count as no details.
        return packageDetails != null && !packageDetails.trim().isEmpty() && 
               !packageDetails.equals("{}") && !packageDetails.equals("[]");
    }

    /**
     * Get subscription total cost
     */
    public BigDecimal getTotalCost() {
        if (packagePrice == null) {
            return BigDecimal.ZERO;
        }
        return packagePrice;
    }

    /**
     * Get subscription price for display
     */
    public String getDisplayPrice() {
        // compareTo rather than equals, so a zero at any scale, such as 0.0000 read from the
        // column, also yields "Free".
        if (packagePrice == null || packagePrice.compareTo(BigDecimal.ZERO) == 0) {
            return "Free";
        }
        return packagePrice.toString();
    }

    /**
     * Check if subscription can be renewed
     */
    public boolean canRenew() {
        if (!isApproved()) {
            return false;
        }
        
        LocalDate today = LocalDate.now();
        
        // Can renew if within 30 days of expiry or already expired
        if (endDate == null) {
            return false;
        }
        
        // Example: an endDate 40 days away puts renewStartDate 10 days ahead, so this returns
        // false; an endDate 20 days away returns true. Every day after endDate is also after
        // renewStartDate, so an approved subscription past expiry returns true.
        LocalDate renewStartDate = endDate.minusDays(30);
        return today.isAfter(renewStartDate) || today.isEqual(renewStartDate) ||
               (today.isAfter(endDate) && isInGracePeriod());
    }

    /**
     * Check if subscription can be cancelled
     */
    public boolean canCancel() {
        // Upgrades are allowed during a trial, but cancelling and downgrading are not.
        return isApproved() && isActiveSubscription() && !isInTrialPeriod();
    }

    /**
     * Check if subscription can be upgraded
     */
    public boolean canUpgrade() {
        return isApproved() && isActiveSubscription();
    }

    /**
     * Check if subscription can be downgraded
     */
    public boolean canDowngrade() {
        return isApproved() && isActiveSubscription() && !isInTrialPeriod();
    }

    /**
     * Get subscription summary
     */
    public String getSubscriptionSummary() {
        StringBuilder summary = new StringBuilder();
        // Example output: "Status: Active | Days Remaining: 20 | Price: 49.0000 | Paid via: Card";
        // trial days are appended only while isInTrialPeriod holds.
        summary.append("Status: ").append(getStatusDisplay());
        
        if (isActiveSubscription()) {
            long daysRemaining = getDaysRemaining();
            summary.append(" | Days Remaining: ").append(daysRemaining);
        }
        
        if (isInTrialPeriod()) {
            long trialDaysRemaining = getTrialDaysRemaining();
            summary.append(" | Trial Days: ").append(trialDaysRemaining);
        }
        
        summary.append(" | Price: ").append(getDisplayPrice());
        
        if (hasPaymentInfo()) {
            summary.append(" | Paid via: ").append(getPaymentMethodDisplay());
        }
        
        return summary.toString();
    }

    /**
     * Check if subscription is a recurring subscription
     */
    public boolean isRecurring() {
        // Needs both non-empty package details and a loaded plan that is not one-time; a null plan
        // always gives false.
        return hasPackageDetails() && packagePlan != null && packagePlan.isOneTime() == false;
    }

    /**
     * Get next billing date (for recurring subscriptions)
     */
    public LocalDate getNextBillingDate() {
        if (!isRecurring() || endDate == null || packagePlan == null) {
            return null;
        }
        
        // Check if interval is set
        if (packagePlan.getInterval() == null || packagePlan.getIntervalCount() == null) {
            return null;
        }
        
        LocalDate nextDate = endDate;
        
        // Adds intervalCount units of the plan's interval to endDate. For example, months with a
        // count of 3 gives three months after endDate, and plusMonths clamps the day, so a 31st
        // lands on the last day of a shorter month. An interval value matched by no case leaves
        // the result equal to endDate.
        switch (packagePlan.getInterval()) {
            case days:
                nextDate = endDate.plusDays(packagePlan.getIntervalCount().intValue());
                break;
            case months:
                nextDate = endDate.plusMonths(packagePlan.getIntervalCount().intValue());
                break;
            case years:
                nextDate = endDate.plusYears(packagePlan.getIntervalCount().intValue());
                break;
        }
        
        return nextDate;
    }

    /**
     * Get billing cycle description
     */
    public String getBillingCycle() {
        // With no plan loaded, this reports "One-time" rather than consulting a plan.
        if (packagePlan == null) {
            return "One-time";
        }
        
        return packagePlan.getBillingCycle();
    }
}
