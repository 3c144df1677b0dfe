/*
 * Maps a business's receipt printer row to a JPA entity with Lombok accessors, builder and
 * constructors. No id generator is declared and the callbacks set only the timestamps, so every
 * row must be given its id before it is persisted.
 */
package com.torrovio.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * Receipt printer configured for a business on the server. Synced with the server's id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "printers", indexes = {
    @Index(name = "printers_business_id_foreign", columnList = "business_id")
})
public class Printer {

    @Id
    @Column(name = "id")
    private Long id;

    @Column(name = "business_id", nullable = false)
    private Long businessId;

    @Column(name = "name", length = 191)
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(name = "connection_type", length = 20)
    private ConnectionType connectionType;

    // ESC/POS capability profile, e.g. "default"
    @Column(name = "capability_profile", length = 50)
    private String capabilityProfile;

    // Width in characters is kept as text, like port below, so any code needing a number must
    // parse it and cope with null or non-numeric values.
    @Column(name = "char_per_line", length = 191)
    private String charPerLine;

    @Column(name = "ip_address", length = 191)
    private String ipAddress;

    @Column(name = "port", length = 191)
    private String port;

    // Device path for windows/linux connections
    @Column(name = "path", length = 191)
    private String path;

    @Column(name = "created_by")
    private Long createdBy;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    // The server's values (stored by name)
    public enum ConnectionType { network, windows, linux }

    // A createdAt already set, such as one copied from the server, is kept; only a null one is
    // filled. updatedAt is set to now on every insert.
    @PrePersist
    protected void onCreate() {
        if (createdAt == null) {
            createdAt = LocalDateTime.now();
        }
        updatedAt = LocalDateTime.now();
    }

    @PreUpdate
    protected void onUpdate() {
        updatedAt = LocalDateTime.now();
    }
}
