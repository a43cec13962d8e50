package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import lib.Display;

public final class Game extends KeyMap implements CommandListener {
    public WebClient webClient = null;
    public Display display = null;
    public Vector pages = new Vector(4);
    public MenuHost currentPage = null;
    public byte pageState = -1;
    private int currentIndex = -1;
    public int counter = 0;
    public int cursorIndex = 0;
    public byte viewMode = 0;
    public static byte clientType;
    public int imageLimit;
    public static boolean busy;
    public static int counter2;
    private boolean hasMultiplePages = false;
    public Dialog centerPanel = null;
    public Dialog lastEntry = null;
    private Dialog bookmarkMenu = null;
    private Vector historyList = null;
    private Vector bookmarkList = null;
    public byte choiceIndex = -1;
    public static Item2 activePage;
    public static Vector history;
    private static Vector bookmarks;
    private static Vector bookmarkUrls;
    private static Vector bookmarks2;
    public static String pendingUrl;
    public static long lastCheckTime;
    private static long lastCheckTime2;
    private static boolean initialized;
    public Hashtable cacheEntries = null;
    public Hashtable imageCache = null;
    public Image[] icons = new Image[3];
    public short animFrame = 0;
    private boolean closing = false;
    Brush cmdBack = new Brush(WebClient.menuLabels[0], (short)-1);
    Brush exitCmd = new Brush(WebClient.menuLabels[4], (short)12);
    Brush backCmd = new Brush(WebClient.menuLabels[5], (short)-1);
    Brush forwardCmd = new Brush(WebClient.menuLabels[1], (short)-1);
    Brush aboutItem = new Brush(WebClient.menuLabels[1], (short)-1);
    private Command okCommand2;
    private Command addCommand;
    private Command exitCommand2;
    private int changeCount;
    private char[] charBuffer;
    private static byte dotFrame;
    private static byte scrollUp;
    private static byte hideState;
    private static byte layoutFlag;
    private static Timer animTimer;
    private static int[] overlayBounds;
    private static char[][] keywordTable;
    private int caretPos;
    private Vector pendingEntries;
    private static String defaultHost;
    public static String defaultUrl;
    public static long lastUpdate;
    public static int screenWidth;
    public static byte accessLevel;
    public static short displayFlags;
    public static int formatVersion;
    public static String region;
    public static boolean debugMode;
    public static String appName;
    public static String appVersion;

