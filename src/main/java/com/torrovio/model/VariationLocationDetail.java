package com.torrovio.model;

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
 * VariationLocationDetail Entity
 * Stock of one variation at one business location. Ids come from the server.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "variation_location_details")
public class VariationLocationDetail {

    /**
     * The server's id; nothing here assigns one, so it must be set before persist.
     */
    @Id
    @Column(name = "id")
    private Long id;

    @Column(name = "product_id")
    private Long productId;

    @Column(name = "product_variation_id")
    private Long productVariationId;

    @Column(name = "variation_id")
    private Long variationId;

    @Column(name = "location_id")
    private Long locationId;

    /**
     * May be null; a null row is left out of Variation's total.
     */
    @Column(name = "qty_available", precision = 22, scale = 4)
    private BigDecimal qtyAvailable;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    // Set on every write, so a local stock change is picked up by the next upload of local changes.
    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    /**
     * createdAt is kept when the synced row brings one.
     */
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
