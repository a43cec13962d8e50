package app.ui;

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
import lib.TextBox;

public final class Game extends BaseCanvas implements CommandListener {

    // --- Fields ---
    public Display display = null;
    /** Open tabs. */
    public Vector pages = new Vector(4);
    public byte pageState = -1;
    /** Index of the selected tab. */
    private int currentIndex = -1;
    public int counter = 0;
    /** Font size index used for the popup text. */
    public int cursorIndex = 0;
    /** Layout mode; 2 hides the status bar. */
    public byte viewMode = 0;
    /** Minimum capacity of the text box opened by handleAction. */
    public int imageLimit;
    /** Selects the alternate popup palette. */
    public static boolean busy;
    /** Color palette. */
    public int[] colors = null;
    public static int counter2;
    /**
     * Compared with the tab count in paintScreen to decide when layout must be recomputed.
     */
    private boolean hasMultiplePages = false;
    public String homeUrl = WebClient.configLabels[1];
    public MenuPanel leftMenu = null;
    public MenuPanel centerPanel = null;
    private Vector historyList = null;
    public byte[] buffer = null;
    public static ArrayUtil activePage;
    /** Stored texts, newest first; their total length is limited. */
    private static Vector bookmarks;
    public static String pendingUrl;
    private String pendingUrl2 = "";
    /** Time of the last forwarded pointer drag. */
    private static long lastTime;
    private static boolean initialized;
    /** Shared image cache. */
    private static Hashtable imageCache2;
    /** Duration of the last page paint in milliseconds. */
    public short animFrame = 0;
    /** Time of the last paint whose page layer reported a change. */
    public static long lastPaintTime;
    private boolean dirty = false;
    Handler cmdBack = new Handler(WebClient.menuLabels[0], (short) -1);
    Handler aboutItem = new Handler(WebClient.menuLabels[1], (short) -1);
    Handler backItem;
    private Command backCommand4;
    private Command exitCommand2;
    private QueueWorker eventThread;
    private int pendingKey;
    /** Key state (0: none, 1: released, 2: pressed). */
    public byte inputState;
    /** Incremented on each key state change. */
    private int changeCount;
    /** Set while a key is down. */
    private byte keyHeld;
    private static byte dotFrame;
    private static byte layoutReady;
    private static byte layoutOpening;
    private static byte hideState;
    /** Current popup state; 0 when no popup is shown. */
    private static byte layoutFlag;
    private static Timer animTimer;
    /** Popup bounds: x, y, width, height. */
    private static int[] overlayBounds;
    /** Popup text lines. */
    private static char[][] keywordTable;
    /** Vertical offset of the popup. */
    private int caretPos;
    public static int screenWidth;
    public static int screenHeight;
    /** Height of the page area. */
    public static int bodyHeight;
    /** Top of the page area. */
    public static int bodyTop;
    /** Top and bottom of the header area. */
    public static int[] leftOffsets;
    /** Index 1 holds the tab strip height. */
    public static int[] bitmapSizes;
    /** Top and bottom of the status bar. */
    public static int[] fontSizes;

    /**
     * Extracts a text of the selected item and shows it in a text box or stores it.
     * 
     * @param action 0:value, 1:target, 2:visible text, 3:full text
     */
    private void handleAction(int action) {
        String text = null;
        DocumentPainter page;
        ArrayUtil items = (page = this.getCurrentPage()).getSelectedItem();
        try {
            switch (action) {
                case 0:
                    text = page.getCurrentText(items);
                    break;
                case 1:
                    Object[] os;
                    if ((os = DocumentPainter.readCurrentRecord(items)) != null) {
                        text = (String) os[0];
                    }
                    break;
                case 2:
                    text = page.getVisibleText(items);
                    break;
                case 3:
                    text = page.getFullText(items);
                    break;
            }

            // Actions 0 and 1, and texts over 2048 chars, are sent to queueMessage, which rejects
            // texts over 2048.
            if ((action == 2 || action == 3) && text != null && text.length() <= 2048) {
                String page2 = text;
                Game current = this;
                if (Bytes.isEmpty(page2)) {
                    current.showUrl(WebClient.infoMessages[33], current);
                    return;
                }

                // Room for 1024 more chars, but never below imageLimit. Example: 500 chars with
                // imageLimit 2000 gives 2000; with imageLimit 100 it gives 1524.
                int bufferSize = Math.max(page2.length() + 1024, current.imageLimit);
                TextBox box;
                (box = new TextBox(WebClient.infoMessages[35], page2, bufferSize, 0))
                        .addCommand(new Handler(WebClient.infoMessages[36], (short) 607));
                box.addCommand(new Handler(WebClient.infoMessages[40], (short) 608, 3, 3));
                box.setCommandListener(current);
                current.display.setCurrent(box);
            } else {
                this.queueMessage(text, this);
            }

        } catch (Throwable e) {
            // Any failure while reading or showing the text ends in the same message as an empty
            // text.
            this.showUrl(WebClient.infoMessages[33], this);
        }
    }

