/*
 * Maps one variation group of a product to a JPA entity. It holds only its product's id, with no
 * link back, and its price columns are stored as given, since nothing here derives one from
 * another. onCreate fills a null id from IdGenerator and the timestamps before insert.
 */
package com.torrovio.model;

import com.torrovio.util.IdGenerator;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * ProductVariation Entity
 * A variation group of a product (for example "Size"); a single product has one dummy group.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "product_variations")
public class ProductVariation {

    // Synced rows keep the server id; a null id is drawn from IdGenerator on insert.
    @Id
    @Column(name = "id")
    private Long id;

    @Column(name = "variation_template_id")
    private Integer variationTemplateId;

    @Column(name = "name", length = 191)
    private String name;

    /**
     * Product.productVariations selects groups by this column, so a group shows under its product
     * only once this id is set.
     */
    @Column(name = "product_id")
    private Long productId;

    @Column(name = "is_dummy")
    private Boolean isDummy;

    @Column(name = "api_id")
    private Integer apiId;

    /**
     * Scale 4 keeps four decimals; 250 is stored as 250.0000.
     */
    @Column(name = "default_sell_price", precision = 22, scale = 4)
    private BigDecimal defaultSellPrice;

    @Column(name = "variation_name", length = 191)
    private String variationName;

    @Column(name = "profit_percent", precision = 22, scale = 4)
    private BigDecimal profitPercent;

    @Column(name = "sell_price_inc_tax", precision = 22, scale = 4)
    private BigDecimal sellPriceIncTax;

    @Column(name = "variation_value_id")
    private Integer variationValueId;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    /**
     * Only a null id or createdAt is replaced, so synced groups keep both values from the server,
     * while updatedAt is reset on every insert.
     */
    @PrePersist
    protected void onCreate() {
        if (id == null) {
            id = IdGenerator.getNextProductVariationId();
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
