/*
 * Spring Data JPA repository for the Terminal rows of a business. It mixes derived finders, a JPQL
 * search and default methods that wrap them. Terminal ids take the form "T" followed by a number,
 * and generateNextTerminalId builds the next one from the largest number findMaxTerminalNumber
 * finds.
 */
package com.torrovio.repository;

import com.torrovio.model.Terminal;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface TerminalRepository extends JpaRepository<Terminal, Long> {
    
    List<Terminal> findByBusinessId(Long businessId);
    
    Optional<Terminal> findByTerminalId(String terminalId);
    
    Optional<Terminal> findByBusinessIdAndTerminalId(Long businessId, String terminalId);
    
    Optional<Terminal> findByDeviceSerial(String deviceSerial);
    
    List<Terminal> findByBusinessIdAndAssigned(Long businessId, Boolean assigned);
    
    /**
     * Shorthand for the assigned=false lookup. Rows whose assigned is null match neither this nor
     * findAssignedByBusinessId.
     */
    default List<Terminal> findUnassignedByBusinessId(Long businessId) {
        return findByBusinessIdAndAssigned(businessId, false);
    }
    
    default List<Terminal> findAssignedByBusinessId(Long businessId) {
        return findByBusinessIdAndAssigned(businessId, true);
    }
    
    boolean existsByBusinessIdAndTerminalId(Long businessId, String terminalId);
    
    List<Terminal> findByBusinessIdAndDescriptionContainingIgnoreCase(Long businessId, String description);
    
    // Find max terminal number for generating next terminal ID
    @Query("SELECT MAX(CAST(SUBSTRING(t.terminalId, 2) AS integer)) FROM Terminal t WHERE t.businessId = :businessId AND t.terminalId LIKE 'T%'")
    Optional<Integer> findMaxTerminalNumber(@Param("businessId") Long businessId);
    
    /**
     * Takes the highest existing number, or 0 when the business has no "T" ids, adds one and
     * zero-pads to at least two digits. For example, max 7 gives T08, max 12 gives T13, and none
     * gives T01. The id is only computed, not saved.
     */
    default String generateNextTerminalId(Long businessId) {
        Integer maxNumber = findMaxTerminalNumber(businessId).orElse(0);
        return String.format("T%02d", maxNumber + 1);
    }
    
    long countByBusinessIdAndAssigned(Long businessId, Boolean assigned);
    
    /**
     * Alias that forwards to the derived countByBusinessId.
     */
    default long countByBusiness(Long businessId) {
        return countByBusinessId(businessId);
    }
    
    long countByBusinessId(Long businessId);
    
    void deleteByBusinessId(Long businessId);
    
    List<Terminal> findByTerminalIdIn(List<String> terminalIds);
    
    List<Terminal> findByBusinessIdAndTerminalIdIn(Long businessId, List<String> terminalIds);
    
    boolean existsByBusinessIdAndAssigned(Long businessId, Boolean assigned);
    
    List<Terminal> findByBusinessIdAndCreatedAtAfter(Long businessId, LocalDateTime createdAt);
    
    List<Terminal> findByBusinessIdAndUpdatedAtAfter(Long businessId, LocalDateTime updatedAt);
    
    /**
     * Case-insensitive substring match on either terminalId or description. A null description
     * simply fails that half of the OR.
     */
    @Query("SELECT t FROM Terminal t WHERE t.businessId = :businessId AND (LOWER(t.terminalId) LIKE LOWER(CONCAT('%', :search, '%')) OR LOWER(t.description) LIKE LOWER(CONCAT('%', :search, '%')))")
    List<Terminal> searchTerminals(@Param("businessId") Long businessId, @Param("search") String search);
    
    // Sync methods
    List<Terminal> findByUpdatedAtAfterOrderByUpdatedAtAsc(LocalDateTime updatedAt);
}
