/*
 * Stand-in for the pages the gateway makes itself, all in the browser's page stream: the error
 * page, plain text, a picture, the download page of a file, the answers of the u: commands and
 * the start page (with the icons of the server data, Gateway.serverData).
 * Host code (Java 8), not phone code.
 */
package gateway;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Pages {
    /** Width a picture is fitted to (the default MicroEmulator screen, less the margins). */
    static final int SCREEN_WIDTH = 172;
    private static final int MAX_SIDE = 2048;
    /** The largest side of a small picture (the image setting "only small ones"). */
    private static final int SMALL = 64;

    private Pages() {
    }

    /** A page with a title, a heading and lines of text; a line "-> text|url" is a link. */
    static PageWriter message(String title, String heading, String... lines) {
        PageWriter w = new PageWriter();
        w.title(title);
        heading(w, heading);
        for (String line : lines) {
            if (line == null) continue;
            if (line.startsWith("-> ")) {
                int bar = line.lastIndexOf('|');
                w.link(line.substring(3, bar), line.substring(bar + 1));
            } else {
                w.text(line);
            }
            w.newLine();
        }
        return w;
    }

    static void heading(PageWriter w, String text) {
        w.size = PageWriter.LARGE;
        w.style = PageWriter.BOLD;
        w.text(text);
        w.size = PageWriter.MEDIUM;
        w.style = 0;
        w.paragraph();
    }

    /** The error page: what failed, the address (a link to try again) and a way back. */
    static PageWriter error(String url, String problem) {
        return message("Error", "Page not available", problem, "",
                url != null && url.length() > 0 ? "-> " + url + "|" + url : null, "", "-> Back|ext:back");
    }

    /**
     * The start page (the server's lp_navi page, the first tab of the browser's start page): the
     * search bar, a control of subtype -120 named "keyword" whose initialText is the bar's text
     * (DocumentPainter draws it as a bar and opens the browser's search form with it), the test
     * site and the browser's help.
     */
    static PageWriter startPage(String self) {
        PageWriter w = new PageWriter();
        w.input(-1, "keyword", "Search", -120, 1, 0, false);
        w.newLine();
        w.link("Test site", self + "/site/");
        w.newLine();
        w.link("Help", "ext:lp:lp_help");
        return w;
    }

    /** A 16x16 PNG icon in the colour: a square (a tab of the start page) or a magnifier (a search engine). */
    static byte[] icon(int rgb, boolean magnifier) {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(rgb));
        if (magnifier) {
            g.setStroke(new java.awt.BasicStroke(2));
            g.drawOval(2, 2, 8, 8);
            g.drawLine(10, 10, 14, 14);
        } else {
            g.fillRect(1, 1, 14, 14);
        }
        g.dispose();
        return png(img);
    }

    /** The picture as PNG bytes. */
    static byte[] png(BufferedImage img) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    /** A plain text answer, line by line (wrapped). */
    static PageWriter text(String url, String text) {
        PageWriter w = new PageWriter();
        w.title(fileName(url));
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        for (int i = 0; i < lines.length && !w.isFull(); i++) {
            w.text(lines[i].replace("\t", "    "));
            w.newLine();
        }
        if (w.isFull()) w.cut("[the rest of the text is cut]");
        return w;
    }

    /**
     * A picture on a page of its own. zoom (u:zi): 1, 3 or 5 = 100, 300 or 500 % of the picture
     * fitted to the screen width, 999 = its own size, 99 = the screen width; 0 = fitted (opened as
     * a page). The picture is sent as PNG bytes in the page's image table; it links to itself.
     */
    static PageWriter image(String url, byte[] bytes, int zoom) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
        if (src == null) throw new IOException("picture format not supported");
        int w0 = src.getWidth();
        int h0 = src.getHeight();
        double fitted = Math.min(1.0, (double) SCREEN_WIDTH / w0);
        double scale;
        if (zoom == 999) scale = 1.0;
        else if (zoom == 99) scale = (double) SCREEN_WIDTH / w0;
        else if (zoom == 3 || zoom == 5) scale = fitted * zoom;
        else scale = fitted;
        BufferedImage out = scale(src, scale);
        int w = out.getWidth();
        int h = out.getHeight();
        byte[] shown = png(out);

        PageWriter p = new PageWriter();
        String name = fileName(url);
        p.title(name);
        p.size = PageWriter.SMALL;
        p.text(name + " (" + w0 + "\u00D7" + h0 + (w != w0 ? ", shown " + w + "\u00D7" + h : "") + ")");
        p.size = PageWriter.MEDIUM;
        p.newLine();
        p.image(url, name, shown, w, h, url);
        return p;
    }

    /** src scaled (at most MAX_SIDE a side). */
    private static BufferedImage scale(BufferedImage src, double scale) {
        int w0 = src.getWidth();
        int h0 = src.getHeight();
        scale = Math.min(scale, Math.min((double) MAX_SIDE / w0, (double) MAX_SIDE / h0));
        int w = Math.max(1, (int) Math.round(w0 * scale));
        int h = Math.max(1, (int) Math.round(h0 * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /**
     * A picture of a page (Html): PNG fitted to the screen width, as image shows it; null when it
     * cannot be read, or with small (the setting "only small ones") when a side is over SMALL.
     */
    static byte[] picture(byte[] bytes, boolean small) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
        if (src == null || small && (src.getWidth() > SMALL || src.getHeight() > SMALL)) return null;
        return png(scale(src, Math.min(1.0, (double) SCREEN_WIDTH / src.getWidth())));
    }

    /**
     * The download page of a file: its name, type and size and the link that opens the browser's
     * download choices (ext:uc_dw:<url>|<file name>||<page>, which the browser turns into the link
     * record {url, page, "", file name, "", ""}); url is the gateway's /dl/ address of the file.
     */
    static PageWriter download(String fileUrl, String name, String type, long size, String dlUrl, String referer) {
        PageWriter w = new PageWriter();
        w.title(name);
        heading(w, "File");
        w.text("Name: " + name);
        w.newLine();
        if (type != null && type.length() > 0) {
            w.text("Type: " + type);
            w.newLine();
        }
        if (size >= 0) {
            w.text("Size: " + size + " bytes");
            w.newLine();
        }
        w.size = PageWriter.SMALL;
        w.text(fileUrl);
        w.size = PageWriter.MEDIUM;
        w.paragraph();
        // "Размер загрузки" (bs_down_size: 100K, 300K, 600K, 1M): a larger file is not relayed
        int max = new int[] {100, 300, 600, 1024}[Math.max(0, Math.min(3, Gateway.setting("bs_down_size", 1)))] << 10;
        if (size > max) {
            w.text("The file is larger than the download size set in the browser (" + (max >> 10) + "K).");
        } else {
            w.link("Download", "ext:uc_dw:" + dlUrl + "|" + name + "||" + (referer == null ? "" : referer.replace('|', ' ')));
        }
        w.newLine();
        w.link("Back", "ext:back");
        return w;
    }

    /** The last path segment of a URL (without query), or the host. */
    static String fileName(String url) {
        String s = Html.stripFragment(url);
        int q = s.indexOf('?');
        if (q != -1) s = s.substring(0, q);
        int k = s.lastIndexOf('/');
        String name = k == -1 ? s : s.substring(k + 1);
        if (name.length() == 0) {
            int h = s.indexOf("://");
            name = h == -1 ? s : s.substring(h + 3);
            if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
        }
        try {
            name = java.net.URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
        }
        return name;
    }

    // ── text decoding ───────────────────────────────────────────────────────

    private static final Pattern META_CHARSET =
            Pattern.compile("<meta[^>]*charset\\s*=\\s*[\"']?\\s*([A-Za-z0-9_.:-]+)", Pattern.CASE_INSENSITIVE);

    /** {text, charset}: the charset of the header, else of a meta tag (HTML), else UTF-8 if valid, else windows-1252. */
    static String[] decode(byte[] b, String headerCharset, boolean html) {
        if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
            return new String[] {new String(b, 3, b.length - 3, StandardCharsets.UTF_8), "UTF-8"};
        }
        String cs = supported(headerCharset);
        if (cs == null && html) {
            String head = new String(b, 0, Math.min(b.length, 4096), StandardCharsets.ISO_8859_1);
            Matcher m = META_CHARSET.matcher(head);
            if (m.find()) cs = supported(m.group(1));
        }
        if (cs == null) {
            try {
                String s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
                return new String[] {s, "UTF-8"};
            } catch (CharacterCodingException e) {
                cs = "windows-1252";
            }
        }
        return new String[] {new String(b, Charset.forName(cs)), cs};
    }

    static String supported(String cs) {
        if (cs == null) return null;
        try {
            return Charset.isSupported(cs) ? Charset.forName(cs).name() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static boolean isMarkup(String type, byte[] body) {
        if (type.contains("html") || type.contains("wml") || type.equals("application/xml") || type.equals("text/xml")) return true;
        if (type.length() > 0) return false;
        // no type: a body starting with '<' is taken as markup
        for (int i = 0; i < Math.min(body.length, 512); i++) {
            if (!Character.isWhitespace(body[i])) return body[i] == '<';
        }
        return false;
    }

    static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
