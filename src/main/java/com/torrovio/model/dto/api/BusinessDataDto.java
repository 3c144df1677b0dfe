package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO for business data response
 * API Response format: {"data": {business object}}
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BusinessDataDto {
    
    /**
     * The single business object sits under the "data" key, so the JSON name must stay "data" even
     * though the field is named businessDetail.
     */
    @JsonProperty("data")
    private BusinessDetailDto businessDetail;
}
