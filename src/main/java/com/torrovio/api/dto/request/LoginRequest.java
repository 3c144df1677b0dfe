/*
 * Holds the username and password sent to log in as a mutable Lombok bean; withCredentials just
 * calls the all-arguments constructor with username first, then password.
 */
package com.torrovio.api.dto.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of the login request: {"username": ..., "password": ...}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoginRequest {
    private String username;
    private String password;

    public static LoginRequest withCredentials(String username, String password) {
        return new LoginRequest(username, password);
    }
}
