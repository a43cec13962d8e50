package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static utilities and runtime state of the browser: bit, kind and rectangle tests, font metrics
 * by font index, big-endian readers over the page bytes, strings, forms, resources, alerts, memory,
 * the request compression, and the colour themes.
 *
 * Font index: size * 4 + style, size 0 small, 1 medium, 2 large; style bit 1 bold, bit 2 italic
 * (the lcdui style bits). 0 is the small plain font; indexes outside 0..11 have no font.
 */
public final class Bytes implements CommandListener {
    /** Number of font indexes. */
    static final int FONTS = 12;

    /** Platform code 0..4 (0 = the default, which also has the JSR-75 roots and backlight). */
    public static int platform;
    public static int platformVariant;
    /** The same platform code under the names the other callers use. */
    public static int platformId;
    public static int platformType;
    public static int applicationAccessType;
    /** 0: the platform lets the MIDlet run on after platformRequest. */
    public static int isMode;

    /** Font index of the page text (Config.fontSize) and of the small texts. */
    public static int fontSize;
    public static int smallFontSize;
    /** Per font index: y offset added when drawing text. */
    public static int[] fontYOffsets;
    private static Font[] fonts;

    /** Colour themes; Game takes palettes[Config.themeIndex]. */
    public static int[][] palettes;

    /** The SMS left for Game.runSecondary. */
    public static String messageNumber;
    public static String messageText;

    /** Media info sent with the device request (width/height as hex strings). */
    public static String mediaUrl;
    public static String mediaType;
    public static String mediaWidth;
    public static String mediaHeight;
    public static String placeholder;

    /** The open network connection and its stream; activeConnection is -1 while none is open. */
    public static Connection connection;
    public static Object stream;
    public static int activeConnection;

    /** Marks an image slot that has no picture. */
    public static Image emptyImage;

    /** The clock text of the status bar, and when it was made. */
    public static long timeUpdated;
    public static String timeText;

    private Displayable next;
    private lib.Display display;
    private Command command;

    private Bytes(lib.Display display, Displayable next, Command command) {
        this.display = display;
        this.next = next;
        this.command = command;
    }

    public static void cinitclone() {
        platform = platformId = platformType = 0;
        platformVariant = 0;
        applicationAccessType = 0;
        isMode = 0;
        fonts = new Font[FONTS];
        fontYOffsets = new int[FONTS];
        palettes = makePalettes();
        messageNumber = messageText = null;
        mediaUrl = mediaType = placeholder = "";
        mediaWidth = mediaHeight = "0";
        connection = null;
        stream = null;
        // -1 means no open connection. clears leaves 0, so cinitclone must run before the next
        // use.
        activeConnection = -1;
        timeUpdated = 0L;
        timeText = "";
        try {
            // A 1 x 1 mutable image. If the platform fails to create it, emptyImage stays null.
            emptyImage = Image.createImage(1, 1);
        } catch (Throwable t) {
            emptyImage = null;
        }
        // Size index times 4 with style 0. Config.fontSize 1 gives font index 4, the medium plain
        // font.
        fontSize = Config.fontSize * 4;
        smallFontSize = 0;
    }

    public static void clears() {
        fonts = null;
        fontYOffsets = null;
        palettes = null;
        messageNumber = messageText = null;
        mediaUrl = mediaType = mediaWidth = mediaHeight = placeholder = null;
        connection = null;
        stream = null;
        activeConnection = 0;
        emptyImage = null;
        timeUpdated = 0L;
        timeText = null;
        fontSize = smallFontSize = 0;
        platform = platformId = platformType = platformVariant = applicationAccessType = isMode = 0;
    }

    // ---------------------------------------------------------------- runtime

    /** Start-up: the platform codes and the settings applied to the fonts. */
    public static void init() {
        String p = getProperty("microedition.platform");
        p = p == null ? "" : p.toLowerCase();
        int code = 0;
        // Matched on the lower-cased platform name. Anything unmatched, or a missing property, is
        // code 0.
        if (p.indexOf("sonyericsson") != -1) {
            code = 1;
        } else if (p.indexOf("samsung") != -1) {
            code = 2;
        }
        platform = platformId = platformType = code;
        // The settings are applied before the fonts are created, so the fonts follow the saved
        // font size.
        Config.apply();
        prepareFonts();
    }

    /**
     * Returns the scrollbar width (Game.clientType) and records whether files can be opened:
     * Game.platformType (the file access level) is 0 with JSR-75, else -1.
     */
    public static byte detectClient() {
        // The JSR-75 version property is present only where FileConnection exists.
        Game.platformType = (byte) (getProperty("microedition.io.file.FileConnection.version") != null ? 0 : -1);
        return 9;
    }

    /** Writes the settings record and applies the settings (Game.saveAllSettings after each change). */
    public static void flushAll() {
        Config.save();
        Config.apply();
    }

    /** Applies the settings to the runtime state. */
    public static void flush() {
        Config.apply();
    }

    /** Closes the connection, lets the page memory go. */
    public static void reset() {
        // The stream is closed before its connection. The statics are then cleared, so a later
        // reset is harmless.
        closeConnection(connection, stream);
        connection = null;
        stream = null;
        activeConnection = -1;
        collectGarbage();
    }

    public static void closeConnection(Connection c, Object s) {
        try {
            // Only InputStream and OutputStream are closed. Any other stream object is left as it
            // is.
            if (s instanceof InputStream) {
                ((InputStream) s).close();
            } else if (s instanceof OutputStream) {
                ((OutputStream) s).close();
            }
        } catch (Exception e) {
        }
        // Close errors are ignored, so a failing stream close still lets the connection close.
        try {
            if (c != null) c.close();
        } catch (Exception e) {
        }
    }

