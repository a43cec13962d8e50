package app.ui;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;
import lib.TextBox;

public final class Game extends BaseView implements CommandListener {

    // ── UI state ─────────────────────────────────────────────────────────────
    public WebClient webClient = null;
    public Display display = null;
    public Vector pages = new Vector(4);
    public DocumentPainter currentPage = null;
    public byte pageState = -1;
    public int counter = 0;
    public int cursorIndex = 0;
    private byte modeChanged;
    public byte viewMode = 0;
    public static byte clientType;
    public int[] colors = null;
    public static int counter2;
    public String homeUrl = WebClient.configLabels[1];
    public MenuPanel commandHandler = null;
    public MenuPanel lastEntry = null;
    private Vector historyList = null;
    public byte[] buffer = null;
    private Vector bookmarkList = null;
    public byte choiceIndex = -1;
    public static ArrayUtil activePage;
    public static Vector history;
    private static Vector bookmarks;
    private static Vector bookmarkUrls;
    private static Vector bookmarks2;
    public static String pendingUrl;
    public static String currentTitle;
    private String emptyText = "";
    public CookieJar cache = new CookieJar();
    public Stack navStack = new Stack();
    public static String currentUrl;
    private static Hashtable imageCache2;
    public short animFrame = 0;
    // ── Menu command object fields ───────────────────────────────────────────
    Handler backCommandItem = new Handler(WebClient.menuLabels[1], (short) -1);
    Handler exitCmd = new Handler(WebClient.menuLabels[4], (short) 12);
    Handler aboutItem = new Handler(WebClient.menuLabels[1], (short) -1);
    Handler backItem;
    private Command addrCmd;
    private Command okCommand2;
    private Command cancelCmd;
    private Command backCmd2;
    private Command addCommand;
    Command cancelCommand;
    Command clearCommand;
    Command bookmarkCommand;
    Command backToMenuCmd;
    private Command backCommand4;
    private Command exitCommand2;
    public static int loadCount;
    private static int[] zoomLevels;
    private int caretPos;
    public static int formatVersion;

    // ═════════════════════════════════════════════════════════════════════════
    // Page info / zoom / list screens
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Builds an information document about the target page and shows it in the active page.
     */
    private final void showPageInfo() {
        DocumentPainter page = getActivePage();
        ArrayUtil infoArrayUtil = new ArrayUtil();
        infoArrayUtil.init(7);
        ArrayUtil imgArrayUtil = getTargetPage().getDocument();
        infoArrayUtil.setUrl("ext:pg_attribute");
        infoArrayUtil.kind = 4;

        try {
            PageBuilder builder;
            (builder = PageBuilder.create(infoArrayUtil, true, 1)).begin(512, 0);
            builder.openBody();
            builder.setBackground(colors[116]);
            builder.setForeground(colors[117]);
            builder.heading(WebClient.infoMessages[42]);
            builder.text(WebClient.infoMessages[56]);
            String urlDisplay = imgArrayUtil.getTitle();
            builder.text(urlDisplay == null ? " " : urlDisplay);
            builder.newLine();

            boolean hasExtUrl = false;
            if (imgArrayUtil.url != null) hasExtUrl = imgArrayUtil.url.startsWith("ext:");
            // A single space marks "nothing to show". A null URL and internal "ext:" addresses
            // both become it, and only other values get a line and a copy link.
            String extUrl = imgArrayUtil.url != null && !hasExtUrl ? imgArrayUtil.url : " ";
            if (!" ".equals(extUrl)) {
                builder.text(WebClient.infoMessages[53]);
                builder.text(extUrl);
                // The link target is the shown URL after the "ext:cp:" prefix.
                builder.link(WebClient.commandLabels[35], new StringBuffer().append("ext:cp:").append(extUrl).toString());
                builder.newLine();
            }

            // Details of the focused element
            if (imgArrayUtil.focusIndex != -1) {
                String contentType;
                if ((contentType = DocumentPainter.getLinkUrl(imgArrayUtil, imgArrayUtil.focusIndex)) != null) {
                    builder.text(WebClient.infoMessages[54]);
                    builder.text(contentType == null ? " " : contentType);
                    builder.link(WebClient.commandLabels[35], new StringBuffer().append("ext:cp:").append(contentType).toString());
                    builder.newLine();
                }

                Object[] imgData;
                Object imgUrl = (imgData = DocumentPainter.getImageInfo(imgArrayUtil)) == null ? null : imgData[0];
                boolean imgHasExt = false;
                if (imgUrl != null) imgHasExt = ((String) imgUrl).startsWith("ext:");
                // Same rule as for the page URL: a missing image URL or one starting with "ext:"
                // is not listed.
                boolean isNull = imgUrl == null || imgHasExt;
                String imgUrlStr = isNull ? " " : (String) imgUrl;
                if (!isNull) {
                    builder.text(WebClient.infoMessages[55]);
                    builder.text(imgUrlStr);
                    builder.link(WebClient.commandLabels[35], new StringBuffer().append("ext:cp:").append(imgUrlStr).toString());
                    builder.newLine();
                }
            }

            builder.text(WebClient.infoMessages[57]);
            builder.text(String.valueOf(imgArrayUtil.imageNames.size()));
            builder.newLine();

            builder.text(WebClient.infoMessages[59]);
            builder.text(Bytes.formatSize((long) (int) Bytes.totalMemory()));
            builder.newLine();

            // Free memory
            builder.text(WebClient.infoMessages[60]);
            builder.text(Bytes.formatSize((long) (int) Runtime.getRuntime().freeMemory()));
            builder.newLine();

            builder.closeBody();
            builder.end();
            builder.layout();
        } catch (Exception e) {
        }

        // This runs even when building threw above, so a partly built document can be shown.
        page.showDocument(infoArrayUtil, 1);
        refreshScreen();
    }

