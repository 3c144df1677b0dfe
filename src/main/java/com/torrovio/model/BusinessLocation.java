/*
 * Maps a business location to business_locations, indexed on business_id for per-business lookups,
 * and builds its printable address. getAddress takes the address parts in a fixed order, dropping
 * blank ones and, when given an InvoiceLayout, the ones that layout does not switch on;
 * getFullAddress is the case with no layout. The id must be set before persist, since the
 * callbacks fill in only timestamps.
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
import java.util.ArrayList;
import java.util.List;

/**
 * Business location (branch, shop) of a business, synced from the server with the server's id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "business_locations", indexes = {
    @Index(name = "business_locations_business_id_index", columnList = "business_id")
})
public class BusinessLocation {

    @Id
    @Column(name = "id")
    private Long id;

    // Required by the mapping (nullable = false) and covered by the business_id index.
    @Column(name = "business_id", nullable = false)
    private Long businessId;

    // The server's own location code, e.g. "BL0001"
    @Column(name = "location_id", length = 191)
    private String locationId;

    // Up to 256 characters, longer than the 191 used by the other short text columns here.
    @Column(name = "name", nullable = false, length = 256)
    private String name;

    @Column(name = "landmark", columnDefinition = "TEXT")
    private String landmark;

    @Column(name = "country", length = 100)
    private String country;

    @Column(name = "state", length = 100)
    private String state;

    @Column(name = "city", length = 100)
    private String city;

    @Column(name = "zip_code", length = 20)
    private String zipCode;

    @Column(name = "invoice_scheme_id")
    private Long invoiceSchemeId;

    @Column(name = "invoice_layout_id")
    private Long invoiceLayoutId;

    @Column(name = "lg_invoice_scheme_id")
    private Long lgInvoiceSchemeId;

    @Column(name = "lg_invoice_layout_id")
    private Long lgInvoiceLayoutId;

    @Column(name = "sale_invoice_layout_id")
    private Long saleInvoiceLayoutId;

    @Column(name = "selling_price_group_id")
    private Long sellingPriceGroupId;

    @Column(name = "print_receipt_on_invoice")
    private Boolean printReceiptOnInvoice;

    // Stored by constant name, e.g. browser.
    @Enumerated(EnumType.STRING)
    @Column(name = "receipt_printer_type", length = 20)
    private ReceiptPrinterType receiptPrinterType;

    @Column(name = "printer_id")
    private Long printerId;

    @Column(name = "mobile", length = 191)
    private String mobile;

    @Column(name = "alternate_number", length = 191)
    private String alternateNumber;

    @Column(name = "email", length = 191)
    private String email;

    @Column(name = "website", length = 191)
    private String website;

    @Column(name = "featured_products", columnDefinition = "TEXT")
    private String featuredProducts;

    @Column(name = "is_active")
    private Boolean isActive;

    // JSON text of the location's payment methods
    @Column(name = "default_payment_accounts", columnDefinition = "TEXT")
    private String defaultPaymentAccounts;

    @Column(name = "deleted_at")
    private LocalDateTime deletedAt;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    // The server's values, mapped by LocationDto with valueOf
    public enum ReceiptPrinterType { browser, printer }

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

    /**
     * Address line of landmark, city, state, zip code and country, joined with ", ".
     * With a layout only the parts whose show flag is true are taken; with null all are.
     */
    public String getAddress(InvoiceLayout layout) {
        // Example with no layout: landmark null, city " Nairobi ", state blank, zip code null,
        // country "Kenya" gives "Nairobi, Kenya".
        List<String> parts = new ArrayList<>();
        // Only Boolean.TRUE shows a part, so a null flag hides it just like false; a layout with
        // no flags set yields an empty string.
        addPart(parts, landmark, layout == null || Boolean.TRUE.equals(layout.getShowLandmark()));
        addPart(parts, city, layout == null || Boolean.TRUE.equals(layout.getShowCity()));
        addPart(parts, state, layout == null || Boolean.TRUE.equals(layout.getShowState()));
        addPart(parts, zipCode, layout == null || Boolean.TRUE.equals(layout.getShowZipCode()));
        addPart(parts, country, layout == null || Boolean.TRUE.equals(layout.getShowCountry()));
        // With no parts String.join returns the empty string, never null.
        return String.join(", ", parts);
    }

    /**
     * The whole address, every part that is set.
     */
    public String getFullAddress() {
        // A null layout makes every show test true, so only blank values are dropped.
        return getAddress(null);
    }

    // isBlank rejects empty and whitespace-only values, and kept values are trimmed so no extra
    // spaces sit around the separators. The null check must come first, or isBlank would throw a
    // NullPointerException.
    private static void addPart(List<String> parts, String value, boolean show) {
        if (show && value != null && !value.isBlank()) {
            parts.add(value.trim());
        }
    }
}
