package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * One page: parallel per-element arrays filled from a page stream (load), geometry written by
 * Layout, and the state DocumentPainter keeps while the page is shown. The page stream is the
 * one format of a page (PageBuilder writes it; its layout is in the comment of load).
 */
public final class ArrayUtil {
    /** First byte of a page stream, then the version. */
    static final int MAGIC = 0x50;
    static final int VERSION = 1;
    /** "No colour" for the page background and the line tints. */
    static final int NO_COLOR = 0xBBFFFFFF;

    // ── elements ────────────────────────────────────────────────────────────
    public short count;
    public byte[] kinds;
    public byte[] subKinds;
    /** Offset of each element's record in data. */
    public int[] dataOffsets;
    /** Per element: kind 12 row index, kind 44 group index, kind 14 index after the block, text runs -indent-1. */
    public short[] order;
    /** Line breaks before the element and its line alignment (0 left, 1 centre, 2 right), from the stream. */
    public byte[] breaks;
    public byte[] aligns;
    /** Size the stream asks for (0 = Layout decides). */
    public short[] hintWidths;
    public short[] hintHeights;
    /** Geometry in page pixels; a run wrapped over several lines stores all four negated (Layout). */
    public short[] xs;
    public int[] ys;
    public short[] widths;
    public int[] heights;
    /** Size Layout gave each element, kept when a block hides it. */
    public short[] baseWidths;
    public int[] baseHeights;
    public short[] elementLine;
    public short[] stamps;
    /** Per element the int[] line table of a text run (see Layout.wrap). */
    public Object[] lineBreaks;

    // ── lines (Layout) ──────────────────────────────────────────────────────
    public short lineCount;
    /** Top of each line; lineTops[lineCount] = contentHeight. */
    public int[] lineTops;
    /** First element on each line (a wrapped run counts on every line it covers; an empty line: the next one). */
    public short[] lineStarts;
    public int[] lineColors;
    public short firstVisibleLine;
    public short lastVisibleLine;
    public int paintedTop;

    // ── content ─────────────────────────────────────────────────────────────
    public byte[] data;
    /** Link records (the 4-byte link prefix of a link element points here). */
    public byte[] linkRecords;
    /** char[] per text. */
    public Vector texts;
    public int font;
    public int backgroundColor;
    public int lineSpacing;
    public int margin;
    public int topInset;
    public byte displayMode;

    /** Per image reference: its slot (= the reference); names per reference, Images and bytes per slot. */
    public short[] imageIndices;
    public Vector imageNames;
    public Vector images;
    public Vector imageSources;
    public int generation;
    public int shownGeneration;

    /** Row per form control, form and file entry. */
    public Vector rows;
    /** MenuItem per kind-44 header. */
    public Vector groups;

    // ── page rectangle, view and scroll ─────────────────────────────────────
    public int offsetX;
    public int offsetY;
    public int right;
    public int frameHeight;
    public int screenWidth;
    public short viewWidth;
    public short viewHeight;
    public int contentWidth;
    public int contentHeight;
    /** Current scroll (painted). */
    public int viewX;
    public int viewY;
    /** Scroll the painter moves toward. */
    public int targetX;
    public int targetY;
    /** Written by FileBrowserScreen; the painter uses viewY. */
    public int scrollY;
    /** 1023 = overlay menu laid out on the whole screen. */
    public int layout;

    // ── focus and pointer ───────────────────────────────────────────────────
    /** Focused element, -1 = none. */
    public short selected;
    /** Game's and Dialog's names for the focus; not kept in step with selected. */
    public short focusIndex;
    public short cursor;
    /** Choice to select on a choice page (Game.showChoicePage). */
    public short selectedIndex;
    public short previousFocus;
    public short hoverElement;
    public short pressedElement;
    public short pressedItem;
    public short releasedItem;
    public short focusTarget;
    public short toggledIndex;
    public int posX;
    public int posY;
    public short icon;
    public short nextIcon;
    public int iconX;
    public int iconY;
    public int pointerX;
    public int pointerY;
    public int lastPointerX;
    public int lastPointerY;
    public int touchX;
    public int touchY;
    public byte tabState;

