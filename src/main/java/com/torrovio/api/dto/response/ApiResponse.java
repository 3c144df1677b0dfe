package com.torrovio.api.dto.response;

import lombok.Data;

/**
 * Common envelope of the back-office replies: {"success": ..., "message": ..., "data": ...}.
 * Subclasses name the payload type (AuthResponse renames "data" to "user").
 */
@Data
public class ApiResponse<T> {
    /**
     * Primitive, so a reply without "success" reads as false rather than null.
     */
    private boolean success;
    private String message;
    private T data;
}
