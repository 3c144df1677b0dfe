/*
 * Runs STK pushes through the stubbed billing server as business 1's admin. It checks which M-Pesa
 * client is chosen, what is posted and how a completed payment is listed. Moving the session to
 * location 9300 and then business 9300 walks the choice down to the business client and then to
 * the default partner. The session is logged out in finally.
 */
package com.torrovio.service.business;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrovio.PosTestBase;
import com.torrovio.api.dto.response.StkPushResponse;
import com.torrovio.model.dto.MpesaPayment;
import com.torrovio.service.auth.AuthService;
import com.torrovio.service.auth.SessionService;
import com.torrovio.service.hardware.TerminalService;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.*;

class MpesaServiceTest extends PosTestBase {

    @Autowired
    MpesaService mpesaService;
    @Autowired
    SessionService sessionService;
    @Autowired
    AuthService authService;
    @Autowired
    TerminalService terminalService;

    /** STK push through the location's client, else the business's, else the default partner; a completed payment listed in local time; 400 surfaced. */
    @Test
    void stkPushAndRecentPayments() throws Exception {
        syncFromBackOffice();
        sessionService.login(authService.authenticateByUsername("admin", "admin123", 1L), 1L, "password");
        try {
            sessionService.setCurrentLocationId(2L);
            // Location 2 unless another test bound a terminal to this machine.
            String client = terminalService.getCurrentLocationId() == 1L ? "dukabora-nbo" : "dukabora-msa";
            assertEquals(client, mpesaService.getCurrentMpesaClient().getUsername());
            // The shop username ends with the session's business id; after the switch to business
            // 9300 it reads "Torrovio|ERP|9300".
            assertEquals("Torrovio|ERP|1", mpesaService.makeShopUsername());

            StkPushResponse push = apiClient.stkPush("254711222333", new BigDecimal("149.99"));
            assertTrue(push.isSuccess(), push.getMessage());
            // The stub keeps posted payments in a list where push id n sits at index n - 1.
            JsonNode sent = billing.payments().get(push.getId() - 1);
            assertEquals(client, sent.path("username").asText());
            // 149.99 goes out as "149": the fraction is dropped, not rounded up.
            assertEquals("149", sent.path("net_amount").asText());
            assertEquals("connector/mpesa/callback?bid=1", sent.path("callback").asText());
            // Until billing completes the push, nothing for this phone number is listed.
            assertTrue(apiClient.getMpesaPayments().stream().noneMatch(p -> p.getPhoneNumber().equals("254711222333")));

            String ref = billing.complete(push.getId(), "JANE DOE");
            MpesaPayment paid = apiClient.getMpesaPayments().stream()
                    .filter(p -> ref.equals(p.getReference())).findFirst().orElseThrow();
            assertEquals("JANE DOE", paid.getName());
            assertThat(paid.getAmount()).isEqualByComparingTo("149");
            // The listed date uses dd/MM/yyyy HH:mm:ss and must fall within a minute of the local
            // clock, so a time left in another zone fails here.
            LocalDateTime at = LocalDateTime.parse(paid.getTransactionDate(), DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
            assertThat(Duration.between(at, LocalDateTime.now()).abs()).isLessThan(Duration.ofMinutes(1));

            // The session location decides only without a default terminal. Location 9300 has no
            // client of its own, so business 1's client is used.
            if (terminalService.getDefaultTerminal() == null) {
                sessionService.setCurrentLocationId(9300L);
                assertEquals("dukabora-nbo", mpesaService.getCurrentMpesaClient().getUsername());
            }
            sessionService.setCurrentBusinessId(9300L);
            // Business 9300 has no client, so the next push goes out under the default "torrovio"
            // username.
            assertNull(mpesaService.getCurrentMpesaClient());
            assertEquals("Torrovio|ERP|9300", mpesaService.makeShopUsername());
            StkPushResponse viaDefault = apiClient.stkPush("254711222333", BigDecimal.TEN);
            assertEquals("torrovio", billing.payments().get(viaDefault.getId() - 1).path("username").asText());

            // An empty phone is refused with a failed response and a message, not an exception.
            StkPushResponse noPhone = apiClient.stkPush("", BigDecimal.TEN);
            assertFalse(noPhone.isSuccess());
            assertThat(noPhone.getMessage()).contains("phone and amount are required");
        } finally {
            sessionService.logout();
        }
    }
}
