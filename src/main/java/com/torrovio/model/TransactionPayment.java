/*
 * Maps one row of transaction_payments as a JPA entity whose lifecycle callbacks fill in the id
 * and timestamps before each write. Deletion is marked by a deleted_at timestamp rather than by
 * removing the row. The stored link to the owning transaction is the plain transactionId column,
 * and the transaction relation only reads that same column. getDisplayMethod turns the stored
 * method code into a label.
 */
package com.torrovio.model;

import com.torrovio.util.IdGenerator;

import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * TransactionPayment Entity
 * One payment of a transaction. A return payment (is_return) is change handed back.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "transaction_payments")
public class TransactionPayment {

    // Synced rows keep the server id; a null id is drawn from IdGenerator on insert.
    @Id
    @Column(name = "id")
    private Long id;

    /**
     * This is the writable copy of transaction_id; the transaction relation maps the same column
     * read-only, so setting only that relation leaves the stored link unchanged.
     */
    @Column(name = "transaction_id")
    private Long transactionId;

    @Column(name = "business_id")
    private Long businessId;

    /**
     * Payments created through the builder start as ordinary payments unless marked as a return.
     */
    @Column(name = "is_return")
    @Builder.Default
    private Boolean isReturn = false;

    /**
     * Stored with four decimal places; builder-made payments start at zero.
     */
    @Column(name = "amount", precision = 22, scale = 4)
    @Builder.Default
    private BigDecimal amount = BigDecimal.ZERO;

    // cash, mpesa, card, cheque, bank_transfer, other, ...
    @Column(name = "method", length = 191)
    private String method;

    @Column(name = "transaction_no", length = 191)
    private String transactionNo;

    @Column(name = "paid_on")
    private LocalDateTime paidOn;

    @Column(name = "created_by")
    private Long createdBy;

    @Column(name = "payment_for")
    private Long paymentFor;

    @Column(name = "note", columnDefinition = "TEXT")
    private String note;

    @Column(name = "payment_ref_no", length = 191)
    private String paymentRefNo;

    @Column(name = "deleted_at")
    private LocalDateTime deletedAt;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    // Read-only owner of Transaction's collection; not loaded unless read.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "transaction_id", insertable = false, updatable = false,
                foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Transaction transaction;

    /**
     * The id and created_at are filled only when null, so a synced row keeps the values the server
     * sent, while updated_at is reset to now on every insert.
     */
    @PrePersist
    protected void onCreate() {
        if (id == null) {
            id = IdGenerator.getNextPaymentId();
        }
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
     * A deleted payment keeps its row and is recognised only by a set deleted_at.
     */
    public boolean isDeleted() {
        return deletedAt != null;
    }

    /**
     * The method as shown on receipts: "mpesa" gives "M-Pesa", "bank_transfer" gives
     * "Bank Transfer", a missing method gives "Other".
     */
    public String getDisplayMethod() {
        // Null, empty and whitespace-only methods all give the fallback label.
        if (method == null || method.isBlank()) {
            return "Other";
        }
        // One code is matched ignoring case and given a fixed spelling that the word
        // capitalisation below could not produce.
        if ("mpesa".equalsIgnoreCase(method)) {
            return "M-Pesa";
        }
        StringBuilder display = new StringBuilder();
        // The trimmed code is split on runs of underscores or whitespace, and each word is
        // capitalised with the rest lowercased: "CARD" gives "Card".
        for (String word : method.trim().split("[_\\s]+")) {
            // A code that starts with an underscore, such as "_cash", splits into an empty first
            // word, which is skipped.
            if (word.isEmpty()) {
                continue;
            }
            // A space goes only between words, never before the first.
            if (display.length() > 0) {
                display.append(' ');
            }
            display.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase());
        }
        return display.toString();
    }
}
