/*
 * Maps one variation template row as a JPA entity whose value rows load eagerly through a
 * read-only join on variation_template_id. Ids are never assigned here, so a template needs an id
 * before it is persisted. The callbacks keep a created_at that is already set and refresh
 * updated_at on each write.
 */
package com.torrovio.model;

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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.time.LocalDateTime;
import java.util.List;

/**
 * VariationTemplate Entity
 * A named variation kind of a business (for example "Size") with its values. Ids come from the
 * server.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "variation_templates")
public class VariationTemplate {

    @Id
    @Column(name = "id")
    private Long id;

    @Column(name = "name", length = 191)
    private String name;

    /**
     * Plain column; no business relation is mapped, so nothing checks that the business exists.
     */
    @Column(name = "business_id")
    private Long businessId;

    @Column(name = "woocommerce_attr_id")
    private Integer woocommerceAttrId;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    // Values of this template, read-only through variation_template_id.
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "variation_template_id", insertable = false, updatable = false,
                foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<VariationValueTemplate> variationValues;

    /**
     * Only the timestamps are filled; a missing id is left null.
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
