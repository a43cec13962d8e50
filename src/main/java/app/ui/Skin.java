package app.ui;

/**
 * Base of the page handlers: a Skin is set on a window (DocumentPainter.setSkin) and then gets the
 * window's keys and soft commands first, or it owns embedded pages (ArrayUtil.owner) whose menu
 * and soft bars are its own. Subclasses: FileBrowserScreen, SessionInfo, InfoPanel, Favorites.
 */
public class Skin {
    public Game host;
    /** The window this handler works in. */
    public DocumentPainter focus;
    /** Menu opened by the left soft key; setSkin makes it the window's own view. */
    public Dialog menu;
    /** Soft bars of the pages this handler owns. */
    public Handler leftBar;
    public Handler rightBar;
    /** Left bar whose command the menu key -1014 may run. */
    public Handler defaultAction;
    /** Folder shown by a file handler. */
    public String currentPath;

    /**
     * focus may be null: a start-page tab's handler (Favorites) then works in whatever page host
     * shows at the time.
     */
    public Skin(Game host, DocumentPainter focus) {
        this.host = host;
        this.focus = focus;
    }

    /** Fills the page with this handler's content. */
    public void apply(ArrayUtil page) {
    }

    /** Runs the item chosen in this handler's menu (Game.dispatchAction -122/-121). */
    public void select(byte id) {
    }

    /** Runs an action passed on by Game.forwardToTab (-120) while the window is pending. */
    public void handle(byte code, Object data) {
    }

    /** A key of the window; anything not used goes on to the window's own processing. */
    public void onKey(int keyCode) {
        // The default passes every key on unchanged; a subclass overrides this to take keys first.
        this.window().runCommand(keyCode);
    }

    /** A soft command of the window; anything not used goes on to the window's own processing. */
    public void onAction(Handler command) {
        this.window().dispatchAction(command);
    }

    /** The window; a start-page tab's handler (Favorites) has none of its own and works in the current one. */
    private DocumentPainter window() {
        return this.focus != null ? this.focus : this.host.getCurrentPage();
    }

    /** The soft bars of the owned pages. */
    public void setBars(Handler left, Handler right) {
        this.leftBar = left;
        this.rightBar = right;
        // A handler with no own window only stores the bars; there is nothing of its own to
        // repaint.
        if (this.focus != null) {
            this.focus.requestRepaint();
        }
    }

    /** Fire on an owned page: opens this handler's menu. */
    public void activate() {
        // Does nothing unless both a menu and an own window exist.
        if (this.menu != null && this.focus != null) {
            this.menu.open(this.focus);
            this.focus.requestRepaint();
        }
    }
}
