/*
 * Carries a printer setting from its JSON form into the Printer entity; conversion goes only in
 * that direction. The connection type arrives as text, and toEntity resolves it to the
 * Printer.ConnectionType constant whose name matches regardless of case. Every other field is
 * copied unchanged, including the port and characters per line, which stay strings.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.Printer;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * DTO for {@link com.torrovio.model.Printer}
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrinterDto {

    private Long id;

    @JsonProperty("business_id")
    private Long businessId;

    private String name;

    /**
     * Printer.ConnectionType name: network, windows or linux.
     */
    @JsonProperty("connection_type")
    private String connectionType;

    @JsonProperty("capability_profile")
    private String capabilityProfile;

    @JsonProperty("char_per_line")
    private String charPerLine;

    @JsonProperty("ip_address")
    private String ipAddress;

    private String port;

    private String path;

    @JsonProperty("created_by")
    private Long createdBy;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;

    /**
     * Fills the given printer, or a new one when null; an unknown connection type is stored as null.
     */
    public Printer toEntity(Printer entity) {
        if (entity == null) {
            entity = new Printer();
        }
        entity.setId(id);
        entity.setBusinessId(businessId);
        entity.setName(name);
        // Starting from null leaves the type null when connectionType is null or matches no
        // constant. equalsIgnoreCase returns false for a null argument, so a missing value raises
        // no exception.
        Printer.ConnectionType type = null;
        for (Printer.ConnectionType t : Printer.ConnectionType.values()) {
            // The match ignores case: "Windows" or "WINDOWS" matches a constant named windows
            // alike.
            if (t.name().equalsIgnoreCase(connectionType)) {
                type = t;
            }
        }
        entity.setConnectionType(type);
        entity.setCapabilityProfile(capabilityProfile);
        entity.setCharPerLine(charPerLine);
        entity.setIpAddress(ipAddress);
        entity.setPort(port);
        entity.setPath(path);
        entity.setCreatedBy(createdBy);
        entity.setCreatedAt(createdAt);
        entity.setUpdatedAt(updatedAt);
        return entity;
    }
}
