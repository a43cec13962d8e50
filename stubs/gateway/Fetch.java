/*
 * Stand-in for the gateway's fetching of the origin sites: real HTTP(S) through
 * HttpURLConnection, with the relayed cookies (Cookies), GET with a query or POST with a body,
 * and redirects followed here (at most 10), so that the cookies set on the way are kept and the
 * final URL is known. Host code (Java 8), not phone code.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

final class Fetch {
    static final String USER_AGENT = "Mozilla/5.0 (Java ME; gateway stand-in)";

    /** An answer: its final URL, status, type and, when read, its body (the connection is closed then). */
    static final class Result {
        String url;
        int status;
        String message;
        String contentType = "";
        String charset;
        long length = -1;
        String disposition;
        byte[] body;
        boolean truncated;
        HttpURLConnection connection;

        /** The media type in lower case, without parameters. */
        String type() {
            int k = this.contentType.indexOf(';');
            return (k == -1 ? this.contentType : this.contentType.substring(0, k)).trim().toLowerCase(Locale.ROOT);
        }

        void close() {
            if (this.connection != null) this.connection.disconnect();
            this.connection = null;
        }
    }

    private Fetch() {
    }

    /**
     * Requests url (GET, or POST when body is not null) and follows redirects. The body is not
     * read: the caller reads it (read) or streams it (Result.connection) and closes.
     */
    static Result open(String url, byte[] body, String bodyType, String referer, Cookies cookies) throws IOException {
        String method = body != null ? "POST" : "GET";
        for (int hop = 0; hop < 10; hop++) {
            URL u = new URL(url);
            String scheme = u.getProtocol();
            if (!scheme.equals("http") && !scheme.equals("https")) throw new IOException("unsupported scheme " + scheme + ":");
            // "Прокси-сервер": server 1 is the proxy this JVM is set to use (http.proxyHost ...), "Нет" none
            HttpURLConnection c = (HttpURLConnection) (Gateway.setting("pxy", 0) == 1 ? u.openConnection() : u.openConnection(Proxy.NO_PROXY));
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setUseCaches(false);
            c.setRequestMethod(method);
            c.setRequestProperty("User-Agent", Gateway.userAgent());
            c.setRequestProperty("Accept", "text/html,application/xhtml+xml,text/vnd.wap.wml,text/plain;q=0.9,image/*;q=0.8,*/*;q=0.5");
            c.setRequestProperty("Accept-Encoding", "identity");
            if (referer != null && referer.startsWith("http")) c.setRequestProperty("Referer", referer);
            String cookie = cookies == null ? null : cookies.header(u);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", bodyType != null ? bodyType : "application/x-www-form-urlencoded");
                c.setFixedLengthStreamingMode(body.length);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = c.getResponseCode();
            if (cookies != null) cookies.receive(u, headers(c, "Set-Cookie"));
            String location = c.getHeaderField("Location");
            if ((code == 301 || code == 302 || code == 303 || code == 307 || code == 308) && location != null) {
                c.disconnect();
                referer = url;
                url = Html.resolve(url, location);
                if (code == 303 || (code == 301 || code == 302) && method.equals("POST")) {
                    method = "GET";
                    body = null;
                }
                continue;
            }
            Result r = new Result();
            r.url = url;
            r.status = code;
            r.message = c.getResponseMessage();
            r.contentType = c.getContentType() == null ? "" : c.getContentType();
            r.charset = charsetOf(r.contentType);
            r.length = c.getContentLengthLong();
            r.disposition = c.getHeaderField("Content-Disposition");
            r.connection = c;
            return r;
        }
        throw new IOException("too many redirects");
    }

    /** Reads the body (at most max bytes; more sets truncated) and closes. */
    static void read(Result r, int max) throws IOException {
        InputStream in = stream(r);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (out.size() + n > max) {
                    out.write(buf, 0, max - out.size());
                    r.truncated = true;
                    break;
                }
                out.write(buf, 0, n);
            }
            in.close();
        }
        r.body = out.toByteArray();
        r.close();
    }

    /** The body stream (the error stream for a failing status), unzipped when the site sent it gzipped. */
    static InputStream stream(Result r) throws IOException {
        HttpURLConnection c = r.connection;
        InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in != null && "gzip".equalsIgnoreCase(c.getContentEncoding())) in = new GZIPInputStream(in);
        return in;
    }

    private static List<String> headers(HttpURLConnection c, String name) {
        for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    static String charsetOf(String contentType) {
        if (contentType == null) return null;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                String cs = part.substring(8).trim();
                if (cs.startsWith("\"") && cs.endsWith("\"") && cs.length() > 1) cs = cs.substring(1, cs.length() - 1);
                return cs;
            }
        }
        return null;
    }
}
