package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * DTO for Contact API response
 * Wrapper for list of contacts from API
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ContactResponseDto {
    
    /**
     * Binds the JSON "data" array to this field; a response without "data" leaves contacts null,
     * not empty.
     */
    @JsonProperty("data")
    private List<ContactDto> contacts;
}
