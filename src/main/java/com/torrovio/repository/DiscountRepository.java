/*
 * Loads the discounts of a business, either by priority or as those valid at a given moment. The
 * time-based and by-id queries fetch their variation links, and each linked variation, in the same
 * query.
 */
package com.torrovio.repository;

import com.torrovio.model.Discount;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DiscountRepository extends JpaRepository<Discount, Long> {
    /**
     * Highest priority first. startsAt and endsAt are ignored, so expired or future discounts
     * appear as long as isActive is true.
     */
    List<Discount> findByBusinessIdAndIsActiveTrueOrderByPriorityDesc(Long businessId);

    /**
     * A null start or end means open-ended: a discount starting at 09:00 with no end is returned
     * for currentTime 10:00. Both bounds are inclusive, and LEFT JOIN keeps discounts that have no
     * variations.
     */
    @Query("SELECT d FROM Discount d LEFT JOIN FETCH d.discountVariations dv " +
            "LEFT JOIN FETCH dv.variation " +
            "WHERE d.businessId = :businessId AND d.isActive = true " +
            "AND (d.startsAt IS NULL OR d.startsAt <= :currentTime) " +
            "AND (d.endsAt IS NULL OR d.endsAt >= :currentTime)")
    List<Discount> findCurrentlyActiveDiscounts(@Param("businessId") Long businessId,
                                                @Param("currentTime") LocalDateTime currentTime);

    // Fetch discount with variations and their variation details
    @Query("SELECT DISTINCT d FROM Discount d " +
            "LEFT JOIN FETCH d.discountVariations dv " +
            "LEFT JOIN FETCH dv.variation v " +
            "WHERE d.id = :id")
    Optional<Discount> findByIdWithVariations(@Param("id") Long id);

    // Find all with variations
    @Query("SELECT DISTINCT d FROM Discount d " +
            "LEFT JOIN FETCH d.discountVariations dv " +
            "LEFT JOIN FETCH dv.variation")
    List<Discount> findAllWithVariations();
}
