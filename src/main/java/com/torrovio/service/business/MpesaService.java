/*
 * Resolves the M-Pesa client settings and shop username for the current session; the business id
 * comes from SessionService and the location from TerminalService. getCurrentMpesaClient prefers
 * an active, passed client tied to both the business and the terminal's location. Only when the
 * business has no such client there does it fall back to any active, passed client of the
 * business.
 */
package com.torrovio.service.business;

import com.torrovio.model.MpesaClient;
import com.torrovio.repository.MpesaClientRepository;
import com.torrovio.service.auth.SessionService;
import com.torrovio.service.hardware.TerminalService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MpesaService {

    @Autowired
    private MpesaClientRepository mpesaClientRepository;

    @Autowired
    private SessionService sessionService;

    @Autowired
    private TerminalService terminalService;

    /**
     * Exposes the injected session service, so callers can read the same session state this bean
     * uses.
     */
    public SessionService getSessionService() {
        return sessionService;
    }
    /**
     * Builds the shop username from the session's business id, for example business 42 gives
     * "Torrovio|ERP|42". With no current business it falls back to the fixed "torrovio".
     */
    public String makeShopUsername(){

        Long currentBusinessId = sessionService.getCurrentBusinessId();
        if (currentBusinessId!=null){
            return "Torrovio|ERP|"+currentBusinessId;
        }
        return "torrovio";
    }

    public MpesaClient getCurrentMpesaClient () {

        List<MpesaClient> clients = mpesaClientRepository.findByBusinessIdAndLocationIdAndActiveTrueAndPassedTrue(
                sessionService.getCurrentBusinessId(),
                terminalService.getCurrentLocationId()
        );
        // The fallback query runs when the location query returns null or an empty list.
        if (clients == null || clients.isEmpty()){
            clients = mpesaClientRepository.findByBusinessIdAndActiveTrueAndPassedTrue(sessionService.getCurrentBusinessId());
        }

        if (!clients.isEmpty()){
            // When several clients match, the first one in the order the repository returns wins.
            // When none match, the method returns null.
            return clients.get(0);
        }
        return null;
    }
}