    // ── tabs ────────────────────────────────────────────────────────────────
    /** Tab entries Object[]{String key, Image icon, ArrayUtil page}; a page with entries shows the selected one. */
    public Vector items;
    public byte selectedTab;
    public byte firstVisibleTab;
    public byte lastTab;

    // ── flags and page data ─────────────────────────────────────────────────
    /** Bit 2 = repaint fully once / released, bit 8 = focus wraps around. */
    public byte flags;
    /** Repaint requests: DocumentPainter sets updateFlags, QueueWorker paintFlags (bit 2); no one reads them. */
    public byte updateFlags;
    public byte paintFlags;
    public byte stateFlags;
    public byte navFlags;
    public byte styleFlags;
    public byte state;
    /** Bit 1 = complete (commit); negative = invalid. */
    public int status;
    /** Flags of the page (PageBuilder.setFlag; FileBrowserScreen 8). */
    public int options;
    public byte restricted;
    public byte mode;
    public byte kind;
    public byte asPage;
    public int mask;
    public int slot;
    public boolean popup;
    public int pendingKey;
    /** 7 = a form, message or info page that can be closed. */
    public int type;

    public String title;
    public String name;
    public String url;
    public String id;
    public String key;
    public String action;
    public Image image;
    public Vector hints;
    public Skin owner;
    /** Page handler (Favorites). */
    public Object handler;
    public Skin formHandler;
    public Object activeEntry;
    public ArrayUtil link;
    public Hashtable anchors;
    public Hashtable pendingArgs;

    private boolean active;
    private boolean visible;

    public ArrayUtil() {
        this.rows = new Vector();
        // The page has no colour until a stream sets one.
        this.backgroundColor = NO_COLOR;
        // -1 means "none" for every focus and pointer index. Code tests for it, so 0 would name
        // the first element.
        this.selected = this.focusIndex = this.cursor = -1;
        this.selectedIndex = -1;
        this.previousFocus = this.hoverElement = this.pressedElement = -1;
        this.focusTarget = this.toggledIndex = -1;
        this.firstVisibleLine = this.lastVisibleLine = -1;
        this.lastTab = -1;
        this.pendingKey = -1;
        this.active = true;
        this.visible = true;
    }

    // ── page stream ─────────────────────────────────────────────────────────

    public final void load(byte[] stream) throws IOException {
        load(new DataInputStream(new ByteArrayInputStream(stream)));
    }

