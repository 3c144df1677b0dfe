/*
 * Jackson target for a brand list response. The list binds from the top-level data key and stays
 * null when that key is absent.
 */
package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Wrapper for the brand list: {"data": [...]}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BrandResponseDto {
    @JsonProperty("data")
    private List<BrandDto> data;
}