    /** Page history entries kept by a tab (plus the current one). */
    public static int historyLimit() {
        return 5;
    }

    public static String getProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Called before the start screen and the loading screen: fonts ready, memory collected. */
    public static void startLoading() {
        prepareFonts();
    }

    public static void prepareScreen() {
        collectGarbage();
    }

    public static void sleep(long ms) {
        try {
            // Zero or negative ms returns at once. An interrupt ends the sleep early without
            // notice.
            if (ms > 0) Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void sleep(int ms) {
        sleep((long) ms);
    }

    // ---------------------------------------------------------------- memory

    public static long freeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public static long totalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    /** Memory not yet taken by the heap from the platform (none on CLDC). */
    public static long spareMemory() {
        return 0L;
    }

    public static void collectGarbage() {
        System.gc();
    }

    /** Frees a packet tree: unlinks every node below and beside it. */
    public static void free(Label node) {
        while (node != null) {
            // next is saved first, because the node is unlinked below. Siblings are walked in a
            // loop and children by recursion.
            Label next = node.next;
            free(node.firstChild);
            if (node.value instanceof Object[]) {
                Object[] children = (Object[]) node.value;
                for (int i = 0; i < children.length; i++) {
                    if (children[i] instanceof Label) free((Label) children[i]);
                    // Array slots are nulled even when they are not Labels, so the array holds
                    // nothing afterwards.
                    children[i] = null;
                }
            }
            node.firstChild = null;
            node.next = null;
            node.value = null;
            node = next;
        }
    }

    /** Frees what hangs below a cache entry (its fields and content stay). */
    public static void freeChildren(Label entry) {
        if (entry != null) {
            free(entry.firstChild);
            entry.firstChild = null;
        }
    }

    // ---------------------------------------------------------------- bits

    public static boolean hasFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    public static int setFlag(int value, int mask) {
        return value | mask;
    }

    public static int clearFlag(int value, int mask) {
        return value & ~mask;
    }

    /** Page kinds with bit 1024 (server-built pages) take the '$' arguments and the query fields. */
    public static boolean isFlagged(int kind) {
        return (kind & 1024) != 0;
    }

    // ---------------------------------------------------------------- element kinds
    // 0 text, 4 link (subkind 0 text, 6 image), 6 image, 11 block, 12 form control (subkind 0 text,
    // 1 password, 2 checkbox, 3 radio, 7 hidden, 8 image button, 14 select, 18 textarea, -120/-121
    // list rows), 13 script, 14 group start, 27 rule, 44 group header, -120..-123 list rows
    // (favourites, files, downloads).

    /** Link elements: their record starts with the int pointer to the link record. */
    public static boolean isLinkKind(int kind, int subKind) {
        return kind == 4;
    }

    /** Text links: the link pointer, then a text-run record (an image link holds an image ref). */
    public static boolean isTextLink(int kind, int subKind) {
        return kind == 4 && subKind == 0;
    }

    /** Elements holding a text run. */
    public static boolean hasText(int kind, int subKind) {
        return kind == 0 || (kind == 4 && subKind == 0);
    }

    public static boolean isVisibleKind(int kind) {
        return kind == 0 || kind == 4;
    }

    public static boolean isImageKind(int kind, int subKind) {
        return kind == 6 || (kind == 4 && subKind == 6) || (kind == 12 && subKind == 8);
    }

    /** Links, group headers, visible controls and the list rows -120..-123 (favourites, files, downloads). */
    public static boolean isFocusable(int kind, int subKind) {
        return kind == 4 || kind == 44 || (kind == 12 && subKind != 7) || (kind <= -120 && kind >= -123);
    }

    /** Text entry controls. */
    public static boolean isInputKind(int kind, int subKind) {
        return kind == 12 && (subKind == 0 || subKind == 1 || subKind == 18);
    }

    public static boolean isViewable(int kind, int subKind) {
        return hasText(kind, subKind) || isImageKind(kind, subKind);
    }

    /** Elements that paint their own background (controls and images). */
    public static boolean hasBackground(int kind, int subKind) {
        return kind == 12 || isImageKind(kind, subKind);
    }

    /** Controls drawn with a border, whose focus frame lies one pixel outside. */
    public static boolean hasOutline(int kind, int subKind) {
        return kind == 12 && subKind >= 0 && subKind != 7;
    }

    /** A link or control of the POST method (attribute 1). */
    public static boolean isPostMethod(int kind, int attr) {
        return (kind == 4 || kind == 12) && attr == 1;
    }

    // ---------------------------------------------------------------- page tests

    /** Pages with link records join the elements of one link. */
    public static boolean groupsSpans(ArrayUtil page) {
        return page != null && page.linkRecords != null;
    }

    /** Elements a and b are parts of one link: both links with the same link record. */
    public static boolean sameSpan(ArrayUtil page, int a, int b) {
        try {
            // The same valid-looking index matches itself. Negative, out-of-range or different
            // indexes fall through to false. Reading past data is caught and also gives false.
            if (a < 0 || b < 0 || a >= page.count || b >= page.count || a == b) return a == b && a >= 0;
            // The first int of each link record is its link-record pointer. Two elements with
            // equal pointers are one link.
            return page.kinds[a] == 4 && page.kinds[b] == 4
                    && readInt(page.data, page.dataOffsets[a]) == readInt(page.data, page.dataOffsets[b]);
        } catch (Exception e) {
            return false;
        }
    }

    /** Element index belongs to the link of the focused element. */
    public static boolean isPartOf(ArrayUtil page, int focused, int index) {
        return focused >= 0 && sameSpan(page, focused, index);
    }

    /** Pages without a line table are painted whole. */
    public static boolean paintsAll(ArrayUtil page) {
        return page.lineTops == null || page.lineCount <= 0;
    }

    /** Page option 16: images are tiled over their cell. */
    public static boolean isTiled(ArrayUtil page) {
        return hasFlag(page.options, 16);
    }

    /** Page option 32: elements may overlap, so every hit is collected. */
    public static boolean allowsOverlap(ArrayUtil page) {
        return hasFlag(page.options, 32);
    }

    // ---------------------------------------------------------------- rectangles

    /** Point (px, py) in the rectangle x, y, w, h. */
    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        // Half-open: x = 10, w = 5 covers x 10..14, and 15 is outside.
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    /** A release no more than 8 pixels from the press counts as a tap. */
    public static boolean isTap(int x, int y, int pressX, int pressY) {
        // Both axes count. A release 9 pixels away in either direction is a drag, not a tap.
        return Math.abs(x - pressX) <= 8 && Math.abs(y - pressY) <= 8;
    }

    /** The two rectangles overlap. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Empty rectangles never intersect. Rectangles that only touch at an edge do not either.
        return w1 > 0 && h1 > 0 && w2 > 0 && h2 > 0 && x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Writes the common part {x, y, w, h} into out; false (out zeroed) when there is none. */
    public static boolean intersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int[] out) {
        // (0, 0, 10, 10) with (5, 5, 10, 10) gives {5, 5, 5, 5}.
        int x = Math.max(x1, x2);
        int y = Math.max(y1, y2);
        int w = Math.min(x1 + w1, x2 + w2) - x;
        int h = Math.min(y1 + h1, y2 + h2) - y;
        if (w <= 0 || h <= 0) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return false;
        }
        out[0] = x;
        out[1] = y;
        out[2] = w;
        out[3] = h;
        return true;
    }

