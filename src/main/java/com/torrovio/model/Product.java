/*
 * Maps a sellable product row to a JPA entity whose plain id columns are the writable fields,
 * while category, brand, unit, tax rate, variations and variation groups are read-only joins over
 * those same columns. Changing categoryId updates the stored column, but the joined category
 * object shows the change only after the product is loaded again. Enum columns store constant
 * names, and onCreate fills a null id and the timestamps before insert.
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
 * Product Entity
 * A sellable item of a business; its prices and stock live in its variations.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "products")
public class Product {

    // Synced rows keep the server id; a null id is drawn from IdGenerator on insert.
    @Id
    @Column(name = "id")
    private Long id;

    @Column(name = "name", nullable = false, length = 191)
    private String name;

    @Column(name = "business_id")
    private Long businessId;

    @Enumerated(EnumType.STRING)
    @Column(name = "type", length = 20)
    private ProductType type;

    @Column(name = "unit_id")
    private Long unitId;

    @Column(name = "brand_id")
    private Long brandId;

    @Column(name = "category_id")
    private Long categoryId;

    @Column(name = "sub_category_id")
    private Long subCategoryId;

    /**
     * The Java name differs from the column: this holds the tax column, which the taxRate join
     * below reads.
     */
    @Column(name = "tax")
    private Long taxId;

    @Enumerated(EnumType.STRING)
    @Column(name = "tax_type", length = 20)
    private TaxType taxType;

    @Column(name = "enable_stock")
    private Boolean enableStock;

    /**
     * Scale 4 keeps four decimals, so a quantity of 5 is stored as 5.0000; precision 22 leaves up
     * to 18 digits before the point.
     */
    @Column(name = "alert_quantity", precision = 22, scale = 4)
    private BigDecimal alertQuantity;

    @Column(name = "sku", length = 191)
    private String sku;

    @Enumerated(EnumType.STRING)
    @Column(name = "barcode_type", length = 20)
    private BarcodeType barcodeType;

    /**
     * Precision 4 with scale 2 allows at most two digits before the point, so 99.99 is the largest
     * expiry period the column holds.
     */
    @Column(name = "expiry_period", precision = 4, scale = 2)
    private BigDecimal expiryPeriod;

    @Enumerated(EnumType.STRING)
    @Column(name = "expiry_period_type", length = 20)
    private ExpiryPeriodType expiryPeriodType;

    @Column(name = "enable_sr_no")
    private Boolean enableSrNo;

    @Column(name = "weight", length = 191)
    private String weight;

    @Column(name = "product_custom_field1", length = 191)
    private String productCustomField1;

    @Column(name = "product_custom_field2", length = 191)
    private String productCustomField2;

    @Column(name = "product_custom_field3", length = 191)
    private String productCustomField3;

    @Column(name = "product_custom_field4", length = 191)
    private String productCustomField4;

    @Column(name = "image", length = 191)
    private String image;

    @Column(name = "woocommerce_media_id")
    private Integer woocommerceMediaId;

    @Column(name = "product_description", columnDefinition = "TEXT")
    private String productDescription;

    @Column(name = "created_by")
    private Long createdBy;

    @Column(name = "warranty_id")
    private Long warrantyId;

    /**
     * Boolean wrappers here may be null as well as true or false, so readers should decide what
     * null means, for example with Boolean.TRUE.equals.
     */
    @Column(name = "is_inactive")
    private Boolean isInactive;

    @Column(name = "not_for_selling")
    private Boolean notForSelling;

    @Column(name = "woocommerce_product_id")
    private Long woocommerceProductId;

    @Column(name = "woocommerce_disable_sync")
    private Boolean woocommerceDisableSync;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    // Relationships: read-only views of the id columns above, loaded eagerly because the cards,
    // receipts and the upload of local changes read them outside a persistence session. A
    // dangling id reads as null.
    @ManyToOne(fetch = FetchType.EAGER)
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "category_id", insertable = false, updatable = false,
                foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Category category;

    @ManyToOne(fetch = FetchType.EAGER)
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "brand_id", insertable = false, updatable = false,
                foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Brand brand;

    @ManyToOne(fetch = FetchType.EAGER)
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "unit_id", insertable = false, updatable = false,
                foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Unit unit;

    /**
     * Joined through the tax column that taxId maps, so setting taxId changes which rate appears
     * here only after the product is loaded again.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "tax", insertable = false, updatable = false,
                foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private TaxRate taxRate;

    /**
     * Variations are matched on their own product_id column. Because that column is neither
     * inserted nor updated from this side, adding a Variation to this list does not link it; its
     * product_id must be set on the Variation. SUBSELECT loads the variations of all products from
     * one query in a single extra select instead of one per product.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @JoinColumn(name = "product_id", insertable = false, updatable = false,
                foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<Variation> variations;

    /**
     * Fetched by a second, separate subselect, so the two eager lists do not multiply each other's
     * rows as a single joined fetch would.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @JoinColumn(name = "product_id", insertable = false, updatable = false,
                foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<ProductVariation> productVariations;

    // Constant names are the server's values, so JSON and the stored column use them as they are.
    public enum ProductType {
        /**
         * Stored by name with EnumType.STRING, so renaming a constant leaves existing rows with a
         * value that no longer maps and fails on load.
         */
        single, variable, modifier, combo
    }

    public enum TaxType {
        inclusive, exclusive
    }

    public enum BarcodeType {
        C39, C128, EAN13, EAN8, UPCA, UPCE
    }

    public enum ExpiryPeriodType {
        days, months
    }

    /**
     * The id must be filled here because the entity declares no generator; a synced product keeps
     * its server id since only a null id is replaced.
     */
    @PrePersist
    protected void onCreate() {
        if (id == null) {
            id = IdGenerator.getNextProductId();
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
