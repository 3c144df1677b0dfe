/*
 * Defines a JPA entity for one row of the activity_log table, holding a description, an optional
 * subject and causer (each an id plus a type string), a properties text and two timestamps.
 * Entries are mostly made by the static factory methods, which fill the nested builder. build()
 * uses the private default helpers for any log name, causer type, properties or timestamp that was
 * never set, and the no-argument constructor applies the same defaults. Two enums supply the
 * strings stored in log_name and in the type columns, and equality and hashing cover every field,
 * the id included.
 */
package com.torrovio.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * Mapping annotations sit on the fields, so the persistence provider reads and writes the fields
 * directly, and the getters and setters below are plain accessors.
 */
@Entity
@Table(name = "activity_log")
public class ActivityLog {

    /**
     * The database assigns the id on insert through an identity column, so it stays null until the
     * entity is persisted and flushed. The builder's id() can preset it, but none of the factory
     * methods do.
     */
    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Holds a LogName value string. createUserActivity sets none and gets the builder default
     * "user-activity".
     */
    @Column(name = "log_name", length = 191)
    private String logName;

    /**
     * The builder does not check this column, so a null description passes build() and is refused
     * only by the not-null column.
     */
    @Column(name = "description", nullable = false, columnDefinition = "TEXT")
    private String description;

    /**
     * Subject and causer are each an id paired with a type string such as App\Contact, and
     * together the pair points at one record of that kind.
     */
    @Column(name = "subject_id")
    private Long subjectId;

    @Column(name = "subject_type", length = 191)
    private String subjectType;

    /**
     * Left null by createSystemLog and createAuditLog, which set no causer id.
     */
    @Column(name = "causer_id")
    private Long causerId;

    @Column(name = "causer_type", length = 191)
    private String causerType;

    /**
     * Free text. The builder and the no-argument constructor default it to "[]", while
     * setPropertiesFromMap writes null for an empty map and the map's toString form otherwise.
     */
    @Column(name = "properties", columnDefinition = "TEXT")
    private String properties;

    /**
     * When no time is given, LocalDateTime.now() fills it from the JVM's default time zone, and no
     * zone is stored with the value.
     */
    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    /**
     * Set properties from a map (stored via the map's toString form)
     * @param propertiesMap a map of properties
     */
    public void setPropertiesFromMap(Map<String, Object> propertiesMap) {
        // A null or empty map sets the column to null, not to the "[]" default, so stored rows can
        // hold either form for "no properties".
        if (propertiesMap == null || propertiesMap.isEmpty()) {
            this.properties = null;
            return;
        }
        // A one-entry map of "qty" to 3 is stored as "{qty=3}". This is not JSON, and entries
        // follow the map's iteration order.
        this.properties = propertiesMap.toString();
    }

    /**
     * Get properties as a map
     * @return map of properties (currently always empty)
     */
    @Transient
    public Map<String, Object> getPropertiesAsMap() {
        if (properties == null || properties.isEmpty()) {
            // Map.of() is immutable, so callers that try to add to the result get
            // UnsupportedOperationException.
            return java.util.Map.of();
        }
        // Stored properties are not parsed; an empty map is returned
        return java.util.Map.of();
    }

    // Method to create a transaction log entry
    public static ActivityLog logTransaction(String description, Long transactionId, Long userId) {
        // No causerType is set here, so build() fills in the default App\User, while subjectType
        // takes CauserType.Transaction's App\Transaction. The two now() calls are separate reads
        // of the clock and may differ slightly.
        return new ActivityLogBuilder()
                .logName(LogName.TRANSACTION.getValue())
                .description(description)
                .subjectId(transactionId)
                .causerId(userId)
                .subjectType(CauserType.Transaction.getValue())
                .createdAt(LocalDateTime.now())
                .updatedAt(LocalDateTime.now())
                .build();
    }

    // Method to create a customer-related log entry
    public static ActivityLog logCustomer(String description, Long customerId, Long userId) {
        // Sets both type columns explicitly: App\Contact for the customer as subject and App\User
        // for the user as causer.
        return new ActivityLogBuilder()
                .logName(LogName.CUSTOMER.getValue())
                .description(description)
                .subjectId(customerId)
                .subjectType(CauserType.CUSTOMER.getValue())
                .causerId(userId)
                .causerType(CauserType.USER.getValue())
                .createdAt(LocalDateTime.now())
                .updatedAt(LocalDateTime.now())
                .build();
    }

