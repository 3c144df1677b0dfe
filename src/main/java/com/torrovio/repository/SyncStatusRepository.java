/*
 * Spring Data JPA repository over SyncStatus rows, which are looked up by table name. It exposes
 * their success, running, retry, error and last-synced state for sync bookkeeping.
 */
package com.torrovio.repository;

import com.torrovio.model.SyncStatus;
import com.torrovio.model.SyncStatus.SyncDirection;
import com.torrovio.model.SyncStatus.SyncType;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface SyncStatusRepository extends JpaRepository<SyncStatus, Long> {
    
    List<SyncStatus> findAllByOrderByIdAsc();
    
    Optional<SyncStatus> findByTableName(String tableName);
    
    List<SyncStatus> findByIsSuccessFalse();
    
    List<SyncStatus> findByIsRunningTrue();
    
    List<SyncStatus> findByIsSuccessTrue();
    
    /**
     * Picks failed rows whose retryCount is still below maxRetries. For example, retryCount 2 with
     * maxRetries 3 qualifies, but 3 with 3 does not.
     */
    @Query("SELECT s FROM SyncStatus s WHERE s.isSuccess = false AND s.retryCount < s.maxRetries")
    List<SyncStatus> findSyncsNeedingRetry();
    
    /**
     * The IS NULL branch counts a row that has never synced as stale. Without it, comparing a null
     * lastSyncedAt with the threshold would drop the row.
     */
    @Query("SELECT s FROM SyncStatus s WHERE s.lastSyncedAt < :threshold OR s.lastSyncedAt IS NULL")
    List<SyncStatus> findStaleSyncs(@Param("threshold") LocalDateTime threshold);
    
    List<SyncStatus> findBySyncDirection(SyncDirection syncDirection);
    
    List<SyncStatus> findBySyncType(SyncType syncType);
    
    List<SyncStatus> findByLastSyncedAtBetween(LocalDateTime start, LocalDateTime end);
    
    @Query("SELECT s FROM SyncStatus s WHERE s.errorMessage IS NOT NULL")
    List<SyncStatus> findSyncsWithErrors();
}
