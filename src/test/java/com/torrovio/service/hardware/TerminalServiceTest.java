/*
 * Binds a synced terminal to this machine's UUID and unbinds it again. After each step it checks
 * the local terminal row, the session's current location and the back-office stub's copy. The
 * cached currentTerminal field is cleared by reflection before and after, so no earlier binding is
 * seen and none leaks into later tests.
 */
package com.torrovio.service.hardware;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrovio.PosTestBase;
import com.torrovio.api.dto.request.AssignTerminalDto;
import com.torrovio.model.Terminal;
import com.torrovio.repository.UserRepository;
import com.torrovio.service.auth.SessionService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.*;

class TerminalServiceTest extends PosTestBase {

    private static final String ID = "T-NBO-02";

    @Autowired
    TerminalService terminalService;
    @Autowired
    SessionService sessionService;
    @Autowired
    UserRepository userRepository;

    /** J16: a terminal bound to this machine gives the current location, the server is told, and unbinding frees it and the location. */
    @Test
    void assignTerminalBindsThisMachine() throws Exception {
        syncFromBackOffice();
        sessionService.login(userRepository.findByUsername("admin").orElseThrow(), 1L, "password");
        // Location 2 is the user's own. While the terminal is bound, the current location reads 1;
        // after unbinding it reads 2 again.
        sessionService.setCurrentLocationId(2L);
        ReflectionTestUtils.setField(terminalService, "currentTerminal", null);
        String serial = terminalService.getComputerUUID();
        try {
            assertThat(terminalService.getUnassignedTerminals(1L)).extracting(Terminal::getTerminalId)
                    .contains(ID).doesNotContain("T-MSA-01");
            assertNull(terminalService.getDefaultTerminal());
            assertEquals(2L, terminalService.getCurrentLocationId());

            Terminal t = terminalService.assignTerminal(ID);
            assertTrue(t.getAssigned());
            assertEquals(serial, t.getDeviceSerial());
            // Sends the assignment straight to the server a second time with the same serial,
            // which must still succeed.
            assertTrue(apiClient.terminalAssignment(new AssignTerminalDto(ID, serial), true).isSuccess());
            assertEquals(serial, serverTerminal().path("device_serial").asText());
            assertEquals(ID, terminalService.getDefaultTerminal().getTerminalId());
            assertEquals(1L, terminalService.getCurrentLocationId());
            // The other terminal was already bound before this test, so the business list shows
            // both as assigned.
            assertThat(terminalService.getBusinessTerminals()).filteredOn(Terminal::getAssigned)
                    .extracting(Terminal::getTerminalId).contains(ID, "T-MSA-01");
            assertThat(terminalService.getUnassignedTerminals(1L)).extracting(Terminal::getTerminalId).doesNotContain(ID);

            t = terminalService.unassignTerminal(ID);
            assertFalse(t.getAssigned());
            assertNull(t.getDeviceSerial());
            assertEquals(2L, terminalService.getCurrentLocationId(), "the user's location again");
            assertTrue(apiClient.terminalAssignment(new AssignTerminalDto(ID, serial), false).isSuccess());
            assertFalse(serverTerminal().path("assigned").asBoolean());
            assertThat(terminalService.getUnassignedTerminals(1L)).extracting(Terminal::getTerminalId).contains(ID);
            // An id that no synced terminal has is refused with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> terminalService.assignTerminal("tsync-none"));
        } finally {
            ReflectionTestUtils.setField(terminalService, "currentTerminal", null);
            sessionService.logout();
        }
    }

    /**
     * Scans the stub's business.terminals array for this test's terminal_id and throws
     * AssertionError carrying the id if none matches; path() returns an empty node, not null, for
     * a missing field.
     */
    private JsonNode serverTerminal() {
        for (JsonNode t : backOffice.data().path("business").path("terminals")) {
            if (ID.equals(t.path("terminal_id").asText())) {
                return t;
            }
        }
        throw new AssertionError(ID);
    }
}
