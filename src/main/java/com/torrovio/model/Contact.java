/*
 * Maps a contact, with its name, address, payment-term, credit and reward-point fields, to the
 * contacts table. The JPA callbacks fill in a missing id and the timestamps, so a contact built
 * locally can be saved without them, and later saves change only updatedAt.
 */
package com.torrovio.model;

import com.torrovio.util.IdGenerator;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Contact Entity
 * A customer or supplier of a business, with soft delete.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "contacts")
public class Contact {

    // Synced rows keep the server id; a null id is drawn from IdGenerator on insert.
    @Id
    @Column(name = "id")
    private Long id;

    /**
     * Not marked nullable = false here, unlike the business_id of locations and layouts.
     */
    @Column(name = "business_id")
    private Long businessId;

    // customer, supplier or both
    @Column(name = "type", length = 191)
    private String type;

    @Column(name = "supplier_business_name", length = 191)
    private String supplierBusinessName;

    /**
     * name sits beside firstName and lastName; nothing in this class derives one from the others.
     */
    @Column(name = "name", length = 191)
    private String name;

    @Column(name = "first_name", length = 191)
    private String firstName;

    @Column(name = "last_name", length = 191)
    private String lastName;

    /**
     * A builder that never sets isCompany gives false; a null passed explicitly is kept.
     */
    @Column(name = "is_company")
    @Builder.Default
    private Boolean isCompany = false;

    @Column(name = "email", length = 191)
    private String email;

    // The contact's own code, unique within a business; synced contacts are matched on it.
    @Column(name = "contact_id", length = 191)
    private String contactId;

    @Column(name = "contact_status", length = 191)
    private String contactStatus;

    @Column(name = "tax_number", length = 191)
    private String taxNumber;

    @Column(name = "city", length = 191)
    private String city;

    @Column(name = "state", length = 191)
    private String state;

    @Column(name = "country", length = 191)
    private String country;

    @Column(name = "address_line_1", columnDefinition = "TEXT")
    private String addressLine1;

    @Column(name = "address_line_2", columnDefinition = "TEXT")
    private String addressLine2;

    @Column(name = "zip_code", length = 191)
    private String zipCode;

    @Column(name = "mobile", length = 191)
    private String mobile;

    @Column(name = "landline", length = 191)
    private String landline;

    @Column(name = "alternate_number", length = 191)
    private String alternateNumber;

    @Column(name = "pay_term_number")
    private Integer payTermNumber;

    @Column(name = "pay_term_type", length = 20)
    private String payTermType;

    /**
     * Precision 22 with scale 4 keeps four decimals, e.g. 5000.0000; nothing here compares balance
     * against this limit.
     */
    @Column(name = "credit_limit", precision = 22, scale = 4)
    private BigDecimal creditLimit;

    @Column(name = "balance", precision = 22, scale = 4)
    private BigDecimal balance;

    /**
     * Integer, so at most 2,147,483,647 points; the Java name spells out the total_rp column.
     */
    @Column(name = "total_rp")
    private Integer totalRewardPoints;

    @Column(name = "customer_group_id")
    private Long customerGroupId;

    @Column(name = "is_default")
    private Boolean isDefault;

    @Column(name = "shipping_address", columnDefinition = "TEXT")
    private String shippingAddress;

    @Column(name = "created_by")
    private Long createdBy;

    @Column(name = "deleted_at")
    private LocalDateTime deletedAt;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    /**
     * Runs before the first insert; the id is settled before the timestamps, and createdAt is
     * filled only when null while updatedAt is always set to now.
     */
    @PrePersist
    protected void onCreate() {
        if (id == null) {
            // Called only for a null id, once per persist of a new contact.
            id = IdGenerator.getNextContactId();
        }
        if (createdAt == null) {
            createdAt = LocalDateTime.now();
        }
        updatedAt = LocalDateTime.now();
    }

    /**
     * Runs before an update is flushed and refreshes only updatedAt.
     */
    @PreUpdate
    protected void onUpdate() {
        updatedAt = LocalDateTime.now();
    }
}
