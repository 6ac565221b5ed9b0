package zallarex.security.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64
 * Base64 of a String's UTF-8 bytes. The substitution forms replace a
 * string in the encoded text (e.g. ":" by "***"), so that the result
 * can be put inside a ':' separated credential.
 */
public class Base64 {

    private Base64() {
    }

    public static String encode(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        return new String(java.util.Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
    }

    public static String encodeWithSubstitution(String text, String from, String to) {
        return encode(text).replace(from, to);
    }

    public static String decodeWithSubstitution(String text, String from, String to) {
        return decode(text.replace(from, to));
    }
}