    /**
     * Offers zoom levels for the focused image, or opens the focused image in its own document.
     */
    private final void showZoomMenu() {
        DocumentPainter page;
        ArrayUtil imgArrayUtil = (page = getTargetPage()).getDocument();
        if (page == null || imgArrayUtil == null) return;

        short imgCount = imgArrayUtil.focusIndex;
        // Documents of kind 0 get the zoom choice list; any other kind shows the focused image
        // alone in a new document of kind 1.
        if (imgArrayUtil.kind == 0) {
            ChoiceForm list = new ChoiceForm(WebClient.infoMessages[4], 3);
            list.append("100%", null);
            list.append("300%", null);
            list.append("500%", null);
            list.append(WebClient.infoMessages[76], null);
            list.append(WebClient.infoMessages[75], null);
            list.setSelectedIndex(0, true);
            list.addCommand(okCommand2);
            list.addCommand(backToMenuCmd);
            list.setCommandListener(this);
            display.setCurrent(list);
            refreshScreen();
            return;
        }

        try {
            // A focusIndex of -1 makes this access throw, which ends the method through the empty
            // catch without changing the page.
            int offset = imgArrayUtil.elementOffsets[imgCount];
            // For elements of type 4, the image slot number sits four bytes further into the data
            // than for other element types.
            if (imgArrayUtil.elementTypes[imgCount] == 4) offset += 4;
            // The short read here indexes imageSlots, which gives the position shared by
            // imageBytes, images and imageNames.
            int slotIndex = Bytes.readShort(imgArrayUtil.data, offset);
            short slot = imgArrayUtil.imageSlots[slotIndex];
            byte[] bytes = (byte[]) imgArrayUtil.imageBytes.elementAt(slot);
            Image image = (Image) imgArrayUtil.images.elementAt(slot);
            String altText = (String) imgArrayUtil.imageNames.elementAt(slot);

            // An image not yet decoded is built from its stored bytes; if both are null, getWidth
            // below throws and the catch leaves the page unchanged.
            if (image == null && bytes != null) {
                image = Image.createImage(bytes, 0, bytes.length);
            }
            ArrayUtil imageDoc;
            (imageDoc = new ArrayUtil()).kind = 1;
            imageDoc.flags |= 8;
            imageDoc.contentWidth = image.getWidth();
            imageDoc.setOffset(0, imageDoc.contentWidth > imageDoc.viewWidth ? imageDoc.screenWidth - clientType : 0);
            PageBuilder builder;
            (builder = PageBuilder.forDocument(imageDoc)).begin(512, 1);
            builder.openBody();
            builder.heading(WebClient.commandLabels[47]);
            builder.imageTag(Bytes.encode(altText), image.getWidth(), image.getHeight(), true,
                    builder.style(-1, -1, false, false, (byte) 0, Bytes.encode("img")), null);
            builder.addImage(altText, image, bytes, image != null ? image.getWidth() : 0, image != null ? image.getHeight() : 0);
            builder.end();
            builder.layout();
            page.setDocument(imageDoc);
            page.relayout();
            refreshScreen();
        } catch (Exception e) {
        }
    }

