package com.torrovio.model;

import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Objects;

/**
 * DiscountVariation Entity
 * Represents the many-to-many relationship between discounts and product variations
 * 
 * Features:
 * - Many-to-many relationship between discounts and variations
 * - Composite primary key (discount_id, variation_id)
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "discount_variations", indexes = {
    @Index(name = "discount_variations_discount_id_index", columnList = "discount_id"),
    @Index(name = "discount_variations_variation_id_index", columnList = "variation_id")
})
@IdClass(DiscountVariation.DiscountVariationId.class)
public class DiscountVariation {

    // These two @Id fields must match the names and types of the fields in DiscountVariationId, or
    // the @IdClass mapping fails.
    @Id
    @Column(name = "discount_id")
    private Long discountId;

    @Id
    @Column(name = "variation_id")
    private Long variationId;

    // Relationships
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "discount_id", referencedColumnName = "id", insertable = false, updatable = false)
    private Discount discount;

    // Both associations are read-only. The key columns are written only through discountId and
    // variationId. Discounts sync before products, so the variation may not be there yet.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "variation_id", referencedColumnName = "id", insertable = false, updatable = false,
                foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private Variation variation;

    /**
     * Composite key class for DiscountVariation
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DiscountVariationId implements Serializable {
        private Long discountId;
        private Long variationId;

        /**
         * Rows are identified by both key parts together. A null part equals only another null
         * part.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DiscountVariationId)) return false;
            DiscountVariationId that = (DiscountVariationId) o;
            return Objects.equals(discountId, that.discountId) && 
                   Objects.equals(variationId, that.variationId);
        }

        @Override
        public int hashCode() {
            // Kept consistent with equals by hashing the same two fields.
            return Objects.hash(discountId, variationId);
        }
    }
}
