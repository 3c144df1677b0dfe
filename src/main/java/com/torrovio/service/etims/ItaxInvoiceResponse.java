package com.torrovio.service.etims;

import lombok.Data;

/**
 * Result of an invoice submission to KRA eTIMS.
 */
@Data
public class ItaxInvoiceResponse {
    private boolean success;
    private String message;
    private String errorCode;
    private String receiptNumber;
    private String invoiceNumber;
    private String qrCode;
    private String validationCode;

    /** Not submitted because eTIMS is switched off. */
    public static ItaxInvoiceResponse disabled() {
        // A plain failure with a fixed message; only its text tells it apart from other errors.
        return error("eTIMS integration is disabled");
    }

    public static ItaxInvoiceResponse error(String message) {
        // Only success and message are set; the error code, receipt, invoice, QR and validation
        // fields stay null.
        ItaxInvoiceResponse response = new ItaxInvoiceResponse();
        response.setSuccess(false);
        response.setMessage(message);
        return response;
    }
}