    /**
     * Fills the page from a page stream (big-endian, as DataOutputStream writes it; blob = int
     * length, -1 for null, then the bytes; str = boolean present, then UTF):
     * byte 0x50, byte 1, UTF title, int background, int font, byte displayMode, int options,
     * short n {UTF text}, short n {UTF image name, blob image bytes}, short n {row},
     * short n {UTF text, byte expanded, byte locked}, blob link records, blob element records,
     * short n {byte kind, byte subkind, int record offset, short ref, short width, short height,
     * byte breaks before, byte align}.
     * Rows already in rows stay in front (Game puts a link record there first); the rows of the
     * stream follow and the refs of kind-12 and kind -121 elements and the row groups are moved by
     * that count. Geometry is left for Layout.
     */
    public final void load(DataInputStream in) throws IOException {
        // Both bytes must match before anything else is read. A wrong stream fails before the page
        // is changed.
        if (in.readUnsignedByte() != MAGIC || in.readUnsignedByte() != VERSION) {
            throw new IOException("page stream");
        }
        String t = in.readUTF();
        // An empty title keeps the title set before load (Game may have set one).
        if (t.length() > 0) this.title = t;
        this.backgroundColor = in.readInt();
        this.font = in.readInt();
        this.displayMode = in.readByte();
        // Options are OR-ed in, so flags set before load (FileBrowserScreen's 8) survive.
        this.options |= in.readInt();

        // Counts are unsigned shorts, 0..65535.
        int n = in.readUnsignedShort();
        this.texts = new Vector(n);
        for (int i = 0; i < n; i++) {
            this.texts.addElement(in.readUTF().toCharArray());
        }

        n = in.readUnsignedShort();
        this.imageIndices = new short[n];
        this.imageNames = new Vector(n);
        this.images = new Vector(n);
        this.imageSources = new Vector(n);
        for (int i = 0; i < n; i++) {
            this.imageNames.addElement(in.readUTF());
            byte[] b = readBlob(in);
            this.imageSources.addElement(b);
            // The decoded Image is filled lazily (createImage). The null slot keeps the three
            // vectors index-aligned.
            this.images.addElement(null);
            // every image has its slot; one without bytes is drawn from Game's image cache
            // (Bytes.toKey(name)) when it holds the picture, else as its alt box
            this.imageIndices[i] = (short) i;
        }

        // Rows put in front before load (Game's link record) keep their indexes. Every row index
        // of the stream is shifted by their count.
        int base = this.rows.size();
        n = in.readUnsignedShort();
        for (int i = 0; i < n; i++) {
            Row r = readRow(in);
            // A negative group means "no form" and is not shifted. With one row in front, stream
            // group 0 becomes 1.
            if (r.group >= 0) r.group += base;
            this.rows.addElement(r);
        }

        n = in.readUnsignedShort();
        this.groups = new Vector(n);
        for (int i = 0; i < n; i++) {
            MenuItem g = new MenuItem();
            g.text = in.readUTF();
            g.expanded = in.readByte();
            g.locked = in.readByte();
            this.groups.addElement(g);
        }

        this.linkRecords = readBlob(in);
        this.data = readBlob(in);

        n = in.readUnsignedShort();
        // allocate must run before the element loop. It sizes all per-element arrays to n and
        // resets the view.
        allocate(n);
        for (int i = 0; i < n; i++) {
            this.kinds[i] = in.readByte();
            this.subKinds[i] = in.readByte();
            this.dataOffsets[i] = in.readInt();
            short ref = in.readShort();
            // Only kind 12 and -121 refs index rows and are shifted. With base 1, ref 3 becomes 4.
            // Other kinds keep their ref as read.
            if ((this.kinds[i] == 12 || this.kinds[i] == -121) && ref >= 0) ref += base;
            this.order[i] = ref;
            this.hintWidths[i] = in.readShort();
            this.hintHeights[i] = in.readShort();
            this.breaks[i] = in.readByte();
            this.aligns[i] = in.readByte();
        }
        // Status 0 means neither complete nor invalid, so isLoading is true until commit.
        this.status = 0;
    }

    private void allocate(int n) {
        this.count = (short) n;
        this.kinds = new byte[n];
        this.subKinds = new byte[n];
        this.dataOffsets = new int[n];
        this.order = new short[n];
        this.breaks = new byte[n];
        this.aligns = new byte[n];
        this.hintWidths = new short[n];
        this.hintHeights = new short[n];
        this.xs = new short[n];
        this.ys = new int[n];
        this.widths = new short[n];
        this.heights = new int[n];
        this.baseWidths = new short[n];
        this.baseHeights = new int[n];
        this.elementLine = new short[n];
        this.stamps = new short[n];
        this.lineBreaks = new Object[n];
        // a focus set before the content is written (FileBrowserScreen) is kept
        if (this.selected >= n) this.selected = -1;
        this.previousFocus = this.hoverElement = this.pressedElement = -1;
        // New content always starts scrolled to the top left.
        this.viewX = this.viewY = this.targetX = this.targetY = this.scrollY = 0;
        this.firstVisibleLine = this.lastVisibleLine = -1;
    }