    /**
     * Shows a multiple-choice list of five options, preset from {@link Settings#flags}.
     */
    private final void showOptionsMenu() {
        ChoiceForm list;
        (list = new ChoiceForm(WebClient.commandLabels[45], 2)).append(WebClient.infoMessages[63], null);
        list.append(WebClient.infoMessages[64], null);
        list.append(WebClient.infoMessages[65], null);
        list.append(WebClient.infoMessages[66], null);
        list.append(WebClient.infoMessages[67], null);
        list.setSelectedFlags(Settings.flags);
        list.addCommand(backCmd2);
        list.addCommand(backToMenuCmd);
        list.setCommandListener(this);
        display.setCurrent(list);
        refreshScreen();
    }

    /**
     * Shows a text box holding the phone number taken from the given string.
     */
    private final void showPhoneNumberBox(String telUrl) {
        String phoneNumber = Bytes.extractPhoneNumber(telUrl);
        TextBox box;
        (box = new TextBox("PHONE NUMBER", phoneNumber == null ? "" : phoneNumber, 512, 3))
                .addCommand(new Handler(WebClient.commandLabels[50], (short) 800));
        box.addCommand(backToMenuCmd);
        box.setCommandListener(this);
        display.setCurrent(box);
    }

    /**
     * Passes the first two entries of a string array on to {@link #openSmsPage}.
     */
    private final void openFromArray(Object obj) {
        // A null argument becomes two nulls, so openSmsPage is still called.
        String[] parts = obj != null ? (String[]) obj : new String[2];
        openSmsPage(parts[0], parts[1]);
    }

