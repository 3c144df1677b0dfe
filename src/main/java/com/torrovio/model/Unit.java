/*
 * Maps one unit-of-measure row as a JPA entity. Nothing in the class assigns an id, so a new Unit
 * must carry one before it is persisted. The callbacks keep a created_at that is already set and
 * refresh updated_at on each insert and update.
 */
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
 * Unit Entity
 * A unit of measure of a business; a sub-unit points to its base unit with a multiplier.
 * Ids come from the server.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "units")
public class Unit {

    @Id
    @Column(name = "id")
    private Long id;

    @Column(name = "business_id")
    private Long businessId;

    @Column(name = "actual_name", length = 191)
    private String actualName;

    @Column(name = "short_name", length = 191)
    private String shortName;

    @Column(name = "allow_decimal")
    private Boolean allowDecimal;

    /**
     * Null-safe links are not enforced here: baseUnitId and baseUnitMultiplier are plain columns,
     * and no relation loads the base unit.
     */
    @Column(name = "base_unit_id")
    private Long baseUnitId;

    /**
     * Four decimal places, in a narrower column than the price fields elsewhere.
     */
    @Column(name = "base_unit_multiplier", precision = 20, scale = 4)
    private BigDecimal baseUnitMultiplier;

    @Column(name = "created_by")
    private Long createdById;

    @Column(name = "deleted_at")
    private LocalDateTime deletedAt;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    /**
     * Only the timestamps are set here; a null id is left as is.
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
