package app.ui;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/** URL text helpers: percent encoding and decoding, '$' argument expansion, URL tests. */
public final class TextUtil {
    private static final String HEX = "0123456789ABCDEF";

    private TextUtil() {
    }

    /** Percent-encodes s in charset (UTF-8 when null); letters, digits and "-_.*" stay, ' ' becomes '+'. */
    public static String encode(String s, String charset) {
        // null gives "". An unknown charset falls back to Bytes.toBytes. Example in UTF-8: "a b/é"
        // gives "a+b%2F%C3%A9".
        if (s == null) return "";
        byte[] b;
        try {
            b = s.getBytes(charset == null ? "UTF-8" : charset);
        } catch (UnsupportedEncodingException e) {
            b = Bytes.toBytes(s);
        }
        StringBuffer sb = new StringBuffer(b.length + 8);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /** The inverse of encode: "%XX" and '+' back to the text in charset. */
    public static String decode(String s, String charset) throws UnsupportedEncodingException {
        // A '%' not followed by two hex digits (either case) stays as it is.
        if (s == null) return null;
        byte[] b = new byte[s.length()];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                b[n++] = ' ';
            } else if (c == '%' && i + 2 < s.length() && HEX.indexOf(Character.toUpperCase(s.charAt(i + 1))) >= 0
                    && HEX.indexOf(Character.toUpperCase(s.charAt(i + 2))) >= 0) {
                b[n++] = (byte) (HEX.indexOf(Character.toUpperCase(s.charAt(i + 1))) * 16 + HEX.indexOf(Character.toUpperCase(s.charAt(i + 2))));
                i += 2;
            } else if (c < 128) {
                b[n++] = (byte) c;
            } else {
                // A char of 128 or more takes its bytes from Bytes.toBytes and can need more room
                // than one byte per char, so b grows.
                byte[] u = Bytes.toBytes(String.valueOf(c));
                if (n + u.length > b.length) {
                    byte[] t = new byte[b.length + u.length + 16];
                    System.arraycopy(b, 0, t, 0, n);
                    b = t;
                }
                System.arraycopy(u, 0, b, n, u.length);
                n += u.length;
            }
        }
        return new String(b, 0, n, charset == null ? "UTF-8" : charset);
    }

    /**
     * Puts the values of args (a Hashtable name -> value) for "$(name)" and "$name" (a name of
     * letters, digits and '_'), URL-encoded; unknown names become empty. "$$" is a '$'.
     */
    public static String expand(String s, Object args) {
        if (s == null || s.indexOf('$') == -1) return s;
        // args that are not a Hashtable make every name empty.
        Hashtable h = args instanceof Hashtable ? (Hashtable) args : new Hashtable();
        StringBuffer sb = new StringBuffer();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i++);
            // A '$' at the very end stays as it is.
            if (c != '$' || i >= n) {
                sb.append(c);
                continue;
            }
            if (s.charAt(i) == '$') {
                sb.append('$');
                i++;
                continue;
            }
            String name;
            if (s.charAt(i) == '(') {
                int end = s.indexOf(')', i);
                // "$(" with no ')' keeps the '$' and goes on with the '(' as text.
                if (end == -1) {
                    sb.append(c);
                    continue;
                }
                name = s.substring(i + 1, end);
                i = end + 1;
            } else {
                int start = i;
                // Letters are tested with isLowerCase/isUpperCase, so non-ASCII letters count as
                // name characters too.
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '_'
                        || Character.isLowerCase(s.charAt(i)) || Character.isUpperCase(s.charAt(i)))) i++;
                if (i == start) {
                    sb.append(c);
                    continue;
                }
                name = s.substring(start, i);
            }
            int colon = name.indexOf(':');
            // "$(name:x)" looks up only "name". Example: "q=$(q)&p=$p" with q = "a b" and no p
            // gives "q=a+b&p=".
            if (colon != -1) name = name.substring(0, colon);
            Object v = h.get(name);
            if (v != null) sb.append(encode(v.toString(), null));
        }
        return sb.toString();
    }

    /** Every URL may be opened except "javascript:" ones; null (a form submit) is allowed. */
    public static boolean isAllowed(String url) {
        // Case and surrounding spaces are ignored, so " JavaScript:x" is refused.
        return url == null || !url.trim().toLowerCase().startsWith("javascript:");
    }

    /** A link target: not blank. */
    public static boolean isValidUrl(String url) {
        return !Bytes.isBlank(url);
    }

    /** {host, path} of url without its scheme; path is null when the URL has none. */
    public static String[] splitUrl(String url) {
        String s = url == null ? "" : url;
        int scheme = s.indexOf("://");
        if (scheme != -1) s = s.substring(scheme + 3);
        int slash = s.indexOf('/');
        if (slash == -1) return new String[]{s, null};
        String path = s.substring(slash);
        int q = path.indexOf('?');
        if (q != -1) path = path.substring(0, q);
        return new String[]{s.substring(0, slash), path};
    }
}
