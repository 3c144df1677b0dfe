package com.torrovio.api.dto.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of an M-Pesa STK push request to the billing service.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StkPushResponse {
    /**
     * Primitives: a reply that omits id or success leaves 0 and false.
     */
    private int id;
    private String message;
    private boolean success;
}
