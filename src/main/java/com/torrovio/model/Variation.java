/*
 * Maps one product variant as a JPA entity with its purchase and sell prices. Its stock rows load
 * eagerly, using one subselect for all variations read together rather than one query per
 * variation. calculateTotalAvailableQuantity sums those rows, while the transient
 * totalAvailableQuantity field only holds a value set from outside. On insert, a missing id is
 * drawn from IdGenerator and the timestamps are filled.
 */
package com.torrovio.model;

import com.torrovio.util.IdGenerator;

import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

/**
 * Variation Entity
 * A sellable variant of a product, with its prices and its stock per location.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "variations")
public class Variation {

    // Synced rows keep the server id; a null id is drawn from IdGenerator on insert.
    @Id
    @Column(name = "id")
    private Long id;

    @Column(name = "name", length = 191)
    private String name;

    /**
     * Plain product link; no product relation is mapped here.
     */
    @Column(name = "product_id")
    private Long productId;

    @Column(name = "sub_sku", length = 191)
    private String subSku;

    @Column(name = "product_variation_id")
    private Long productVariationId;

    @Column(name = "woocommerce_variation_id")
    private Long woocommerceVariationId;

    @Column(name = "variation_value_id")
    private Long variationValueId;

    /**
     * Prices keep four decimal places; nothing here keeps the taxed and untaxed figures
     * consistent.
     */
    @Column(name = "default_purchase_price", precision = 22, scale = 4)
    private BigDecimal defaultPurchasePrice;

    @Column(name = "dpp_inc_tax", precision = 22, scale = 4)
    private BigDecimal dppIncTax;

    @Column(name = "profit_percent", precision = 22, scale = 4)
    private BigDecimal profitPercent;

    @Column(name = "default_sell_price", precision = 22, scale = 4)
    private BigDecimal defaultSellPrice;

    @Column(name = "sell_price_inc_tax", precision = 22, scale = 4)
    private BigDecimal sellPriceIncTax;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    @Column(name = "deleted_at")
    private LocalDateTime deletedAt;

    // Stock rows of this variation, read-only through variation_id.
    @OneToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @JoinColumn(name = "variation_id", insertable = false, updatable = false,
                foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<VariationLocationDetail> locationDetails;

    // The total a DTO carried; not stored. calculateTotalAvailableQuantity() sums the stock rows.
    @Transient
    private BigDecimal totalAvailableQuantity;

    /**
     * Sum of qty_available over the stock rows; zero when there are none.
     */
    public BigDecimal calculateTotalAvailableQuantity() {
        // With no loaded list the total is zero; an empty list also gives zero, through the reduce
        // identity.
        if (locationDetails == null) {
            return BigDecimal.ZERO;
        }
        // Stock rows with a null quantity are skipped, so 3, null and 2.5 sum to 5.5, covering
        // every location in the list.
        return locationDetails.stream()
                .map(VariationLocationDetail::getQtyAvailable)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * A null id is drawn from IdGenerator's variation sequence; a set created_at is kept and
     * updated_at is refreshed.
     */
    @PrePersist
    protected void onCreate() {
        if (id == null) {
            id = IdGenerator.getNextVariationId();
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
}
