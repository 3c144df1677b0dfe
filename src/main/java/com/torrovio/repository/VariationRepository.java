package com.torrovio.repository;

import com.torrovio.model.Variation;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Queries are derived from method names. The In finders take a list of ids. The sub SKU match
 * ignores case but only within one product.
 */
@Repository
public interface VariationRepository extends JpaRepository<Variation, Long> {

    // Find variations by product ID
    List<Variation> findByProductId(Long productId);

    // Find variations by multiple product IDs
    List<Variation> findByProductIdIn(List<Long> productIds);

    // Find by sub SKU (case-insensitive)
    Optional<Variation> findBySubSkuIgnoreCaseAndProductId(String subSku, Long productId);

    // Find by IDs
    List<Variation> findByIdIn(List<Long> ids);
}
