/*
 * Stand-in for the gateway's HTML character references: decodes &name;, &#n; and &#xh; in text
 * and attribute values (the common named references only; unknown ones stay as written).
 * Host code (Java 8), not phone code.
 */
package gateway;

import java.util.HashMap;
import java.util.Map;

final class Entities {
    private static final Map<String, Integer> NAMES = new HashMap<String, Integer>();

    static {
        String[] table = {
            "amp", "38", "lt", "60", "gt", "62", "quot", "34", "apos", "39", "nbsp", "160",
            "iexcl", "161", "cent", "162", "pound", "163", "curren", "164", "yen", "165", "brvbar", "166",
            "sect", "167", "uml", "168", "copy", "169", "ordf", "170", "laquo", "171", "not", "172",
            "shy", "173", "reg", "174", "macr", "175", "deg", "176", "plusmn", "177", "sup2", "178",
            "sup3", "179", "acute", "180", "micro", "181", "para", "182", "middot", "183", "cedil", "184",
            "sup1", "185", "ordm", "186", "raquo", "187", "frac14", "188", "frac12", "189", "frac34", "190",
            "iquest", "191", "times", "215", "divide", "247", "Agrave", "192", "Aacute", "193", "Acirc", "194",
            "Atilde", "195", "Auml", "196", "Aring", "197", "AElig", "198", "Ccedil", "199", "Egrave", "200",
            "Eacute", "201", "Ecirc", "202", "Euml", "203", "Igrave", "204", "Iacute", "205", "Icirc", "206",
            "Iuml", "207", "Ntilde", "209", "Ograve", "210", "Oacute", "211", "Ocirc", "212", "Otilde", "213",
            "Ouml", "214", "Oslash", "216", "Ugrave", "217", "Uacute", "218", "Ucirc", "219", "Uuml", "220",
            "Yacute", "221", "szlig", "223", "agrave", "224", "aacute", "225", "acirc", "226", "atilde", "227",
            "auml", "228", "aring", "229", "aelig", "230", "ccedil", "231", "egrave", "232", "eacute", "233",
            "ecirc", "234", "euml", "235", "igrave", "236", "iacute", "237", "icirc", "238", "iuml", "239",
            "ntilde", "241", "ograve", "242", "oacute", "243", "ocirc", "244", "otilde", "245", "ouml", "246",
            "oslash", "248", "ugrave", "249", "uacute", "250", "ucirc", "251", "uuml", "252", "yacute", "253",
            "yuml", "255", "ndash", "8211", "mdash", "8212", "lsquo", "8216", "rsquo", "8217", "sbquo", "8218",
            "ldquo", "8220", "rdquo", "8221", "bdquo", "8222", "dagger", "8224", "Dagger", "8225",
            "bull", "8226", "hellip", "8230", "permil", "8240", "prime", "8242", "Prime", "8243",
            "lsaquo", "8249", "rsaquo", "8250", "euro", "8364", "trade", "8482", "larr", "8592", "uarr", "8593",
            "rarr", "8594", "darr", "8595", "harr", "8596", "minus", "8722", "le", "8804", "ge", "8805",
            "ne", "8800", "asymp", "8776", "infin", "8734", "hearts", "9829", "spades", "9824", "clubs", "9827",
            "diams", "9830", "thinsp", "8201", "ensp", "8194", "emsp", "8195", "zwnj", "8204", "zwj", "8205",
            "lrm", "8206", "rlm", "8207", "alpha", "945", "beta", "946", "gamma", "947", "delta", "948",
            "pi", "960", "sigma", "963", "omega", "969", "Omega", "937", "check", "10003", "numero", "8470",
        };
        for (int i = 0; i < table.length; i += 2) NAMES.put(table[i], Integer.valueOf(table[i + 1]));
    }

    private Entities() {
    }

    static String decode(String s) {
        if (s.indexOf('&') == -1) return s;
        StringBuilder out = new StringBuilder(s.length());
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c != '&') {
                out.append(c);
                continue;
            }
            int j = i + 1;
            int code = -1;
            if (j < n && s.charAt(j) == '#') {
                j++;
                boolean hex = j < n && (s.charAt(j) == 'x' || s.charAt(j) == 'X');
                if (hex) j++;
                int start = j;
                while (j < n && j - start < 8 && (hex ? Character.digit(s.charAt(j), 16) >= 0 : Character.isDigit(s.charAt(j)))) j++;
                if (j > start) {
                    try {
                        code = Integer.parseInt(s.substring(start, j), hex ? 16 : 10);
                    } catch (NumberFormatException e) {
                        code = -1;
                    }
                }
            } else {
                int start = j;
                while (j < n && j - start < 10 && Character.isLetterOrDigit(s.charAt(j))) j++;
                Integer v = NAMES.get(s.substring(start, j));
                if (v != null) code = v.intValue();
            }
            if (code < 0 || code > 0x10FFFF) {
                out.append(c);
                continue;
            }
            if (code == 0) code = 0xFFFD;
            // the windows-1252 range that pages write as numbers
            if (code >= 0x80 && code <= 0x9F) code = cp1252(code);
            out.appendCodePoint(code);
            i = j < n && s.charAt(j) == ';' ? j : j - 1;
        }
        return out.toString();
    }

    private static int cp1252(int code) {
        try {
            String s = new String(new byte[] {(byte) code}, "windows-1252");
            return s.charAt(0);
        } catch (Exception e) {
            return code;
        }
    }
}
