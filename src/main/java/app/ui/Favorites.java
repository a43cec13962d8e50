package app.ui;

import java.util.Vector;

/**
 * The favourites tab of the start page (lp_favor when the server sent no page for it): it lists
 * the favourites as rows of kind -120 and owns the page's menu (Dialog mode -120), whose items
 * come back through Game.forwardToTab to handle: open, add the page under this one, delete,
 * delete all, move up and down, and send them to the gateway (u:bsu) or fetch them from it (u:bsd).
 */
public class Favorites extends Skin {
    /** The favourites: Labels with title and url. */
    public static Vector activeItems;
    /** The page this handler fills. */
    private ArrayUtil page;

    static {
        Static.regClass(11);
        // Creates activeItems; after clears() it is null and every static method here throws until
        // cinitclone runs again.
        cinitclone();
    }

    /** kind 4: a tab of the start page. */
    public Favorites(Game host, DocumentPainter focus, int kind) {
        super(host, focus);
        this.menu = new Dialog(8, -120, host);
        this.menu.addItem(WebClient.favoriteLabels[9], (byte) 9, null);
        this.menu.addItem(WebClient.favoriteLabels[7], (byte) 7, null);
        this.menu.addItem(WebClient.fileLabels[4], (byte) 12, null);
        this.menu.addItem(WebClient.fileLabels[47], (byte) 4, null);
        this.menu.addItem(WebClient.favoriteLabels[13], (byte) 13, null);
        this.menu.addItem(WebClient.favoriteLabels[14], (byte) 14, null);
        this.menu.addItem(WebClient.favoriteLabels[1], (byte) 33, null);
        this.menu.addItem(WebClient.favoriteLabels[0], (byte) 34, null);
        // "Меню" opens the menu of the page's owner (DocumentPainter.dispatchAction).
        this.leftBar = host.backButton;
        this.rightBar = host.backBar;
    }

    /** Takes over the page (its menu, soft bars and menu actions) and fills it. */
    public void attach(ArrayUtil page) {
        this.page = page;
        page.owner = page.formHandler = this;
        this.apply(page);
    }

    /** Runs an item of the menu; deleting and the exchange with the gateway ask first. */
    public void handle(byte code, Object data) {
        DocumentPainter window = this.host.getCurrentPage();
        Row row = this.getRow();
        // -1 when no favourite has the focus; findItem turns that into null.
        int index = row == null ? -1 : row.id;
        // Delete, delete all, upload and download ask first: when beginInput returns true for mode
        // -120, the action stops here.
        if ((code == 4 || code == 12 || code == 33 || code == 34) && window.beginInput((byte) -120, code, data)) {
            return;
        }
        switch (code) {
            case 4:
                resetAll();
                break;
            case 7: {
                // The page under this one (findNextIndex from -1) is stored with its title and
                // url.
                ArrayUtil under = (ArrayUtil) window.items.elementAt(window.findNextIndex(-1));
                add(under.title, under.url);
                break;
            }
            case 9:
                // Opening a page leaves the list unchanged, so it returns without a refresh.
                this.host.openUrl(findItem(index).url);
                return;
            case 12:
                activeItems.removeElementAt(index);
                break;
            case 13:
            case 14: {
                // Up swaps with index - 1, down with index + 1; for example, index 2 moved up
                // swaps entries 2 and 1.
                int other = code == 13 ? index - 1 : index + 1;
                Object moved = activeItems.elementAt(index);
                activeItems.setElementAt(activeItems.elementAt(other), index);
                activeItems.setElementAt(moved, other);
                // The selection follows the moved favourite, so pressing again keeps moving the
                // same one.
                this.page.selected = (short) other;
                break;
            }
            case 33:
            case 34:
                // The request runs in the current window; the answer to u:bsd refills the list
                // through fill().
                this.host.openUrlIn(window, code == 33 ? "u:bsu" : "u:bsd", null, 0, null);
                return;
        }
        this.refresh();
    }

