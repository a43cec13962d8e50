/*
 * Stand-in for the gateway's markup converter: turns an HTML (or WML/XHTML) answer into the
 * browser's page stream through PageWriter. Host code (Java 8), not phone code. It is a small
 * tolerant tag scanner, not a full HTML parser: it keeps the title, the text (whitespace
 * collapsed, <pre> kept), links (absolute URLs), line breaks, paragraphs, headings, lists, table
 * rows, rules, centring, bold, italic and struck-through text (the browser has no underline),
 * images (the absolute image URL as the image name, with the picture bytes the gateway fetched,
 * or none, and then the browser shows the alt box; an image outside a link links to itself) and
 * the forms with their fields. Scripts, styles and the head
 * are dropped.
 */
package gateway;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

final class Html {
    private final String src;
    private int pos;
    private final PageWriter w = new PageWriter();
    private String base;
    private final String charset;
    /** The picture bytes of an image URL (null: none), or null when the page gets no pictures. */
    private final Function<String, byte[]> pictures;

    // inline state
    private final StringBuilder buf = new StringBuilder();
    private boolean spaceBefore = true;
    private String link;
    private int bold, italic, strike, small, big, pre;
    private int heading;
    private final List<Object[]> aligns = new ArrayList<Object[]>(); // {tag, Integer align}
    private final List<int[]> lists = new ArrayList<int[]>(); // {ordered 0/1, counter}
    private boolean firstCell;
    /** The element count right after a list bullet: a block inside the item starts on its line. */
    private int bulletAt = -1;
    private int skipDepth; // inside script/style/head...
    private String skipTag;

    // forms
    private int form = -1;
    private List<String[]> options;
    private String[] selectInfo; // name, multiple, disabled
    private StringBuilder optionText;
    private String[] optionInfo; // value, selected
    private StringBuilder buttonText;
    private String[] buttonInfo; // name, value, type

    /** Tags that end a <button> left open. */
    private static final java.util.Set<String> BLOCKS = new java.util.HashSet<String>(java.util.Arrays.asList(
            "p", "div", "form", "table", "tr", "td", "ul", "ol", "li", "h1", "h2", "h3", "h4", "h5", "h6", "input",
            "select", "textarea", "button", "hr", "br"));

    private Html(String src, String pageUrl, String charset, Function<String, byte[]> pictures) {
        this.src = src;
        this.base = pageUrl;
        this.charset = charset;
        this.pictures = pictures;
    }

    /** Converts a page; pageUrl resolves relative links, charset is given to the forms, pictures gives the images' bytes. */
    static PageWriter convert(String html, String pageUrl, String charset, Function<String, byte[]> pictures) {
        Html h = new Html(html, pageUrl, charset, pictures);
        h.run();
        return h.w;
    }

    // ── scanner ─────────────────────────────────────────────────────────────

    private void run() {
        String s = this.src;
        int n = s.length();
        while (this.pos < n && !this.w.isFull()) {
            int lt = s.indexOf('<', this.pos);
            if (lt == -1) {
                chars(s.substring(this.pos));
                break;
            }
            if (lt > this.pos) chars(s.substring(this.pos, lt));
            this.pos = lt;
            if (s.startsWith("<!--", lt)) {
                int end = s.indexOf("-->", lt + 4);
                this.pos = end == -1 ? n : end + 3;
            } else if (s.startsWith("<![CDATA[", lt)) {
                int end = s.indexOf("]]>", lt + 9);
                chars(s.substring(lt + 9, end == -1 ? n : end));
                this.pos = end == -1 ? n : end + 3;
            } else if (lt + 1 < n && (s.charAt(lt + 1) == '!' || s.charAt(lt + 1) == '?')) {
                int end = s.indexOf('>', lt);
                this.pos = end == -1 ? n : end + 1;
            } else if (lt + 1 < n && s.charAt(lt + 1) == '/' && lt + 2 < n && Character.isLetter(s.charAt(lt + 2))) {
                int end = s.indexOf('>', lt);
                String name = tagName(s, lt + 2, end == -1 ? n : end);
                this.pos = end == -1 ? n : end + 1;
                endTag(name);
            } else if (lt + 1 < n && Character.isLetter(s.charAt(lt + 1))) {
                tag();
            } else {
                chars("<");
                this.pos = lt + 1;
            }
        }
        endButton();
        endSelect();
        flush();
        if (this.w.isFull()) this.w.cut("[the rest of the page is cut]");
    }

