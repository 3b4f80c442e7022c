// Stand-in of the host platform: string helpers.
package kd.bos.dataentity.utils;

import java.util.StringJoiner;

public class StringUtils {

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String join(Object[] items, String separator) {
        StringJoiner joiner = new StringJoiner(separator);
        for (Object item : items) {
            joiner.add(String.valueOf(item));
        }
        return joiner.toString();
    }
}
