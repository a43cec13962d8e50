/*
 * Stand-in for the gateway's cookie handling: the origin sites' cookies are kept by the phone, in
 * its app.ui.CookieJar, under the gateway's host. The gateway relays them both ways and keeps
 * nothing itself. Host code (Java 8), not phone code.
 *
 * A site's cookie travels to the phone as one gateway cookie named
 *   "~" + host (a host-only cookie) or "." + domain (a domain cookie) + "~" + path + "~" + name
 * (path and name %-encoded except letters, digits and "._/-"), with the site's value, Path=/
 * and the site's expiry as Expires (RFC 1123, GMT); a cookie the site deletes comes as the value
 * "deleted", which CookieJar removes. Cookies of the same expiry share one Set-Cookie header
 * (CookieJar takes every name=value pair of a header, and reads only the first 16 header
 * fields). The phone sends them all back in its Cookie header ("a=b;c=d"); the gateway gives each
 * site the ones whose host/domain and path match, and the ones it set on the way (redirects).
 */
package gateway;

import java.net.HttpCookie;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class Cookies {
    static final class Cookie {
        String host;      // the host, or the domain without its dot
        boolean domain;   // a domain cookie (also for subdomains)
        String path;
        String name;
        String value;
        long expires;     // absolute ms, 0 = session cookie

        String key() {
            return "~" + (this.domain ? "." : "") + this.host + "~" + encode(this.path) + "~" + encode(this.name);
        }
    }

    private final List<Cookie> jar = new ArrayList<Cookie>();
    /** Keys of the cookies to send to the phone (set, changed or deleted), with the cookie or null for deleted. */
    private final Map<String, Cookie> changed = new LinkedHashMap<String, Cookie>();

    /** The relayed cookies of the phone's Cookie header; other cookies are ignored. */
    static Cookies fromHeader(String header) {
        Cookies c = new Cookies();
        if (header == null) return c;
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq == -1) continue;
            String key = part.substring(0, eq).trim();
            String value = part.substring(eq + 1).trim();
            if (!key.startsWith("~")) continue;
            String[] f = key.substring(1).split("~", -1);
            if (f.length != 3 || f[0].length() == 0) continue;
            Cookie k = new Cookie();
            k.domain = f[0].startsWith(".");
            k.host = k.domain ? f[0].substring(1) : f[0];
            k.path = decode(f[1]);
            k.name = decode(f[2]);
            k.value = value;
            c.jar.add(k);
        }
        return c;
    }

    List<Cookie> all() {
        return this.jar;
    }

    /** The Cookie header for a request to url, or null. */
    String header(URL url) {
        String host = url.getHost().toLowerCase(Locale.ROOT);
        String path = url.getPath().length() == 0 ? "/" : url.getPath();
        long now = System.currentTimeMillis();
        List<Cookie> found = new ArrayList<Cookie>();
        for (Cookie c : this.jar) {
            if (c.expires != 0 && c.expires < now) continue;
            if (!(c.domain ? host.equals(c.host) || host.endsWith("." + c.host) : host.equals(c.host))) continue;
            if (!pathMatches(path, c.path)) continue;
            found.add(c);
        }
        if (found.isEmpty()) return null;
        // longer paths first
        found.sort((a, b) -> b.path.length() - a.path.length());
        StringBuilder b = new StringBuilder();
        for (Cookie c : found) {
            if (b.length() > 0) b.append("; ");
            b.append(c.name).append('=').append(c.value);
        }
        return b.toString();
    }

    private static boolean pathMatches(String path, String cookiePath) {
        if (path.equals(cookiePath)) return true;
        if (!path.startsWith(cookiePath)) return false;
        return cookiePath.endsWith("/") || path.charAt(cookiePath.length()) == '/';
    }

    /** Takes the Set-Cookie headers of an answer from url. */
    void receive(URL url, List<String> setCookies) {
        if (setCookies == null) return;
        String host = url.getHost().toLowerCase(Locale.ROOT);
        for (String header : setCookies) {
            List<HttpCookie> parsed;
            try {
                parsed = HttpCookie.parse("Set-Cookie: " + header);
            } catch (RuntimeException e) {
                continue;
            }
            for (HttpCookie h : parsed) {
                Cookie c = new Cookie();
                String d = h.getDomain();
                if (d != null && d.length() > 0) {
                    d = d.toLowerCase(Locale.ROOT);
                    if (d.startsWith(".")) d = d.substring(1);
                    // a domain must cover the host that sets it
                    if (!(host.equals(d) || host.endsWith("." + d))) continue;
                    c.host = d;
                    c.domain = true;
                } else {
                    c.host = host;
                }
                c.path = h.getPath() != null && h.getPath().startsWith("/") ? h.getPath() : defaultPath(url);
                c.name = h.getName();
                c.value = h.getValue() == null ? "" : h.getValue();
                if (c.value.indexOf(';') != -1) continue;
                long maxAge = h.getMaxAge();
                boolean delete = maxAge == 0;
                c.expires = maxAge > 0 ? System.currentTimeMillis() + maxAge * 1000L : 0;
                put(c, delete);
            }
        }
    }

    private void put(Cookie c, boolean delete) {
        String key = c.key();
        for (int i = this.jar.size() - 1; i >= 0; i--) {
            if (this.jar.get(i).key().equals(key)) this.jar.remove(i);
        }
        if (delete) {
            this.changed.put(key, null);
        } else {
            this.jar.add(c);
            this.changed.put(key, c);
        }
    }

    /** Deletes every relayed cookie the phone sent (the u:cc command). */
    int deleteAll() {
        int n = this.jar.size();
        for (Cookie c : new ArrayList<Cookie>(this.jar)) put(c, true);
        return n;
    }

    private static String defaultPath(URL url) {
        String p = url.getPath();
        int k = p.lastIndexOf('/');
        return k <= 0 ? "/" : p.substring(0, k);
    }

    /** The Set-Cookie headers for the phone: the changes, grouped by expiry. */
    List<String> relayHeaders() {
        Map<String, StringBuilder> groups = new LinkedHashMap<String, StringBuilder>();
        for (Map.Entry<String, Cookie> e : this.changed.entrySet()) {
            Cookie c = e.getValue();
            String attrs = c == null || c.expires == 0 ? "; Path=/" : "; Path=/; Expires=" + httpDate(c.expires);
            StringBuilder b = groups.get(attrs);
            if (b == null) groups.put(attrs, b = new StringBuilder());
            if (b.length() > 0) b.append("; ");
            b.append(e.getKey()).append('=').append(c == null ? "deleted" : c.value);
        }
        List<String> out = new ArrayList<String>();
        for (Map.Entry<String, StringBuilder> g : groups.entrySet()) out.add(g.getValue() + g.getKey());
        return out;
    }

    static String httpDate(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(ms));
    }

    private static String encode(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            int c = x & 0xFF;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '.' || c == '_' || c == '/' || c == '-') {
                b.append((char) c);
            } else {
                b.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            }
        }
        return b.toString();
    }

    private static String decode(String s) {
        try {
            return java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
