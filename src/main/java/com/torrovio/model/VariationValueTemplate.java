/*
 * JPA entity for one variation value row, whose timestamps are filled by lifecycle callbacks. The
 * id has no generation strategy, so it must be set before the entity is persisted. onCreate runs
 * before the first insert and onUpdate runs before each update is flushed.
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

import java.time.LocalDateTime;

/**
 * VariationValueTemplate Entity
 * One value of a variation template (for example "Large"). Ids come from the server.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "variation_value_templates")
public class VariationValueTemplate {

    @Id
    @Column(name = "id")
    private Long id;

    @Column(name = "name", length = 191)
    private String name;

    @Column(name = "variation_template_id")
    private Long variationTemplateId;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    @PrePersist
    protected void onCreate() {
        // A creation time that is already set, such as one copied from the server DTO by toEntity,
        // is kept rather than replaced.
        if (createdAt == null) {
            createdAt = LocalDateTime.now();
        }
        // The update time is stamped on insert as well, so a new row never has a null updatedAt.
        updatedAt = LocalDateTime.now();
    }

    @PreUpdate
    protected void onUpdate() {
        updatedAt = LocalDateTime.now();
    }
}
