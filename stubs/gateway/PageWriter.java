/*
 * Stand-in for the gateway's page output: writes the browser's page stream (the one page format,
 * version 1, that app.ui.PageBuilder.toStream writes and app.ui.ArrayUtil.load reads; b2-page.md §1).
 * Host code (Java 8), not phone code. It keeps PageBuilder's conventions: text runs (kind 0), text
 * links (4/0) and image links (4/6) with link records in rawData, images (6/0), rules (27),
 * form records (rows of type 0) and form controls (kind 12, rows of type 12).
 *
 * Stream, big-endian: byte 0x50, byte 1, UTF title, int background, int font, byte displayMode,
 * int options, ushort n {UTF text}, ushort n {UTF image name, blob bytes}, ushort n {row},
 * ushort 0 groups, blob link records, blob element records, ushort n {byte kind, byte subkind,
 * int record offset, short ref, short width, short height, byte breaks before, byte align}.
 * blob = int length (-1 = null) + bytes; str = boolean present + UTF.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class PageWriter {
    /** Colours DocumentPainter replaces by the theme's text and link colours. */
    static final int TEXT = 0xA1FFFFFF;
    static final int LINK = 0xA2FFFFFF;
    static final int NO_COLOR = 0xBBFFFFFF;
    private static final int RULE = 0x999999;

    /** Font sizes of the font index (size * 4 + style). */
    static final int SMALL = 0;
    static final int MEDIUM = 1;
    static final int LARGE = 2;
    static final int BOLD = 1;
    static final int ITALIC = 2;

    /** The most elements a page gets; the rest is cut (DocumentPainter keeps shorts). */
    static final int MAX_ELEMENTS = 6000;

    /** One form control or form record (the fields of app.ui.Row the stream carries). */
    static final class Row {
        int type = 12;
        int subtype;
        int group = -1;
        byte[] name;
        String text;
        String label;
        byte[] initialText;
        boolean flag;
        List<String[]> options; // {label, "1"/"0" selected, value}
        byte[] selection;
        byte[] defaultValue;
        byte[] modes;
        byte[] attributes;
        int bits; // 1 disabled, 16 special (a button that does nothing)
        byte[] flags;
        List<byte[]> parts;
    }

    private final ByteArrayOutputStream dataBytes = new ByteArrayOutputStream(1024);
    private final DataOutputStream data = new DataOutputStream(dataBytes);
    private final ByteArrayOutputStream linkBytes = new ByteArrayOutputStream(256);
    private final DataOutputStream links = new DataOutputStream(linkBytes);
    private final List<String> texts = new ArrayList<String>();
    private final List<String> imageNames = new ArrayList<String>();
    private final List<byte[]> imageData = new ArrayList<byte[]>();
    private final List<Row> rows = new ArrayList<Row>();
    private final List<int[]> elements = new ArrayList<int[]>(); // kind, sub, offset, ref, w, h, breaks, align

    private String title = "";
    private int pendingBreaks;
    private boolean lineUsed;
    private boolean full;
    /** Index in texts of the last element when it is a plain text run, else -1. */
    private int lastPlain = -1;
    /** Text bytes written, against the page size the browser asked for (Gateway.pageLimit). */
    private int textBytes;

    /**
     * Current style: font size, bold/italic bits, line through (flag bit 1 of a text run, which
     * DocumentPainter draws through the middle of the text), no wrap, alignment (0 left, 1 centre,
     * 2 right).
     */
    int size = MEDIUM;
    int style;
    boolean strike;
    boolean noWrap;
    int align;

    void title(String t) {
        this.title = t == null ? "" : t;
    }

    String title() {
        return this.title;
    }

    /** True once MAX_ELEMENTS are written; later calls write nothing. */
    boolean isFull() {
        return this.full;
    }

    int count() {
        return this.elements.size();
    }

    // ── lines ───────────────────────────────────────────────────────────────

    /** A line break (one more each call). */
    void newLine() {
        this.pendingBreaks++;
        this.lineUsed = false;
    }

    /** Ends the current line, if it holds anything. */
    void endLine() {
        if (this.lineUsed) newLine();
    }

    /** Ends the current line and leaves one empty line before what follows (not at the top). */
    void paragraph() {
        if (this.elements.isEmpty()) return;
        if (this.lineUsed) newLine();
        if (this.pendingBreaks < 2) this.pendingBreaks = 2;
    }

    /** True at the start of a line (leading blanks are dropped there). */
    boolean atLineStart() {
        return !this.lineUsed;
    }

    // ── text, links, rules, images ──────────────────────────────────────────

    /** A text run in the current style; '\n' breaks the line. */
    void text(String s) {
        run(s, -1, TEXT);
    }

    /** A text link to url. */
    void link(String s, String url) {
        run(s, linkRecord(url), LINK);
    }

    private int linkRecord(String url) {
        int ptr = this.linkBytes.size();
        try {
            this.links.write(new byte[7]);
            this.links.writeByte(0);
            writeUtf(this.links, url == null ? "" : url);
            this.links.writeUTF("");
            this.links.writeShort(-1);
            this.links.writeShort(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return ptr;
    }

    private void run(String text, int ptr, int color) {
        if (text == null) return;
        int from = 0;
        while (true) {
            int nl = text.indexOf('\n', from);
            String part = nl == -1 ? text.substring(from) : text.substring(from, nl);
            // a blank between two runs goes to the end of the first, so that no line the browser
            // wraps starts with it
            if (part.startsWith(" ") && this.lastPlain != -1 && this.lineUsed && this.pendingBreaks == 0 && !this.noWrap) {
                String last = this.texts.get(this.lastPlain);
                if (!last.endsWith(" ")) this.texts.set(this.lastPlain, last + " ");
                part = part.substring(1);
            }
            // very long runs are cut into pieces (a UTF string holds at most 65535 bytes)
            while (part.length() > 0) {
                String piece = part.length() > 4000 ? part.substring(0, 4000) : part;
                part = part.substring(piece.length());
                int off = this.dataBytes.size();
                if (!element(ptr != -1 ? 4 : 0, 0, off, -1, 0, 0)) return;
                try {
                    if (ptr != -1) this.data.writeInt(ptr);
                    this.data.writeInt(color);
                    this.data.writeInt((this.noWrap ? 2 : 0) | (this.strike ? 1 : 0));
                    this.data.writeInt(font());
                    this.data.writeInt(this.texts.size());
                    this.data.writeInt(this.elements.size() - 1);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                this.texts.add(piece);
                this.textBytes += piece.getBytes(StandardCharsets.UTF_8).length;
                if (ptr == -1 && !this.noWrap) this.lastPlain = this.texts.size() - 1;
            }
            if (nl == -1) return;
            newLine();
            from = nl + 1;
        }
    }

    /** The font index: the size moved by the browser's font size (bs_font: 0 small, 1 medium, 2 large). */
    int font() {
        return Math.max(SMALL, Math.min(LARGE, this.size + Gateway.setting("bs_font", MEDIUM) - MEDIUM)) * 4 + (this.style & 3);
    }

    /** A horizontal rule on a line of its own. */
    void rule() {
        endLine();
        int off = this.dataBytes.size();
        if (!element(27, 0, off, 0, 0, 0)) return;
        try {
            this.data.writeInt(1);
            this.data.writeInt(1);
            this.data.writeInt(RULE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        this.lineUsed = false;
    }

    /**
     * An image. name is its reference (the absolute URL); bytes its picture or null (then the
     * browser shows the alt box); linkUrl, when given, makes it an image link (4/6). width and
     * height 0 let the browser size the box.
     */
    void image(String name, String alt, byte[] bytes, int width, int height, String linkUrl) {
        int ref = this.imageNames.size();
        int ptr = linkUrl != null ? linkRecord(linkUrl) : -1;
        int off = this.dataBytes.size();
        if (!element(ptr != -1 ? 4 : 6, ptr != -1 ? 6 : 0, off, 0, width, height)) return;
        this.imageNames.add(name == null ? "" : name);
        this.imageData.add(bytes);
        try {
            if (ptr != -1) this.data.writeInt(ptr);
            this.data.writeInt(ref);
            writeUtf(this.data, alt == null ? "" : alt);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ── forms ───────────────────────────────────────────────────────────────

    /** A form record (Row type 0): parts {action, enctype, charset}, flags {method 0 GET / 1 POST, 0, 0}. */
    int form(String action, String enctype, String charset, boolean post) {
        Row r = new Row();
        r.type = 0;
        r.parts = new ArrayList<byte[]>();
        r.parts.add(utf8(action));
        r.parts.add(utf8(enctype));
        r.parts.add(utf8(charset));
        r.flags = new byte[] {(byte) (post ? 1 : 0), 0, 0};
        this.rows.add(r);
        return this.rows.size() - 1;
    }

    /** A text field (subtype 0), password (1) or textarea (18) of lines lines. */
    void input(int form, String name, String value, int subtype, int lines, int maxLength, boolean disabled) {
        Row r = control(form, name, subtype);
        r.text = value == null ? "" : value;
        r.initialText = utf8(r.text);
        if (maxLength <= 0) maxLength = subtype == 18 ? 4096 : 1024;
        r.attributes = new byte[] {0, 0, (byte) (maxLength >> 8), (byte) maxLength, 0, 0, 0, 0};
        if (disabled) r.bits |= 1;
        add(r, 0, subtype == 18 ? lines : 1);
    }

    void hidden(int form, String name, String value) {
        Row r = control(form, name, 7);
        r.text = value == null ? "" : value;
        r.initialText = utf8(r.text);
        r.flags = new byte[] {0, 0, 0};
        add(r, 0, 0);
    }

    /** A file field (subtype 6): the browser fills it with the path chosen in its file picker. */
    void file(int form, String name) {
        Row r = control(form, name, 6);
        r.text = "";
        add(r, 0, 0);
    }

    /** A checkbox (subtype 2) or radio button (3); value null sends "on". */
    void check(int form, String name, String value, boolean radio, boolean checked, boolean disabled) {
        Row r = control(form, name, radio ? 3 : 2);
        r.initialText = value == null ? null : utf8(value);
        r.flag = checked;
        if (disabled) r.bits |= 1;
        add(r, 0, 0);
    }

    /**
     * A select: options {label, "1"/"0", value}; a single select without a chosen option takes the
     * first. The browser keeps a chosen index in a byte, so only the first 127 options are kept.
     */
    void select(int form, String name, List<String[]> options, boolean multiple, boolean disabled) {
        if (options.isEmpty()) return;
        if (options.size() > 127) options = new ArrayList<String[]>(options.subList(0, 127));
        Row r = control(form, name, 14);
        r.options = options;
        r.modes = new byte[] {(byte) (multiple ? 1 : 0)};
        if (multiple) {
            r.selection = new byte[options.size()];
            for (int i = 0; i < options.size(); i++) r.selection[i] = (byte) ("1".equals(options.get(i)[1]) ? 1 : 0);
        } else {
            int chosen = 0;
            for (int i = 0; i < options.size(); i++) {
                if ("1".equals(options.get(i)[1])) chosen = i;
            }
            r.selection = new byte[] {(byte) chosen};
        }
        r.defaultValue = r.selection.clone();
        if (disabled) r.bits |= 1;
        add(r, 0, 0);
    }

    /**
     * A push button: subtype 4 submit, 5 reset; label is shown, value sent with the name;
     * special = a button that does nothing (script buttons).
     */
    void button(int form, String name, String label, String value, int subtype, boolean special) {
        Row r = control(form, name, subtype);
        r.label = label;
        r.text = value != null ? value : label;
        if (special) r.bits |= 16;
        add(r, 0, 0);
    }

    private Row control(int form, String name, int subtype) {
        Row r = new Row();
        r.subtype = subtype;
        r.group = form;
        r.name = name == null || name.length() == 0 ? null : utf8(name);
        return r;
    }

    private void add(Row r, int width, int lines) {
        int off = this.dataBytes.size();
        if (!element(12, r.subtype, off, this.rows.size(), width, lines)) return;
        this.rows.add(r);
        this.dataBytes.write(0);
    }

    // ── elements and the stream ─────────────────────────────────────────────

    private boolean element(int kind, int sub, int offset, int ref, int width, int height) {
        if (this.full) return false;
        if (this.elements.size() >= MAX_ELEMENTS || this.textBytes > Gateway.pageLimit()) {
            this.full = true;
            return false;
        }
        this.elements.add(new int[] {kind, sub, offset, ref, width, height, Math.min(this.pendingBreaks, 127), this.align});
        this.lastPlain = -1;
        this.pendingBreaks = 0;
        this.lineUsed = true;
        return true;
    }

    /** A last text line after the page was cut at MAX_ELEMENTS or at the page size. */
    void cut(String note) {
        this.full = false;
        this.textBytes = 0;
        this.elements.remove(this.elements.size() - 1);
        endLine();
        newLine();
        this.size = MEDIUM;
        this.style = ITALIC;
        this.strike = this.noWrap = false;
        this.align = 0;
        text(note);
        this.full = true;
    }

    /** The page stream. */
    byte[] toBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(this.dataBytes.size() + 1024);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(0x50);
            out.writeByte(1);
            writeUtf(out, this.title);
            out.writeInt(NO_COLOR);
            out.writeInt(MEDIUM * 4);
            out.writeByte(0);
            out.writeInt(0);
            out.writeShort(this.texts.size());
            for (String t : this.texts) writeUtf(out, t);
            out.writeShort(this.imageNames.size());
            for (int i = 0; i < this.imageNames.size(); i++) {
                writeUtf(out, this.imageNames.get(i));
                writeBlob(out, this.imageData.get(i));
            }
            out.writeShort(this.rows.size());
            for (Row r : this.rows) writeRow(out, r);
            out.writeShort(0);
            writeBlob(out, this.linkBytes.toByteArray());
            writeBlob(out, this.dataBytes.toByteArray());
            out.writeShort(this.elements.size());
            for (int[] e : this.elements) {
                out.writeByte(e[0]);
                out.writeByte(e[1]);
                out.writeInt(e[2]);
                out.writeShort(e[3]);
                out.writeShort(e[4]);
                out.writeShort(e[5]);
                out.writeByte(e[6]);
                out.writeByte(e[7]);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The row fields in the order app.ui.ArrayUtil.readRow reads them. */
    private static void writeRow(DataOutputStream out, Row r) throws IOException {
        out.writeByte(r.type);
        out.writeByte(r.subtype);
        out.writeShort(r.group);
        out.writeInt(0);
        writeBlob(out, r.name);
        writeStr(out, r.text);
        writeStr(out, r.label);
        writeBlob(out, r.initialText);
        out.writeBoolean(r.flag);
        if (r.options == null) {
            out.writeShort(-1);
        } else {
            out.writeShort(r.options.size());
            for (String[] o : r.options) {
                writeStr(out, o[0]);
                out.writeBoolean("1".equals(o[1]));
                writeStr(out, o[2]);
            }
        }
        writeBlob(out, r.selection);
        writeBlob(out, r.defaultValue);
        writeBlob(out, r.modes);
        out.writeShort(0);
        out.writeShort(0);
        writeBlob(out, r.attributes);
        out.writeByte(r.bits);
        writeBlob(out, r.flags);
        if (r.parts == null) {
            out.writeShort(-1);
        } else {
            out.writeShort(r.parts.size());
            for (byte[] p : r.parts) writeBlob(out, p);
        }
        out.writeShort(-1);
        writeStr(out, null);
    }

    private static void writeBlob(DataOutputStream out, byte[] b) throws IOException {
        if (b == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(b.length);
            out.write(b);
        }
    }

    private static void writeStr(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) writeUtf(out, s);
    }

    /** writeUTF, cut so that it fits its 65535-byte limit. */
    private static void writeUtf(DataOutputStream out, String s) throws IOException {
        if (s.length() > 20000) s = s.substring(0, 20000);
        out.writeUTF(s);
    }

    static byte[] utf8(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }
}
