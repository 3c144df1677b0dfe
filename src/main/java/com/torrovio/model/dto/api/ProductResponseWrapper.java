package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * One page of products: {"data": [...], "meta": {"last_page": n, "total": n}}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProductResponseWrapper {
    @JsonProperty("data")
    private List<ProductDto> data;

    @JsonProperty("meta")
    private Meta meta;

    /**
     * Paging information of the response.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Meta {
        /**
         * These are primitives, so an absent "last_page" or "total" reads as 0, not null. When
         * "meta" itself is absent, meta is null.
         */
        @JsonProperty("last_page")
        private int lastPage;
        private long total;
    }
}
