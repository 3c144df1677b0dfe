package com.torrovio.service.etims;

import lombok.Data;

/**
 * Result of a goods declaration to KRA eTIMS.
 */
@Data
public class ItaxGoodsResponse {
    private boolean success;
    private String message;
    private String declarationId;

    /** Not submitted because eTIMS is switched off. */
    public static ItaxGoodsResponse disabled() {
        // A plain failure with a fixed message; callers can tell it from other errors only by that
        // text.
        return error("eTIMS integration is disabled");
    }

    public static ItaxGoodsResponse error(String message) {
        // declarationId stays null.
        ItaxGoodsResponse response = new ItaxGoodsResponse();
        response.setSuccess(false);
        response.setMessage(message);
        return response;
    }
}
