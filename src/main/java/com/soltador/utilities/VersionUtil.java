package com.soltador.utilities;

/**
 * Compares dotted version strings such as firmware revisions ("1.0.0", "0.9.12").
 */
public final class VersionUtil {

    private VersionUtil() {
    }

    /**
     * Compares two versions part by part as numbers; a missing or non-numeric part counts as 0, so
     * "" &lt; "1.0.0", "1.0" equals "1.0.0" and "1.10" &gt; "1.9".
     *
     * @return -1 if a is lower than b, 0 if equal, 1 if higher
     */
    public static int versionCompare(String a, String b) {
        // The split pattern is a literal dot. Trailing empty parts are dropped, so "1." has one
        // part. A null version throws NullPointerException.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            // Parts are compared as numbers, not as text, so part "10" is higher than part "9".
            int c = Long.compare(part(pa, i), part(pb, i));
            if (c != 0) {
                return c < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * The number at the start of part i (digits only, at most 18), or 0.
     */
    private static long part(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String s = parts[i].trim();
        int end = 0;
        // At most 18 digits are read, so the value stays below Long.MAX_VALUE (19 digits) and
        // parseLong cannot overflow. "12rc" reads as 12; a longer run compares by its first 18
        // digits.
        while (end < s.length() && end < 18 && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(s.substring(0, end));
    }
}
