/*
 * Keeps one window's history of laid-out pages, paints the page being shown, and routes pointer
 * presses, drags, keys and soft commands to it. The items Vector, with selectedIndex, holds the
 * history. resolveItem turns a tabbed entry into the page of its selected tab, and most of the
 * painting and input code works on that resolved page. Scrolling is split in two: the key, drag
 * and scrollbar handlers change only targetX and targetY through shiftViewport, and paintLayer
 * then moves viewX and viewY toward those targets frame by frame. Key focus moves through
 * snapToItem, or through stepCursor on scrollable pages, whose posX, posY and nextIcon drawCursor
 * applies on the next paint. onPointerDown must run before handleDrag and onPointerUp because it
 * sets the anchor and drag flags they read, while beginInput, showMenu and openMenu set menuState
 * to 1 and dispatchAction sets it back to 0.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import lib.TextBox;

/**
 * One instance per window. A window can sit above another through parent and childWindow, and
 * release tears down the whole chain below it and unlinks it from its parent.
 */
public final class DocumentPainter {
    /** Screen that owns the soft commands and receives the resulting keys. */
    private Game screen;
    /**
     * Dialog shown over this window when the current item is not embedded. It is
     * screen.commandHandler for a main window and skin.menu after setSkin. getView falls back to
     * it, and setBarsIfActive writes saved bars into it while its state is 1.
     */
    Dialog ownView;
    /**
     * Window that holds this one as its childWindow. setChild sets it, and release clears it after
     * flagging the parent's current page.
     */
    DocumentPainter parent;
    /**
     * Window opened on top of this one. getTopChild follows these links to the deepest window, and
     * release releases it first.
     */
    DocumentPainter childWindow;
    /**
     * Left soft command used when the current item is not embedded or the window is in single
     * mode. Only applyBars writes it, and getLeftBarDefault reads it.
     */
    private Handler ownLeftBar;
    /**
     * Right soft command, paired with ownLeftBar. applyBars may replace a null, back or item bar
     * with an automatically chosen one.
     */
    private Handler ownRightBar;
    /**
     * Panel opened by openPanel near the selected element. While its state is 1 it takes pointer
     * presses and keys before the page, and labelFor swaps the left label.
     */
    Dialog contextPanel;
    /**
     * History of pages, oldest first. addItem appends and trims it, dispatchToItems with mask 8
     * removes entries, and release sets it to null.
     */
    Vector items;
    /**
     * Cache of pages stored under a string key by registerItem and taken back by takeItem. It
     * never holds more than two entries.
     */
    private Hashtable namedItems;
    /**
     * Index into items of the page being shown, or -1 while the history is empty. findNextIndex
     * and dispatchToItems treat that entry specially.
     */
    int selectedIndex;
    /**
     * Load running for this window. setLoader stops the previous loader when a different one is
     * set; setMode(0) and release also stop it.
     */
    Controller loader;
    /**
     * 0 and 3 restore the default left bar, 1 is single mode with a cancel bar and a progress
     * title, and release sets 2. isInteractive is true for 1 and 3.
     */
    private byte mode;
    /**
     * 0 marks a main window. Any value above 0 makes isPending true, disables history navigation
     * and shortens the history to three entries. The constructor installs bars for kinds 0, 1 and
     * 9.
     */
    byte windowKind;
    /**
     * Title text. In single mode paintStatusBar shows it in place of the left label, and setMode
     * clears it for modes 0 and 3.
     */
    String label;
    /**
     * Progress numerator for the single-mode title fill; setMode(1) resets it to 0.
     */
    int progressDone;
    /** The title bar's progress fill shows progressDone out of this total. */
    private int progressTotal;
    /**
     * When set, this handler receives keys and soft commands before the current item's own
     * handler, unless inputState is 1. setSkin also takes its menu as the own view.
     */
    Skin skin;
    /**
     * Only stored on this object; release clears it.
     */
    Object tag;
    /**
     * Only stored on this object; release clears it.
     */
    byte[] data;
    /**
     * Set when the press that started this gesture went to the view dialog. onPointerUp then
     * leaves the release alone.
     */
    private boolean forwardedToView;
    /**
     * Set when the press went to the open context panel. onPointerUp then leaves the release
     * alone.
     */
    private boolean forwardedToPanel;
    /** Set while the vertical scrollbar thumb is dragged. */
    private boolean draggingVertical;
    /** Set while the horizontal scrollbar thumb is dragged. */
    private boolean draggingHorizontal;
    /** Set while the content itself is dragged. */
    private boolean draggingContent;
    /** Pointer position where the drag started. */
    private int anchorX;
    private int anchorY;
    /**
     * Time of the last pointer press. It is static, so every window shares it. onPointerUp
     * compares it with 800 ms to recognise a long press.
     */
    private static long pressTime;
    /** Last pointer position seen while dragging. */
    private int lastX;
    private int lastY;
    /** Becomes 1 once a swipe has issued its command. */
    private byte swipeDone;
    /**
     * Thumb length in pixels from the last paintScrollbars call. handleDrag divides by the
     * remaining track length to turn thumb movement into content movement.
     */
    private int verticalThumbLength;
    /**
     * Horizontal counterpart of verticalThumbLength, also written only by paintScrollbars.
     */
    private int horizontalThumbLength;
    /** True once the pointer moved more than 20 pixels from where it went down. */
    private boolean moved;
    /**
     * Together with promptSubKind and promptData, stored by beginInput and passed to
     * screen.dispatchAction when the ok command arrives. dispatchAction then resets all three.
     */
    private byte promptKind;
    private byte promptSubKind;
    private Object promptData;
    /**
     * Kind passed to screen.dispatchAction for the apply command. beginInput resets it to -1 when
     * a new prompt starts.
     */
    private byte applyKind;
    private byte applySubKind;
    private Object cachedValue;
    /**
     * 0 when idle, 1 while a prompt menu opened by beginInput is up (handlers are then bypassed),
     * and 2 after ok was pressed. The next beginInput call turns 2 back into 0.
     */
    private byte inputState;
    /**
     * 1 while the overlay menu in menuPage is open. Drawing, pointer handling, key filtering and
     * the soft bars all switch behaviour on it, and dispatchAction returns it to 0.
     */
    public byte menuState;
    /**
     * Menu list opened by openMenu. paintScrollPanel draws it, handleDrag scrolls it and
     * onPointerUp selects in it while menuState is 1.
     */
    private ArrayUtil menuPage;
    /**
     * Left bar installed by openMenu for its layout. getLeftBar returns it instead of the
     * item-based default while menuState is 1.
     */
    private Handler leftBarActive;
    private Handler rightBarActive;
    /**
     * Static palette filled by cinitclone and nulled by clears. drawButton reads entries 0 to 13,
     * so it must be filled before any button is painted.
     */
    private static int[] buttonColors;
    /** Page a running load will show; null when none. */
    ArrayUtil pendingDocument;

    static {
        // Registers the class and then fills the static fields, so buttonColors is ready before
        // any instance paints.
        Static.regClass(9);
        cinitclone();
    }

    /**
     * Unlike the other constructors, this one leaves screen and items null and installs no bars.
     */
    public DocumentPainter() {
        this.ownView = null;
        this.parent = null;
        this.childWindow = null;
        this.ownLeftBar = null;
        this.ownRightBar = null;
        this.contextPanel = null;
        this.namedItems = new Hashtable();
        this.selectedIndex = -1;
        this.loader = null;
        this.mode = 0;
        this.label = null;
        this.progressDone = 0;
        this.progressTotal = 1;
        this.skin = null;
        this.tag = null;
        this.data = null;
        this.forwardedToView = false;
        this.forwardedToPanel = false;
        this.draggingVertical = false;
        this.draggingHorizontal = false;
        this.draggingContent = false;
        this.anchorX = 0;
        this.anchorY = 0;
        this.lastX = 0;
        this.lastY = 0;
        this.verticalThumbLength = 0;
        this.horizontalThumbLength = 0;
        this.moved = false;
        this.promptKind = -1;
        this.promptSubKind = -1;
        this.promptData = null;
        this.applyKind = -1;
        this.applySubKind = -1;
        this.cachedValue = null;
        this.inputState = 0;
        this.menuPage = null;
        this.leftBarActive = null;
        this.rightBarActive = null;
        this.screen = null;
        this.windowKind = 0;
    }

    /**
     * Creates a main window (windowKind 0).
     */
    public DocumentPainter(Game screen) {
        this(screen, (byte) 0);
    }

    public DocumentPainter(Game screen, byte windowKind) {
        this.ownView = null;
        this.parent = null;
        this.childWindow = null;
        this.ownLeftBar = null;
        this.ownRightBar = null;
        this.contextPanel = null;
        this.namedItems = new Hashtable();
        this.selectedIndex = -1;
        this.loader = null;
        this.mode = 0;
        this.label = null;
        this.progressDone = 0;
        this.progressTotal = 1;
        this.skin = null;
        this.tag = null;
        this.data = null;
        this.forwardedToView = false;
        this.forwardedToPanel = false;
        this.draggingVertical = false;
        this.draggingHorizontal = false;
        this.draggingContent = false;
        this.anchorX = 0;
        this.anchorY = 0;
        this.lastX = 0;
        this.lastY = 0;
        this.verticalThumbLength = 0;
        this.horizontalThumbLength = 0;
        this.moved = false;
        this.promptKind = -1;
        this.promptSubKind = -1;
        this.promptData = null;
        this.applyKind = -1;
        this.applySubKind = -1;
        this.cachedValue = null;
        this.inputState = 0;
        this.menuPage = null;
        this.leftBarActive = null;
        this.rightBarActive = null;
        this.screen = screen;
        this.windowKind = windowKind;
        // The history starts empty, so selectedIndex is -1 and getCurrentItem returns null until
        // addItem runs.
        this.items = new Vector();

        switch (windowKind) {
            case 0:
                // A main window gets the screen's command handler as its own view. Its right bar
                // is passed as null, so applyBars picks one. With an empty history
                // findNextIndex(-1) returns -1, so the right bar starts out null.
                this.ownView = screen.commandHandler;
                setBars(screen.defaultLeftBar, null);
                break;
            case 1:
                setBars(screen.dialogLeftBar, screen.dialogRightBar);
                break;
            // Kind 9 pairs the popup left bar with the dialog right bar. Kinds other than 0, 1 and
            // 9 start without bars.
            case 9:
                setBars(screen.popupLeftBar, screen.dialogRightBar);
        }

        return;
    }

    /**
     * Does nothing while Config.itemCacheMode is 0, so takeItem then finds nothing.
     */
    public final void registerItem(ArrayUtil item, String key) {
        if (Config.itemCacheMode == 0) {
            return;
        }

        // With two entries already cached, both are released and dropped before the new one goes
        // in, so the cache never grows past two.
        if (this.namedItems.size() > 1) {
            clearNamedItems();
        }

        this.namedItems.put(key, item);
    }

    /**
     * Looks the page up by key first. When that fails and itemName is given, it scans for a page
     * with that name, and the last match found wins because the scan does not stop early.
     */
    public final ArrayUtil takeItem(String key, String itemName) {
        if (Config.itemCacheMode == 0) {
            return null;
        }

        ArrayUtil found = (ArrayUtil) this.namedItems.get(key);
        if (found == null && itemName != null) {
            Enumeration keys = this.namedItems.keys();

            while (keys.hasMoreElements()) {
                String candidateKey = (String) keys.nextElement();
                ArrayUtil candidate = (ArrayUtil) this.namedItems.get(candidateKey);
                if (itemName.equals(candidate.name)) {
                    found = candidate;
                    key = candidateKey;
                }
            }
        }

        // The found page leaves the cache without being released, so the caller now owns it.
        if (found != null) {
            this.namedItems.remove(key);
            return found;
        } else {
            return null;
        }
    }

    /**
     * skin must not be null, because its menu is read at once.
     */
    public final void setSkin(Skin skin) {
        this.skin = skin;
        this.ownView = this.skin.menu;
    }

    /**
     * An embedded page defers to its owner's menu, so the dialog that receives presses and keys
     * follows the current item.
     */
    public final Dialog getView() {
        ArrayUtil item;
        return (item = resolveItem(this.getCurrentItem())) != null && item.isEmbedded() ? item.owner.menu : this.ownView;
    }

    public final Handler getLeftBar() {
        // While menuState is 1 (the overlay page), the separately kept active bars replace the
        // item-dependent defaults.
        return this.menuState != 1 ? getLeftBarDefault() : this.leftBarActive;
    }

    public final Handler getRightBar() {
        return this.menuState != 1 ? getRightBarDefault() : this.rightBarActive;
    }

    /**
     * Embedded pages take the owner's bars, except in single mode, where the window's own bars
     * stay in use.
     */
    public final Handler getLeftBarDefault() {
        ArrayUtil item;
        return (item = resolveItem(this.getCurrentItem())).isEmbedded() && !this.isSingleMode() ? item.owner.leftBar : this.ownLeftBar;
    }

    public final Handler getRightBarDefault() {
        ArrayUtil item;
        return (item = resolveItem(this.getCurrentItem())).isEmbedded() && !this.isSingleMode() ? item.owner.rightBar : this.ownRightBar;
    }

    /**
     * Recurses down the child chain and returns the deepest window, or null when there is no
     * child.
     */
    public final DocumentPainter getTopChild() {
        if (this.childWindow != null) {
            DocumentPainter top;
            return (top = this.childWindow.getTopChild()) == null ? this.childWindow : top;
        } else {
            return null;
        }
    }

