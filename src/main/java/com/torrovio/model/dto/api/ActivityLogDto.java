/*
 * Carries one activity-log record between the ActivityLog entity and the API, with snake_case JSON
 * keys. fromEntity copies the stored columns and derives display fields (relative time, icon
 * class, color) from the creation time and log name. toEntity goes the other way and fills
 * defaults for a missing log name, causer type and properties.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.ActivityLog;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ActivityLogDto {

    private Long id;

    @JsonProperty("log_name")
    private String logName;

    private String description;

    @JsonProperty("subject_id")
    private Long subjectId;

    @JsonProperty("subject_type")
    private String subjectType;

    @JsonProperty("causer_id")
    private Long causerId;

    @JsonProperty("causer_type")
    private String causerType;

    private String properties;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;

    @JsonProperty("causer_name")
    private String causerName;

    @JsonProperty("subject_name")
    private String subjectName;

    @JsonProperty("formatted_time")
    private String formattedTime;

    @JsonProperty("icon")
    private String icon;

    @JsonProperty("color")
    private String color;

    // ========== FACTORY METHODS ==========

    /**
     * Convert Entity to DTO
     */
    public static ActivityLogDto fromEntity(ActivityLog entity) {
        // A null entity maps to null, not to an empty DTO.
        if (entity == null) return null;

        // causerName and subjectName are not set here, so getCauserDisplay and getSubjectDisplay
        // fall back to their type-and-id labels.
        return ActivityLogDto.builder()
                .id(entity.getId())
                .logName(entity.getLogName())
                .description(entity.getDescription())
                .subjectId(entity.getSubjectId())
                .subjectType(entity.getSubjectType())
                .causerId(entity.getCauserId())
                .causerType(entity.getCauserType())
                .properties(entity.getProperties())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .formattedTime(formatTime(entity.getCreatedAt()))
                .icon(getIconForLogName(entity.getLogName()))
                .color(getColorForLogName(entity.getLogName()))
                .build();
    }

    /**
     * Convert DTO to Entity, filling in default log name, causer type and properties
     */
    public ActivityLog toEntity() {
        // createdAt, updatedAt and the derived display fields are not copied back; the entity gets
        // only the stored columns set below.
        ActivityLog entity = new ActivityLog();
        entity.setId(this.id);
        entity.setLogName(this.logName != null ? this.logName : ActivityLog.LogName.USER_ACTIVITY.getValue());
        entity.setDescription(this.description);
        entity.setSubjectId(this.subjectId);
        entity.setSubjectType(this.subjectType);
        entity.setCauserId(this.causerId);
        entity.setCauserType(this.causerType != null ? this.causerType : ActivityLog.CauserType.USER.getValue());
        // A missing properties string becomes "[]", which getPropertiesAsMap also treats as empty.
        entity.setProperties(this.properties != null ? this.properties : "[]");
        return entity;
    }

    // ========== HELPER METHODS ==========

    private static String formatTime(LocalDateTime time) {
        if (time == null) return "";

        // The duration is measured from the given time up to now, so a time in the future gives a
        // negative duration and falls into "Just now".
        Duration duration = Duration.between(time, LocalDateTime.now());

        if (duration.toMinutes() < 1) return "Just now";
        // Each check truncates: 90 minutes fails the hour test (toHours is 1) and returns "1 hours
        // ago", and 3 days 20 hours returns "3 days ago".
        if (duration.toHours() < 1) return duration.toMinutes() + " minutes ago";
        if (duration.toDays() < 1) return duration.toHours() + " hours ago";
        if (duration.toDays() < 7) return duration.toDays() + " days ago";

        // Anything seven days or older shows an absolute date, and the month abbreviation follows
        // the default locale.
        return DateTimeFormatter.ofPattern("MMM dd, yyyy").format(time);
    }

    private static String getIconForLogName(String logName) {
        // Matching is exact and case-sensitive, so null and unknown log names both get the generic
        // "bi-list" icon.
        if (logName == null) return "bi-list";

        return switch (logName) {
            case "user-activity" -> "bi-person";
            case "system" -> "bi-gear";
            case "audit" -> "bi-shield-check";
            case "transaction" -> "bi-cash";
            case "inventory" -> "bi-box";
            case "customer" -> "bi-people";
            case "product" -> "bi-tag";
            case "security" -> "bi-lock";
            case "error" -> "bi-exclamation-triangle";
            default -> "bi-list";
        };
    }

    private static String getColorForLogName(String logName) {
        // Uses the same keys as the icon lookup; several categories share a color, and anything
        // unmatched is "secondary".
        if (logName == null) return "secondary";

        return switch (logName) {
            case "user-activity" -> "primary";
            case "system" -> "info";
            case "audit" -> "success";
            case "transaction" -> "success";
            case "inventory" -> "warning";
            case "customer" -> "info";
            case "product" -> "primary";
            case "security" -> "danger";
            case "error" -> "danger";
            default -> "secondary";
        };
    }

    public Map<String, Object> getPropertiesAsMap() {
        // No JSON parsing happens: any other non-empty value is returned whole under the single
        // key "raw", in an immutable map.
        if (properties == null || properties.isEmpty() || properties.equals("[]")) {
            return Map.of();
        }
        return Map.of("raw", properties);
    }

    public String getCauserDisplay() {
        // The name wins; otherwise "type #id" is used only when both parts exist, e.g. type X with
        // id 5 gives "X #5".
        if (causerName != null) return causerName;
        if (causerType != null && causerId != null) return causerType + " #" + causerId;
        return "System";
    }

    public String getSubjectDisplay() {
        // Follows the same fallback order as the causer, ending in "N/A" instead of "System".
        if (subjectName != null) return subjectName;
        if (subjectType != null && subjectId != null) return subjectType + " #" + subjectId;
        return "N/A";
    }
}
