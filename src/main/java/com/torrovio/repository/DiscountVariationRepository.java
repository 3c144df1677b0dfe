/*
 * Accesses the rows linking a discount to a variation; their primary key is the composite
 * DiscountVariationId class.
 */
package com.torrovio.repository;

import com.torrovio.model.DiscountVariation;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DiscountVariationRepository extends JpaRepository<DiscountVariation, DiscountVariation.DiscountVariationId> {

    /**
     * Every variation link for the given discount id; the list is empty when there are none.
     */
    List<DiscountVariation> findByDiscountId(Long discountId);

    // Find by composite key
    Optional<DiscountVariation> findByDiscountIdAndVariationId(Long discountId, Long variationId);
}
