/*
 * Queries BusinessLocation rows of one business, where locationId is a String code kept apart from
 * the numeric id. In the explicit queries, active means isActive is true and deletedAt is null.
 */
package com.torrovio.repository;

import com.torrovio.model.BusinessLocation;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface BusinessLocationRepository extends JpaRepository<BusinessLocation, Long> {

    List<BusinessLocation> findByBusinessId(Long businessId);

    @Query("SELECT bl FROM BusinessLocation bl WHERE bl.businessId = :businessId AND bl.isActive = true AND bl.deletedAt IS NULL")
    List<BusinessLocation> findByBusinessIdAndIsActiveTrue(@Param("businessId") Long businessId);

    List<BusinessLocation> findByBusinessIdAndDeletedAtIsNull(Long businessId);

    Optional<BusinessLocation> findByBusinessIdAndLocationId(Long businessId, String locationId);

    Optional<BusinessLocation> findByBusinessIdAndName(Long businessId, String name);

    @Query("SELECT bl FROM BusinessLocation bl WHERE bl.businessId = :businessId AND bl.isActive = true AND bl.deletedAt IS NULL")
    List<BusinessLocation> findActiveLocationsByBusiness(@Param("businessId") Long businessId);

    @Query("SELECT COUNT(bl) FROM BusinessLocation bl WHERE bl.businessId = :businessId AND bl.isActive = true AND bl.deletedAt IS NULL")
    Long countActiveLocationsByBusiness(@Param("businessId") Long businessId);

    /**
     * The term is matched case-insensitively against name, city or state, and a hit on any one of
     * them is enough. Only active, undeleted locations are returned.
     */
    @Query("SELECT bl FROM BusinessLocation bl WHERE bl.businessId = :businessId AND " +
            "(LOWER(bl.name) LIKE LOWER(CONCAT('%', :searchTerm, '%')) OR " +
            "LOWER(bl.city) LIKE LOWER(CONCAT('%', :searchTerm, '%')) OR " +
            "LOWER(bl.state) LIKE LOWER(CONCAT('%', :searchTerm, '%'))) AND " +
            "bl.isActive = true AND bl.deletedAt IS NULL")
    List<BusinessLocation> searchLocations(@Param("businessId") Long businessId, @Param("searchTerm") String searchTerm);

    boolean existsByBusinessIdAndNameAndDeletedAtIsNull(Long businessId, String name);

    /**
     * Uniqueness check for updates. The row with the given id is excluded, so a location that
     * keeps its own name is not reported as a duplicate.
     */
    boolean existsByBusinessIdAndNameAndIdNotAndDeletedAtIsNull(Long businessId, String name, Long id);

    Optional<BusinessLocation> findByBusinessIdAndId(Long businessId, Long id);
}
