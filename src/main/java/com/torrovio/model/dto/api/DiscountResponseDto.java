package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * DTO for Discount API response
 * Wrapper for list of discounts from API
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DiscountResponseDto {
    
    /**
     * Binds the JSON "data" array to this field; when "data" is absent, discounts stays null
     * rather than an empty list.
     */
    @JsonProperty("data")
    private List<DiscountDto> discounts;
}
