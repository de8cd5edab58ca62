package com.soltador.common.helper;

/**
 * String utilities shared by the screens.
 */
public final class StringHelper {

    private StringHelper() {
    }

    /**
     * Joins the parts with the separator between them, e.g. {"Machine", "information"} and "\n"
     * give "Machine\ninformation".
     */
    public static String join(String[] parts, String separator) {
        // An empty array gives "", one part gives just that part; a null part is appended as
        // "null".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
