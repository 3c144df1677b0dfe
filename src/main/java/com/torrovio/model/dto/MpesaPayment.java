package com.torrovio.model.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;

/**
 * An M-Pesa payment as listed by the billing service (see PosWebApiClient.mapJsonToMpesaPayment).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MpesaPayment {
    /** Value of the "state" field of a payment that went through. */
    public static final String STATE_COMPLETED = "completed";

    private String phoneNumber;
    private BigDecimal amount;
    private String reference;
    /** Local time formatted as dd/MM/yyyy HH:mm:ss. */
    private String transactionDate;
    /**
     * Compare with STATE_COMPLETED. Any other value means the payment did not go through.
     */
    private String state;
    private String name;
}
