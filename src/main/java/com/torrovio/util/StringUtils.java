package com.torrovio.util;

/**
 * Small string checks.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isNullOrEmpty(String value) {
        // trim removes only characters up to U+0020, so a no-break space alone counts as text.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotNullOrEmpty(String value) {
        return !isNullOrEmpty(value);
    }
}