    /**
     * Fields are read in the fixed order they are stored in. Any failed read stops silently, so
     * fields read so far keep their new values and the rest stay unchanged. With no stored record
     * nothing changes.
     */
    public final void loadSettings() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            byte[] data = Config.readSettings();
            if (data != null) {
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                this.choiceIndex = dis.readByte();
                formatVersion = dis.readInt();
                Config.sentBytes = dis.readLong();
                Config.receivedBytes = dis.readLong();
                // This long is read only to keep the stream aligned; its value is dropped.
                dis.readLong();
                Login.userId = dis.readUTF();
                Server.address = dis.readUTF();
                // Counts are signed bytes, so a stored count above 127 reads as negative and the
                // loop reads nothing.
                int count = dis.readByte();
                int i = 0;
                while (i < count) {
                    Config.options[i] = dis.readBoolean();
                    i += 1;
                }
                // out-of-range values fall back to 30
                short timeout = dis.readShort();
                Config.timeout = timeout >= 30 && timeout <= 999 ? timeout : (short)30;
                // History is cleared before its entries are read, so a failure inside the list
                // leaves it partly filled.
                history.removeAllElements();
                count = dis.readByte();
                i = 0;
                while (i < count) {
                    MenuItem item = new MenuItem();
                    item.type = dis.readByte();
                    item.name = dis.readUTF();
                    item.value = dis.readUTF();
                    history.addElement(item);
                    i += 1;
                }
                bookmarks2.removeAllElements();
                count = dis.readByte();
                i = 0;
                while (i < count) {
                    bookmarks2.addElement(dis.readUTF());
                    i += 1;
                }
                Controller.readState(dis, 0, 1);
                // Appends to pendingEntries, which must not be null here; loadSession applies it
                // and then nulls it.
                readPendingEntries(dis);
                defaultUrl = dis.readUTF();
                region = dis.readUTF();
                debugMode = dis.readBoolean();
                lastUpdate = dis.readLong();
                Controller.readState(dis, 2, 2);
            }
        } catch (Exception ex) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ex) {
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Layout is a byte count and UTF strings for bookmarks, then the same for bookmarkUrls, as
     * loadUrlLists reads them. Because counts are read back as signed bytes, each list round-trips
     * only up to 127 entries.
     */
    private static void saveUrlLists(boolean force) {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            int count = bookmarks.size();
            dos.writeByte(count);
            int i = 0;
            while (i < count) {
                dos.writeUTF((String)bookmarks.elementAt(i));
                i += 1;
            }
            count = bookmarkUrls.size();
            dos.writeByte(count);
            i = 0;
            while (i < count) {
                dos.writeUTF((String)bookmarkUrls.elementAt(i));
                i += 1;
            }
            Config.writeUrlLists(baos.toByteArray(), force);
        } catch (Exception ex) {
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception ex) {
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void loadUrlLists() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            byte[] data = Config.readUrlLists();
            if (data != null) {
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                bookmarks.removeAllElements();
                int count = dis.readByte();
                int i = 0;
                while (i < count) {
                    bookmarks.addElement(dis.readUTF());
                    i += 1;
                }
                // bookmarkUrls is cleared only after its count is read, so a stream ending right
                // after the first list leaves it untouched.
                count = dis.readByte();
                bookmarkUrls.removeAllElements();
                i = 0;
                while (i < count) {
                    bookmarkUrls.addElement(dis.readUTF());
                    i += 1;
                }
            }
        } catch (Exception ex) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ex) {
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void releaseNetwork() {
        AppBootstrap.closeConnection(AppBootstrap.connection, AppBootstrap.stream);
        AppBootstrap.connection = null;
        AppBootstrap.stream = null;
    }

    /**
     * Returns 1 when platformRequest returned true, 0 when it returned false, and 2 when it threw
     * anything.
     */
    private final int openExternal(String url) {
        try {
            if (this.webClient.platformRequest(url)) {
                return 1;
            }
            return 0;
        } catch (Throwable th) {
            return 2;
        }
    }

    private void showUrl(String url, Displayable nextScreen) {
        // Without an explicit next screen, the alert returns to whatever is shown now.
        if (nextScreen == null) {
            nextScreen = this.display.getCurrent();
        }
        AppBootstrap.showAlert(this.display, url, nextScreen);
    }

    public final void navigate(String url) {
        showUrl(url, null);
    }

    public final void openStartPage() {
        String url = WebClient.infoMessages[48];
        showUrl(url, null);
    }

    public final void openBookmarks() {
        String url = WebClient.infoMessages[50];
        showUrl(url, null);
    }

    private void shareCurrentPage() {
        openSmsUrl(getCurrentPage().getSelectedItem().url);
    }

    public final void openSmsUrl(String url) {
        StringBuffer buf = new StringBuffer("ext:sms/");
        // An empty URL falls back to the default link. For example, "x" gives "ext:sms/x (Demo
        // Browser)".
        buf.append(AppBootstrap.isEmpty(url) ? "http://wap.browser.example" : url).append(" ").append("(Demo Browser)");
        handleExtCommand(buf.toString(), null, null, null);
    }

    /**
     * True when memory was not short, or when freeMemory2 managed to free enough.
     */
    public final boolean ensureMemory(int required) {
        boolean result = true;
        if (hasEnoughMemory(required)) {
            result = freeMemory2(required);
        }
        return result;
    }

    /**
     * Returns true when memory is short and false when enough is free. The cheap check comes
     * first, then a forced collection, then the spare pool on restricted platforms, and only then
     * the high-water mark.
     */
    public static boolean hasEnoughMemory(int required) {
        if (AppBootstrap.freeMemory() > required) {
            return false;
        }
        AppBootstrap.collectGarbage();
        if (AppBootstrap.freeMemory() > required) {
            return false;
        }
        if (isRestricted() && AppBootstrap.spareMemory() > required) {
            return false;
        }
        long free = updateMemoryMark();
        // lastCheckTime minus free equals the bytes in use, so more than 4 MiB in use counts as
        // short whatever is required. For example, a mark of 6 MiB with 4.5 MiB used gives free
        // 1.5 MiB and reports short.
        if (lastCheckTime - free > 4194304L) {
            return true;
        }
        return free < ((long)required);
    }

    // keeps the highest total memory seen and returns the free memory measured against it
    public static final long updateMemoryMark() {
        long total = AppBootstrap.totalMemory();
        long free = AppBootstrap.freeMemory();
        lastCheckTime = lastCheckTime > total ? lastCheckTime : total;
        // lastCheckTime holds bytes here, not a time. For example, mark 3,000,000, total 2,000,000
        // and free 500,000 give 3,000,000 - 1,500,000 = 1,500,000.
        return lastCheckTime - (total - free);
    }

    /**
     * Frees memory in escalating steps and returns true as soon as one step leaves enough memory
     * or releases a page. After a full pass that fails, further calls within 8000 ms return false
     * without trying again.
     */
    private boolean freeMemory2(int required) {
        boolean result = false;
        long currentTime = System.currentTimeMillis();
        if (initialized && currentTime - lastCheckTime2 < 8000) {
            return false;
        }
        initialized = false;
        int i = 0;
        while (i <= 3) {
            switch (i) {
                case 0:
                    Item2 image = null;
                    try {
                        image = getActivePage().getSelectedItem();
                    } catch (Exception ex) {
                    }
                    trimImageCache(1, image);
                    trimImageCache(2, (Item2)null);
                    Controller.releaseCaches();
                    AppBootstrap.collectGarbage();
                    break;
                case 1:
                    Game self = this;
                    int timeout = i;
                    int level = required;
                    boolean released = false;
                    int size = self.pages.size();
                    int[][] pageInfo = new int[2][size];
                    for (int j = 0; j < size; j += 1) {
                        MenuHost page = (MenuHost)self.pages.elementAt(j);
                        pageInfo[0][j] = j;
                        pageInfo[1][j] = page.items.size();
                    }
                    int[] sorted = AppBootstrap.sortColumns(pageInfo)[0];
                    for (int j = 0; j < sorted.length; j += 1) {
                        MenuHost page = (MenuHost)self.pages.elementAt(sorted[j]);
                        // The current page is never released. The loop stops at the first page
                        // whose dispatchEvent reports a release, taking pages in the order
                        // sortColumns gives for their item counts.
                        if (page != null && !page.equals(self.currentPage) && (released = page.dispatchEvent(level, timeout))) {
                            break;
                        }
                    }
                    result = released;
                    break;
                case 2:
                    clearIcons();
                    AppBootstrap.collectGarbage();
                    break;
                default:
                    break;
            }
            if (result || (result = !hasEnoughMemory(required))) {
                return result;
            }
            i += 1;
        }
        initialized = true;
        lastCheckTime2 = System.currentTimeMillis();
        return result;
    }

    public static final boolean isNetworkReady() {
        return AppBootstrap.platform == 0 && AppBootstrap.platformVariant == 2;
    }

    public static final boolean isRestricted() {
        return AppBootstrap.platform == 0 && AppBootstrap.platformVariant == 3;
    }

    public final boolean hasMemoryFor100k() {
        return ensureMemory(102400);
    }

    /**
     * dotFrame cycles from 0 to length - 1, and positions up to it become dots. With a 3-char
     * buffer the frames run ".  ", "..", "...". The buffer is shared and overwritten on every
     * call, and it must not be empty.
     */
    public final char[] animateDots() {
        dotFrame = (byte)((dotFrame + 1) % this.charBuffer.length);
        int i = 0;
        while (i < this.charBuffer.length) {
            if (i > dotFrame) {
                this.charBuffer[i] = ' ';
            } else {
                this.charBuffer[i] = '.';
            }
            i += 1;
        }
        return this.charBuffer;
    }

    /**
     * True when free memory against the high-water mark is at or below the threshold; -1 selects
     * 2048 bytes.
     */
    public static final boolean isMemoryAbove(int threshold) {
        if (threshold == -1) {
            threshold = 2048;
        }
        return updateMemoryMark() <= threshold;
    }

    public static boolean supportsImages() {
        return AppBootstrap.hasFlag(displayFlags, 1);
    }

    public static boolean supportsScripts() {
        return AppBootstrap.hasFlag(displayFlags, 2);
    }

    public static boolean isNotSecure() {
        return !AppBootstrap.hasFlag(displayFlags, 4);
    }

    public static boolean isPrimaryActive() {
        return AppBootstrap.hasFlag(displayFlags, 8) && AppBootstrap.platform == 0;
    }

    public static boolean supportsSound() {
        return AppBootstrap.hasFlag(displayFlags, 256);
    }

    public static boolean supportsVideo() {
        return AppBootstrap.hasFlag(displayFlags, 16);
    }

    public static boolean isAccessAllowed() {
        return accessLevel >= 0;
    }

    private static boolean isSupportedState() {
        return AppBootstrap.platform == 0 || AppBootstrap.platform == 1 || AppBootstrap.platform == 3;
    }

    // remaps direction and digit keys for rotated layouts; digit keys stay as they are while a numeric input is active
    private int mapKeyCode(int keyCode) {
        boolean allow = false;
        int code = keyCode;
        Game self = this;
        boolean z = false;
        Game other = self;
        if (self.focused) {
            if (other.getCurrentPage().getView() != null && other.getCurrentPage().getView().inputMode == 1) {
                z = true;
            } else if (other.getCurrentPage().activeHandler2 != null && other.getCurrentPage().activeHandler2.inputMode == 1) {
                z = true;
            }
            if (z) {
                allow = !((code >= 48 && code <= 57) || code == 35 || code == 42);
            } else {
                allow = true;
            }
        }
        // Nothing is remapped while no page is focused.
        if (allow) {
            // Layout 5 turns the keys a quarter turn: UP to LEFT, LEFT to DOWN, RIGHT to UP, DOWN
            // to RIGHT, and keypad 1 to 7, 7 to 9, 9 to 3, 3 to 1. It also swaps -6 and -7. Every
            // other layout gets the opposite turn. Keys 5, 0, '*' and '#' never change.
            if (self.keyboardLayout == 5) {
                switch (code) {
                    case -7:
                        return -6;
                    case -6:
                        return -7;
                    case 1:
                        return 2;
                    case 2:
                        return 6;
                    case 5:
                        return 1;
                    case 6:
                        return 5;
                    default:
                        switch (code) {
                            case 49:
                                return 55;
                            case 50:
                                return 52;
                            case 51:
                                return 49;
                            case 52:
                                return 56;
                            case 54:
                                return 50;
                            case 55:
                                return 57;
                            case 56:
                                return 54;
                            case 57:
                                return 51;
                            default:
                                break;
                        }
                        break;
                }
            } else {
                switch (code) {
                    case 1:
                        return 5;
                    case 2:
                        return 1;
                    case 5:
                        return 6;
                    case 6:
                        return 2;
                    default:
                        switch (code) {
                            case 49:
                                return 51;
                            case 50:
                                return 54;
                            case 51:
                                return 57;
                            case 52:
                                return 50;
                            case 54:
                                return 56;
                            case 55:
                                return 49;
                            case 56:
                                return 52;
                            case 57:
                                return 55;
                            default:
                                break;
                        }
                        break;
                }
            }
        }
        return keyCode;
    }

    public final void showTimedMessage(String message) {
        AppBootstrap.showTimedAlert(this.display, message, this, 3000, 1);
    }

    public final void showPopup(String text) {
        if (text == null) {
            return;
        }
        String label = text;
        Game self = this;
        if (keywordTable != null) {
            keywordTable = null;
        }
        Font font = AppBootstrap.getFont(self.cursorIndex);
        overlayBounds[1] = 0;
        // The box is the text width plus 4 px padding, capped at screenWidth - 30. It sits 15 px
        // from the right edge but at least 15 px from the left. For example, screenWidth 240 and
        // 100 px of text give width 104 at x 121.
        overlayBounds[2] = font.stringWidth(label) + 4;
        int maxWidth = screenWidth - 30;
        if (overlayBounds[2] > maxWidth) {
            overlayBounds[2] = maxWidth;
        }
        keywordTable = AppBootstrap.wrapText(label, overlayBounds[2] - 4, font);
        overlayBounds[0] = (screenWidth - overlayBounds[2]) - 15;
        if (overlayBounds[0] < 15) {
            overlayBounds[0] = 15;
        }
        overlayBounds[3] = font.getHeight() * keywordTable.length + 4;
        // caretPos starts at minus half the box height; collapsePopup resets it the same way.
        self.caretPos = -(overlayBounds[3] / 2);
        Game other = this;
        // A popup still shown is redrawn once with its layout cleared before the new layout takes
        // over.
        cancelPopupTimer();
        if (layoutFlag != 0) {
            layoutFlag = (byte)0;
            other.redraw();
        }
        layoutFlag = scrollUp;
        if (animTimer == null) {
            animTimer = new Timer();
        }
        redraw();
    }

    public final void collapsePopup() {
        layoutFlag = hideState;
        this.caretPos = -(overlayBounds[3] / 2);
        redraw();
    }

    /**
     * A cancelled Timer cannot schedule again, so it is dropped and showPopup creates a new one.
     */
    private static void cancelPopupTimer() {
        if (animTimer != null) {
            animTimer.cancel();
            animTimer = null;
        }
    }

    /**
     * Order matters. Stored pending values are applied to the freshly loaded cache first. Then the
     * "default_us" entry is created if missing. Then a set defaultUrl rewrites the cache, while an
     * empty one is taken from the cache. Any error abandons the remaining steps silently.
     */
    public final void loadSession(boolean keepHistory) {
        try {
            loadCache(keepHistory);
            Hashtable cache = this.cacheEntries;
            Game self = this;
            if (cache != null && self.pendingEntries != null) {
                int count = self.pendingEntries.size();
                int i = 0;
                while (i < count) {
                    Object[] pair = (Object[]) self.pendingEntries.elementAt(i);
                    String key = (String) pair[0];
                    Long value = (Long)pair[1];
                    if (cache.containsKey(key)) {
                        MenuItem item = (MenuItem)cache.get(key);
                        item.attributes[1] = value;
                    }
                    i += 1;
                }
                self.pendingEntries.removeAllElements();
                self.pendingEntries = null;
            }
            Game self2 = this;
            if (this.cacheEntries != null && !self2.cacheEntries.containsKey("default_us")) {
                MenuItem item = new MenuItem();
                item.name = "null";
                item.value = "null";
                item.lifetime = 86400;
                item.type = 0;
                item.attributes = new Object[]{defaultHost, new Long(0)};
                self2.cacheEntries.put("default_us", item);
            }
            Game self3 = this;
            if (this.cacheEntries != null && self3.cacheEntries.containsKey("default_us")) {
                if (AppBootstrap.isNotEmpty(defaultUrl)) {
                    self3.updateDefaultUrl(defaultUrl);
                } else {
                    MenuItem item = (MenuItem)self3.cacheEntries.get("default_us");
                    defaultUrl = (String)item.attributes[0];
                }
            }
        } catch (Throwable th) {
        }
    }

    public final void updateDefaultUrl(String url) {
        if (AppBootstrap.isEmpty(url) || this.cacheEntries == null || !this.cacheEntries.containsKey("default_us")) {
            return;
        }
        MenuItem item = (MenuItem)this.cacheEntries.get("default_us");
        String normalized;
        if (url.startsWith("http://")) {
            normalized = url.substring(7);
        } else {
            normalized = url;
        }
        if (!normalized.equals(item.attributes[0])) {
            String oldUrl = (String)item.attributes[0];
            Enumeration entries = this.cacheEntries.elements();
            while (entries.hasMoreElements()) {
                MenuItem entry = (MenuItem)entries.nextElement();
                if (oldUrl.equals(entry.attributes[0])) {
                    entry.attributes[0] = normalized;
                }
            }
        }
    }

    /**
     * Writes an int count followed by name and Long pairs, the layout readPendingEntries reads
     * back. Each entry must hold a Long at attributes[1], since only IOException is caught.
     */
    private static void writeEntries(Hashtable table, DataOutputStream output) {
        if (table != null && output != null) {
            try {
                int count = table.size();
                output.writeInt(count);
                if (count > 0) {
                    Enumeration entries = table.elements();
                    while (entries.hasMoreElements()) {
                        MenuItem entry = (MenuItem)entries.nextElement();
                        output.writeUTF(entry.name);
                        output.writeLong(((Long)entry.attributes[1]).longValue());
                    }
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * A count of zero or less reads nothing. An IOException ends the loop and keeps the pairs read
     * so far.
     */
    private void readPendingEntries(DataInputStream input) {
        try {
            int count = input.readInt();
            if (count > 0) {
                int i = 0;
                while (i < count) {
                    String name = input.readUTF();
                    long value = input.readLong();
                    this.pendingEntries.addElement(new Object[]{name, new Long(value)});
                    i += 1;
                }
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Drops every entry whose URL is not in the list, and every entry with a null URL, except
     * "default_us". Dropped entries also lose their content. cacheEntries must not be null.
     */
    public final void pruneEntries(Vector urls) {
        if (urls == null) {
            return;
        }
        Enumeration keys = this.cacheEntries.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            MenuItem entry = (MenuItem)this.cacheEntries.get(key);
            String url = (String)entry.attributes[0];
            boolean found = false;
            if (urls != null && url != null) {
                int i = 0;
                while (i < urls.size()) {
                    String candidate = (String)urls.elementAt(i);
                    if (url.equals(candidate)) {
                        found = true;
                        break;
                    }
                    i += 1;
                }
            }
            if (!found && !"default_us".equals(key)) {
                entry.content = null;
                this.cacheEntries.remove(entry.name);
            }
        }
    }

    /**
     * Matches the literal name "null", which is the name loadSession gives the default entry.
     */
    public final boolean hasNullEntryFor(String url) {
        if (url != null && this.cacheEntries != null) {
            Enumeration entries = this.cacheEntries.elements();
            while (entries.hasMoreElements()) {
                MenuItem entry = (MenuItem)entries.nextElement();
                if (entry.name.equals("null") && ((String)entry.attributes[0]).equals(url)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

}
