/*
 * Null checks; a null text counts as empty, as does a text of length 0.
 */
package util;

public final class ObjectUtils {
    public static boolean isNotNull(Object object) {
        return object != null;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return text != null && text.length() > 0;
    }
}