    private static String tagName(String s, int from, int to) {
        int i = from;
        while (i < to && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == ':' || s.charAt(i) == '-')) i++;
        return s.substring(from, i).toLowerCase(Locale.ROOT);
    }

    /** Reads a start tag at pos with its attributes. */
    private void tag() {
        String s = this.src;
        int n = s.length();
        int i = this.pos + 1;
        String name = tagName(s, i, n);
        i += name.length();
        Map<String, String> attrs = new HashMap<String, String>();
        while (i < n) {
            char c = s.charAt(i);
            if (c == '>') {
                i++;
                break;
            }
            if (c == '/' && i + 1 < n && s.charAt(i + 1) == '>') {
                attrs.put("/", "");
                i += 2;
                break;
            }
            if (Character.isWhitespace(c) || c == '/') {
                i++;
                continue;
            }
            int a = i;
            while (i < n && !Character.isWhitespace(s.charAt(i)) && "=>/".indexOf(s.charAt(i)) == -1) i++;
            if (i == a) {
                i++;
                continue;
            }
            String an = s.substring(a, i).toLowerCase(Locale.ROOT);
            while (i < n && Character.isWhitespace(s.charAt(i))) i++;
            String av = "";
            if (i < n && s.charAt(i) == '=') {
                i++;
                while (i < n && Character.isWhitespace(s.charAt(i))) i++;
                if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
                    char q = s.charAt(i);
                    int end = s.indexOf(q, i + 1);
                    if (end == -1) end = n;
                    av = s.substring(i + 1, end);
                    i = Math.min(n, end + 1);
                } else {
                    int v = i;
                    while (i < n && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '>') i++;
                    av = s.substring(v, i);
                }
            }
            if (!attrs.containsKey(an)) attrs.put(an, Entities.decode(av));
        }
        this.pos = i;
        // raw text elements: their content is not markup
        if (name.equals("script") || name.equals("style") || name.equals("textarea") || name.equals("title")
                || name.equals("xmp") || name.equals("plaintext")) {
            int end = indexOfIgnoreCase(s, "</" + name, this.pos);
            String raw = s.substring(this.pos, end == -1 ? n : end);
            int close = end == -1 ? n : s.indexOf('>', end);
            this.pos = close == -1 ? n : close + 1;
            rawElement(name, attrs, raw);
            return;
        }
        startTag(name, attrs);
    }

    private static int indexOfIgnoreCase(String s, String what, int from) {
        int n = s.length() - what.length();
        for (int i = from; i <= n; i++) {
            if (s.regionMatches(true, i, what, 0, what.length())) return i;
        }
        return -1;
    }

    // ── text ────────────────────────────────────────────────────────────────

    private void chars(String raw) {
        if (this.skipDepth > 0) return;
        String t = Entities.decode(raw);
        if (this.optionText != null) {
            this.optionText.append(t);
            return;
        }
        if (this.buttonText != null) {
            this.buttonText.append(t);
            return;
        }
        if (this.selectInfo != null) return;
        if (this.pre > 0) {
            t = t.replace("\r\n", "\n").replace('\r', '\n').replace("\t", "    ").replace('\u00A0', ' ');
            this.buf.append(t);
            this.spaceBefore = t.length() > 0 ? t.charAt(t.length() - 1) == '\n' : this.spaceBefore;
            return;
        }
        StringBuilder out = new StringBuilder(t.length());
        boolean space = this.spaceBefore || this.buf.length() == 0 && this.w.atLineStart();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
                if (!space) out.append(' ');
                space = true;
            } else {
                out.append(c == '\u00A0' ? ' ' : c == '\u00AD' ? '\u0000' : c);
                space = false;
            }
        }
        String o = out.toString().replace("\u0000", "");
        if (o.length() == 0) return;
        this.buf.append(o);
        this.spaceBefore = space;
    }

    /** Writes the buffered text in the current style (a link run inside a link). */
    private void flush() {
        if (this.buf.length() == 0) return;
        String t = this.buf.toString();
        this.buf.setLength(0);
        applyStyle();
        if (this.link != null) {
            this.w.link(t, this.link);
        } else {
            this.w.text(t);
        }
    }

    private void applyStyle() {
        PageWriter w = this.w;
        w.size = this.heading > 0 ? (this.heading <= 2 ? PageWriter.LARGE : PageWriter.MEDIUM)
                : this.big > 0 ? PageWriter.LARGE : this.small > 0 ? PageWriter.SMALL : PageWriter.MEDIUM;
        w.style = (this.bold > 0 || this.heading > 0 ? PageWriter.BOLD : 0) | (this.italic > 0 ? PageWriter.ITALIC : 0);
        w.strike = this.strike > 0;
        w.noWrap = this.pre > 0;
        Object[] top = this.aligns.isEmpty() ? null : this.aligns.get(this.aligns.size() - 1);
        w.align = top == null ? 0 : ((Integer) top[1]).intValue();
    }

    /** Line-level break: ends the line. */
    private void endLine() {
        flush();
        if (this.w.count() == this.bulletAt) return;
        this.w.endLine();
        this.spaceBefore = true;
    }

    private void paragraph() {
        flush();
        if (this.w.count() == this.bulletAt) return;
        this.w.paragraph();
        this.spaceBefore = true;
    }

    // ── tags ────────────────────────────────────────────────────────────────

    private void rawElement(String name, Map<String, String> attrs, String raw) {
        if (name.equals("title")) {
            if (this.w.title().length() == 0) this.w.title(collapse(Entities.decode(raw)).trim());
        } else if (name.equals("textarea")) {
            if (this.skipDepth > 0) return;
            flush();
            String v = Entities.decode(raw);
            if (v.startsWith("\r\n")) v = v.substring(2); else if (v.startsWith("\n")) v = v.substring(1);
            int rows = parseInt(attrs.get("rows"), 3);
            this.w.input(this.form, attrs.get("name"), v, 18, Math.max(1, Math.min(rows, 6)), parseInt(attrs.get("maxlength"), 0),
                    attrs.containsKey("disabled"));
            this.spaceBefore = false;
        } else if (name.equals("xmp") || name.equals("plaintext")) {
            if (this.skipDepth > 0) return;
            endLine();
            this.pre++;
            chars(raw.replace("&", "&amp;"));
            flush();
            this.pre--;
            endLine();
        }
        // script and style: dropped
    }

    private void startTag(String name, Map<String, String> a) {
        if (this.skipDepth > 0) {
            if (name.equals(this.skipTag) && !a.containsKey("/")) this.skipDepth++;
            if (!"head".equals(this.skipTag)) return;
            // the head ends at the body even without </head>; its meta and base count
            if (name.equals("body")) {
                this.skipDepth = 0;
                this.skipTag = null;
            } else if (!name.equals("meta") && !name.equals("base")) {
                return;
            }
        }
        if (name.equals("head") || name.equals("svg") || name.equals("math") || name.equals("template")
                || name.equals("object") || name.equals("applet") || name.equals("audio") || name.equals("video")
                || name.equals("canvas") || name.equals("map") || name.equals("datalist")) {
            if (!a.containsKey("/")) {
                this.skipTag = name;
                this.skipDepth = 1;
            }
            return;
        }
        // a select or button left open ends at the next tag that cannot be inside it
        if (this.selectInfo != null && !name.equals("option") && !name.equals("optgroup")) endSelect();
        if (this.buttonText != null) {
            if (!BLOCKS.contains(name)) {
                if (name.equals("img")) image(a);
                return;
            }
            endButton();
        }

        switch (name) {
            case "base":
                if (a.get("href") != null) this.base = resolve(a.get("href"));
                break;
            case "meta":
                meta(a);
                break;
            case "br":
                flush();
                this.w.newLine();
                this.spaceBefore = true;
                break;
            case "p":
                closeAlign("p");
                paragraph();
                pushAlign("p", a);
                break;
            case "div": case "center": case "section": case "article": case "header": case "footer": case "nav":
            case "main": case "aside": case "figure": case "figcaption": case "address": case "fieldset":
            case "legend": case "details": case "summary": case "card":
                closeAlign("p");
                endLine();
                pushAlign(name, a);
                if (name.equals("card") && a.get("title") != null) {
                    this.heading++;
                    this.buf.append(a.get("title"));
                    flush();
                    this.heading--;
                    endLine();
                }
                break;
            case "blockquote":
                closeAlign("p");
                paragraph();
                break;
            case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":
                closeAlign("p");
                paragraph();
                pushAlign(name, a);
                this.heading = name.charAt(1) - '0';
                break;
            case "pre": case "listing":
                closeAlign("p");
                paragraph();
                this.pre++;
                if (this.pos < this.src.length() && this.src.charAt(this.pos) == '\n') this.pos++;
                else if (this.src.startsWith("\r\n", this.pos)) this.pos += 2;
                break;
            case "hr":
                closeAlign("p");
                flush();
                this.w.rule();
                this.spaceBefore = true;
                break;
            case "ul": case "ol": case "dir": case "menu":
                closeAlign("p");
                endLine();
                this.lists.add(new int[] {name.equals("ol") ? 1 : 0, parseInt(a.get("start"), 1)});
                break;
            case "li": {
                endLine();
                int[] l = this.lists.isEmpty() ? new int[] {0, 1} : this.lists.get(this.lists.size() - 1);
                StringBuilder b = new StringBuilder();
                for (int i = 1; i < this.lists.size(); i++) b.append("  ");
                b.append(l[0] == 1 ? (l[1]++) + ". " : "\u2022 ");
                this.buf.append(b);
                flush();
                this.bulletAt = this.w.count();
                this.spaceBefore = true;
                break;
            }
            case "dl":
                closeAlign("p");
                endLine();
                break;
            case "dt":
                endLine();
                break;
            case "dd":
                endLine();
                this.buf.append("  ");
                flush();
                this.bulletAt = this.w.count();
                this.spaceBefore = true;
                break;
            case "table":
                closeAlign("p");
                endLine();
                break;
            case "tr":
                endLine();
                this.firstCell = true;
                break;
            case "td": case "th":
                if (!this.firstCell) cellGap();
                this.firstCell = false;
                if (name.equals("th")) {
                    flush();
                    this.bold++;
                }
                break;
            case "caption":
                endLine();
                break;
            case "b": case "strong":
                flush();
                this.bold++;
                break;
            case "i": case "em": case "cite": case "var": case "dfn":
                flush();
                this.italic++;
                break;
            case "s": case "strike": case "del":
                flush();
                this.strike++;
                break;
            case "small":
                flush();
                this.small++;
                break;
            case "big":
                flush();
                this.big++;
                break;
            case "a": case "anchor": {
                flush();
                String href = a.get("href");
                this.link = usableLink(href);
                break;
            }
            case "go":
                // WML: <anchor><go href="..."/>text</anchor>
                if (a.get("href") != null) {
                    flush();
                    this.link = usableLink(a.get("href"));
                }
                break;
            case "img":
                image(a);
                break;
            case "frame": case "iframe": case "embed": {
                String src = a.get("src");
                if (src != null && usableLink(src) != null) {
                    endLine();
                    String old = this.link;
                    this.link = usableLink(src);
                    this.buf.append("[" + (name.equals("embed") ? "object" : "frame") + ": " + shortName(src) + "]");
                    flush();
                    this.link = old;
                    endLine();
                }
                break;
            }
            case "form":
                closeAlign("p");
                endLine();
                startForm(a);
                break;
            case "input":
                input(a);
                break;
            case "select":
                flush();
                this.selectInfo = new String[] {a.get("name"), a.containsKey("multiple") ? "1" : "0",
                    a.containsKey("disabled") ? "1" : "0"};
                this.options = new ArrayList<String[]>();
                break;
            case "option":
                if (this.selectInfo == null) break;
                endOption();
                this.optionText = new StringBuilder();
                this.optionInfo = new String[] {a.get("value"), a.containsKey("selected") ? "1" : "0",
                    a.get("label")};
                break;
            case "button":
                flush();
                this.buttonText = new StringBuilder();
                this.buttonInfo = new String[] {a.get("name"), a.get("value"),
                    a.get("type") == null ? "submit" : a.get("type").toLowerCase(Locale.ROOT)};
                break;
            default:
                break;
        }
    }

    private void endTag(String name) {
        if (this.skipDepth > 0) {
            if (name.equals(this.skipTag) && --this.skipDepth == 0) this.skipTag = null;
            return;
        }
        switch (name) {
            case "p":
                closeAlign("p");
                paragraph();
                break;
            case "div": case "center": case "section": case "article": case "header": case "footer": case "nav":
            case "main": case "aside": case "figure": case "figcaption": case "address": case "fieldset":
            case "legend": case "details": case "summary": case "card":
                closeAlign("p");
                endLine();
                closeAlign(name);
                break;
            case "blockquote":
                paragraph();
                break;
            case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":
                flush();
                this.heading = 0;
                endLine();
                closeAlign(name);
                break;
            case "pre": case "listing":
                flush();
                if (this.pre > 0) this.pre--;
                paragraph();
                break;
            case "ul": case "ol": case "dir": case "menu":
                endLine();
                if (!this.lists.isEmpty()) this.lists.remove(this.lists.size() - 1);
                if (this.lists.isEmpty()) paragraph();
                break;
            case "li": case "dt": case "dd": case "tr": case "caption":
                endLine();
                break;
            case "dl": case "table":
                paragraph();
                break;
            case "th":
                flush();
                if (this.bold > 0) this.bold--;
                break;
            case "b": case "strong":
                flush();
                if (this.bold > 0) this.bold--;
                break;
            case "i": case "em": case "cite": case "var": case "dfn":
                flush();
                if (this.italic > 0) this.italic--;
                break;
            case "s": case "strike": case "del":
                flush();
                if (this.strike > 0) this.strike--;
                break;
            case "small":
                flush();
                if (this.small > 0) this.small--;
                break;
            case "big":
                flush();
                if (this.big > 0) this.big--;
                break;
            case "a": case "anchor":
                flush();
                this.link = null;
                break;
            case "form":
                endButton();
                endSelect();
                endLine();
                this.form = -1;
                break;
            case "option":
                endOption();
                break;
            case "select":
                endSelect();
                break;
            case "button":
                endButton();
                break;
            default:
                break;
        }
    }

    private void cellGap() {
        if (this.buf.length() > 0 || !this.w.atLineStart()) {
            if (!this.spaceBefore) this.buf.append(' ');
            this.buf.append(' ');
            this.spaceBefore = true;
        }
    }

    private void pushAlign(String tag, Map<String, String> a) {
        int al = -1;
        String v = a.get("align");
        String style = a.get("style");
        if (tag.equals("center")) al = 1;
        if (v == null && style != null) {
            String st = style.toLowerCase(Locale.ROOT).replace(" ", "");
            int k = st.indexOf("text-align:");
            if (k != -1) v = st.substring(k + 11);
        }
        if (v != null) {
            v = v.toLowerCase(Locale.ROOT);
            if (v.startsWith("center") || v.startsWith("middle")) al = 1;
            else if (v.startsWith("right")) al = 2;
            else if (v.startsWith("left")) al = 0;
        }
        if (al >= 0) this.aligns.add(new Object[] {tag, Integer.valueOf(al)});
    }

    private void closeAlign(String tag) {
        for (int i = this.aligns.size() - 1; i >= 0; i--) {
            if (tag.equals(this.aligns.get(i)[0])) {
                flush();
                while (this.aligns.size() > i) this.aligns.remove(this.aligns.size() - 1);
                return;
            }
        }
    }

    private void meta(Map<String, String> a) {
        String eq = a.get("http-equiv");
        if (eq == null || !eq.equalsIgnoreCase("refresh")) return;
        String c = a.get("content");
        if (c == null) return;
        int k = c.toLowerCase(Locale.ROOT).indexOf("url=");
        if (k == -1) return;
        String target = c.substring(k + 4).trim();
        if (target.startsWith("'") || target.startsWith("\"")) target = target.substring(1, Math.max(1, target.length() - 1));
        String url = usableLink(target);
        if (url == null) return;
        endLine();
        this.buf.append("\u2192 " + shortName(url));
        String old = this.link;
        this.link = url;
        flush();
        this.link = old;
        endLine();
    }

    private void image(Map<String, String> a) {
        String src = a.get("src");
        String alt = a.get("alt");
        if (alt == null) alt = a.get("title");
        if (this.buttonText != null) {
            if (alt != null) this.buttonText.append(alt);
            return;
        }
        if (src == null || src.length() == 0) {
            if (alt != null && alt.length() > 0) chars(alt);
            return;
        }
        String url = resolve(src);
        if (alt == null || alt.trim().length() == 0) alt = "[img]";
        flush();
        applyStyle();
        // an image outside a link links to itself, so that it can be opened and zoomed
        this.w.image(url, alt.trim(), this.pictures == null ? null : this.pictures.apply(url), 0, 0,
                this.link != null ? this.link : url);
        this.spaceBefore = false;
    }

    // ── forms ───────────────────────────────────────────────────────────────

    private void startForm(Map<String, String> a) {
        String action = a.get("action");
        String act = action == null || action.trim().length() == 0 ? stripFragment(this.base) : resolve(action.trim());
        String method = a.get("method");
        boolean post = method != null && method.trim().equalsIgnoreCase("post");
        String enctype = a.get("enctype");
        String cs = a.get("accept-charset");
        if (cs == null || cs.trim().length() == 0) cs = this.charset;
        this.form = this.w.form(act, enctype == null ? "" : enctype.trim(), cs == null ? "" : cs.trim(), post);
    }

    private void input(Map<String, String> a) {
        String type = a.get("type") == null ? "text" : a.get("type").trim().toLowerCase(Locale.ROOT);
        String name = a.get("name");
        String value = a.get("value");
        boolean disabled = a.containsKey("disabled");
        if (type.equals("hidden")) {
            this.w.hidden(this.form, name, value);
            return;
        }
        flush();
        applyStyle();
        switch (type) {
            case "checkbox": case "radio":
                this.w.check(this.form, name, value, type.equals("radio"), a.containsKey("checked"), disabled);
                break;
            case "submit": case "image":
                String label = value != null ? value : a.get("alt") != null ? a.get("alt") : "Submit";
                this.w.button(this.form, name, label, value != null ? value : label, 4, false);
                break;
            case "reset":
                this.w.button(this.form, name, value != null ? value : "Reset", value, 5, false);
                break;
            case "button":
                this.w.button(this.form, name, value != null ? value : "Button", value, 4, true);
                break;
            case "file":
                this.w.file(this.form, name);
                break;
            case "password":
                this.w.input(this.form, name, value, 1, 1, parseInt(a.get("maxlength"), 0), disabled);
                break;
            default:
                this.w.input(this.form, name, value, 0, 1, parseInt(a.get("maxlength"), 0), disabled);
                break;
        }
        this.spaceBefore = false;
    }

    private void endOption() {
        if (this.optionText == null) return;
        String text = collapse(this.optionText.toString()).trim();
        String[] info = this.optionInfo;
        String label = info[2] != null ? info[2] : text;
        this.options.add(new String[] {label, info[1], info[0] != null ? info[0] : text});
        this.optionText = null;
        this.optionInfo = null;
    }

    private void endSelect() {
        if (this.selectInfo == null) return;
        endOption();
        applyStyle();
        this.w.select(this.form, this.selectInfo[0], this.options, "1".equals(this.selectInfo[1]),
                "1".equals(this.selectInfo[2]));
        this.selectInfo = null;
        this.options = null;
        this.spaceBefore = false;
    }

    private void endButton() {
        if (this.buttonText == null) return;
        String label = collapse(this.buttonText.toString()).trim();
        String[] info = this.buttonInfo;
        this.buttonText = null;
        this.buttonInfo = null;
        if (label.length() == 0) label = info[1] != null ? info[1] : "Submit";
        applyStyle();
        if (info[2].equals("reset")) {
            this.w.button(this.form, info[0], label, info[1], 5, false);
        } else {
            this.w.button(this.form, info[0], label, info[1], 4, info[2].equals("button"));
        }
        this.spaceBefore = false;
    }

    // ── URLs and helpers ────────────────────────────────────────────────────

    /** An absolute URL for an href, or null for script links and empty ones. */
    private String usableLink(String href) {
        if (href == null) return null;
        href = href.trim();
        if (href.length() == 0) return null;
        String lower = href.toLowerCase(Locale.ROOT);
        if (lower.startsWith("javascript:") || lower.startsWith("vbscript:") || lower.startsWith("data:")) return null;
        if (lower.startsWith("tel:") || lower.startsWith("sms:") || lower.startsWith("smsto:")
                || lower.startsWith("mailto:") || lower.startsWith("wtai:")) return href;
        return resolve(href);
    }

    String resolve(String href) {
        return resolve(this.base, href);
    }

    static String resolve(String base, String href) {
        try {
            String h = href.trim().replace(" ", "%20");
            URL u = base == null ? new URL(h) : new URL(new URL(base), h);
            return u.toString();
        } catch (Exception e) {
            return href;
        }
    }

    static String stripFragment(String url) {
        if (url == null) return "";
        int k = url.indexOf('#');
        return k == -1 ? url : url.substring(0, k);
    }

    private static String shortName(String url) {
        String s = stripFragment(url);
        int q = s.indexOf('?');
        if (q != -1) s = s.substring(0, q);
        if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        int k = s.lastIndexOf('/');
        String name = k == -1 ? s : s.substring(k + 1);
        return name.length() == 0 ? url : name;
    }

    private static String collapse(String s) {
        return s.replace('\u00A0', ' ').replaceAll("[ \\t\\r\\n\\f]+", " ");
    }

    private static int parseInt(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
