/*
 * Checks how the app's ObjectMapper reads the loose boolean and date-time forms that server JSON
 * uses, with TerminalDto and AppVersionDto as targets. Each table maps a JSON fragment to its
 * expected value, and the fragment is passed as the failure message, so a broken form is named in
 * the report.
 */
package com.torrovio.pos.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrovio.model.dto.api.AppVersionDto;
import com.torrovio.model.dto.api.TerminalDto;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JacksonConfigTest {

    private final ObjectMapper mapper = new JacksonConfig().objectMapper();

    /** Booleans as true/false, 1/0 or those words in any case; "" and null give null, or false for a primitive; other words fail. */
    @Test
    void readsBooleansInEveryServerForm() throws Exception {
        // The map is copied into a HashMap because Map.of rejects null values, which the two forms
        // added below need. The " 0 " entry shows that spaces around a quoted word are trimmed.
        Map<String, Boolean> forms = new HashMap<>(Map.of("true", true, "false", false, "1", true, "0", false,
                "\"TRUE\"", true, "\"False\"", false, "\"1\"", true, "\" 0 \"", false));
        forms.put("\"\"", null);
        forms.put("null", null);
        forms.forEach((json, expected) -> assertEquals(expected, terminal("{\"assigned\":" + json + "}").getAssigned(), json));
        assertFalse(mapper.readValue("{\"is_active\":\"\"}", AppVersionDto.class).isActive());
        assertFalse(mapper.readValue("{\"is_active\":null}", AppVersionDto.class).isActive());
        assertTrue(mapper.readValue("{\"is_active\":\"1\"}", AppVersionDto.class).isActive());
        // "yes" is not one of the accepted words, and the whole read fails.
        assertThrows(JsonProcessingException.class, () -> mapper.readValue("{\"assigned\":\"yes\"}", TerminalDto.class));
    }

    /** Date-times with a space or T, a fraction, Z or an offset (turned into local time), or a plain date; "" gives null; other forms fail. */
    @Test
    void readsDateTimesInEveryServerForm() throws Exception {
        LocalDateTime t = LocalDateTime.of(2024, 1, 15, 10, 30);
        // The fraction ".250" reads as 250 ms. A Z or an offset is moved to the system zone, so
        // those expected values depend on the machine and are computed with local. A bare date
        // reads as midnight.
        Map<String, LocalDateTime> forms = new HashMap<>(Map.of(
                "2024-01-15 10:30:00", t,
                "2024-01-15T10:30:00", t,
                "2024-01-15T10:30:00.250", t.plusNanos(250_000_000),
                "2024-01-15T10:30:00Z", local(OffsetDateTime.of(t, ZoneOffset.UTC)),
                "2024-01-15T10:30:00+03:00", local(OffsetDateTime.of(t, ZoneOffset.ofHours(3))),
                "2024-01-15", t.toLocalDate().atStartOfDay()));
        forms.put("", null);
        forms.forEach((text, expected) -> assertEquals(expected, terminal("{\"created_at\":\"" + text + "\"}").getCreatedAt(), text));
        // A day-first form with slashes is rejected.
        assertThrows(JsonProcessingException.class, () -> mapper.readValue("{\"created_at\":\"15/01/2024\"}", TerminalDto.class));
    }

    /**
     * The checked exception is wrapped so terminal can be called inside the forEach lambdas.
     */
    private TerminalDto terminal(String json) {
        try {
            return mapper.readValue(json, TerminalDto.class);
        } catch (JsonProcessingException e) {
            throw new AssertionError(json, e);
        }
    }

    private static LocalDateTime local(OffsetDateTime time) {
        // Same instant, shown in the default zone: 10:30 at +03:00 is 07:30 UTC, which becomes
        // 07:30 on a machine set to UTC.
        return time.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
    }
}
