package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the window stack for one screen: the history list of items, the selected index, the
 * soft-key bars, a named item cache and one optional child window. Each child points back to this
 * painter through its parent field.
 */
public final class DocumentPainter {
    private Screen screen;
    Dialog anchor;
    DocumentPainter parent;
    DocumentPainter childWindow;
    private Brush focus;
    private Brush hover;
    Dialog activeHandler2;
    Vector items;
    private Hashtable imageCache;
    int selectedIndex;
    Controller cursor;
    private byte mode;
    byte flags;
    String label;
    int focusIndex;
    private int depth;
    Skin skin;
    Object tag;
    byte[] data;
    private boolean forwardedToView;
    private boolean busy;
    private boolean active;
    private boolean pressed;
    private boolean scrolling;
    private int anchorX;
    private int anchorY;
    private static long frameTime;
    private int cursorIndex;
    private int lastY;
    private byte depth2;
    private int dragOffset;
    private int lastIndex;
    private boolean dirty;
    private byte hoverIndex;
    private byte altKeyCode;
    private Object cachedState;
    private byte fallbackMode;
    private byte fallbackIndex;
    private Object cachedValue;
    private byte flags3;
    public byte flags2;
    private Item2 currentPage;
    private Brush leftBarActive;
    private Brush rightBarActive;
    private static int[] lookupTable;

    static {
        Static.regClass(9);
        initStatics();
    }

    public DocumentPainter() {
        this.anchor = null;
        this.parent = null;
        this.childWindow = null;
        this.focus = null;
        this.hover = null;
        this.activeHandler2 = null;
        this.imageCache = new Hashtable();
        this.selectedIndex = -1;
        this.cursor = null;
        this.mode = 0;
        this.label = null;
        this.focusIndex = 0;
        this.depth = 1;
        this.skin = null;
        this.tag = null;
        this.data = null;
        this.forwardedToView = false;
        this.busy = false;
        this.active = false;
        this.pressed = false;
        this.scrolling = false;
        this.anchorX = 0;
        this.anchorY = 0;
        this.cursorIndex = 0;
        this.lastY = 0;
        this.dragOffset = 0;
        this.lastIndex = 0;
        this.dirty = false;
        this.hoverIndex = -1;
        this.altKeyCode = -1;
        this.cachedState = null;
        this.fallbackMode = -1;
        this.fallbackIndex = -1;
        this.cachedValue = null;
        this.flags3 = 0;
        this.currentPage = null;
        this.leftBarActive = null;
        this.rightBarActive = null;
        this.screen = null;
        this.flags = 0;
    }

    public DocumentPainter(Screen screen) {
        this(screen, (byte) 0);
    }

    public DocumentPainter(Screen screen, byte flags) {
        this.anchor = null;
        this.parent = null;
        this.childWindow = null;
        this.focus = null;
        this.hover = null;
        this.activeHandler2 = null;
        this.imageCache = new Hashtable();
        this.selectedIndex = -1;
        this.cursor = null;
        this.mode = 0;
        this.label = null;
        this.focusIndex = 0;
        this.depth = 1;
        this.skin = null;
        this.tag = null;
        this.data = null;
        this.forwardedToView = false;
        this.busy = false;
        this.active = false;
        this.pressed = false;
        this.scrolling = false;
        this.anchorX = 0;
        this.anchorY = 0;
        this.cursorIndex = 0;
        this.lastY = 0;
        this.dragOffset = 0;
        this.lastIndex = 0;
        this.dirty = false;
        this.hoverIndex = -1;
        this.altKeyCode = -1;
        this.cachedState = null;
        this.fallbackMode = -1;
        this.fallbackIndex = -1;
        this.cachedValue = null;
        this.flags3 = 0;
        this.currentPage = null;
        this.leftBarActive = null;
        this.rightBarActive = null;
        this.screen = screen;
        this.flags = flags;
        this.items = new Vector();

        switch (flags) {
            case 0:
                this.anchor = screen.mainDialog;
                setBars(screen.defaultLeftBar, null);
                break;
            case 1:
                setBars(screen.dialogLeftBar, screen.dialogRightBar);
                break;
            case 9:
                setBars(screen.popupLeftBar, screen.dialogRightBar);
        }

        return;
    }

