/*
 * Checks DateUtil's parsing, formatting and calendar helpers with fixed dates. Its friendly
 * wording is checked with dates relative to the current day, so the results hold whenever the test
 * runs.
 */
package com.torrovio.util;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DateUtilTest {

    private final DateUtil dates = new DateUtil();

    /** Parsing (trimmed, null on blank or bad input), null-safe formatting, boundaries and calendar rules. */
    @Test
    void parseFormatAndCalendarRules() {
        // ISO dates parse after trimming, and the day-first slash form is refused here;
        // parseDateTime expects exactly that slash form followed by a time.
        assertEquals(LocalDate.of(2024, 1, 5), dates.parseDate(" 2024-01-05 "));
        assertNull(dates.parseDate("05/01/2024"));
        assertNull(dates.parseDate("  "));
        assertEquals(LocalDateTime.of(2024, 1, 5, 13, 4, 5), dates.parseDateTime("05/01/2024 13:04:05"));
        assertNull(dates.parseDateTime("2024-01-05"));
        assertFalse(dates.isValidDate("2024-13-01", dates.SQL_DATE_FORMAT));
        assertEquals("05/01/2024", dates.formatDate(LocalDate.of(2024, 1, 5)));
        assertEquals("", dates.formatDate(null));
        assertEquals("", dates.formatDateTime(null));

        LocalDate fri = LocalDate.of(2025, 1, 3), mon = LocalDate.of(2025, 1, 6);
        // Between a Friday and the next Monday the only weekdays are those two, so 2 counts both
        // ends. Reversed order gives 0 rather than a negative count, while daysBetween keeps the
        // sign.
        assertEquals(2, dates.workingDaysBetween(fri, mon));
        assertEquals(0, dates.workingDaysBetween(mon, fri));
        assertEquals(-3, dates.daysBetween(mon, fri));
        assertTrue(dates.isBetween(fri, fri, mon));
        assertFalse(dates.isBetween(mon.plusDays(1), fri, mon));
        // The fiscal year turns over at the start of April, while quarters follow the calendar:
        // March falls in 1, December in 4.
        assertEquals(2024, dates.getFiscalYear(LocalDate.of(2025, 3, 31)));
        assertEquals(2025, dates.getFiscalYear(LocalDate.of(2025, 4, 1)));
        assertEquals(1, dates.getQuarter(LocalDate.of(2025, 3, 31)));
        assertEquals(4, dates.getQuarter(LocalDate.of(2025, 12, 1)));
        assertEquals(LocalDateTime.of(2025, 1, 3, 23, 59, 59, 999_999_999), dates.endOfDay(fri));
        // A birthday one day short of its tenth anniversary still gives an age of 9.
        assertEquals(9, dates.calculateAge(LocalDate.now().minusYears(10).plusDays(1)));
    }

    /** Friendly dates: today, yesterday, tomorrow, days ago or ahead within a week, else the full date. */
    @Test
    void friendlyDates() {
        LocalDate today = LocalDate.now();
        assertEquals("Today", dates.getFriendlyDate(today));
        assertEquals("Yesterday", dates.getFriendlyDate(today.minusDays(1)));
        assertEquals("Tomorrow", dates.getFriendlyDate(today.plusDays(1)));
        assertEquals("6 days ago", dates.getFriendlyDate(today.minusDays(6)));
        assertEquals("In 6 days", dates.getFriendlyDate(today.plusDays(6)));
        // Seven days back is past the relative range, so the date falls back to the display
        // format.
        assertEquals(dates.formatDate(today.minusDays(7), dates.DISPLAY_DATE_FORMAT), dates.getFriendlyDate(today.minusDays(7)));
        assertEquals("Today at 09:05", dates.getFriendlyDateTime(today.atTime(9, 5)));
        assertEquals(dates.formatDateTime(today.minusDays(9).atTime(9, 5), dates.DISPLAY_DATE_TIME_FORMAT),
                dates.getFriendlyDateTime(today.minusDays(9).atTime(9, 5)));
    }
}