    /**
     * A null child is ignored. Passing this window itself throws an Exception, which rethrow
     * passes on without wrapping.
     */
    public final void setChild(DocumentPainter child) {
        try {
            if (child != null) {
                if (child == this) {
                    throw new Exception("error handle for setting sub win");
                }

                // The previous child, if any, is replaced without being released or unlinked.
                this.childWindow = child;
                child.parent = this;
            }

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * total must not be 0, because paintStatusBar divides titleW * done by it.
     */
    public final void setProgress(String label, int done, int total) {
        this.progressDone = done;
        this.progressTotal = total;
        this.label = label;
    }

    public final void setMode(int mode) {
        // A repeated mode returns here, so bars, label and progress are not reset again.
        if (this.mode == mode) {
            return;
        }

        this.mode = (byte) mode;
        switch (mode) {
            case 0:
            case 3:
                // Bars go into the active dialog's saved slots when possible. Otherwise setBars
                // applies them to the window or to the embedded page's owner.
                if (!this.setBarsIfActive(this.screen.defaultLeftBar, null)) {
                    this.setBars(this.screen.defaultLeftBar, null);
                }

                this.label = null;
                break;
            case 1:
                // Single mode shows only a cancel command on the right and restarts the progress
                // fill at 0 out of 1.
                this.setBars(null, this.screen.cancelBar);
                this.progressDone = 0;
                this.progressTotal = 1;
        }

        // Only mode 0 stops and drops the running load; mode 3 leaves it running.
        if (this.loader != null && mode == 0) {
            this.loader.stop();
            this.loader = null;
        }

    }

    /**
     * Returns whether the bars were written to a dialog, so a caller can tell whether to apply
     * them another way.
     */
    private final boolean setBarsIfActive(Handler leftBar, Handler rightBar) {
        boolean written = false;
        // The bars are written only when this painter is the screen's active window and its dialog
        // is in state 1. The own view takes precedence over contextPanel.
        if (this.ownView != null && this.ownView.state == 1 && this == this.screen.getCurrentPage()) {
            this.ownView.savedLeftBar = leftBar;
            this.ownView.savedRightBar = rightBar;
            written = true;
        } else if (this.contextPanel != null && this.contextPanel.state == 1 && this == this.screen.getCurrentPage()) {
            this.contextPanel.savedLeftBar = leftBar;
            this.contextPanel.savedRightBar = rightBar;
            written = true;
        }

        return written;
    }

    /**
     * Reapplies the current default bars, so the automatic right bar is worked out again after the
     * history or the selection changed.
     */
    public final void refreshBars() {
        this.setBars(this.getLeftBarDefault(), this.getRightBarDefault());
    }

    public final void setBars(Handler leftBar, Handler rightBar) {
        ArrayUtil item;
        // An embedded page forwards the bars to its owner painter, which may forward them again.
        // The window's own bars stay unchanged in that case.
        if ((item = resolveItem(this.getCurrentItem())) != null && item.isEmbedded() && !this.isSingleMode()) {
            item.owner.setBars(leftBar, rightBar);
        } else {
            // Writes both the saved dialog bars and the window's own bars, so they agree once the
            // dialog closes.
            this.setBarsIfActive(leftBar, rightBar);
            this.applyBars(leftBar, rightBar);
        }
    }

    public final void applyBars(Handler leftBar, Handler rightBar) {
        this.ownLeftBar = null;
        this.ownRightBar = null;
        this.ownLeftBar = leftBar;
        // An explicit right bar other than the back bar or the item bar is kept as given. Only
        // null, back and item bars are re-chosen below.
        this.ownRightBar = rightBar;
        // On a main window (windowKind 0) with the default left bar, the right bar is chosen
        // automatically. It becomes the item bar if the current item can close, the back bar if
        // earlier history exists, and is otherwise empty.
        if (this.ownRightBar == null || this.ownRightBar == this.screen.backBar || this.ownRightBar == this.screen.itemBar) {
            if (this.windowKind == 0 && leftBar == this.screen.defaultLeftBar) {
                ArrayUtil item;
                if ((item = this.getCurrentItem()) != null && item.isClosable()) {
                    this.ownRightBar = this.screen.itemBar;
                } else if (this.findNextIndex(-1) != -1) {
                    this.ownRightBar = this.screen.backBar;
                } else {
                    this.ownRightBar = null;
                }

            }
        }
    }

    /**
     * When the same loader is set again, it keeps running.
     */
    public final void setLoader(Controller loader) {
        if (this.loader != null && loader != this.loader) {
            this.loader.stop();
        }

        this.loader = null;
        this.loader = loader;
    }

    public final void addItem(ArrayUtil item) {
        // A null page or one with negative status is ignored, so a failed load never enters the
        // history.
        if (item == null || item.status < 0) {
            return;
        }

        // Room for historyLimit pages plus the new one. Windows with windowKind above 0 keep at
        // most three.
        int limit = Bytes.historyLimit() + 1;
        if (this.isPending()) {
            limit = 3;
        }

        // Drops every entry after the selection, that is the forward history, before the new page
        // is appended.
        this.dispatchToItems(-1, 8, this.selectedIndex + 1, -1, true);
        // If the history is still full, the oldest entry goes. Example with limit 3: [A,B,C] with
        // C selected loses A, selectedIndex 2 is clamped to 1, then D is appended and selected,
        // giving [B,C,D].
        if (this.items.size() == limit) {
            this.dispatchToItems(-1, 8, 0, 1, true);
        }

        this.items.addElement(item);
        // The new page becomes the selection, and the screen refreshes once the history holds more
        // than two entries.
        this.setSelectedIndex(this.items.size() - 1, false);
    }

    /**
     * Returns null for a null or empty history or a negative index. An index past the end throws
     * inside elementAt, and the catch turns that into null too.
     */
    private ArrayUtil itemAt(int index) {
        try {
            return this.items != null && !this.items.isEmpty() && index >= 0 ? (ArrayUtil) this.items.elementAt(index)
                    : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * No bounds check; Vector.setElementAt throws for an index outside the history.
     */
    public final void setItemAt(int index, ArrayUtil item) {
        this.items.setElementAt(item, index);
    }

    /**
     * Releases each cached page before emptying the table, so cached pages do not keep their
     * resources.
     */
    public final void clearNamedItems() {
        if (this.namedItems != null && !this.namedItems.isEmpty()) {
            Enumeration cached = this.namedItems.elements();

            while (cached.hasMoreElements()) {
                ArrayUtil item = (ArrayUtil) cached.nextElement();
                item.release(false);
            }

            this.namedItems.clear();
        }
    }

    /**
     * Passes flag false, so Game.shouldContinue(event) is polled after each step. The result is
     * true when that poll stopped the pass early.
     */
    public final boolean dispatchEvent(int event, int mask) {
        return this.dispatchToItems(event, mask, 0, -1, false);
    }

    /**
     * Works on items from start to end exclusive (end -1 means the size). mask 1 pauses, 2 frees
     * resources, 4 releases, and 8 removes entries instead. Entries whose stateFlags already hold
     * the mask bit are skipped.
     */
    public final boolean dispatchToItems(int event, int mask, int start, int end, boolean flag) {
        boolean stopped = false;
        // The end is fixed before the loop, so removals during mask 8 do not move it.
        int endIndex = end == -1 ? this.items.size() : end;
        outer:
        for (int i = start; mask != 8 && i < endIndex; ++i) {
            ArrayUtil item = this.itemAt(i);
            int step = mask;
            if (item != null && !Bytes.hasFlag(item.stateFlags, mask)) {
                // The selected entry is skipped for masks 2 to 4 when the window is interactive,
                // is the current page, or the mask is 4. Only pause or a background cleanup
                // reaches it.
                if (mask != 1 && (this.isInteractive() || this.screen.getCurrentPage() == this || mask == 4) && i == this.selectedIndex) {
                    continue;
                }

                // each step applies the next stronger action, up to step 4
                while (true) {
                    switch(step) {
                        case 1:
                            item.pause();
                            break;
                        case 2:
                            item.releaseResources();
                            Bytes.collectGarbage();
                            break;
                        case 3:
                        default:
                            break;
                        case 4:
                            // An item is released only once. If bit 2 of flags and state bit 4
                            // are both set, the release is skipped. After a release both bits are
                            // set, so a later pass sees it as done.
                            if (Bytes.hasFlag(item.stateFlags, 4) && Bytes.hasFlag(item.flags, 2)) {
                                break;
                            }

                            item.release(false);
                            item.flags |= 2;
                            item.stateFlags |= 4;
                    }

                    // With flag false the pass can stop after any step of any entry, leaving later
                    // entries untouched.
                    if (!flag && (stopped = !Game.shouldContinue(event))) {
                        break outer;
                    }

                    ++step;
                    // For the selected entry only the step of the requested mask runs; it never
                    // escalates to release.
                    if (step == 5 || i == this.selectedIndex) {
                        break;
                    }
                }
            }
        }

        // mask 8 removes the items in the range, keeping the selected one
        if (mask == 8) {
            // Walks backwards so that removing an entry does not shift the indices still to be
            // visited.
            for (int i = endIndex - 1; i >= start; --i) {
                if (i != this.selectedIndex) {
                    ArrayUtil removed;
                    if ((removed = this.itemAt(i)) != null) {
                        removed.release(false);
                    }

                    this.items.removeElementAt(i);
                }
            }

            // Clamps the selection after removals. It is not moved down with removed entries
            // before it; addItem sets it anew right after.
            this.selectedIndex = this.selectedIndex > this.items.size() - 1 ? this.items.size() - 1 : this.selectedIndex;
        }

        return stopped;
    }

    public final void pauseAll() {
        // Pauses every entry. The selected one is paused as well, since mask 1 is not skipped for
        // it.
        this.dispatchToItems(-1, 1, 0, -1, true);
    }

    public final void clearAll() {
        // Removes and releases every entry except the selected one, leaving a one-page history.
        this.dispatchToItems(-1, 8, 0, -1, true);
    }

    public final boolean navigate(byte direction) {
        // Only main windows (windowKind 0) take history navigation.
        return this.windowKind > 0 ? false : this.navigateTo(direction);
    }

    /**
     * direction -1 goes back and 1 forward. The result is false when findNextIndex finds no such
     * entry.
     */
    public final boolean navigateTo(byte direction) {
        byte index;
        if ((index = this.findNextIndex(direction)) == -1) {
            return false;
        } else {
            // The target is looked up before the selection moves, because getItemAtStep counts
            // from the current selection.
            ArrayUtil target = this.getItemAtStep(direction);
            this.setSelectedIndex(index, true);
            this.requestRedraw(30);
            // Flag 2 is set by dispatchToItems when it released an entry. Such a page is reopened
            // by the screen instead of just being shown again.
            if (target != null && Bytes.hasFlag(target.flags, 2)) {
                this.screen.openPageNow(target);
            } else {
                this.refreshBars();
            }

            return true;
        }
    }

    /**
     * The screen refreshes when scroll is set or the history holds more than two entries. Errors
     * from that refresh are ignored, so the index is stored even if painting fails.
     */
    private void setSelectedIndex(int index, boolean scroll) {
        this.selectedIndex = index;

        try {
            if (scroll || this.items.size() > 2) {
                this.screen.refresh();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Returns the index one step from the selection, or -1 with no selection, at either end, or
     * when the target has navFlags bit 1. Example: three entries with index 2 selected and
     * direction 1 give -1. applyBars uses direction -1 to ask whether back history exists.
     */
    public final byte findNextIndex(int direction) {
        int size = this.items.size();
        if (this.selectedIndex == -1) {
            return -1;
        }

        if (this.selectedIndex == 0 && direction == -1) {
            return -1;
        }

        if (this.selectedIndex == size - 1 && direction == 1) {
            return -1;
        }

        int next;
        // Wrapping only matters for steps larger than one, because the end checks above already
        // stop 1 and -1 at the edges.
        if ((next = this.selectedIndex + direction) > size - 1) {
            next = 0;
        }

        if (next < 0) {
            next = size - 1;
        }

        ArrayUtil item;
        return (item = this.itemAt(next)) != null && !Bytes.hasFlag(item.navFlags, 1) ? (byte) next : -1;
    }

    /**
     * Compares by identity, so an equal but separate page is not found.
     */
    public final int indexOfItem(ArrayUtil item) {
        int size = this.items.size();

        for (int i = 0; i < size; ++i) {
            if (this.itemAt(i) == item) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Tears the window down: it stops the load, releases every history page and the cache,
     * releases child windows recursively, and unlinks itself from its parent. Mode 2 marks it
     * released; afterwards requestRedraw and flushRepaint return early because screen is null.
     */
    public final void release() {
        if (this.loader != null) {
            this.loader.stop();
            // Gives other threads, such as the stopped loader's, a chance to run before the pages
            // it may use are released.
            Thread.yield();
        }

        this.loader = null;
        int size = this.items.size();

        for (int i = 0; i < size; ++i) {
            ArrayUtil item;
            if ((item = this.itemAt(i)) != null) {
                item.release(false);
            }
        }

        this.items.removeAllElements();
        this.clearNamedItems();
        this.screen = null;
        this.ownView = null;
        this.contextPanel = null;
        this.ownLeftBar = null;
        this.ownRightBar = null;
        this.items = null;
        this.namedItems = null;
        this.label = null;
        this.mode = 2;
        if (this.childWindow != null) {
            this.childWindow.release();
            this.childWindow = null;
        }

        // The parent's current page gets updateFlags bit 2 once its child window goes away.
        if (this.parent != null && this.parent.childWindow != null) {
            ArrayUtil parentItem;
            if ((parentItem = resolveItem(this.parent.getCurrentItem())) != null) {
                parentItem.updateFlags |= 2;
            }

            this.parent.childWindow = null;
            this.parent = null;
        }

        this.tag = null;
        this.data = null;
        Bytes.collectGarbage();
    }

    public final ArrayUtil getSelectedItem() {
        return resolveItem(this.getCurrentItem());
    }

    /**
     * An invalid step gives index -1, which itemAt turns into null, so the result is null rather
     * than an exception.
     */
    private ArrayUtil getItemAtStep(byte step) {
        ArrayUtil item = null;

        try {
            item = this.itemAt(this.findNextIndex(step));
            item = resolveItem(item);
        } catch (Exception e) {
        } catch (Throwable t) {
        }

        return item;
    }

    /**
     * True when the shown page has status 1 and the window is not interactive. A missing page
     * raises an exception here, which gives false.
     */
    public final boolean isSelectedItemFinished() {
        try {
            ArrayUtil item = resolveItem(this.getCurrentItem());
            return item.status == 1 && !this.isInteractive();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the raw history entry, which may be a tabbed container. getSelectedItem returns the
     * page inside it.
     */
    public final ArrayUtil getCurrentItem() {
        ArrayUtil item = null;

        try {
            item = this.itemAt(this.selectedIndex);
        } catch (Exception e) {
        }

        return item;
    }

    // Members Game, Dialog and FileBrowserScreen call under their own names.

    /** A loader is running for this window. */
    public final boolean isLoading() {
        // True only while a loader is set and reports itself busy.
        return this.loader != null && this.loader.isBusy();
    }

    public final boolean canExecute() {
        return this.canActivateCurrent();
    }

    /**
     * Appends the page as the new current entry, then works out the bars again so the right bar
     * reflects the new back history.
     */
    public final void showDocument(ArrayUtil item, int unused) {
        this.addItem(item);
        this.refreshBars();
    }

    /** Shows a page at one of its tabs. */
    public final void show(ArrayUtil page, byte tab) {
        // Only tabbed pages change tab. Every other page is just repainted.
        if (page != null && page.hasTabs()) {
            this.setSelection(page, tab);
        }
        this.requestRepaint();
    }

    public final String getUrl(Object unused) {
        ArrayUtil item = this.getSelectedItem();
        return item == null ? null : item.url;
    }

    /**
     * Mask 2 over the whole history. The selected page only frees resources, while other pages go
     * on to be released as traced in dispatchToItems.
     */
    public final void releaseImages() {
        this.dispatchToItems(-1, 2, 0, -1, true);
    }

    /** Lays every page of the history out again, for instance at a new width. */
    public final void relayout() {
        // The size is read on every pass, and a null history ends the loop at once.
        for (int i = 0; this.items != null && i < this.items.size(); i++) {
            relayout(this.itemAt(i));
        }
    }

    private static void relayout(ArrayUtil page) {
        if (page == null) {
            return;
        }
        // A tabbed page has no layout of its own; each tab's page, stored at slot 2 of its entry,
        // is laid out instead.
        if (page.hasTabs()) {
            for (int i = 0; i < page.items.size(); i++) {
                relayout((ArrayUtil) ((Object[]) page.items.elementAt(i))[2]);
            }
        } else if (page.data != null) {
            Layout layout = Layout.create(page, false);
            layout.measure();
            layout.apply();
        }
    }

    /** Focuses the choice-th row (subtypes 30 and 31) of a choice page and scrolls to it. */
    public final void selectItem(ArrayUtil page, int choice) {
        for (int i = 0; i < page.count; i++) {
            // choice counts matching rows down and is decremented after the test. choice 1
            // therefore skips the first row of subtype 30 or 31 and stops on the second.
            if (page.kinds[i] == 12 && (page.subKinds[i] == 30 || page.subKinds[i] == 31) && choice-- == 0) {
                page.selected = page.hoverElement = (short) i;
                // Negative y values mark elements spread over several lines, so the absolute value
                // gives the top to scroll to.
                this.scrollVertically(page, Math.abs(page.ys[i]));
                break;
            }
        }
        // The repaint is requested even when no row matched.
        this.requestRedraw(30);
    }

    /** URL of the link element index, or null. */
    public static String getLinkUrl(ArrayUtil page, int index) {
        // Slot 0 of the link record read by inputFieldInfo; null when the element is not a link.
        Object[] info = inputFieldInfo(page, index);
        return info == null ? null : (String) info[0];
    }

    /** {image name} of the focused image element, or null. */
    public static Object[] getImageInfo(ArrayUtil page) {
        // The focused element's image name, wrapped in a one-element array; null when it has none.
        String name = itemString(page, page.selected);
        return name == null ? null : new Object[] {name};
    }

    // a tabbed item shows the page stored at index 2 of its selected tab entry
    private static ArrayUtil resolveItem(ArrayUtil item) {
        ArrayUtil resolved;
        if (item != null && item.hasTabs()) {
            byte tab;
            // A stored tab outside the tab list falls back to tab 0 instead of failing.
            if ((tab = item.selectedTab) < 0 || tab >= item.items.size()) {
                tab = 0;
            }

            resolved = (ArrayUtil) ((Object[]) item.items.elementAt(tab))[2];
        } else {
            resolved = item;
        }

        return resolved;
    }

    public final void onPointerDown(int x, int y) {
        // Every press starts a new gesture, so all drag, forward and swipe state from the last one
        // is cleared.
        pressTime = System.currentTimeMillis();
        this.moved = false;
        this.draggingVertical = false;
        this.draggingHorizontal = false;
        this.draggingContent = false;
        this.forwardedToView = false;
        this.forwardedToPanel = false;
        this.swipeDone = 0;
        this.anchorX = x;
        // The press point is stored twice: the anchor stays fixed for the tap test, while
        // lastX and lastY track movement.
        this.lastX = x;
        this.anchorY = y;
        this.lastY = y;
        // In overlay mode the press only records whether it landed inside the overlay. That result
        // is kept as the draggingContent flag.
        if (menuState == 1) {
            // The overlay menu gets nothing else from a press. A press outside the panel leaves
            // draggingContent false, so handleDrag will not scroll the menu.
            if (Bytes.contains(x, y, 0, Game.scrollPanelTop, Game.scrollPanelWidth, Game.scrollPanelHeight)) {
                draggingContent = true;
            }
            return;
        }

        // An open context panel takes the press ahead of the view dialog and the page, and the
        // flag makes onPointerUp ignore the release.
        if (this.contextPanel != null && this.contextPanel.state == 1) {
            this.forwardedToPanel = true;
            this.contextPanel.handlePointer(x, y);
            this.requestRedraw(30);
            return;
        }

        Dialog view;
        // An open view dialog comes next. Pages beneath it get no press.
        if ((view = this.getView()) != null && view.state == 1) {
            this.forwardedToView = true;
            view.handlePointer(x, y);
            this.requestRedraw(30);
            return;
        }

        // Only presses inside the content band between the header and the status bar reach the
        // page.
        if (y > Game.margin && y < Game.margin + Game.contentHeight) {
            int pointY = y;
            ArrayUtil shown = resolveItem(this.getCurrentItem());
            ArrayUtil current = this.getCurrentItem();
            // With no current item there is nothing to press; shown is null as well.
            boolean tabbed = current != null && current.hasTabs();
            if (shown != null) {
                // The vertical scrollbar zone is the Game.clientType + 8 pixels at the page's
                // right edge, below the page's top offset.
                if (pointY > shown.offsetY && x > shown.right - Game.clientType - 8 && x < shown.right) {
                    // vertical scroll bar
                    if (tabbed) {
                        // On a tabbed page the tab bar height is taken off, so the thumb test
                        // measures from the page rather than the tab bar.
                        pointY -= Game.tabBarHeight;
                    }

                    this.handleScrollThumb(x, pointY, (byte) 0);
                } else if (shown.viewWidth < shown.contentWidth && x > shown.offsetX
                        && pointY > shown.offsetY + shown.frameHeight - Game.clientType - 8
                        && pointY < shown.offsetY + shown.frameHeight) {
                    // horizontal scroll bar
                    this.handleScrollThumb(x, pointY, (byte) 1);
                } else if (!tabbed || pointY >= Game.margin + Game.tabBarHeight) {
                    this.draggingContent = true;
                    // Converts screen coordinates to page coordinates: add the scroll position,
                    // then subtract the page origin. Example: y 50, viewY 100 and offsetY 30 give
                    // localY 120.
                    int scrolledX = shown.viewX + x;
                    int scrolledY = shown.viewY + pointY;
                    int localX = scrolledX - shown.offsetX;
                    int localY = scrolledY - shown.offsetY;
                    // A tab page sits inside its container, so the container's offset is removed
                    // as well.
                    if (tabbed) {
                        localX -= current.offsetX;
                        localY -= current.offsetY;
                    }

                    int[] hits;
                    if ((hits = this.findHitItems(shown, localX, localY)) != null) {
                        // The last hit is the topmost, so hits are tried from the end. The first
                        // focusable one becomes the selection; a non-focusable hit clears the
                        // selection and the search goes on below it.
                        for (int i = hits.length - 1; i >= 0; --i) {
                            int element;
                            if ((element = hits[i]) != -1) {
                                if (Bytes.isFocusable(shown.kinds[element], shown.subKinds[element])) {
                                    if (shown.selected != element) {
                                        shown.selected = (short) element;
                                    }
                                    break;
                                }

                                shown.selected = -1;
                            }
                        }

                        this.releaseLock();
                    }
                }
            }

            // Touching the content turns auto-scrolling off.
            Game.autoScroll = false;
        }
    }

    public final void onPointerUp(int x, int y) {
        // Any release ends a content drag.
        this.draggingContent = false;
        if (menuState == 1) {
            if (Bytes.contains(x, y, 0, Game.scrollPanelTop, Game.scrollPanelWidth, Game.scrollPanelHeight)) {
                // Converts to the menu page's coordinates. A tap on the already selected row
                // activates it, because follow is false.
                int localX = x - menuPage.offsetX;
                int localY = y - menuPage.offsetY;
                selectItemAt(menuPage, localX, localY, false);
            }

            // In menu mode the status bar still works, so its soft commands can close or confirm
            // the menu.
            if (y > Game.statusBarBounds[0] && y < Game.statusBarBounds[1]) {
                pressSoftKeyAt(x, y);
            }

            moved = false;
            requestRedraw(30);
            return;
        }

        // Release handling is skipped when the press went to a dialog, or when swipeDone is 1.
        if (!this.forwardedToView && !this.forwardedToPanel && this.swipeDone != 1) {
            // A release too far from the anchor was a drag, and no tap action follows.
            if (!Bytes.isTap(x, y, this.anchorX, this.anchorY)) {
                return;
            }

            if (y < Game.margin) {
                // Header taps switch screen tabs only for a top-level window; child windows ignore
                // them.
                if (y < Game.headerBounds[1] && y > Game.headerBounds[0] && screen.getCurrentPage().parent == null) {
                    screen.selectTabAt(x);
                }
            } else if (y > Game.margin && y < Game.margin + Game.contentHeight) {
                if (x <= Game.contentWidth) {
                    ArrayUtil shown = resolveItem(this.getCurrentItem());
                    ArrayUtil current;
                    boolean tabbed = (current = this.getCurrentItem()) != null && current.hasTabs();
                    if (shown != null) {
                        // A tap on the tab bar of a tabbed page is handled here; interactive
                        // windows ignore it.
                        if (tabbed && y < Game.margin + Game.tabBarHeight) {
                            // tap on the tab bar
                            ArrayUtil page = current;
                            if (!this.isInteractive() && page.items != null) {
                                // The 10-pixel strip at the left edge steps to the previous tab,
                                // and the strip at the right edge (the fallthrough below) steps to
                                // the next one.
                                if (x < 10) {
                                    this.cycleSelection(page, -1);
                                    this.requestRedraw(30);
                                } else {
                                    if (x <= Game.contentWidth - 10) {
                                        // Same slot geometry as paintTabBar. Example: contentWidth
                                        // 240 leaves 216 usable pixels, giving slots 43 wide with
                                        // a 44-pixel middle slot, at x 12, 55, 98, 142 and 185.
                                        int usable = Game.contentWidth - 24;
                                        int slotWidth = usable / 5;
                                        int middleWidth = slotWidth + usable % 5;
                                        int slotStart = 12;
                                        // five tab slots, the middle one takes the remainder
                                        for (int slot = 0; slot < 5; slot++) {
                                            int width = slot == 2 ? middleWidth : slotWidth;
                                            if (x >= slotStart && x < slotStart + width) {
                                                // Finds the position of the first visible tab in
                                                // screen.tabIndices, then moves slot places on.
                                                // Slots past the tab list or the tab count select
                                                // nothing.
                                                for (int i = 0; i < this.screen.tabIndices.length; i++) {
                                                    if (this.screen.tabIndices[i] == page.firstVisibleTab) {
                                                        if (i + slot < this.screen.tabIndices.length
                                                                && this.screen.tabIndices[i + slot] < page.items.size()) {
                                                            this.setSelection(page, this.screen.tabIndices[i + slot]);
                                                            this.requestRedraw(30);
                                                        }
                                                        this.moved = false;
                                                        return;
                                                    }
                                                }
                                                this.moved = false;
                                                return;
                                            }
                                            slotStart += width;
                                        }
                                        this.moved = false;
                                        return;
                                    }

                                    this.cycleSelection(page, 1);
                                    this.requestRedraw(30);
                                }
                            }
                        } else if (x <= Game.contentWidth - Game.clientType) {
                            // A content tap takes focus off the tab row.
                            current.tabState = 0;
                            // press held longer than 800 ms
                            boolean longPress = System.currentTimeMillis() - pressTime > 800L && !this.moved;
                            int scrolledX = shown.viewX + x;
                            int scrolledY = shown.viewY + y;
                            int localX = scrolledX - shown.offsetX;
                            int localY = scrolledY - shown.offsetY;
                            if (tabbed) {
                                localX -= current.offsetX;
                                localY -= current.offsetY;
                            }

                            // A long press selects without activating, and then opens the context
                            // panel at the pointer. A short tap on the selected element activates
                            // it.
                            this.selectItemAt(shown, localX, localY, longPress);
                            shown.touchX = localX;
                            shown.touchY = localY;
                            if (longPress) {
                                this.openPanel(shown, null, x, y);
                            }

                            this.releaseLock();
                        }
                    }
                }
            } else if (y > Game.statusBarBounds[0] && y < Game.statusBarBounds[1]) {
                pressSoftKeyAt(x, y);
            }

            this.moved = false;
            return;
        }
    }

    public final void paintContextPanel(CanvasPainter canvasGraphics)
    {
        // Only an open panel (state 1) is painted. State 0 and any other state draw nothing.
        if (contextPanel == null || contextPanel.state == 0)
            return;

        if (contextPanel.state != 1)
            return;

        Graphics g = canvasGraphics.graphics;
        // Clipped to the header and content area, so the panel can never cover the status bar.
        g.setClip(0, 0, Game.screenWidth, Game.contentHeight + Game.margin);
        canvasGraphics.pushState();
        canvasGraphics.setFont(Bytes.getFont(screen.fontSize));
        contextPanel.paint(canvasGraphics);
        canvasGraphics.popState();
    }

    /*
     * Paint cursor frame around the focused item
     */

    public final void paintCursor(CanvasPainter canvasGraphics)
    {
        ArrayUtil shown = resolveItem(getCurrentItem());
        if (shown == null)
            return;

        short index = shown.selected;
        // Nothing is drawn without a selection, for non-focusable elements, or when the element's
        // box lies outside the view.
        if (index == -1)
            return;

        byte type = shown.kinds[index];
        byte subtype = shown.subKinds[index];

        if (!Bytes.isFocusable(type, subtype))
            return;

        int[] boundsTbl = new int[4];
        // With an array passed in, computeBounds fills it and returns null, so its result is not
        // read here.
        computeBounds(shown, index, boundsTbl);

        if (!Bytes.intersects(boundsTbl[0], boundsTbl[1], boundsTbl[2], boundsTbl[3], shown.viewX, shown.viewY, shown.viewWidth, shown.viewHeight))
            return;

        //
        // Draw focus frame
        //

        canvasGraphics.pushState();
        // cursorType 0 uses the theme's cursor palette.
        drawFrame(canvasGraphics, boundsTbl[0], boundsTbl[1], boundsTbl[2], boundsTbl[3], type, subtype, 0);
        canvasGraphics.popState();
    }

    /*
     * Paint cursor frame
     */

    private void drawFrame(CanvasPainter canvasGraphics, int x, int y, int w, int h, int type, int subtype, int cursorType)
    {
        int[] cursorColorsTbl;

        // cursorType 2 uses a fixed palette, cursorType 1 and every other value use theme colours
        // 8 to 10, and cursorType 1 also blanks two corner cells below. Entries 3 and 4 are the
        // outer and inner outline colours.
        switch (cursorType)
        {
            default:
                cursorColorsTbl = new int[] {
                    screen.themeColors[8],
                    screen.themeColors[9],
                    screen.themeColors[10]
                };
                cursorColorsTbl = new int[] {
                    cursorColorsTbl[0],
                    cursorColorsTbl[1],
                    cursorColorsTbl[2],
                    cursorColorsTbl[2],
                    cursorColorsTbl[2]
                };
                break;

            case 2:
                cursorColorsTbl = new int[] {
                    0xE2E6EB,
                    0xBCC3CB,
                    0x212121
                };
                cursorColorsTbl = new int[] {
                    cursorColorsTbl[0],
                    cursorColorsTbl[1],
                    cursorColorsTbl[2],
                    cursorColorsTbl[1],
                    cursorColorsTbl[2]
                };
        }

        //
        // Fill inner area
        //

        try
        {
            // The translucent fill is drawn only where the device supports alpha and the element
            // has no background of its own.
            if (Game.supportsAlpha())
            {
                if (!Bytes.hasBackground(type, subtype))
                {
                    Image fillTile;

                    // The 16 by 16 tile is built once and kept in screen.icons[2]. Later frames
                    // reuse it, so a change to theme colour 8 only shows once that slot is
                    // cleared.
                    fillTile = screen.icons[2];
                    if (fillTile == null)
                    {
                        fillTile = Image.createImage(16, 16);
                        Graphics g = fillTile.getGraphics();
                        g.setColor(cursorColorsTbl[0]);
                        g.fillRect(0, 0, fillTile.getWidth(), fillTile.getHeight());
                        fillTile = Bytes.toTranslucent(fillTile);
                        screen.icons[2] = fillTile;
                    }

                    if (fillTile != null)
                    {
                        canvasGraphics.pushClip();
                        // The clip keeps the fill one pixel inside the sides and two inside the
                        // top and bottom, clear of the outline drawn next.
                        canvasGraphics.clipTo(x + 1, y + 2, w - 2, h - 4);

                        for (int tileY = y + 1; tileY < y + 1 + h - 2; tileY += fillTile.getHeight())
                        {
                            for (int tileX = x + 1; tileX < x + 1 + w - 2; tileX += fillTile.getWidth())
                            {
                                canvasGraphics.drawImage(fillTile, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        canvasGraphics.popClip();
                    }

                }
            }
        }
        catch (Error e)
        {
        }

        // Two lines per side, at distances 0 and 1, each starting three pixels in from the
        // corners. The 3 by 3 corner blocks below fill those gaps.
        canvasGraphics.setColor(cursorColorsTbl[3]);
        canvasGraphics.drawLine(x + 3, y, x + w - 4, y, true);
        canvasGraphics.drawLine(x + 3, y + h - 1, x + w - 4, y + h - 1, true);
        canvasGraphics.drawLine(x, y + 3, x, y + h - 4, true);
        canvasGraphics.drawLine(x + w - 1, y + 3, x + w - 1, y + h - 4, true);
        canvasGraphics.setColor(cursorColorsTbl[4]);
        canvasGraphics.drawLine(x + 3, y + 1, x + w - 4, y + 1, true);
        canvasGraphics.drawLine(x + 3, y + h - 2, x + w - 4, y + h - 2, true);
        canvasGraphics.drawLine(x + 1, y + 3, x + 1, y + h - 4, true);
        canvasGraphics.drawLine(x + w - 2, y + 3, x + w - 2, y + h - 4, true);

        int[][] borderTbl;

        switch (cursorType)
        {
            default:
                // Each row is one line of a 3 by 3 corner pattern for the top-left corner; [0][0]
                // holds -1.
                borderTbl = new int[][] {
                    {
                        -1, cursorColorsTbl[0], cursorColorsTbl[1]
                    }, {
                        cursorColorsTbl[0], cursorColorsTbl[1], cursorColorsTbl[2]
                    }, {
                        cursorColorsTbl[1], cursorColorsTbl[2], cursorColorsTbl[2]
                    }
                };
                break;

            case 2:
                borderTbl = new int[][] {
                    {
                        -1, cursorColorsTbl[0], cursorColorsTbl[1]
                    }, {
                        cursorColorsTbl[0], cursorColorsTbl[1], cursorColorsTbl[2]
                    }, {
                        cursorColorsTbl[1], cursorColorsTbl[2], cursorColorsTbl[0]
                    }
                };
                break;
        }

        if (cursorType == 1)
        {
            borderTbl[1][0] = -1;
            borderTbl[0][1] = -1;
        }

        // The pattern is copied into pixelTbl so each corner can be mirrored without touching
        // borderTbl.
        int[][] pixelTbl = new int[3][3];
        for (int i = 0; i < borderTbl.length; i++)
        {
            for (int j = 0; j < borderTbl[i].length; j++)
            {
                pixelTbl[i][j] = borderTbl[i][j];
            }
        }

        canvasGraphics.drawPixels(x, y, pixelTbl);

        for (int i = 0; i < borderTbl.length; i++)
        {
            for (int j = 0; j < borderTbl[i].length; j++)
            {
                // Reversing the rows mirrors the pattern vertically for the bottom-left corner;
                // the -1 cell ends up at pixelTbl[2][0].
                pixelTbl[i][j] = borderTbl[2 - i][j];
            }
        }

        canvasGraphics.drawPixels(x, y + h - 3, pixelTbl);

        for (int i = 0; i < borderTbl.length; i++)
        {
            for (int j = 0; j < borderTbl[i].length; j++)
            {
                // Reversing the columns mirrors it horizontally for the top-right corner.
                pixelTbl[i][j] = borderTbl[i][2 - j];
            }
        }

        canvasGraphics.drawPixels(x + w - 3, y, pixelTbl);

        for (int i = 0; i < borderTbl.length; i++)
        {
            for (int j = 0; j < borderTbl[i].length; j++)
            {
                // Reversing both gives the bottom-right corner.
                pixelTbl[i][j] = borderTbl[2 - i][2 - j];
            }
        }

        canvasGraphics.drawPixels(x + w - 3, y + h - 3, pixelTbl);
    }

    /*
     * Paint status bar
     */

    private String labelFor(int dir)
    {
        String text;
        // dir -1 asks for the right label and any other value for the left label.
        if (dir == -1)
        {
            Handler menuBar = getRightBar();
            text = (menuBar == null) ? null : menuBar.getLabel();
        }
        else
        {
            Handler menuBar = getLeftBar();
            text = (menuBar != null) ? menuBar.getLabel() : null;

            //
            // While a menu panel is open, the left label is replaced by a fixed one
            //

            if ((isSingleMode() || getView() == null || getView().state != 1) && (contextPanel == null || contextPanel.state != 1))
                ;
            else
                text = WebClient.menuLabels[9];
        }

        return text;
    }

    public final void paintStatusBar(CanvasPainter canvasGraphics)
    {
        int statusBarY, statusBarH, statusBarX, statusBarW;
        statusBarX = 4;
        statusBarW = Game.screenWidth - 8;
        canvasGraphics.setFontIndex(screen.fontSize);
        // The bar is four pixels taller than the screen font.
        statusBarH = Bytes.fontHeight(Bytes.fontIndex(canvasGraphics.getFont())) + 4;
        statusBarY = Game.statusBarBounds[0];
        // Centres the bar in the status band, and when the spare space is odd it moves one pixel
        // lower if that still fits. Example: band 100 to 130 and bar height 17 give y 106, plus 1,
        // so 107.
        statusBarY += (Game.statusBarBounds[1] - Game.statusBarBounds[0] - statusBarH) / 2;
        statusBarY += ((statusBarY + statusBarH < Game.statusBarBounds[1] - 2) ? (Game.statusBarBounds[1] - Game.statusBarBounds[0] - statusBarH) % 2 : 0);

        //
        // Bar aligned to the bottom of the content area
        //

        if (screen.layout == 2)
        {
            // In layout 2 the bar is drawn only for an interactive window without a menu, over the
            // bottom of the content area on a filled background.
            if (!isInteractive() || menuState != 0)
                return;

            statusBarX = 0;
            statusBarY = Game.margin + Game.contentHeight - statusBarH;
            statusBarW = Game.screenWidth;
            Graphics g = canvasGraphics.graphics;
            g.setClip(0, statusBarY, statusBarW, statusBarH);
            canvasGraphics.setColor(screen.themeColors[38]);
            g.fillRect(0, statusBarY, statusBarW, statusBarH);
        }

        Graphics g = canvasGraphics.graphics;
        g.setClip(statusBarX, statusBarY, statusBarW, statusBarH);

        canvasGraphics.pushState();
        canvasGraphics.setColor(screen.themeColors[7]);
        String leftLabelText = null;
        int titleW = statusBarW;
        long currentTimeMillis = System.currentTimeMillis();

        //
        // Time text, refreshed once a minute
        //

        if (!isSingleMode())
        {
            // The clock text is shared through Bytes statics and formatted at most once a minute;
            // every window paints the cached string.
            if (currentTimeMillis - Bytes.timeUpdated > 60000L)
            {
                Bytes.timeUpdated = currentTimeMillis;
                Bytes.timeText = Bytes.formatTime();
            }
            canvasGraphics.setColor(screen.themeColors[114]);
            canvasGraphics.drawAlignedOpt(Bytes.timeText, statusBarX + 2, statusBarY + 2, statusBarW - 2, statusBarH - 2, 2, 2, false);
        }

        String rightLabelText = labelFor(-1);
        // In full screen without soft keys the left label is left out.
        if (!Config.fullScreen || Game.hasSoftkeys())
            leftLabelText = labelFor(1);

        if (menuState != 1)
        {
            if (isSingleMode())
            {
                // The single-mode title prefers label, then the left label, then a fixed status
                // text, and it gets animated dots while the loader is busy.
                String screenTitleText = leftLabelText;
                if (Bytes.isNotEmpty(label))
                    screenTitleText = label;
                if (Bytes.isEmpty(screenTitleText))
                    screenTitleText = WebClient.statusTexts[12];

                String loadingDots = (loader != null && loader.isBusy()) ? new String(screen.animateDots()) : "";
                screenTitleText += loadingDots;
                leftLabelText = screenTitleText;
            }
        }

        if (rightLabelText != null)
        {
            if (isSingleMode())
            {
                // In single mode the title area ends before the right label, with 9 pixels to
                // spare.
                titleW -= Bytes.stringWidth(Bytes.fontIndex(canvasGraphics.getFont()), rightLabelText) + 9;
            }
        }

        int frameH = statusBarH + 2;
        if (isSingleMode() && menuState != 1)
        {
            //
            // Paint title background
            //

            canvasGraphics.pushClip();

            Image titleImage;
            // The title background image is cached in screen.icons[1] and rebuilt only when the
            // size changes. The progress image in icons[0] works the same way.
            if (screen.icons[1] != null && screen.icons[1].getHeight() == frameH && screen.icons[1].getWidth() == titleW)
            {
                titleImage = screen.icons[1];
            }
            else
            {
                titleImage = Image.createImage(titleW, frameH);
                screen.icons[1] = titleImage;
                CanvasPainter imagePainter = new CanvasPainter(titleImage.getGraphics());
                imagePainter.drawBars(new int[] {
                    screen.themeColors[127]
                }, 0, 0, titleW, frameH + 2, false);
            }

            Image progressImage;
            if (screen.icons[0] != null && screen.icons[0].getHeight() == statusBarH && screen.icons[0].getWidth() == titleW)
            {
                progressImage = screen.icons[0];
            }
            else
            {
                screen.icons[0] = null;
                progressImage = Image.createImage(titleW, statusBarH);
                screen.icons[0] = progressImage;

                CanvasPainter imagePainter = new CanvasPainter(progressImage.getGraphics());
                imagePainter.drawBars(new int[] {
                    screen.themeColors[126]
                }, 0, 0, titleW, frameH - 2, false);
            }

            g.setClip(statusBarX, statusBarY, titleW, statusBarH);
            g.drawImage(titleImage, statusBarX, statusBarY, Graphics.TOP | Graphics.LEFT);

            // The progress fill width is titleW * progressDone / progressTotal, less 4 for the border; progressTotal
            // starts at 1 so this divides safely unless it is set to 0. With titleW 200,
            // progressDone 1 and progressTotal 4 the fill is 46 pixels.
            g.setClip(statusBarX + 2, statusBarY + 2, titleW * progressDone / progressTotal - 4, statusBarH - 4);
            g.drawImage(progressImage, statusBarX + 2, statusBarY + 2, Graphics.TOP | Graphics.LEFT);

            g.setColor(screen.themeColors[128]);
            g.setClip(statusBarX, statusBarY, titleW, statusBarH);
            g.drawRect(statusBarX, statusBarY, titleW - 1, statusBarH - 1);

            // The title text is drawn over the progress fill, inset 6 pixels.
            if (leftLabelText != null)
            {
                canvasGraphics.setColor(screen.themeColors[125]);
                canvasGraphics.drawAlignedOpt(leftLabelText, statusBarX + 6, statusBarY, titleW - 8, statusBarH, 1, 2, false);
            }

            canvasGraphics.popClip();
        }
        else
        {
            if (leftLabelText != null)
            {
                // Outside single mode the left label is drawn at the left and kept clear of the
                // right label's width.
                int centerWidth = statusBarW - 2;
                if (rightLabelText != null)
                {
                    centerWidth -= Bytes.stringWidth(Bytes.fontIndex(canvasGraphics.getFont()), rightLabelText);
                }

                canvasGraphics.setColor(screen.themeColors[7]);
                canvasGraphics.drawAlignedOpt(leftLabelText, statusBarX + 3, statusBarY, centerWidth, statusBarH, 1, 2, false);
            }
        }

        if (rightLabelText != null)
        {
            canvasGraphics.setColor(screen.themeColors[7]);
            // Alignment 3 puts the right label against the right edge of the bar.
            canvasGraphics.drawAlignedOpt(rightLabelText, statusBarX, statusBarY, statusBarW - 2, statusBarH, 3, 2, false);
        }

        canvasGraphics.popState();
    }

    public final void showHint()
    {
        // Outside interactive modes nothing happens; otherwise only repaint mask 8 is requested.
        // The overload taking a page opens hints instead.
        if (!isInteractive())
            return;
        requestRedraw(8);
    }

    public final void requestRepaint()
    {
        requestRedraw(30);
    }

    public final void requestRedraw(int repaintMask)
    {
        // Windows that are not the screen's current page never request painting, so background
        // windows stay quiet. Masks are ORed, so several requests before a paint merge.
        if (screen == null || screen.getCurrentPage() != this)
            return;

        screen.repaintFlags |= repaintMask;
        screen.requestPaint();
    }

    public final void flushRepaint()
    {
        if (screen == null)
            return;

        // Runs any repaints already queued; does nothing once release has cleared screen.
        screen.serviceRepaints();
    }

    public final void releaseLock()
    {
        if (screen == null)
        {
            return;
        }
        // Requests a repaint with mask 2 only while this window is the screen's current page.
        if (screen.getCurrentPage() != this)
            ;
        else
        {
            requestRedraw(2);
        }
    }

    /*
     * Scroll panel
     */

    public final void paintScrollPanel(CanvasPainter canvasGraphics)
    {
        // Drawn only while the overlay menu is open.
        if (menuState != 1)
            return;
        if (menuPage == null)
            return;

        int titleHeight = Game.scrollPanelBodyTop - Game.scrollPanelTop;
        int pageHeight = Game.scrollPanelHeight - titleHeight;

        Graphics g = canvasGraphics.graphics;
        g.setClip(0, Game.scrollPanelTop, Game.scrollPanelWidth, Game.scrollPanelHeight);
        // The menu does not scroll smoothly: view jumps straight to target, and the translation
        // puts the target row at the top of the body.
        menuPage.viewY = menuPage.targetY;
        canvasGraphics.setTranslation(0, -menuPage.viewY + Game.scrollPanelBodyTop);
        // The last argument true makes paintArea repaint the whole visible menu body.
        paintArea(canvasGraphics, menuPage, menuPage.viewX, menuPage.viewY, Game.scrollPanelWidth, pageHeight, true);

        String scrollTitle = menuPage.getTitle();
        if (scrollTitle == null)
        {
            scrollTitle = WebClient.captions[32];
        }

        //
        // Paint title background
        //

        screen.drawFrame(canvasGraphics, 0, Game.scrollPanelTop, Game.scrollPanelWidth, titleHeight);
        canvasGraphics.setColor(screen.themeColors[6]);
        canvasGraphics.setFont(Bytes.getFont(screen.titleFontIndex));
        canvasGraphics.drawAlignedOpt(scrollTitle, 4, Game.scrollPanelTop, Game.scrollPanelWidth - 4, titleHeight, 1, 2, false);

        //
        // Paint scroll position marker
        //

        if (menuPage.contentHeight > Game.scrollPanelHeight)
        {
            int visibleHeight = Game.scrollPanelHeight - titleHeight;
            int pageStart = menuPage.viewY * visibleHeight / (menuPage.contentHeight - visibleHeight);
            canvasGraphics.setColor(0x696969);

            canvasGraphics.drawArrow(Game.scrollPanelWidth - 2 + 1, Game.scrollPanelBodyTop + pageStart - 3, (byte) 1, false);
        }
    }

    /*
     * Tab bar
     */

    public final void paintTabBar(CanvasPainter painter)
    {
        ArrayUtil page = getCurrentItem();
        // Uses the raw history entry, because the tabs belong to the container, not to the tab's
        // page.
        if (page == null || !page.hasTabs())
            return;

        painter.pushState();
        painter.pushClip();

        try
        {
            int tileY = Game.margin;
            int tileW = Game.screenWidth;
            int tileH = Game.tabBarHeight + 1;

            int topLineColor = 0;
            int[] mainColorTable = null;
            int[] secondColorsTable = null;

            // Theme 0 paints a gradient with a dark two-line edge, theme 1 a flat bar. The
            // background is built in an offscreen image on every call.
            switch (Config.theme)
            {
                case 0:
                    topLineColor = 0x71BDFC;
                    mainColorTable = new int[] {
                        0x2FA3FA,
                        0x2EA0F6,
                        0x2F9DF1,
                        0x2B94E9,
                        0x2B8FE1,
                        0x298AD8,
                        0x2983D2,
                        0x287CCB,
                        0x2878C3
                    };
                    secondColorsTable = new int[] {
                        0x2381D9,
                        0x002E61
                    };
                    break;

                case 1:
                    topLineColor = 0x1A1B1C;
                    mainColorTable = new int[] {
                        0x1A1B1C
                    };
                    secondColorsTable = new int[] {
                        0x242627,
                        0x000000
                    };
                    break;

                default:
                    break;
            }

            //
            // Paint tab bar background
            //

            Image bufImage = Image.createImage(tileW, tileH);
            CanvasPainter offscreenPainter = new CanvasPainter(bufImage.getGraphics());
            offscreenPainter.drawBars(mainColorTable, 0, 1, tileW, tileH - 1, false);
            offscreenPainter.setColor(topLineColor);
            offscreenPainter.drawLine(0, 0, tileW, 0, true);
            if (secondColorsTable != null)
            {
                for (int i = 0; i < secondColorsTable.length; i++)
                {
                    offscreenPainter.setColor(secondColorsTable[i]);
                    offscreenPainter.drawLine(0, tileH - secondColorsTable.length + i, tileW, tileH - secondColorsTable.length + i, true);
                }
            }

            if (bufImage != null)
                painter.graphics.drawImage(bufImage, 0, tileY, Graphics.TOP | Graphics.LEFT);

            int rowTop = tileY + 1;
            int innerW = tileW - 24;
            int iconAreaH = tileH - 2;

            // Five slots across the width less 12 pixels per side for the arrows; the middle slot
            // takes the remainder, matching the hit test in onPointerUp.
            int tileColumnW = innerW / 5;
            int middleColumnW = tileColumnW + innerW % 5;

            //
            // Paint tabs
            //

            if (page.items != null)
            {
                int tabCount = page.items.size();
                int tileX = 12;
                int iconY = rowTop;
                int iconX = 12;
                Image iconImage = null;
                // Tabs are laid out starting at firstVisibleTab, which setIndex keeps in step with
                // the selection.
                int currentTab = page.firstVisibleTab;

                for (int tabIndex = 0; tabIndex < 5; tabIndex++)
                {
                    int markerX, markerY;

                    int currentTileW = (2 == tabIndex) ? middleColumnW : tileColumnW;
                    if (currentTab < tabCount)
                    {
                        Object tabData[] = (Object[]) page.items.elementAt(currentTab);

                        String tabKey = (String) tabData[0];
                        // An icon registered for the tab's key in screen.sidebarIcons replaces the
                        // icon stored in the tab entry.
                        if (screen.sidebarIcons != null && screen.sidebarIcons.containsKey(tabKey))
                        {
                            iconImage = (Image) screen.sidebarIcons.get(tabKey);
                        }
                        else
                        {
                            iconImage = (Image) tabData[1];
                        }

                        iconY = rowTop + (Math.max(iconAreaH - iconImage.getHeight(), 0) >> 1);
                        iconX = tileX + (Math.max(currentTileW - iconImage.getWidth(), 0) >> 1);
                    }

                    // The selected tab gets a framed marker. tabState 1 (focus on the tab row)
                    // picks theme colours 135, 133 and 134; otherwise 136, 146 and 145.
                    if (page.selectedTab == currentTab)
                    {
                        boolean secondImage = page.tabState == 1;

                        // The marker is inset a quarter of the spare space while the icon sits at
                        // half, so the marker surrounds the icon evenly. Example: slot 43 and icon
                        // 24 put the icon 9 pixels in and the marker 4 pixels in, 34 pixels wide.
                        markerX = tileX + (Math.max(currentTileW - iconImage.getWidth(), 0) >> 2);
                        markerY = rowTop + (Math.max(iconAreaH - iconImage.getHeight(), 0) >> 2);
                        int rectangleH = iconAreaH - (markerY - rowTop) + 1;
                        int rectangleW = iconImage.getWidth() + ((iconX - markerX) << 1);

                        painter.pushClip();
                        painter.graphics.setClip(markerX, markerY, rectangleW, rectangleH - 2);

                        painter.graphics.setColor(screen.themeColors[secondImage ? 135 : 136]);
                        painter.graphics.fillRect(markerX + 2, markerY + 2, rectangleW - 4, rectangleH - 4);

                        painter.graphics.setColor(screen.themeColors[secondImage ? 133 : 146]);
                        painter.drawFrame(markerX, markerY, rectangleW, rectangleH, 1, false);

                        painter.graphics.setColor(screen.themeColors[secondImage ? 134 : 145]);
                        painter.drawFrame(markerX + 1, markerY + 1, rectangleW - 2, rectangleH - 2, 0, false);

                        painter.popClip();
                    }

                    if (iconImage != null)
                    {
                        painter.graphics.drawImage(iconImage, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                    }

                    tileX += (2 == tabIndex) ? middleColumnW : tileColumnW;

                    // Order of tabs across the slots: odd indices above 1 step down by two, 1 goes
                    // to 0, and even indices step up by two. Starting at 3, the slots show tabs 3,
                    // 1, 0, 2, 4.
                    if ((currentTab & 1) == 1 && currentTab != 1)
                    {
                        currentTab -= 2;
                    }
                    else if (currentTab == 1)
                    {
                        currentTab = 0;
                    }
                    else
                    {
                        currentTab += 2;
                    }
                }
            }

            //
            // Paint arrows at tabs sides
            //

            painter.setColor(screen.themeColors[21]);
            int arrowY = tileY + (tileH >> 1);
            int rightX = tileW - 4;
            // Arrows at both ends of the bar, matching the 10-pixel tap zones that step between
            // tabs.
            painter.drawArrow(8, arrowY - 4, (byte) 1, false);
            painter.drawArrow(rightX - 4, arrowY - 4, (byte) 0, false);
        }
        catch (Exception ex)
        {
        }
        finally
        {
            // Restores clip and state even when drawing threw and the rest of the bar was skipped.
            painter.popClip();
            painter.popState();
        }
    }

    /*
     * Paint area layer
     */

    public final boolean paintLayer(CanvasPainter canvasGraphics)
    {
        ArrayUtil current, shown;

        current = getCurrentItem();
        // Returns true with nothing to paint, so callers treat an empty window as changed.
        if (current == null)
            return true;

        shown = resolveItem(getCurrentItem());
        if (shown == null)
            return true;

        boolean nested = (current != shown);

        // A page of content type 1 is fitted to the content area. The downloads page uses the full
        // screen width, other pages leave the scrollbar column, and horizontal overflow costs
        // scrollMargin pixels of height for the horizontal bar.
        if (current.getContentType() == 1)
        {
            current.setBounds(0, Game.margin, Game.screenWidth, Game.contentHeight);
            current.setViewport(this == screen.downloadsPage ? Game.screenWidth : Game.contentWidth, Game.contentHeight);
            if (current.contentWidth > current.viewWidth)
                current.setViewport(-1, current.viewHeight - Game.scrollMargin);
        }
        // A tab page lies below its container's offset, so it gets the remaining height.
        if (nested && shown.getContentType() == 1)
        {
            shown.setSize(Game.screenWidth, Game.contentHeight - shown.offsetY);
            shown.setViewport(this == screen.downloadsPage ? Game.screenWidth : Game.contentWidth, Game.contentHeight - shown.offsetY);
            if (shown.contentWidth > shown.viewWidth)
                shown.setViewport(-1, Game.contentHeight - shown.offsetY - Game.scrollMargin);
        }

        // The layer origin is the container offset plus, for a tab page, the page offset.
        int layerX = current.offsetX;
        int layerY = current.offsetY;
        if (nested)
        {
            layerX += shown.offsetX;
            layerY += shown.offsetY;
        }

        // The layer counts as changed, and gets a full repaint, while scrolling is still moving,
        // focus is unchanged or unset, flag 8 or 2 is set, the window kind is 7, or a drag stays on
        // one item or has no previous pointer.
        boolean changed = shown.targetX != shown.viewX || shown.targetY != shown.viewY || (shown.selected == shown.previousFocus && !shown.isDragging()) || ((shown.selected == -1 || shown.previousFocus == -1) && !shown.isDragging()) || Bytes.hasFlag(shown.flags, 8) || windowKind == 7 || Bytes.hasFlag(shown.flags, 2) || (shown.isDragging() && shown.pressedItem == shown.releasedItem) || (shown.isDragging() && shown.lastPointerY == 0);
        if (changed)
        {
            // Flag 2 forces one full repaint and is cleared once used.
            shown.flags = (byte) Bytes.clearFlag(shown.flags, 2);
        }

        int areaHeight = shown.targetY - shown.viewY;
        int areaWidth = shown.targetX - shown.viewX;

        int dySign = (areaHeight < 0) ? -1 : 1;
        int dxSign = (areaWidth < 0) ? -1 : 1;
        int screenH = shown.viewHeight;
        int screenW = shown.viewWidth;
        areaHeight = Math.abs(areaHeight);
        areaWidth = Math.abs(areaWidth);

        // Each frame moves half of the remaining distance, three quarters when frames are slower
        // than 100 ms, but at least minStep pixels. Example at 50 ms per frame: 100 pixels left go
        // 50, then 25, 12, 6, 6, and the last pixel snaps.
        int minStep = 6;
        // While dragging, the step grows to the pointer's last movement plus 2, so the view keeps
        // up with the finger.
        if (shown.isDragging())
        {
            minStep = Math.max(Math.max(6, Math.abs(shown.pointerX - shown.lastPointerX)), Math.abs(shown.pointerY - shown.lastPointerY));
            minStep += 2;
        }

        int dyStroke = Math.max((areaHeight >> 1) + ((screen.frameDelay > 100) ? (areaHeight >> 2) : 0), minStep);
        int dxStroke = Math.max((areaWidth >> 1) + ((screen.frameDelay > 100) ? (areaWidth >> 2) : 0), minStep);

        // Jumps straight to the target during a content drag, with smoothing off, when within one
        // step, or on slow devices unless more than half a view remains.
        if (!draggingContent && Config.smoothScrolling && Math.abs(areaHeight) > minStep && (screen.frameDelay <= 200 || Math.abs(areaHeight) > screenH >> 1))
        {
            shown.viewY += dyStroke * dySign;
        }
        else
        {
            shown.viewY = shown.targetY;
        }

        if (!draggingContent && Config.smoothScrolling && Math.abs(areaWidth) > minStep && (screen.frameDelay <= 200 || Math.abs(areaWidth) > screenW >> 1))
        {
            shown.viewX += dxStroke * dxSign;
        }
        else
        {
            shown.viewX = shown.targetX;
        }

        // Translates so page coordinates can be drawn directly: the layer origin minus the current
        // scroll.
        canvasGraphics.setTranslation(layerX - shown.viewX, layerY - shown.viewY);

        try
        {
            // Changed frames repaint the whole view; otherwise paintArea repaints only the cursor
            // icon and the previous and current focus.
            paintArea(canvasGraphics, shown, shown.viewX, shown.viewY, shown.viewWidth, shown.viewHeight, changed);
        }
        catch (Throwable t)
        {
        }
        finally
        {
            if (shown != null)
            {
                // Records this frame's focus and pointer, so the next call can tell whether focus
                // moved.
                shown.previousFocus = shown.selected;
                shown.lastPointerX = shown.pointerX;
                shown.lastPointerY = shown.pointerY;
            }

            // While the view has not reached its target, repaint mask 0x1e is set so the next
            // frame continues the animation.
            if ((shown != null && shown.viewY != shown.targetY || shown.viewX != shown.targetX) && Config.smoothScrolling)
            {
                screen.repaintFlags |= 0x1e;
            }
            screen.endFrame();
        }

        return changed;
    }

    /*
     * Bounding box helpers
     */

    private static void collectSpan(ArrayUtil page, Vector boxList, int anchorIndex)
    {
        // An index outside the page adds nothing, which covers a missing focus (-1).
        if (anchorIndex < 0 || anchorIndex >= page.count)
            return;

        byte itemType = page.kinds[anchorIndex];
        byte itemSub = page.subKinds[anchorIndex];

        // For links the page groups into spans, every visible piece of the span is added, so a
        // focus change repaints a whole wrapped link.
        if (Bytes.groupsSpans(page) && Bytes.isLinkKind(itemType, itemSub))
        {
            int startIndex = anchorIndex;
            // Walks back to the first entry of the span, then forward while entries stay in the
            // anchor's span.
            for (; startIndex > 0; startIndex--)
            {
                if (!Bytes.sameSpan(page, startIndex, startIndex - 1))
                    break;
            }

            for (; Bytes.sameSpan(page, startIndex, anchorIndex); startIndex++)
            {
                int[] boundsTbl = new int[4];
                computeBounds(page, startIndex, boundsTbl);

                if (Bytes.intersects(boundsTbl[0], boundsTbl[1], boundsTbl[2], boundsTbl[3], page.viewX, page.viewY, page.viewWidth, page.viewHeight))
                    boxList.addElement(boundsTbl);
            }
        }
        else
        {
            int[] boundsTbl = new int[4];
            computeBounds(page, anchorIndex, boundsTbl);

            if (Bytes.intersects(boundsTbl[0], boundsTbl[1], boundsTbl[2], boundsTbl[3], page.viewX, page.viewY, page.viewWidth, page.viewHeight))
                boxList.addElement(boundsTbl);
        }
    }

// Paints the elements of a laid-out document.

	private static int[] computeBounds(ArrayUtil item, int index, int[] bounds) {
		int x = item.xs[index];
		int y = item.ys[index];
		int w = item.widths[index];
		int h = item.heights[index];
		byte type = item.kinds[index];
		byte subType = item.subKinds[index];
		boolean framed = Bytes.isTextLink(type, subType);
		// a negative width marks an element that spans several lines
		if (w < 0) {
			x = 0;
			y = Math.abs(y);
			w = item.contentWidth;
			int extra = Math.abs(h) - y;
			// The font index sits after the colour and underline words (8 bytes), plus 4 more for
			// framed text links, the same layout paintElement reads.
			int offset = item.dataOffsets[index];
			if (framed)
				offset += 4;
			offset += 8;
			h = extra + Bytes.fontHeight(Bytes.readInt(item.data, offset));
		}
		// Framed text links are widened by two pixels on each side for their highlight box.
		if (framed) {
			w += 4;
			x -= 2;
		}
		// Kind 44 and kind 12 with subKind -120 span the whole screen width and one more pixel of
		// height.
		if (type == 44 || (type == 12 && subType == -120)) {
			x = 0;
			w = Game.screenWidth;
			h += 1;
		}
		if (type == 27)
			x -= 4;

		if (bounds != null) {
			bounds[0] = x;
			bounds[1] = y;
			bounds[2] = w;
			bounds[3] = h;
		}

		// Outlined elements grow by one pixel on every side.
		if (Bytes.hasOutline(type, subType)) {
			bounds[0]--;
			bounds[1]--;
			bounds[2] += 2;
			bounds[3] += 2;
		}

		// Returns null when bounds was given, and a new array otherwise. collectText relies on the
		// null to call this inside a condition.
		return (bounds == null) ? new int[]{x, y, w, h} : null;
	}

	private final void paintRegions(CanvasPainter painter, ArrayUtil item, Vector rects, int flags) {
		if (rects == null || rects.size() == 0)
			return;

		// prepare runs first so data is ready. Without data only the page background is filled.
		item.prepare();
		if (item.data == null) {
			painter.setColor(Game.pageBackground);
			painter.fillRect(item.viewX, item.viewY, item.contentWidth, item.frameHeight, true);
			return;
		}

		int[] bounds = new int[4];
		int[] overlap = new int[4];

		// -1140850689 stands for "no colour set"
		int color = (item.backgroundColor != -1140850689 && !Game.darkTheme) ? item.backgroundColor : Game.pageBackground;

		painter.pushState();
		painter.setColor(color);

		// With flag 4 the first rectangle is cleared across the whole content width; otherwise
		// each rectangle is cleared separately.
		if (Bytes.hasFlag(flags, 4)) {
			int[] rect = (int[]) rects.elementAt(0);
			painter.fillRect(rect[0], rect[1], Game.contentWidth, rect[3], true);
		} else {
			for (int k = 0, size = rects.size(); k < size; k++) {
				int[] rect = (int[]) rects.elementAt(k);
				painter.fillRect(rect[0], rect[1], rect[2], rect[3], true);
			}
		}
		painter.popState();
		int firstLine = 0;
		int firstElement = 0;
		int lastLine;
		int lastElement;
		// Pages for which Bytes.paintsAll holds are walked fully. Others use computeVisibleRange,
		// whose result is stored so the next call can narrow its search.
		if (Bytes.paintsAll(item)) {
			lastLine = item.lineCount - 1;
			lastElement = item.count - 1;
		} else {
			short[] range = computeVisibleRange(item);
			item.paintedTop = item.viewY;
			firstLine = item.firstVisibleLine = range[0];
			lastLine = item.lastVisibleLine = range[1];
			firstElement = range[2];
			lastElement = range[3];
		}

		// Line background colours are skipped in the dark theme. Each coloured line is filled only
		// where it overlaps a repaint rectangle.
		if (!Game.darkTheme) {
			for (int line = firstLine; line <= lastLine; line++) {
				int lineColor;
				if ((lineColor = item.lineColors[line]) != -1140850689) {
					int lineTop = item.lineTops[line];
					int rw = item.contentWidth;
					// A line runs down to the next line's top, and the last line to the content
					// height.
					int length = ((line == item.lineCount - 1) ? item.contentHeight : item.lineTops[line + 1]) - lineTop;
					for (int q = 0; q < rects.size(); q++) {
						int[] rect;
						if (Bytes.intersect((rect = (int[]) rects.elementAt(q))[0], rect[1], rect[2], rect[3], 0, lineTop, rw, length, overlap)) {
							painter.setColor(lineColor);
							painter.fillRect(overlap[0], overlap[1], overlap[2], overlap[3], true);
						}
					}
				}
			}
		}
		painter.setFontIndex(item.font);

		painter.pushState();
		int row = firstElement;
		int size = rects.size();
		painter.pushClip();
		try {
			elements:
			for (; row <= lastElement; row++) {
				// Bounds are zeroed before each element, so an element computeBounds leaves
				// unfilled counts as empty and is skipped.
				bounds[3] = 0;
				bounds[2] = 0;
				bounds[1] = 0;
				bounds[0] = 0;
				computeBounds(item, row, bounds);

				if (bounds[2] != 0 && bounds[3] != 0) {
					boolean hit = false;
					int k = 0;
					while (true) {
						if (k < size) {
							// The element is painted once per repaint rectangle it meets, each
							// time clipped to that overlap.
							if (!(hit = Bytes.intersectRects(bounds, (int[]) rects.elementAt(k), overlap))) {
								k++;
								continue;
							}
							// Kind 14 entries are group markers and are never painted; their
							// handling follows the rectangle loop.
							if (item.kinds[row] != 14) {
								painter.clipTo(overlap[0], overlap[1], overlap[2], overlap[3]);
								int clipX = overlap[0];
								int clipY = overlap[1];
								int clipW = overlap[2];
								int clipH = overlap[3];
								try {
									byte type = item.kinds[row];
									byte subType = item.subKinds[row];
									switch (type) {
										case -123:
										case -122:
											// Kinds -123 and -122 are painted only by a
											// SessionInfo skin.
											if (skin != null && skin instanceof SessionInfo) {
												((SessionInfo) skin).paintItem(type, painter, item, row);
											}
											break;
										case -121:
											FileBrowserScreen.paintItem(painter, item, row, screen.themeColors[10], screen);
											break;
										case -120:
											Favorites.paint(painter, item, row, screen);
											break;
										case 0:
											paintElement(row, item, painter, screen, clipX, clipY, clipW, clipH);
											break;
										case 4:
											if (subType == 0) {
												paintElement(row, item, painter, screen, clipX, clipY, clipW, clipH);
												break;
											}
											if (subType == 6) {
												drawCell(painter, item, row, flags);
											}
											break;
										case 6:
											drawCell(painter, item, row, flags);
											break;
										case 11:
											if (!Game.darkTheme) {
												int offset = item.dataOffsets[row];
												int fill;
												if ((fill = Bytes.readInt(item.data, offset)) != -1) {
													painter.pushState();
													painter.setColor(fill);
													painter.fillRect(item.xs[row], item.ys[row], item.widths[row], item.heights[row], true);
													painter.popState();
												}
											}
											break;
										case 12: {
											// Subtype 7 draws nothing; the other kind 12 subtypes
											// read their Row through order.
											if (subType == 7) {
												break;
											}
											Row field = (Row) item.rows.elementAt(item.order[row]);
											switch (subType) {
												case -121:
												case 6:
												case 61:
												case 62:
													drawColumnHeader(painter, item, field, row);
													break;
												case -120:
													drawTab(row, field, item, painter);
													break;
												case 0:
												case 1: {
													String text = field.text;
													painter.pushState();
													short fx = item.xs[row];
													int fy = item.ys[row];
													short fw = item.widths[row];
													int fh = item.heights[row];
													painter.setColor(screen.themeColors[44]);
													painter.fillRect(fx + 1, fy + 1, fw - 2, fh - 2, true);
													if (text != null && text.length() > 0) {
														painter.setColor(screen.themeColors[43]);
														int fit = Bytes.fitLength(text, fw - 10, item.font);
														String shown;
														// Subtype 1 never shows its text; a fixed masked
														// string is drawn instead. Other text is cut to fit
														// the field minus 10 pixels, with ".." appended.
														if (subType != 1) {
															if (fit != text.length()) {
																shown = Bytes.concat(text.substring(0, fit), "..");
															} else {
																shown = text;
															}
														} else {
															shown = "**\u043f\u0430\u0440\u043e\u043b\u044c**";
														}
														painter.setFontIndex(item.font);
														painter.drawAligned(shown, fx + 5, fy, fw - 10, fh, 1, 2);
													}
													painter.setColor(screen.themeColors[40]);
													painter.drawRect(fx, fy, fw, fh);
													painter.popState();
													break;
												}
												case 2:
													// Subtype 2 shows the checked or unchecked list icon
													// (21 or 20, 41 or 40 in the dark theme).
													// processCommand toggles it.
													painter.drawImage(field.checked ? screen.getListIcon(Game.darkTheme ? 41 : 21)
															: screen.getListIcon(Game.darkTheme ? 40 : 20), item.xs[row],
															item.ys[row], 0);
													break;
												case 3:
													// Subtype 3 uses icons 19 or 18 (39 or 38 in the
													// dark theme). processCommand clears the other
													// members of its group when it is checked.
													painter.drawImage(field.checked ? screen.getListIcon(Game.darkTheme ? 39 : 19)
															: screen.getListIcon(Game.darkTheme ? 38 : 18), item.xs[row],
															item.ys[row], 0);
													break;
												case 8:
													drawCell(painter, item, row, flags);
													break;
												case 14:
													drawDropdown(painter, item, field, row);
													break;
												case 18:
													drawTextBox(painter, item, field.text, row);
													break;
												case 30:
												case 31:
													drawLabel(painter, item, row);
													break;
												default:
													// Buttons show their label, or their text when the
													// label is empty.
													drawButton(painter, item, Bytes.isEmpty(field.label) ? field.text : field.label, row, subType);
													break;
											}
											break;
										}
										case 27:
											drawRule(painter, item, row);
											break;
										case 44:
											drawGroupHeader((MenuItem) item.groups.elementAt(item.order[row]), row, item, painter);
											break;
										default:
											break;
									}
								} catch (Exception ignored) {
								}
								k++;
								continue;
							}
						}
						// an element of type 14 opens a group and refers to the index after it,
						// so that a hidden group can be skipped
						if (hit) {
							// A hidden group (data bit 1 set) that meets a rectangle is skipped by
							// jumping to the index after the group, which order holds. Without
							// that index (-1) painting stops.
							if (item.kinds[row] == 14 && (item.data[item.dataOffsets[row]] & 1) != 0) {
								if (item.order[row] != -1) {
									row = item.order[row] - 1;
									break;
								}
								break elements;
							}
							break;
						}
						// A group marker outside every rectangle also skips its whole group. A
						// marker whose order is 0 or below ends painting.
						if (item.kinds[row] == 14) {
							if (item.order[row] > 0) {
								row = item.order[row] - 1;
								break;
							}
							break elements;
						}
						break;
					}
				}
			}
		} catch (Exception ignored) {
		}
		painter.popClip();
		painter.popState();
	}

	/**
	 * Repaints the given rectangle, or else the marker and the areas of the previous
	 * and the current focus.
	 */
	private final void paintArea(CanvasPainter painter, ArrayUtil item, int x, int y, int w, int h, boolean selected) {
		Vector rects = new Vector(10);
		int flags = 0;
		// A full repaint uses one rectangle and flag 4. Otherwise only the cursor icon area and
		// the spans of the previous and new focus are repainted.
		if (selected) {
			flags = 4;
			rects.addElement(new int[]{x, y, w, h});
		} else {
			if (item.isScrollable()) {
				rects.addElement(new int[]{item.iconX - 6, item.iconY - 2, 22, 22});
			}
			collectSpan(item, rects, item.previousFocus);
			if (item.selected != item.previousFocus)
				collectSpan(item, rects, item.selected);
		}

		// Flag 2 is always added. drawCell needs it before it will load images.
		paintRegions(painter, item, rects, flags | 2);
		rects.removeAllElements();
	}

	private static void paintElement(int index, ArrayUtil item, CanvasPainter painter, Game game, int x, int y, int w, int h) {
		char[] chars = null;
		try {
			int off = item.dataOffsets[index];
			boolean framed = Bytes.isTextLink(item.kinds[index], item.subKinds[index]);
			boolean focused = (item.pressedElement != -1 && item.pressedElement == index);
			// The record for a text element holds colour, underline, font style, text index and
			// line-break index, four bytes each. Framed links carry four more bytes in front.
			if (framed)
				off += 4;
			int color = Bytes.readInt(item.data, off);
			off += 4;

			// The stored colour can be swapped for theme colour 47 (plain text) or 48 (links),
			// also always in the dark theme. Two stored values are kept unchanged, one of them
			// only in displayMode 1.
			if ((color != 260985 || item.displayMode != 1) && color != 13639824) {
				if (color == -1577058305 || (Game.darkTheme && !framed)) {
					color = game.themeColors[47];
				} else if (color == -1560281089 || (Game.darkTheme && framed)) {
					color = game.themeColors[48];
				}
			}

			boolean underline = ((Bytes.readInt(item.data, off) & 1) == 1);
			off += 4;

			int style = Bytes.readInt(item.data, off);
			off += 4;
			// The element counts as active when it is the selection or part of the selected span.
			boolean active = (index == item.selected || Bytes.isPartOf(item,
					item.selected, index));

			int textIndex = Bytes.readInt(item.data, off);
			off += 4;

			if (item.texts != null && textIndex >= 0 && textIndex < item.texts.size())

				chars = (char[]) item.texts.elementAt(textIndex);

			int breaksIndex = Bytes.readInt(item.data, off);

			// A breaks table holds the loop bound in slot 0, the end character of each line after
			// it, and the first line's height advance (or -1) in the last slot. Example: {3, 10,
			// 18, 14} draws chars 0 to 10, then 10 to 18, first moving down 14 pixels.
			int[] breaks = (breaksIndex >= item.lineBreaks.length || breaksIndex < 0) ? null : (int[]) item.lineBreaks[breaksIndex];

			if (breaks == null)
				return;

			Font font = painter.getFont();
			int lineHeight = Bytes.fontHeight(style);
			if (Bytes.getFont(style) != null)
				painter.setFont(Bytes.getFont(style));

			// Active elements use theme colour 22 while pressed and 12 otherwise. Inactive ones
			// take their line's colour, or the page background when that line has none or the dark
			// theme is on.
			int highlight = (active) ? focused ? game.themeColors[22] : game.themeColors[12]
					: item.lineColors[item.elementLine[index]];

			if (highlight == -1140850689 || (!active && Game.darkTheme))
				highlight = Game.pageBackground;

			// Single-line text: a highlight box sized to the text width, then the text, and the
			// underline through its middle.
			if (breaks.length <= 1) {
				boolean visible = Bytes.intersects(item.xs[index],
						item.ys[index], item.contentWidth,
						Bytes.fontHeight(style), x, y, w, h);
				if (active) {
					painter.setColor(highlight);
					painter.drawRect(item.xs[index] - 2,
							item.ys[index],
							Bytes.textWidth(style, chars) + 4,
							lineHeight);

					painter.fillRect(item.xs[index] - 1,
							item.ys[index],
							Bytes.textWidth(style, chars) + 2,
							lineHeight,
							true);
					// Text on a highlight switches to theme colour 11, or to a fixed colour when
					// pressed in the dark theme.
					color = (Game.darkTheme && focused) ? 3635230 : game.themeColors[11];
				}
				painter.setColor(color);
				if (visible) {
					painter.drawChars(chars, 0, chars.length, item.xs[index], item.ys[index]);
					if (underline) {
						painter.drawLine(item.xs[index],
								item.ys[index] + (item.heights[index] >> 1),
								item.xs[index] + item.widths[index] - 1,
								item.ys[index] + (item.heights[index] >> 1),
								true);
					}
				}
			} else {
				painter.setColor(color);
				int indent = 0;
				// a negative reference holds the indent of the following lines
				if (item.order[index] < 0) indent = -item.order[index] - 1;
				// Multi-line runs store negated coordinates; negating gives where the first line
				// starts.
				int px = -item.xs[index];
				int py = -item.ys[index];
				int firstAdvance = breaks[breaks.length - 1];
				int startChar = 0;
				for (int line = 1; line < breaks[0]; line++) {
					boolean visible = Bytes.intersects(px, py, item.contentWidth,
							Bytes.fontHeight(style),
							x, y, w, h);

					int chunkWidth = Bytes.textWidthRange(style, chars, startChar, breaks[line] - startChar);
					if (active && visible) {
						painter.setColor(highlight);
						painter.drawRect(px - 2,
								py,
								chunkWidth + 4,
								lineHeight);

						painter.fillRect(px - 1,
								py,
								chunkWidth + 2,
								lineHeight,
								true);
						color = game.themeColors[11];
						painter.setColor(color);
					}

					if (visible) {
						painter.drawChars(chars, startChar, breaks[line] - startChar, px, py);
						if (underline) {
							painter.drawLine(px,
									py + (lineHeight >> 1),
									px + chunkWidth - 1,
									py + (lineHeight >> 1),
									true);
						}
					}
					startChar = breaks[line];
					// Every line after the first starts at the page margin plus the run's indent.
					px = PageBuilder.marginX +
							indent;

					if (firstAdvance != -1) {
						py += firstAdvance + item.lineSpacing;
						firstAdvance = -1;
					} else
						py += Bytes.fontHeight(style) +
								item.lineSpacing;
				}
			}

			// Puts back the font that was in use when a style font was set.
			if (Bytes.getFont(style) != null)
				painter.setFont(font);
		} catch (Exception e) {
		}
	}

    public final void drawGroupHeader(MenuItem group, int index, ArrayUtil page, CanvasPainter painter) {
        // Nothing is drawn for index -1 or when page or painter is missing. A null group still reaches
        // group.expanded below, and the catch block then ends the draw with the state already popped.
        if (index == -1 || page == null || painter == null) return;
        painter.pushState();
        try {
            int[] bounds = new int[4];
            computeBounds(page, index, bounds);
            int x = bounds[0], y = bounds[1], w = bounds[2], h = bounds[3];
            String txt = null;
            // The expand arrow sits 14 pixels in from the right edge, centred vertically.
            int cX = x + w - 2 - 12;
            int cY = y + ((h - 4) >> 1);
            boolean focused = (page.selected == index);
            int[] bg = null, darkBorder = null, lightBorder = null;
            int[] arrowColors = null;
            int lightLine = 0, darkLine = 0;
            int[] textColors = null;
            if (group != null) {
                txt = group.text;
            }
            // Only themes 0 and 1 set arrowColors and textColors. Any other theme makes the later indexing
            // throw, and the catch block then ends the draw silently.
            switch (Config.theme) {
                case 0:
                    lightLine   = 16250871;
                    darkLine   = 12171705;
                    bg   = new int[]{1602014, 1338071, 1139917, 1072066, 873398, 674731, 476064};
                    darkBorder = new int[]{2774166, 5807602};
                    lightBorder = new int[]{676292, 9568};
                    textColors   = new int[]{0, 16777215};
                    arrowColors = new int[]{8224125, 12966387};
                    break;
                case 1:
                    lightLine   = 723984;
                    darkLine   = 1776671;
                    lightBorder = new int[]{1776671};
                    bg   = new int[]{862560};
                    textColors   = new int[]{4278094, 4547995};
                    arrowColors = new int[]{5263441, 3824015};
                    break;
                default: break;
            }
            int fontIndex = page.font;
            // The text leaves room for a trailing "  .." and 18 pixels for the bullet and arrow.
            int availW = w - Bytes.stringWidth(fontIndex, "  ..");
            int textWidth = availW - 18;
            if (focused) {
                // A focused header gets the gradient with dark lines at the top and light lines at
                // the bottom. Other headers get a flat fill between a light top line and a dark
                // bottom line.
                painter.drawBars(bg, x, y, w, h, true);
                if (darkBorder != null) {
                    for (int i = 0; i < darkBorder.length; i++) {
                        painter.setColor(darkBorder[i]);
                        painter.drawLine(x, y + i, x + w, y + i, true);
                    }
                }
                if (lightBorder != null) {
                    int i, s;
                    for (i = lightBorder.length - 1, s = 0; i >= 0; i--, s++) {
                        painter.setColor(lightBorder[i]);
                        painter.drawLine(x, y + (h - 1) - s, x + w, (y + h - 1) - s, true);
                    }
                }
            } else {
                painter.setColor(screen.themeColors[24]);
                painter.fillRect(x, y, w, h, true);
                painter.setColor(lightLine);
                painter.drawLine(x, y, x + w - 1, y, true);
                painter.setColor(darkLine);
                painter.drawLine(x, y + h - 1, x + w - 1, y + h - 1, true);
            }
            painter.graphics.setColor(arrowColors[focused ? 1 : 0]);
            // Arrow direction 0 while collapsed and 3 while expanded; toggleElement flips
            // expanded.
            painter.drawArrow(cX, cY, group.expanded == 0 ? (byte) 0 : (byte) 3, true);
            painter.setColor(textColors[focused ? 1 : 0]);
            if (txt != null) {
                int bulletY = y + ((h - 2) >> 1);
                // A 2 by 2 bullet at the left, then the text cut to fit.
                painter.drawRect(x + 4, bulletY, 2, 2);
                painter.drawAligned(Bytes.fitText(txt, textWidth, fontIndex, null), x + 10, y, textWidth, h, 1, 2);
            }
        } catch (Exception ex) {
            return;
        } finally {
            painter.popState();
        }
    }

    private void drawLabel(CanvasPainter painter, ArrayUtil page, int idx) {
        painter.pushState();
        short left   = page.xs[idx];
        int fY   = page.ys[idx];
        short fW  = page.widths[idx];
        int fH  = page.heights[idx];
        Row row = (Row) page.rows.elementAt(page.order[idx]);
        boolean focused = (idx == page.selected);
        // Subtype 31 reserves an 18-pixel box at the left for the check icon; subtype 30 has none.
        int boxWidth = row.subtype == 31 ? 18 : 0;
        int cY = fY + ((fH - (row.subtype == 31 ? 18 : 0)) >> 1);
        // The label text and, for subtype 31, the checked flag come from the row's first option;
        // processCommand flips that flag.
        String txt  = (String) ((Object[]) row.options.elementAt(0))[0];
        int focusColor = screen.themeColors[10];
        // The focus fill starts after the box, so the icon stays visible.
        if (focused) {
            painter.setColor(focusColor);
            painter.fillRect(left + boxWidth + 2, fY, fW - boxWidth - 2, fH, true);
        }
        if (row.subtype == 31) {
            painter.drawImage(((Boolean) (((Object[]) row.options.elementAt(0))[1])).booleanValue() ? screen.getListIcon(21) : screen.getListIcon(20), left, cY, Graphics.LEFT | Graphics.TOP);
        }
        painter.setColor(focused ? screen.themeColors[11] : screen.themeColors[48]);
        painter.drawAlignedOpt(txt, boxWidth + left + 4, fY, fW - boxWidth - 6, fH, 1, 2, true);
        painter.popState();
    }

    private static void drawRule(CanvasPainter painter, ArrayUtil page, int j) {
        painter.pushState();
        // The record holds thickness, stroke type and colour. One line is drawn per pixel of
        // thickness, solid for type 1 and the other stroke for every other type.
        int offset    = page.dataOffsets[j];
        int thickness   = Bytes.readInt(page.data, offset);
        offset += 4;
        int type = Bytes.readInt(page.data, offset);
        offset += 4;
        int color = Bytes.readInt(page.data, offset);
        int ty    = page.ys[j];
        short tw   = page.widths[j];
        painter.setColor(color);
        for (int i = 0; i < thickness; i++) {
            painter.setStrokeStyle(type == 1 ? 0 : 1);
            painter.drawLine(0, ty + i, tw, ty + i, true);
        }
        painter.popState();
    }

    public final boolean isPending() {
        // Every window other than a main window counts as pending: it keeps only three history
        // entries and takes no history navigation.
        return windowKind > 0;
    }

    public final void drawCursor(CanvasPainter painter) {
        // The cursor icon exists only in full-screen mode.
        if (!Config.fullScreen) return;
        ArrayUtil item  = this.getCurrentItem();
        ArrayUtil page = resolveItem(item);
        // The icon and the position chosen by the last stepCursor call take effect here. Icon 104
        // is not drawn.
        page.icon = page.nextIcon;
        page.iconX = page.posX;
        page.iconY = page.posY;
        if (page.isScrollable()) {
            if (page.icon == 104) return;
            painter.drawImage(screen.getListIcon(page.icon), page.iconX - 6, page.iconY - 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    // dir: Canvas.UP, LEFT, RIGHT or DOWN
    private byte stepCursor(ArrayUtil page, int dir, int kind) {
        boolean flag;
        if (!page.isScrollable()) return 0;
        ArrayUtil item = getCurrentItem();
        int oX = page.posX;
        int oY = page.posY;
        // A cursor outside the view is first put at the view's centre, and the return value then
        // reports a change.
        if (!(flag = Bytes.contains(page.posX,        page.posY,
                page.viewX, page.viewY,
                page.viewWidth, page.viewHeight))) {
            page.posX = page.viewX + (page.viewWidth >>> 1);
            page.posY = page.viewY + (page.viewHeight >>> 1);
        }
        // At the very top, Up on a tabbed page first moves focus to the tab row (icon 104,
        // tabState 1). A second Up returns 2 when at least two pages were visited. Up with repeat
        // kind 1 is ignored.
        if (page.posY == 0) {
            if (kind == 1 && dir == Canvas.UP) return 0;
            boolean selectable = item.hasTabs();
            if (dir == Canvas.UP) {
                if (selectable) {
                    if (page.icon == 104) {
                        if (Game.visitedPages.size() < 2) { return 0; }
                        return 2;
                    } else if (item.tabState == 0) {
                        page.nextIcon = 104;
                        item.tabState = 1;
                        return 1;
                    } else return 0;
                } else {
                    if (Game.visitedPages.size() < 2) { return 0; }
                    return 2;
                }
            }
            else if (dir == Canvas.DOWN && item.hasTabs()) {
                if (item.tabState == 0 && page.icon == 104) {
                    item.tabState = 1;
                    return 1;
                }
                else item.tabState = 0;
            }
        }

        item.tabState = 0;
        // Leaving the tab row shows the normal icon again without moving the cursor.
        if (page.icon == 104) {
            page.nextIcon = 100;
            return 1;
        }

        try {
            // Step sizes come from the view size. With a 240-pixel-wide view, stepX is 15 (1/16), stripX
            // is 30 and marginX is 30 (1/8). stepX is the free-move step, stripX is the strip depth, and marginX
            // is the scroll margin.
            int stepX = page.viewWidth >>> 4;
            int stepY = page.viewHeight >>> 4;
            int marginX = (page.viewWidth >>> 3);
            int marginY = (page.viewHeight >>> 3);
            int stripX = stepX << 1;
            int stripY = stepY << 1;
            boolean found = false;
            // The icon is undecided until a target is found; 101 means an element is under the
            // cursor and 100 means free movement.
            page.icon = -1;
            if (kind != 1) {
                int[] selFrame = new int[4];
                Vector candidates = new Vector(10);
                // Kind 0 probes a strip ahead of the cursor, and kind 2 probes only the single
                // pixel under it.
                if (kind == 0) {
                    // The strip starts at the cursor and reaches stripX or stripY pixels in the step
                    // direction. It is 2 pixels thick on the other axis. For up and left it starts
                    // before the cursor, so it covers the area being moved into.
                    switch (dir) {
                        case Canvas.UP:
                        case Canvas.DOWN:selFrame[0] = page.posX;
                            selFrame[1] = page.posY + (dir == Canvas.UP ? -stripY : 0);
                            selFrame[2] = 2;
                            selFrame[3] = stripY;
                            break;
                        case Canvas.LEFT:
                        case Canvas.RIGHT:selFrame[0] = page.posX - (dir == Canvas.LEFT ? stripX : 0);
                            selFrame[1] = page.posY;
                            selFrame[2] = stripX;
                            selFrame[3] = 2;
                            break;
                        default:
                            break;
                    }
                }
                else if (kind == 2)
                {
                    selFrame[0] = page.posX;
                    selFrame[1] = page.posY;
                    selFrame[2] = 1;
                    selFrame[3] = 1;
                }
                for (int i = 0; i < page.count; i++) {
                    short iX = page.xs[i];
                    int iY = page.ys[i];
                    short iWidth = page.widths[i];
                    int iHeight = page.heights[i];
                    if (iWidth == 0 || iHeight == 0) continue;
                    // A link spread over several lines is tested as three regions: the first line
                    // from its start, a full-width middle block, and the last line up to its end.
                    // Each region that meets the probe becomes a candidate.
                    if (iX < 0 && Bytes.isLinkKind(page.kinds[i], page.subKinds[i])) {
                        int offsets = page.dataOffsets[i];
                        offsets += 4;
                        offsets += 8;
                        int lineHeight = Bytes.fontHeight(Bytes.readInt(page.data, offsets));
                        int ix = Math.abs(iX);
                        if (page.order[i] < 0) ix += -page.order[i] - 1;
                        int iy = Math.abs(iY);
                        int maxX = Math.abs(iWidth);
                        int maxY = Math.abs(iHeight);
                        int mX = ix;
                        int mY = iy;
                        int mWidth = page.contentWidth - ix - page.margin;
                        int mHeight = lineHeight;
                        if (Bytes.intersects(selFrame[0], selFrame[1], selFrame[2], selFrame[3],mX, mY, mWidth, mHeight))
                            candidates.addElement(new int[]{i, mX, mY, mWidth, mHeight});
                        // The middle block exists only when the link covers more than two lines.
                        if (maxY - iy > lineHeight << 1) {
                            int midX = page.margin;
                            int midY = iy + lineHeight + page.lineSpacing;
                            int midWidth = page.contentWidth - (page.margin << 1);
                            int midHeight = maxY - (iy + lineHeight);
                            if (Bytes.intersects(selFrame[0], selFrame[1], selFrame[2], selFrame[3],midX, midY, midWidth, midHeight))
                                candidates.addElement(new int[]{i, midX, midY, midWidth, midHeight});
                        }
                        mX = page.margin;
                        mY = maxY;
                        mWidth = maxX - page.margin;
                        mHeight = lineHeight;
                        if (Bytes.intersects(selFrame[0], selFrame[1], selFrame[2], selFrame[3],mX, mY, mWidth, mHeight))
                            candidates.addElement(new int[]{i, mX, mY, mWidth, mHeight});
                    }
                    else if (Bytes.intersects(selFrame[0], selFrame[1], selFrame[2], selFrame[3], iX, iY, iWidth, iHeight)) {
                        // A hidden group is skipped by jumping to its end index. A group with no
                        // end index ends the scan.
                        if (page.kinds[i] == 14 && (page.data[page.dataOffsets[i]] & 1) != 0) {
                            if (page.order[i] == -1)
                                break;
                            i = page.order[i] - 1;
                        }
                        else if (Bytes.isFocusable(page.kinds[i], page.subKinds[i])) {
                            candidates.addElement(new int[]{i, iX, iY, iWidth, iHeight});
                        }
                    }
                    else {
                        // A group marker outside the probe skips its group; one with no positive
                        // end index ends the scan.
                        if (page.kinds[i] == 14) {
                            if (page.order[i] <= 0) break;
                            else i = page.order[i] - 1;
                        }
                    }
                }
                int closest = -1;
                int closestDist = Integer.MAX_VALUE;
                boolean isClosest = false;
                int[] candidate;
                int vSize = candidates.size();
                // A pixel probe selects the last candidate found, or clears the selection when
                // there is none.
                if (kind == 2) {
                    if (vSize > 0) {
                        candidate = (int[]) candidates.elementAt(vSize - 1);
                        page.selected = (short) candidate[0];
                        page.nextIcon = 101;
                    } else {
                        page.selected = -1;
                        page.nextIcon = 100;
                    }
                    isClosest = true;
                }
                else if (kind == 0)
                {
                    // Candidates are walked from last to first. If the old cursor lies inside a
                    // candidate that is not yet selected, that candidate is selected. If it is
                    // already selected, the cursor moves freely by stepX or stepY while it stays within
                    // that box. Otherwise the nearest candidate in the step direction is
                    // remembered in closest.
                    for (int i = vSize - 1; i >= 0; i--) {
                        candidate = (int[]) candidates.elementAt(i);
                        if (Bytes.contains(oX, oY, candidate[1], candidate[2], candidate[3], candidate[4])) {
                            if (candidate[0] != page.selected) {
                                page.selected = (short) candidate[0];
                                page.nextIcon = 101;
                                closest = i;
                                break;
                            }
                            isClosest = false;
                            int np;
                            switch (dir) {
                                case Canvas.UP:
                                    if ((np = page.posY - stepY) >= candidate[2]) {
                                        page.posY = np;
                                        isClosest = true;
                                    }
                                    break;
                                case Canvas.LEFT:
                                    if ((np = page.posX - stepX) >= candidate[1]) {
                                        page.posX = np;
                                        isClosest = true;
                                    }
                                    break;
                                case Canvas.RIGHT:
                                    if ((np = page.posX + stepX) <= candidate[1] + candidate[3]) {
                                        page.posX = np;
                                        isClosest = true;
                                    }
                                    break;
                                case Canvas.DOWN:
                                    if ((np = page.posY + stepY) <= candidate[2] + candidate[4]) {
                                        page.posY = np;
                                        isClosest = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (isClosest) {
                                page.nextIcon = 101;
                                break;
                            }
                        }
                        else {
                            int dist;
                            switch (dir) {
                                case Canvas.UP:
                                    if ((dist = page.iconY - candidate[2]) < closestDist) {
                                        closest = i;
                                        closestDist = dist;
                                    }
                                    break;
                                case Canvas.LEFT:
                                    if ((dist = page.iconX - (candidate[1] + candidate[3])) < closestDist) {
                                        closest = i;
                                        closestDist = dist;
                                    }
                                    break;
                                case Canvas.RIGHT:
                                    if ((dist = candidate[1] - page.iconX) < closestDist) {
                                        closest = i;
                                        closestDist = dist;
                                    }
                                    break;
                                case Canvas.DOWN:
                                    if ((dist = candidate[2] - page.iconY) < closestDist) {
                                        closest = i;
                                        closestDist = dist;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // The cursor is moved into the chosen candidate. If the far end of the strip lies
                // inside it, the cursor goes there; otherwise it goes just inside the candidate's
                // near edge and is clamped across.
                if (!isClosest && closest != -1 && closest < candidates.size()) {
                    candidate = (int[]) candidates.elementAt(closest);
                    page.selected = (short) candidate[0];
                    page.nextIcon = 101;
                    switch (dir) {
                        case Canvas.UP:
                            if (Bytes.contains(page.posX, selFrame[1], candidate[1], candidate[2], candidate[3], candidate[4]))
                                page.posY = selFrame[1];
                            else {
                                page.posY = candidate[2] + 2;
                                if (candidate[1] > page.posX) page.posX = candidate[1] + 2;
                                if (candidate[1] + candidate[3] < page.posX) page.posX = candidate[1] + candidate[3] - 2;
                            }
                            break;
                        case Canvas.LEFT:
                            if (Bytes.contains(selFrame[0], page.posY, candidate[1], candidate[2], candidate[3], candidate[4]))
                                page.posX = selFrame[0];
                            else {
                                page.posX = candidate[1] + 2;
                                if (candidate[2] > page.posY) page.posY = candidate[2];
                                if (candidate[2] + candidate[4] < page.posY) page.posY = candidate[2] + candidate[4];
                            }
                            break;
                        case Canvas.RIGHT:
                            if (Bytes.contains(selFrame[0] + selFrame[2], page.posY, candidate[1], candidate[2], candidate[3], candidate[4]))
                                page.posX = selFrame[0] + selFrame[2];
                            else {
                                page.posX = candidate[1] + candidate[3] - 2;
                                if (candidate[2] > page.posY) page.posY = candidate[2];
                                if (candidate[2] + candidate[4] < page.posY) page.posY = candidate[2] + candidate[4];
                            }
                            break;
                        case Canvas.DOWN:  // down
                            if (Bytes.contains(page.posX, selFrame[1] + selFrame[3], candidate[1], candidate[2], candidate[3], candidate[4]))
                                page.posY = selFrame[1] + selFrame[3];
                            else {
                                page.posY = candidate[2] + candidate[4] - 3;
                                if (candidate[1] > page.posX) page.posX = candidate[1] + 2;
                                if (candidate[1] + candidate[3] < page.posX) page.posX = candidate[1] + candidate[3] - 2;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (isClosest || closest != -1) { found = true; }
                candidates.removeAllElements();
            }
            // If nothing was found, or the cursor did not move forward in the step direction, the
            // selection is dropped and the cursor moves freely by one small step (stepX or stepY).
            if (kind != 2)
                if (!found
                        || (page.posX == oX && page.posY == oY)
                        || (dir == Canvas.UP && page.posY >= oY)
                        || (dir == Canvas.DOWN && page.posY <= oY)
                        || (dir == Canvas.LEFT && page.posX >= oX)
                        || (dir == Canvas.RIGHT && page.posX <= oX))
                {
                    page.selected = -1;
                    page.nextIcon = 100;
                    if (dir == Canvas.LEFT || dir == Canvas.RIGHT)
                        page.posX = page.posX + (dir == Canvas.LEFT ? -1 : 1) * stepX;
                    if (dir == Canvas.UP || dir == Canvas.DOWN)
                        page.posY = page.posY + (dir == Canvas.UP ? -1 : 1) * stepY;
                }
            int maxX, maxY;
            // The cursor stays at least four pixels inside the content, or inside the view when
            // the content is shorter.
            if (page.posX > (maxX = page.contentWidth - 4)) page.posX = maxX;
            else if (page.posX < 0) page.posX = 0;
            if (page.posY > (maxY = Math.max(page.contentHeight, page.viewHeight) - 4)) page.posY = maxY;
            else if (page.posY < 0) page.posY = 0;
            // The view scrolls by the cursor's total movement only when the cursor has left the
            // view or entered the marginX/marginY margin near its edge. Near the end of the content the
            // margin check is skipped, so the view does not scroll past the end.
            switch (dir) {
                case Canvas.UP:
                    if (page.posY < page.viewY || (page.posY > marginY && page.posY < page.viewY + marginY)) nudgeY(page, page.posY - oY);
                    break;
                case Canvas.LEFT:
                    if (page.posX < page.viewX || (page.posX > marginX && page.posX < page.viewX + marginX)) nudgeX(page, page.posX - oX);
                    break;
                case Canvas.RIGHT:
                    if (page.posX < page.viewX + page.viewWidth
                            && (page.posX >= Math.max(page.contentWidth, page.viewWidth) - marginX
                            || page.posX <= page.viewX + page.viewWidth - marginX)) break;
                    nudgeX(page, page.posX - oX);
                    break;
                case Canvas.DOWN:
                    if (page.posY < page.viewY + page.viewHeight
                            && (page.posY >= Math.max(page.contentHeight, page.viewHeight) - marginY
                            || page.posY <= page.viewY + page.viewHeight - marginY)) break;
                    nudgeY(page, page.posY - oY);
                    break;
                default:
                    break;
            }
        } catch (Exception e) { }
        // Reports a change when the cursor had to be re-centred or its position moved.
        return (!flag || (oX != page.posX || oY != page.posY)) ? (byte) 1 : 0;
    }

    public final void setPosition(ArrayUtil it, int x, int y) {
        // Moves the scroll targets by (x, y), clamped. The arguments are a distance, unlike
        // setOffset.
        shiftViewport(it, x, y);
    }
    public final void setOffset(ArrayUtil it, int x, int y) {
        // Sets the scroll targets to (x, y) by shifting by the difference, so the same clamping
        // applies.
        shiftViewport(it, x - it.targetX, y - it.targetY);
    }

    public static void cinitclone() {
        // Resets the shared press time and fills the button palette. clears undoes both.
        pressTime = 0L;
        buttonColors = new int[]{15398647, 14872055, 14149879, 14084087, 16777215, 6334422, 1586291, 2895156,
                2500654, 2303275, 2369068, 2763827, 3487552, 5921634};
        int[] colors = {13486537, 3552822, 16777215, 8553090, 8553090};
    }

    public static void clears() {
        pressTime = 0L;
        buttonColors = null;
    }

    /**
     * The unchecked cast to T lets a checked throwable leave a method that does not declare it,
     * and the RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

   /**
    * Moves focus up (focusDir -1) or down (1) on pages without a free cursor. mode 0 takes the
    * next focusable entry, and mode 1 picks the entry nearest in x on the next row. When the
    * target is off the view, it scrolls a quarter page instead.
    */
   private void snapToItem(ArrayUtil item, int focusDir, int mode) {
      if(item.count <= 0 && !item.isScrollable()) {
         return;
      }
      int index = item.selected;
      boolean retry = false;
      boolean wrapped = false;
      int stepCount = 0;
      short gap = item.viewHeight;
      ArrayUtil current = null;
      boolean horizontalMode = false;
      // Uses the page's font height when that font exists and the screen font otherwise.
      int lineHeight = Bytes.fontHeight(Bytes.getFont(item.font) != null ? item.font : this.screen.fontSize);
      // On scrollable pages whose current item is visible and enabled, the item's tab row takes
      // part: tabState 1 means focus is on the tab row.
      if(item.isScrollable()) {
         horizontalMode = (current = this.getCurrentItem()).isVisible() && current.isEnabled();
      }

      try {
         Bytes.sleep(5L);
         if(horizontalMode) {
            // Down with nothing selected moves focus onto the tab row first; Up while there does
            // nothing.
            if(current.tabState == 0 && index == -1 && focusDir == 1) {
               current.tabState = 1;
               return;
            }

            if(current.tabState == 1 && index == -1 && focusDir == -1) {
               return;
            }
         }

         // nothing selected yet: start at the first (or last) entry that is not a separator
         if(index < 0 && (!horizontalMode || current.tabState != 1 || focusDir != -1)) {
            // stepCount 1 lets the starting entry itself be chosen. When starting from the current
            // selection stepCount stays 0, so the first pass skips it.
            stepCount = 1;
            if(focusDir == 1) {
               for(int i = 0; i < item.count; ++i) {
                  if(item.kinds[i] != 11 && item.kinds[i] != 14) {
                     index = i;
                     break;
                  }
               }
            } else {
               for(int i = item.count - 1; i >= 0; --i) {
                  if(item.kinds[i] != 11 && item.kinds[i] != 14) {
                     index = i;
                     break;
                  }
               }
            }
         }

         do {
            search: {
               if(item.count != 0 && index != -1) {
                  int start = Math.abs(item.ys[index]);
                  inView: {
                     int direction;
                     // An entry's bottom is y + height, or for wrapped runs the absolute last-line
                     // top plus one line. A bottom above the view means the selection lies above
                     // it.
                     if((item.ys[index] >= 0 ? item.ys[index] + item.heights[index] : Math.abs(item.heights[index]) + lineHeight) < item.viewY) {
                        direction = -1;
                     } else {
                        // A selection whose top is inside the view keeps its place as the start of
                        // the search.
                        if(start <= item.viewY + gap) {
                           break inView;
                        }
                        direction = 1;
                     }

                     // A selection outside the view is dropped: the search restarts from the first
                     // visible entry in the key direction, skipping kinds 11 and 14 and empty
                     // entries.
                     if(!retry) {
                        stepCount = 1;
                        if(focusDir == 1) {
                           for(int i = 0; i <= item.count - 1; ++i) {
                              if(this.isOnScreen(item, i, -1) && item.kinds[i] != 11 && item.kinds[i] != 14 && item.heights[i] != 0 && item.widths[i] != 0 && (direction != -1 || i > index)) {
                                 index = i;
                                 break;
                              }
                           }
                        } else {
                           for(int i = item.count - 1; i >= 0; --i) {
                              if(this.isOnScreen(item, i, -1) && item.kinds[i] != 11 && item.kinds[i] != 14 && item.heights[i] != 0 && item.widths[i] != 0 && (direction != 1 || i < index)) {
                                 index = i;
                                 break;
                              }
                           }
                        }

                        // Walk back over entries that Bytes.sameSpan joins to this one, so the
                        // selection lands on the first entry of the joined group; any such step
                        // clears stepCount.
                        while(Bytes.sameSpan(item, index, index - focusDir)) {
                           index -= focusDir;
                           stepCount = 0;
                        }

                        // After stepping back into a span, the span's first entry is selected at
                        // once and the search ends.
                        if(stepCount == 0 && index != item.selected) {
                           item.selected = (short)index;
                           return;
                        }
                     }
                  }

                  int refPos = 0;
                  int refCross = 0;
                  // mode 1 takes its reference from the selection: its bottom going down or its
                  // top going up, and its x as the cross position. Wrapped runs use absolute
                  // values.
                  if(item.count != 0 && mode == 1 && item.selected >= 0) {
                     int selStart;
                     if((selStart = item.ys[item.selected]) > 0) {
                        if(focusDir == 1) {
                           refPos = selStart + item.heights[item.selected];
                        } else {
                           refPos = selStart;
                        }
                        refCross = item.xs[item.selected];
                     } else {
                        if(focusDir == 1) {
                           refPos = Math.abs(item.heights[item.selected]);
                        } else {
                           refPos = Math.abs(selStart);
                        }
                        refCross = Math.abs(item.xs[item.selected]);
                     }
                  }

                  int best = -1;
                  int bestPos = -1;
                  int bestDistance = -1;
                  while(index >= 0 && index <= item.count - 1) {
                     if(item.count != 0) {
                        byte kind = item.kinds[index];
                        byte subKind = item.subKinds[index];
                        short cross = item.xs[index];
                        int entryStart = item.ys[index];
                        short width = item.widths[index];
                        int extent = item.heights[index];
                        // stepCount++ > 0 skips the start entry only when stepCount was 0, that is
                        // when searching from the current selection.
                        if(stepCount++ > 0 && Bytes.isFocusable(kind, subKind) && width != 0 && extent != 0) {
                           if(mode == 0 || retry) {
                              break search;
                           }

                           int crossAbs = Math.abs(cross);
                           if(focusDir == 1) {
                              int pos;
                              if((pos = Math.abs(entryStart)) >= refPos) {
                                 if(pos != bestPos && bestPos != -1) {
                                    index = best;
                                    break search;
                                 }

                                 int distance;
                                 // A candidate within 5 pixels of the reference x is taken at
                                 // once. Otherwise the nearest one on the first row past the
                                 // reference wins, and the search stops when the row changes or
                                 // the distance grows.
                                 if((distance = Math.abs(crossAbs - refCross)) < 5) {
                                    break search;
                                 }

                                 if(distance >= bestDistance && bestDistance != -1) {
                                    index = best;
                                    break search;
                                 }

                                 bestDistance = distance;
                                 bestPos = pos;
                                 best = index;
                              }
                           } else {
                              int pos;
                              if((pos = entryStart > 0 ? entryStart + extent : Math.abs(extent)) < refPos) {
                                 if(pos != bestPos && bestPos != -1) {
                                    index = best;
                                    break search;
                                 }

                                 int distance;
                                 if((distance = Math.abs(crossAbs - refCross)) < 5) {
                                    break search;
                                 }

                                 if(distance >= bestDistance && bestDistance != -1) {
                                    index = best;
                                    break search;
                                 }

                                 bestDistance = distance;
                                 bestPos = pos;
                                 best = index;
                              }
                           }
                        }

                        // always advances one entry, then keeps going over entries joined to it
                        while(Bytes.sameSpan(item, index, index += focusDir)) {
                        }
                     }
                  }

                  if(best != -1 && index != best && mode == 1) {
                     index = best;
                  }
               }
            }

            retry = false;
            // Focus landed on an entry, so it leaves the tab row.
            if(index >= 0 && index <= item.count - 1) {
               if(horizontalMode) {
                  current.tabState = 0;
               }
            } else {
               if(horizontalMode) {
                  if(focusDir == -1) {
                     // Up past the first entry first scrolls to the very top, and on the next
                     // press moves focus to the tab row with no selection.
                     if(item.selected != -1) {
                        if(item.viewY != 0) {
                           item.targetY = 0;
                           item.viewY = 0;
                           return;
                        }

                        current.tabState = 1;
                        item.selected = -1;
                        item.hoverElement = -1;
                        return;
                     }
                  } else if(current.tabState == 1 && item.count > 0) {
                     current.tabState = 0;
                  }
               }

               // Without page flag 8 the end of the list only scrolls a quarter page; with it,
               // focus wraps to the other end.
               if(!Bytes.hasFlag(item.flags, 8)) {
                  shiftViewport(item, 0, (gap >> 2) * focusDir);
                  return;
               }

               // wrap around to the other end of the list
               this.scrollIntoView(item);
               retry = true;
               // Wraps the index into range; with 10 entries, -1 becomes 9 and 10 becomes 0.
               index = (index + item.count) % item.count;
               item.selected = (short)index;
               wrapped = true;
            }
         } while(retry);

         // After a wrap the entry is selected only if focusable, and the view was already moved by
         // scrollIntoView.
         if(wrapped) {
            if(Bytes.isFocusable(item.kinds[index], item.subKinds[index])) {
               item.selected = (short)index;
            }
            return;
         }

         int start = Math.abs(item.ys[index]);
         int end;
         if((end = item.ys[index] + item.heights[index]) < 0) {
            end = Math.abs(item.heights[index]) + lineHeight;
         }

         // A target that is not on screen scrolls the view a quarter page in the key direction
         // without moving focus.
         if(!this.isOnScreen(item, index, -1)) {
            shiftViewport(item, 0, (gap >> 2) * focusDir);
            return;
         }

         if(Math.max(end - lineHeight, start) < item.viewY && focusDir == -1 || Math.min(end, start + lineHeight) > item.viewY + gap && focusDir == 1) {
            shiftViewport(item, 0, (gap >> 2) * focusDir);
            return;
         }

         if(Bytes.isFocusable(item.kinds[index], item.subKinds[index])) {
            item.selected = (short)index;
         }
      } catch (Exception e) {
         return;
      }
   }

   private void updateScrollPosition(int halfPage, int action, ArrayUtil item) {
      int oldScrollY = item.targetY;
      int pageHeight;
      int pageWidth;
      // Layout 1023 (menus) pages by the screen height less one line. Other pages use their view,
      // halved when halfPage is 1.
      if(item.layout == 1023) {
         pageHeight = Game.screenHeight - Bytes.fontHeight(this.screen.fontSize);
         pageWidth = Game.viewWidth;
      } else {
         pageHeight = item.viewHeight;
         pageWidth = item.viewWidth;
         if(halfPage == 1) {
            pageHeight >>= 1;
            pageWidth >>= 1;
         }
      }

      // UP and KEY_NUM2 page up, DOWN and KEY_NUM8 down, LEFT and KEY_NUM4 left, RIGHT and KEY_NUM6 right.
      if(action != Canvas.UP && action != Canvas.DOWN && action != Canvas.KEY_NUM2 && action != Canvas.KEY_NUM8) {
         if(action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6) {
            // Horizontal paging moves by the view width less one wide character, keeping a strip
            // of overlap.
            int dx = (pageWidth - Bytes.charWidth(this.screen.fontSize, '\u56fd')) * (action != Canvas.LEFT && action != Canvas.KEY_NUM4 ? 1 : -1);
            shiftViewport(item, dx, 0);
         }
      } else {
         // Vertical paging keeps one line plus topInset + 1 pixels of overlap. Example: view 300,
         // font 16 and topInset 0 move by 283 pixels.
         int dy = (pageHeight - (Bytes.fontHeight(this.screen.fontSize) + item.topInset + 1)) * (action != Canvas.UP && action != Canvas.KEY_NUM2 ? 1 : -1);
         shiftViewport(item, 0, dy);
      }

      // If the page names a focus target and it is visible at the new target scroll, it becomes
      // the selection, and on scrollable pages the cursor jumps to it.
      if(item.focusTarget != -1 && item.targetY != -1 && this.isOnScreen(item, item.focusTarget, item.targetY)) {
         item.selected = item.focusTarget;
         if(item.isScrollable()) {
            item.posX = Math.abs(item.xs[item.selected]);
            item.posY = Math.abs(item.ys[item.selected]);
            item.nextIcon = 101;
         }
      }

      // already at the top or bottom: select the first or last focusable entry
      if(oldScrollY == item.targetY) {
         // Menus measure the visible height from the screen; other pages use their view height.
         int viewHeight = item.layout != 1023 ? item.viewHeight : Game.screenHeight - (Game.rightBarWidth - Game.leftBarWidth);
         if(oldScrollY == 0 || oldScrollY == item.contentHeight - viewHeight) {
            // Only Canvas.UP and Canvas.DOWN select the first or last focusable entry here; keypad
            // paging leaves the selection alone.
            if(action == Canvas.UP) {
               for(int i = 0; i < item.count; ++i) {
                  if(Bytes.isFocusable(item.kinds[i], item.subKinds[i]) && item.widths[i] != 0) {
                     item.hoverElement = item.selected = (short)i;
                     return;
                  }
               }
               return;
            }

            if(action == Canvas.DOWN) {
               for(int i = item.count - 1; i >= 0; --i) {
                  if(Bytes.isFocusable(item.kinds[i], item.subKinds[i]) && item.widths[i] != 0) {
                     item.hoverElement = item.selected = (short)i;
                     return;
                  }
               }
            }
         }
      }
   }

   private void scrollIntoView(ArrayUtil item) {
      // Content that fits the view needs no jump.
      if(item.contentHeight <= item.viewHeight) {
         return;
      }
      // jump to the opposite end of the content
      if(item.viewY >= item.contentHeight - item.viewHeight >> 1) {
         this.scrollVertically(item, 0);
         return;
      }
      this.alignToOffset(item, item.contentHeight);
   }

   public final void alignToOffset(ArrayUtil item, int offset) {
      // Puts offset at the bottom edge of the view, allowing for the page's top offset.
      this.scrollVertically(item, offset - item.viewHeight + item.offsetY);
   }

   public final void scrollVertically(ArrayUtil item, int targetOffset) {
      // Sets the target by the difference between targetOffset and the current viewY.
      int delta = targetOffset - item.viewY;
      shiftViewport(item, 0, delta);
   }

   private void nudgeY(ArrayUtil item, int delta) {
      shiftViewport(item, 0, delta);
   }

   private void nudgeX(ArrayUtil item, int delta) {
      shiftViewport(item, delta, 0);
   }

   /**
    * Changes only targetX and targetY; paintLayer moves the view toward them. The target is
    * clamped to the end first and then to 0, so content shorter than the view rests at 0. Example:
    * content 500, view 300, target 150 plus 100 is clamped to 200.
    */
   private static void shiftViewport(ArrayUtil item, int dx, int dy) {
      boolean fullscreenMode = item.layout == 1023;
      int visibleSize;
      if(dx != 0) {
         item.targetX += dx;
         visibleSize = fullscreenMode ? Game.screenWidth : item.viewWidth;
         if(item.targetX > item.contentWidth - visibleSize) {
            item.targetX = item.contentWidth - visibleSize;
         }

         if(item.targetX < 0) {
            item.targetX = 0;
         }
      }

      if(dy != 0) {
         item.targetY += dy;
         // Menus (layout 1023) are clamped against the screen height minus the bar difference, not
         // their view height.
         visibleSize = fullscreenMode ? Game.screenHeight - (Game.rightBarWidth - Game.leftBarWidth) : item.viewHeight;
         if(item.targetY > item.contentHeight - visibleSize) {
            item.targetY = item.contentHeight - visibleSize;
         }

         if(item.targetY < 0) {
            item.targetY = 0;
         }
      }

   }

   /**
    * Returns {first line, last line, first element, last element} covering the view. An exception
    * leaves the array as far as it was filled.
    */
   private final short[] computeVisibleRange(ArrayUtil item) {
      short[] range = null;

      try {
         range = new short[4];
         short count = item.count;
         short lineCount = item.lineCount;
         int from = 0;
         int to = lineCount;
         int top = item.viewY;
         int bottom = item.viewY + item.viewHeight;
         int first = -1;
         int last = -1;
         int scrollDelta = item.viewY - item.paintedTop;
         // narrow the search to the previous range, widened in the scroll direction
         if(item.firstVisibleLine != -1 && item.lastVisibleLine != -1) {
            int lineHeight = Bytes.fontHeight(this.screen.fontSize);
            int linesPerPage = item.viewHeight / (lineHeight + 2);
            if(scrollDelta > 0) {
               from = item.firstVisibleLine + (linesPerPage >> 1);
               to = item.lastVisibleLine + linesPerPage;
            } else if(scrollDelta < 0) {
               from = item.firstVisibleLine - linesPerPage;
               to = item.lastVisibleLine - (linesPerPage >> 1);
            } else if(scrollDelta == 0) {
               from = item.firstVisibleLine;
               to = item.lastVisibleLine;
            }

            if(from < 0) {
               from = 0;
            }

            if(to > lineCount - 1) {
               to = lineCount - 1;
            }
         }

         for(int i = from; i < to; ++i) {
            // first is the line whose span contains the view top.
            if(first == -1 && item.lineTops[i] <= top && item.lineTops[i + 1] >= top) {
               first = i;
            }

            if(i != lineCount - 1) {
               // last is the line after the one containing the view bottom, so a partly visible
               // line is included.
               if(last == -1 && item.lineTops[i] <= bottom && item.lineTops[i + 1] >= bottom) {
                  last = i + 1;
               }
            } else if(last == -1) {
               last = i;
            }

            if(first != -1 && last != -1) {
               break;
            }
         }

         // range holds first and last line, then the first and last entry index via lineStarts; a
         // negative slot falls back to 0 or count-1.
         range[0] = (short)(first < 0 ? 0 : first);
         range[1] = (short)(last < 0 ? lineCount - 1 : last);
         // Element indices come from the lines' start entries; a negative start falls back to 0,
         // and the last line runs to the last element.
         range[2] = item.lineStarts[range[0]] < 0 ? (short)0 : item.lineStarts[range[0]];
         range[3] = (short)(range[1] >= lineCount - 1 ? count - 1 : item.lineStarts[last]);
         range[3] = range[3] < 0 ? (short)(count - 1) : range[3];
         return range;
      } catch (Exception e) {
      }

      return range;
   }

   public final void paintScrollbars(CanvasPainter canvasPainter) {
      ArrayUtil current = this.getCurrentItem();
      ArrayUtil item = resolveItem(this.getCurrentItem());
      if(current != null && item != null) {
         boolean nested = current != item;
         int startY = current.offsetY;
         if(nested) {
            startY += item.offsetY;
         }

         // The track colour is theme colour 18 in the dark theme, otherwise the page background or
         // the global background when the page has none.
         int color = Game.darkTheme ? this.screen.themeColors[18] : -1140850689 == item.backgroundColor ? Game.pageBackground : item.backgroundColor;
         short viewHeight = item.viewHeight;
         // vertical bar along the right edge
         if(!Bytes.hasFlag(item.styleFlags, 8)) {
            int contentHeight = item.contentHeight < viewHeight && item.isScrollable() ? viewHeight : item.contentHeight;
            // The returned thumb length is kept for handleDrag.
            this.verticalThumbLength = drawScrollbar(canvasPainter, Game.screenWidth - Game.clientType, startY, Game.clientType, viewHeight, contentHeight, viewHeight, item.viewY, this.screen, color, 0);
         }

         // horizontal bar along the bottom edge
         int barY = startY + item.frameHeight - Game.clientType;
         // The horizontal bar is drawn only when content is wider than the view.
         if(item.contentWidth > item.viewWidth) {
            this.horizontalThumbLength = drawScrollbar(canvasPainter, 0, barY, item.viewWidth, Game.clientType, item.contentWidth, item.viewWidth, item.viewX, this.screen, color, 1);
         }
      }
   }

   private static int drawScrollbar(CanvasPainter paint, int x, int y, int width, int height, int totalHeight, int viewportHeight, int scrollY, Game canvas, int background, int mode) {
      int barHeight = 0;
      if(width > 0 && totalHeight >= viewportHeight) {
         // The thumb is the view's share of the track, at least 10 pixels. Example: track 300,
         // total 1200, view 300 give 75; viewY 450 puts the thumb at 450 * 225 / 900 = 112.
         barHeight = Math.max(10, viewportHeight * (mode == 0 ? height : width) / totalHeight);
         // Equal total and view sizes would divide by zero, so the range is then 1.
         int scrollRange = totalHeight - viewportHeight == 0 ? 1 : totalHeight - viewportHeight;
         int thumbY = scrollY * ((mode == 0 ? height : width) - barHeight) / scrollRange;
         int thumbX = x;
         int thumbYPos = y;
         int thumbWidth = 0;
         int thumbHeight = 0;
         if(mode == 0) {
            thumbYPos = y + thumbY;
            thumbWidth = width;
            thumbHeight = barHeight;
         } else if(mode == 1) {
            thumbX = x + thumbY;
            thumbWidth = barHeight;
            thumbHeight = height;
         }

         paint.pushState();
         int[] thumbStripes = new int[]{canvas.themeColors[82], canvas.themeColors[83], canvas.themeColors[84]};
         paint.pushState();
         paint.setColor(background);
         // The horizontal track extends by clientType pixels to cover the corner under the
         // vertical bar.
         paint.graphics.fillRect(x, y, width + (mode == 1 ? Game.clientType : (byte)0), height);
         paint.setColor(canvas.themeColors[13]);
         paint.graphics.fillRect(thumbX, thumbYPos, thumbWidth, thumbHeight);
         paint.setColor(canvas.themeColors[14]);
         paint.graphics.fillRect(thumbX, thumbYPos + 1, thumbWidth, thumbHeight - 2);
         paint.graphics.fillRect(thumbX + 1, thumbYPos, thumbWidth - 2, thumbHeight);
         // Thumbs wider than 4 pixels get the three stripe colours as segments; narrower ones get
         // two lines.
         if(thumbWidth > 4) {
            paint.drawSegments(thumbStripes, thumbX + 1, thumbYPos + 1, thumbWidth - 2, thumbHeight - 2, false, mode == 0 ? -1 : 1);
         } else {
            for(int s = 1; s <= 2; ++s) {
               paint.setColor(thumbStripes[s - 1]);
               if(mode == 0) {
                  paint.graphics.drawLine(thumbX + s, thumbYPos + 1, thumbX + s, thumbYPos + thumbHeight - 2);
               } else if(mode == 1) {
                  paint.graphics.drawLine(thumbX + 1, thumbYPos + s, thumbX + thumbWidth - 2, thumbYPos + 1);
               }
            }
         }

         paint.popState();
      } else {
         paint.setColor(background);
         paint.graphics.fillRect(x, y, width, height);
      }

      return barHeight;
   }

   public final void drawHeader(CanvasPainter canvasPainter) {
      ArrayUtil shown = resolveItem(this.getCurrentItem());
      int headerBottomY = Game.headerBounds[1];
      int headerTopY = Game.headerBounds[0];
      // Drawn only for a shown page when the panel layout exists (scrollPanelBodyTop not 0).
      if(shown != null && Game.scrollPanelBodyTop != 0) {
         int margin;
         // The left margin is 4 pixels plus the width of one fixed character in the screen font.
         int xPos = margin = 4 + Bytes.charWidth(this.screen.fontSize, '\u987e');
         int rowHeight = headerBottomY - headerTopY;
         // A page image is drawn first, vertically centred, and the title starts one pixel after
         // it.
         if(shown.image != null) {
            int imageWidth = shown.image.getWidth();
            int imageHeight = shown.image.getHeight();
            int imageYOffset = imageHeight >= rowHeight ? 0 : rowHeight - imageHeight >> 1;
            canvasPainter.pushClip();
            canvasPainter.graphics.setClip(margin, headerTopY - 2, imageWidth + 1, rowHeight);
            canvasPainter.graphics.drawImage(shown.image, margin, headerTopY + imageYOffset, Graphics.TOP | Graphics.LEFT);
            canvasPainter.popClip();
            xPos = margin + (imageWidth + 1);
         }

         int textWidth = Game.screenWidth - margin - xPos;
         int clipWidth = Game.screenWidth - xPos;
         String leftButtonLabel;
         // On non-touch devices with soft key labels, the left soft label sits at the right end of
         // the header and the title area shrinks by its width.
         if(Game.softKeyLabels && !Game.isTouch() && (leftButtonLabel = this.labelFor(1)) != null) {
            int labelWidth = Bytes.stringWidth(Bytes.fontIndex(canvasPainter.getFont()), leftButtonLabel) + 4;
            canvasPainter.pushState();
            canvasPainter.setFontIndex(this.screen.fontSize);
            canvasPainter.setColor(this.screen.themeColors[7]);
            canvasPainter.drawAlignedOpt(leftButtonLabel, Game.screenWidth - labelWidth + 2, headerTopY + 2, textWidth, rowHeight - 4, 1, 2, false);
            canvasPainter.popState();
            textWidth -= labelWidth;
            clipWidth -= labelWidth;
         }

         canvasPainter.pushClip();
         canvasPainter.graphics.setClip(xPos, headerTopY - 2, clipWidth, rowHeight);
         String title;
         // An empty title shows the screen's placeholder text; long titles are cut with "....".
         if(Bytes.isEmpty(title = shown.getTitle())) {
            title = this.screen.emptyText;
         }

         canvasPainter.pushState();
         canvasPainter.setColor(this.screen.themeColors[6]);
         canvasPainter.setFont(Bytes.getFont(this.screen.fontSize));
         canvasPainter.drawAlignedOpt(Bytes.fitText(title, textWidth, this.screen.fontSize, "...."), xPos, headerTopY + 2, textWidth, rowHeight - 4, 1, 2, false);
         canvasPainter.popState();
         canvasPainter.popClip();
      }

   }

   public final void drawOverlay(CanvasPainter canvasPainter) {
      Dialog view;
      if((view = this.getView()) == null) {
         return;
      }
      // Painted only while the view dialog is open, clipped to the header and panel body.
      if(view.state != 1) {
         return;
      }
      canvasPainter.graphics.setClip(0, 0, Game.screenWidth, Game.scrollPanelBodyHeight + Game.scrollPanelBodyTop);
      canvasPainter.pushState();
      canvasPainter.setFont(Bytes.getFont(this.screen.fontSize));
      view.paint(canvasPainter);
      canvasPainter.popState();
   }

   private final void drawCell(CanvasPainter painter, ArrayUtil item, int cellIndex, int options) {
      painter.pushState();

      try {
         int cellOffset = item.dataOffsets[cellIndex];
         // Kind 4 records carry four more bytes in front. Then come the image reference and a
         // string record whose first slot is the alternative text.
         if(item.kinds[cellIndex] == 4) {
            cellOffset += 4;
         }

         int imageRef = Bytes.readInt(item.data, cellOffset);
         cellOffset += 4;
         short imageCacheKey = item.imageIndices[imageRef];
         int cellX = item.xs[cellIndex];
         int cellY = item.ys[cellIndex];
         int cellW = item.widths[cellIndex];
         int cellH = item.heights[cellIndex];
         String cellText = null;
         Object cellTextParts = Bytes.readString(item.data, cellOffset);
         cellText = (String)((Object[])cellTextParts)[0];
         ((Integer)(((Object[])cellTextParts))[1]).intValue();
         // A kind 6 cell with subKind -1 in page mode 0 draws nothing unless an image is
         // available.
         boolean isEditCell = item.kinds[cellIndex] == 6 && item.subKinds[cellIndex] == -1 && item.mode == 0;
         Image cellImage = null;
         boolean isImage = false;
         // The image is used only while the cell still has its laid-out base size.
         if(imageCacheKey >= 0 && item.images != null && imageCacheKey < item.images.size() && item.widths[cellIndex] == item.baseWidths[cellIndex] && item.heights[cellIndex] == item.baseHeights[cellIndex]) {
            try {
               String imageName = (String)item.imageNames.elementAt(imageRef);
               // 0 loads the image now, 1 requests it in the background, 2 skips loading
               short loadMode = 2;
               if(Bytes.hasFlag(options, 2)) {
                  if(!Game.isBusy() && Bytes.activeConnection != -1) {
                     loadMode = 1;
                  } else {
                     loadMode = 0;
                  }
               }

               // An image without a name gets a key made from the page's string form and its cache
               // index.
               if(Bytes.isEmpty(imageName)) {
                  imageName = Bytes.concat(item.toString(), String.valueOf(imageCacheKey));
               }

               Long imageKey = Bytes.toKey(imageName);
               // The shared image cache is tried first, then the page's own image list.
               if((cellImage = Game.getImage(imageKey)) == null) {
                  cellImage = (Image)item.images.elementAt(imageCacheKey);
               }

               // Loading starts only when the page's generation is current. With imageMode 2 only
               // immediate loads are allowed, and background requests are posted to the screen.
               if(loadMode != 2 && item.generation == item.shownGeneration && (this.screen.imageMode != 2 || loadMode == 0) && cellImage == null) {
                  if(item.imageSources.elementAt(imageCacheKey) == null) {
                     cellImage = null;
                  } else if(loadMode == 0) {
                     cellImage = item.createImage(imageCacheKey, cellIndex);
                  } else {
                     this.screen.postEvent(item, imageKey, cellIndex, imageCacheKey);
                  }
               }

               // Records whether the image has a source, which decides between a grey placeholder
               // and an alt-text box below.
               isImage = item.imageSources.elementAt(imageCacheKey) != null;
            } catch (Exception e) {
               ;
            }
         }

         if(cellImage != null && cellImage != Bytes.emptyImage && cellW > 0 && cellH > 0) {
            if(Bytes.isTiled(item)) {
               int tileW = cellW;
               int tileH = cellH;
               int tileX = cellX;
               int tileY = cellY;
               int imgWidth = cellImage.getWidth();
               int imgHeight = cellImage.getHeight();
               int clipX = painter.getClipX();
               int clipY = painter.getClipY();
               int clipWidth = painter.getClipWidth();
               int clipHeight = painter.getClipHeight();
               int clipArea = clipWidth * clipHeight;
               int dSize = imgWidth * imgHeight;
               // Very small tiles are first repeated into a larger buffer to cut the number of draw calls
               if(clipArea / dSize > 500 && dSize < 625) {
                  int tiledWidth = imgWidth;
                  int tiledHeight = imgHeight;
                  // The small tile is repeated four times along the axis where the clip holds more
                  // copies. Example: an 8 by 8 tile in a 240 by 200 clip (30 > 25 copies across)
                  // becomes 32 by 8.
                  if(clipWidth / imgWidth > clipHeight / imgHeight) {
                     tiledWidth = imgWidth << 2;
                  } else {
                     tiledHeight = imgHeight << 2;
                  }

                  try {
                     Image tiledImage = Image.createImage(tiledWidth, tiledHeight);
                     Graphics graphics = tiledImage.getGraphics();

                     for(int x = 0; x < tiledWidth; x += imgWidth) {
                        for(int y = 0; y < tiledHeight; y += imgHeight) {
                           graphics.drawImage(cellImage, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                     }

                     cellImage = tiledImage;
                     imgWidth = tiledWidth;
                     imgHeight = tiledHeight;
                  } catch (Throwable e) {
                     ;
                  }
               }

               // Only copies that meet the clip are drawn.
               if(imgWidth < tileW || imgHeight < tileH) {
                  for(int y = tileY; y < tileY + tileH; y += imgHeight) {
                     for(int x = tileX; x < tileX + tileW; x += imgWidth) {
                        if(Bytes.intersects(clipX, clipY, clipWidth, clipHeight, x, y, imgWidth, imgHeight)) {
                           painter.drawImage(cellImage, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                     }
                  }
               } else {
                  painter.drawImage(cellImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
               }
            } else {
               painter.drawImage(cellImage, cellX, cellY, Graphics.TOP | Graphics.LEFT);
            }

            // A hint string is overlaid only on the selected cell of a mode 1 item, when the cell
            // is wider than the screen minus the margin, item flag 8 is clear and this is a main
            // window (windowKind 0).
            if(cellW > Game.screenWidth - (PageBuilder.marginX << 1) && !Bytes.hasFlag(item.flags, 8) && item.mode == 1 && cellIndex == item.selected && this.windowKind == 0) {
               painter.pushClip();
               painter.clipTo(cellX, cellY, cellW, cellH);
               String hint = WebClient.pageTexts[95];
               painter.setColor(this.screen.themeColors[10]);
               Bytes.prepareFonts();
               painter.fillRect(cellX + 3, cellY + 3, Bytes.stringWidth(0, hint) + 2, Bytes.fontHeight(0) + 4, true);
               painter.setColor(16777215);
               painter.setFontIndex(0);
               painter.drawText(hint, cellX + 4, cellY + 4);
               painter.popClip();
            }
         } else if((!isEditCell || cellImage != null && cellImage != Bytes.emptyImage) && cellW > 0 && cellH > 0) {
            int boxColor = this.screen.themeColors[74];
            int txtColor = this.screen.themeColors[75];
            String tileText = cellText;
            if(Bytes.isEmpty(cellText)) {
               tileText = WebClient.pageTexts[22];
            }

            Image icon;
            if(isImage) {
               painter.setColor(14474460);
               painter.fillRect(cellX, cellY, cellW, cellH, true);
            } else {
               painter.setColor(boxColor);
               painter.drawBox(cellX, cellY, cellW, cellH);
               painter.setColor(txtColor);
               painter.setFontIndex(0);
               // The icon is shown only when the text leaves it at least 16 pixels, or when there
               // is no text.
               if(Bytes.isEmpty(tileText) || cellW > Bytes.stringWidth(this.screen.fontSize, tileText) + 16) {
                  short iconId = 32;
                  if(this.isInteractive() && this.loader != null) {
                     // Icon 31 marks the cell whose item is the loader's active item; every other
                     // cell uses 32.
                     if(this.loader.activeItem == resolveItem(this.getCurrentItem())) {
                        iconId = 31;
                     } else {
                        iconId = 32;
                     }
                  }

                  icon = this.screen.getListIcon(iconId);
               } else {
                  icon = null;
               }

               if(icon != null) {
                  painter.pushClip();
                  painter.clipTo(cellX, cellY, cellW - 2, cellH - 2);
                  ++cellX;
                  ++cellY;
                  painter.drawImage(icon, cellX, cellY, Graphics.TOP | Graphics.LEFT);
                  painter.popClip();
                  // The text starts after the icon.
                  cellX += icon.getWidth();
                  cellW -= icon.getWidth() + 1;
               }

               painter.drawAligned(tileText, cellX + 1, cellY, cellW - 3, cellH - 2, 1, 1);
            }
         }
      } catch (Exception e) {
         ;
      } finally {
         painter.popState();
      }

   }

   private final void drawTab(int tabIdx, Row tabItem, ArrayUtil tabBarItem, CanvasPainter painter) {
      if(tabIdx != -1 && tabItem != null && tabItem != null && tabBarItem != null && painter != null) {
         painter.pushState();

         try {
            int[] bounds = new int[4];
            computeBounds(tabBarItem, tabIdx, bounds);
            int iconBoxX = bounds[0];
            int iconBoxY = bounds[1];
            int iconBoxW = bounds[2];
            int iconBoxH = bounds[3];
            byte padding = 4;
            int iconSize = iconBoxW - 2 * padding;
            int iconSizeH = iconBoxH - 2 * padding;
            int buttonX = iconBoxX + padding;
            int buttonY = iconBoxY + (iconBoxH + 2) / 2 - 1 - iconSizeH / 2;
            boolean selected = tabBarItem.selected == tabIdx;
            Image tabIcon = null;
            String tabName = Bytes.toText(tabItem.name);
            String tabText = Bytes.toText(tabItem.initialText);
            // The tab's row name picks its icon: "ext:uip" gets list icon 13, "keyword" the search
            // engine icon when one is set, else icon 11. Other tabs have none.
            if(tabName.equals("ext:uip")) {
               tabIcon = this.screen.getListIcon(13);
            } else if(tabName.equals("keyword")) {
               Image customIcon;
               if((customIcon = this.screen.getSearchEngineIcon()) != null && this.screen.searchEngineIndex != -1) {
                  tabIcon = customIcon;
               } else {
                  tabIcon = this.screen.getListIcon(11);
               }
            }

            // The "keyword" tab's button sits 2 pixels lower and the others 2 pixels higher.
            if(tabName.equals("keyword")) {
               buttonY += 2;
            } else {
               buttonY -= 2;
            }

            int[] fillColors = null;
            int[] topColors = null;
            int[] bottomColors = null;
            int[] textColors = null;
            switch(Config.theme) {
            case 0:
               if(tabName.equals("keyword")) {
                  fillColors = new int[]{11119017, 10921638, 10592673, 10395294, 10132122, 9868950, 9408399, 9145227, 8750469, 8487297};
                  topColors = new int[]{13355980, 12040119};
               } else {
                  fillColors = new int[]{8224125, 7895160, 7500402, 7303023, 6974058, 6776679, 6513507, 6381921, 6316128, 6250335};
                  bottomColors = new int[]{5066061, 4276288};
               }

               textColors = new int[]{9605778, 16777215};
               break;
            case 1:
               if(tabName.equals("keyword")) {
                  fillColors = new int[]{1645085};
                  topColors = new int[]{2369068, 1645085};
               } else {
                  fillColors = new int[]{1645085};
                  bottomColors = new int[]{723984};
               }

               textColors = new int[]{3554628, 723984};
            }

            painter.drawBars(fillColors, iconBoxX, iconBoxY, iconBoxW, iconBoxH, true);
            int j;
            // Theme themes differ: the "keyword" tab gets edge lines at the top and other tabs at
            // the bottom.
            if(tabName.equals("keyword")) {
               for(j = 0; j < topColors.length; ++j) {
                  painter.setColor(topColors[j]);
                  painter.drawLine(iconBoxX, iconBoxY + j, iconBoxX + iconBoxW - 1, iconBoxY + j, true);
               }
            } else {
               for(j = 0; j < bottomColors.length; ++j) {
                  painter.setColor(bottomColors[j]);
                  painter.drawLine(iconBoxX, iconBoxY + iconBoxH - bottomColors.length + j, iconBoxX + iconBoxW - 1, iconBoxY + iconBoxH - bottomColors.length + j, true);
               }
            }

            // drawIconBox returns where the text may start, after the icon.
            int textX = drawIconBox(painter, tabIcon, buttonX, buttonY, iconSize, iconSizeH + 1, textColors[1]);
            // The selected tab gets the cursor frame in style 1, with two corner cells blanked.
            if(selected) {
               drawFrame(painter, buttonX, buttonY, iconSize, iconSizeH + 1, tabBarItem.kinds[tabIdx], tabBarItem.subKinds[tabIdx], 1);
            }

            String tabTextStr = tabText;
            // The tab text is cut to the box width minus 10 pixels, with ".." appended.
            int fitLength = Bytes.fitLength(tabText, iconBoxW - 10, tabBarItem.font);
            if(fitLength != tabTextStr.length()) {
               tabTextStr = tabTextStr.substring(0, fitLength);
               tabTextStr = Bytes.concat(tabTextStr, "..");
            }

            painter.setColor(textColors[0]);
            painter.setFontIndex(tabBarItem.font);
            painter.drawAligned(tabTextStr, textX, buttonY, iconSize - (textX - iconBoxX), iconSizeH + 1, 1, 2);
         } catch (Exception e) {
            ;
         } finally {
            painter.popState();
         }
      }

   }

   private static int drawIconBox(CanvasPainter painter, Image image, int x, int y, int w, int h, int bgColor) {
      painter.pushState();
      int[] bevelColors = null;
      // Theme 0 or 1 picks the bevel colours; with any other theme none are set.
      switch(Config.theme) {
      case 0:
         bevelColors = new int[]{5460819, 11645361, 13421772};
         break;
      case 1:
         bevelColors = new int[]{2105896, 1645085, 723984};
      }

      painter.setColor(bgColor);
      painter.fillRect(x + 1, y + 2, w - 2, h - 4, true);
      int imageX = x;

      try {
         if(image != null) {
            painter.pushClip();
            painter.clipTo(x, y, w, h);
            painter.drawImage(image, x + 5, y + (h - image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            // Returns x + image width + 10 with an image and x + 5 without. Example: x 20 and a
            // 16-pixel icon give 46.
            imageX += image.getWidth() + 5;
            image.getWidth();
            painter.popClip();
         }
      } catch (Exception e) {
         ;
      }

      painter.drawBevel(x, y, w, h, bevelColors);
      painter.popState();
      return imageX + 5;
   }

   private final void drawTextBox(CanvasPainter painter, ArrayUtil item, String str, int cellIndex) {
      painter.pushState();
      int x = item.xs[cellIndex];
      int y = item.ys[cellIndex];
      int w = item.widths[cellIndex];
      int h = item.heights[cellIndex];
      int bottom = item.ys[cellIndex] + item.heights[cellIndex];
      painter.pushClip();
      painter.clipTo(x, y, w, h);
      painter.setColor(this.screen.themeColors[44]);
      painter.fillRect(x + 1, y + 1, w - 2, h - 2, true);
      int bottomY;
      String splitText;
      // Word-wraps the text from 2 pixels below the top, one line per pass, until the text runs
      // out or the lines pass the bottom; the clip cuts the last one.
      if(Bytes.isNotEmpty(str)) {
         painter.setColor(this.screen.themeColors[43]);
         bottomY = y + 2;
         splitText = str;
         int lineHeight = Bytes.fontHeight(item.font);

         while(bottomY <= bottom) {
            int splitPoint = Bytes.fitLengthWrapped(splitText, w - 5, null, item.font, true);
            String line = splitText.substring(0, splitPoint);
            painter.setFontIndex(item.font);
            painter.drawAlignedImpl(line, x + 5, bottomY, w - 5, lineHeight, 1, 2, true, 1);
            if(splitPoint == splitText.length()) {
               break;
            }

            bottomY += lineHeight;
            splitText = splitText.substring(splitPoint, splitText.length());
         }
      }

      painter.setColor(this.screen.themeColors[40]);
      painter.drawFrame(x, y, w, h, 0, true);
      painter.popClip();
      painter.popState();
   }

   private final void drawColumnHeader(CanvasPainter painter, ArrayUtil item, Row itemData, int cellIndex) {
      painter.pushState();

      try {
         int left = item.xs[cellIndex];
         int y = item.ys[cellIndex];
         int w = item.widths[cellIndex];
         int h = item.heights[cellIndex];
         String headerText = itemData.text;
         String buttonText = WebClient.pageTexts[51];
         short extraWidth = 4;
         // The button at the right is as wide as its fixed caption plus 4 pixels; the divider sits
         // one pixel to its left.
         int textW = Bytes.stringWidth(item.font, buttonText) + extraWidth;
         int x = left + w - textW;
         int dividerX = x - 1;
         int[] colors;
         if(Game.darkTheme) {
            colors = new int[]{2171691, 3487552, 5001050, 4935257, 4803929, 4738136, 3487809, 6185321};
         } else {
            colors = new int[]{16777215, 9869722, 15592941, 15198183, 14408667, 14606046, 16777215, 5855577};
         }

         painter.setColor(colors[0]);
         painter.fillRect(left + 1, y + 1, w - 2, h - 2, true);
         painter.setColor(colors[1]);
         painter.drawBox(left, y, w, h);
         painter.drawLine(dividerX, y, dividerX, y + h - 1, true);
         if(headerText != null) {
            painter.setColor(this.screen.themeColors[43]);
            // The header text fills the space left of the divider.
            painter.drawAligned(headerText, left + 1, y, dividerX - left - 1, h, 1, 2);
         }

         painter.drawBars(new int[]{colors[2], colors[3], colors[4], colors[5]}, x, y + 1, textW - 2, h - 2, true);
         painter.setColor(colors[6]);
         painter.drawRect(x, y + 1, textW - 2, h - 3);
         painter.setColor(colors[7]);
         painter.drawAligned(buttonText, x, y, textW, h, 2, 2);
      } catch (Exception e) {
         ;
      } finally {
         painter.popState();
      }

   }

   private static void drawButton(CanvasPainter painter, ArrayUtil item, String str, int cellIndex, int options) {
      painter.pushState();
      int x = item.xs[cellIndex];
      int y = item.ys[cellIndex];
      int w = item.widths[cellIndex];
      int h = item.heights[cellIndex];
      int readPtr = item.dataOffsets[cellIndex];
      int customTextColor = -1;
      int customFillColor = -1;
      // Optional colours: a presence byte, then the text and fill colours, each behind its own flag byte
      if(item.data[readPtr++] == 1) {
         if(item.data[readPtr++] == 1) {
            customTextColor = Bytes.readInt(item.data, readPtr);
            readPtr += 4;
         }

         if(item.data[readPtr++] == 1) {
            customFillColor = Bytes.readInt(item.data, readPtr);
         }
      }

      int textColor;
      if(Game.darkTheme) {
         textColor = buttonColors[13];
      } else {
         textColor = customTextColor == -1?buttonColors[6]:customTextColor;
      }

      int[] colors;
      if(Game.darkTheme) {
         colors = new int[]{buttonColors[7], buttonColors[8], buttonColors[9], buttonColors[10]};
      } else if(customFillColor == -1) {
         colors = new int[]{buttonColors[0], buttonColors[1], buttonColors[2], buttonColors[3]};
      } else {
         colors = new int[]{customFillColor};
      }

      painter.drawBars(colors, x + 1, y + 1, w - 3, h - 2, true);
      painter.setColor(Game.darkTheme?buttonColors[11]:(customFillColor == -1?buttonColors[4]:customFillColor));
      painter.drawRect(x + 1, y + 1, w - 3, h - 3);
      painter.setColor(Game.darkTheme?buttonColors[12]:(customFillColor == -1?buttonColors[5]:customFillColor));
      painter.drawBox(x, y, w, h);
      boolean tiled = Bytes.isTiled(item);
      // Tiled items with options 9 draw the button without text.
      if(Bytes.isNotEmpty(str) && (!tiled || options != 9)) {
         painter.setColor(textColor);
         painter.drawAligned(str, x, y, w, h, 2, 2);
      }

      painter.popState();
   }

   private static void drawDropdown(CanvasPainter painter, ArrayUtil item, Row itemData, int cellIndex) {
      painter.pushState();
      int[] bgcolors;
      if(Game.darkTheme) {
         bgcolors = new int[]{2171691, 3487552, 5001050, 4935257, 4803929, 4738136, 3487809, 6185321, 5066844, 5399395};
      } else {
         bgcolors = new int[]{16777215, 9869722, 15592941, 15198183, 14408667, 14606046, 16777215, 4473924, 5855577, 16119285};
      }

      short x = item.xs[cellIndex];
      int y = item.ys[cellIndex];
      short w = item.widths[cellIndex];
      int h = item.heights[cellIndex];
      int right = x + w;
      int bottom = y + h;
      // The arrow control takes the rightmost 20 pixels of the field. The arrow is drawn as a V in
      // several lines.
      int ctrlX = right - 20;
      int ctrlY = y + 1;
      int ctrlW = 18;
      int ctrlH = h - 2;
      int arrowH = h - 3;
      int arrowCtrlCX = ctrlX + (right - ctrlX >> 1);
      int arrowCtrlCY = y + (bottom - y >> 1);
      int arrowCX = arrowCtrlCX - 1;
      int arrowCY = arrowCtrlCY + 3;
      painter.setColor(bgcolors[0]);
      painter.fillRect(x + 1, y + 1, w - 2, h - 2, true);
      painter.setColor(bgcolors[1]);
      painter.drawBox(x, y, w, h);
      painter.drawLine(ctrlX, y, ctrlX, y + h - 1, true);
      painter.drawBars(new int[]{bgcolors[2], bgcolors[3], bgcolors[4], bgcolors[5]}, ctrlX + 1, ctrlY, ctrlW, ctrlH, true);
      painter.setColor(bgcolors[6]);
      painter.drawRect(ctrlX + 1, ctrlY, ctrlW - 1, arrowH);
      painter.setColor(bgcolors[9]);
      int arrowSize = 4;
      painter.drawLine(arrowCX - arrowSize, arrowCY - arrowSize, arrowCX, arrowCY, true);
      painter.drawLine(arrowCX + 1 + arrowSize, arrowCY - arrowSize, arrowCX + 1, arrowCY, true);
      painter.setColor(bgcolors[7]);
      painter.drawLine(arrowCX - arrowSize, arrowCY - (arrowSize + 1), arrowCX, arrowCY - 1, true);
      painter.drawLine(arrowCX + 1 + arrowSize, arrowCY - (arrowSize + 1), arrowCX + 1, arrowCY - 1, true);
      painter.drawLine(arrowCX - (arrowSize - 1), arrowCY - (arrowSize + 1), arrowCX, arrowCY - 2, true);
      painter.drawLine(arrowCX + 1 + (arrowSize - 1), arrowCY - (arrowSize + 1), arrowCX + 1, arrowCY - 2, true);
      painter.drawLine(arrowCX - (arrowSize - 1), arrowCY - (arrowSize + 2), arrowCX, arrowCY - 3, true);
      painter.drawLine(arrowCX + 1 + (arrowSize - 1), arrowCY - (arrowSize + 2), arrowCX + 1, arrowCY - 3, true);
      String activeText = null;
      // The shown text is the option at selection[0], only when modes[0] is 0; it is cut to the
      // space left of the control with "..".
      if(itemData.modes[0] == 0 && itemData.selection[0] >= 0 && itemData.selection[0] < itemData.options.size()) {
         activeText = (String)((Object[])itemData.options.elementAt(itemData.selection[0]))[0];
      }

      if(activeText != null && activeText.length() > 0) {
         int textRoom = ctrlX - x - 10;
         int fitLength = Bytes.fitLength(activeText, textRoom, item.font);
         if(fitLength != activeText.length()) {
            activeText = activeText.substring(0, fitLength);
            activeText = Bytes.concat(activeText, "..");
         }

         painter.setColor(bgcolors[8]);
         painter.setFontIndex(item.font);
         painter.drawAligned(activeText, x + 5, y, ctrlX - x - 10, h, 1, 2);
      }

      painter.popState();
   }

/**
 * Routes key presses, pointer drags and soft commands to the open dialogs,
 * the installed handlers and the items of the current screen.
 */

	/** Handles a pointer drag to the given position. */
	public final void handleDrag(int px, int py) {
		if (menuState == 1) {
			// Scroll the page by the vertical drag distance.
			if (draggingContent) {
				boolean up = py - lastY < 0;
				int distance = Math.abs(py - lastY);
				shiftViewport(menuPage, 0, distance * (up ? 1 : -1));
			}
			lastX = px;
			lastY = py;
			requestRedraw(30);
			return;
		}

		// moved stays set once the pointer has gone more than 20 pixels, so a long press cannot
		// follow a drag.
		moved |=
			Math.abs(px - anchorX) > 20
				|| Math.abs(py - anchorY) > 20;
		ArrayUtil shown = resolveItem(getCurrentItem());

		if (draggingVertical) {
			int dy = py - lastY;
			if (dy == 0) {
				return;
			}
			if (shown.contentHeight <= shown.viewHeight) {
				return;
			}
			// Converts thumb movement to content movement over the remaining track. Example:
			// content 1200, view 300 and thumb 75 give travel 225, so a 15-pixel drag scrolls 60
			// pixels.
			int travel = shown.viewHeight - verticalThumbLength;
			int v = dy
				* (shown.contentHeight - shown.viewHeight)
				/ travel;
			shiftViewport(shown, 0, v);
		}
		else if (draggingHorizontal) {
			int dx = px - lastX;
			if (dx == 0) {
				return;
			}
			if (shown.contentWidth <= shown.viewWidth) {
				return;
			}
			int travel = shown.viewWidth - horizontalThumbLength;
			int v = dx
				* (shown.contentWidth - shown.viewWidth)
				/ travel;
			shiftViewport(shown, v, 0);
		}
		else if (draggingContent) {
			// A long horizontal swipe issues KEY_NUM7 or KEY_NUM9 once;
			// otherwise the content follows the pointer.
			int dy = lastY - py;
			int dx = lastX - px;
			int h = px - anchorX;
			int v = Math.abs(py - anchorY);
			// A swipe to the right sends KEY_NUM7 and to the left KEY_NUM9. processCommand turns
			// them into screen actions 12 and 11 when activation is allowed.
			byte cmd = (byte)((h > 0) ? Canvas.KEY_NUM7 : Canvas.KEY_NUM9);
			// A swipe needs horizontal travel over a quarter of the screen height with at most 40
			// pixels of vertical drift. Example: screen height 320 gives 80 pixels.
			if (Math.abs(h) > (Game.screenHeight >> 2)
				&& v <= 40
				&& swipeDone == 0) {
				dispatchCommand(cmd, 0);
				// Blocks both a second swipe command and any further content scrolling until
				// swipeDone is reset.
				swipeDone = 1;
				return;
			}
			if (swipeDone != 1) {
				// Content moves by the pointer's movement since the last event, the opposite of
				// the pointer delta, so it follows the finger.
				shiftViewport(shown, dx, dy);
			}
		}

		// Each handled drag event requests a repaint and moves the reference point forward.
		releaseLock();
		lastX = px;
		lastY = py;
	}

	/** Handles a pointer press on the vertical (axis 0) or horizontal (axis 1) scrollbar. */
	private void handleScrollThumb(int x, int y, byte axis) {
		// No scrollbar means no thumb to hit.
		if (Game.scrollbarThickness <= 0) {
			return;
		}
		ArrayUtil shown = resolveItem(getCurrentItem());
		if (axis == 0) {
			if (shown.contentHeight <= shown.viewHeight) {
				return;
			}
			short trackY = (short) shown.offsetY;
			short trackHeight = shown.viewHeight;
			int contentHeight = shown.contentHeight;
			// Same thumb geometry as drawScrollbar. Example: track 300, content 1200, viewY 450
			// and offsetY 40 give a thumb from y 152 to 227; presses at or above 152 page up, at
			// or below 227 page down.
			int thumbLength = trackHeight * trackHeight / contentHeight;
			if (thumbLength < 10) {
				thumbLength = 10;
			}
			int scrollY = shown.viewY;
			int thumbPos = scrollY * (trackHeight - thumbLength) / (contentHeight - trackHeight);
			// A press above the thumb pages up (KEY_NUM2), below it pages down (KEY_NUM8), and on the thumb
			// starts a drag.
			if (y <= trackY + thumbPos) {
				updateScrollPosition(0, Canvas.KEY_NUM2, shown);
				releaseLock();
			}
			else if (y >= trackY + thumbPos + thumbLength) {
				updateScrollPosition(0, Canvas.KEY_NUM8, shown);
				releaseLock();
			}
			else if (y >= trackY + thumbPos
				&& y < trackY + thumbPos + thumbLength) {
				draggingVertical = true;
			}
		}
		if (axis == 1) {
			if (shown.contentWidth <= shown.viewWidth) {
				return;
			}
			short trackX = (short) shown.offsetX;
			short trackWidth = shown.viewWidth;
			// As in the vertical case, the visible extent is the track (view) width.
			int thumbLength = trackWidth * trackWidth / shown.contentWidth;
			if (thumbLength < 10) {
				thumbLength = 10;
			}
			int scrollX = shown.viewX;
			int thumbPos = scrollX * (trackWidth - thumbLength) / (shown.contentWidth - trackWidth);
			// A press left of the thumb pages with KEY_NUM4, right of it with KEY_NUM6, otherwise the thumb
			// drag starts.
			if (x <= trackX + thumbPos) {
				updateScrollPosition(0, Canvas.KEY_NUM4, shown);
				releaseLock();
				return;
			}
			if (x >= trackX + thumbPos + thumbLength) {
				updateScrollPosition(0, Canvas.KEY_NUM6, shown);
				releaseLock();
				return;
			}
			// A press within the thumb starts dragging it, and handleDrag scales later movement.
			draggingHorizontal = true;
		}
	}

	/** Selects the item at the given pixel position, or activates it when it is already selected. */
	private final void selectItemAt(ArrayUtil item, int x, int y, boolean follow) {
		int[] idx = findHitItems(item, x, y);
		if (idx == null) {
			return;
		}
		int j = idx.length - 1;
		while (j >= 0) {
			int k = idx[j];
			// Hits are tried from the topmost down, skipping non-focusable ones.
			if (k == -1
				|| !Bytes.isFocusable(item.kinds[k], item.subKinds[k])) {
				j--;
				continue;
			}
			// The first tap on an element only selects it.
			if (item.selected != k) {
				item.selected = (short)k;
				return;
			}
			if (!follow) {
				// A tap on the already selected element sends command 8 (Canvas.FIRE), which
				// activates it. A long press (follow true) leaves it selected without activating.
				dispatchCommand(8, 0);
				return;
			}
			break;
		}
	}

	/** Returns the indices of the visible items under the given position, or null. */
	private final int[] findHitItems(ArrayUtil item, int x, int y) {
		int[] hits = null;
		// Positions below the content cannot hit anything.
		if (y > item.contentHeight) {
			return null;
		}
		// Only elements in the visible range are tested.
		short[] range = computeVisibleRange(item);
		int index = range[2];
		short last = range[3];
		Vector found = new Vector(4);
		for (; index <= last; index++) {
			int itemX = item.xs[index];
			int itemY = item.ys[index];
			int w = item.widths[index];
			int h = item.heights[index];
			if ((w == 0) || (h == 0)) {
				continue;
			}
			if ((w > 0) && (h > 0)) {
				if (Bytes.contains(x, y, itemX, itemY, w, h)) {
					found.addElement(new Integer(index));
					// Unless the page allows overlapping elements, the first hit ends the scan.
					if (!Bytes.allowsOverlap(item)) {
						break;
					}
				}
			}
			else {
				// Negative extents: a run spread over several lines,
				// tested band by band.
				int lineHeight = Bytes.fontHeight(item.font);
				int left = -itemX;
				int top = -itemY;
				int right = -w;
				int bottom = -h;
				int indent = 0;
				// A negative order holds the run's indent plus one. It is added to both the left
				// and right limits of the bands.
				if (item.order[index] < 0) {
					indent = -item.order[index];
					left += indent;
					right -= item.order[index];
				}
				// Tests the run's full block between its first and last lines, then the first-line
				// band from its start, then the last-line band up to its end.
				if ((y <= bottom + lineHeight) && (y >= top)) {
					if ((y >= top - lineHeight) && (y <= bottom) && (x > indent)) {
						found.addElement(new Integer(index));
					}
					else if ((y >= top) && (y <= top + lineHeight) && (x >= left)) {
						found.addElement(new Integer(index));
					}
					else if ((y >= bottom) && (y <= bottom + lineHeight)
						&& (x <= right) && (x > indent)) {
						found.addElement(new Integer(index));
					}
				}
			}
		}
		if (found.size() > 0) {
			hits = new int[found.size()];
			for (int i = 0; i < hits.length; i++) {
				hits[i] = ((Integer)found.elementAt(i)).intValue();
			}
		}
		found.removeAllElements();
		return hits;
	}

	/** Treats a pointer press on a soft command label as pressing that soft key. */
	private void pressSoftKeyAt(int x, int y) {
		// Positions inside the excluded edge band send nothing.
		if (y < Game.edgeBounds[0]
			&& y > Game.edgeBounds[1]) {
			return;
		}
		// The right half sends -7 (right bar) when the tap lies on the right label; the left half
		// sends -6 (left bar) when it lies on the left label.
		if (x > (Game.screenHeight >> 1)) {
			String barLabel =
				labelFor(-1);
			if (barLabel != null) {
				int labelWidth = Bytes.stringWidth(screen.fontSize, barLabel);
				if (x > Game.screenHeight - labelWidth - 2) {
					dispatchCommand(-7, 0);
				}
			}
			return;
		}
		String barLabel =
			labelFor(1);
		if (barLabel != null
			&& x < Bytes.stringWidth(screen.fontSize, barLabel)
				+ 2) {
			dispatchCommand(-6, 0);
		}
	}

	/** True in modes 1 and 3. */
	public final boolean isInteractive() {
		return mode == 1 || mode == 3;
	}

	/** True in mode 1. */
	private boolean isSingleMode() {
		return mode == 1;
	}

	// Events
	/** Dispatches a command without a repeat count. */
	public final void sendCommand(int command) {
		dispatchCommand(command, 0);
	}

	/** Dispatches a key command to the item, the installed handlers or the default processing. */
	public final void dispatchCommand(int command, int repeatCount) {
		// Left and right (and 4 and 6) switch tabs on a visible tabbed item when no panel or
		// dialog is open. In interactive mode the key is consumed without switching.
		ArrayUtil shown = resolveItem(getCurrentItem());
		if (shown.isEnabled()
			&& menuState != 1) {
			ArrayUtil current =
				getCurrentItem();
			Dialog view = getView();
			boolean handled = false;
			if ((current != null)
				&& current.isVisible()
				&& current.hasTabs()
				&& (current.items != null)
				&& ((contextPanel == null)
					|| (contextPanel.state != 1))
				&& ((view == null)
					|| (view.state != 1))) {
				if (((command == Canvas.LEFT)
					|| (command == Canvas.RIGHT)
					|| (command == Canvas.KEY_NUM4)
					|| (command == Canvas.KEY_NUM6))
					&& current.hasTabs()) {
					// Left and right move between the item's children.
					if (!isInteractive()) {
						cycleSelection(current,
							(command == Canvas.RIGHT)
								|| (command == Canvas.KEY_NUM6) ? 1 : -1);
						screen.refresh();
					}
					handled = true;
				}
			}
			if (handled) {
				return;
			}
		}
		// A Skin handler takes precedence over the item's own handler; inputState value 1 bypasses
		// both.
		if ((skin != null) && (inputState != 1)) {
			skin.onKey(command);
			return;
		}
		if ((shown != null) && shown.hasHandler() && (inputState != 1)) {
			((Skin) shown.handler).onKey(command);
			return;
		}
		processCommand(command, repeatCount);
	}

	/** Processes a command without a repeat count, bypassing the handlers. */
	public final void runCommand(int command) {
		processCommand(command, 0);
	}

	/** Default processing of a key command. */
	private void processCommand(int command, int repeatCount) {
		// While the menu is open the key acts on menuPage instead of the shown page.
		ArrayUtil item =
			((menuState == 1)
				? menuPage : getSelectedItem());
		Dialog view = getView();
		// The view dialog takes keys before the context panel, and both before the page.
		if ((view != null) && (view.state == 1)) {
			view.handleKey(command);
			return;
		}
		if ((contextPanel != null)
			&& (contextPanel.state == 1)) {
			contextPanel.handleKey(command);
			return;
		}
		// Only navigation and the soft keys are accepted in this state.
		if ((menuState == 1)
			&& (command != Canvas.UP)
			&& (command != Canvas.DOWN)
			&& (command != Canvas.LEFT)
			&& (command != Canvas.RIGHT)
			&& (command != -6)
			&& (command != -7)
			&& (command != Canvas.FIRE)
			&& (command != Canvas.KEY_NUM2)
			&& (command != Canvas.KEY_NUM4)
			&& (command != Canvas.KEY_NUM5)
			&& (command != Canvas.KEY_NUM6)
			&& (command != Canvas.KEY_NUM8)) {
			return;
		}
		// Any key that gets this far marks the screen dirty.
		Game.dirtyFlag = true;
		switch (command) {
			case -1021 :
				// Codes -1021 to -1001 map to screen actions. Most are gated by
				// canActivateCurrent: a main window, not interactive, no menu, and a page that is
				// not loading.
				if (canActivateCurrent()) {
					screen.handleAction((byte)62);
					return;
				}
				break;
			case -1020 :
				if (canActivateCurrent()) {
					screen.handleAction((byte)61);
					screen.refresh();
					return;
				}
				break;
			case -1019 :
				screen.handleAction((byte)37);
				return;
			case -1018 :
				screen.handleAction((byte)53);
				return;
			case -1017 :
				screen.handleAction((byte)45);
				return;
			case -1016 :
				screen.handleAction((byte)34);
				return;
			case -1015 :
				screen.handleAction((byte)33);
				return;
			case -1014 :
				// Acts only when the left bar is the back command or the handler's default action.
				if ((ownLeftBar != screen.backButton)
					&& ((skin == null)
						|| (ownLeftBar != skin.defaultAction))) {
					break;
				}
				handleCommand(ownLeftBar);
				return;
			case -1013 :
				screen.handleAction((byte)-100);
				return;
			case -1012 :
				if (canActivateCurrent()) {
					screen.openMenu();
					return;
				}
				break;
			case -1011 :
				if (canActivateCurrent()) {
					screen.saveState();
					return;
				}
				break;
			case -1010 :
				scrollIntoView(item);
				screen.refresh();
				return;
			case -1009 :
				if (canActivateCurrent()) {
					screen.handleAction((byte)30);
					return;
				}
				break;
			case -1008 :
				if (canActivateCurrent()) {
					screen.handleAction((byte)44);
					return;
				}
				break;
			case -1007 :
				screen.handleAction((byte)24);
				return;
			case -1006 :
				if (canActivateCurrent()) {
					screen.handleAction((byte)5);
					return;
				}
				break;
			case -1005 :
				if (canActivateCurrent()) {
					screen.handleAction((byte)13);
					return;
				}
				break;
			case -1004 :
				screen.handleAction((byte)22);
				return;
			case -1003 :
				if (canActivateCurrent()) {
					screen.handleAction((byte)4);
					return;
				}
				break;
			case -1002 :
				if (canActivateCurrent()) {
					screen.handleAction((byte)28);
					return;
				}
				break;
			case -1001 :
				if (canActivateCurrent()) {
					screen.handleAction((byte)2);
					return;
				}
				break;
			case -11 :
				// -11 opens the screen's action 12 only on its second repeat while the right bar
				// is the home button.
				if ((getRightBar() == screen.homeButton)
					&& (repeatCount == 2)) {
					screen.handleAction((byte)12);
					return;
				}
				break;
			case -8 :
				screen.handleAction((byte)24);
				return;
			case -7 :
				handleCommand(getRightBar());
				return;
			case -6 :
				handleCommand(getLeftBar());
				return;
			case Canvas.UP :
			case Canvas.LEFT :
			case Canvas.RIGHT :
			case Canvas.DOWN :
				// Scrollable pages (outside the menu) move the free cursor.
				if (item.isScrollable()
					&& (menuState == 0)) {
					// Move the input cursor.
					byte stepResult =
						stepCursor(item,
							command, repeatCount);
					if ((stepResult == 1) || (stepResult == 2)) {
						releaseLock();
					}
					return;
				}
				// Up and down move focus, while left and right page up and down by a full view (or
				// half with repeat count 1).
				if ((command != Canvas.LEFT)
					&& (command != Canvas.RIGHT)) {
					snapToItem(item,
						(command != Canvas.UP)
							&& (command != Canvas.KEY_NUM2) ? 1 : -1,
						repeatCount);
				}
				else {
					updateScrollPosition(repeatCount,
						(command == Canvas.LEFT)
							? Canvas.UP : Canvas.DOWN, item);
				}
				releaseLock();
				return;
			case Canvas.FIRE :
			case Canvas.KEY_NUM5 :
				{
					short selected = item.selected;
					// FIRE acts only on a selection that is on screen; any other case does
					// nothing.
					if (isOnScreen(item, -1, -1)) {
						byte kind = item.kinds[selected];
						byte subKind =
							item.subKinds[selected];
						switch (kind) {
							case 4 :
								{
									Object[] link =
										currentFieldInfo(item);
									String url = (String)link[0];
									byte method = ((Byte)link[1]).byteValue();
									int cacheIndex = ((Integer)link[3]).intValue();
									// subKind 0 links have the value written into the colour slot
									// of every entry in their span; paintElement keeps that value
									// as is.
									if (subKind == 0) {
										setBlockValue(item, item.selected,
											13639824);
									}
									// A link record with a cache index submits the form instead of
									// following the URL.
									if (cacheIndex != -1) {
										screen.submitForm(null, item,
											method);
										return;
									}
									// A link without a URL opens the link panel; any other
									// link is opened.
									if ((url == null)
										|| Bytes.isBlank(url)) {
										screen.handleAction((byte)102);
										return;
									}
									screen.openUrlIn(this, url, null,
										method, link[2]);
									return;
								}
							case 12 :
								switch (subKind) {
									case -121 :
										screen.openFolderPicker();
										return;
									case -120 :
										handleSpecialLink(item);
										return;
									case 0 :
									case 1 :
									case 18 :
										openTextInput(item);
										return;
									case 2 :
										{
											int index =
												item.order[item.selected];
											Row row =
												(Row)item.rows
													.elementAt(index);
											if ((row == null) || row.disabled) {
												return;
											}
											// Subtype 2 flips its checked flag and submits the
											// form when the row asks for notification.
											row.checked = !row.checked;
											if (row.notify) {
												screen.submitForm(null,
													item,
													Bytes.formOf(item));
											}
											releaseLock();
											return;
										}
									case 3 :
										{
											int index =
												item.order[item.selected];
											Row row =
												(Row)item.rows
													.elementAt(index);
											if ((row == null) || row.disabled) {
												return;
											}
											// Subtype 3 only acts when unchecked: it is checked
											// and every other row of the same group and matching
											// name is cleared.
											if (!row.checked) {
												row.checked = true;
												// Clear the other members of the same group.
												int size = item.rows.size();
												for (int i = 0; i < size; i++) {
													Row member =
														(Row)item.rows
															.elementAt(i);
													if ((member.type == 12)
														&& (member.subtype == 3)
														&& (i != index)
														&& (member.group == row.group)
														&& Bytes.matchesValue(row.name,
															member.name)) {
														member.checked = false;
													}
												}
												if (row.notify) {
													screen.submitForm(null,
														item,
														Bytes.formOf(item));
												}
												releaseLock();
											}
											return;
										}
									case 4 :
									case 5 :
									case 8 :
									case 9 :
										handleFormItem(item);
										return;
									case 6 :
									case 61 :
									case 62 :
										screen.openFilePicker();
										return;
									case 14 :
										{
											int index =
												item.order[item.selected];
											Row row =
												(Row)item.rows
													.elementAt(index);
											screen.showChoicePage(row);
											return;
										}
									case 30 :
										screen.dispatchAction(
											(byte)99,
											(byte)-128,
											getSelectedItem());
										return;
									case 31 :
										{
											int index =
												item.order[item.selected];
											Object[] option =
												(Object[])((Row)item.rows
													.elementAt(index)).options.elementAt(0);
											// Subtype 31 flips the boolean in its first option,
											// which drawLabel shows.
											option[1] = new Boolean(!((Boolean)option[1])
												.booleanValue());
											releaseLock();
											return;
										}
									default :
										return;
								}
							case 13 :
								// Kind 13 runs the element's edit records and then leaves the
								// switch.
								applyDomEdits(item);
								break;
							case 44 :
								toggleElement(item);
								return;
							default :
								break;
						}
					}
					return;
				}
			case Canvas.KEY_POUND :
				screen.handleAction((byte)120);
				break;
			case Canvas.KEY_STAR :
				if (canActivateCurrent()) {
					screen.handleAction((byte)14);
					return;
				}
				break;
			case Canvas.KEY_NUM0 :
				if (canActivateCurrent()) {
					sendSelect();
					return;
				}
				break;
			case Canvas.KEY_NUM1 :
				screen.handleAction((byte)102);
				return;
			case Canvas.KEY_NUM2 :
			case Canvas.KEY_NUM4 :
			case Canvas.KEY_NUM6 :
			case Canvas.KEY_NUM8 :
				if (item.isScrollable()
					&& (menuState == 0)) {
					// Non-fixed scrollable pages page only vertically with 2 and 8; 4 and 6 do
					// nothing. Fixed pages page in all four directions.
					if (!item.isFixed()) {
						// Non-fixed items scroll only vertically here; KEY_NUM4 and KEY_NUM6 fall through to
						// the end of the switch.
						if ((command != Canvas.KEY_NUM2)
							&& (command != Canvas.KEY_NUM8)) {
							break;
						}
						updateScrollPosition(repeatCount,
							command, item);
						releaseLock();
						return;
					}
					updateScrollPosition(repeatCount,
						command, item);
					releaseLock();
					return;
				}
				// On other pages 2 and 8 move focus, and 4 and 6 page up and down.
				if ((command != Canvas.KEY_NUM4)
					&& (command != Canvas.KEY_NUM6)) {
					snapToItem(item,
						(command == Canvas.KEY_NUM2) ? -1 : 1,
						repeatCount);
				}
				else {
					updateScrollPosition(repeatCount,
						(command == Canvas.KEY_NUM4)
							? Canvas.UP : Canvas.DOWN, item);
				}
				releaseLock();
				return;
			case Canvas.KEY_NUM3 :
				screen.handleAction((byte)21);
				return;
			case Canvas.KEY_NUM7 :
				// 7 and 9 check the raw history entry rather than the tab page, so a loading tab
				// does not block them.
				if (canActivate(true)) {
					screen.handleAction((byte)12);
					return;
				}
				break;
			case Canvas.KEY_NUM9 :
				if (canActivate(true)) {
					screen.handleAction((byte)11);
					return;
				}
				break;
			default :
				break;
		}
	}

	/** Passes a soft command to the installed handlers or the default processing. */
	private void handleCommand(Handler cmd) {
		if (cmd == null) {
			return;
		}
		ArrayUtil shown = resolveItem(getCurrentItem());
		// Page mode and inputState value 1 send the command straight to default processing.
		if ((skin != null)
			&& (inputState != 1)
			&& (menuState != 1)) {
			skin.onAction(cmd);
			return;
		}
		if ((shown != null)
			&& shown.hasHandler()
			&& (inputState != 1)
			&& (menuState != 1)) {
			((Skin) shown.handler).onAction(cmd);
			return;
		}
		dispatchAction(cmd);
	}

	/** Default processing of a soft command. */
	public final void dispatchAction(Handler cmd) {
		Dialog view = getView();
		// Commands other than ok, cancel, apply and close are mapped to screen actions, and none
		// of them changes menuState.
		if ((cmd != screen.okButton)
			&& (cmd != screen.cancelButton)
			&& (cmd != screen.applyButton)
			&& (cmd != screen.closeButton)) {
			if ((view != null)
				&& (cmd == screen.backButton)) {
				view.open(this);
			}
			else if (cmd == screen.helpButton) {
				screen.handleAction((byte)12);
				// After help, the left bar becomes a back button.
				setBars(screen.backButton, null);
			}
			else if (cmd == screen.menuButton) {
				Game game = screen;
				screen.getSession().clear();
				game.refresh();
			}
			else if (cmd == screen.leftButton) {
				setMode(0);
			}
			else if (cmd == screen.rightButton) {
				screen.dispatchAction(
					(byte)99,
					(byte)-128,
					resolveItem(getCurrentItem()));
			}
			else if (cmd == screen.activateButton) {
				screen.dispatchAction(
					(byte)100,
					(byte)-128,
					resolveItem(getCurrentItem()));
				screen.showMessage(WebClient.settingsLabels[25]);
				Game game = screen;
				screen.getSession().clear();
				game.refresh();
			}
			else if (cmd == screen.selectButton) {
				cycleSelection(getCurrentItem(), 1);
			}
			else if (cmd == screen.exitButton) {
				screen.exitApp();
			}
			else if (cmd == screen.exitButton) {
				Game game = screen;
				screen.getSession().clear();
				game.refresh();
			}
			else if ((cmd.code != -1)
				&& (cmd.code != -128)) {
				screen.handleAction((byte)cmd.code);
			}
			requestRedraw(30);
			return;
		}
		// {ok}, {cancel}, {apply} & {close}.
		if (cmd == screen.okButton) {
			// Ok marks the prompt as answered (inputState 2) and sends the stored prompt to the
			// screen.
			inputState = 2;
			screen.dispatchAction(promptKind, promptSubKind,
				promptData);
		}
		else if ((cmd != screen.cancelButton)
			&& (cmd != screen.closeButton)) {
			if (cmd == screen.applyButton) {
				// Apply sends the stored apply kind, which beginInput reset to -1.
				inputState = 0;
				screen.dispatchAction(applyKind, applySubKind,
					null);
			}
		}
		else {
			inputState = 0;
		}
		// All four close the menu and forget the prompt; menuPage stays until the next showMenu.
		menuState = 0;
		promptKind = -1;
		promptSubKind = -1;
		promptData = null;
		requestRedraw(30);
	}

	/** Sends key 1 to the screen. */
	public final void sendSelect() {
		screen.handleAction((byte)1);
	}

	/** Moves the item's selected child one step forward or backward in the screen's cycle order. */
	private void cycleSelection(ArrayUtil item, int step) {
		// A null item means the current history entry.
		ArrayUtil page =
			(item == null)
				? getCurrentItem() : item;
		byte next = 0;
		int orderLength = screen.cycleOrder.length;
		int tabCount = page.items.size();
		int i = 0;
		while (i < orderLength) {
			if (screen.cycleOrder[i] != page.selectedTab) {
				i++;
				continue;
			}
			// Adding orderLength keeps the index non-negative when stepping back from position 0.
			next = screen.cycleOrder[(i + step + orderLength)
				% orderLength];
			// Cycle entries beyond the last child are replaced by the entry (tabCount - 1) steps the
			// other way.
			if (next > tabCount - 1) {
				// Example: with three tabs and a step of 1 from position 2, an entry above tab 2
				// is replaced by the entry at position 0.
				next = screen.cycleOrder[i - (step * (tabCount - 1))];
			}
			break;
		}
		setSelection(page, next);
		requestRedraw(30);
	}

	/** Selects a child of the item and refreshes the hint and the command bars. */
	public final void setSelection(ArrayUtil item, int index) {
		setIndex(item, index);
		// Opens the first hint of the newly shown tab page, if it has one.
		showHint(resolveItem(getCurrentItem()));
		refreshBars();
	}

	/** Sets the item's selected child and keeps the visible group of children in step. */
	public final void setIndex(ArrayUtil item, int index) {
		// Indices past the last tab are ignored.
		if ((item == null)
			|| (index > item.items.size() - 1)) {
			return;
		}
		item.selectedTab = (byte)index;
		byte firstVisible = item.firstVisibleTab;
		// With more than five tabs the five-slot window follows the selection in cycle order.
		if ((firstVisible >= 0)
			&& item.hasTabs()
			&& (item.items.size() > 5)) {
			int orderLength = screen.cycleOrder.length;
			int startPos = -1;
			int tabPos = -1;
			for (int j = 0; j < orderLength; j++) {
				if (screen.cycleOrder[j] == index) {
					tabPos = j;
				}
				else if (screen.cycleOrder[j] == firstVisible) {
					startPos = j;
				}
				if ((startPos != -1) && (tabPos != -1)) {
					break;
				}
			}
			// A tab before the window's start becomes the new first visible tab.
			if (tabPos < startPos) {
				item.firstVisibleTab = screen.cycleOrder[tabPos];
				return;
			}
			// A tab more than four places after the start moves the window so it ends there.
			// Example: start at position 1 and tab at 7 give a window from position 3.
			if (tabPos - 4 > startPos) {
				item.firstVisibleTab = screen.cycleOrder[tabPos - 4];
			}
		}
	}

	/** Opens the first hint of the item, if it has one. */
	public final void showHint(ArrayUtil item) {
		ArrayUtil page =
			(item == null)
				? resolveItem(getCurrentItem())
				: item;
		if ((page.hints == null) || (page.hints.size() == 0)) {
			return;
		}
		// Opens the first hint through the screen, prefixed with a fixed scheme string.
		String path = (String)page.hints.elementAt(0);
		screen.openUrlIn(this, "t:slp:" + path, null, 0, page);
	}

/**
 * Handles menus, panels and text input for the current page.
 */

  public final boolean beginInput(byte kind, byte subKind, Object data) {
    boolean started = false;

    // A new prompt is stored only when idle, and its apply kind is reset.
    if (this.inputState == 0) {
      this.promptKind = kind;
      this.promptSubKind = subKind;
      this.promptData = data;
      this.applyKind = -1;
      this.applySubKind = -1;
      this.cachedValue = null;
    }

    if (this.inputState == 0) {
      started = true;
      // The prompt menu uses layout 0, with cancel on the left and select on the right.
      this.inputState = 1;
      this.showMenu(this.menuItems(kind, subKind), 0, 0);
    } else if (this.inputState == 2) {
      this.inputState = 0;
    }

    return started;
  }

  private final String[] menuItems(int kind, int subKind) {
    String[] items = null;

    switch (kind) {
      case -127: {
        boolean showSecond = true;

        try {
          // The second entry is offered only while the measured record stays under 5120. A failing
          // measurement keeps it.
          showSecond = Config.measure(Config.recordNames[3]) < 5120;
        } catch (Exception e) {
        }

        items = new String[showSecond ? 2 : 1];
        // The first entry depends on whether the session's controller is active.
        if (this.screen.session != null && ((Controller) this.screen.session.controller).isActive()) {
          items[0] = WebClient.confirmPrompts[40];
        } else {
          items[0] = WebClient.pageTexts[30];
        }

        if (showSecond) {
          items[1] = WebClient.pageTexts[13];
        }
        break;
      }
      case -122:
        items = new String[] { WebClient.confirmPrompts[39] };
        break;
      case -120:
        // Kind -120 has entries only for subKinds 4, 12, 33 and 34; other subKinds return null.
        switch (subKind) {
          case 4:
            items = new String[] { WebClient.favoriteLabels[28] };
            return items;
          case 12:
            items = new String[] { WebClient.favoriteLabels[25] };
            return items;
          case 33:
          case 34:
            items = new String[] { WebClient.favoriteLabels[32] };
            return items;
          default:
            return items;
        }
      case 49:
        items = new String[] { WebClient.pageTexts[73] };
        break;
      case 52:
        items = new String[] { WebClient.pageTexts[94] };
        break;
      case 60:
        items = new String[] { WebClient.pageTexts[18] };
        break;
      default:
        items = new String[] { WebClient.pageTexts[49] };
        break;
    }

    return items;
  }

  public final void showMenu(String[] items) {
    // This overload opens with layout 1, a select command only.
    this.showMenu(items, 1, 1);
  }

  /**
   * Ignored while a menu is already open (menuState == 1). Any previous menu is hidden and dropped
   * before the new list is opened.
   */
  public final void showMenu(String[] items, int layout, int style) {
    // A second menu cannot open over the first.
    if (this.menuState == 1) {
      return;
    }
    ArrayUtil list = new ArrayUtil();
    this.screen.buildMenu(list, items, style);
    // The previous menu page is hidden before being replaced.
    if (this.menuPage != null) {
      this.menuPage.setVisible(false);
      this.menuPage = null;
    }

    this.openMenu(list, layout);
  }

  /**
   * Marks the host as having an open menu by setting menuState to 1, which blocks further showMenu
   * calls and activation.
   */
  public final void openMenu(ArrayUtil menu, int layout) {
    // Layout 1023 makes shiftViewport and updateScrollPosition measure against the screen height.
    menu.layout = 1023;
    this.menuPage = menu;
    this.menuState = 1;
    int height = Game.maxMenuHeight;
    // The height is the content height, at least a quarter of the screen and at most
    // maxMenuHeight. Example: screen 320 and maximum 200 give 80 for 50 pixels of content, 150 for
    // 150, and 200 for 250.
    if (menu.contentHeight < Game.maxMenuHeight) {
      int fitted = menu.contentHeight;
      if (menu.contentHeight < Game.screenHeight >> 2) {
        fitted = Game.screenHeight >> 2;
      }

      if (fitted > Game.maxMenuHeight) {
        fitted = Game.maxMenuHeight;
      }
      height = fitted;
    }

    // The menu's top ends up at Game.menuY.
    int offset = Game.menuY - Game.topMargin;
    menu.setBounds(0, Game.topMargin + offset, Game.menuWidth, height);
    switch (layout) {
      case 0:
        this.leftBarActive = this.screen.cancelHandler;
        this.rightBarActive = this.screen.selectHandler;
        return;
      case 1:
        this.leftBarActive = null;
        this.rightBarActive = this.screen.selectHandler;
        return;
      case 2:
        this.leftBarActive = this.screen.cancelHandler;
        this.rightBarActive = this.screen.okHandler;
        return;
      case 3:
        this.leftBarActive = this.screen.closeHandler;
        this.rightBarActive = null;
        break;
      default:
        break;
    }
  }

  private final boolean canActivate(boolean direct) {
    boolean result = true;
    ArrayUtil page;
    if (direct) {
      page = this.getCurrentItem();
    } else {
      page = resolveItem(this.getCurrentItem());
    }

    // Returns false for windows other than main ones, in interactive modes, while the page loads,
    // or while the menu is open.
    if (this.windowKind > 0
        || this.isInteractive()
        || page.isLoading()
        || this.menuState == 1) {
      result = false;
    }
    return result;
  }

  private final boolean canActivateCurrent() {
    return this.canActivate(false);
  }

  public final void activateLink() {
    ArrayUtil page = resolveItem(this.getCurrentItem());

    // Only main windows act, and page state bit 2 blocks activation.
    if (this.windowKind != 0 || page == null || Bytes.hasFlag(page.state, 2)) {
      return;
    }

    // A skin handler on the page activates itself; otherwise the context panel opens.
    if (page.handler instanceof Skin) {
      ((Skin) page.handler).activate();
    } else {
      this.openPanel(page, null);
    }

    this.requestRedraw(30);
  }

  public final void openPanel(ArrayUtil page, Dialog panel) {
    this.openPanel(page, panel, -1, -1);
  }

  public final void openPanel(ArrayUtil page, Dialog panel, int x, int y) {
    // Only one context panel is open at a time.
    if (this.contextPanel != null) {
      this.contextPanel.close();
    }

    boolean onScreen = page == null ? false : this.isOnScreen(page, -1, -1);

    // The default position is centred horizontally, a quarter down the screen.
    if (x == -1 && y == -1) {
      x = (Game.canvasWidth - Dialog.panelWidth) >> 1;
      y = Game.screenHeight >> 2;
    }

    // place the panel below the selected item
    if (onScreen) {
      short selected = page.selected;
      short itemX = page.xs[selected];
      int itemY = page.ys[selected];
      short itemWidth = page.widths[selected];
      int absX = Math.abs(itemX);
      int absY = Math.abs(itemY);
      x = absX + (itemWidth > 0 ? itemWidth >> 1 : 0);
      y = absY - page.viewY + Game.margin;
      byte kind = page.kinds[selected];
      byte subKind = page.subKinds[selected];
      if (Bytes.isInputKind(kind, subKind)) {
        this.contextPanel = this.screen.inputPanel;
      } else if (Bytes.isTextLink(kind, subKind)) {
        this.contextPanel = this.screen.textPanel;
      } else {
        this.contextPanel = this.screen.defaultPanel;
      }
    }

    // An explicit panel overrides the choice, and the default panel is used when none was chosen.
    if (panel != null) {
      this.contextPanel = panel;
    }

    if (this.contextPanel == null) {
      this.contextPanel = this.screen.defaultPanel;
    }

    this.contextPanel.baseX = x;
    this.contextPanel.baseY = y;
    this.contextPanel.open(this);
  }

  public final boolean isOnScreen(ArrayUtil page, int index, int top) {
    // -1 stands for the current selection, and a top of -1 for the current scroll position.
    if (index == -1) {
      index = page.selected;
    }

    boolean visible = false;
    if (index >= 0 && index < page.count) {
      if (top == -1) {
        top = page.viewY;
      }

      int bottom = top + page.viewHeight;
      int lineHeight = Bytes.fontHeight(Bytes.getFont(page.font) != null ? page.font : this.screen.fontSize);

      // Starts at the first entry of the span, so wrapped links are judged as a whole.
      for (; Bytes.sameSpan(page, index, index - 1); --index) {
      }

      int[] overlap = new int[4];
      do {
        int itemTop = Math.abs(page.ys[index]);
        int itemBottom;
        if (page.heights[index] < 0) {
          itemBottom = Math.abs(page.heights[index]) + lineHeight;
        } else {
          itemBottom = itemTop + page.heights[index];
        }

        int itemHeight = itemBottom - itemTop;
        if (Bytes.intersect(10, top, 10, bottom - top, 10, itemTop, 10, itemBottom - itemTop, overlap)) {
          visible = overlap[3] >= Math.min(Math.min(lineHeight, itemHeight), itemHeight * 3 / 4);
        }
      } while (Bytes.sameSpan(page, index++, index) && !visible);

      return visible;
    }
    return false;
  }

  /**
   * Applies edit records for the selected item. The length of the edit list is read 4 bytes after
   * the item's position. Each record is an opcode byte, a size byte and size bytes of payload; the
   * payload short is the index of the element it acts on. Afterwards the view scrolls 2 pixels above the selection, clamped to the content.
   */
  private void applyDomEdits(ArrayUtil page) {
    int pos = page.dataOffsets[page.selected];
    pos += 4;
    int length = Bytes.readShort(page.data, pos);
    pos += 2;
    int end = pos + length;
    byte size;

    for (; pos < end; pos += size) {
      byte op = page.data[pos++];
      size = page.data[pos++];
      switch (op) {
        // show a block again
        case 101: {
          int row = Bytes.readShort(page.data, pos);
          int at = page.dataOffsets[row];
          page.data[at] = (byte) Bytes.clearFlag(page.data[at], 1);

          // Restores the sizes of the entries inside the block, up to the end index in order.
          for (int i = row + 1; i < page.order[row]; ++i) {
            page.widths[i] = page.baseWidths[i];
            page.heights[i] = page.baseHeights[i];
          }

          // Every entry after the block moves down by the block's height, and the content grows by
          // the same amount.
          int delta = page.heights[row];

          for (int i = page.order[row]; i < page.count; ++i) {
            page.ys[i] += delta;
          }

          page.contentHeight += delta;
          break;
        }
        // move the focus
        case 102: {
          int row = Bytes.readShort(page.data, pos);
          if (row >= 0 && Bytes.isFocusable(page.kinds[row], page.subKinds[row])) {
            // A valid, focusable target becomes both the selection and the hover element.
            page.hoverElement = page.selected = (short) row;
          }
          break;
        }
        // hide a block
        case 104: {
          int row = Bytes.readShort(page.data, pos);
          int at = page.dataOffsets[row];
          page.data[at] |= 1;

          // Hiding zeroes the sizes inside the block and pulls everything after it up by the
          // block's height.
          for (int i = row + 1; i < page.order[row]; ++i) {
            page.widths[i] = 0;
            page.heights[i] = 0;
          }

          int delta = -page.heights[row];

          for (int i = page.order[row]; i < page.count; ++i) {
            page.ys[i] += delta;
          }

          page.contentHeight += delta;
          break;
        }
        default:
          break;
      }
    }

    // Afterwards the view target is set 2 pixels above the selection, clamped to the content.
    page.targetY = page.ys[page.selected] - 2;
    if (page.targetY + page.viewHeight > page.contentHeight) {
      page.targetY = page.contentHeight - page.viewHeight;
    }
    if (page.targetY < 0) {
      page.targetY = 0;
    }

    this.releaseLock();
  }

  private void toggleElement(ArrayUtil page) {
    short groupIndex = page.order[page.selected];
    MenuItem group = (MenuItem) page.groups.elementAt(groupIndex);
    // A group that is not locked cannot be toggled in interactive modes.
    if (group.locked == 0 && this.isInteractive()) {
      return;
    }

    if (group.expanded == 0) {
      group.expanded = 1;
    } else {
      group.expanded = 0;
    }

    // toggledIndex is set to the selection only for the layout pass, then put back.
    short previous = page.toggledIndex;
    page.toggledIndex = page.selected;

    try {
      Layout layout = Layout.create(page, false);
      layout.measure();
      layout.apply();
    } catch (Exception e) {
    }

    page.toggledIndex = previous;
    // updateFlags bit 2 is set after the relayout. The view target goes 2 pixels above the
    // selection, clamped.
    page.updateFlags |= 2;
    page.targetY = page.ys[page.selected] - 2;
    if (page.targetY + page.viewHeight > page.contentHeight) {
      page.targetY = page.contentHeight - page.viewHeight;
    }

    if (page.targetY < 0) {
      page.targetY = 0;
    }

    this.releaseLock();
  }

  private void handleSpecialLink(ArrayUtil page) {
    short rowIndex = page.order[page.selected];
    Row row = (Row) page.rows.elementAt(rowIndex);

    try {
      // "ext:uip" rows open screen 2 and "keyword" rows screen 5; other names do nothing, and a
      // failure to read the name is ignored.
      String name = Bytes.toText(row.name);
      if (name.equals("ext:uip")) {
        this.screen.showScreen((byte) 2);
        return;
      }
      if (name.equals("keyword")) {
        this.screen.showScreen((byte) 5);
      }
      return;
    } catch (Exception e) {
      return;
    }
  }

  private void handleFormItem(ArrayUtil page) {
    short rowIndex = page.order[page.selected];
    // Special rows ignore FIRE.
    if (((Row) page.rows.elementAt(rowIndex)).special) {
      return;
    }

    byte subKind = page.subKinds[page.selected];
    // SubKinds 4, 28, 9 and 8 submit the form. SubKind 5 resets every row of its group to the
    // defaults: selection, index and text. Others do nothing.
    if (subKind != 4 && subKind != 28 && subKind != 9 && subKind != 8) {
      // reset every row of the form to its default value
      if (subKind == 5) {
        short current = page.order[page.selected];
        int group = ((Row) page.rows.elementAt(current)).group;
        int size = page.rows.size();

        for (int i = group; i < size; ++i) {
          Row row;
          if ((row = (Row) page.rows.elementAt(i)).group == group) {
            try {
              if (row.defaultValue != null && row.selection != null) {
                System.arraycopy(row.defaultValue, 0, row.selection, 0, row.selection.length);
              }

              row.index = row.defaultIndex;
              row.text = Bytes.toText(row.initialText);
            } catch (Exception e) {
            }
          }
        }

        this.requestRedraw(30);
      }
      return;
    }
    this.screen.submitForm(null, page, Bytes.formOf(page));
  }

  public final void findText(String query) {
    ArrayUtil page = resolveItem(this.getCurrentItem());
    short[] range = this.computeVisibleRange(page);
    int start;
    // The search starts after a selection inside the visible range, otherwise at the first visible
    // element. It runs forward only, without wrapping, and matches case-sensitively.
    if (page.selected != -1 && page.selected <= range[3] && page.selected >= range[2]) {
      start = page.selected + 1;
    } else {
      start = range[2];
    }
    if (start >= page.count || start < 0) {
      return;
    }

    for (int i = start; i < page.count; ++i) {
      // Filter 0 searches text links only.
      String text = this.itemText(page, i, 0);
      if (text != null && text.indexOf(query) != -1) {
        page.selected = (short) i;
        page.hoverElement = page.selected;
        this.scrollVertically(page, Math.abs(page.ys[i]));
        return;
      }
    }
  }

  public final String getFullText(ArrayUtil page) {
    return this.collectText(page, 2);
  }

  public final String getVisibleText(ArrayUtil page) {
    return this.collectText(page, 1);
  }

  /**
   * Gets the text of the current item and of the items in its block.
   */
  public final String getCurrentText(ArrayUtil page) {
    return this.collectText(page, 0);
  }

  private final String collectText(ArrayUtil page, int scope) {
    ArrayUtil target;
    if (page == null) {
      target = resolveItem(this.getCurrentItem());
    } else {
      target = page;
    }

    // Scope 0 reads the selection's span with filter 0 (text links only). Scope 1 reads the
    // visible range and scope 2 the whole page, both with filter 2.
    int filter = scope == 0 ? 0 : 2;
    int first = 0;
    int last = 0;
    if (scope == 0) {
      last = first = target.selected;
      if (Bytes.groupsSpans(target)) {
        while (Bytes.sameSpan(target, first, first - 1) && --first >= 0) {
        }

        while (Bytes.sameSpan(target, last, last + 1)) {
          ++last;
          if (last >= target.count) {
            break;
          }
        }
      }
    } else if (scope == 1) {
      short[] range = this.computeVisibleRange(target);
      first = range[2];
      last = range[3];
    } else if (scope == 2) {
      last = target.count;
    }

    StringBuffer buffer = new StringBuffer();
    int[] bounds = new int[4];
    boolean lineBreak = false;

    try {
      for (; first <= last; ++first) {
        String text;
        // A line break seen since the last text carries over until some text is appended.
        lineBreak |= target.breaks[first] > 0;
        // A run wrapped over several lines has its bounds negated; computeBounds reads them.
        if ((!Bytes.groupsSpans(target)
            || scope != 1
            || target.widths[first] != 0 && target.heights[first] != 0
                && computeBounds(target, first, bounds) == null
                && Bytes.intersects(target.viewX,
                    target.viewY,
                    target.viewWidth,
                    target.viewHeight,
                    bounds[0],
                    bounds[1],
                    bounds[2],
                    bounds[3]))
            && (text = this.itemText(target, first, filter)) != null) {
          // A run after a line break of the page starts a line of its own.
          buffer.append(lineBreak && buffer.length() > 0 ? "\n" : "").append(text);
          lineBreak = false;
        }
      }
    } catch (Exception e) {
    } catch (OutOfMemoryError e) {
      // Running out of memory discards the partial text and returns null.
      buffer.setLength(0);
      return null;
    }

    return buffer.toString();
  }

  String itemText(ArrayUtil source, int index, int filter) {
    ArrayUtil page;
    if (source == null) {
      page = resolveItem(this.getCurrentItem());
    } else {
      page = source;
    }

    if (page == null || index == -1 || index >= page.count) {
      return null;
    }

    byte kind = page.kinds[index];
    byte subKind = page.subKinds[index];
    // filter 0 keeps text links, 1 visible kinds, and 2 kinds with text.
    if (filter == 0 && !Bytes.isTextLink(kind, subKind)) {
      return null;
    } else if (filter == 1 && !Bytes.isVisibleKind(kind)) {
      return null;
    } else if (filter == 2 && !Bytes.hasText(kind, subKind)) {
      return null;
    } else {
      int pos = page.dataOffsets[index];

      try {
        if (Bytes.isTextLink(kind, subKind)) {
          pos += 4;
        }

        // Skips the colour, underline and style words to the text index, the same record layout
        // paintElement reads.
        pos += 12;
        int charIndex = Bytes.readInt(page.data, pos);
        char[] chars = (char[]) page.texts.elementAt(charIndex);
        return new String(chars, 0, chars.length);
      } catch (Exception e) {
        return null;
      } catch (Throwable e) {
        return null;
      }
    }
  }

  public static byte[] itemBytes(ArrayUtil page, int index) {
    return (byte[]) itemResource(page, index, 1);
  }

  public static final String itemString(ArrayUtil page, int index) {
    return (String) itemResource(page, index, 0);
  }

  private static final Object itemResource(ArrayUtil page, int index, int type) {
    if (index == -1) {
      return null;
    } else if (page.kinds[index] == 4 && page.subKinds[index] == 6
        || page.kinds[index] == 6
        || page.kinds[index] == 12 && page.subKinds[index] == 8) {
      int pos = page.dataOffsets[index];

      try {
        page.prepare();
        if (page.kinds[index] == 4) {
          pos += 4;
        }

        // The entry indexes imageNames directly and imageSources through imageIndices. type 1
        // returns the source bytes and type 0 the name.
        int entry = Bytes.readInt(page.data, pos);
        short resource = page.imageIndices[entry];
        if (type == 1) {
          return (byte[]) page.imageSources.elementAt(resource);
        }
        if (type != 0) {
          return null;
        }
        return (String) page.imageNames.elementAt(entry);
      } catch (Exception e) {
        return null;
      }
    } else {
      return null;
    }
  }

  public static final Object[] inputFieldInfo(ArrayUtil page, int index) {
    if (index == -1) {
      return null;
    } else if (page.kinds[index] != 4) {
      return null;
    } else {
      // Slot 0 holds the URL, 1 the method byte, 2 the second string, 3 the cache index (not -1
      // means a form submission) and 4 the last short. A read error leaves later slots null.
      Object[] info = new Object[5];
      int pos = page.dataOffsets[index];

      try {
        page.prepare();
        // The element's data gives the link record's position in linkRecords. The next 7 bytes are
        // skipped before the kind byte and two length-prefixed strings.
        int offset = Bytes.readInt(page.data, pos);
        offset += 7;
        byte kind = page.linkRecords[offset];
        ++offset;
        info[1] = new Byte(kind);
        StringBuffer buffer = new StringBuffer(512);
        int firstLength = Bytes.readShort(page.linkRecords, offset);
        offset += 2;
        Bytes.appendChars(page.linkRecords, offset, firstLength, buffer);
        info[0] = buffer.toString();
        buffer.setLength(0);
        offset += firstLength;
        int secondLength = Bytes.readShort(page.linkRecords, offset);
        offset += 2;
        Bytes.appendChars(page.linkRecords, offset, secondLength, buffer);
        info[2] = buffer.toString();
        buffer.setLength(0);
        offset += secondLength;
        short third = (short) Bytes.readShort(page.linkRecords, offset);
        offset += 2;
        info[3] = new Integer(third);
        short fourth = (short) Bytes.readShort(page.linkRecords, offset);
        info[4] = new Integer(fourth);
      } catch (Exception e) {
      }
      return info;
    }
  }

  public static void setBlockValue(ArrayUtil page, int index, int value) {
    try {
      // Rewinds to the first entry of the span, then writes the value into every entry's colour
      // slot. It stops at the first entry that is not a text link.
      while (index > 0 && Bytes.sameSpan(page, index, index - 1)) {
        --index;
      }

      do {
        if (index == -1
            || !Bytes.isTextLink(page.kinds[index], page.subKinds[index])) {
          return;
        }

        int pos = page.dataOffsets[index];
        pos += 4;
        if (page.data != null) {
          Bytes.writeValue(page.data, pos, value);
        }
      } while (Bytes.sameSpan(page, index++, index));
      return;
    } catch (Exception e) {
      return;
    }
  }

  public static Object[] currentFieldInfo(ArrayUtil page) {
    return inputFieldInfo(page, page.selected);
  }

  public final void setLabel(String text) {
    ArrayUtil page = resolveItem(this.getCurrentItem());
    // Replaces the text of the selected row, which drawTextBox and the field painters show.
    short selected = page.selected;
    short rowIndex = page.order[selected];
    ((Row) page.rows.elementAt(rowIndex)).text = text;
  }

  private final void openTextInput(ArrayUtil page) {
    short rowIndex = page.order[page.selected];
    Row row = (Row) page.rows.elementAt(rowIndex);
    // Read-only rows submit the form instead of opening an editor.
    if (row.readOnly) {
      this.screen.submitForm(null, page, Bytes.formOf(page));
      return;
    }

    String type = null;

    try {
      type = Bytes.toText(row.name);
    } catch (Exception e) {
    }

    String text;
    if ((text = row.text) == null) {
      text = "";
    }

    // The maximum length is a big-endian short read from attributes 2 and 3. A value of zero or
    // less falls back to 100 characters. The text box takes at most textBoxSize characters.
    int maxLength = (row.attributes[2] & 255) << 8 | row.attributes[3] & 255;
    if (maxLength <= 0) {
      maxLength = 100;
    }
    maxLength = Math.min(maxLength, this.screen.textBoxSize);

    if (text.length() > maxLength) {
      text = text.substring(0, maxLength);
    }

    int numeric = 0;
    if ("ext:num".equals(type)) {
      numeric = TextField.PHONENUMBER;
    }

    // Constraint bits: PHONENUMBER for numeric input, PASSWORD when the sub-kind is 1, and UNEDITABLE for secret
    // fields.
    int constraints = numeric | Bytes.readInt(row.attributes, 4);
    if (page.subKinds[page.selected] == 1) {
      constraints |= TextField.PASSWORD;
    }

    constraints = constraints | (row.secret ? TextField.UNEDITABLE : 0);
    int size = Math.min(maxLength, this.screen.textBoxSize);
    TextBox box = null;

    try {
      box = new TextBox(WebClient.pageTexts[101], text, size, constraints);
    } catch (IllegalArgumentException e) {
      // When the lib TextBox rejects the arguments and bit 2 is set (as in TextField.NUMERIC and
      // TextField.PHONENUMBER), non-digits are removed and the box is built again. Example:
      // "12-34" becomes "1234".
      if ((constraints & 2) != 0) {
        StringBuffer buffer = new StringBuffer(text);
        for (int i = 0; i < buffer.length(); i++) {
          if (buffer.charAt(i) < '0' || buffer.charAt(i) > '9') {
            buffer.deleteCharAt(i);
            i--;
          }
        }

        String filtered = buffer.toString();
        box = new TextBox(WebClient.pageTexts[101], filtered, size, constraints);
      }
    }

    box.addCommand(this.screen.okCommand);
    box.addCommand(this.screen.dismissCommand);
    box.addCommand(this.screen.clearCommand);
    box.addCommand(this.screen.pasteCommand);
    box.addCommand(this.screen.copyCommand);
    // The screen listens for the editor's commands, and the box replaces the current display.
    box.setCommandListener(this.screen);
    this.screen.display.setCurrent(box);
  }
}
