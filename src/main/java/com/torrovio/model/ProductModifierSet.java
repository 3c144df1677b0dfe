package com.torrovio.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * ProductModifierSet Entity
 * Links a product to a modifier set (itself a product of type modifier).
 * Composite primary key (modifier_set_id, product_id).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "product_modifier_sets")
@IdClass(ProductModifierSet.ProductModifierSetId.class)
public class ProductModifierSet {

    // Names and types must match the fields of ProductModifierSetId.
    @Id
    @Column(name = "modifier_set_id")
    private Long modifierSetId;

    /**
     * Together with modifierSetId this is the whole key, so a product can be linked to the same
     * set only once.
     */
    @Id
    @Column(name = "product_id")
    private Long productId;

    /**
     * A new, unsaved link between a modifier set and a product.
     */
    public static ProductModifierSet createAssociation(Long modifierSetId, Long productId) {
        // The all-args constructor takes the fields in declared order, so the arguments go
        // (modifierSetId, productId); reordering the fields would swap them silently.
        return new ProductModifierSet(modifierSetId, productId);
    }

    /**
     * Composite key class for ProductModifierSet; Lombok's equals and hashCode use both parts.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ProductModifierSetId implements Serializable {
        private Long modifierSetId;
        private Long productId;
    }
}
