/*
 * Maps a restaurant table of a business location to a JPA entity; onCreate fills a null id from
 * IdGenerator and the creation time, and both callbacks refresh updatedAt.
 */
package com.torrovio.model;

import com.torrovio.util.IdGenerator;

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

import java.time.LocalDateTime;

/**
 * Restaurant table of a business location. Synced rows keep the server's id; local ones are
 * uploaded with the local changes.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "res_tables", indexes = {
    @Index(name = "res_tables_business_id_foreign", columnList = "business_id"),
    @Index(name = "res_tables_location_id_foreign", columnList = "location_id")
})
public class RestaurantTable {

    // A null id is drawn from IdGenerator in onCreate
    @Id
    @Column(name = "id")
    @Builder.Default
    private Long id = null;

    // businessId and name are not nullable in the schema, while locationId may be left null.
    @Column(name = "business_id", nullable = false)
    private Long businessId;

    @Column(name = "location_id")
    private Long locationId;

    @Column(name = "name", nullable = false, length = 191)
    private String name;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "created_by")
    private Long createdBy;

    // A non-null deletedAt records a soft delete while the row stays in the table; nothing in this
    // class filters such rows out.
    @Column(name = "deleted_at")
    private LocalDateTime deletedAt;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    // The id is assigned here, before the timestamps, because the entity declares no generator; a
    // row built with an id keeps it.
    @PrePersist
    protected void onCreate() {
        if (id == null) {
            id = IdGenerator.getNextResTableId();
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
