/*
 * Carries a payment terminal record between the JSON API and the Terminal entity, mapping
 * snake_case JSON names through JsonProperty. fromEntity reads ten entity fields into a new DTO,
 * and toEntity writes those ten fields onto an existing or new Terminal.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.Terminal;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * DTO for {@link com.torrovio.model.Terminal}
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TerminalDto {
    
    private Long id;

    @JsonProperty("business_id")
    private Long businessId;

    @JsonProperty("location_id")
    private Long locationId;

    @JsonProperty("terminal_id")
    private String terminalId;

    private String description;

    private Boolean assigned;

    @JsonProperty("device_serial")
    private String deviceSerial;

    @JsonProperty("last_sync_at")
    private LocalDateTime lastSyncAt;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;
    
    /**
     * A null entity gives a null DTO rather than an exception, so callers must check the result.
     */
    public static TerminalDto fromEntity(Terminal entity) {
        if (entity == null) return null;
        return TerminalDto.builder()
            .id(entity.getId())
            .businessId(entity.getBusinessId())
            .locationId(entity.getLocationId())
            .terminalId(entity.getTerminalId())
            .description(entity.getDescription())
            .assigned(entity.getAssigned())
            .deviceSerial(entity.getDeviceSerial())
            .lastSyncAt(entity.getLastSyncAt())
            .createdAt(entity.getCreatedAt())
            .updatedAt(entity.getUpdatedAt())
            .build();
    }
    
    /**
     * Every entity field is replaced, id, createdAt and updatedAt included, so a partial DTO with
     * null fields wipes those values on the entity. A null target is replaced by a fresh Terminal;
     * otherwise the given instance is mutated and returned.
     */
    public Terminal toEntity(Terminal entity) {
        if (entity == null) {
            entity = new Terminal();
        }
        entity.setId(id);
        entity.setBusinessId(businessId);
        entity.setLocationId(locationId);
        entity.setTerminalId(terminalId);
        entity.setDescription(description);
        entity.setAssigned(assigned);
        entity.setDeviceSerial(deviceSerial);
        entity.setLastSyncAt(lastSyncAt);
        entity.setCreatedAt(createdAt);
        entity.setUpdatedAt(updatedAt);
        return entity;
    }
}
