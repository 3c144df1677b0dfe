/*
 * Maps one sale line of a transaction as a JPA entity whose callbacks assign the id and timestamps
 * on write. The product, variation and transaction relations read the same id columns that the
 * plain fields write, so links are changed only through those fields. Product and variation load
 * with the line, and an id with no matching row leaves the relation null. The net-quantity,
 * line-total and discount helpers compute from the stored columns, treating each null amount as
 * zero.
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
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * TransactionSellLine Entity
 * One sold line of a transaction: a variation of a product, its quantity, prices and tax.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "transaction_sell_lines")
public class TransactionSellLine {

    // Synced rows keep the server id; a null id is drawn from IdGenerator on insert.
    @Id
    @Column(name = "id")
    private Long id;

    /**
     * Writable link to the owning transaction; the lazy transaction relation only reads this
     * column.
     */
    @Column(name = "transaction_id")
    private Long transactionId;

    /**
     * The product relation reads this column, so a changed id is seen there only after the entity
     * is loaded again.
     */
    @Column(name = "product_id")
    private Long productId;

    /**
     * As with the product id, the variation relation reads this column but never writes it.
     */
    @Column(name = "variation_id")
    private Long variationId;

    @Column(name = "quantity", precision = 22, scale = 4)
    @Builder.Default
    private BigDecimal quantity = BigDecimal.ZERO;

    @Column(name = "mfg_waste_percent", precision = 22, scale = 4)
    private BigDecimal manufacturingWastePercent;

    /**
     * Subtracted from quantity in getNetQuantity; a null value counts as zero there.
     */
    @Column(name = "quantity_returned", precision = 20, scale = 4)
    @Builder.Default
    private BigDecimal quantityReturned = BigDecimal.ZERO;

    @Column(name = "unit_price_before_discount", precision = 22, scale = 4)
    private BigDecimal unitPriceBeforeDiscount;

    // Per unit, after the line discount and before tax
    @Column(name = "unit_price", precision = 22, scale = 4)
    private BigDecimal unitPrice;

    /**
     * The constant's name is stored as text, so renaming a constant stops existing rows from
     * reading back.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "line_discount_type", length = 20)
    private DiscountType lineDiscountType;

    /**
     * Builder-made lines start at zero, which hasDiscount treats as no discount.
     */
    @Column(name = "line_discount_amount", precision = 22, scale = 4)
    @Builder.Default
    private BigDecimal lineDiscountAmount = BigDecimal.ZERO;

    // Per unit, after the line discount and with tax
    @Column(name = "unit_price_inc_tax", precision = 22, scale = 4)
    private BigDecimal unitPriceIncTax;

    // Tax per unit
    @Column(name = "item_tax", precision = 22, scale = 4)
    @Builder.Default
    private BigDecimal itemTax = BigDecimal.ZERO;

    @Column(name = "tax_id")
    private Long taxId;

    @Column(name = "discount_id")
    private Long discountId;

    @Column(name = "lot_no_line_id")
    private Long lotNoLineId;

    @Column(name = "sell_line_note", columnDefinition = "TEXT")
    private String sellLineNote;

    @Column(name = "res_service_staff_id")
    private Long restaurantServiceStaffId;

    @Column(name = "res_line_order_status", length = 191)
    private String restaurantLineOrderStatus;

    @Column(name = "woocommerce_line_items_id")
    private Long woocommerceLineItemsId;

    /**
     * Points a child line at its parent line; childrenType says what kind of child it is.
     */
    @Column(name = "parent_sell_line_id")
    private Long parentSellLineId;

    // modifier or combo for a child line's parent; empty otherwise
    @Column(name = "children_type", length = 191)
    private String childrenType;

    @Column(name = "sub_unit_id")
    private Long subUnitId;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    @Column(name = "deleted_at")
    private LocalDateTime deletedAt;

    // Relationships: read-only, loaded eagerly for receipts and invoices; a dangling id reads as
    // null.
    @ManyToOne(fetch = FetchType.EAGER)
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "product_id", insertable = false, updatable = false,
                foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Product product;

    /**
     * Loaded with the line; a variation id that matches no row reads as null instead of failing
     * the load.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "variation_id", insertable = false, updatable = false,
                foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Variation variation;

    // Read-only owner of Transaction's collection; not loaded unless read.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "transaction_id", insertable = false, updatable = false,
                foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Transaction transaction;

    /**
     * Lowercase names are what the column holds, since the enum is stored by name.
     */
    public enum DiscountType {
        fixed, percentage
    }

    /**
     * Same order as the other entities: an id is drawn only when null, created_at is kept if set,
     * and updated_at is always refreshed.
     */
    @PrePersist
    protected void onCreate() {
        if (id == null) {
            id = IdGenerator.getNextTransactionLineId();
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

    public boolean isDeleted() {
        return deletedAt != null;
    }

    /**
     * Quantity sold less quantity returned.
     */
    public BigDecimal getNetQuantity() {
        // Quantity 5 with 2 returned gives 3, and a null returned quantity gives 5; nothing stops
        // a negative result when more is returned than sold.
        return nz(quantity).subtract(nz(quantityReturned));
    }

    /**
     * Quantity times the unit price with tax; without that price, unit price plus item tax.
     * Quantity 2 at 116.00 gives 232.00.
     */
    public BigDecimal getLineTotalIncludingTax() {
        // With no unit price including tax, unit price 100.00 plus item tax 16.00 gives 116.00 per
        // unit; a null quantity makes the total zero, and the result's scale is the sum of both
        // factors' scales.
        BigDecimal unitTotal = unitPriceIncTax != null ? unitPriceIncTax : nz(unitPrice).add(nz(itemTax));
        return unitTotal.multiply(nz(quantity));
    }

    public boolean hasDiscount() {
        // Null, zero and negative amounts all count as no discount; compareTo ignores scale, so
        // 0.0000 is zero.
        return lineDiscountAmount != null && lineDiscountAmount.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Used by every helper above so that null columns add and multiply as zero.
     */
    private static BigDecimal nz(BigDecimal value) {
        return value != null ? value : BigDecimal.ZERO;
    }
}
