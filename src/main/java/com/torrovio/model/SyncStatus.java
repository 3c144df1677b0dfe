package com.torrovio.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * Entity class to track synchronization status for local and remote sources.
 * This tracks the last successful sync time, status, and metadata for each synced table.
 */
@Entity
@Table(name = "sync_status",
       indexes = {
           @Index(name = "idx_sync_status_last_synced", columnList = "last_synced_at"),
           @Index(name = "idx_sync_status_success", columnList = "is_success"),
           @Index(name = "idx_sync_status_synced_by", columnList = "synced_by")
       },
       uniqueConstraints = {
           @UniqueConstraint(name = "uk_sync_status_table_name", columnNames = "table_name")
       })
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SyncStatus {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Name of the table being synchronized (unique identifier)
     */
    @Column(name = "table_name", nullable = false, length = 100)
    private String tableName;

    /**
     * Display name for the table (user-friendly)
     */
    @Column(name = "display_name", length = 100)
    private String displayName;

    /**
     * Whether the last sync was successful
     */
    @Builder.Default
    @Column(name = "is_success", nullable = false)
    private Boolean isSuccess = false;

    /**
     * Whether a sync is currently in progress
     */
    @Builder.Default
    @Column(name = "is_running", nullable = false)
    private Boolean isRunning = false;

    /**
     * Timestamp of the last successful synchronization
     */
    @Column(name = "last_synced_at")
    private LocalDateTime lastSyncedAt;

    /**
     * Timestamp of the next scheduled synchronization
     */
    @Column(name = "next_sync_at")
    private LocalDateTime nextSyncAt;

    /**
     * Number of records synced in the last sync
     */
    @Builder.Default
    @Column(name = "records_synced")
    private Integer recordsSynced = 0;

    /**
     * Total number of records in the table
     */
    @Column(name = "total_records")
    private Integer totalRecords;

    /**
     * Duration of last sync in milliseconds
     */
    @Column(name = "sync_duration_ms")
    private Long syncDurationMs;

    /**
     * Message or description of the last sync
     */
    @Column(name = "message", columnDefinition = "TEXT")
    private String message;

    /**
     * Error message if sync failed
     */
    @Column(name = "error_message", columnDefinition = "TEXT")
    private String errorMessage;

    /**
     * Error stacktrace for debugging
     */
    @Column(name = "error_stacktrace", columnDefinition = "LONGTEXT")
    private String errorStacktrace;

    /**
     * Type of sync (FULL, INCREMENTAL, PARTIAL)
     */
    @Builder.Default
    @Column(name = "sync_type", length = 20)
    @Enumerated(EnumType.STRING)
    private SyncType syncType = SyncType.FULL;

    /**
     * Direction of sync (UPLOAD, DOWNLOAD, BIDIRECTIONAL)
     */
    @Builder.Default
    @Column(name = "sync_direction", length = 20)
    @Enumerated(EnumType.STRING)
    private SyncDirection syncDirection = SyncDirection.BIDIRECTIONAL;

    /**
     * Name of the person/system performing the sync
     */
    @Column(name = "synced_by", length = 100)
    private String syncedBy;

    /**
     * ID of the user who initiated the sync
     */
    @Column(name = "synced_by_id")
    private Long syncedById;

    /**
     * Number of retry attempts for failed syncs
     */
    @Builder.Default
    @Column(name = "retry_count")
    private Integer retryCount = 0;

    /**
     * Maximum number of retry attempts allowed
     */
    @Builder.Default
    @Column(name = "max_retries")
    private Integer maxRetries = 3;

    /**
     * Last retry attempt timestamp
     */
    @Column(name = "last_retry_at")
    private LocalDateTime lastRetryAt;

    /**
     * Checksum of the synced data for validation
     */
    @Column(name = "checksum", length = 64)
    private String checksum;

    /**
     * Hash of the data to detect changes
     */
    @Column(name = "data_hash", length = 64)
    private String dataHash;

    /**
     * JSON field for storing additional sync metadata
     */
    @Column(name = "sync_metadata", columnDefinition = "JSON")
    private String syncMetadata;

    /**
     * Timestamp when this record was created
     */
    @CreationTimestamp
    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt;

    /**
     * Timestamp when this record was last updated
     */
    @UpdateTimestamp
    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    /**
     * Timestamp when the sync was completed
     */
    @Column(name = "completed_at")
    private LocalDateTime completedAt;

    // Constants for table names
    public static final String TABLE_PRODUCTS = "products";
    public static final String TABLE_CATEGORIES = "categories";
    public static final String TABLE_BRANDS = "brands";
    public static final String TABLE_UNITS = "units";
    public static final String TABLE_CONTACTS = "contacts";
    public static final String TABLE_TRANSACTIONS = "transactions";
    public static final String TABLE_TRANSACTION_ITEMS = "transaction_items";
    public static final String TABLE_USERS = "users";
    public static final String TABLE_BUSINESSES = "business";
    public static final String TABLE_TAXES = "taxes";
    public static final String TABLE_DISCOUNTS = "discounts";
    public static final String TABLE_PAYMENTS = "transaction_payments";
    public static final String TABLE_ACTIVITY_LOG = "activity_log";
    public static final String TABLE_TERMINALS = "terminals";
    public static final String TABLE_RESTAURANT_TABLES = "res_tables";
    public static final String SYSTEM_LOGS = "log_files";

    // Constants for status
    public static final String STATUS_RUNNING = "RUNNING";
    // These values are computed by getStatus and are not stored in any column.
    public static final String STATUS_SUCCESS = "SUCCESS";
    public static final String STATUS_FAILED = "FAILED";
    public static final String STATUS_PENDING = "PENDING";

    /**
     * Enum for sync types
     */
    public enum SyncType {
        /**
         * These are stored by name in a 20-character column, so renaming a constant breaks
         * existing rows and names must stay within 20 characters.
         */
        FULL,           // Full table sync
        INCREMENTAL,    // Only changed records
        PARTIAL         // Specific records only
    }

    /**
     * Enum for sync directions
     */
    public enum SyncDirection {
        UPLOAD,         // Local to Remote
        DOWNLOAD,       // Remote to Local
        BIDIRECTIONAL   // Both directions
    }

    /**
     * Pre-persist hook to derive the display name when none is set
     */
    @PrePersist
    protected void onCreate() {
        // An explicitly set display name, even an empty one, is kept. This runs only on the first
        // persist, so a later change to tableName does not refresh it.
        if (displayName == null) {
            displayName = formatTableName(tableName);
        }
    }

    /**
     * Format table name to display name
     */
    private String formatTableName(String tableName) {
        if (tableName == null) return null;
        
        // Convert from snake_case to Title Case
        String[] words = tableName.split("_");
        StringBuilder formatted = new StringBuilder();
        
        for (String word : words) {
            if (word.length() > 0) {
                formatted.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1).toLowerCase())
                        .append(" ");
            }
        }
        
        return formatted.toString().trim();
    }

    /**
     * Start sync operation
     */
    public void startSync() {
        this.isRunning = true;
        // Starting clears the previous error but keeps the retry counter, which only a success
        // clears, and leaves isSuccess as it was. getStatus still reports RUNNING first, because
        // it checks isRunning before anything else.
        this.errorMessage = null;
        this.errorStacktrace = null;
    }

    /**
     * Complete sync successfully
     */
    public void completeSync(int recordsSynced, int totalRecords, long durationMs) {
        this.isRunning = false;
        this.isSuccess = true;
        this.retryCount = 0;
        this.recordsSynced = recordsSynced;
        this.totalRecords = totalRecords;
        this.syncDurationMs = durationMs;
        // Each timestamp comes from its own now() call, so lastSyncedAt and completedAt may differ
        // slightly.
        this.lastSyncedAt = LocalDateTime.now();
        this.completedAt = LocalDateTime.now();
        this.message = String.format("Successfully synced %d of %d records in %d ms", 
                recordsSynced, totalRecords, durationMs);
    }

    /**
     * Mark sync as failed
     */
    public void failSync(String errorMessage, Exception e) {
        this.isRunning = false;
        this.isSuccess = false;
        this.errorMessage = errorMessage;
        // Without an exception, any stacktrace still stored from an earlier failure is kept,
        // unless startSync cleared it.
        if (e != null) {
            this.errorStacktrace = getStackTraceAsString(e);
        }
        this.completedAt = LocalDateTime.now();
        // Each failure adds one to the counter, which completeSync resets to zero. With maxRetries
        // 3, shouldRetry stays true until three failures have been recorded since the last success.
        this.retryCount++;
        this.lastRetryAt = LocalDateTime.now();
    }

    /**
     * Mark sync as failed without exception
     */
    public void failSync(String errorMessage) {
        failSync(errorMessage, null);
    }

    /**
     * Check if sync should be retried
     */
    public boolean shouldRetry() {
        // All three fields are boxed, so a null isSuccess, isRunning, retryCount or maxRetries
        // throws NullPointerException here. Only isSuccess and isRunning are NOT NULL columns. A
        // row loaded with null retry_count or max_retries will fail.
        return !isSuccess && retryCount < maxRetries && !isRunning;
    }

    /**
     * Schedule next sync
     */
    public void scheduleNextSync(LocalDateTime nextSyncTime) {
        this.nextSyncAt = nextSyncTime;
    }

    /**
     * Check if sync is stale (older than threshold)
     */
    public boolean isStale(long staleThresholdMinutes) {
        // A table that has never succeeded counts as stale. lastSyncedAt is only set by
        // completeSync, so failures never make a table fresh.
        if (lastSyncedAt == null) return true;
        
        // The comparison is strict. With lastSyncedAt 10:00 and a threshold of 30, the table is
        // not stale at exactly 10:30, only after it. A threshold of 0 makes it stale as soon as
        // the clock moves past lastSyncedAt.
        LocalDateTime staleTime = lastSyncedAt.plusMinutes(staleThresholdMinutes);
        return staleTime.isBefore(LocalDateTime.now());
    }

    /**
     * Get sync status
     */
    public String getStatus() {
        // The order matters. A running sync outranks the last result. A failure after a success
        // shows FAILED because failSync clears isSuccess. A failure recorded with a null message
        // reads as PENDING.
        if (isRunning) return STATUS_RUNNING;
        if (isSuccess) return STATUS_SUCCESS;
        if (errorMessage != null) return STATUS_FAILED;
        return STATUS_PENDING;
    }

    /**
     * Get sync summary
     */
    public String getSummary() {
        StringBuilder summary = new StringBuilder();
        // When no display name is set, the table name appears in both places.
        summary.append(String.format("Table: %s (%s)\n", tableName, displayName != null ? displayName : tableName));
        summary.append(String.format("Status: %s\n", getStatus()));
        summary.append(String.format("Last Synced: %s\n", lastSyncedAt != null ? lastSyncedAt : "Never"));
        summary.append(String.format("Records: %d/%d\n", recordsSynced, totalRecords != null ? totalRecords : 0));
        summary.append(String.format("Duration: %d ms\n", syncDurationMs != null ? syncDurationMs : 0L));
        if (errorMessage != null) {
            summary.append(String.format("Error: %s\n", errorMessage));
        }
        return summary.toString();
    }

    /**
     * Get stacktrace as string
     */
    private String getStackTraceAsString(Exception e) {
        StringBuilder sb = new StringBuilder();
        // Only the top exception's frames are written. Causes and suppressed exceptions are not
        // included.
        sb.append(e.toString()).append("\n");
        for (StackTraceElement element : e.getStackTrace()) {
            sb.append("\tat ").append(element.toString()).append("\n");
        }
        return sb.toString();
    }
}