    public final void registerItem(Item2 item, String key) {
        if (Config.itemCacheMode == 0) {
            return;
        }

        // The cache holds at most two entries. Adding one while more than one is present releases
        // and clears them all first.
        if (this.imageCache.size() > 1) {
            clearNamedItems();
        }

        this.imageCache.put(key, item);
    }

    public final Item2 takeItem(String key, String itemName) {
        if (Config.itemCacheMode == 0) {
            return null;
        }

        Item2 found = (Item2) this.imageCache.get(key);
        // When the key misses, the cache is searched by item name. If several entries match, the
        // last one enumerated wins.
        if (found == null && itemName != null) {
            Enumeration keys = this.imageCache.keys();

            while (keys.hasMoreElements()) {
                String candidateKey = (String) keys.nextElement();
                Item2 candidate = (Item2) this.imageCache.get(candidateKey);
                if (itemName.equals(candidate.name)) {
                    found = candidate;
                    key = candidateKey;
                }
            }
        }

        if (found != null) {
            // A hit is removed from the cache, so each cached item can be taken only once.
            this.imageCache.remove(key);
            return found;
        } else {
            return null;
        }
    }

    public final void setSkin(Skin skin) {
        this.skin = skin;
        this.anchor = this.skin.view;
    }

    public final Dialog getView() {
        Item2 item;
        // An embedded tab page shows its owner's view. Otherwise the painter's own anchor dialog
        // is used.
        return (item = resolveItem(this.getCurrentItem())) != null && item.isEmbedded() ? item.owner.view : this.anchor;
    }

    public final Brush getLeftBar() {
        // While flags2 is 1 (the overlay page), the separately kept active bars replace the
        // item-dependent defaults.
        return this.flags2 != 1 ? getLeftBarDefault() : this.leftBarActive;
    }

    public final Brush getRightBar() {
        return this.flags2 != 1 ? getRightBarDefault() : this.rightBarActive;
    }

    public final Brush getLeftBarDefault() {
        Item2 item;
        // This throws if no current item exists, because isEmbedded is called on a possibly null
        // result. getView and setBars check for null first.
        return (item = resolveItem(this.getCurrentItem())).isEmbedded() && !this.isSingleMode() ? ((Skin) item.owner).leftBar : this.focus;
    }

    public final Brush getRightBarDefault() {
        Item2 item;
        return (item = resolveItem(this.getCurrentItem())).isEmbedded() && !this.isSingleMode() ? ((Skin) item.owner).rightBar : this.hover;
    }

    public final DocumentPainter getTopChild() {
        if (this.childWindow != null) {
            DocumentPainter top;
            // Walks down the chain of child windows and returns the deepest one, or null if there
            // is no child.
            return (top = this.childWindow.getTopChild()) == null ? this.childWindow : top;
        } else {
            return null;
        }
    }

