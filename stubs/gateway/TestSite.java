/*
 * Stand-in for the sites the browser visits: a small test site served by the gateway stand-in on
 * the same port under /site/ (http://127.0.0.1:8080/site/). Host code (Java 8), not phone code.
 *
 * Files of stubs/gateway/site: index.html (links), page2.html, form.html (the same form sent with
 * GET and with POST), calls.html (tel:, wtai: and sms: links), links.html (short links in a row and
 * a link over several lines), notes.txt (a small file). Made here:
 *   /site/echo        shows what was sent: method, query, body, the fields, cookies, referrer
 *   /site/upload      a multipart form (a text and a file field); posted, it shows what it received
 *   /site/search?q=   the pages of the site that hold the text q (the browser's search engines)
 *   /site/setcookie   sets the cookies visits (counted up) and colour (Path=/site/, 1 hour);
 *                     ?clear=1 deletes them
 *   /site/cookies     shows the cookies it received
 *   /site/redirect    302 to page2.html (the final URL differs from the one asked for)
 *   /site/image.png   a small picture (48x32)
 *   /site/sample.bin  1024 (or ?size=) bytes of application/octet-stream (a download)
 *   /site/long        a page of 2000 numbered lines (the browser's page size)
 *   /site/error       HTTP 500
 */
