/*
 * Maps a sale, quotation or draft row to a JPA entity and adds methods that read its state and
 * money from the loaded fields. The status checks compare the raw type, status and payment_status
 * strings with fixed words or PaymentStatus names, so any other spelling answers false.
 * getTotalPaid sums the eagerly loaded payments, getBalanceDue subtracts that from finalTotal, and
 * isFullyPaid builds on both, so each figure reflects the payments as loaded. Sell lines and
 * payments are owned by the transaction field on those entities; this side only reads them.
 * onCreate fills a null id and the timestamps before insert.
 */
package com.torrovio.model;

import com.torrovio.util.IdGenerator;

import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Transaction Entity
 * A sale, quotation or draft of a business location, with its sell lines and payments.
 * type, status and payment_status are kept as the server's strings (sell, final, draft, paid,
 * due, partial, ...).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "transactions")
public class Transaction {

    // Synced rows keep the server id; a null id is drawn from IdGenerator on insert.
    @Id
    @Column(name = "id")
    private Long id;

    @Column(name = "business_id")
    private Long businessId;

    @Column(name = "location_id")
    private Long locationId;

    /**
     * Plain id columns with no join here; reading the table or waiter needs a separate lookup.
     */
    @Column(name = "res_table_id")
    private Long restaurantTableId;

    @Column(name = "res_waiter_id")
    private Long restaurantWaiterId;

    /**
     * Unlike type and status, stored through an enum, so a value outside received, cooked and
     * served fails when the row is loaded.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "res_order_status", length = 20)
    private RestaurantOrderStatus restaurantOrderStatus;

    /**
     * Kept as a free string; getDisplayType compares it with the literal sell.
     */
    @Column(name = "type", length = 191)
    private String type;

    @Column(name = "sub_type", length = 191)
    private String subType;

    /**
     * Compared with the literals draft in getDisplayType and void in isVoid.
     */
    @Column(name = "status", length = 191)
    private String status;

    @Column(name = "sub_status", length = 191)
    private String subStatus;

    /**
     * Builder.Default makes a builder-built transaction start as a non-quotation instead of null;
     * isQuotation() also reads null as false.
     */
    @Column(name = "is_quotation")
    @Builder.Default
    private Boolean isQuotation = false;

    @Column(name = "payment_status", length = 191)
    private String paymentStatus;

    @Enumerated(EnumType.STRING)
    @Column(name = "adjustment_type", length = 20)
    private AdjustmentType adjustmentType;

    @Column(name = "contact_id")
    private Long contactId;

    @Column(name = "customer_group_id")
    private Long customerGroupId;

    @Column(name = "invoice_no", length = 191)
    private String invoiceNo;

    @Column(name = "ref_no", length = 191)
    private String refNo;

    @Column(name = "subscription_no", length = 191)
    private String subscriptionNo;

    @Column(name = "subscription_repeat_on", length = 191)
    private String subscriptionRepeatOn;

    @Column(name = "transaction_date")
    private LocalDateTime transactionDate;

    /**
     * Money totals start at zero when built with the builder, so sums need not begin from null;
     * setters can still set null, which getBalanceDue guards for finalTotal.
     */
    @Column(name = "total_before_tax", precision = 22, scale = 4)
    @Builder.Default
    private BigDecimal totalBeforeTax = BigDecimal.ZERO;

    @Column(name = "tax_id")
    private Long taxId;

    @Column(name = "tax_amount", precision = 22, scale = 4)
    @Builder.Default
    private BigDecimal taxAmount = BigDecimal.ZERO;

    @Enumerated(EnumType.STRING)
    @Column(name = "discount_type", length = 20)
    private DiscountType discountType;

    /**
     * Read together with discountType, fixed or percentage; nothing in this class applies the
     * discount to the totals.
     */
    @Column(name = "discount_amount", precision = 22, scale = 4)
    @Builder.Default
    private BigDecimal discountAmount = BigDecimal.ZERO;

    /**
     * Several Java names differ from their columns, such as rewardPointsRedeemed and
     * manufacturingWastedUnits, and JPQL queries must use the Java names, not the column names.
     */
    @Column(name = "rp_redeemed")
    private Integer rewardPointsRedeemed;

    @Column(name = "rp_redeemed_amount", precision = 22, scale = 4)
    private BigDecimal rewardPointsRedeemedAmount;