    public final void setChild(DocumentPainter child) {
        try {
            if (child != null) {
                if (child == this) {
                    // A window cannot be its own child. Such a loop would make getTopChild recurse
                    // forever. The exception is rethrown unchecked.
                    throw new Exception("error handle for setting sub win");
                }

                this.childWindow = child;
                child.parent = this;
            }

        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public final void setOrigin(String label, int index, int startIndex) {
        this.focusIndex = index;
        this.depth = startIndex;
        this.label = label;
    }

    public final void setMode(int mode) {
        // Setting the current mode again is a no-op, so the bars and label are not reset.
        if (this.mode == mode) {
            return;
        }

        DocumentPainter painter = this;
        this.mode = (byte) mode;
        switch (mode) {
            case 0:
            case 3:
                // The bars are written straight into the active dialog when there is one.
                // Otherwise setBars routes them through the current item or its owner.
                if (!painter.setBarsIfActive(painter.screen.defaultLeftBar, null)) {
                    painter.setBars(painter.screen.defaultLeftBar, null);
                }

                painter.label = null;
                break;
            case 1:
                painter.setBars((Brush) null, painter.screen.cancelBar);
                painter.focusIndex = 0;
                painter.depth = 1;
        }

        // Leaving to mode 0 stops any running controller.
        if (this.cursor != null && mode == 0) {
            this.cursor.stop();
            this.cursor = null;
        }

    }

    private final boolean setBarsIfActive(Brush b1, Brush b2) {
        boolean b = false;
        // The bars are written only when this painter is the screen's active window and its dialog
        // is in state 1. The anchor takes precedence over activeHandler2.
        if (this.anchor != null && this.anchor.state == 1 && this == this.screen.getActiveWindow()) {
            this.anchor.leftSoftKey = b1;
            this.anchor.rightSoftKey = b2;
            b = true;
        } else if (this.activeHandler2 != null && this.activeHandler2.state == 1 && this == this.screen.getActiveWindow()) {
            this.activeHandler2.leftSoftKey = b1;
            this.activeHandler2.rightSoftKey = b2;
            b = true;
        }

        return b;
    }

    public final void refreshBars() {
        this.setBars(this.getLeftBarDefault(), this.getRightBarDefault());
    }

    public final void setBars(Brush focus, Brush hover) {
        Item2 item;
        // An embedded tab page delegates to its owning skin, so the skin's bars stay in sync.
        if ((item = resolveItem(this.getCurrentItem())) != null && item.isEmbedded() && !this.isSingleMode()) {
            item.owner.setBars(focus, hover);
        } else {
            this.setBarsIfActive(focus, hover);
            this.applyBars(focus, hover);
        }
    }

    public final void applyBars(Brush leftBar, Brush rightBar) {
        this.focus = null;
        this.hover = null;
        this.focus = leftBar;
        this.hover = rightBar;
        // On a main window (flags 0) with the default left bar, the right bar is chosen
        // automatically. It becomes the item bar if the current item can close, the back bar if
        // earlier history exists, and is otherwise empty.
        if (this.hover == null || this.hover == this.screen.backBar || this.hover == this.screen.itemBar) {
            if (this.flags == 0 && leftBar == this.screen.defaultLeftBar) {
                Item2 item;
                if ((item = this.getCurrentItem()) != null && item.isClosable()) {
                    this.hover = this.screen.itemBar;
                } else if (this.findNextIndex(-1) != -1) {
                    this.hover = this.screen.backBar;
                } else {
                    this.hover = null;
                }

            }
        }
    }

    public final void setCursor(Controller cursor) {
        // The previous controller is stopped unless the same one is set again.
        if (this.cursor != null && cursor != this.cursor) {
            this.cursor.stop();
        }

        this.cursor = null;
        this.cursor = cursor;
    }

    public final void addItem(Item2 item) {
        if (item == null || item.status < 0) {
            return;
        }

        // The list holds historyLimit()+1 entries, or 3 while something is pending. When the list
        // is full, index 0 is dropped before the new item is appended.
        int limit = AppBootstrap.historyLimit() + 1;
        if (this.hasPending()) {
            limit = 3;
        }

        // Adding an item drops every forward entry after the selection, much like browser history.
        this.dispatchToItems(-1, 8, this.selectedIndex + 1, -1, true);
        if (this.items.size() == limit) {
            this.dispatchToItems(-1, 8, 0, 1, true);
        }

        this.items.addElement(item);
        this.setSelectedIndex(this.items.size() - 1, false);
    }

    private Item2 itemAt(int index) {
        try {
            // Out-of-range indices throw inside elementAt; the catch turns them into null.
            return this.items != null && !this.items.isEmpty() && index >= 0 ? (Item2) this.items.elementAt(index)
                    : null;
        } catch (Exception e) {
            return null;
        }
    }

    public final void setItemAt(int index, Item2 item) {
        this.items.setElementAt(item, index);
    }

    public final void clearNamedItems() {
        if (this.imageCache != null && !this.imageCache.isEmpty()) {
            Enumeration cached = this.imageCache.elements();

            while (cached.hasMoreElements()) {
                Item2 item = (Item2) cached.nextElement();
                item.release(false);
            }

            this.imageCache.clear();
        }
    }

    public final boolean dispatchEvent(int event, int mask) {
        return this.dispatchToItems(event, mask, 0, -1, false);
    }

    public final boolean dispatchToItems(int event, int mask, int start, int end, boolean flag) {
        boolean stopped = false;
        // When end is -1 the range runs to the end of the list, so the mask-8 removal below covers
        // every index from start upward.
        int endIndex = end == -1 ? this.items.size() : end;
        outer:
        for (int i = start; mask != 8 && i < endIndex; ++i) {
            Item2 item = this.itemAt(i);
            int step = mask;
            if (item != null && !AppBootstrap.hasFlag(item.stateFlags, mask)) {
                // The selected item is left alone for masks 2 to 4 when this window is interactive
                // or on top. Mask 4 always spares it. Mask 1 (pause) still reaches it.
                if (mask != 1 && (this.isInteractive() || this.screen.getActiveWindow() == this || mask == 4) && i == this.selectedIndex) {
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
                            AppBootstrap.collectGarbage();
                            break;
                        case 3:
                        default:
                            break;
                        case 4:
                            Item2 target;
                            // An item is released only once. If bit 2 of flags is already set and
                            // state bit 4 is not, the release is skipped. After a release both
                            // bits are set, so a later pass sees it as done.
                            if (!AppBootstrap.hasFlag((target = item).stateFlags, 4) && AppBootstrap.hasFlag(target.flags, 2)) {
                                break;
                            }

                            target.release(false);
                            target.flags |= 2;
                            target.stateFlags |= 4;
                    }

                    // With flag false, Screen.shouldContinue is checked after every step. A false
                    // result ends the whole dispatch and becomes the return value; with flag true
                    // the walk always runs to the end.
                    if (!flag && (stopped = !Screen.shouldContinue(event))) {
                        break outer;
                    }

                    ++step;
                    // The selected item only ever gets the first step, never the stronger ones
                    // that follow.
                    if (step == 5 || i == this.selectedIndex) {
                        break;
                    }
                }
            }
        }

        // mask 8 removes the items in the range, keeping the selected one
        if (mask == 8) {
            // Removal runs backwards so that removeElementAt does not shift the indices still to
            // be visited. Items before the selected one do shift, but selectedIndex itself is not
            // lowered; it is only clamped to the new last index.
            for (int i = endIndex - 1; i >= start; --i) {
                if (i != this.selectedIndex) {
                    Item2 removed;
                    if ((removed = this.itemAt(i)) != null) {
                        removed.release(false);
                    }

                    this.items.removeElementAt(i);
                }
            }

            // Clamp: with 5 items, selectedIndex 4 and indices 0-3 removed, one item remains, so
            // the index becomes 0.
            this.selectedIndex = this.selectedIndex > this.items.size() - 1 ? this.items.size() - 1 : this.selectedIndex;
        }

        return stopped;
    }

    public final void showHintNone() {
        this.dispatchToItems(-1, 1, 0, -1, true);
    }

    public final void clearAll() {
        this.dispatchToItems(-1, 8, 0, -1, true);
    }

    public final boolean navigate(byte direction) {
        // Only main windows (flags 0) take history navigation.
        return this.flags > 0 ? false : this.navigateTo(direction);
    }

    public final boolean navigateTo(byte direction) {
        byte index;
        if ((index = this.findNextIndex(direction)) == -1) {
            return false;
        } else {
            Item2 target = this.getItemAtStep(direction);
            this.setSelectedIndex(index, true);
            this.requestRedraw(30);
            // A target flagged with bit 2 has already been released by dispatchToItems, so it is
            // reopened through the screen rather than just re-barred.
            if (target != null && AppBootstrap.hasFlag(target.flags, 2)) {
                this.screen.openItem(target);
            } else {
                this.refreshBars();
            }

            return true;
        }
    }

    private void setSelectedIndex(int index, boolean scroll) {
        this.selectedIndex = index;

        try {
            // A refresh is skipped for a list of one or two items unless one is requested.
            // Failures during the refresh are ignored.
            if (scroll || this.items.size() > 2) {
                this.screen.refresh();
            }
        } catch (Exception e) {
        }

    }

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
        // The wrap only happens for steps other than ±1, since the ends are rejected above. For
        // example, selectedIndex 1 with direction -3 gives -2, which wraps to size-1.
        if ((next = this.selectedIndex + direction) > size - 1) {
            next = 0;
        }

        if (next < 0) {
            next = size - 1;
        }

        Item2 item;
        // An item whose navFlags has bit 1 set cannot be navigated to, so -1 is returned. The
        // result is a byte, so an index above 127 turns negative.
        return (item = this.itemAt(next)) != null && !AppBootstrap.hasFlag(item.navFlags, 1) ? (byte) next : -1;
    }