    /**
     * Shows the entries of {@code bookmarks2} as a list.
     */
    private final void showGroupList() {
        // An empty list shows a message page instead of an empty choice screen.
        if (bookmarks2.size() == 0) {
            showUrl(WebClient.infoMessages[52], null);
            return;
        }
        ChoiceForm list = new ChoiceForm(WebClient.dialogButtons[4], 3);
        for (int index = 0; index < bookmarks2.size(); index++) {
            String title = (String) bookmarks2.elementAt(index);
            // Only the displayed text is cut to 100 characters; the vector keeps the full string.
            if (title.length() > 100) title = title.substring(0, 100);
            list.append(title, null);
        }
        list.setSelectedIndex(0, true);
        list.addCommand(new Handler(WebClient.infoMessages[36], (short) 700, 4, 1));
        list.addCommand(new Handler(WebClient.infoMessages[40], (short) 603, 3, 4));
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    /**
     * Shows the entries of {@code bookmarkUrls} as a list.
     */
    private final void showHistoryList() {
        if (bookmarkUrls.size() == 0) {
            showUrl(WebClient.infoMessages[52], null);
            return;
        }
        ChoiceForm list = new ChoiceForm(WebClient.dialogButtons[4], 3);
        for (int index = 0; index < bookmarkUrls.size(); index++) {
            String url = (String) bookmarkUrls.elementAt(index);
            if (url.length() > 100) url = url.substring(0, 100);
            list.append(url, null);
        }
        list.setSelectedIndex(0, true);
        list.addCommand(new Handler(WebClient.infoMessages[36], (short) 900, 4, 1));
        list.addCommand(new Handler(WebClient.infoMessages[40], (short) 603, 3, 4));
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    private final void showBookmarks() {
        showBookmarkList(0);
    }

    /**
     * Shows the bookmarks as a list.
     *
     * @param mode 0 adds the open and close commands; any other value adds the back command instead
     */
    private final void showBookmarkList(int mode) {
        if (bookmarks.size() == 0) {
            showUrl(WebClient.infoMessages[34], null);
            return;
        }
        ChoiceForm list = new ChoiceForm(WebClient.infoMessages[35], 3);
        for (int index = 0; index < bookmarks.size(); index++) {
            String name = Bytes.displayName((String) bookmarks.elementAt(index));
            if (name.length() > 100) name = name.substring(0, 100);
            list.append(name, null);
        }
        list.setSelectedIndex(0, true);
        // Only mode 0 gets the open command (600) and the close command (603); other modes get
        // backToMenuCmd in place of close.
        if (mode == 0) {
            list.addCommand(new Handler(WebClient.infoMessages[36], (short) 600, 4, 1));
        }
        list.addCommand(new Handler(WebClient.infoMessages[69], (short) 604, 4, 1));
        list.addCommand(new Handler(WebClient.infoMessages[38], (short) 601, 4, 1));
        list.addCommand(new Handler(WebClient.infoMessages[39], (short) 602, 4, 1));
        if (mode == 0) {
            list.addCommand(new Handler(WebClient.infoMessages[40], (short) 603, 3, 1));
        } else {
            list.addCommand(backToMenuCmd);
        }
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Core page open / reload / image ops
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Starts loading the link of the given document in the active page, unless that page is busy.
     */
    private void openPage(ArrayUtil doc) {
        DocumentPainter page;
        // A request made while the active page is loading is dropped, not queued.
        if ((page = getActivePage()).isLoading()) return;
        ArrayUtil target = doc;
        // Nothing happens for a null document or one with no link, so reloadPage does nothing for
        // such a document.
        if (doc == null || target.link == null) return;
        Loader loader = new Loader(this, page, target, target.link.url, null, null, null, target.kind, null);
        page.setLoader(loader);
        loader.start();
    }

    final void openPageNow(ArrayUtil doc) {
        openPage(doc);
    }

    /**
     * Reloads the document of the active page.
     */
    private final void reloadPage() {
        openPage(getActivePage().getDocument());
    }

    /**
     * Requests the focused image at the chosen zoom.
     *
     * @param imgIdx selected zoom choice; 3 and above map to special zoom values
     */
    private final void showImageZoom(int imgIdx) {
        ArrayUtil doc = getActivePage().getDocument();
        boolean hasUrl = false;
        // With no focus, or a focus that is not an image, no zoom request is sent; the bookmarks
        // open and the home screen is shown instead.
        if (doc.focusIndex != -1) hasUrl = Bytes.isImage(doc.elementTypes[doc.focusIndex], doc.elementAttrs[doc.focusIndex]);
        if (!hasUrl) {
            openBookmarks();
            showHome();
            return;
        }
        String imageUrl = DocumentPainter.getLinkUrl(doc, doc.focusIndex);
        int zoom = imgIdx;
        // Index 3 maps to 999 and every index from 4 up maps to 99, so any selection past the
        // percentages still sends a defined value.
        if (zoom == 3) {
            zoom = 999;
        } else if (zoom >= 4) {
            zoom = 99;
        }
        // Only the three percentage choices are scaled: indices 0, 1 and 2 become 1, 3 and 5,
        // matching 100%, 300% and 500%; the values 999 and 99 pass through unchanged.
        if (zoom != 99 && zoom != 999) zoom = 1 + (zoom << 1);
        String[] keys = {"command", "url", "zoom"};
        String[] values = {"fullimg", imageUrl, String.valueOf(zoom)};
        openUrlIn(null, "u:zi", null, 0, new String[][]{keys, values});
        showHome();
    }

    /**
     * Clears the stored data whose toggles are set.
     */
    private final void clearSelected(boolean[] toggles) {
        try {
            // The array needs at least five entries; a shorter one throws here and the outer catch
            // returns with nothing cleared.
            boolean clearPages = toggles[0];
            boolean clearLists = toggles[1];
            boolean clearHistory = toggles[2];
            boolean resetFormat = toggles[3];
            boolean clearCache = toggles[4];
            boolean anyCleared = (clearPages || clearLists || clearHistory || resetFormat || clearCache) ? true : false;
            // Every loader is cancelled even when no toggle is set.
            Loader.cancelAll();
            if (clearPages) {
                int size = pages.size();
                for (int index = 0; index < size; index++) {
                    DocumentPainter page;
                    // The current page is never released, so the page on screen keeps its content.
                    if ((page = (DocumentPainter) pages.elementAt(index)) != currentPage) {
                        if (Bytes.hasFlag(1, 1)) page.releaseCache();
                        if (Bytes.hasFlag(1, 2)) page.releaseImages();
                        if (Bytes.hasFlag(1, 4)) page.releaseHistory();
                    }
                }
                int size1 = pages.size();
                for (int index = 0; index < size1; index++) {
                    DocumentPainter page;
                    // Only pages with no loader and no pending document are laid out again.
                    if ((page = (DocumentPainter) pages.elementAt(index)) != currentPage &&
                            page.loader == null && page.pendingDocument == null) {
                        page.relayout();
                    }
                }
            }
            if (clearLists) {
                bookmarks2.removeAllElements();
                bookmarks2.trimToSize();
                bookmarkUrls.removeAllElements();
                bookmarkUrls.trimToSize();
            }
            if (clearHistory) {
                pendingUrl = "";
                history.removeAllElements();
                history.trimToSize();
            }
            if (resetFormat) formatVersion = 0;
            if (clearCache) {
                cache.entries.clear();
                // Besides the local entries being cleared, the "u:cc" address is opened in the
                // target page.
                openUrlTo("u:cc", null, 0);
            }
            // Only when something was selected is the confirmation shown and Loader.activeCount
            // reset to 0; otherwise the home screen returns.
            if (anyCleared) {
                showUrl(WebClient.infoMessages[68], this);
                Loader.activeCount = 0;
            } else {
                showHome();
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Shows the address form, with a choice group when {@code bookmarkList} has entries.
     */
    private final void showForm() {
        Form form = new Form(WebClient.infoMessages[20]);
        String urlText = getActivePage().getUrl(null);
        // With no URL on the active page, the field starts with currentTitle.
        String titleText = Bytes.isEmpty(urlText) ? currentTitle : urlText;
        form.append(new TextField("", titleText, 1024, 0));
        form.addCommand(addrCmd);
        form.addCommand(bookmarkCommand);
        form.addCommand(addCommand);
        form.addCommand(cancelCommand);
        form.addCommand(clearCommand);
        form.addCommand(backCommand4);
        form.setCommandListener(this);

        try {
            if (bookmarkList != null && bookmarkList.size() != 0) {
                ChoiceGroup group = new ChoiceGroup(WebClient.infoMessages[71], 1);
                form.append(group);
                int size = bookmarkList.size();
                for (int index = 0; index < size; index++) {
                    // Each entry is an Object array with the label at 0 and the icon at 2.
                    Object[] e = (Object[]) bookmarkList.elementAt(index);
                    group.append((String) e[0], (Image) e[2]);
                }
                // A choiceIndex of -1 selects the first entry. The modulo keeps a stored index
                // inside a shorter list; for example, index 5 with 3 entries selects entry 2.
                group.setSelectedIndex((choiceIndex == -1 ? (byte) 0 : choiceIndex) % size, true);
            }
        } catch (Exception e) {
        }
        display.setCurrent(form);
    }

    public final void toggleImages() {
        // The value is flipped, applied, then saved, so the saved settings include the new value.
        Settings.showImages = !Settings.showImages;
        Settings.apply();
        saveAllSettings();
        refreshScreen();
    }

    /**
     * Opens a URL in the target page.
     */
    public final void openUrl(String url) {
        openUrlTo(url, null, 0);
    }

    /**
     * Opens a URL in the target page.
     */
    public final void openUrlTo(String url, ArrayUtil doc, int mode) {
        openUrlIn(getTargetPage(), url, doc, mode, null);
    }

    /**
     * Opens a URL in the given page.
     */
    public final void openUrlIn(DocumentPainter page, String url, ArrayUtil doc, int mode, Object extra) {
        // All three open methods end here, with the last two navigate arguments fixed at 0 and -1.
        navigate(page, url, doc, mode, extra, 0, -1);
    }

}
