/*
 * Maps an invoice numbering scheme to invoice_schemes, indexed on business_id. The entity only
 * stores the numbering values; no method here turns them into an invoice number. Nothing generates
 * the id, so it must be set before persist, and the callbacks stamp only createdAt and updatedAt.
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
 * Invoice numbering scheme: prefix, start number, running count and digits. Synced from the
 * server with the server's id (insert only, see SyncService).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "invoice_schemes", indexes = {
    @Index(name = "invoice_schemes_business_id_foreign", columnList = "business_id")
})
public class InvoiceScheme {

    @Id
    @Column(name = "id")
    private Long id;

    // Required by the mapping and covered by the business_id index.
    @Column(name = "business_id", nullable = false)
    private Long businessId;

    @Column(name = "name", length = 191)
    private String name;

    // Stored by constant name, so the column holds the text blank or year; valueOf would reject
    // any other spelling.
    @Enumerated(EnumType.STRING)
    @Column(name = "scheme_type", length = 20)
    private SchemeType schemeType;

    @Column(name = "prefix", length = 191)
    private String prefix;

    @Column(name = "start_number")
    private Integer startNumber;

    @Column(name = "invoice_count")
    private Integer invoiceCount;

    // Nullable like the other counters here; a null is stored as SQL NULL, not zero.
    @Column(name = "total_digits")
    private Integer totalDigits;

    @Column(name = "is_default")
    private Boolean isDefault;

    @Column(name = "local_app_version", length = 50)
    private String localAppVersion;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    // The server's values, mapped by InvoiceSchemeDto with valueOf: a fixed prefix, or the year
    public enum SchemeType { blank, year }

    // Runs before the first insert; keeps a preset createdAt and always sets updatedAt to now.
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
