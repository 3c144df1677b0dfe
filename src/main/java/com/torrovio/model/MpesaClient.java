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
 * M-Pesa account of a business (till or paybill), optionally for one location. Its username is
 * the partner name sent with an STK push (PosWebApiClient). Synced with the server's id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "mpesa_clients", indexes = {
    @Index(name = "mpesa_clients_business_id_index", columnList = "business_id"),
    @Index(name = "mpesa_clients_location_id_index", columnList = "location_id")
})
public class MpesaClient {

    // No generator, and onCreate draws none: the id must be set, from the server, before persist.
    @Id
    @Column(name = "id")
    private Long id;

    @Column(name = "business_id")
    private Long businessId;

    @Column(name = "location_id")
    private Long locationId;

    // Stored by constant name, so renaming TILL or PAYBILL leaves stored rows and DTO values no
    // longer matching valueOf.
    @Enumerated(EnumType.STRING)
    @Column(name = "type", length = 20)
    private MpesaClientType type;

    @Column(name = "username", length = 191)
    private String username;

    @Column(name = "name", length = 191)
    private String name;

    @Column(name = "consumer_key", length = 191)
    private String consumerKey;

    @Column(name = "consumer_secret", length = 191)
    private String consumerSecret;

    @Column(name = "pass_key", columnDefinition = "TEXT")
    private String passKey;

    @Column(name = "shortcode", length = 50)
    private String shortcode;

    @Column(name = "head_office", length = 50)
    private String headOffice;

    // active and passed are Boolean, so null is a third state besides true and false.
    @Column(name = "active")
    private Boolean active;

    // Set when the account passed the server's check; only active and passed clients are used
    @Column(name = "passed")
    private Boolean passed;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    // Names as MpesaClientDto sends them (valueOf)
    public enum MpesaClientType { TILL, PAYBILL }

    // A createdAt already set, as on a synced row, is kept; updatedAt is always reset to the local
    // time of the insert.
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
