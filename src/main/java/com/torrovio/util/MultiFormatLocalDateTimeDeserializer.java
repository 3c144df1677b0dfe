package com.torrovio.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

/**
 * Reads the date-times the server sends: "yyyy-MM-dd HH:mm:ss", ISO "yyyy-MM-dd'T'HH:mm:ss" with
 * an optional fraction and an optional 'Z' or offset, and a plain "yyyy-MM-dd" (start of day).
 * A value with a zone is turned into this machine's local time; one without is taken as local.
 * An empty string gives null.
 */
public class MultiFormatLocalDateTimeDeserializer extends JsonDeserializer<LocalDateTime> {

    /**
     * The date is required; 'T' and a time are optional, and an offset is accepted only after a
     * time. ISO_LOCAL_TIME lets seconds and the fraction be left out.
     */
    private static final DateTimeFormatter FORMAT = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE)
            .optionalStart()
            .appendLiteral('T')
            .append(DateTimeFormatter.ISO_LOCAL_TIME)
            .optionalStart()
            .appendOffsetId()
            .optionalEnd()
            .optionalEnd()
            .toFormatter();

    @Override
    public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // Numbers such as epoch values are not accepted; only strings are read.
        if (p.currentToken() != JsonToken.VALUE_STRING) {
            return (LocalDateTime) ctxt.handleUnexpectedToken(LocalDateTime.class, p);
        }
        String text = p.getText().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return parse(text);
        } catch (DateTimeException e) {
            return (LocalDateTime) ctxt.handleWeirdStringValue(LocalDateTime.class, text,
                    "unsupported date-time format");
        }
    }

    private static LocalDateTime parse(String text) {
        // "2024-01-15 10:30:00" is read like "2024-01-15T10:30:00"
        if (text.length() > 10 && text.charAt(10) == ' ') {
            text = text.substring(0, 10) + 'T' + text.substring(11);
        }
        // A mismatch throws DateTimeParseException, a DateTimeException that deserialize catches.
        TemporalAccessor parsed = FORMAT.parse(text);
        if (parsed.isSupported(ChronoField.OFFSET_SECONDS)) {
            // The same instant in the machine's zone: "2024-01-15T07:30:00Z" gives 10:30 at UTC+3,
            // so the result depends on the machine's time zone.
            return OffsetDateTime.from(parsed).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        }
        if (parsed.isSupported(ChronoField.HOUR_OF_DAY)) {
            return LocalDateTime.from(parsed);
        }
        // Date only gives midnight.
        return LocalDate.from(parsed).atStartOfDay();
    }
}