    @Column(name = "shipping_details", columnDefinition = "TEXT")
    private String shippingDetails;

    @Column(name = "shipping_address", columnDefinition = "TEXT")
    private String shippingAddress;

    @Column(name = "shipping_status", length = 191)
    private String shippingStatus;

    @Column(name = "delivered_to", length = 191)
    private String deliveredTo;

    @Column(name = "shipping_charges", precision = 22, scale = 4)
    @Builder.Default
    private BigDecimal shippingCharges = BigDecimal.ZERO;

    @Column(name = "additional_notes", columnDefinition = "TEXT")
    private String additionalNotes;

    @Column(name = "staff_note", columnDefinition = "TEXT")
    private String staffNote;

    @Column(name = "round_off_amount", precision = 22, scale = 4)
    @Builder.Default
    private BigDecimal roundOffAmount = BigDecimal.ZERO;

    /**
     * The amount getBalanceDue measures payments against; it is stored, not recomputed from the
     * sell lines here.
     */
    @Column(name = "final_total", precision = 22, scale = 4)
    @Builder.Default
    private BigDecimal finalTotal = BigDecimal.ZERO;

    @Column(name = "expense_category_id")
    private Long expenseCategoryId;

    @Column(name = "expense_for")
    private Long expenseFor;

    @Column(name = "commission_agent")
    private Long commissionAgent;

    @Column(name = "document", length = 191)
    private String document;

    @Column(name = "is_direct_sale")
    @Builder.Default
    private Boolean isDirectSale = false;

    /**
     * getDisplayType reports Suspended for a true value unless the row is a quotation or a draft.
     */
    @Column(name = "is_suspend")
    @Builder.Default
    private Boolean isSuspend = false;

    /**
     * Defaults to one, the neutral multiplier, when built with the builder.
     */
    @Column(name = "exchange_rate", precision = 22, scale = 4)
    @Builder.Default
    private BigDecimal exchangeRate = BigDecimal.ONE;

    @Column(name = "total_amount_recovered", precision = 22, scale = 4)
    private BigDecimal totalAmountRecovered;

    @Column(name = "transfer_parent_id")
    private Long transferParentId;

    @Column(name = "return_parent_id")
    private Long returnParentId;

    @Column(name = "opening_stock_product_id")
    private Long openingStockProductId;

    @Column(name = "created_by")
    private Long createdBy;

    @Column(name = "custom_field_1", length = 191)
    private String customField1;

    @Column(name = "custom_field_2", length = 191)
    private String customField2;

    @Column(name = "custom_field_3", length = 191)
    private String customField3;

    @Column(name = "custom_field_4", length = 191)
    private String customField4;

    @Column(name = "import_batch")
    private Integer importBatch;

    @Column(name = "import_time")
    private LocalDateTime importTime;

    @Column(name = "types_of_service_id")
    private Long typesOfServiceId;

    @Column(name = "packing_charge", precision = 22, scale = 4)
    private BigDecimal packingCharge;

    @Enumerated(EnumType.STRING)
    @Column(name = "packing_charge_type", length = 20)
    private PackingChargeType packingChargeType;

    @Column(name = "service_custom_field_1", length = 191)
    private String serviceCustomField1;

    @Column(name = "service_custom_field_2", length = 191)
    private String serviceCustomField2;

    @Column(name = "service_custom_field_3", length = 191)
    private String serviceCustomField3;

    @Column(name = "service_custom_field_4", length = 191)
    private String serviceCustomField4;

    @Column(name = "mfg_parent_production_purchase_id")
    private Long manufacturingParentProductionPurchaseId;

    @Column(name = "mfg_wasted_units", precision = 22, scale = 4)
    private BigDecimal manufacturingWastedUnits;

    @Column(name = "mfg_production_cost", precision = 22, scale = 4)
    private BigDecimal manufacturingProductionCost;

    @Column(name = "mfg_production_cost_type", length = 191)
    private String manufacturingProductionCostType;

    @Column(name = "mfg_is_final")
    private Boolean manufacturingIsFinal;

    @Column(name = "is_created_from_api")
    private Boolean isCreatedFromApi;

    @Column(name = "essentials_duration", precision = 22, scale = 4)
    private BigDecimal essentialsDuration;