    /**
     * Stores the text at the front of the stored texts, dropping the longest
     * entries until the total length fits.
     */
    private final void queueMessage(String url, Displayable next) {
        if (Bytes.isEmpty(url)) {
            this.showUrl(WebClient.infoMessages[33], next);
            return;
        }
        if (url.length() > 2048) {
            this.showUrl(WebClient.infoMessages[97], next);
            return;
        }

        Vector defer = Game.bookmarks;
        int i = url.length();
        Vector enumeration = defer;
        int longestIndex = -1;
        int longestLength = -1;

        while (true) {
            Vector bytes = enumeration;
            int total = 0;
            int size = bytes.size();

            for (int url2 = 0; url2 < size; ++url2) {
                total += Bytes.encode((String) bytes.elementAt(url2)).length();
            }

            // The new text counts with its char length while stored texts count with their encoded
            // length. Because the text is at most 2048 and the limit is 5120, an empty list always
            // fits, so the loop ends before it could remove from an empty list. Example: stored
            // 3000 and 1500 plus new 1000 gives 5500, so 3000 is dropped and 2500 fits.
            if (total + i <= 5120) {
                Game.bookmarks.insertElementAt(url, 0);
                this.showUrl(WebClient.infoMessages[96], next);
                return;
            }

            int count = enumeration.size();
            for (int index = 0; index < count; ++index) {
                int length;
                // The strict comparison keeps the first of several equally long entries. The
                // longest length is reset after each removal, so the next pass looks again from
                // scratch.
                if ((length = Bytes.encode((String) enumeration.elementAt(index)).length()) > longestLength) {
                    longestLength = length;
                    longestIndex = index;
                }
            }
            enumeration.removeElementAt(longestIndex);
            longestLength = -1;
        }
    }

    /**
     * Wakes the event worker when it has queued events.
     */
    public final void notifyEvents() {
        // notify is only legal while holding the monitor, so the lock is synchronized first.
        // Nothing is signalled when the queue is empty.
        if (this.eventThread != null && this.eventThread.queue != null && this.eventThread.queue.size() > 0) {
            QueueWorker events;
            synchronized ((events = this.eventThread).lock) {
                events.lock.notify();
            }
        }
    }

    /** Queues an event for the event worker, starting the worker if needed. */
    public final void postEvent(ArrayUtil items, Object data, int x, int y) {
        if (data != null) {
            Game evt = this;

            try {
                // A missing or dead worker is replaced, running at priority 3, below the normal 5.
                // The event is queued but the worker is not woken here; notifyEvents does that.
                if (evt.eventThread == null || !evt.eventThread.isAlive()) {
                    (evt.eventThread = new QueueWorker(evt)).setPriority(3);
                    evt.eventThread.start();
                }
            } catch (Exception e) {
            }

            // Event layout: {x, y} coordinates, the item, then the data.
            eventThread.queue.addElement(new Object[] { new int[] { x, y }, items, data });
        }
    }


    /** Refreshes image cache. */
    public final void refreshCache() {
        trimImageCache(1, (ArrayUtil) null);
    }

    public final Image getListIcon(int pos) {
        // Uses the prefix under which getImage loads missing icons and which trimImageCache mode 2
        // drops.
        return getImage((Object) ("ext:li:" + pos));
    }

