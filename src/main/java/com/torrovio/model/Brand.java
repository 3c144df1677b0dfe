/*
 * Maps a brand to the brands table; the JPA callbacks fill in the id and timestamps, so code can
 * persist a brand built without them, and only updatedAt changes on later saves.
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

import java.time.LocalDateTime;

/**
 * Brand Entity
 * A product brand of a business, with soft delete.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "brands")
public class Brand {

    // Synced rows keep the server id; a null id is drawn from IdGenerator on insert.
    @Id
    @Column(name = "id")
    private Long id;

    @Column(name = "business_id")
    private Long businessId;

    @Column(name = "name", nullable = false, length = 191)
    private String name;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "created_by")
    private Long createdBy;

    @Column(name = "deleted_at")
    private LocalDateTime deletedAt;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    /**
     * Runs before the first insert: id and createdAt are filled only when null, so values set
     * beforehand are kept, while updatedAt is always reset to now.
     */
    @PrePersist
    protected void onCreate() {
        if (id == null) {
            id = IdGenerator.getNextBrandId();
        }
        if (createdAt == null) {
            createdAt = LocalDateTime.now();
        }
        updatedAt = LocalDateTime.now();
    }

    /**
     * Runs before an update is flushed and touches only updatedAt.
     */
    @PreUpdate
    protected void onUpdate() {
        updatedAt = LocalDateTime.now();
    }
}
