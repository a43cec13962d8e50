package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Page writer (class id 7). The callers describe a page in order (texts, links, line breaks,
 * images, form controls); finish() writes it as a page stream, loads the page from that stream
 * and lays it out. Its statics are the margins and gaps Layout uses.
 *
 * Font index (Bytes.getFont): size * 4 + lcdui style (1 bold, 2 italic), size 0 small, 1 medium,
 * 2 large. The page font is Bytes.fontSize.
 */
public final class PageBuilder {
    /** Left and right margin of a page; wrapped lines start here. */
    public static int marginX;
    /** Gap between elements on a line, and between lines. */
    public static int spacingX;
    public static int spacingY;

    /** Text colours DocumentPainter replaces by the theme's text and link colour. */
    static final int TEXT = 0xA1FFFFFF;
    static final int LINK = 0xA2FFFFFF;
    private static final int RULE = 0x999999;

    static {
        // Registers class id 7 and sets the default margins and gaps when the class loads.
        Static.regClass(7);
        cinitclone();
    }

    private final ArrayUtil page;
    private final ByteArrayOutputStream dataBytes = new ByteArrayOutputStream(512);
    private final DataOutputStream data = new DataOutputStream(this.dataBytes);
    private final ByteArrayOutputStream linkBytes = new ByteArrayOutputStream(64);
    private final DataOutputStream links = new DataOutputStream(this.linkBytes);
    private final Vector texts = new Vector();
    private final Vector imageNames = new Vector();
    private final Vector imageData = new Vector();
    private final Vector imageObjects = new Vector();
    private final Vector rows = new Vector();

    private int count;
    private byte[] kinds = new byte[16];
    private byte[] subKinds = new byte[16];
    private int[] offsets = new int[16];
    private short[] refs = new short[16];
    private short[] hintWidths = new short[16];
    private short[] hintHeights = new short[16];
    private byte[] breaks = new byte[16];
    private byte[] aligns = new byte[16];

    private String title;
    private int background = ArrayUtil.NO_COLOR;
    private int lineBackground = ArrayUtil.NO_COLOR;
    private int foreground = TEXT;
    private int color = TEXT;
    /**
     * -1: no one-time colour is pending.
     */
    private int onceColor = -1;
    private int style;
    private boolean onceBold;
    private boolean wrap = true;
    private byte align;
    private byte displayMode;
    private int options;
    /**
     * Breaks asked for since the last element; the next element carries them.
     */
    private int pendingBreaks;
    /**
     * True once an element follows the last break. paragraph() breaks only then, so block starts
     * and ends do not stack empty lines.
     */
    private boolean lineUsed;
    /**
     * finish() loads and lays out the page only once.
     */
    private boolean done;

    private PageBuilder(ArrayUtil page) {
        this.page = page;
        // As in PacketCodec.start, the rows go first so the page does not grow when it is built
        // again.
        page.rows.removeAllElements();
    }

    // ── factories ───────────────────────────────────────────────────────────

    public static PageBuilder create(ArrayUtil page) {
        return new PageBuilder(page);
    }

    /** mode is the page's display mode (also set by setSize(int, int)). */
    public static PageBuilder create(ArrayUtil page, boolean unused, int mode) {
        PageBuilder w = new PageBuilder(page);
        w.displayMode = (byte) mode;
        return w;
    }

    /** An option of a select: Object[]{label, Boolean selected, value}. */
    public static Object option(String label, String value, boolean selected) {
        return new Object[] {label, new Boolean(selected), value};
    }

    // ── page settings ───────────────────────────────────────────────────────