    @Column(name = "essentials_duration_unit", length = 191)
    private String essentialsDurationUnit;

    @Column(name = "essentials_amount_per_unit_duration", precision = 22, scale = 4)
    private BigDecimal essentialsAmountPerUnitDuration;

    @Column(name = "essentials_allowances", columnDefinition = "TEXT")
    private String essentialsAllowances;

    @Column(name = "essentials_deductions", columnDefinition = "TEXT")
    private String essentialsDeductions;

    @Column(name = "rp_earned")
    private Integer rewardPointsEarned;

    @Column(name = "order_addresses", columnDefinition = "TEXT")
    private String orderAddresses;

    @Column(name = "is_recurring")
    private Boolean isRecurring;

    @Column(name = "recur_interval", precision = 22, scale = 4)
    private BigDecimal recurInterval;

    @Enumerated(EnumType.STRING)
    @Column(name = "recur_interval_type", length = 20)
    private RecurIntervalType recurIntervalType;

    @Column(name = "recur_repetitions")
    private Integer recurRepetitions;

    @Column(name = "recur_stopped_on")
    private LocalDateTime recurStoppedOn;

    @Column(name = "recur_parent_id")
    private Long recurParentId;

    @Column(name = "invoice_token", length = 191)
    private String invoiceToken;

    @Column(name = "pay_term_number")
    private Integer payTermNumber;

    @Enumerated(EnumType.STRING)
    @Column(name = "pay_term_type", length = 20)
    private PayTermType payTermType;

    @Column(name = "pjt_project_id")
    private Long projectId;

    @Column(name = "pjt_title", length = 191)
    private String projectTitle;

    @Column(name = "woocommerce_order_id")
    private Long woocommerceOrderId;

    @Column(name = "selling_price_group_id")
    private Long sellingPriceGroupId;

    @Column(name = "void_reason", length = 191)
    private String voidReason;

    /**
     * A non-null voidedBy makes isVoid true even when status is not void.
     */
    @Column(name = "voided_by")
    private Long voidedBy;

    @Column(name = "deleted_by")
    private Long deletedBy;

    @Column(name = "contact_login_id")
    private Long contactLoginId;

    @Column(name = "order_pay_method", length = 191)
    private String orderPayMethod;

    @Column(name = "etims_status", length = 191)
    private String etimsStatus;

    @Column(name = "etims_qr_code", columnDefinition = "TEXT")
    private String etimsQrCode;

    @Column(name = "etims_receipt_number", length = 191)
    private String etimsReceiptNumber;

    /**
     * isDeleted is true exactly when this is non-null; the row itself is kept.
     */
    @Column(name = "deleted_at")
    private LocalDateTime deletedAt;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    // Relationships: read-only views of the id columns, loaded eagerly because receipts, invoices,
    // eTIMS and the upload of local changes read them outside a persistence session. A dangling id
    // reads as null.
    @ManyToOne(fetch = FetchType.EAGER)
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "contact_id", insertable = false, updatable = false,
                foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Contact contact;