    public final int indexOfItem(Item2 item) {
        int size = this.items.size();

        for (int i = 0; i < size; ++i) {
            if (this.itemAt(i) == item) {
                return i;
            }
        }

        return -1;
    }

    public final void release() {
        // The yield gives the stopped controller's thread a chance to finish before items are
        // released.
        if (this.cursor != null) {
            this.cursor.stop();
            Thread.yield();
        }

        this.cursor = null;
        DocumentPainter painter = this;
        int size = this.items.size();

        for (int i = 0; i < size; ++i) {
            Item2 item;
            if ((item = painter.itemAt(i)) != null) {
                item.release(false);
            }
        }

        painter.items.removeAllElements();
        this.clearNamedItems();
        this.screen = null;
        this.anchor = null;
        this.activeHandler2 = null;
        this.focus = null;
        this.hover = null;
        this.items = null;
        this.imageCache = null;
        this.label = null;
        // Mode 2 marks this painter as released. After this the items and cache are null, and most
        // methods would throw.
        this.mode = 2;
        if (this.childWindow != null) {
            this.childWindow.release();
            this.childWindow = null;
        }

        // Detaching from the parent flags the parent's current item for an update, so it redraws
        // once this child window is gone.
        if (this.parent != null && this.parent.childWindow != null) {
            Item2 parentItem;
            if ((parentItem = resolveItem(this.parent.getCurrentItem())) != null) {
                parentItem.updateFlags |= 2;
            }

            this.parent.childWindow = null;
            this.parent = null;
        }

        this.tag = null;
        this.data = null;
        AppBootstrap.collectGarbage();
    }