    /** capacity is a size hint; mode the page's display mode. */
    public final void setSize(int capacity, int mode) {
        this.displayMode = (byte) mode;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void endTitle() {
    }

    /** Page background. */
    public final void setBackground(int color) {
        this.background = color;
    }

    /** line: the background of the next caption (addCaption) instead of the page's. */
    public final void setBackground(int color, boolean line) {
        if (line) {
            this.lineBackground = color;
        } else {
            this.background = color;
        }
    }

    /** Default text colour. */
    public final void setForeground(int color) {
        this.foreground = this.color = color;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    /** once: for the next text only. */
    public final void setColor(int color, boolean once) {
        if (once) {
            this.onceColor = color;
        } else {
            this.color = color;
        }
    }

    /** lcdui font style bits of the following text (4, underlined, draws a line under it). */
    public final void setStyle(int style) {
        this.style = style;
    }

    public final void beginBold() {
        this.style |= 1;
    }

    public final void endBold() {
        this.style &= ~1;
    }

    /** Bold for the next text only. */
    public final void setBold(boolean bold) {
        this.onceBold = bold;
    }

    /** false: texts stay on one line. */
    public final void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    /** Line alignment: 1 (HCENTER) or 16 centre, 8 (RIGHT) right, else left. */
    public final void setAlign(int align) {
        // Bits 1 and 16 (mask 17) win over 8. The value is stored as 0 left, 1 centre, 2 right;
        // Layout halves the shift only for 1.
        this.align = (byte) ((align & 17) != 0 ? 1 : (align & 8) != 0 ? 2 : 0);
    }

    public final void beginCenter() {
        this.align = 1;
    }

    public final void endCenter() {
        this.align = 0;
    }

    /** A page flag (ArrayUtil.options). */
    public final void setFlag(int flag) {
        this.options |= flag;
    }

    // ── body and blocks: the page is one flow of lines ──────────────────────

    public final void openBody() {
    }

    public final void clear() {
    }

    public final void startBlock() {
        paragraph();
    }

    public final void endBlock() {
        paragraph();
    }

    public final void closeBody() {
    }

    public final void closeText() {
    }

    public final void endLink() {
    }

    // ── text ────────────────────────────────────────────────────────────────

    public final void newLine() {
        // Each call adds one break, so two in a row leave an empty line.
        this.pendingBreaks++;
        this.lineUsed = false;
    }

    /** Ends the line and leaves one empty line. */
    public final void newParagraph() {
        paragraph();
        newLine();
    }

    private void paragraph() {
        if (this.lineUsed) newLine();
    }

    public final void addText(String text) {
        addText(text, -1);
    }

    /** color -1 = the current colour. */
    public final void addText(String text, int color) {
        // An explicit colour wins over a one-time colour, which wins over the current one. The
        // one-time colour and bold are used up either way.
        int c = color != -1 ? color : this.onceColor != -1 ? this.onceColor : this.color;
        int font = fontIndex(this.onceBold ? this.style | 1 : this.style, 0);
        this.onceColor = -1;
        this.onceBold = false;
        run(text, -1, c, font);
    }

    public final void addTextBytes(byte[] text) {
        addText(decode(text), -1);
    }

    /** A bold line of a larger font. */
    public final void heading(String text) {
        paragraph();
        // One font size above the page size, capped at large; newLine then ends the heading's
        // line.
        run(text, -1, this.color, fontIndex(this.style | 1, 1));
        newLine();
    }

    /** A caption line on the background set by setBackground(color, true). */
    public final void addCaption(String text, int color) {
        paragraph();
        // paragraph() first puts the marker at the start of a line, so Layout colours that line
        // too. The caption text does not wrap.
        marker(this.lineBackground);
        boolean w = this.wrap;
        this.wrap = false;
        run(text, -1, color != -1 ? color : this.color, fontIndex(this.style, 0));
        this.wrap = w;
    }

    /** Ends a caption: the line ends, colour and line background go back to the defaults. */
    public final void endCaption() {
        // The marker counts as an element, so the paragraph() after it always ends the caption's
        // line. The lines after it get NO_COLOR.
        marker(ArrayUtil.NO_COLOR);
        this.lineBackground = ArrayUtil.NO_COLOR;
        this.color = this.foreground;
        paragraph();
    }

    public final void addLink(String text, String url) {
        // ptr is this record's offset in the link bytes, and the run's record stores it. Writes to
        // a ByteArrayOutputStream do not fail; the catch only meets the checked exception.
        int ptr = this.linkBytes.size();
        try {
            this.links.write(new byte[7]);
            this.links.writeByte(0);
            this.links.writeUTF(url == null ? "" : url);
            this.links.writeUTF("");
            this.links.writeShort(-1);
            this.links.writeShort(0);
        } catch (IOException e) {
        }
        // The link colour is used only while the current colour is the default; a set colour
        // stays.
        run(text, ptr, this.color == this.foreground ? LINK : this.color, fontIndex(this.style, 0));
    }

    /** A horizontal rule of one line. */
    public final void rule() {
        paragraph();
        int off = this.dataBytes.size();
        try {
            // Layout reads the first int as the rule's height, 1 pixel. Kind 27 spans the whole
            // view.
            this.data.writeInt(1);
            this.data.writeInt(1);
            this.data.writeInt(RULE);
        } catch (IOException e) {
        }
        element(27, 0, off, 0, 0, 0);
        // Layout ends the line after a full-width element, so no break is owed.
        this.lineUsed = false;
    }

    /** A text run (kind 0), or a text link (kind 4) when ptr is a link record; lines of text split at '\n'. */
    private void run(String text, int ptr, int color, int font) {
        if (text == null) return;
        int from = 0;
        while (true) {
            int nl = text.indexOf('\n', from);
            // Empty parts add no element but still count a break: "a\n\nb" gives two elements, the
            // second with two breaks.
            String part = nl == -1 ? text.substring(from) : text.substring(from, nl);
            if (part.length() > 0) {
                int off = this.dataBytes.size();
                try {
                    if (ptr != -1) this.data.writeInt(ptr);
                    this.data.writeInt(color);
                    // Flag 2 keeps the run on one line; flag 1 marks it underlined (style bit 4).
                    this.data.writeInt((this.wrap ? 0 : 2) | ((this.style & 4) != 0 ? 1 : 0));
                    this.data.writeInt(font);
                    this.data.writeInt(this.texts.size());
                    this.data.writeInt(this.count);
                } catch (IOException e) {
                }
                this.texts.addElement(part);
                element(ptr != -1 ? 4 : 0, 0, off, -1, 0, 0);
            }
            if (nl == -1) return;
            newLine();
            from = nl + 1;
        }
    }

    /** Font index of lcdui style bits at the page size plus grow (at most large). */
    private static int fontIndex(int style, int grow) {
        // Bytes.fontSize is itself a font index, so >> 2 takes its size. Only the bold and italic
        // bits go into the index; underline goes into the run's flags. Medium (4), bold, grow 1
        // gives size 2 and index 9.
        int size = (Bytes.fontSize >> 2) + grow;
        if (size > 2) size = 2;
        return size * 4 + (style & 3);
    }

    private void marker(int color) {
        int off = this.dataBytes.size();
        try {
            this.data.writeInt(color);
        } catch (IOException e) {
        }
        element(11, 1, off, 0, 0, 0);
    }

    // ── images ──────────────────────────────────────────────────────────────

    /** Style of an image tag; imageTag takes it as it is. */
    public final Object style(int width, int height, boolean a, boolean b, byte kind, Object cls) {
        return new Object[] {new Integer(width), new Integer(height), cls};
    }

    /** An image element of the given size (alt: String or UTF-8 bytes); its picture comes from the next addImage. */
    public final void imageTag(Object alt, int width, int height, boolean inline, Object style, Object unused) {
        // The name is both the image entry's name and its alt text.
        String name = alt instanceof byte[] ? decode((byte[]) alt) : (String) alt;
        int ref = this.imageNames.size();
        this.imageNames.addElement(name == null ? "" : name);
        // Null bytes and a null picture mark the entry as waiting for addImage.
        this.imageData.addElement(null);
        this.imageObjects.addElement(null);
        image(ref, name, width, height);
    }

    /** Gives the last image tag its picture, or adds an image element when there is none waiting. */
    public final void addImage(String name, Image image, byte[] bytes, int width, int height) {
        int last = this.imageNames.size() - 1;
        // Only the last entry is filled, and only while it has neither bytes nor a picture.
        // Anything else adds a new image element.
        if (last >= 0 && this.imageData.elementAt(last) == null && this.imageObjects.elementAt(last) == null) {
            this.imageData.setElementAt(bytes, last);
            this.imageObjects.setElementAt(image, last);
            return;
        }
        this.imageNames.addElement(name == null ? "" : name);
        this.imageData.addElement(bytes);
        this.imageObjects.addElement(image);
        image(last + 1, name, width, height);
    }

    private void image(int ref, String alt, int width, int height) {
        int off = this.dataBytes.size();
        try {
            // Layout reads the alt text 4 bytes in.
            this.data.writeInt(ref);
            this.data.writeUTF(alt == null ? "" : alt);
        } catch (IOException e) {
        }
        element(6, 0, off, 0, width, height);
    }

    // ── forms ───────────────────────────────────────────────────────────────

    /** Starts a form; controls name it by the returned number. */
    public final int beginForm(byte[] action, Object enctype, Object charset, byte method, byte inputKind) {
        Row r = new Row();
        r.type = 0;
        r.parts = new Vector(3);
        r.parts.addElement(action);
        r.parts.addElement(bytes(enctype));
        r.parts.addElement(bytes(charset));
        // The form row gets no element. Its index in rows becomes the group of the controls that
        // name it.
        r.flags = new byte[] {method, 0, inputKind};
        this.rows.addElement(r);
        return this.rows.size() - 1;
    }

    /** A text field (subtype 0, 1 password) or textarea (18) of lines lines; width <= 0 fills the line. */
    public final void addInput(byte[] name, byte[] value, byte[] id, int lines, int width, int maxLength,
            int subtype, int form, boolean secret) {
        Row r = control(name, subtype, form);
        r.text = decode(value);
        r.initialText = value;
        // maxLength is stored big-endian in bytes 2 and 3: 300 gives 1 and 44. Values above 65535
        // lose their high bits.
        r.attributes = new byte[] {0, 0, (byte) (maxLength >> 8), (byte) maxLength, 0, 0, 0, 0};
        r.secret = secret;
        add(r, width, lines);
    }

    public final void addHidden(byte[] name, byte[] value, int form, byte[] id) {
        addHidden(name, form, id, value, (byte) 0);
    }

    /** A hidden field (subtype 0 gives 7), or a field of this subtype (the download form's folder field, -121). */
    public final void addHidden(byte[] name, int form, byte[] id, byte[] value, byte subtype) {
        // Layout gives subtype 7 no room. flags[1] keeps the subtype passed in, which is 0 for
        // plain hidden fields.
        Row r = control(name, subtype == 0 ? 7 : subtype, form);
        r.text = decode(value);
        r.initialText = value;
        r.flags = new byte[] {0, subtype, 0};
        add(r, 0, 0);
    }

    /** A push button (subtype 4 submit, 5 reset). */
    public final void addSubmit(byte[] name, byte[] label, int form, int subtype, Object image, byte[] id) {
        Row r = control(name, subtype, form);
        // The label serves as the text too; image and id are not stored.
        r.label = r.text = decode(label);
        add(r, 0, 0);
    }

    /** A checkbox (subtype 2) or radio button (3). */
    public final void addCheckbox(byte[] name, byte[] value, int form, boolean checked, int subtype, byte[] id,
            boolean disabled, boolean notify) {
        Row r = control(name, subtype, form);
        r.initialText = value;
        r.checked = checked;
        r.disabled = disabled;
        r.notify = notify;
        add(r, 0, 0);
    }

    /** A select of options (PageBuilder.option); selected is the chosen index of a single select. */
    public final void addSelect(byte[] name, byte[] value, boolean multiple, boolean submit, int form,
            byte selected, Vector options, int width) {
        Row r = control(name, 14, form);
        r.options = options;
        r.modes = new byte[] {(byte) (multiple ? 1 : 0)};
        int size = options == null ? 0 : options.size();
        if (multiple) {
            // One byte per option, from each option's Boolean. A single select stores only the
            // chosen index.
            r.selection = new byte[size];
            for (int i = 0; i < size; i++) {
                r.selection[i] = (byte) (((Boolean) ((Object[]) options.elementAt(i))[1]).booleanValue() ? 1 : 0);
            }
        } else {
            r.selection = new byte[] {selected};
        }
        // defaultValue keeps a copy of the starting selection.
        r.defaultValue = new byte[r.selection.length];
        System.arraycopy(r.selection, 0, r.defaultValue, 0, r.selection.length);
        r.submitOnChange = submit;
        add(r, width, 0);
    }

    /** A row of a choice page: Object[]{String label, Boolean checked}; multiple gives a checkbox row. */
    public final void addChoice(Object[] entry, boolean multiple) {
        // -1: the row belongs to no form. Layout gives subtypes 30 and 31 a whole line.
        Row r = control(null, multiple ? 31 : 30, -1);
        r.options = new Vector(1);
        r.options.addElement(entry);
        r.text = (String) entry[0];
        add(r, 0, 0);
    }

    /** A file-browser row: Label.type 0 file, 1 directory, 3 parent directory. */
    public final void addLabel(Label label) {
        addLabel(label, -121, 0);
    }

    /** The same row as an element of this kind: -120 a favourite (Favorites), whose index is id. */
    public final void addLabel(Label label, int kind, int id) {
        Row r = new Row();
        // Type and subtype are 0 for a file and 1 for a directory or parent; flags[0] = 2 marks
        // the parent.
        r.type = r.subtype = (byte) (label.type == 0 ? 0 : 1);
        r.path = label.path;
        r.text = label.title;
        r.flags = new byte[] {(byte) (label.type == 3 ? 2 : 0), 0, 0};
        r.id = id;
        this.rows.addElement(r);
        // Nothing is written, so the offset is where the next record will start. Layout gives
        // kinds -121 and -120 a whole line, so the line is not left used.
        element(kind, r.subtype, this.dataBytes.size(), this.rows.size() - 1, 0, 0);
        this.lineUsed = false;
    }

    private Row control(byte[] name, int subtype, int form) {
        Row r = new Row();
        r.type = 12;
        r.subtype = (byte) subtype;
        r.group = form;
        r.name = name;
        return r;
    }

    /** Adds the row and its element; kind-12 records are one byte, 0 = no custom button colours. */
    private void add(Row r, int width, int lines) {
        this.rows.addElement(r);
        int off = this.dataBytes.size();
        try {
            this.data.writeByte(0);
        } catch (IOException e) {
        }
        element(12, r.subtype, off, this.rows.size() - 1, width, lines);
    }

    // ── elements and the stream ─────────────────────────────────────────────

    private void element(int kind, int sub, int offset, int ref, int width, int height) {
        if (this.count == this.kinds.length) {
            int k = this.count << 1;
            this.kinds = ArrayUtil.resize(this.kinds, k, (byte) 0);
            this.subKinds = ArrayUtil.resize(this.subKinds, k, (byte) 0);
            this.offsets = ArrayUtil.resize(this.offsets, k, 0);
            this.refs = ArrayUtil.resize(this.refs, k, 0);
            this.hintWidths = ArrayUtil.resize(this.hintWidths, k, 0);
            this.hintHeights = ArrayUtil.resize(this.hintHeights, k, 0);
            this.breaks = ArrayUtil.resize(this.breaks, k, (byte) 0);
            this.aligns = ArrayUtil.resize(this.aligns, k, (byte) 0);
        }
        this.kinds[this.count] = (byte) kind;
        this.subKinds[this.count] = (byte) sub;
        this.offsets[this.count] = offset;
        // refs and size hints are cut to 16 bits.
        this.refs[this.count] = (short) ref;
        this.hintWidths[this.count] = (short) width;
        this.hintHeights[this.count] = (short) height;
        // A byte holds at most 127 breaks, so 200 pending give 127.
        this.breaks[this.count] = (byte) Math.min(this.pendingBreaks, 127);
        this.aligns[this.count] = this.align;
        this.pendingBreaks = 0;
        this.lineUsed = true;
        this.count++;
    }

    /** The page stream of what was written (format: ArrayUtil.load). */
    public final byte[] toStream() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(this.dataBytes.size() + 256);
        DataOutputStream out = new DataOutputStream(bytes);
        // The field order must match ArrayUtil.load.
        out.writeByte(ArrayUtil.MAGIC);
        out.writeByte(ArrayUtil.VERSION);
        out.writeUTF(this.title == null ? "" : this.title);
        out.writeInt(this.background);
        // The page font: plain style at the page size.
        out.writeInt(fontIndex(0, 0));
        out.writeByte(this.displayMode);
        out.writeInt(this.options);
        out.writeShort(this.texts.size());
        for (int i = 0; i < this.texts.size(); i++) {
            out.writeUTF((String) this.texts.elementAt(i));
        }
        out.writeShort(this.imageNames.size());
        for (int i = 0; i < this.imageNames.size(); i++) {
            out.writeUTF((String) this.imageNames.elementAt(i));
            writeBlob(out, (byte[]) this.imageData.elementAt(i));
        }
        out.writeShort(this.rows.size());
        for (int i = 0; i < this.rows.size(); i++) {
            writeRow(out, (Row) this.rows.elementAt(i));
        }
        // Count 0: this writer adds no entries here.
        out.writeShort(0);
        writeBlob(out, this.linkBytes.toByteArray());
        writeBlob(out, this.dataBytes.toByteArray());
        out.writeShort(this.count);
        for (int i = 0; i < this.count; i++) {
            out.writeByte(this.kinds[i]);
            out.writeByte(this.subKinds[i]);
            out.writeInt(this.offsets[i]);
            out.writeShort(this.refs[i]);
            out.writeShort(this.hintWidths[i]);
            out.writeShort(this.hintHeights[i]);
            out.writeByte(this.breaks[i]);
            out.writeByte(this.aligns[i]);
        }
        return bytes.toByteArray();
    }

    /** Loads the page from the stream, gives it the pictures it was handed, lays it out and marks it complete. */
    public final void finish() {
        if (this.done) return;
        this.done = true;
        try {
            this.page.load(toStream());
            // Pictures handed over directly replace the page's image at their entry index.
            for (int i = 0; i < this.imageObjects.size(); i++) {
                Object img = this.imageObjects.elementAt(i);
                if (img != null) this.page.images.setElementAt(img, i);
            }
            this.page.layout();
        } catch (IOException e) {
        }
        // commit runs even when loading fails, in which case the page is not laid out.
        this.page.commit();
    }

    static void writeBlob(DataOutputStream out, byte[] b) throws IOException {
        if (b == null) {
            // -1 marks null, so a null blob and an empty one stay apart.
            out.writeInt(-1);
        } else {
            out.writeInt(b.length);
            out.write(b);
        }
    }

    static void writeStr(DataOutputStream out, String s) throws IOException {
        // The presence flag keeps null apart from "".
        out.writeBoolean(s != null);
        if (s != null) out.writeUTF(s);
    }

    /** Row fields in the order ArrayUtil.readRow reads them. */
    static void writeRow(DataOutputStream out, Row r) throws IOException {
        out.writeByte(r.type);
        out.writeByte(r.subtype);
        // Written as a short; -1 means no form.
        out.writeShort(r.group);
        out.writeInt(r.id);
        writeBlob(out, r.name);
        writeStr(out, r.text);
        writeStr(out, r.label);
        writeBlob(out, r.initialText);
        out.writeBoolean(r.checked);
        if (r.options == null) {
            out.writeShort(-1);
        } else {
            out.writeShort(r.options.size());
            for (int i = 0; i < r.options.size(); i++) {
                Object[] o = (Object[]) r.options.elementAt(i);
                writeStr(out, (String) o[0]);
                // A missing selected flag writes false, and a value that is not a String writes
                // null.
                out.writeBoolean(o.length > 1 && o[1] != null && ((Boolean) o[1]).booleanValue());
                writeStr(out, o.length > 2 && o[2] instanceof String ? (String) o[2] : null);
            }
        }
        writeBlob(out, r.selection);
        writeBlob(out, r.defaultValue);
        writeBlob(out, r.modes);
        out.writeShort(r.index);
        out.writeShort(r.defaultIndex);
        writeBlob(out, r.attributes);
        out.writeByte((r.disabled ? 1 : 0) | (r.notify ? 2 : 0) | (r.readOnly ? 4 : 0) | (r.secret ? 8 : 0)
                | (r.special ? 16 : 0) | (r.submitOnChange ? 32 : 0));
        writeBlob(out, r.flags);
        writeBlobs(out, r.parts);
        writeBlobs(out, r.data);
        writeStr(out, r.path);
    }

    private static void writeBlobs(DataOutputStream out, Vector v) throws IOException {
        if (v == null) {
            out.writeShort(-1);
            return;
        }
        out.writeShort(v.size());
        // The vector's elements must be byte arrays.
        for (int i = 0; i < v.size(); i++) writeBlob(out, (byte[]) v.elementAt(i));
    }

    private static byte[] bytes(Object o) {
        if (o instanceof byte[]) return (byte[]) o;
        if (o instanceof String) return Bytes.toBytes((String) o);
        return null;
    }

    private static String decode(byte[] b) {
        if (b == null) return null;
        try {
            // UTF-8 first; the platform encoding when UTF-8 is not supported.
            return new String(b, "UTF-8");
        } catch (Exception e) {
            return new String(b);
        }
    }

    // ── statics ─────────────────────────────────────────────────────────────

    /** Also resets the statics of Layout, Scroller and Theme, which have no class id. */
    public static void cinitclone() {
        // Defaults: margin 2, gap 3 within a line, gap 2 between lines.
        marginX = 2;
        spacingX = 3;
        spacingY = 2;
        Layout.cachedLines = 0;
        Scroller.position = 0;
        Theme.style = 0;
    }

    public static void clears() {
        // Zeroed statics still lay out, because Layout takes the margin and line gap as at least
        // 1.
        marginX = 0;
        spacingX = 0;
        spacingY = 0;
        Layout.cachedLines = 0;
        Scroller.position = 0;
        Theme.style = 0;
    }
}