    /**
     * Joined on created_by, the column createdBy also writes; this view is read-only.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "created_by", insertable = false, updatable = false,
                foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private User createdByUser;

    /**
     * mappedBy makes each TransactionSellLine's transaction field the owner of the link, so adding
     * a line to this list alone does not save the association; the line's transaction must be set.
     */
    @OneToMany(mappedBy = "transaction", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<TransactionSellLine> sellLines;

    /**
     * Owned the same way by TransactionPayment. getTotalPaid iterates this list, so payments saved
     * after the transaction was loaded are not counted until it is loaded again.
     */
    @OneToMany(mappedBy = "transaction", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<TransactionPayment> payments;

    // Constant names are the server's values; TransactionDto maps strings with valueOf.
    public enum PaymentStatus {
        /**
         * Stored payment_status is a string; the isPaid, isDue, isPartial and isPending checks
         * compare it with these constant names.
         */
        paid, due, partial, pending
    }

    public enum RestaurantOrderStatus {
        received, cooked, served
    }

    public enum AdjustmentType {
        normal, abnormal
    }

    /**
     * DiscountType uses percentage while PackingChargeType uses percent, so values cannot be
     * copied between the two columns unchanged.
     */
    public enum DiscountType {
        fixed, percentage
    }

    public enum PackingChargeType {
        fixed, percent
    }

    public enum RecurIntervalType {
        days, months, years
    }

    public enum PayTermType {
        days, months
    }

    /**
     * A null id is replaced here because no generator is declared; a synced row keeps its server
     * id, and a preset createdAt is kept.
     */
    @PrePersist
    protected void onCreate() {
        if (id == null) {
            id = IdGenerator.getNextTransactionId();
        }
        if (createdAt == null) {
            createdAt = LocalDateTime.now();
        }
        updatedAt = LocalDateTime.now();
    }

    @PreUpdate
    protected void onUpdate() {
        updatedAt = LocalDateTime.now();
    }

    /**
     * Lombok names the Boolean field's getter getIsQuotation, so this separate method gives a
     * primitive answer where null counts as false.
     */
    public boolean isQuotation() {
        return Boolean.TRUE.equals(isQuotation);
    }

    /**
     * Depends only on deletedAt, not on deletedBy.
     */
    public boolean isDeleted() {
        return deletedAt != null;
    }

    /**
     * Either sign counts: status void, or any voidedBy set, even with another status.
     */
    public boolean isVoid() {
        return "void".equals(status) || voidedBy != null;
    }

    /**
     * A null paymentStatus gives false, since the constant name is the receiver of equals.
     */
    public boolean isPaid() {
        return PaymentStatus.paid.name().equals(paymentStatus);
    }

    public boolean isPartial() {
        return PaymentStatus.partial.name().equals(paymentStatus);
    }

    /**
     * A pending status is not treated as paid by isFullyPaid; such a row falls through to the
     * balance check.
     */
    public boolean isPending() {
        return PaymentStatus.pending.name().equals(paymentStatus);
    }

    public boolean isDue() {
        return PaymentStatus.due.name().equals(paymentStatus);
    }

    /**
     * Paid by status, or the payments cover the final total.
     */
    public boolean isFullyPaid() {
        // Status paid answers true without summing. Otherwise, with finalTotal 500 and payments of
        // 300 and 200, the balance is 0, whose signum is 0, so the result is true; an overpayment
        // gives a negative balance and also true.
        return isPaid() || getBalanceDue().signum() <= 0;
    }

    /**
     * Sum of the payments that are not deleted; return payments (change handed back) count
     * negative. Payments of 1000 with a return of 150 give 850.
     */
    public BigDecimal getTotalPaid() {
        BigDecimal total = BigDecimal.ZERO;
        // A null list, such as on a builder-built transaction with no payments set, gives zero.
        if (payments != null) {
            for (TransactionPayment payment : payments) {
                // Deleted payments and those without an amount are skipped rather than failing on
                // null.
                if (payment.isDeleted() || payment.getAmount() == null) {
                    continue;
                }
                // Only an isReturn of TRUE subtracts; null or false adds the amount.
                total = Boolean.TRUE.equals(payment.getIsReturn())
                        ? total.subtract(payment.getAmount())
                        : total.add(payment.getAmount());
            }
        }
        return total;
    }

    /**
     * Final total less the total paid; negative when more was paid (the change due).
     */
    public BigDecimal getBalanceDue() {
        // A null finalTotal counts as zero, so with no payments the balance is 0 and isFullyPaid
        // answers true.
        BigDecimal total = finalTotal != null ? finalTotal : BigDecimal.ZERO;
        // With finalTotal 1000 and 1200 paid the result is -200.
        return total.subtract(getTotalPaid());
    }

    public String getContactName() {
        // Returns null when no contact is loaded, so callers need not check contact first.
        return contact != null ? contact.getName() : null;
    }

    /**
     * Label of the transaction kind: Quotation, Draft, Suspended, Sale, else the raw type.
     */
    public String getDisplayType() {
        // The checks run in order, so a quotation whose status is draft still reads Quotation, and
        // a suspended sell reads Suspended rather than Sale.
        if (isQuotation()) {
            return "Quotation";
        }
        if ("draft".equals(status)) {
            return "Draft";
        }
        if (Boolean.TRUE.equals(isSuspend)) {
            return "Suspended";
        }
        if ("sell".equals(type)) {
            return "Sale";
        }
        // Any other type is returned raw, and a null type gives null.
        return type;
    }
}
