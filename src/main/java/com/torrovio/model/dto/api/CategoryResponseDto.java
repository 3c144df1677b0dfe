package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Response wrapper for category API
 * Maps to the JSON structure: {"data": [...]}
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CategoryResponseDto {

    /**
     * The response wraps the list under "data", so Jackson maps {"data": [...]} straight onto
     * categories; a missing key leaves it null, not empty.
     */
    @JsonProperty("data")
    private List<CategoryDto> categories;
}