    public static boolean intersectRects(int[] a, int[] b, int[] out) {
        return intersect(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3], out);
    }

    // ---------------------------------------------------------------- fonts

    /** The font of an index, or null outside 0..11. */
    public static Font getFont(int index) {
        if (index < 0 || index >= FONTS) return null;
        // Fonts are made on first use. clears nulls the table, and this recreates it.
        if (fonts == null) fonts = new Font[FONTS];
        Font f = fonts[index];
        if (f == null) {
            // Index 6 is size 1 (medium) and style 2 (italic). Index 3 is small bold italic.
            int size = index >> 2;
            f = Font.getFont(Font.FACE_SYSTEM, index & 3,
                    size == 0 ? Font.SIZE_SMALL : size == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
            fonts[index] = f;
        }
        return f;
    }

    public static Font fontForIndex(int index) {
        Font f = getFont(index);
        // Indexes outside 0..11 fall back to font 0 instead of null.
        return f != null ? f : getFont(0);
    }

    /** The index of a font (its size and bold/italic style). */
    public static int fontIndex(Font font) {
        if (font == null) return 0;
        int size = font.getSize() == Font.SIZE_LARGE ? 2 : font.getSize() == Font.SIZE_MEDIUM ? 1 : 0;
        // & 3 drops the underline bit, so an underlined font maps to its plain index.
        return size * 4 + (font.getStyle() & 3);
    }

    /** Creates the fonts and their y offsets. */
    public static void prepareFonts() {
        for (int i = 0; i < FONTS; i++) getFont(i);
        if (fontYOffsets == null) fontYOffsets = new int[FONTS];
    }

    public static int fontHeight(int index) {
        return fontForIndex(index).getHeight();
    }

    public static int stringWidth(int index, String s) {
        return s == null ? 0 : fontForIndex(index).stringWidth(s);
    }

    public static int textWidth(int index, char[] c) {
        return c == null ? 0 : fontForIndex(index).charsWidth(c, 0, c.length);
    }

    public static int textWidthRange(int index, char[] c, int off, int len) {
        return c == null || len <= 0 ? 0 : fontForIndex(index).charsWidth(c, off, len);
    }

    public static int charWidth(int index, char c) {
        return fontForIndex(index).charWidth(c);
    }

    /** How many leading chars of s fit in width. */
    public static int fitLength(String s, int width, int index) {
        if (s == null) return 0;
        Font f = fontForIndex(index);
        int w = 0;
        int n = s.length();
        for (int i = 0; i < n; i++) {
            w += f.charWidth(s.charAt(i));
            // Character i is the first that does not fit, so i characters fit. That is 0 when even
            // the first is too wide.
            if (w > width) return i;
        }
        return n;
    }

    /**
     * The length of the first line of s in width (font, else the font index): up to and including
     * a line break, else, with wordWrap, cut after the last space that fits. At least one char.
     */
    public static int fitLengthWrapped(String s, int width, Font font, int index, boolean wordWrap) {
        if (s == null || s.length() == 0) return 0;
        Font f = font != null ? font : fontForIndex(index);
        int n = s.length();
        int w = 0;
        int lastSpace = -1;
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            // The line break counts in the length, so the caller's substring consumes it.
            if (c == '\n') return i + 1;
            w += f.charWidth(c);
            if (w > width) {
                // A space at position 0 is not a break point. The result is always at least 1, so
                // a caller looping over the rest always advances.
                if (wordWrap && lastSpace > 0) return lastSpace + 1;
                return i > 0 ? i : 1;
            }
            if (c == ' ') lastSpace = i;
        }
        return n;
    }

    /** s cut to width, ending in suffix ("" when null) if it had to be cut. */
    public static String fitText(String s, int width, int index, String suffix) {
        if (s == null) return null;
        if (stringWidth(index, s) <= width) return s;
        if (suffix == null) suffix = "";
        // The suffix's width is reserved first. A suffix wider than width leaves only the suffix.
        int n = fitLength(s, width - stringWidth(index, suffix), index);
        return s.substring(0, Math.max(0, n)) + suffix;
    }

    /** Splits text into lines no wider than width. */
    public static char[][] wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        String rest = text == null ? "" : text;
        while (rest.length() > 0) {
            // Index 0 is used only when font is null.
            int n = fitLengthWrapped(rest, width, font, 0, true);
            String line = rest.substring(0, n);
            rest = rest.substring(n);
            if (line.endsWith("\n")) line = line.substring(0, line.length() - 1);
            // Lines are trimmed. A line of only spaces becomes an empty array but still counts as
            // a line.
            lines.addElement(line.trim().toCharArray());
        }
        char[][] out = new char[lines.size()][];
        lines.copyInto(out);
        return out;
    }

    // ---------------------------------------------------------------- strings

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Null, empty or only spaces. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** A channel property enables its channel unless empty or "0". */
    public static boolean isEnabled(String s) {
        // " 0 " also disables, because of the trim.
        return !isBlank(s) && !"0".equals(s.trim());
    }

    /** A host name worth remembering: no spaces, a dot inside. */
    public static boolean isValidHost(String s) {
        if (isBlank(s) || s.indexOf(' ') != -1) return false;
        int dot = s.indexOf('.');
        // The first dot must be neither the first nor the last character: "a.b" passes, ".com" and
        // "host." do not.
        return dot > 0 && dot < s.length() - 1;
    }

    public static String concat(String a, String b) {
        // StringBuffer.append of a null String appends "null".
        return new StringBuffer().append(a).append(b).toString();
    }

    public static String concat3(String a, String b, String c) {
        return new StringBuffer().append(a).append(b).append(c).toString();
    }

    public static String concat5(String a, String b, String c, String d, String e) {
        return new StringBuffer().append(a).append(b).append(c).append(d).append(e).toString();
    }

    /** Puts a for "%1" and b for "%2" in pattern; without them the three are joined. */
    public static String format(String pattern, String a, String b) {
        if (pattern == null) pattern = "";
        // With no placeholder, the arguments are appended: format("x", "a", "b") gives "xab".
        if (pattern.indexOf("%1") == -1 && pattern.indexOf("%2") == -1) return concat3(pattern, a, b);
        return replace(replace(pattern, "%1", a), "%2", b);
    }

    /** Every occurrence of what in src replaced by with. */
    public static String replace(String src, String what, String with) {
        // An empty what returns src unchanged. indexOf("") matches at every position.
        if (src == null || isEmpty(what)) return src;
        if (with == null) with = "";
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int at;
        while ((at = src.indexOf(what, from)) != -1) {
            sb.append(src.substring(from, at)).append(with);
            // The search resumes after the match, so a replacement containing what is never
            // scanned again: replace("aa", "a", "aa") gives "aaaa".
            from = at + what.length();
        }
        return sb.append(src.substring(from)).toString();
    }

    /** Splits s at every sep; empty parts are kept only with keepEmpty. */
    public static String[] split(String s, String sep, boolean keepEmpty) {
        Vector parts = new Vector();
        if (s != null) {
            int from = 0;
            int at;
            while ((at = s.indexOf(sep, from)) != -1) {
                String part = s.substring(from, at);
                // split("a,,b", ",") gives {"a", "b"}; with keepEmpty it gives {"a", "", "b"}.
                if (keepEmpty || part.length() > 0) parts.addElement(part);
                from = at + sep.length();
            }
            String part = s.substring(from);
            if (keepEmpty || part.length() > 0) parts.addElement(part);
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    public static String[] split(String s, String sep) {
        return split(s, sep, false);
    }

    public static String[] splitAll(String s, String sep) {
        return split(s, sep, true);
    }

    /** URL encoding of the UTF-8 bytes. */
    public static String encode(String s) {
        return TextUtil.encode(s, null);
    }

    /** UTF-8 bytes. */
    public static byte[] toBytes(String s) {
        if (s == null) return null;
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding where UTF-8 is not supported.
            return s.getBytes();
        }
    }

    /** Text of UTF-8 bytes (a String or chars as they are). */
    public static String toText(Object o) {
        if (o == null) return null;
        if (o instanceof String) return (String) o;
        if (o instanceof char[]) return new String((char[]) o);
        // Anything other than String, char[] or null must be byte[], or the cast throws
        // ClassCastException.
        byte[] b = (byte[]) o;
        StringBuffer sb = new StringBuffer(b.length);
        appendChars(b, 0, b.length, sb);
        return sb.toString();
    }

    public static String decodeText(Object o) throws IOException {
        return toText(o);
    }

    /** Equal values: the same array contents, or equal objects. */
    public static boolean matchesValue(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a instanceof byte[] && b instanceof byte[]) {
            byte[] x = (byte[]) a;
            byte[] y = (byte[]) b;
            if (x.length != y.length) return false;
            for (int i = 0; i < x.length; i++) if (x[i] != y[i]) return false;
            return true;
        }
        return a.equals(b);
    }

    /** A 64-bit hash of s (FNV-1a over its chars), the key of an image in the cache. */
    public static Long toKey(String s) {
        long h = 0xcbf29ce484222325L;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                h ^= s.charAt(i);
                // The multiplication wraps modulo 2^64 as FNV-1a expects. It works on chars, not
                // UTF-8 bytes.
                h *= 0x100000001b3L;
            }
        }
        return new Long(h);
    }

    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            // Null, blank or non-numeric input gives -1, which callers cannot tell from a parsed
            // -1.
            return -1;
        }
    }

    /** A number typed by the user (throws on anything else). */
    public static int parseSize(String s) {
        return Integer.parseInt(s.trim());
    }

    /** "1023 B", "1.5 KB", "2.3 MB". */
    public static String formatSize(long n) {
        if (n < 1024L) return n + " B";
        // Tenths are truncated, not rounded: 1536 gives 15360 / 1024 = 15, so "1.5 KB"; 1048575
        // gives "1023.9 KB".
        if (n < 1048576L) return tenths(n * 10L / 1024L) + " KB";
        return tenths(n * 10L / 1048576L) + " MB";
    }

    private static String tenths(long t) {
        return (t / 10L) + "." + (t % 10L);
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /** "HH:MM" of now. */
    public static String formatTime() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        return two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
    }

    /**
     * "YYYY-MM-DD HH:MM" of time (ms) moved by offset minutes; style 1 gives the date only. 0 is
     * shown as "-".
     */
    public static String formatDate(int style, int offset, long time) {
        if (time == 0L) return "-";
        Calendar c = Calendar.getInstance();
        // 60000L makes the product long, so the minute offset cannot overflow int.
        c.setTime(new Date(time + offset * 60000L));
        // Calendar months run from 0, hence the + 1.
        String d = c.get(Calendar.YEAR) + "-" + two(c.get(Calendar.MONTH) + 1) + "-" + two(c.get(Calendar.DAY_OF_MONTH));
        if (style == 1) return d;
        return d + " " + two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
    }

    private static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";

    /** An HTTP date ("Wdy, DD Mon YYYY HH:MM:SS GMT", also with '-' between the date parts) in ms, 0 if unreadable. */
    public static long parseDate(String s) {
        try {
            // Dashes and commas become spaces, so both the "DD Mon YYYY" and the "DD-Mon-YY" forms
            // split into the same parts.
            String[] p = split(replace(replace(s.trim(), "-", " "), ",", " "), " ", false);
            int i = 0;
            // A leading weekday is skipped. The day is then the first numeric part.
            if (p[0].length() > 0 && !Character.isDigit(p[0].charAt(0))) i = 1;
            int day = Integer.parseInt(p[i]);
            // Months are matched by their first three letters. The position in MONTHS divided by 3
            // gives the 0-based month: "mar" at 6 gives 2.
            int month = MONTHS.indexOf(p[i + 1].toLowerCase().substring(0, 3)) / 3;
            int year = Integer.parseInt(p[i + 2]);
            // Two-digit years below 70 are taken as 20xx, the rest as 19xx.
            if (year < 100) year += year < 70 ? 2000 : 1900;
            String[] t = split(p[i + 3], ":", false);
            // A GMT calendar makes the result independent of the device's time zone.
            Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(t[1]));
            c.set(Calendar.SECOND, Integer.parseInt(t[2]));
            c.set(Calendar.MILLISECOND, 0);
            return c.getTime().getTime();
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Digits of a phone number, with a leading '+'. */
    public static String normalize(String number) {
        if (number == null) return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            // '+' is kept only as the first kept character. Every other non-digit is dropped.
            if (c >= '0' && c <= '9' || c == '+' && sb.length() == 0) sb.append(c);
        }
        return sb.toString();
    }

    /** The number of a "tel:" or "wtai://wp/mc;" link, up to a ';' or '?'; null without digits. */
    public static String extractPhoneNumber(String url) {
        if (url == null) return null;
        String s = url;
        // For "wtai:" links this is the last ';'. For other links the branch below takes the text
        // after the first ':'.
        int at = s.lastIndexOf(';', s.startsWith("wtai:") ? s.length() : 0);
        if (s.startsWith("wtai:") && at != -1) {
            s = s.substring(at + 1);
        } else if ((at = s.indexOf(':')) != -1) {
            s = s.substring(at + 1);
        }
        int end = s.indexOf(';');
        if (end == -1) end = s.indexOf('?');
        if (end != -1) s = s.substring(0, end);
        s = normalize(s);
        // "tel:12-34;x" gives "1234". A number without digits gives null, not "".
        return s.length() == 0 ? null : s;
    }

    /** A saved text shown on one line. */
    public static String displayName(String s) {
        if (s == null) return "";
        return replace(replace(s, "\r", ""), "\n", " ");
    }

    // ---------------------------------------------------------------- page bytes (big-endian)

    public static int readInt(byte[] b, int off) {
        // The top byte is not masked, so its sign carries into the result as the int's sign.
        return (b[off] << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    /** 2 bytes, as a signed short. */
    public static int readShort(byte[] b, int off) {
        // The cast sign-extends: bytes 0xFF 0xFE give -2.
        return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
    }

    public static void writeValue(byte[] b, int off, int value) {
        b[off] = (byte) (value >> 24);
        b[off + 1] = (byte) (value >> 16);
        b[off + 2] = (byte) (value >> 8);
        b[off + 3] = (byte) value;
    }

    /** Appends len UTF-8 bytes from b[off] as chars. */
    public static void appendChars(byte[] b, int off, int len, StringBuffer sb) {
        int end = off + len;
        while (off < end) {
            int c = b[off++] & 0xFF;
            // Only 2- and 3-byte UTF-8 sequences are decoded. A lead byte whose continuation bytes
            // lie past end is appended as its own value.
            if (c >= 0xE0 && off + 1 < end) {
                c = ((c & 0x0F) << 12) | ((b[off] & 0x3F) << 6) | (b[off + 1] & 0x3F);
                off += 2;
            } else if (c >= 0xC0 && off < end) {
                c = ((c & 0x1F) << 6) | (b[off] & 0x3F);
                off++;
            }
            sb.append((char) c);
        }
    }

    /** A string stored as a short length and that many UTF-8 bytes: {String, Integer end offset}. */
    public static Object[] readString(byte[] b, int off) {
        // The length is a signed short, so at most 32767 bytes. The returned end offset is where
        // the next field starts.
        int len = readShort(b, off);
        StringBuffer sb = new StringBuffer(len);
        appendChars(b, off + 2, len, sb);
        return new Object[]{sb.toString(), new Integer(off + 2 + len)};
    }

    public static byte[] combine(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Sorts the columns of m by the values of its row 1, largest first (stable). */
    public static int[][] sortColumns(int[][] m) {
        int n = m[0].length;
        for (int i = 1; i < n; i++) {
            // Insertion sort. The strict < leaves equal values in order, and whole columns move
            // across every row.
            for (int j = i; j > 0 && m[1][j - 1] < m[1][j]; j--) {
                for (int r = 0; r < m.length; r++) {
                    int t = m[r][j];
                    m[r][j] = m[r][j - 1];
                    m[r][j - 1] = t;
                }
            }
        }
        return m;
    }

    // ---------------------------------------------------------------- compression
    // Format: 4 bytes original length (big-endian), then tokens to the end. A token byte c < 128 is
    // followed by c + 1 literal bytes; c >= 128 copies (c & 127) + 3 bytes from 2-byte big-endian
    // distance d (1..65535) back in the output (the copy may overlap itself).

    private static final int MIN_MATCH = 3;
    private static final int MAX_MATCH = 130;

    public static byte[] compress(byte[] in) {
        // A 4-byte length header comes first, so decompress can size its output at once.
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length / 2 + 16);
        int n = in.length;
        out.write(n >>> 24);
        out.write(n >>> 16);
        out.write(n >>> 8);
        out.write(n);
        // The hash table holds the last position seen for each 12-bit hash of three bytes; -1
        // means none.
        int[] last = new int[4096];
        for (int i = 0; i < last.length; i++) last[i] = -1;
        int pos = 0;
        int litStart = 0;
        while (pos < n) {
            int len = 0;
            int dist = 0;
            if (pos + MIN_MATCH <= n) {
                int h = (((in[pos] & 0xFF) << 8) ^ ((in[pos + 1] & 0xFF) << 4) ^ (in[pos + 2] & 0xFF)) & 4095;
                int cand = last[h];
                // Only positions where a match is tried are entered. Bytes inside a match are not
                // hashed.
                last[h] = pos;
                // Distances must fit the 2-byte field. Older candidates are not used.
                if (cand >= 0 && pos - cand <= 65535) {
                    // 130 = 127 + 3, the longest length a 7-bit token can carry.
                    int max = Math.min(MAX_MATCH, n - pos);
                    while (len < max && in[cand + len] == in[pos + len]) len++;
                    dist = pos - cand;
                }
            }
            // Matches shorter than 3 bytes are left in the literal run.
            if (len >= MIN_MATCH) {
                // Pending literals are written before the match token, keeping the output in input
                // order.
                writeLiterals(out, in, litStart, pos);
                out.write(128 | (len - MIN_MATCH));
                out.write(dist >>> 8);
                out.write(dist);
                pos += len;
                litStart = pos;
            } else {
                pos++;
            }
        }
        writeLiterals(out, in, litStart, n);
        return out.toByteArray();
    }

    private static void writeLiterals(ByteArrayOutputStream out, byte[] in, int from, int to) {
        while (from < to) {
            // Literal runs hold 1..128 bytes, stored as a count of 0..127, below the match bit.
            int k = Math.min(128, to - from);
            out.write(k - 1);
            out.write(in, from, k);
            from += k;
        }
    }

    /** The inverse of compress. */
    public static byte[] decompress(byte[] in) {
        int n = readInt(in, 0);
        byte[] out = new byte[n];
        int o = 0;
        int i = 4;
        // Decoding stops at the stored length. Bytes after the last needed token are ignored.
        while (o < n) {
            int c = in[i++] & 0xFF;
            if (c < 128) {
                System.arraycopy(in, i, out, o, c + 1);
                i += c + 1;
                o += c + 1;
            } else {
                int len = (c & 127) + MIN_MATCH;
                int from = o - (((in[i] & 0xFF) << 8) | (in[i + 1] & 0xFF));
                i += 2;
                while (len-- > 0) out[o++] = out[from++];
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- forms
    // A control is a Row of type 12 in page.rows (element i: rows[order[i]]); its group is the
    // index of its form record (type 0, flags[0] = method 0 GET / 1 POST). Values: text fields,
    // textareas and hidden fields their text; checkboxes and radio buttons, when checked,
    // their value bytes (initialText, "on" without); selects the values of the chosen options.

    /** The Row of the focused element, or null. */
    private static Row focusedRow(ArrayUtil page) {
        try {
            return (Row) page.rows.elementAt(page.order[page.selected]);
        } catch (Exception e) {
            return null;
        }
    }

    /** Name/value pairs of the controls of form (of every form when form is -1). */
    private static void collect(ArrayUtil page, int form, Vector names, Vector values) {
        if (page == null || page.rows == null) return;
        for (int i = 0; i < page.rows.size(); i++) {
            Row r = (Row) page.rows.elementAt(i);
            // Only non-disabled type-12 rows are taken; with form -1 they come from every form.
            if (r.type != 12 || form != -1 && r.group != form || r.disabled) continue;
            String name = toText(r.name);
            // Controls without a name send nothing.
            if (isEmpty(name)) continue;
            if (r.subtype == 2 || r.subtype == 3) {
                if (!r.checked) continue;
                names.addElement(name);
                values.addElement(r.initialText != null && r.initialText.length > 0 ? toText(r.initialText) : "on");
            } else if (r.subtype == 14) {
                int n = r.options == null ? 0 : r.options.size();
                // With modes[0] 1 the select is multiple, and selection holds 1 for each chosen
                // option. Otherwise selection[0] is the one chosen index.
                boolean multiple = r.modes != null && r.modes.length > 0 && r.modes[0] == 1;
                for (int k = 0; k < n && r.selection != null; k++) {
                    if (multiple ? k < r.selection.length && r.selection[k] == 1 : r.selection.length > 0 && r.selection[0] == k) {
                        Object[] o = (Object[]) r.options.elementAt(k);
                        names.addElement(name);
                        // An option's value is sent when it has one, else its label.
                        values.addElement(o.length > 2 && o[2] != null ? toText(o[2]) : toText(o[0]));
                    }
                }
            } else if (r.subtype == 0 || r.subtype == 1 || r.subtype == 7 || r.subtype == 18) {
                names.addElement(name);
                values.addElement(r.text == null ? "" : r.text);
            }
        }
    }

    private static String[] strings(Vector v) {
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }

    private static void fill(String[][] out, Vector names, Vector values) {
        out[0] = strings(names);
        out[1] = strings(values);
    }

    /** The fields of the form of the focused control: out[0] names, out[1] values. */
    public static void fillForm(String[][] out, ArrayUtil page) {
        Vector names = new Vector();
        Vector values = new Vector();
        Row r = focusedRow(page);
        // With no focused row the fields of every form are taken.
        collect(page, r != null ? r.group : -1, names, values);
        fill(out, names, values);
    }

    /** Adds the name and text of the pressed control (a submit button) to out. */
    public static void fillQuery(String[][] out, ArrayUtil page) {
        Row r = focusedRow(page);
        String name = r != null && r.type == 12 ? toText(r.name) : null;
        if (isEmpty(name)) return;
        Vector names = new Vector();
        Vector values = new Vector();
        // out may come in empty (out[0] null). Existing pairs stay in front, and the pressed
        // control is added last.
        for (int i = 0; out[0] != null && i < out[0].length; i++) {
            names.addElement(out[0][i]);
            values.addElement(out[1][i]);
        }
        names.addElement(name);
        values.addElement(r.text == null ? "" : r.text);
        fill(out, names, values);
    }

    /** The page's pending arguments (buildArgs of an in-page link): out[0] names, out[1] values. */
    public static void fillSlots(String[][] out, ArrayUtil page) {
        Vector names = new Vector();
        Vector values = new Vector();
        if (page != null && page.pendingArgs != null) {
            Enumeration e = page.pendingArgs.keys();
            while (e.hasMoreElements()) {
                Object k = e.nextElement();
                names.addElement(k);
                values.addElement(page.pendingArgs.get(k));
            }
        }
        fill(out, names, values);
    }

    /** The field values of every form of the page by name (the file browser's rename form, dwfn). */
    public static Hashtable parseForm(ArrayUtil page) {
        Vector names = new Vector();
        Vector values = new Vector();
        collect(page, -1, names, values);
        Hashtable h = new Hashtable();
        // A later field with the same name replaces an earlier one in the table.
        for (int i = 0; i < names.size(); i++) h.put(names.elementAt(i), values.elementAt(i));
        return h;
    }

    /** The '$' arguments: the page's field values by name, only the names in keys (a Vector of name bytes) when given. */
    public static Hashtable buildArgs(ArrayUtil page, Vector keys, int index) {
        Hashtable all = parseForm(page);
        if (keys == null) return all;
        Hashtable h = new Hashtable();
        for (int i = 0; i < keys.size(); i++) {
            String k = toText(keys.elementAt(i));
            // Names are given as bytes and compared as text. Names with no field are left out.
            Object v = k == null ? null : all.get(k);
            if (v != null) h.put(k, v);
        }
        return h;
    }

    /** The method of the focused control's form (its record's flags[0]: 0 GET, 1 POST). */
    public static byte formOf(ArrayUtil page) {
        try {
            // Any failure (no focus, no form record, no flags) gives 0, GET.
            Row form = (Row) page.rows.elementAt(focusedRow(page).group);
            return form.flags[0];
        } catch (Exception e) {
            return 0;
        }
    }

    /** The URL of the page's focused link, else the page URL. */
    public static String resolveUrl(ArrayUtil page) {
        try {
            Object[] info = DocumentPainter.inputFieldInfo(page, page.selected);
            if (info != null && info[0] instanceof String && ((String) info[0]).length() > 0) return (String) info[0];
        } catch (Exception e) {
        }
        return page.url;
    }

    // ---------------------------------------------------------------- resources and images

    /** A resource bundled beside the classes (src/main/resources/app/ui/NAME), or null. */
    public static byte[] readResource(String name, Game game) {
        InputStream in = null;
        try {
            in = Bytes.class.getResourceAsStream(name);
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
    }

    /** The bundled list icon NAME (app/ui/NAME.png), or null. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/app/ui/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /** The image at half opacity (itself where alpha is not supported). */
    public static Image toTranslucent(Image img) {
        try {
            int w = img.getWidth();
            int h = img.getHeight();
            int[] rgb = new int[w * h];
            img.getRGB(rgb, 0, w, 0, 0, w, h);
            // Every pixel gets alpha 0x80, transparent ones included, so their RGB shows at half
            // strength.
            for (int i = 0; i < rgb.length; i++) rgb[i] = (rgb[i] & 0xFFFFFF) | 0x80000000;
            return Image.createRGBImage(rgb, w, h, true);
        } catch (Throwable t) {
            return img;
        }
    }

    // ---------------------------------------------------------------- alerts

    public static void showAlert(lib.Display display, String text, Displayable next) {
        showAlert(display, text, next, 2000, 1, null);
    }

    /**
     * Shows text, then next. timeout in ms (0: until dismissed); type 1 info, 2 warning, 3 error,
     * else confirmation; command (may be null) is added and goes to the Game's commandAction.
     */
    public static void showAlert(lib.Display display, String text, Displayable next, int timeout, int type, Command command) {
        Alert alert = new Alert(null, text, null,
                type == 1 ? AlertType.INFO : type == 2 ? AlertType.WARNING : type == 3 ? AlertType.ERROR : AlertType.CONFIRMATION);
        // A timeout of zero or less keeps the alert until it is dismissed.
        alert.setTimeout(timeout > 0 ? timeout : Alert.FOREVER);
        if (command != null) alert.addCommand(command);
        // Each alert gets its own listener, which remembers where to go on dismissal.
        alert.setCommandListener(new Bytes(display, next, command));
        display.setCurrent(alert);
    }

    public static void showTimedAlert(lib.Display display, String text, Displayable next, int timeout, int type) {
        showAlert(display, text, next, timeout, type, null);
    }

    public final void commandAction(Command c, Displayable d) {
        // Only the alert's own command goes on to the Game. Any other command, such as the
        // dismiss, shows next.
        if (c == command && command != null && WebClient.core != null) {
            WebClient.core.commandAction(c, d);
        } else {
            display.setCurrent(next);
        }
    }

    // ---------------------------------------------------------------- colour themes

    /**
     * Theme 0 (blue) and 1 (dark), as Config.colorScheme chooses. Each entry is {index, blue, dark};
     * indexes not listed take the text colour of their theme. 0/1/38 header fill and lines (title
     * text 6, labels 7 in white), 2..5, 45, 46, 67..69, 72, 100, 103, 130, 179..182 the menus
     * (Dialog: background, frames, highlight bands, text), 47 text and 48 link colour of the
     * pages (0xA1FFFFFF / 0xA2FFFFFF), 116/117 info page text/background.
     */
    private static final int[] THEME = {
        0, 0x2A8AD8, 0x202020,   1, 0x71BDFC, 0x303030,   2, 0xF4F8FC, 0x282828,   3, 0xD0DCE8, 0x404040,
        4, 0x5A7FB0, 0x606060,   5, 0x5AA0F0, 0x3A5F8A,   6, 0xFFFFFF, 0xE0E0E0,   7, 0xFFFFFF, 0xC0C0C0,
        8, 0x3070C0, 0x4070A0,   9, 0x5090E0, 0x5080B0,   10, 0x2060B0, 0x305080,  11, 0x000000, 0xD0D0D0,
        12, 0xFFF0A0, 0x505020,  13, 0xD0D8E0, 0x303030,  14, 0x6080A0, 0x707070,  18, 0xFFFFFF, 0x101010,
        21, 0xC0C8D0, 0x404040,  22, 0xFFD860, 0x606020,  24, 0x404040, 0xC0C0C0,  38, 0x1A5A9A, 0x181818,
        40, 0x000000, 0xE0E0E0,  43, 0x202020, 0xE0E0E0,  44, 0xE0E8F0, 0x383838,  45, 0xE4EAF0, 0x202020,
        46, 0xA0A8B0, 0x606060,  47, 0x000000, 0xE0E0E0,  48, 0x0000CC, 0x80B0FF,  67, 0xFFFFFF, 0xFFFFFF,
        68, 0x102040, 0xD0D0D0,  69, 0x506070, 0xA0A0A0,  70, 0x103070, 0x203050,  71, 0x7090C0, 0x505050,
        72, 0xC8D0D8, 0x383838,  73, 0xB0C8E0, 0x707070,  74, 0xE0E0E0, 0x303030,  75, 0x404040, 0xC0C0C0,
        76, 0x2050A0, 0x304060,  82, 0x6080A0, 0x606060,  83, 0x8098B8, 0x808080,  84, 0x6080A0, 0x606060,
        100, 0x808890, 0x101010, 101, 0x2050A0, 0x202020, 102, 0x5080C0, 0x404040, 103, 0xFFFFFF, 0xFFFFFF,
        104, 0xE0E8F0, 0x303030, 105, 0xFFFFFF, 0xE0E0E0, 106, 0xFFFFFF, 0x505050, 107, 0x2050A0, 0x202020,
        108, 0x3060B0, 0x303030, 113, 0xFFFFFF, 0xC0C0C0, 114, 0xFFFFFF, 0xC0C0C0, 116, 0x000000, 0xE0E0E0,
        117, 0xFFFFFF, 0x101010, 125, 0xFFFFFF, 0xC0C0C0, 126, 0x3060A0, 0x303030, 127, 0x2050A0, 0x202020,
        128, 0x1040A0, 0x181818, 130, 0xB0B8C0, 0x505050, 131, 0xE0E8F0, 0x303030, 132, 0xC8D8E8, 0x383838,
        133, 0x3060A0, 0x5080C0, 134, 0x2050A0, 0x406090, 135, 0x5080C0, 0x6090D0, 136, 0x8098B8, 0x606060,
        145, 0xC8D8E8, 0x383838, 146, 0xE0E8F0, 0x303030, 179, 0x4A94EA, 0x3A5F8A, 180, 0x3B88E0, 0x3A5F8A,
        181, 0x2F7DD6, 0x3A5F8A, 182, 0x2570C8, 0x2A4A70
    };

    private static int[][] makePalettes() {
        // 190 colour indexes per theme. Every index in THEME must stay below 190.
        int[][] p = new int[2][190];
        for (int i = 0; i < 190; i++) {
            p[0][i] = 0x000000;
            p[1][i] = 0xE0E0E0;
        }
        // Defaults are written first, then the listed entries override them.
        for (int i = 0; i < THEME.length; i += 3) {
            p[0][THEME[i]] = THEME[i + 1];
            p[1][THEME[i]] = THEME[i + 2];
        }
        return p;
    }

    // Last, so that the tables above are set when cinitclone runs.
    static {
        Static.regClass(10);
        cinitclone();
    }
}