    // Method to create a user activity log entry
    public static ActivityLog createUserActivity(String description, Long userId) {
        // No logName is set, so build() gives "user-activity". The same user id is both subject
        // and causer, and the literal "App\\User" equals CauserType.USER's value.
        return ActivityLog.builder()
                .description(description)
                .causerId(userId)
                .subjectId(userId)
                .subjectType(CauserType.USER.getValue())
                .causerType("App\\User")
                .createdAt(LocalDateTime.now())
                .updatedAt(LocalDateTime.now())
                .build();
    }

    // Method to create a system log entry
    public static ActivityLog createSystemLog(String description) {
        // Sets no subject or causer ids, and replaces the App\User causer-type default with
        // "system". Properties stays "[]".
        return ActivityLog.builder()
                .logName("system")
                .description(description)
                .causerType("system")
                .createdAt(LocalDateTime.now())
                .updatedAt(LocalDateTime.now())
                .build();
    }

    // Method to create an audit log entry
    public static ActivityLog createAuditLog(String description, Long subjectId, String subjectType) {
        // The subject type is stored exactly as the caller passes it, null included. The causer id
        // stays null while the causer type falls back to App\User.
        return ActivityLog.builder()
                .logName("audit")
                .description(description)
                .subjectId(subjectId)
                .subjectType(subjectType)
                .createdAt(LocalDateTime.now())
                .updatedAt(LocalDateTime.now())
                .build();
    }

    // Enum for LogName values
    public enum LogName {
        /**
         * Each constant carries the string stored in log_name. Stored rows hold getValue(), not
         * the constant name, so renaming a constant leaves the data unchanged, but editing a
         * string does not.
         */
        USER_ACTIVITY("user-activity"),
        SYSTEM("system"),
        AUDIT("audit"),
        TRANSACTION("transaction"),
        INVENTORY("inventory"),
        CUSTOMER("customer"),
        PRODUCT("product"),
        SECURITY("security"),
        ERROR("error");

        private final String value;

