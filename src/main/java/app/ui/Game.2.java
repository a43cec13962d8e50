package app.ui;

import com.nokia.mid.ui.DeviceControl;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class Game extends Slot8 implements CommandListener {
  public int counter = 0;
  public int cursorIndex = 0;
  public byte viewMode = 0;
  public static byte clientType;
  public int[] colors = null;
  public int imageLimit;
  public static boolean busy;
  public static int counter2;
  public WebClient webClient = null;
  public Vector pages = new Vector(4);
  public DocumentPainter currentPage = null;
  public byte pageState = -1;
  private int currentIndex = -1;
  private byte modeChanged;
  public byte[] itemOrder = null;
  private boolean hasMultiplePages = false;
  public String homeUrl = WebClient.configLabels[1];
  public MenuPanel commandHandler = null;
  private Vector historyList = null;
  private static byte buffer0;
  public static ArrayUtil activePage;
  private String buffer2 = "";
  public CookieJar cache = new CookieJar();
  public static String currentUrl;
  private static boolean initialized;
  public Hashtable cacheEntries = null;
  Handler cmdRefresh = new Handler(WebClient.menuLabels[2], (short) -1);
  Handler cmdStop = new Handler(WebClient.menuLabels[1], (short) -1);
  Handler cmdEdit = new Handler(WebClient.menuLabels[5], (short) -1);
  Handler aboutItem = new Handler(WebClient.menuLabels[1], (short) -1);
private Command okCommand2;
private Command exitCommand2;
public static int[] backlightLevels;
private char[] charBuffer;
private Vector hiddenEntries;
public String pendingPage;
private static String defaultHost;
private long lastLoadTime;
private boolean firstRun;
public static int screenWidth;
public static int screenHeight;
public static int contentRight;
public static int bodyHeight;
public static int bodyTop;
public static byte colorDepth;
public static int[] leftOffsets;
public static int[] bitmapSizes;
public static int[] fontSizes;
public static int pageWidth;
public static int pageHeight;
public static int pageCount;
public static int maxPages;
public static int pageIndex;
private static String helperUrl;
public static short displayFlags;
public static String appName;
public static String appVersion;

/**
 * Reloads the cached entry that has been expired the longest, at most once every 10 minutes.
 * When first is true the time limit is ignored.
 */
private boolean reloadStale(boolean first, boolean url) {
    // firstRun doubles as a re-entry guard: it is cleared here and set back to true on every exit
    // path, so a nested call returns false at once.
    if (!firstRun) return false;
    firstRun = false;

    // With first set, the elapsed time is measured from zero, so the 10-minute limit below always
    // passes.
    if (first) lastLoadTime = 0;

    long elapsed = System.currentTimeMillis() - lastLoadTime;
    // 600000 ms is 10 minutes; within that window nothing is reloaded.
    if (elapsed <= 600000L) {
        firstRun = true;
        return false;
    }

    try {
        // Find the oldest expired entry
        String pageUrl = null;
        // A queued page wins over the cache scan and is consumed, so it is loaded only once.
        if (pendingPage != null) {
            pageUrl = pendingPage;
            pendingPage = null;
        } else if (cacheEntries != null) {
            // First try entries whose type is "null"
            Label oldest = null;
            long maxAge = -1;
            int maxTtl = -1;
            long now = System.currentTimeMillis();
            Enumeration e = cacheEntries.elements();
            while (e.hasMoreElements()) {
                Label entry = (Label) e.nextElement();
                // Only entries whose type is the string "null" are considered in this pass.
                if (!"null".equals(entry.type)) continue;
                long loadTime = ((Long) entry.refreshInfo[1]).longValue();
                int ttl = entry.ttl;
                long age = now - loadTime;
                // ttl is in seconds and age in milliseconds: a ttl of 300 makes the entry due once
                // 300000 ms have passed. Among due entries the oldest wins, and equal ages go to
                // the larger ttl.
                if (age >= ttl * 1000 && (age > maxAge || age == maxAge && ttl > maxTtl)) {
                    maxAge = age;
                    maxTtl = ttl;
                    oldest = entry;
                }
            }
            // If none of them has expired, search the other entries
            if (oldest == null) {
                e = cacheEntries.elements();
                while (e.hasMoreElements()) {
                    Label entry = (Label) e.nextElement();
                    if ("null".equals(entry.type)) continue;
                    long loadTime = ((Long) entry.refreshInfo[1]).longValue();
                    int ttl = entry.ttl;
                    long age = now - loadTime;
                    if (age >= ttl * 1000 && (age > maxAge || age == maxAge && ttl > maxTtl)) {
                        maxAge = age;
                        maxTtl = ttl;
                        oldest = entry;
                    }
                }
            }

            if (oldest != null) {
                pageUrl = (String) oldest.refreshInfo[0];
                if (hiddenEntries != null) hiddenEntries.removeAllElements();

                // Collect and reset all entries loaded from the same url
                boolean allLoaded = oldest.type.equals("null");
                Enumeration e2 = cacheEntries.elements();
                while (e2.hasMoreElements()) {
                    Label cur = (Label) e2.nextElement();
                    long loadTime = ((Long) cur.refreshInfo[1]).longValue();
                    int ttl = cur.ttl;
                    // When the chosen entry is of "null" type, every entry with its url is reset.
                    // Otherwise entries with a different ttl that are not yet due are left alone.
                    if (!allLoaded && cur.ttl != oldest.ttl
                            && now - loadTime < ttl * 1000)
                        continue;
                    if (((String) cur.refreshInfo[0]).equals((String) oldest.refreshInfo[0])) {
                        // The load time is stamped with now, so these entries are not chosen again
                        // until their ttl runs out.
                        cur.refreshInfo[1] = new Long(now);
                        hiddenEntries.addElement(new Object[]{cur.type, cur.extra});
                    }
                }
            }
        }

        if (pageUrl == null) {
            firstRun = true;
            return false;
        }

        lastLoadTime = System.currentTimeMillis();
        if (pageUrl.startsWith("http://")) pageUrl = pageUrl.substring(7);
        // The url flag selects 61 or 62 as the navigation code.
        navigate(null, pageUrl, null, (url ? 61 : 62), null, 5, -1);
        firstRun = true;
        return true;
    } catch (Throwable th) {
        firstRun = true;
        return false;
    }
}

/**
 * Build the start page entries from the side bar data.
 * Returns false if the "lp_navi" entry fell back to openHelpPage(), true otherwise
 * or when the list is already built.
 */
private final boolean buildStartPage(Hashtable hashtable) {
    // History already built — skip
    if (historyList != null && historyList.size() > 2) {
        return true;
    }

    boolean skipScreen = false;
    boolean helpOpened = false;
    Label template = buildAuthRequest();
    Vector sideBarChildren = NodeTree.findNodes(hashtable, "sl_side_bar", template, null);
    Label sideBarRoot = null;
    if (sideBarChildren != null && sideBarChildren.size() > 0) {
        sideBarRoot = (Label) sideBarChildren.elementAt(0);
    }

    if (sideBarRoot != null) {
        byte itemHeight = 0;
        // Parse side bar into history list
        if (historyList != null)
            historyList.removeAllElements();
        else
            historyList = new Vector();

        // Each child of the side bar node becomes one history entry. Child 1 holds the path and
        // child 2 the icon bytes.
        Label child = NodeTree.childAt(sideBarRoot, 0);
        do {
            Label pageNode = null;
            try {
                Label nameNode = NodeTree.childAt(child, 1);
                Label iconNode = NodeTree.childAt(child, 2);
                String fullPath = (String) nameNode.data;
                byte[] icon = (byte[]) iconNode.data;

                Image img;
                try {
                    img = Image.createImage(icon, 0, icon.length);
                } catch (Exception ex) {
                    // An icon that cannot be decoded is replaced by built-in list icon 25.
                    img = getListIcon(25);
                }

                // The row height comes from the first icon only: icon height plus 6. colorDepth
                // adds 4 more, so a 16 px icon gives a colorDepth of 26. Pages start below that
                // row.
                if (itemHeight == 0) {
                    itemHeight = (byte) (img.getHeight() + 6);
                    colorDepth = (byte) (itemHeight + 4);
                }

                // Create top-level ArrayUtil for this history entry
                ArrayUtil pageDoc = new ArrayUtil();
                pageDoc.key = fullPath;
                pageDoc.flags |= 4;
                pageDoc.setBounds(0, colorDepth, screenWidth,
                        bodyHeight - colorDepth);

                int availHeight = bodyHeight - pageDoc.offsetY;
                pageDoc.setSize(contentRight, availHeight);
                // Category is the part after the last ':'
                int splitAt = fullPath.lastIndexOf(':');
                String category = fullPath.substring(
                        splitAt == -1 ? 0 : splitAt + 1, fullPath.length());

                Object[] histItem = new Object[]{
                    fullPath, img, pageDoc
                };
                historyList.addElement(histItem);

                pageNode = buildAckPacket();
                Vector paramNode = NodeTree.findNodes(hashtable, category, pageNode, null);
                // pageNode is cleared so that only a node actually found is freed after this
                // entry.
                pageNode = null;
                if (paramNode != null && paramNode.size() > 0) {
                    pageNode = (Label) paramNode.elementAt(0);
                    paramNode.removeAllElements();
                }

                if (pageNode != null) {
                    dispatchPacket(pageDoc, pageNode);

                    if ("lp_navi".equals(category)) {
                        showHome();
                    } else if ("lp_favor".equals(category)) {
                        pageDoc.setText(WebClient.pageTitles[0]);
                    }
                } else if (pageNode == null && "lp_navi".equals(category)) {
                    // With no data for the navigation entry, the help page is shown instead, and
                    // the method then reports false.
                    openHelpPage(pageDoc);
                    showHome();
                    helpOpened = true;
                } else if (pageNode == null && "lp_favor".equals(category)) {
                    Slot11 pit = new Slot11(this, null,
                            4);
                    pit.attach(pageDoc);
                    pageDoc.setHandler(pit);
                }

                pageDoc.status |= 1;
                pageDoc.layout();
            } catch (Throwable thr) {
                // A broken entry is skipped
            }
            child = child.next;
            Bytes.freeNode(pageNode);
        } while (child != null);

        // Fill item order array
        fillItemOrder();
        skipScreen = !helpOpened;
    } else {
        // No sidebar data — build default history with help page
        try {
            if (historyList == null) {
                historyList = new Vector();
            } else if (historyList.size() < 2) {
                historyList.removeAllElements();
            } else {
                Bytes.freeNode(sideBarRoot);
                return skipScreen;
            }

            Image helpImg = getListIcon(26);
            // Icon height plus 10, the same rule as for side bar data.
            colorDepth = (byte) (helpImg.getHeight() + 10);
            String helpKey = "ext:lp:lp_navi";

            // Create top-level page doc for help
            ArrayUtil helpPage = new ArrayUtil();
            helpPage.setPosition(0, colorDepth);
            helpPage.kind = 2;
            helpPage.flags |= 4;
            openHelpPage(helpPage);

            Object[] helpItem = new Object[]{
                helpKey, helpImg, helpPage
            };
            helpPage.setBounds(0, colorDepth, screenWidth,
                    bodyHeight - colorDepth);
            int availH = bodyHeight - helpPage.offsetY;
            helpPage.setSize(contentRight, availH);
            historyList.addElement(helpItem);

            Image favImg = getListIcon(3);
            String favKey = "ext:lp:lp_favor";

            // Create top-level page doc for favorites
            ArrayUtil favPage = new ArrayUtil();
            favPage.setBounds(0, colorDepth, screenWidth,
                    bodyHeight - colorDepth);
            int availF = bodyHeight - favPage.offsetY;
            favPage.setSize(contentRight, availF);
            favPage.flags |= 4;
            Slot11 portal = new Slot11(this, null,
                    4);
            portal.attach(favPage);
            favPage.setHandler(portal);

            Object[] favItem = new Object[]{
                favKey, favImg, favPage
            };
            historyList.addElement(favItem);
            fillItemOrder();
        } catch (Exception ex) {
            // Silently ignore
        }
    }

    Bytes.freeNode(sideBarRoot);
    return skipScreen;
}

/**
 * Trims the image cache, clears the cached "reslist" data and applies the given settings.
 * Returns the result of applying them, false if there are none.
 */
private final boolean resetAndApply(Hashtable hashtable) {
    // The image cache is trimmed even when there are no settings to apply.
    trimImageCache(2, (ArrayUtil) null);
    if (hashtable != null && !hashtable.isEmpty()) {
        // Clearing the cached "reslist" data makes it load again after the settings change.
        if (cacheEntries.containsKey("reslist")) {
            Label resList = (Label) cacheEntries.get("reslist");
            resList.data = null;
        }

        return Slot4.applySettings(hashtable);
    }
    return false;
}

/** Sets the state of every cached entry to 1. */
public final void markAllStale() {
    if (cacheEntries != null && !cacheEntries.isEmpty()) {
        Enumeration e = cacheEntries.elements();
        while (e.hasMoreElements()) {
            Label entry = (Label) e.nextElement();
            entry.state = 1;
        }
    }
}


/**
 * Returns the cached resource with the given name, loading and caching it on a miss.
 */
public static Label loadCachedEntry(String resourceName) {
    // Cached resources are keyed with the "ext:lp:" prefix.
    Object cached = lookupCached("ext:lp:" + resourceName);
    if (cached != null) {
        return (Label) cached;
    }
    cached = Slot4.loadResource(resourceName);
    putImage("ext:lp:" + resourceName, cached);
    return (Label) cached;
}

/** Check if network is ready for sending data. */
private static synchronized boolean isNetworkReady2() {
    return Slot4.isNetworkReady();
}

/**
 * Fill the item order array: the middle slot holds item 0,
 * the following items alternate to the right and left of it.
 */
private void fillItemOrder() {
    // The array is at least 5 long. A history shorter than 5 never matches that length, so the
    // order is rebuilt on every call.
    if (itemOrder == null || itemOrder.length != historyList.size()) {
        int sz = Math.max(historyList.size(), 5);
        itemOrder = new byte[sz];
        int mid = sz >> 1;
        for (int j = 0; j < itemOrder.length; j++) {
            // Slot mid + ceil(j/2), negated for odd j. With size 5 and mid 2, items 0..4 go to
            // slots 2,1,3,0,4, giving the order {3,1,0,2,4}.
            itemOrder[mid + (j + 1 >> 1) * ((j & 1) == 1 ? -1 : 1)] = (byte) j;
        }
    }
}

/** Creates the start page document listing the history entries. */
public final ArrayUtil buildStartupScreen() {
    ArrayUtil a = new ArrayUtil();
    a.kind = 2;
    a.flags = 1;
    a.setUrl("ext:startpage");
    // The page shares the history Vector itself, so later changes to the history show up in it.
    a.items = historyList;
    return a;
}

/** Refreshes the favorites handler of the "lp_favor" entry, resetting all first if flag is set. */
public final void releaseFavorite(boolean flag) {
    int size = historyList.size();
    String target = "ext:lp:lp_favor";
    for (int i = 0; i < size; i++) {
        Object[] entry = (Object[]) historyList.elementAt(i);
        if (!target.equals(entry[0]) || entry[2] == null) continue;
        ArrayUtil a = (ArrayUtil) entry[2];
        if (a.handler != null) {
            Slot11 pit = (Slot11) a.handler;
            if (flag) Slot11.resetAll();
            pit.refresh();
        }
        // Only the first "lp_favor" entry is refreshed.
        break;
    }
}

/** Replaces the page of the entry with the given route by a new one.
 *  Returns the index of the entry, -1 if newScreen is null. */
public final int replaceItemScreen(String route, ArrayUtil newScreen) {
    if (newScreen == null) return -1;
    int size = historyList.size();
    Object[] target = null;
    int idx = -1;
    for (int i = 0; i < size; i++) {
        Object[] entry = (Object[]) historyList.elementAt(i);
        if (route.equals(entry[0])) {
            target = entry;
            idx = i;
            break;
        }
    }
    // The page is placed below the icon row before it is swapped in. The old page is deactivated
    // only when it differs from the new one.
    newScreen.setPosition(0, colorDepth);
    if (target[2] != null && newScreen != target[2]) {
        ((ArrayUtil) target[2]).setActive(false);
        target[2] = null;
        target[2] = newScreen;
    }
    return idx;
}

/** Add menu commands from a list of command IDs. */
private static void addCommands(MenuPanel menu, int[] cmds) {
    if (menu == null) return;
    String[] labels = WebClient.commandLabels;
    for (int i = 0; i < cmds.length; i++) {
        // IDs that are not listed are ignored. 61 is added only when access is allowed.
        switch (cmds[i]) {
            case 5:
                menu.addItem(labels[8], (byte) 5, null);
                break;
            case 61:
                if (isAccessAllowed()) {
                    menu.addItem(labels[57], (byte)61, null);
                }
                break;
            case 30:
                menu.addItem(labels[35], (byte) 30, null);
                break;
            case 28:
                menu.addItem(labels[28], (byte) 28, null);
                break;
            case 23:
                menu.addItem(labels[26], (byte) 23, null);
                break;
            case 24:
                menu.addItem(labels[58], (byte)24, null);
                break;
            case 36:
                menu.addItem(labels[47], (byte)36, null);
                break;
            case 13:
                menu.addItem(labels[31], (byte) 13, null);
                break;
            case 33:
                menu.addItem(WebClient.infoMessages[42], (byte) 33, null);
                break;
            case 47:
                menu.addItem(labels[42], (byte)47, null);
                break;
            case 63:
                menu.addItem(labels[72], (byte) 63, null);
                break;
        }
    }
}

/** Reads font sizes, color theme and view mode from the settings and starts the loader thread. */
private final void refreshLayout() {
    if (counter != Bytes.fontSize) {
        counter = Bytes.fontSize;
        // modeChanged is raised only when the font size really changes.
        modeChanged = 1;
    }
    cursorIndex = Bytes.smallFontSize;
    Game.busy = (Slot4.themeIndex == 1);
    // A negative theme index falls back to palette 0.
    colors = Bytes.palettes[Math.max(0, Slot4.themeIndex % Bytes.palettes.length)];
    Game.counter2 = colors[18];
    // Flag bit 1 selects view mode 1 or 4, and without it 2 or 0; compactMode picks the first of
    // each pair.
    viewMode = (Bytes.hasFlag(displayFlags, 1)
        ? (Slot4.compactMode ? (byte)1 : (byte)4)
        : (Slot4.compactMode ? (byte)2 : (byte)0));

    startPreload();
    Slot13.applyTheme(Slot4.themeIndex);
}

/** Starts the background loader thread. */
private void startPreload() {
    new TaskRunner(0, this).start();
}

/** Flashes the backlight three times, one second apart. */
public static void blinkLights() {
    setLightLevel(Slot4.lightLevel);
    Bytes.sleep(1000L);
    setLightLevel(Slot4.lightLevel);
    Bytes.sleep(1000L);
    setLightLevel(Slot4.lightLevel);
}

/** Set backlight level. */
public static void setLightLevel(int level) {
    if (!isPrimaryActive()) return;
    try {
        // Levels must lie below length - 1, so the last entry of backlightLevels is never applied.
        if (level >= 0 && level < backlightLevels.length - 1) {
            DeviceControl.setLights(0, backlightLevels[level]);
        }
    } catch (Throwable t) {
        // Ignore
    }
}
/** Forward a child DocumentPainter to the current page. */
private void forwardToCurrent(DocumentPainter panel) {
    // Without a current page the exception is swallowed and the panel is dropped.
    try {
        getCurrentPage().setChild(panel);
        return;
    } catch (Exception ex) {}
}

/** Recomputes the screen layout: bar positions, content area and popup bounds. */
private void layoutComponents() {
    screenWidth = getWidth();
    screenHeight = getHeight();
    int i4 = Bytes.fontHeight(counter);
    Bytes.fontHeight(cursorIndex);
    i4 += 2;
    // Screens under 150 px get one more pixel of bar height. i5 keeps this height without the
    // tab-strip extra added below.
    if (screenHeight < 150) i4++;
    int i5 = i4;

    hasMultiplePages = pages.size() > 1;
    // Large screens with several pages get 4 px more for the tab strip.
    if (hasMultiplePages && (screenHeight >= 320 || screenWidth >= 320)) {
        i4 += 4;
    }

    // Example for mode 0, one page, height 320, 16 px font: i4 = 18, fontSizes[0] = 320-18-4 =
    // 298, bodyTop = 20, bodyHeight = 278. Other view modes leave the arrays unchanged.
    switch(viewMode) {
        case 1:
            int i2 = leftOffsets[1] = 0;
            leftOffsets[0] = i2;
            // A tab strip is 6 px high only with several pages; -1 makes bodyTop 0.
            bitmapSizes[0] = bitmapSizes[1] = hasMultiplePages ? 6 : -1;
            fontSizes[0] = screenHeight - i5 - 4;
            fontSizes[1] = screenHeight;
            bodyTop = bitmapSizes[1] + 1;
            bodyHeight = fontSizes[0] - bodyTop;
            break;
        case 2:
            int i = leftOffsets[1] = 0;
            leftOffsets[0] = i;
            bitmapSizes[0] = bitmapSizes[1] = hasMultiplePages ? 6 : -1;
            // Mode 2 has no bottom bar; the body runs to the screen bottom.
            fontSizes[0] = fontSizes[1] = screenHeight;
            bodyTop = bitmapSizes[1] + 1;
            bodyHeight = fontSizes[0] - bodyTop;
            break;
        case 0:
        case 4:
            fontSizes[0] = screenHeight - i5 - 4;
            fontSizes[1] = screenHeight;
            bitmapSizes[0] = 0;
            bitmapSizes[1] = hasMultiplePages ? 6 : 0;
            leftOffsets[0] = hasMultiplePages ? bitmapSizes[1] : 0;
            leftOffsets[1] = i4 + 2 + leftOffsets[0];
            bodyTop = leftOffsets[1];
            bodyHeight = fontSizes[0] - bodyTop;
            break;
    }

    contentRight = screenWidth - clientType;
    maxPages = screenWidth;
    // Screens taller than 220 px use 2/5 of the height, others half: 320 gives 128, 176 gives 88.
    pageIndex = screenHeight > 220 ? (screenHeight << 1) / 5 : screenHeight >> 1;
    pageHeight = 0;
    pageCount = fontSizes[0] - pageIndex;
    pageWidth = pageCount + i4 + 2;
}

/** Adjusts the spacing for small and large screens. */
private static void chooseDisplaySizes() {
    // Widths 209 to 239 and heights 177 to 319 leave the spacing values unchanged.
    if (screenWidth <= 208) {
        Slot7.spacingX = 2;
        Slot7.marginX = 2;
    } else if (screenWidth >= 240) {
        Slot7.spacingX = 4;
        Slot7.marginX = 3;
    }

    if (screenHeight <= 176) {
        Slot7.spacingY = 2;
    } else if (screenHeight >= 320) {
        Slot7.spacingY = 3;
    }
}

private void openDefaultPage() {
    createPageFor((byte) 1, null, (byte) -1, (byte) 0);
}

private DocumentPainter createPage(byte pageKind, ArrayUtil page, String defaultUrl, byte arg3, byte arg4) {
    if (pages == null) return null;
    int index = pages.size();
    // If the last page is currentPage, the new page is inserted before it so that currentPage
    // stays last.
    index -= (index > 0 && pages.elementAt(index-1).equals(currentPage)) ? 1 : 0;
    // At most 14 pages. The limit message is not shown for pageKind 2.
    if (index >= 14) {
        String msg = WebClient.infoMessages[72] + 14;
        if (pageKind != 2) {
            getActivePage().showOptions(new String[] {msg});
        }
        return null;
    }
    // While currentPage is the displayed page, a new page opens in the background unless arg4 is
    // already non-zero.
    if (index > 0 && pages.elementAt(currentIndex).equals(currentPage)) {
        arg4 = (arg4 == 0) ? (byte) 1 : arg4;
    }

    DocumentPainter pp = new DocumentPainter(this);
    switch (pageKind) {
        case 0:
            pp.addItem(activePage);
            break;
        case 1:
            pp.addItem(buildStartupScreen());
            break;
        case 2:
            pp.addItem(page);
            break;
    }
    ArrayUtil selected = null;
    // The selection is read before insertion, while currentIndex still points to the originating
    // page.
    if (pageKind == 0) selected = getCurrentPage().getSelectedItem();
    pages.insertElementAt(pp, index);
    // Only arg4 == 0 makes the new page current.
    if (arg4 == 0) currentIndex = index;

    pp.setBars(pp.getLeftBarDefault(), pp.getRightBarDefault());
    if (pageKind == 0) {
        openUrlIn(pp, defaultUrl, null, arg3, selected);
    }
    return pp;
}

/** Create a new page with the given URL. Wrapper for createPage. */
public final DocumentPainter createPageFor(byte pageKind, String url, byte arg3, byte arg4) {
    return createPage(pageKind, null, url, arg3, arg4);
}

private void handleSelection(byte reserved) {
    DocumentPainter page = this.getCurrentPage();
    if (page == null) return;
    ArrayUtil gl = page.getSelectedItem();
    if (gl == null) return;

    int selectedIndex = gl.selectedIndex;
    if (selectedIndex < 0 || selectedIndex > gl.itemCount - 1) return;
    byte mode = gl.itemTypes[selectedIndex];
    byte flags = gl.itemFlags[selectedIndex];
    if (mode != 4 && mode != -124) return;
    if (mode != 4) return;
    // The item is marked before its record is read.
    if (flags == 0) {
        DocumentPainter.setFlags(gl, gl.selectedIndex, 13639824);
    }
    Object[] data = DocumentPainter.readCurrentRecord(gl);
    String url = (String) data[0];
    if (!TextUtil.isValidUrl(url)) return;
    // reserved is passed on as arg4, which decides whether the new page becomes current.
    createPageFor((byte) 0, url, ((Byte) data[1]).byteValue(), reserved);
}

public final void removeCurrentPage() {
    int nbPanels = pages.size();
    // At least one page always remains. When the only other page is currentPage, page 0 is kept
    // too.
    if (nbPanels <= 1 || (nbPanels == 2 && currentIndex == 0 && pages.elementAt(1).equals(this.currentPage))) return;
    removePageAt(currentIndex);
    // Keeps currentIndex inside the list after the last page is removed.
    if (currentIndex >= pages.size()) currentIndex = pages.size() - 1;
}

private void removePageAt(int index) {
    if (index < 0 || index >= pages.size() || pages.size() == 1) return;
    DocumentPainter pp = (DocumentPainter) pages.elementAt(index);
    if (pp == this.currentPage) {
        // currentPage is closed through its handler only when pageState is not -1; it is taken out
        // of the list, not released.
        if (pageState == -1) return;
        pageState = 1;
        if (this.currentPage != null) {
            ((Slot13) this.currentPage.activeHandler).close();
            int indexOf;
            if ((indexOf = pages.indexOf(this.currentPage)) >= 0) {
                pages.removeElementAt(indexOf);
            }
        }
    } else {
        pp.release();
        pages.removeElementAt(index);
    }
}

private void removeOtherPages() {
    DocumentPainter pp = getCurrentPage();
    if (pages.size() <= 1 || pp == this.currentPage) return;
    // Runs from the end so that indices not yet visited do not shift.
    for (int i1 = pages.size()-1; i1 >= 0; i1--) {
        if (i1 == currentIndex) continue;
        removePageAt(i1);
    }
    if (currentIndex >= pages.size()) currentIndex = pages.size()-1;
}

public final DocumentPainter getCurrentPage() {
    DocumentPainter pp = getActivePage();
    // A top child overlays the page and receives input in its place.
    if (pp.getTopChild() == null) return pp;
    return pp.getTopChild();
}

public final DocumentPainter getActivePage() {
    // Returns null when currentIndex is out of range.
    if (currentIndex < 0 || currentIndex >= pages.size() || pages == null) return null;
    return (DocumentPainter) pages.elementAt(currentIndex);
}

private void switchPage(byte direction) {
    if (pages.size() == 1) return;
    int i1 = currentIndex + direction;
    // Switching wraps around at both ends.
    i1 = i1 < 0 ? pages.size()-1 : i1;
    i1 = i1 > pages.size()-1 ? 0 : i1;
    // The image cache is trimmed only when the page really changes.
    if (currentIndex != i1) trimImageCache(1, (ArrayUtil) null);
    currentIndex = i1;
}

}