    public final Item2 getSelectedItem() {
        return resolveItem(this.getCurrentItem());
    }

    private Item2 getItemAtStep(byte step) {
        Item2 item = null;

        try {
            item = this.itemAt(this.findNextIndex(step));
            item = resolveItem(item);
        } catch (Exception e) {
        } catch (Throwable t) {
        }

        return item;
    }

    public final boolean isSelectedItemFinished() {
        try {
            DocumentPainter painter = this;
            Item2 item = resolveItem(painter.getCurrentItem());
            return item.status == 1 && !painter.isInteractive();
        } catch (Exception e) {
            return false;
        }
    }

    public final Item2 getCurrentItem() {
        Item2 item = null;

        try {
            item = this.itemAt(this.selectedIndex);
        } catch (Exception e) {
        }

        return item;
    }

    public final Item2 getCurrentItemView() {
        return resolveItem(this.getCurrentItem());
    }

    // a tabbed item shows the page stored at index 2 of its selected tab entry
    private static Item2 resolveItem(Item2 item) {
        Item2 resolved;
        if (item != null && item.tabs != null && !item.tabs.isEmpty() && item.tabMode == 1) {
            byte tab;
            // An out-of-range selected tab falls back to tab 0. Each tab entry is an Object[]
            // whose element 2 is the page item.
            if ((tab = item.selectedTab) < 0 || tab >= item.tabs.size()) {
                tab = 0;
            }

            resolved = (Item2) ((Object[]) item.tabs.elementAt(tab))[2];
        } else {
            resolved = item;
        }

        return resolved;
    }