    static byte[] readBlob(DataInputStream in) throws IOException {
        int n = in.readInt();
        // A length of -1 gives null, and 0 gives an empty array. Callers can tell "absent" from
        // "empty".
        if (n < 0) return null;
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    static String readStr(DataInputStream in) throws IOException {
        // The presence flag comes first. False gives null, not "".
        return in.readBoolean() ? in.readUTF() : null;
    }

    /** The row fields in the order PageBuilder.writeRow writes them. */
    static Row readRow(DataInputStream in) throws IOException {
        Row r = new Row();
        r.type = in.readByte();
        r.subtype = in.readByte();
        r.group = in.readShort();
        r.id = in.readInt();
        r.name = readBlob(in);
        r.text = readStr(in);
        r.label = readStr(in);
        r.initialText = readBlob(in);
        r.checked = in.readBoolean();
        // A negative option count leaves options null, and 0 gives an empty Vector.
        int n = in.readShort();
        if (n >= 0) {
            r.options = new Vector(n);
            for (int i = 0; i < n; i++) {
                String label = readStr(in);
                Boolean on = new Boolean(in.readBoolean());
                // Each option is {label, Boolean on, value}. The reads run left to right, so the
                // value string is read after the flag.
                r.options.addElement(new Object[] {label, on, readStr(in)});
            }
        }
        r.selection = readBlob(in);
        r.defaultValue = readBlob(in);
        r.modes = readBlob(in);
        r.index = in.readShort();
        r.defaultIndex = in.readShort();
        r.attributes = readBlob(in);
        // One byte holds six flags, bits 1 to 32. The upper two bits are read and dropped.
        int bits = in.readUnsignedByte();
        r.disabled = (bits & 1) != 0;
        r.notify = (bits & 2) != 0;
        r.readOnly = (bits & 4) != 0;
        r.secret = (bits & 8) != 0;
        r.special = (bits & 16) != 0;
        r.submitOnChange = (bits & 32) != 0;
        r.flags = readBlob(in);
        r.parts = readBlobs(in);
        r.data = readBlobs(in);
        r.path = readStr(in);
        return r;
    }

    private static Vector readBlobs(DataInputStream in) throws IOException {
        // A negative count gives null, as readBlob does for one blob.
        int n = in.readShort();
        if (n < 0) return null;
        Vector v = new Vector(n);
        for (int i = 0; i < n; i++) v.addElement(readBlob(in));
        return v;
    }

    // ── building and layout ─────────────────────────────────────────────────

    /** Lays the page out for its view width; a page with no content yet is left alone. */
    public final void layout() {
        // kinds is null until the first load, so layout before load is a no-op.
        if (this.kinds == null) return;
        Layout l = Layout.create(this, true);
        l.measure();
        l.apply();
    }

    /** Marks the page complete. */
    public final void commit() {
        // Only bit 1 is set. A negative (invalid) status stays negative.
        this.status |= 1;
    }

    /** Game's setters of the page kind; 7 makes the page closable. */
    public final void setType(int type) {
        this.type = type;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setHandler(Object handler) {
        this.handler = handler;
    }

    public final boolean hasHandler() {
        // Only Skin handlers count. Other objects set by setHandler (Favorites) give false.
        return this.handler instanceof Skin;
    }

    public final boolean hasForm() {
        return this.formHandler != null;
    }

    /** Index in rows of the form the element belongs to, -1 if none. */
    public final int indexOfRow(int element) {
        // Only form-control elements (kind 12) have a row. Out-of-range elements give -1 instead
        // of throwing.
        if (element < 0 || element >= this.count || this.kinds[element] != 12) return -1;
        return ((Row) this.rows.elementAt(this.order[element])).group;
    }

    // ── page rectangle and view ─────────────────────────────────────────────

    public final void setBounds(int x, int y, int w, int h) {
        this.offsetX = x;
        this.offsetY = y;
        setSize(w, h);
    }

    public final void setPosition(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public final void setSize(int w, int h) {
        // right is taken from the current offsetX. A later setPosition leaves right where it was.
        this.right = this.offsetX + w;
        this.screenWidth = w;
        this.frameHeight = h;
    }

    /** -1 keeps a value. */
    public final void setViewport(int w, int h) {
        // Sizes are stored as shorts.
        if (w != -1) this.viewWidth = (short) w;
        if (h != -1) this.viewHeight = (short) h;
    }

    /** Scrolls to x, y at once. */
    public final void setOffset(int x, int y) {
        // Negative scrolls are clamped to 0; there is no upper clamp here. view and target are set
        // together, so the painter does not animate.
        this.viewX = this.targetX = x < 0 ? 0 : x;
        this.viewY = this.targetY = y < 0 ? 0 : y;
    }

    /** Every page fills the content area. */
    public final int getContentType() {
        return 1;
    }

    // ── state the painter asks for ──────────────────────────────────────────

    /** A tab page of a skin. */
    public final boolean isEmbedded() {
        return this.owner != null;
    }

    public final boolean isClosable() {
        return this.type == 7 || this.popup;
    }

    /** A page that shows tabs. */
    public final boolean hasTabs() {
        return this.items != null && !this.items.isEmpty();
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isEnabled() {
        return this.active;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    /** Not complete yet: status bit 1 clear. A tab holder never loads itself. */
    public final boolean isLoading() {
        // A negative status (invalid) never counts as loading. A page holding tabs is never
        // loading either, whatever its status.
        return this.status >= 0 && (this.status & 1) == 0 && !hasTabs();
    }

    public final boolean isReady() {
        // A page without element data is not ready, even after commit.
        return this.data != null && !isLoading();
    }

    /** The virtual pointer mode: view mode 73 (Навигация Курсором, Config.navigationMode 1). */
    public final boolean isScrollable() {
        return Config.navigationMode == 1;
    }

    public final boolean isFixed() {
        // The content is wider than the view, so horizontal scrolling applies.
        return this.contentWidth > this.viewWidth;
    }

    public final boolean isDragging() {
        return false;
    }

    /** The page is in memory; nothing to fetch. */
    public final void prepare() {
    }

    /** Nothing runs in the background for a page. */
    public final void pause() {
    }

    /** Drops the decoded images; drawCell decodes them again from their bytes. */
    public final void releaseResources() {
        if (this.images != null) {
            // The vector keeps its size. Slots keep their indexes, and only the decoded images go.
            for (int i = this.images.size() - 1; i >= 0; i--) this.images.setElementAt(null, i);
        }
    }

    /** Drops the images and their bytes; with all, the content as well. */
    public final void release(boolean all) {
        releaseResources();
        if (this.imageSources != null) {
            // After this, createImage on these slots returns null. b.length then throws, and the
            // exception is caught.
            for (int i = this.imageSources.size() - 1; i >= 0; i--) this.imageSources.setElementAt(null, i);
        }
        if (all) {
            // With all, count and lineCount drop to 0, so loops over elements and lines see an
            // empty page. The per-element arrays are still allocated.
            this.data = this.linkRecords = null;
            this.texts = null;
            this.lineBreaks = null;
            this.count = 0;
            this.lineCount = 0;
        }
    }

    // ── images ──────────────────────────────────────────────────────────────

    /** Decodes the image of a slot from its bytes and keeps it; null if it cannot. */
    public final Image createImage(int slot, int element) {
        // Catches Throwable, so an OutOfMemoryError while decoding also gives null and leaves the
        // slot empty.
        try {
            byte[] b = (byte[]) this.imageSources.elementAt(slot);
            Image img = Image.createImage(b, 0, b.length);
            this.images.setElementAt(img, slot);
            return img;
        } catch (Throwable e) {
            return null;
        }
    }

    // ── array growth (CanvasPainter's stacks) ───────────────────────────────

    public static Object[] resize(Object[] a, int n) {
        Object[] r = new Object[n];
        // Shrinking truncates. Growing pads with null.
        System.arraycopy(a, 0, r, 0, Math.min(a.length, n));
        return r;
    }

    public static int[] resize(int[] a, int n, int fill) {
        int[] r = new int[n];
        int k = Math.min(a.length, n);
        System.arraycopy(a, 0, r, 0, k);
        // Only the new slots get fill. Copied values stay as they were.
        for (int i = k; i < n; i++) r[i] = fill;
        return r;
    }

    public static byte[] resize(byte[] a, int n, byte fill) {
        byte[] r = new byte[n];
        int k = Math.min(a.length, n);
        System.arraycopy(a, 0, r, 0, k);
        for (int i = k; i < n; i++) r[i] = fill;
        return r;
    }

    public static short[] resize(short[] a, int n, int fill) {
        short[] r = new short[n];
        int k = Math.min(a.length, n);
        System.arraycopy(a, 0, r, 0, k);
        for (int i = k; i < n; i++) r[i] = (short) fill;
        return r;
    }
}
