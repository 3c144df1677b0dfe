/*
 * Maps a currency row, with its code, symbol and number separators, to the currencies table.
 * Nothing generates the id, so it must be set before persist; the callbacks keep a preset
 * createdAt and set updatedAt to now on each insert and update.
 */
package com.torrovio.model;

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

import java.time.LocalDateTime;

/**
 * Currency lookup row (the business's currency), synced from the server with the server's id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "currencies")
public class Currency {

    @Id
    @Column(name = "id")
    private Long id;

    @Column(name = "country", length = 100)
    private String country;

    @Column(name = "currency", length = 100)
    private String currency;

    @Column(name = "code", length = 25)
    private String code;

    @Column(name = "symbol", length = 25)
    private String symbol;

    /**
     * Separators are plain text of up to 10 characters, e.g. "," and "." to write 1,234.56;
     * nothing in this class formats numbers with them.
     */
    @Column(name = "thousand_separator", length = 10)
    private String thousandSeparator;

    @Column(name = "decimal_separator", length = 10)
    private String decimalSeparator;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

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
