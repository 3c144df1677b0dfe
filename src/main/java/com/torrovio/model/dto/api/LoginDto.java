package com.torrovio.model.dto.api;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Signed-in user as returned under "user" by the login endpoint, with its access token.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoginDto {
    private Long id;
    private String name;
    private String email;
    /**
     * Access token for later calls. Fields map to JSON keys of the same name.
     */
    private String token;
}
