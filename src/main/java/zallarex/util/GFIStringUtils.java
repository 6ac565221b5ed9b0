package zallarex.util;

/**
 * GFIStringUtils
 * String helpers; a null string is taken as empty.
 */
public class GFIStringUtils {

    private GFIStringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True when s holds sub. */
    public static boolean isContainingSubstring(String s, String sub) {
        return s != null && sub != null && s.indexOf(sub) >= 0;
    }

    /** s with every occurrence of from replaced by to. */
    public static String replace(String s, String from, String to) {
        if (isEmpty(s) || isEmpty(from)) {
            return s;
        }
        return s.replace(from, to == null ? "" : to);
    }

    /** s with its characters in reverse order. */
    public static String reverse(String s) {
        return s == null ? null : new StringBuffer(s).reverse().toString();
    }
}