        LogName(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    // Enum for Causer types
    public enum CauserType {
        /**
         * These values go into both subjectType and causerType. The Java escape "\\" puts a single
         * backslash in the stored text, so USER stores App\User.
         */
        USER("App\\User"),
        CUSTOMER("App\\Contact"),
        Business("App\\Business"),
        Transaction("App\\Transaction");

        private final String value;

        CauserType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    // Default values
    private static String defaultLogName() {
        // Shared by the no-argument constructor and build(), so both ways of creating an entry
        // agree on defaults.
        return LogName.USER_ACTIVITY.getValue();
    }

    private static String defaultCauserType() {
        return CauserType.USER.getValue();
    }

    private static String defaultProperties() {
        return "[]";
    }

    /**
     * Each call reads the clock again, so default createdAt and updatedAt are taken a moment apart
     * and need not be equal.
     */
    private static LocalDateTime defaultCreatedAt() {
        return LocalDateTime.now();
    }

    private static LocalDateTime defaultUpdatedAt() {
        return LocalDateTime.now();
    }

    /**
     * Assigns every field as given, nulls included, with no defaults. build() calls it only after
     * resolving defaults.
     */
    public ActivityLog(final Long id, final String logName, final String description, final Long subjectId, final String subjectType, final Long causerId, final String causerType, final String properties, final LocalDateTime createdAt, final LocalDateTime updatedAt) {
        this.id = id;
        this.logName = logName;
        this.description = description;
        this.subjectId = subjectId;
        this.subjectType = subjectType;
        this.causerId = causerId;
        this.causerType = causerType;
        this.properties = properties;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }


    /**
     * Returns a new builder on each call, so builders are never shared between callers.
     */
    public static ActivityLogBuilder builder() {
        return new ActivityLogBuilder();
    }

    /**
     * JPA needs this constructor to create instances for loaded rows. The provider then overwrites
     * these defaults with the column values, so the defaults only matter for entities created with
     * new.
     */
    public ActivityLog() {
        this.logName = defaultLogName();
        this.causerType = defaultCauserType();
        this.properties = defaultProperties();
        this.createdAt = defaultCreatedAt();
        this.updatedAt = defaultUpdatedAt();
    }


    public Long getId() {
        return this.id;
    }

    public String getLogName() {
        return this.logName;
    }

    public String getDescription() {
        return this.description;
    }

    public Long getSubjectId() {
        return this.subjectId;
    }

    public String getSubjectType() {
        return this.subjectType;
    }

    public Long getCauserId() {
        return this.causerId;
    }

    public String getCauserType() {
        return this.causerType;
    }

    public String getProperties() {
        return this.properties;
    }

    public LocalDateTime getCreatedAt() {
        return this.createdAt;
    }

    public LocalDateTime getUpdatedAt() {
        return this.updatedAt;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setLogName(final String logName) {
        this.logName = logName;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setSubjectId(final Long subjectId) {
        this.subjectId = subjectId;
    }

    public void setSubjectType(final String subjectType) {
        this.subjectType = subjectType;
    }

    public void setCauserId(final Long causerId) {
        this.causerId = causerId;
    }

    public void setCauserType(final String causerType) {
        this.causerType = causerType;
    }

    public void setProperties(final String properties) {
        this.properties = properties;
    }

    public void setCreatedAt(final LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(final LocalDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public boolean equals(final Object o) {
        // Compares all ten fields. Two unsaved entries with null ids and identical content are
        // therefore equal, and a saved entry stops equalling an unsaved copy once its id is
        // assigned.
        if (o == this) return true;
        if (!(o instanceof ActivityLog)) return false;
        final ActivityLog other = (ActivityLog) o;
        // canEqual lets a subclass that overrides it decline equality, keeping equals symmetric
        // across the hierarchy.
        if (!other.canEqual(this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$subjectId = this.getSubjectId();
        final Object other$subjectId = other.getSubjectId();
        if (this$subjectId == null ? other$subjectId != null : !this$subjectId.equals(other$subjectId)) return false;
        final Object this$causerId = this.getCauserId();
        final Object other$causerId = other.getCauserId();
        if (this$causerId == null ? other$causerId != null : !this$causerId.equals(other$causerId)) return false;
        final Object this$logName = this.getLogName();
        final Object other$logName = other.getLogName();
        if (this$logName == null ? other$logName != null : !this$logName.equals(other$logName)) return false;
        final Object this$description = this.getDescription();
        final Object other$description = other.getDescription();
        if (this$description == null ? other$description != null : !this$description.equals(other$description)) return false;
        final Object this$subjectType = this.getSubjectType();
        final Object other$subjectType = other.getSubjectType();
        if (this$subjectType == null ? other$subjectType != null : !this$subjectType.equals(other$subjectType)) return false;
        final Object this$causerType = this.getCauserType();
        final Object other$causerType = other.getCauserType();
        if (this$causerType == null ? other$causerType != null : !this$causerType.equals(other$causerType)) return false;
        final Object this$properties = this.getProperties();
        final Object other$properties = other.getProperties();
        if (this$properties == null ? other$properties != null : !this$properties.equals(other$properties)) return false;
        final Object this$createdAt = this.getCreatedAt();
        final Object other$createdAt = other.getCreatedAt();
        if (this$createdAt == null ? other$createdAt != null : !this$createdAt.equals(other$createdAt)) return false;
        final Object this$updatedAt = this.getUpdatedAt();
        final Object other$updatedAt = other.getUpdatedAt();
        if (this$updatedAt == null ? other$updatedAt != null : !this$updatedAt.equals(other$updatedAt)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ActivityLog;
    }

    @Override
    public int hashCode() {
        // Folds each field in as result * 59 plus that field's hash, using 43 for null. With a
        // null id, the first step gives 1 * 59 + 43 = 102. Every field is mutable, so any setter
        // or id assignment changes the hash, and an entry must not be changed while it sits in a
        // hash-based collection.
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $subjectId = this.getSubjectId();
        result = result * PRIME + ($subjectId == null ? 43 : $subjectId.hashCode());
        final Object $causerId = this.getCauserId();
        result = result * PRIME + ($causerId == null ? 43 : $causerId.hashCode());
        final Object $logName = this.getLogName();
        result = result * PRIME + ($logName == null ? 43 : $logName.hashCode());
        final Object $description = this.getDescription();
        result = result * PRIME + ($description == null ? 43 : $description.hashCode());
        final Object $subjectType = this.getSubjectType();
        result = result * PRIME + ($subjectType == null ? 43 : $subjectType.hashCode());
        final Object $causerType = this.getCauserType();
        result = result * PRIME + ($causerType == null ? 43 : $causerType.hashCode());
        final Object $properties = this.getProperties();
        result = result * PRIME + ($properties == null ? 43 : $properties.hashCode());
        final Object $createdAt = this.getCreatedAt();
        result = result * PRIME + ($createdAt == null ? 43 : $createdAt.hashCode());
        final Object $updatedAt = this.getUpdatedAt();
        result = result * PRIME + ($updatedAt == null ? 43 : $updatedAt.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints description and properties in full, so the output grows with those text columns.
        return "ActivityLog(id=" + this.getId() + ", logName=" + this.getLogName() + ", description=" + this.getDescription() + ", subjectId=" + this.getSubjectId() + ", subjectType=" + this.getSubjectType() + ", causerId=" + this.getCauserId() + ", causerType=" + this.getCauserType() + ", properties=" + this.getProperties() + ", createdAt=" + this.getCreatedAt() + ", updatedAt=" + this.getUpdatedAt() + ")";
    }

    /**
     * Fields with a $set flag tell "never called" apart from "called with null": logName(null)
     * keeps null, while never calling logName gives "user-activity". Fields without a flag simply
     * stay null when not set.
     */
    public static class ActivityLogBuilder {
        private Long id;
        private boolean logName$set;
        private String logName$value;
        private String description;
        private Long subjectId;
        private String subjectType;
        private Long causerId;
        private boolean causerType$set;
        private String causerType$value;
        private boolean properties$set;
        private String properties$value;
        private boolean createdAt$set;
        private LocalDateTime createdAt$value;
        private boolean updatedAt$set;
        private LocalDateTime updatedAt$value;

        /**
         * Package-private, so classes outside com.torrovio.model must go through
         * ActivityLog.builder().
         */
        ActivityLogBuilder() {}

        public ActivityLogBuilder id(final Long id) {
            this.id = id;
            return this;
        }

        public ActivityLogBuilder logName(final String logName) {
            this.logName$value = logName;
            this.logName$set = true;
            return this;
        }

        public ActivityLogBuilder description(final String description) {
            this.description = description;
            return this;
        }

        public ActivityLogBuilder subjectId(final Long subjectId) {
            this.subjectId = subjectId;
            return this;
        }

        public ActivityLogBuilder subjectType(final String subjectType) {
            this.subjectType = subjectType;
            return this;
        }

        public ActivityLogBuilder causerId(final Long causerId) {
            this.causerId = causerId;
            return this;
        }

        public ActivityLogBuilder causerType(final String causerType) {
            this.causerType$value = causerType;
            this.causerType$set = true;
            return this;
        }

        public ActivityLogBuilder properties(final String properties) {
            this.properties$value = properties;
            this.properties$set = true;
            return this;
        }

        public ActivityLogBuilder createdAt(final LocalDateTime createdAt) {
            this.createdAt$value = createdAt;
            this.createdAt$set = true;
            return this;
        }

        public ActivityLogBuilder updatedAt(final LocalDateTime updatedAt) {
            this.updatedAt$value = updatedAt;
            this.updatedAt$set = true;
            return this;
        }

        /**
         * Defaults are resolved at build time, so default timestamps reflect when build() runs.
         * The builder is not reset, and building again reuses the set values with fresh default
         * timestamps.
         */
        public ActivityLog build() {
            String logName$value = this.logName$value;
            if (!this.logName$set) logName$value = ActivityLog.defaultLogName();
            String causerType$value = this.causerType$value;
            if (!this.causerType$set) causerType$value = ActivityLog.defaultCauserType();
            String properties$value = this.properties$value;
            if (!this.properties$set) properties$value = ActivityLog.defaultProperties();
            LocalDateTime createdAt$value = this.createdAt$value;
            if (!this.createdAt$set) createdAt$value = ActivityLog.defaultCreatedAt();
            LocalDateTime updatedAt$value = this.updatedAt$value;
            if (!this.updatedAt$set) updatedAt$value = ActivityLog.defaultUpdatedAt();

            return new ActivityLog(this.id, logName$value, this.description, this.subjectId, this.subjectType, this.causerId, causerType$value, properties$value, createdAt$value, updatedAt$value);
        }

        @Override
        public String toString() {
            // Shows the raw builder values, so fields that build() would default still print as
            // null here.
            return "ActivityLog.ActivityLogBuilder(id=" + this.id + ", logName$value=" + this.logName$value + ", description=" + this.description + ", subjectId=" + this.subjectId + ", subjectType=" + this.subjectType + ", causerId=" + this.causerId + ", causerType$value=" + this.causerType$value + ", properties$value=" + this.properties$value + ", createdAt$value=" + this.createdAt$value + ", updatedAt$value=" + this.updatedAt$value + ")";
        }
    }
}
