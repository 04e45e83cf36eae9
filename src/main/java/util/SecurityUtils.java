/*
 * Helpers for the event store and the reporter. One joins ids into a quoted list for SQL; the
 * other computes an HMAC-SHA256 signature as hex text.
 */
package util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The store's quoted id list and the reporter's signature.
 */
public final class SecurityUtils {
    /** The signing key, handed over from the settings when the library starts. */
    public static volatile String signingKey;

    /**
     * The ids quoted for an SQL "in (...)" list, e.g. 'a','b'; a quote inside an id is doubled.
     * No ids give "".
     */
    public static String toQuotedIdList(List<String> eventIds) {
        StringBuilder quoted = new StringBuilder();
        for (String eventId : eventIds) {
            if (quoted.length() > 0) {
                quoted.append(',');
            }
            // E.g. the ids a and o'k give 'a','o''k'; the comma is added only between entries.
            quoted.append('\'').append(String.valueOf(eventId).replace("'", "''")).append('\'');
        }
        return quoted.toString();
    }

    /**
     * HMAC-SHA256 of text under key, in lower-case hex; "" without a key.
     */
    public static String sign(String text, String key) {
        if (key == null || key.isEmpty()) {
            return "";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps each byte's leading zero, so the 32-byte result always gives 64
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // A missing algorithm or a rejected key also yields the empty string, the same result
            // as having no key.
            return "";
        }
    }

    public static String getSigningKey() {
        return signingKey;
    }
}
