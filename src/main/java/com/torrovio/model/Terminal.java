package com.torrovio.model;

import com.torrovio.util.IdGenerator;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
 * POS terminal of a business location (terminal_id like "T01"). A terminal is bound to one
 * machine through its hardware id in device_serial (TerminalService).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "terminals", indexes = {
    @Index(name = "terminals_business_id_index", columnList = "business_id"),
    @Index(name = "terminals_device_serial_index", columnList = "device_serial")
})
public class Terminal {

    // Synced rows keep the server's id; a local row gets one from IdGenerator in onCreate
    @Id
    @Column(name = "id")
    @Builder.Default
    private Long id = null;

    // Not nullable: persisting a terminal without a business fails.
    @Column(name = "business_id", nullable = false)
    private Long businessId;

    @Column(name = "location_id")
    private Long locationId;

    @Column(name = "terminal_id", length = 191)
    private String terminalId;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    // @Builder.Default keeps false for built instances; without it the builder would leave null.
    @Column(name = "assigned")
    @Builder.Default
    private Boolean assigned = false;

    // Hardware id of the machine the terminal is assigned to
    @Column(name = "device_serial", length = 191)
    private String deviceSerial;

    @Column(name = "last_sync_at")
    private LocalDateTime lastSyncAt;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    @PrePersist
    protected void onCreate() {
        if (id == null) {
            id = IdGenerator.getNextTerminalId();
        }
        // A createdAt already set is kept; updatedAt is reset to now on every insert.
        if (createdAt == null) {
            createdAt = LocalDateTime.now();
        }
        updatedAt = LocalDateTime.now();
    }

    @PreUpdate
    protected void onUpdate() {
        updatedAt = LocalDateTime.now();
    }

    /**
     * Binds the terminal to the machine with this hardware id.
     */
    public void assign(String deviceSerial) {
        // Sets serial and flag together, so assigned stays true exactly while a serial is held; an
        // earlier serial is overwritten. Nothing is stored until the entity is saved.
        this.deviceSerial = deviceSerial;
        this.assigned = true;
    }

    /**
     * Releases the terminal from its machine.
     */
    public void unassign() {
        // Clears both, keeping assigned false whenever deviceSerial is null.
        this.deviceSerial = null;
        this.assigned = false;
    }
}
