/*
 * Spring Data JPA repository for RestaurantTable rows, queried by business, location and name
 * through derived finders and counts.
 */
package com.torrovio.repository;

import com.torrovio.model.RestaurantTable;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RestaurantTableRepository extends JpaRepository<RestaurantTable, Long> {
    
    List<RestaurantTable> findByBusinessId(Long businessId);
    
    List<RestaurantTable> findByLocationId(Long locationId);
    
    List<RestaurantTable> findByBusinessIdAndLocationId(Long businessId, Long locationId);
    
    /**
     * Matches the name ignoring case across the whole business, whereas the location-scoped lookup
     * below compares the name exactly.
     */
    Optional<RestaurantTable> findByBusinessIdAndNameIgnoreCase(Long businessId, String name);
    
    Optional<RestaurantTable> findByBusinessIdAndLocationIdAndName(Long businessId, Long locationId, String name);
    
    /**
     * Returns a boxed Long, but a count query gives zero rather than null when nothing matches.
     */
    Long countByBusinessId(Long businessId);
    
    Long countByBusinessIdAndLocationId(Long businessId, Long locationId);
    
    // Sync methods
    List<RestaurantTable> findByUpdatedAtAfterOrderByUpdatedAtAsc(LocalDateTime updatedAt);
}