package gateway;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class TestSite implements HttpHandler {
    private final File root;

    TestSite(File root) {
        this.root = root;
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String rest = path.substring("/site".length());
            if (rest.length() == 0 || !rest.startsWith("/")) {
                ex.getResponseHeaders().set("Location", "/site/");
                Gateway.send(ex, 301, "text/plain", new byte[0]);
                return;
            }
            if (rest.equals("/")) rest = "/index.html";
            switch (rest) {
                case "/echo":
                    echo(ex);
                    return;
                case "/search":
                    search(ex);
                    return;
                case "/upload":
                    upload(ex);
                    return;
                case "/setcookie":
                    setCookie(ex);
                    return;
                case "/cookies":
                    cookies(ex);
                    return;
                case "/redirect":
                    ex.getResponseHeaders().set("Location", "/site/page2.html");
                    Gateway.send(ex, 302, "text/plain", new byte[0]);
                    return;
                case "/image.png":
                    Gateway.send(ex, 200, "image/png", picture());
                    return;
                case "/sample.bin": {
                    String size = Gateway.query(ex.getRequestURI().getRawQuery(), "size");
                    byte[] b = new byte[size == null ? 1024 : Integer.parseInt(size)];
                    for (int i = 0; i < b.length; i++) b[i] = (byte) i;
                    ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"sample.bin\"");
                    Gateway.send(ex, 200, "application/octet-stream", b);
                    return;
                }
                case "/long": {
                    StringBuilder b = new StringBuilder();
                    for (int i = 1; i <= 2000; i++) b.append("<p>Line ").append(i).append(" of a long page.</p>\n");
                    html(ex, 200, "Long page", b.toString());
                    return;
                }
                case "/error":
                    html(ex, 500, "Error", "<p>This page always fails (HTTP 500).</p>");
                    return;
                default:
                    file(ex, rest);
            }
        } catch (IOException e) {
            ex.close();
            throw e;
        }
    }

    private void file(HttpExchange ex, String rest) throws IOException {
        File f = new File(this.root, rest.substring(1));
        String base = this.root.getCanonicalPath() + File.separator;
        if (!f.getCanonicalPath().startsWith(base) || !f.isFile()) {
            html(ex, 404, "Not found", "<p>There is no page " + esc(rest) + " on the test site.</p><p><a href=\"/site/\">Index</a></p>");
            return;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        // Only these five extensions get their own type; any other file is sent as
        // application/octet-stream, with no look at its content.
        String type = name.endsWith(".html") || name.endsWith(".htm") ? "text/html; charset=UTF-8"
                : name.endsWith(".txt") ? "text/plain; charset=UTF-8"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".wml") ? "text/vnd.wap.wml; charset=UTF-8"
                : "application/octet-stream";
        Gateway.send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void html(HttpExchange ex, int status, String title, String body) throws IOException {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head>\n<body>\n<h1>"
                + esc(title) + "</h1>\n" + body + "\n</body></html>\n";
        Gateway.send(ex, status, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** What the request carried. */
    private static void echo(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = Gateway.readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        StringBuilder b = new StringBuilder();
        b.append("<p>Method: <b>").append(esc(method)).append("</b></p>\n");
        b.append("<p>Query: ").append(query == null ? "(none)" : esc(query)).append("</p>\n");
        fields(b, "Query fields", query);
        if (method.equals("POST")) {
            String text = new String(body, StandardCharsets.UTF_8);
            b.append("<p>Content-Type: ").append(type == null ? "(none)" : esc(type)).append("<br>Body (")
                    .append(body.length).append(" bytes):</p>\n<pre>").append(esc(text.length() > 4000 ? text.substring(0, 4000) : text))
                    .append("</pre>\n");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) fields(b, "Body fields", text);
        }
        b.append("<p>Cookie: ").append(esc(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")))).append("<br>Referer: ")
                .append(esc(String.valueOf(ex.getRequestHeaders().getFirst("Referer")))).append("<br>User-Agent: ")
                .append(esc(String.valueOf(ex.getRequestHeaders().getFirst("User-Agent")))).append("</p>\n");
        b.append("<p><a href=\"form.html\">Back to the form</a> | <a href=\"/site/\">Index</a></p>");
        html(ex, 200, "Echo", b.toString());
    }

    /** The form; after its multipart post also each part received: field = text, or file name and size. */
    private static void upload(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int k = type.indexOf("boundary=");
        StringBuilder b = new StringBuilder();
        if (ex.getRequestMethod().equals("POST") && k != -1) {
            String body = new String(Gateway.readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
            b.append("<p>Received:</p>\n<ul>\n");
            // Parts are found only by splitting the ISO-8859-1 text on "--" plus the boundary;
            // each part's own Content-Type is ignored, and the value drops the CRLF that comes
            // before the next delimiter.
            for (String part : body.split("--" + Pattern.quote(type.substring(k + 9)))) {
                int end = part.indexOf("\r\n\r\n");
                if (end == -1) continue;
                String name = attribute(part.substring(0, end), "name");
                String file = attribute(part.substring(0, end), "filename");
                String value = part.substring(end + 4, part.length() - 2);
                b.append("<li>").append(esc(name)).append(file == null ? " = " + esc(utf8(value))
                        : ": file " + esc(file) + ", " + value.length() + " bytes").append("</li>\n");
            }
            b.append("</ul>\n");
        }
        b.append("<form action=\"upload\" method=\"post\" enctype=\"multipart/form-data\">\n")
                .append("Note: <input type=\"text\" name=\"note\" value=\"hello\"><br>\n")
                .append("File: <input type=\"file\" name=\"doc\"><br>\n<input type=\"submit\" value=\"Upload\">\n</form>\n")
                .append("<p><a href=\"/site/\">Index</a></p>");
        html(ex, 200, "Upload", b.toString());
    }

    /** The value of name="..." in a part's headers, or null. */
    private static String attribute(String head, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? utf8(m.group(1)) : null;
    }

    /** Bytes read as ISO-8859-1, as the UTF-8 text they are. */
    private static String utf8(String s) {
        return new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /** The files of the site that hold q (any case), as links. */
    private void search(HttpExchange ex) throws IOException {
        String q = Gateway.query(ex.getRequestURI().getRawQuery(), "q");
        q = q == null ? "" : q.trim();
        StringBuilder b = new StringBuilder();
        b.append("<p>Results for: <b>").append(esc(q)).append("</b></p>\n<ul>\n");
        int n = 0;
        // Search reads only the files directly in the site folder, not subfolders, and matches the
        // raw text with its markup, so a word found only inside a tag still counts as a hit.
        File[] files = this.root.listFiles();
        if (files != null && q.length() > 0) {
            Arrays.sort(files);
            for (File f : files) {
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
                if (!text.contains(q.toLowerCase(Locale.ROOT))) continue;
                b.append("<li><a href=\"").append(esc(f.getName())).append("\">").append(esc(f.getName())).append("</a></li>\n");
                n++;
            }
        }
        b.append("</ul>\n<p>").append(n).append(" pages found. <a href=\"/site/\">Index</a></p>");
        html(ex, 200, "Search", b.toString());
    }

    private static void fields(StringBuilder b, String title, String encoded) {
        if (encoded == null || encoded.length() == 0) return;
        b.append("<p>").append(title).append(":</p>\n<ul>\n");
        for (String part : encoded.split("&")) {
            int eq = part.indexOf('=');
            b.append("<li>").append(esc(decode(eq == -1 ? part : part.substring(0, eq)))).append(" = ")
                    .append(esc(decode(eq == -1 ? "" : part.substring(eq + 1)))).append("</li>\n");
        }
        b.append("</ul>\n");
    }

    private static void setCookie(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null && query.contains("clear=1")) {
            ex.getResponseHeaders().add("Set-Cookie", "visits=; Max-Age=0; Path=/");
            ex.getResponseHeaders().add("Set-Cookie", "colour=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/site/");
            html(ex, 200, "Cookies deleted", "<p>The cookies visits and colour were deleted.</p>"
                    + "<p><a href=\"cookies\">Show the cookies received</a> | <a href=\"/site/\">Index</a></p>");
            return;
        }
        int visits = 0;
        for (String[] c : received(ex)) {
            if (c[0].equals("visits")) {
                try {
                    visits = Integer.parseInt(c[1]);
                } catch (NumberFormatException e) {
                }
            }
        }
        visits++;
        ex.getResponseHeaders().add("Set-Cookie", "visits=" + visits + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", "colour=green; Path=/site/; Max-Age=3600");
        html(ex, 200, "Cookie set", "<p>This page set the cookies <b>visits=" + visits + "</b> (path /) and <b>colour=green</b>"
                + " (path /site/, one hour).</p><p><a href=\"cookies\">Show the cookies received</a> | "
                + "<a href=\"setcookie\">Set again (visits + 1)</a> | <a href=\"setcookie?clear=1\">Delete them</a> | "
                + "<a href=\"/site/\">Index</a></p>");
    }

    private static void cookies(HttpExchange ex) throws IOException {
        List<String[]> list = received(ex);
        StringBuilder b = new StringBuilder();
        b.append("<p>Cookie header: ").append(esc(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")))).append("</p>\n");
        b.append("<p>").append(list.size()).append(" cookies received:</p>\n<ul>\n");
        for (String[] c : list) b.append("<li>").append(esc(c[0])).append(" = ").append(esc(c[1])).append("</li>\n");
        b.append("</ul>\n<p><a href=\"setcookie\">Set cookies</a> | <a href=\"/site/\">Index</a></p>");
        html(ex, 200, "Cookies received", b.toString());
    }

    private static List<String[]> received(HttpExchange ex) {
        List<String[]> out = new ArrayList<String[]>();
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return out;
        for (String h : headers) {
            // Cookie pairs are split on ';' and then on the first '='; quoted values keep their
            // quotes, and pieces with no '=' are dropped.
            for (String part : h.split(";")) {
                int eq = part.indexOf('=');
                if (eq == -1) continue;
                out.add(new String[] {part.substring(0, eq).trim(), part.substring(eq + 1).trim()});
            }
        }
        return out;
    }

    private static byte[] picture() {
        BufferedImage img = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x3366CC));
        g.fillRect(0, 0, 48, 32);
        g.setColor(new Color(0xFFCC00));
        g.fillOval(8, 4, 24, 24);
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, 47, 31);
        g.dispose();
        return Pages.png(img);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
