/*
 * Spring Data JPA repository for Unit rows of a business. Units may point to a base unit, and
 * soft-deleted ones carry deletedAt.
 */
package com.torrovio.repository;

import com.torrovio.model.Unit;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface UnitRepository extends JpaRepository<Unit, Long> {
    
    List<Unit> findByBusinessId(Long businessId);
    
    List<Unit> findByBusinessIdAndDeletedAtIsNull(Long businessId);
    
    List<Unit> findByBusinessIdAndAllowDecimal(Long businessId, Boolean allowDecimal);
    
    List<Unit> findByBaseUnitId(Long baseUnitId);
    
    List<Unit> findByBusinessIdAndBaseUnitIdIsNull(Long businessId);
    
    /**
     * The unannotated parameters bind to :businessId and :shortName by name, which requires
     * parameter names to be kept at compile time.
     */
    @Query("SELECT u FROM Unit u WHERE u.businessId = :businessId AND u.shortName = :shortName AND u.deletedAt IS NULL")
    Optional<Unit> findByBusinessIdAndShortName(Long businessId, String shortName);
    
    /**
     * %:name% wraps the bound value in wildcards, so "gram" matches "Kilogram" through either the
     * actual name or the short name.
     */
    @Query("SELECT u FROM Unit u WHERE u.businessId = :businessId AND (u.actualName LIKE %:name% OR u.shortName LIKE %:name%) AND u.deletedAt IS NULL")
    List<Unit> searchByName(Long businessId, String name);
}
