package com.torrovio.repository;

import com.torrovio.model.ReferenceCount;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Each row holds one counter per ref type and business; the update queries change no row when that
 * pair is missing.
 */
@Repository
public interface ReferenceCountRepository extends JpaRepository<ReferenceCount, Long> {
    
    /**
     * Find all reference counts for a business
     */
    List<ReferenceCount> findByBusinessId(Long businessId);
    
    /**
     * Find reference count by type and business
     */
    Optional<ReferenceCount> findByRefTypeAndBusinessId(String refType, Long businessId);
    
    /**
     * Find reference counts by types for a business
     */
    List<ReferenceCount> findByRefTypeInAndBusinessId(List<String> refTypes, Long businessId);
    
    /**
     * Find reference counts by type pattern for a business
     */
    List<ReferenceCount> findByRefTypeContainingAndBusinessId(String refType, Long businessId);
    
    /**
     * Get reference count value
     */
    @Query("SELECT rc.refCount FROM ReferenceCount rc WHERE rc.refType = :refType AND rc.businessId = :businessId")
    Optional<Integer> findRefCountByTypeAndBusiness(@Param("refType") String refType, @Param("businessId") Long businessId);
    
    /**
     * Increment reference count
     */
    @Modifying
    @Query("UPDATE ReferenceCount rc SET rc.refCount = rc.refCount + 1, rc.updatedAt = CURRENT_TIMESTAMP " +
           "WHERE rc.refType = :refType AND rc.businessId = :businessId")
    int incrementRefCount(@Param("refType") String refType, @Param("businessId") Long businessId);
    
    /**
     * Decrement reference count
     */
    @Modifying
    @Query("UPDATE ReferenceCount rc SET rc.refCount = rc.refCount - 1, rc.updatedAt = CURRENT_TIMESTAMP " +
           "WHERE rc.refType = :refType AND rc.businessId = :businessId AND rc.refCount > 0")
    int decrementRefCount(@Param("refType") String refType, @Param("businessId") Long businessId);
    
    /**
     * Add to reference count
     */
    @Modifying
    @Query("UPDATE ReferenceCount rc SET rc.refCount = rc.refCount + :amount, rc.updatedAt = CURRENT_TIMESTAMP " +
           "WHERE rc.refType = :refType AND rc.businessId = :businessId")
    int addToRefCount(@Param("refType") String refType, @Param("businessId") Long businessId, @Param("amount") int amount);
    
    /**
     * Set reference count to specific value
     */
    @Modifying
    @Query("UPDATE ReferenceCount rc SET rc.refCount = :count, rc.updatedAt = CURRENT_TIMESTAMP " +
           "WHERE rc.refType = :refType AND rc.businessId = :businessId")
    int setRefCount(@Param("refType") String refType, @Param("businessId") Long businessId, @Param("count") int count);
    
    /**
     * Reset reference count
     */
    @Modifying
    @Query("UPDATE ReferenceCount rc SET rc.refCount = 0, rc.updatedAt = CURRENT_TIMESTAMP " +
           "WHERE rc.refType = :refType AND rc.businessId = :businessId")
    int resetRefCount(@Param("refType") String refType, @Param("businessId") Long businessId);
    
    /**
     * Delete all reference counts for a business
     */
    void deleteByBusinessId(Long businessId);
    
    /**
     * Delete reference count by type and business
     */
    void deleteByRefTypeAndBusinessId(String refType, Long businessId);
    
    /**
     * Check if reference count exists
     */
    boolean existsByRefTypeAndBusinessId(String refType, Long businessId);
    
    /**
     * Get reference count value, with 0 in place of a null count
     */
    @Query(value = "SELECT COALESCE(rc.ref_count, 0) FROM reference_counts rc " +
           "WHERE rc.ref_type = :refType AND rc.business_id = :businessId", nativeQuery = true)
    Integer getRefCountOrDefault(@Param("refType") String refType, @Param("businessId") Long businessId);
}
