/*
 * Maps a business's tax rate row to a JPA entity. No id is generated here, so each row must carry
 * the server's id before it is persisted, and the callbacks only stamp times. Product.taxRate
 * joins to it through the product's tax column.
 */
package com.torrovio.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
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
 * Tax rate of a business; amount is the percentage (e.g. 16.00). Synced with the server's id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "tax_rates", indexes = {
    @Index(name = "tax_rates_business_id_foreign", columnList = "business_id")
})
public class TaxRate {

    @Id
    @Column(name = "id")
    private Long id;

    @Column(name = "business_id", nullable = false)
    private Long businessId;

    @Column(name = "name", length = 191)
    private String name;

    // Scale 4 keeps four decimals, so a rate of 16 is stored as 16.0000.
    @Column(name = "amount", precision = 22, scale = 4)
    private BigDecimal amount;

    // isTaxGroup and forTaxGroup are separate nullable flags.
    @Column(name = "is_tax_group")
    private Boolean isTaxGroup;

    @Column(name = "for_tax_group")
    private Boolean forTaxGroup;

    @Column(name = "created_by")
    private Long createdBy;

    @Column(name = "woocommerce_tax_rate_id")
    private Integer woocommerceTaxRateId;

    // A non-null value marks the rate as soft-deleted; the row remains and this class does not
    // filter it.
    @Column(name = "deleted_at")
    private LocalDateTime deletedAt;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    @PrePersist
    protected void onCreate() {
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
