/*
 * Derived Spring Data queries that fetch the variations belonging to one product.
 */
package com.torrovio.repository;

import com.torrovio.model.ProductVariation;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProductVariationRepository extends JpaRepository<ProductVariation, Long> {
    List<ProductVariation> findByProductId(Long productId);
    /**
     * Ignores case, and throws if two variations of the product share that name.
     */
    Optional<ProductVariation> findByProductIdAndNameIgnoreCase(Long productId, String name);
}
