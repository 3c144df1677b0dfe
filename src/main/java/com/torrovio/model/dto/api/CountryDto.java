/*
 * Carries a country row from its JSON form, with snake_case timestamp names, into the Country
 * entity; conversion goes only in that direction. toEntity overwrites the id, name, code and both
 * timestamps on a given or new Country.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.Country;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * DTO for {@link com.torrovio.model.Country}
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CountryDto {

    private Long id;

    private String name;

    private String code;

    @JsonProperty("created_at")
    private LocalDateTime createdAt;

    @JsonProperty("updated_at")
    private LocalDateTime updatedAt;

    /**
     * Fills the given country, or a new one when null.
     */
    public Country toEntity(Country entity) {
        if (entity == null) {
            entity = new Country();
        }
        // Overwriting the id means the entity passed in takes on the DTO's identity.
        entity.setId(id);
        entity.setName(name);
        entity.setCode(code);
        entity.setCreatedAt(createdAt);
        entity.setUpdatedAt(updatedAt);
        return entity;
    }
}
