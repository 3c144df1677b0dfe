package com.torrovio.repository;

import com.torrovio.model.ActivityLog;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Spring Data repository for activity log entries; derived method names become queries, so
 * renaming a method changes its query. The searchLogs filters combine with AND, and each null
 * filter is skipped. The search term is lowercased on both sides, so "Login" matches "user login".
 * Start and end dates are inclusive. deleteByCreatedAtBefore is a derived delete, which needs a
 * running transaction. Counts return a boxed Long, and findLatestLogs takes its row limit from the
 * Pageable.
 */
@Repository
public interface ActivityLogRepository extends JpaRepository<ActivityLog, Long> {

    // ==================== BASIC QUERIES ====================

    /**
     * Find activities by log name
     */
    List<ActivityLog> findByLogName(String logName);

    /**
     * Find activities by log name with pagination
     */
    Page<ActivityLog> findByLogName(String logName, Pageable pageable);

    /**
     * Find activities by causer
     */
    List<ActivityLog> findByCauserIdAndCauserType(Long causerId, String causerType);

    /**
     * Find activities by causer with pagination
     */
    Page<ActivityLog> findByCauserIdAndCauserType(Long causerId, String causerType, Pageable pageable);

    /**
     * Find activities by subject
     */
    List<ActivityLog> findBySubjectIdAndSubjectType(Long subjectId, String subjectType);

    /**
     * Find activities by subject with pagination
     */
    Page<ActivityLog> findBySubjectIdAndSubjectType(Long subjectId, String subjectType, Pageable pageable);

    // ==================== DATE RANGE QUERIES ====================

    /**
     * Find activities created after a specific date
     */
    List<ActivityLog> findByCreatedAtAfter(LocalDateTime date);

    /**
     * Find activities created before a specific date
     */
    List<ActivityLog> findByCreatedAtBefore(LocalDateTime date);

    /**
     * Find activities between dates
     */
    List<ActivityLog> findByCreatedAtBetween(LocalDateTime start, LocalDateTime end);

    // ==================== SEARCH QUERIES ====================

    /**
     * Search activities by description
     */
    List<ActivityLog> findByDescriptionContainingIgnoreCase(String searchTerm);

    /**
     * Search activities by description with pagination
     */
    Page<ActivityLog> findByDescriptionContainingIgnoreCase(String searchTerm, Pageable pageable);

    /**
     * Find latest activities (most recent first)
     */
    @Query("SELECT a FROM ActivityLog a ORDER BY a.createdAt DESC")
    List<ActivityLog> findLatestLogs(Pageable pageable);

    // ==================== COMBINED QUERIES ====================

    /**
     * Find activities by multiple log names
     */
    List<ActivityLog> findByLogNameIn(List<String> logNames);

    /**
     * Find activities by log name and description
     */
    List<ActivityLog> findByLogNameAndDescriptionContainingIgnoreCase(String logName, String searchTerm);

    /**
     * Advanced search with multiple criteria
     */
    @Query("SELECT a FROM ActivityLog a WHERE " +
            "(:logName IS NULL OR a.logName = :logName) AND " +
            "(:searchTerm IS NULL OR LOWER(a.description) LIKE LOWER(CONCAT('%', :searchTerm, '%'))) AND " +
            "(:startDate IS NULL OR a.createdAt >= :startDate) AND " +
            "(:endDate IS NULL OR a.createdAt <= :endDate)")
    Page<ActivityLog> searchLogs(@Param("logName") String logName,
                                 @Param("searchTerm") String searchTerm,
                                 @Param("startDate") LocalDateTime startDate,
                                 @Param("endDate") LocalDateTime endDate,
                                 Pageable pageable);

    // ==================== STATISTICS & CLEANUP ====================

    /**
     * Count activities by log name
     */
    Long countByLogName(String logName);

    /**
     * Count activities for a causer
     */
    Long countByCauserIdAndCauserType(Long causerId, String causerType);

    /**
     * Delete activities created before a specific date
     */
    void deleteByCreatedAtBefore(LocalDateTime date);
}
