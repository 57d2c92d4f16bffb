// Stand-in for the agent's string helpers.
package valvadex.util;

import java.util.StringTokenizer;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    public static String[] tokenizer(String s, String delims) {
        if (s == null) {
            return null;
        }
        StringTokenizer tokens = new StringTokenizer(s, delims);
        String[] out = new String[tokens.countTokens()];
        for (int i = 0; i < out.length; i++) {
            out[i] = tokens.nextToken();
        }
        return out;
    }

    public static String[] divKeyValueTrim(String s, String delim) {
        int at = s.indexOf(delim);
        if (at < 0) {
            return new String[] { s.trim() };
        }
        return new String[] { s.substring(0, at).trim(), s.substring(at + delim.length()).trim() };
    }
}
