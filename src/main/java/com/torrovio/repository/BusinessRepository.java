package com.torrovio.repository;

import com.torrovio.model.Business;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface BusinessRepository extends JpaRepository<Business, Long> {

    // Find business by owner ID
    Optional<Business> findByOwnerId(Long ownerId);

    // Find active businesses
    List<Business> findByIsActiveTrue();

    // Find business by shop slug
    Optional<Business> findByShopSlug(String shopSlug);

    // Find active businesses by owner
    @Query("SELECT b FROM Business b WHERE b.ownerId = :ownerId AND b.isActive = true")
    List<Business> findActiveBusinessesByOwner(@Param("ownerId") Long ownerId);

    // Count active businesses by owner
    @Query("SELECT COUNT(b) FROM Business b WHERE b.ownerId = :ownerId AND b.isActive = true")
    Long countActiveBusinessesByOwner(@Param("ownerId") Long ownerId);

    // Check if shop slug exists
    boolean existsByShopSlug(String shopSlug);

    // Check if shop slug exists excluding current business
    boolean existsByShopSlugAndIdNot(String shopSlug, Long businessId);

    // Search businesses by name
    @Query("SELECT b FROM Business b WHERE LOWER(b.name) LIKE LOWER(CONCAT('%', :searchTerm, '%')) AND b.isActive = true")
    List<Business> searchBusinesses(@Param("searchTerm") String searchTerm);
}