    /**
     * Trims the image cache based on the provided mode.
     * 
     * @param mode  1: drop page images not used by the item, 2: drop list icons, 3: drop all
     * @param items item whose images are kept (for mode 1)
     */
    public static void trimImageCache(int mode, ArrayUtil items) {
        if (imageCache2 != null && !imageCache2.isEmpty()) {

            Hashtable hourglass = null;
            if (mode == 1) {
                hourglass = collectKeys(items);
            }

            Enumeration cert = imageCache2.keys();

            while (cert.hasMoreElements()) {
                Object key = cert.nextElement();
                boolean listIcon = false;

                if (key instanceof String) {
                    listIcon = ((String) key).startsWith("ext:li:");
                }

                // Only String keys starting with "ext:li:" count as list icons; every other key is
                // a page image. A page image survives mode 1 only if its key equals a Long from
                // Bytes.hashKey in collectKeys. When collectKeys returns null, all page images are
                // dropped.
                if (mode == 1 && !listIcon) {
                    if ((hourglass == null || !hourglass.containsKey(key)) ? true : false) {
                        imageCache2.remove(key);
                    }
                } else if (mode == 2 && listIcon) {
                    imageCache2.remove(key);
                } else if (mode == 3) {
                    imageCache2.remove(key);
                }
            }

            if (hourglass != null) {
                hourglass.clear();
            }

        }
    }

    /**
     * Collects the cache keys of the images of the item's visible entries.
     */
    private static Hashtable collectKeys(ArrayUtil items) {
        // Null is returned for a null item, for an item with flag 2, or when there is no cache,
        // and the caller then keeps no page images.
        if (items != null && !Bytes.hasFlag(items.flags, 2) && imageCache2 != null) {
            Hashtable itemCount = new Hashtable(32);
            short values = items.itemCount;
            int keys = items.viewX;
            int items2 = items.viewY;
            short types = items.viewWidth;
            short sources = items.viewHeight;
            String values2 = items.toString();

            for (int types2 = 0; types2 < values; ++types2) {
                // Only image entries that intersect the item's view rectangle are kept.
                if (Bytes.isImageType(items.itemTypes[types2], items.itemAttrs[types2])
                        && Bytes.intersects(items.itemX[types2], items.itemY[types2], items.itemWidth[types2],
                                items.itemHeight[types2], keys, items2, types, sources)) {
                    short types3;
                    String key;

                    try {
                        int docs = items.itemOffsets[types2];
                        // Type 4 entries hold their resource index 4 bytes further in.
                        if (items.itemTypes[types2] == 4) {
                            docs += 4;
                        }

                        int index = Bytes.readInt(items.data, docs);
                        if ((types3 = items.resourceIds[index]) == -1) {
                            continue;
                        }

                        key = (String) items.resourceUrls.elementAt(index);
                        docs += 4;
                        ((Integer) Bytes.readValue(items.data, docs)[1]).intValue();
                    } catch (Exception e) {
                        continue;
                    }

                    // Entries without a URL are keyed by the item's text joined with the resource
                    // id.
                    if (Bytes.isEmpty(key)) {
                        key = Bytes.join(values2, String.valueOf(types3));
                    }

                    Long hash = Bytes.hashKey(key);
                    itemCount.put(hash, hash);
                }
            }

            return itemCount;
        } else {
            return null;
        }
    }


    /** Image lookup; list icons missing from the cache are loaded and cached. */
    public static Image getImage(Object key) {
        if (key == null) {
            return null;
        }

        Image cached = (Image) lookupCached(key);
        if (key instanceof String) {
            String name = (String) key;

            // substring(7) strips the "ext:li:" prefix. A failed load returns null, which putImage
            // does not store, so the next lookup tries again.
            if (cached == null && Bytes.isValidKey(name) && name.startsWith("ext:li:")) {
                cached = Bytes.loadImage(name.substring(7));
                putImage(key, cached);
            }
        }

        return cached;
    }

    /**
     * Centralized image storage in cache.
     */
    public static Object putImage(Object key, Object value) {
        // Null keys and values are never stored. The value is still returned so callers can pass
        // it on. The cache is created on the first store.
        if (key != null && value != null) {
            if (imageCache2 == null) {
                imageCache2 = new Hashtable();
            }

            imageCache2.put(key, value);
            return value;
        } else {
            return value;
        }
    }