    /** Fire opens the favourite under the focus; other keys go to the window. */
    public void onKey(int keyCode) {
        // Key codes 8 and 53 act as fire only while the menu is not open (state 1) and a favourite
        // has the focus.
        if ((keyCode == 8 || keyCode == 53) && this.menu.state != 1 && this.getRow() != null) {
            this.handle((byte) 9, null);
        } else {
            super.onKey(keyCode);
        }
    }

    /** Fills the page again, after the favourites changed. */
    public void refresh() {
        if (this.page != null) {
            this.apply(this.page);
            this.page.status |= 1;
            this.page.layout();
        }
    }

    public void apply(ArrayUtil page) {
        try {
            PageBuilder b = PageBuilder.create(page);
            b.setSize(512, 0);
            b.openBody();
            b.setTitle(WebClient.pageTitles[0]);
            for (int i = 0; i < activeItems.size(); i++) {
                // The row id is the favourite's index in activeItems; getRow().id is read back as
                // that index in handle.
                b.addLabel((Label) activeItems.elementAt(i), -120, i);
            }
            b.closeBody();
            b.finish();
        } catch (Exception e) {
        }
    }

    /** The favourites for an upload (u:bsu), one "title|url" per favourite; never empty. */
    public static String[] getFavorites() {
        int n = activeItems.size();
        // With no favourites the array still has one entry, the empty string: 0 favourites gives
        // {""}, 2 give two entries.
        String[] list = new String[n == 0 ? 1 : n];
        list[0] = "";
        for (int i = 0; i < n; i++) {
            Label favourite = (Label) activeItems.elementAt(i);
            list[i] = favourite.title + "|" + favourite.url;
        }
        return list;
    }

    /** The favourite with the given index, or null. */
    public static Label findItem(int id) {
        // Out-of-range ids, including -1, give null instead of an exception.
        return id >= 0 && id < activeItems.size() ? (Label) activeItems.elementAt(id) : null;
    }

    /** Appends a favourite; one without a title shows its address. */
    public static void add(String title, String url) {
        Label favourite = new Label();
        // A blank title falls back to the url, so every row has text to show.
        favourite.title = Bytes.isBlank(title) ? url : title;
        favourite.url = url;
        activeItems.addElement(favourite);
    }

    /** The links of the gateway's answer to u:bsd become the favourites (Controller.pageParsed). */
    public static void fill(ArrayUtil answer, DocumentPainter reader) {
        // The old list is dropped first, so the answer replaces the favourites instead of adding
        // to them.
        resetAll();
        for (int i = 0; i < answer.count; i++) {
            // Only items of kind 4 carry a link; ext: addresses are left out, as in InfoPanel.
            String url = answer.kinds[i] == 4 ? DocumentPainter.getLinkUrl(answer, i) : null;
            if (url != null && !url.startsWith("ext:")) add(reader.itemText(answer, i, 0), url);
        }
    }

    /** The row of the favourite under the focus, or null. */
    public Row getRow() {
        int index = this.page == null ? -1 : this.page.selected;
        // order maps the page item to its row; only items of kind -120 are favourite rows.
        return index >= 0 && this.page.kinds[index] == -120 ? (Row) this.page.rows.elementAt(this.page.order[index]) : null;
    }

    /** Drops the favourites; the next list comes from the server. */
    public static void resetAll() {
        activeItems.removeAllElements();
    }

    /** A favourite's row, painted as a file browser's row. */
    public static void paint(CanvasPainter g, ArrayUtil page, int row, Game game) {
        FileBrowserScreen.paintItem(g, page, row, game.themeColors[10], game);
    }

    public static void cinitclone() {
        activeItems = new Vector();
    }

    public static void clears() {
        // Drops the list; cinitclone must run before the favourites are used again.
        activeItems = null;
    }
}
