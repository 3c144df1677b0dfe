/*
 * Maintains the join rows linking products to modifier sets, keyed by the composite
 * ProductModifierSetId. Lookups, counts and bulk deletes can be run from either side of the link.
 */
package com.torrovio.repository;

import com.torrovio.model.ProductModifierSet;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProductModifierSetRepository extends JpaRepository<ProductModifierSet, ProductModifierSet.ProductModifierSetId> {

    List<ProductModifierSet> findByProductId(Long productId);

    List<ProductModifierSet> findByModifierSetId(Long modifierSetId);

    Optional<ProductModifierSet> findByModifierSetIdAndProductId(Long modifierSetId, Long productId);

    boolean existsByModifierSetIdAndProductId(Long modifierSetId, Long productId);

    void deleteByModifierSetIdAndProductId(Long modifierSetId, Long productId);

    /**
     * Removes every modifier-set link of a product. Like the other derived deletes here, it needs
     * a running transaction.
     */
    void deleteByProductId(Long productId);

    void deleteByModifierSetId(Long modifierSetId);

    /**
     * Returns 0 when the product has no modifier sets.
     */
    long countByProductId(Long productId);

    long countByModifierSetId(Long modifierSetId);
}
