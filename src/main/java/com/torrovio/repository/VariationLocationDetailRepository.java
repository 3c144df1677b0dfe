package com.torrovio.repository;

import com.torrovio.model.VariationLocationDetail;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Spring Data derives each query from the method name. List finders return an empty list, not
 * null, when nothing matches. The Optional finder expects at most one row per variation and
 * location, and more than one match raises an exception. The custom query drops rows whose
 * qtyAvailable is zero or negative.
 */
@Repository
public interface VariationLocationDetailRepository extends JpaRepository<VariationLocationDetail, Long> {

    // Find all location details for a product
    List<VariationLocationDetail> findByProductId(Long productId);

    // Find all location details for a variation
    List<VariationLocationDetail> findByVariationId(Long variationId);

    // Find all variation location details for a location
    List<VariationLocationDetail> findByLocationId(Long locationId);

    // Find by product variation
    List<VariationLocationDetail> findByProductVariationId(Long productVariationId);

    // Find by product and location
    List<VariationLocationDetail> findByProductIdAndLocationId(Long productId, Long locationId);

    // Find by variation and location
    Optional<VariationLocationDetail> findByVariationIdAndLocationId(Long variationId, Long locationId);

    // Stock queries using quantity fields
    @Query("SELECT vld FROM VariationLocationDetail vld WHERE vld.productId = :productId AND vld.locationId = :locationId AND vld.qtyAvailable > 0")
    List<VariationLocationDetail> findAvailableStockByProductAndLocation(@Param("productId") Long productId,
            @Param("locationId") Long locationId);

    // Find stock by product and variation, one row per location
    List<VariationLocationDetail> findByProductIdAndVariationId(Long productId, Long variationId);

    // Detail rows updated since a timestamp, oldest first
    List<VariationLocationDetail> findByUpdatedAtAfterOrderByUpdatedAtAsc(LocalDateTime since);
}
