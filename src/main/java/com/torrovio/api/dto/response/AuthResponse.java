/*
 * Login response whose payload is read from and written to the JSON key user. getUser and setUser
 * are aliases that delegate to getData and setData.
 */
package com.torrovio.api.dto.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrovio.model.dto.api.LoginDto;

public class AuthResponse extends ApiResponse<LoginDto> {
    @Override
    @JsonProperty("user")
    public LoginDto getData() {
        return super.getData();
    }

    @Override
    @JsonProperty("user")
    public void setData(LoginDto data) {
        super.setData(data);
    }

    public LoginDto getUser() {
        return getData();
    }

    public void setUser(LoginDto user) {
        setData(user);
    }

}