    public final void onPointerDown(int x, int y) {
        frameTime = System.currentTimeMillis();
        this.dirty = false;
        this.active = false;
        this.pressed = false;
        this.scrolling = false;
        this.forwardedToView = false;
        this.busy = false;
        this.depth2 = 0;
        this.anchorX = x;
        // The press point is stored twice: the anchor stays fixed for the tap test, while
        // cursorIndex and lastY track movement.
        this.cursorIndex = x;
        this.anchorY = y;
        this.lastY = y;
        // In overlay mode the press only records whether it landed inside the overlay. That result
        // is kept as the scrolling flag.
        if (flags2 == 1) {
            if (AppBootstrap.hitTest(x, y, 0, Screen.overlayTop, Screen.overlayWidth, Screen.overlayHeight)) {
                scrolling = true;
            }
            return;
        }

        if (this.activeHandler2 != null && this.activeHandler2.state == 1) {
            this.busy = true;
            this.activeHandler2.pointerPressed(x, y);
            this.requestRedraw(30);
            return;
        }

        Dialog view;
        if ((view = this.getView()) != null && view.state == 1) {
            this.forwardedToView = true;
            view.pointerPressed(x, y);
            this.requestRedraw(30);
            return;
        }

        if (y > Screen.contentTop && y < Screen.contentTop + Screen.contentHeight) {
            int pointY = y;
            Item2 shown = resolveItem(this.getCurrentItem());
            Item2 current = this.getCurrentItem();
            // This reads current.tabMode without a null check. A press inside the content area
            // with no current item throws here.
            boolean tabbed = AppBootstrap.hasFlag(current.tabMode, 1);
            if (shown != null) {
                if (pointY > shown.top && x > shown.right - Screen.scrollBarWidth - 8 && x < shown.right) {
                    // vertical scroll bar
                    if (tabbed) {
                        // Inside tab content the y coordinate is shifted up by the tab bar height
                        // before the thumb is handled.
                        pointY -= Screen.tabBarHeight;
                    }

                    this.handleScrollThumb(x, pointY, (byte) 0);
                } else if (shown.viewWidth < shown.contentWidth && x > shown.left
                        && pointY > shown.top + shown.height - Screen.scrollBarWidth - 8
                        && pointY < shown.top + shown.height) {
                    // horizontal scroll bar
                    this.handleScrollThumb(x, pointY, (byte) 1);
                } else if (!tabbed || pointY >= Screen.contentTop + Screen.tabBarHeight) {
                    this.scrolling = true;
                    int scrolledX = shown.scrollX + x;
                    // Scroll offsets map the screen point into page coordinates. On a tabbed item,
                    // the holder's left and top are subtracted as well.
                    int scrolledY = shown.scrollY + pointY;
                    int localX = scrolledX - shown.left;
                    int localY = scrolledY - shown.top;
                    if (tabbed) {
                        localX -= current.left;
                        localY -= current.top;
                    }

                    int[] hits;
                    if ((hits = this.findHitItems(shown, localX, localY)) != null) {
                        // Hits are scanned from the last one first. The first focusable element
                        // gains focus; non-focusable hits passed on the way clear focus to -1.
                        for (int i = hits.length - 1; i >= 0; --i) {
                            int element;
                            if ((element = hits[i]) != -1) {
                                if (AppBootstrap.isFocusable(shown.elementKinds[element], shown.elementFlags[element])) {
                                    if (shown.focusedElement != element) {
                                        shown.focusedElement = (short) element;
                                    }
                                    break;
                                }

                                shown.focusedElement = -1;
                            }
                        }

                        this.releaseLock();
                    }
                }
            }

            Screen.autoScroll = false;
        }
    }