    /**
     * Centralized image lookup in cache.
     */
    private static Object lookupCached(Object key) {
        return key != null && imageCache2 != null ? imageCache2.get(key) : null;
    }

    // ========================================================================
    // VIEW PAINT KERNEL
    // ========================================================================

    /**
     * Main rendering entry point.
     */
    public final void paintScreen(CanvasPainter painter) {
        long start = System.currentTimeMillis();
        DocumentPainter page = null;
        // The flags are read and cleared before painting, so flags raised during this frame (such
        // as the popup's |= 30) take effect on the next frame. Zero means a full repaint.
        int flags = this.repaintFlags;
        this.repaintFlags = 0;
        boolean changed = false;

        try {
            try {
                int height = this.getHeight();
                // Layout is recomputed when the height changes or when the tab count crosses
                // between one and several.
                if (height != screenHeight || this.hasMultiplePages && this.pages.size() == 1
                        || !this.hasMultiplePages && this.pages.size() > 1) {
                    this.layoutComponents();
                }

                if ((page = this.getCurrentPage()) == null) {
                    return;
                } else {
                    if ((!Bytes.hasFlag(flags, 16) || Bytes.hasFlag(flags, 30))
                            && (Bytes.hasFlag(flags, 2) || flags == 0)) {
                        painter.pushClip();
                        painter.graphics.setClip(0, bodyTop, screenWidth, bodyHeight);
                        ArrayUtil selected;
                        // A key that was pressed without setting a key state is dispatched with
                        // state 2 once the selected item is ready. keyHeld is cleared so this
                        // happens once per press.
                        if ((selected = page.getSelectedItem()) != null && selected.isReady() && this.inputState == 0
                                && this.keyHeld == 1) {
                            try {
                                this.dispatchKey(this.pendingKey, 2);
                            } catch (Throwable e) {
                            }

                            this.keyHeld = 0;
                        }

                        changed = page.paintLayer(painter);
                        page.paintCursor(painter);
                        page.drawCursor(painter);
                        page.paintItems(painter);
                        page.paintTiles(painter);
                        painter.popClip();
                        // Cast to short, so a paint slower than 32767 ms wraps.
                        this.animFrame = (short) ((int) (System.currentTimeMillis() - start));
                    }

                    if (flags == 0 || Bytes.hasFlag(flags, 2) || Bytes.hasFlag(flags, 4)) {
                        if ((this.viewMode == 0 || this.viewMode == 4) && leftOffsets[0] < leftOffsets[1]) {
                            this.drawFrame(painter, 0, leftOffsets[0], screenWidth,
                                    leftOffsets[1] - leftOffsets[0]);
                            page.drawHeader(painter);
                        }

                        // Tab strip, drawn only when several pages are open
                        int tabCount;
                        if ((tabCount = this.pages.size()) >= 2) {
                            CanvasPainter tabPainter = painter;
                            Game screen = this;
                            tabPainter.setTranslation(0, 0);
                            // Each tab gets an equal share after the 1 px gaps, and the remainder
                            // goes to the selected tab. Example: width 240 with 3 tabs gives 78,
                            // 78 and 80, starting at x 1, 80 and 159.
                            int tabWidth = (screenWidth - 1 - tabCount) / tabCount;
                            int extra = (screenWidth - 1 - tabCount) % tabCount;
                            int x = 1;
                            int stripHeight = bitmapSizes[1];
                            tabPainter.pushClip();
                            tabPainter.clipTo(0, 0, screenWidth, stripHeight + 1);
                            tabPainter.setColor(screen.colors[101]);
                            tabPainter.fillRect(0, 0, screenWidth, stripHeight, true);

                            for (int i = 0; i < tabCount; i++) {
                                int selectedTab = screen.currentIndex == i ? 1 : 0;
                                int width = selectedTab != 0 ? tabWidth + extra : tabWidth;
                                tabPainter.setColor(screen.colors[102]);
                                tabPainter.drawFrame(x, stripHeight - 5, width, 6, 0, true);
                                tabPainter.setColor(
                                        selectedTab != 0 ? screen.colors[104] : screen.colors[106]);

                                // Rows are drawn from the bottom up. A selected tab uses
                                // colors[104] for the two lowest rows and colors[105] for the two
                                // above.
                                for (int row = 0; row < 4; ++row) {
                                    tabPainter.drawLine(x + 1, stripHeight - 1 - row, x + width - 2,
                                            stripHeight - 1 - row, true);
                                    if (selectedTab != 0 && row == 1) {
                                        tabPainter.setColor(screen.colors[105]);
                                    }
                                }

                                x += width + 1;
                            }

                            tabPainter.setColor(screen.colors[102]);
                            tabPainter.drawLine(0, stripHeight, screenWidth, stripHeight, true);
                            tabPainter.popClip();
                        }
                    }

                    if (flags == 0 || Bytes.hasFlag(flags, 2) || Bytes.hasFlag(flags, 16)) {
                        page.paintActiveMenu(painter);
                    }

                    if (flags == 0 || Bytes.hasFlag(flags, 2) || Bytes.hasFlag(flags, 4)
                            || Bytes.hasFlag(flags, 16)) {
                        page.drawOverlay(painter);
                    }

                    if (page.flags2 == 1) {
                        page.paintScrollPanel(painter);
                    }

                    // Popup with the lines of keywordTable
                    if (Game.layoutFlag != 0) {
                        CanvasPainter popupPainter = painter;
                        Game screen = this;
                        if (Game.layoutFlag != 0) {
                            byte state = Game.layoutFlag;

                            try {
                                int left = overlayBounds[0];
                                int top = screen.caretPos;
                                // The ready state always draws at the top. The other states draw
                                // at caretPos, which handlePointerDown sets to minus half the
                                // popup height.
                                if (state == layoutReady) {
                                    top = 0;
                                }

                                popupPainter.pushState();
                                popupPainter.pushClip();
                                int[] palette;
                                if (busy) {
                                    palette = new int[] { 2047079, 2047079, 2047079, 2047079, 2047079,
                                            4549281 };
                                } else {
                                    palette = new int[] { 16768346, 16635991, 16568917, 16436050,
                                            16436050, 9265161 };
                                }

                                // Five extra pixels so the line under the bars, drawn at top plus
                                // height, stays inside the clip.
                                popupPainter.graphics.setClip(overlayBounds[0], overlayBounds[1],
                                        overlayBounds[2], overlayBounds[3] + 5);
                                popupPainter.drawBars(new int[] { palette[0],
                                        palette[1], palette[2], palette[3] }, left, top,
                                        overlayBounds[2],
                                        overlayBounds[3], false);
                                popupPainter.setColor(palette[4]);
                                popupPainter.graphics.drawLine(left + 1, top + overlayBounds[3],
                                        left + overlayBounds[2] - 2,
                                        top + overlayBounds[3]);
                                popupPainter.graphics.setColor(palette[5]);
                                Font font = Bytes.getFont(screen.cursorIndex);
                                popupPainter.graphics.setFont(font);
                                int lineHeight = font.getHeight();
                                if (keywordTable.length > 1) {
                                    for (int line = 0; line < keywordTable.length; line++) {
                                        popupPainter.drawAlignedImpl(new String(keywordTable[line]),
                                                left + 2, top,
                                                overlayBounds[2] - 4,
                                                lineHeight + 2, 1, 2, false, 1);
                                        top += lineHeight;
                                    }
                                } else {
                                    popupPainter.drawAlignedImpl(new String(keywordTable[0]), left + 2,
                                            top,
                                            overlayBounds[2] - 4, lineHeight + 2, 2, 2,
                                            false, 1);
                                }

                                popupPainter.popState();
                                popupPainter.popClip();
                            } catch (Exception e) {
                            } finally {
                                // State changes happen in finally, so a failed popup draw still
                                // advances the popup. Opening becomes ready at offset 0, hiding
                                // clears the popup and its text, and ready schedules a refresh
                                // after 3000 ms.
                                if (state != layoutReady) {
                                    screen.repaintFlags |= 30;
                                }

                                if (state == layoutOpening) {
                                    screen.caretPos = 0;
                                    Game.layoutFlag = layoutReady;
                                }

                                if (state == hideState) {
                                    Game.layoutFlag = 0;
                                    cancelPopupTimer();
                                    keywordTable = null;
                                }

                                if (state == layoutReady && animTimer != null) {
                                    animTimer.schedule(new RefreshTask(0, screen), 3000L);
                                }
                            }
                        }
                    }

                    // A partial repaint without flag 8 or 2 leaves the status bar untouched.
                    if (flags != 0 && !Bytes.hasFlag(flags, 8) && !Bytes.hasFlag(flags, 2)) {
                        return;
                    }

                    this.drawStatusBar(painter);
                    page.paintStatusBar(painter);
                    return;
                }
            } catch (OutOfMemoryError e) {
                this.ensureMemory(102400);
            } catch (Throwable e) {
            }
        } finally {
            // Keeps at least 30 ms per frame while input or repaints are pending
            int elapsed;
            // Paces frames to at least 30 ms while input or repaints are pending. Example: a 12 ms
            // frame sleeps 18 ms.
            if ((page != null && this.inputState != 0 || this.repaintFlags != 0)
                    && (elapsed = (int) (System.currentTimeMillis() - start)) < 30) {
                Bytes.sleep(30 - elapsed);
            }

            // While a key state is pending, every frame sends the pending key again: state 2 goes
            // through dispatchKeyHeld and state 1 through sendKey. This is what makes the paint
            // loop drive key repeat.
            if (this.inputState != 0) {
                try {
                    if (this.isHeld()) {
                        this.dispatchKeyHeld(this.pendingKey);
                    } else {
                        this.sendKey(this.pendingKey);
                    }
                } catch (Throwable e) {
                }
            } else {
                this.endFrame();
            }

            // lastPaintTime moves only when paintLayer reported a change.
            if (changed) {
                lastPaintTime = System.currentTimeMillis();
            }

        }
    }

