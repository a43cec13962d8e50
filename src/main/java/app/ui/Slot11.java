package app.ui;

import java.util.Vector;

/**
 * The favourites tab of the start page (lp_favor when the server sent no page for it): it lists
 * the favourites as links and links to fetch them from the server (u:bsd) and to send them there
 * (ext:upload_favo).
 */
public class Slot11 extends Skin {
    /** The favourites: Labels with title and url. */
    public static Vector activeItems;
    /** The page this handler fills. */
    private ArrayUtil page;

    static {
        Static.regClass(11);
        cinitclone();
    }

    /** kind 4: a tab of the start page. */
    public Slot11(Game host, DocumentPainter focus, int kind) {
        super(host, focus);
    }

    /** Takes over the page and fills it. */
    public void attach(ArrayUtil page) {
        this.page = page;
        this.apply(page);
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
            Slot7 b = Slot7.create(page);
            b.setSize(512, 0);
            b.begin();
            b.addText(WebClient.pageTitles[0]);
            b.newLine();
            for (int i = 0; i < activeItems.size(); i++) {
                Label favourite = (Label) activeItems.elementAt(i);
                b.addLink(Bytes.isBlank(favourite.title) ? favourite.url : favourite.title, favourite.url);
                b.newLine();
            }
            b.newLine();
            b.addLink(WebClient.hints[0], "u:bsd");
            b.newLine();
            b.addLink(WebClient.hints[1], "ext:upload_favo");
            b.end();
            b.finish();
        } catch (Exception e) {
        }
    }

    /** The favourites for an upload (u:bsu), one "title|url" per favourite; never empty. */
    public static String[] getFavorites() {
        int n = activeItems.size();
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
        return id >= 0 && id < activeItems.size() ? (Label) activeItems.elementAt(id) : null;
    }

    /** The favourites are plain links, so no form row is chosen. */
    public Row getRow() {
        return null;
    }

    /** Drops the favourites; the next list comes from the server. */
    public static void resetAll() {
        activeItems.removeAllElements();
    }

    /** The page has no rows of kind -120 of its own, so there is nothing to paint here. */
    public static void paint(CanvasPainter g, ArrayUtil page, int row, Game game) {
    }

    public static void cinitclone() {
        activeItems = new Vector();
    }

    public static void clears() {
        activeItems = null;
    }
}