    public final void onPointerDrag(int x, int y) {
        this.scrolling = false;
        if (flags2 == 1) {
            if (AppBootstrap.hitTest(x, y, 0, Screen.overlayTop, Screen.overlayWidth, Screen.overlayHeight)) {
                int localX = x - currentPage.left;
                int localY = y - currentPage.top;
                selectItemAt(currentPage, localX, localY, false);
            }

            if (y > Screen.softKeyBarRange[0] && y < Screen.softKeyBarRange[1]) {
                checkEdgeScroll(x, y);
            }

            dirty = false;
            requestRedraw(30);
            return;
        }

        // Drag handling is skipped when the press went to a dialog, or when depth2 is 1.
        if (!this.forwardedToView && !this.busy && this.depth2 != 1) {
            // The rest of this handler runs only if isTap accepts the release point against the
            // press point.
            if (!AppBootstrap.isTap(x, y, this.anchorX, this.anchorY)) {
                return;
            }

            if (y < Screen.contentTop) {
                // A header tap is passed to the screen only from a top-level window.
                if (y < Screen.titleBarRange[1] && y > Screen.headerRange[0] && screen.getActiveWindow().parent == null) {
                    screen.onHeaderTap(x);
                }
            } else if (y > Screen.contentTop && y < Screen.contentTop + Screen.contentHeight) {
                if (x <= Screen.contentWidth) {
                    Item2 shown = resolveItem(this.getCurrentItem());
                    Item2 current;
                    boolean tabbed = AppBootstrap.hasFlag((current = this.getCurrentItem()).tabMode, 1);
                    if (shown != null) {
                        if (tabbed && y < Screen.contentTop + Screen.tabBarHeight) {
                            // tap on the tab bar
                            Item2 page = current;
                            if (!this.isInteractive() && page.tabs != null) {
                                // The 10-pixel strips at each edge step one tab back or forward.
                                if (x < 10) {
                                    this.stepTab(page, -1);
                                    this.requestRedraw(30);
                                } else {
                                    if (x <= Screen.contentWidth - 10) {
                                        // For example, with a content width of 240, usable is 216
                                        // and the slots are 43 wide. The middle slot is 44 wide,
                                        // and the slots start at x 12.
                                        int usable = Screen.contentWidth - 24;
                                        int slotWidth = usable / 5;
                                        int middleWidth = slotWidth + usable % 5;
                                        int slotStart = 12;
                                        // five tab slots, the middle one takes the remainder
                                        for (int slot = 0; slot < 5; slot++) {
                                            int width = slot == 2 ? middleWidth : slotWidth;
                                            if (x >= slotStart && x < slotStart + width) {
                                                for (int i = 0; i < this.screen.tabIndices.length; i++) {
                                                    if (this.screen.tabIndices[i] == page.firstVisibleTab) {
                                                        // The slot offset is applied from the position of
                                                        // the first visible tab in screen.tabIndices. It
                                                        // applies only while the target stays in that array
                                                        // and within the item's tab count.
                                                        if (i + slot < this.screen.tabIndices.length
                                                                && this.screen.tabIndices[i + slot] < page.tabs.size()) {
                                                            this.selectTab(page, this.screen.tabIndices[i + slot]);
                                                            this.requestRedraw(30);
                                                        }
                                                        this.dirty = false;
                                                        return;
                                                    }
                                                }
                                                this.dirty = false;
                                                return;
                                            }
                                            slotStart += width;
                                        }
                                        this.dirty = false;
                                        return;
                                    }

                                    this.stepTab(page, 1);
                                    this.requestRedraw(30);
                                }
                            }
                        } else if (x <= Screen.contentWidth - Screen.scrollBarWidth) {
                            current.dragState = 0;
                            // press held longer than 800 ms
                            boolean longPress = System.currentTimeMillis() - frameTime > 800L && !this.dirty;
                            int scrolledX = shown.scrollX + x;
                            int scrolledY = shown.scrollY + y;
                            int localX = scrolledX - shown.left;
                            int localY = scrolledY - shown.top;
                            if (tabbed) {
                                localX -= current.left;
                                localY -= current.top;
                            }

                            this.selectItemAt(shown, localX, localY, longPress);
                            shown.touchX = localX;
                            shown.touchY = localY;
                            if (longPress) {
                                this.displayPageAt(shown, null, x, y);
                            }

                            this.releaseLock();
                        }
                    }
                }
            } else if (y > Screen.softKeyBarRange[0] && y < Screen.softKeyBarRange[1]) {
                checkEdgeScroll(x, y);
            }

            this.dirty = false;
            return;
        }
    }

}