    public final void drawFrame(CanvasPainter painter, int x, int y, int w, int h) {
        painter.pushClip();
        painter.graphics.setClip(x, y, w, h);
        painter.setColor(this.colors[0]);
        painter.fillRect(x, y, w, h, false);
        painter.setColor(this.colors[1]);
        painter.drawLine(x, y, x + w, y, false);
        painter.setColor(this.colors[38]);
        painter.drawLine(x, y + h - 1, x + w, y + h - 1, false);
        painter.popClip();
    }

    /**
     * Renders the status bar through an offscreen image.
     */
    private void drawStatusBar(CanvasPainter painter) {
        if (this.viewMode == 2) {
            return;
        }

        int[] gradient = null;
        switch (Theme.style) {
            case 0:
                gradient = new int[] { 3122170, 3055862,
                        3120625, 2856169, 2854881, 2722520,
                        2720722, 2653387, 2652355, 2327001 };
                break;
            case 1:
                gradient = new int[] { 1710876 };
                break;
        }

        int barHeight = fontSizes[1] - fontSizes[0];

        painter.graphics.setClip(0, fontSizes[0], screenWidth, barHeight);

        // MIDP rejects an image with zero or negative size, so the status bar bottom must lie
        // below its top. The image is drawn at fontSizes[0] with anchor 20, which is TOP | LEFT.
        Image buffer = Image.createImage(screenWidth, barHeight);
        CanvasPainter bufPainter = new CanvasPainter(buffer.getGraphics());


        // The two top rows and the bottom row are lines; the gradient starts at row 2.
        bufPainter.setColor(this.colors[107]);
        bufPainter.drawLine(0, 0, screenWidth, 0, true);
        bufPainter.setColor(this.colors[108]);
        bufPainter.drawLine(0, 1, screenWidth, 1, true);

        bufPainter.drawBars(gradient, 0, 2, screenWidth, barHeight, false);


        bufPainter.setColor(this.colors[113]);
        bufPainter.drawLine(0, barHeight - 1, screenWidth, barHeight - 1, true);

        if (buffer != null) {
            painter.graphics.drawImage(buffer, 0, fontSizes[0], 20);
        }
    }

