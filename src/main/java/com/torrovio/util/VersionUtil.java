package com.torrovio.util;

/**
 * Compares dotted numeric versions such as "1.2.10" and "v1.2.9".
 */
public final class VersionUtil {

    private VersionUtil() {
    }

    /**
     * Positive when {@code v1} is newer than {@code v2}, negative when older, 0 when equal. A leading
     * 'v' is ignored, missing parts count as 0 ("1.2" equals "1.2.0"), and each part is read up to
     * its first non-digit ("3-beta" is 3). Null or blank counts as "0".
     */
    public static int compareVersions(String v1, String v2) {
        String[] a = parts(v1);
        String[] b = parts(v2);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Parts compare as numbers, so "1.10" is newer than "1.9".
            int cmp = Long.compare(number(a, i), number(b, i));
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    private static String[] parts(String version) {
        String v = version == null ? "" : version.trim();
        if (v.startsWith("v") || v.startsWith("V")) {
            v = v.substring(1);
        }
        // split drops trailing empty parts; "" gives one empty part, which reads as 0, as does the
        // empty middle of "1..2".
        return v.split("\\.");
    }

    private static long number(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String part = parts[index].trim();
        int end = 0;
        // At most 18 digits are read, so parseLong never overflows; a longer digit run keeps only
        // its first 18.
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
