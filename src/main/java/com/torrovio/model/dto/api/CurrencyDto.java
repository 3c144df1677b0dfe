/*
 * Carries a currency row from its JSON form into the Currency entity; conversion goes only in that
 * direction. toEntity creates an entity when given null and copies all nine fields onto it,
 * including the id and both timestamps, so the result mirrors the received record.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.Currency;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * DTO for {@link com.torrovio.model.Currency}
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CurrencyDto {

    private Long id;

    private String country;

    private String currency;

    private String code;

    private String symbol;

    /**
     * Separators are kept as the strings received and copied unchanged; an absent value becomes
     * null on the entity.
     */
    @JsonProperty("thousand_separator")
    private String thousandSeparator;

    @JsonProperty("decimal_separator")
    private String decimalSeparator;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;

    /**
     * Fills the given currency, or a new one when null.
     */
    public Currency toEntity(Currency entity) {
        if (entity == null) {
            entity = new Currency();
        }
        entity.setId(id);
        entity.setCountry(country);
        entity.setCurrency(currency);
        entity.setCode(code);
        entity.setSymbol(symbol);
        // No setter is skipped, so a field missing from the JSON clears the matching value on an
        // entity that is being reused.
        entity.setThousandSeparator(thousandSeparator);
        entity.setDecimalSeparator(decimalSeparator);
        entity.setCreatedAt(createdAt);
        entity.setUpdatedAt(updatedAt);
        return entity;
    }
}