    // ========================================================================
    // INPUT DISPATCH KERNEL
    // ========================================================================

    public final void handlePointerDown(int x, int y) {
        try {
            Game screen = this;
            // A tap while the popup timer runs cancels the timer and starts the hide state,
            // shifting the popup up by half its height. The tap still goes to the page.
            if (animTimer != null) {
                animTimer.cancel();
                animTimer = null;
                layoutFlag = hideState;
                screen.caretPos = -(overlayBounds[3] / 2);
                screen.refresh();
            }

            this.getCurrentPage().onPointerDown(x, y);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            this.ensureMemory(102400);
        }
    }

    public final void handlePointerUp(int x, int y) {
        try {
            this.getCurrentPage().onPointerDrag(x, y);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            this.ensureMemory(102400);
        }
    }

    /** Forwards drags to the page at most every 40 ms. */
    public final void handlePointerDrag(int x, int y) {
        try {
            long now;
            // Drags inside the 40 ms window are dropped, not queued. lastTime is static, so all
            // instances share it.
            if ((now = System.currentTimeMillis()) - lastTime > 40) {
                lastTime = now;
                this.getCurrentPage().handleDrag(x, y);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            this.ensureMemory(102400);
        }
    }

    public final void selectTabAt(int x) {
        if (this.pages.size() <= 1) {
            return;
        }

        int size;
        // Example: width 240 with 3 tabs gives 2380 / 33 = 72 per tab and 238 - 144 = 94 for the
        // selected tab. An x past the last boundary selects nothing.
        int tabWidth = (size = this.pages.size()) == 2
                ? (screenWidth - 2) / 2
                : 10 * (screenWidth - 2) / (10 * size + 3);
        int accum = screenWidth - 2 - tabWidth * (size - 1);
        int i = -1;
        int cursor = 0;

        for (int j = 0; j < size; ++j) {
            cursor += this.currentIndex == j ? accum : tabWidth;
            if (x <= cursor) {
                i = j;
                break;
            }
        }

        if (i >= 0 && i < size) {
            if (this.currentIndex != i) {
                // Switching tabs drops every cached page image but keeps the list icons.
                trimImageCache(1, (ArrayUtil) null);
            }
            this.currentIndex = i;
            this.refresh();
        }
    }

    private boolean isHeld() {
        return this.inputState == 2;
    }

    private void setPendingKey(int code, int state) {
        this.pendingKey = code;
        this.inputState = (byte) state;
        ++this.changeCount;
    }

    public final void handleBackKey(int code) {
        // State 0 stops the per-frame repeat. Code -11 is also passed to the page with state 2.
        this.setPendingKey(code, 0);
        if (code == -11) {
            this.getCurrentPage().dispatchCommand(code, 2);
        }

    }

    public final void handleKeyPressed(int code) {
        try {
            this.keyHeld = 1;
            int mapped;
            // Mapped codes 8, 48, 53, 55 and 57 never set a key state; they are left to the
            // keyHeld path in paintScreen.
            if (!((mapped = this.mapKeyCode(code)) == 8 || mapped == 48 || mapped == 53 || mapped == 55
                    || mapped == 57)) {
                // Only the first press requests a repaint. A further press while the state is
                // already 2 only replaces the code.
                if (this.inputState != 2) {
                    this.setPendingKey(code, 2);
                    this.refresh();
                    return;
                }

                this.setPendingKey(code, 2);
            }
        } catch (Exception e) {
        }
    }

    private void dispatchKeyHeld(int code) {
        try {
            this.dispatchKey(this.mapKeyCode(code), 1);
        } catch (Exception e) {
        }
    }

    public final void handleKeyReleased(int keyCode) {
        try {
            this.keyHeld = 0;
            int mk = this.mapKeyCode(keyCode);
            // While a key state is pending, the release is stored as state 1 with the mapped code
            // and delivered by the next frame. Otherwise it is dispatched at once with state 0.
            if (this.inputState != 0) {
                this.setPendingKey(mk, 1);
                return;
            }
            this.dispatchKey(mk, 0);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            this.ensureMemory(102400);
        }
    }

}
