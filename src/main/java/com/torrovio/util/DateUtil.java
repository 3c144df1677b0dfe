/*
 * Formats, parses and shifts java.time values for display and queries, using the JVM default
 * locale and time zone. Formatting methods return an empty string for null, parsing methods return
 * null for blank or unparseable text, and most arithmetic and boundary methods treat a null date
 * as today. Week, month and year boundaries are computed from the current date on each call. Every
 * member is an instance member, so callers need an instance even to read the pattern constants.
 */
package com.torrovio.util;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    public final String SQL_DATE_FORMAT = "yyyy-MM-dd";
    public final String TIME_FORMAT = "HH:mm:ss";
    public final String DATE_TIME_FORMAT = "dd/MM/yyyy HH:mm:ss";
    public final String DISPLAY_DATE_FORMAT = "MMM dd, yyyy";
    public final String DISPLAY_DATE_TIME_FORMAT = "MMM dd, yyyy HH:mm";
    public final String SHORT_DATE_FORMAT = "dd/MM/yyyy";
    public final String FILE_DATE_FORMAT = "yyyyMMdd_HHmmss";
    public final String SQL_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public final String DATE_FORMAT_LONG = "EEEE, MMM dd, yyyy";
    public final String DATE__TIME_FORMAT_LONG = "EEEE, MMM dd, yyyy HH:mm";
    /**
     * Read once per instance; it decides the month and day names printed by "MMM" and "EEEE" in
     * the display patterns.
     */
    private final Locale DEFAULT_LOCALE = Locale.getDefault();

    // One-liner operations
    public LocalDate today() {
        return LocalDate.now();
    }

    public LocalDateTime now() {
        return LocalDateTime.now();
    }

    public String formatDate(LocalDate date) {
        return formatDate(date, SHORT_DATE_FORMAT);
    }

    public String formatDate(LocalDate date, String pattern) {
        if (date == null) return "";
        // A new formatter is built on each call; an invalid pattern throws
        // IllegalArgumentException instead of returning an empty string.
        return date.format(DateTimeFormatter.ofPattern(pattern, DEFAULT_LOCALE));
    }

    public String formatDateTime(LocalDateTime dateTime) {
        return formatDateTime(dateTime, DATE_TIME_FORMAT);
    }

    public String formatDateTime(LocalDateTime dateTime, String pattern) {
        if (dateTime == null) return "";
        return dateTime.format(DateTimeFormatter.ofPattern(pattern, DEFAULT_LOCALE));
    }

    public String formatTime(LocalTime time) {
        return formatTime(time, TIME_FORMAT);
    }

    public String formatTime(LocalTime time, String pattern) {
        if (time == null) return "";
        return time.format(DateTimeFormatter.ofPattern(pattern, DEFAULT_LOCALE));
    }

    // Parsing; returns null on blank or invalid input
    public LocalDate parseDate(String dateString) {
        return parseDate(dateString, SQL_DATE_FORMAT);
    }

    public LocalDate parseDate(String dateString, String pattern) {
        if (dateString == null || dateString.trim().isEmpty()) return null;

        try {
            // Surrounding spaces are trimmed first. Only DateTimeParseException becomes null; an
            // invalid pattern still throws IllegalArgumentException.
            return LocalDate.parse(dateString.trim(), DateTimeFormatter.ofPattern(pattern, DEFAULT_LOCALE));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    public LocalDateTime parseDateTime(String dateTimeString) {
        // Defaults to the day-first DATE_TIME_FORMAT, not SQL_DATE_TIME_FORMAT, so text with a 'T'
        // separator returns null here.
        return parseDateTime(dateTimeString, DATE_TIME_FORMAT);
    }

    public LocalDateTime parseDateTime(String dateTimeString, String pattern) {
        if (dateTimeString == null || dateTimeString.trim().isEmpty()) return null;

        try {
            return LocalDateTime.parse(dateTimeString.trim(), DateTimeFormatter.ofPattern(pattern, DEFAULT_LOCALE));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    // Conversions
    public LocalDateTime toLocalDateTime(Date date) {
        if (date == null) return null;
        // Interprets the instant in the system default zone. toDate reverses this, but a local
        // time inside a daylight-saving gap or overlap is adjusted by ZonedDateTime rules, so the
        // round trip is not always exact.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    public Date toDate(LocalDateTime localDateTime) {
        if (localDateTime == null) return null;
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    // Date boundaries
    public LocalDateTime startOfDay(LocalDate date) {
        if (date == null) date = today();
        return date.atStartOfDay();
    }

    public LocalDateTime endOfDay(LocalDate date) {
        if (date == null) date = today();
        // LocalTime.MAX is 23:59:59.999999999, so using this as an inclusive upper bound covers
        // the whole day.
        return date.atTime(LocalTime.MAX);
    }

    public LocalDateTime startOfToday() {
        return startOfDay(today());
    }

    public LocalDateTime endOfToday() {
        return endOfDay(today());
    }

    public LocalDate startOfWeek() {
        // with(DayOfWeek) stays inside the Monday-to-Sunday week: on a Sunday, startOfWeek goes
        // back six days and endOfWeek returns today.
        return today().with(DayOfWeek.MONDAY);
    }

    public LocalDate endOfWeek() {
        return today().with(DayOfWeek.SUNDAY);
    }

    public LocalDate startOfMonth() {
        return today().with(TemporalAdjusters.firstDayOfMonth());
    }

    public LocalDate endOfMonth() {
        return today().with(TemporalAdjusters.lastDayOfMonth());
    }

    public LocalDate startOfYear() {
        return today().with(TemporalAdjusters.firstDayOfYear());
    }

    public LocalDate endOfYear() {
        return today().with(TemporalAdjusters.lastDayOfYear());
    }

    // Arithmetic
    public LocalDate addDays(LocalDate date, int days) {
        if (date == null) date = today();
        return date.plusDays(days);
    }

    public LocalDate subtractDays(LocalDate date, int days) {
        if (date == null) date = today();
        return date.minusDays(days);
    }

    public LocalDate addMonths(LocalDate date, int months) {
        if (date == null) date = today();
        return date.plusMonths(months);
    }

    // Age calculation
    public int calculateAge(LocalDate birthDate) {
        if (birthDate == null) return 0;
        // Counts only completed years, so the day before a birthday gives one less than the
        // birthday itself; a future birth date gives a negative value.
        return (int) ChronoUnit.YEARS.between(birthDate, today());
    }

    // Validation
    public boolean isToday(LocalDate date) {
        return date != null && date.equals(today());
    }

    public boolean isPast(LocalDate date) {
        return date != null && date.isBefore(today());
    }

    public boolean isFuture(LocalDate date) {
        return date != null && date.isAfter(today());
    }

    public boolean isBetween(LocalDate date, LocalDate start, LocalDate end) {
        if (date == null || start == null || end == null) return false;
        // Both ends are inclusive.
        return !date.isBefore(start) && !date.isAfter(end);
    }

    // Difference calculations
    public long daysBetween(LocalDate start, LocalDate end) {
        if (start == null || end == null) return 0;
        // Signed and excludes the start: consecutive days give 1, and an end before the start
        // gives a negative count.
        return ChronoUnit.DAYS.between(start, end);
    }

    public long workingDaysBetween(LocalDate start, LocalDate end) {
        if (start == null || end == null || start.isAfter(end)) return 0;

        long count = 0;
        LocalDate current = start;

        // Steps one day at a time and counts both endpoints, so a Monday to the following Monday
        // gives 6; the cost grows with the length of the span.
        while (!current.isAfter(end)) {
            DayOfWeek day = current.getDayOfWeek();
            if (day != DayOfWeek.SATURDAY && day != DayOfWeek.SUNDAY) {
                count++;
            }
            current = current.plusDays(1);
        }
        return count;
    }

    // Display formatting
    public String getFriendlyDate(LocalDate date) {
        if (date == null) return "";

        LocalDate today = today();
        if (date.equals(today)) return "Today";
        if (date.equals(today.minusDays(1))) return "Yesterday";
        if (date.equals(today.plusDays(1))) return "Tomorrow";

        // Checks run in order, so one day either side was already taken by Yesterday or Tomorrow;
        // this covers 2 to 6 days ago, and exactly 7 days falls through to the formatted date.
        if (date.isAfter(today.minusDays(7)) && date.isBefore(today)) {
            long daysAgo = daysBetween(date, today);
            return daysAgo + " days ago";
        }

        if (date.isAfter(today) && date.isBefore(today.plusDays(7))) {
            long daysUntil = daysBetween(today, date);
            return "In " + daysUntil + " days";
        }

        return formatDate(date, DISPLAY_DATE_FORMAT);
    }

    public String getFriendlyDateTime(LocalDateTime dateTime) {
        if (dateTime == null) return "";

        LocalDate date = dateTime.toLocalDate();
        String friendlyDate = getFriendlyDate(date);

        // Depends on the exact words getFriendlyDate returns; results like "3 days ago" fall
        // through to the full date-time pattern.
        if (friendlyDate.equals("Today") || friendlyDate.equals("Yesterday") || friendlyDate.equals("Tomorrow")) {
            return friendlyDate + " at " + formatTime(dateTime.toLocalTime(), "HH:mm");
        }

        return formatDateTime(dateTime, DISPLAY_DATE_TIME_FORMAT);
    }

    // Validation helpers
    public boolean isValidDate(String dateString, String pattern) {
        return parseDate(dateString, pattern) != null;
    }

    // Quick utility for common scenarios
    public int getQuarter(LocalDate date) {
        if (date == null) date = today();
        // Months 1 to 3 give 1, months 4 to 6 give 2, and so on; for month 5, (5 - 1) / 3 + 1 = 2.
        return (date.getMonthValue() - 1) / 3 + 1;
    }

    public int getFiscalYear(LocalDate date) {
        if (date == null) date = today();
        // A fiscal year is labelled by the calendar year it starts in, so a February date belongs
        // to the previous year and an April date to its own year.
        int year = date.getYear();
        // Fiscal year starts in April
        return date.getMonthValue() >= 4 ? year : year - 1;
    }
}
