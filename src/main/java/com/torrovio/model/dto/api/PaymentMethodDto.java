package com.torrovio.model.dto.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data Transfer Object for Payment Methods.
 * Represents a single payment method configuration.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PaymentMethodDto {

    /**
     * The name of the payment method.
     */
    private String name;

    /**
     * Indicates whether the payment method is enabled.
     * Treated as enabled when "1" or "true" (case-insensitive).
     */
    @JsonProperty("is_enabled")
    private String isEnabled;

    /**
     * Utility method to check if this payment method is enabled.
     * 
     * @return true if the payment method is enabled, false otherwise
     */
    @JsonIgnore
    public boolean isEnabled() {
        // The raw string is kept for serialization; only exactly "1" or any case of "true" count,
        // so "yes", " 1" or null read as disabled.
        return "1".equals(isEnabled) || "true".equalsIgnoreCase(isEnabled);
    }
}
