/*
 * Builds and runs a cascading popup menu whose items form a tree, with each node's children held
 * in a circular doubly linked ring reached through firstChild. Items are added with addItem or
 * insertItem. open then binds the menu to a DocumentPainter host, saves and swaps its bar handles,
 * and calls updateEnabled, which sets each item's enabled flag on the current level from the menu
 * mode and the host's state. paint draws one panel per level on the path from the root down to
 * cursor and records each drawn row's bounds; hitTest reads those bounds so handlePointer can turn
 * a tap into the key codes handleKey takes. host is only set between open and close, so
 * updateEnabled and close must run within that span.
 */
package app.ui;

import java.util.Stack;
import java.util.Vector;

/** Cascading popup menu. Items form a tree; the children of each node are kept
 *  in a circular doubly linked list. */
public final class Dialog {

    /**
     * Flat list of every node created by insertItem, whatever its level; reset walks it to unlink
     * the nodes before emptying the tree.
     */
    private Vector items = null;

    /**
     * Source of theme colours, the page list, repaint flags and the action handlers that chosen
     * items call.
     */
    private Game game = null;
    /**
     * Set by open and set back to null by close; updateEnabled and close dereference it, so both
     * need the menu to be open.
     */
    private DocumentPainter host = null;
    /** Left bar handle of the host, restored when the menu closes. */
    Handler savedLeftBar = null;
    /** Right bar handle of the host, restored when the menu closes. */
    Handler savedRightBar = null;

    /**
     * Selects behaviour: -125 drops the number prefix, maps keys through keyChars and sends item
     * commands to the current page; -122, -121, -120, 0 and 1 each pick a rule set in
     * updateEnabled; any other negative value sends actions through dispatchAction. Modes without
     * a rule set leave every enabled flag as it is.
     */
    private byte mode = 0;
    /**
     * 1 while the menu is open, 0 after close or reset; handleKey and reset call close only when
     * it is 1.
     */
    byte state = 0;
    /**
     * Hidden sentinel whose children are the top-level items; it is never painted or selected, and
     * going back to it closes the menu.
     */
    private Label root = null;
    /**
     * Currently highlighted node; the chain from it up to root decides which levels paint draws,
     * so moving it into a submenu opens another panel.
     */
    private Label cursor = null;

    /**
     * Raised by updateEnabled when no row on the cursor's level is enabled; while true,
     * moveSelection does nothing and handleKey only accepts the back and close keys.
     */
    private boolean noSelectable = false;
    /**
     * Anchor for the top-level panel; -1 in either coordinate lets paintItem choose a default
     * position on that axis.
     */
    int baseX = -1;
    int baseY = -1;
    /**
     * Working position, reset from baseX and baseY at each paint and moved by every paintItem call
     * so the next level opens beside the previous one.
     */
    private int originX = -1;
    private int originY = -1;

    /**
     * Cleared the first time a hotkey hint is shown, so the hint appears at most once for this
     * menu.
     */
    private boolean showHotkeyHint = true;
    /**
     * Minimum panel width; cinitclone sets it to 60, but paintItem replaces it with a measured
     * width before using it.
     */
    public static int panelWidth;

    /**
     * Top-level menu with room for 40 items and mode 0.
     */
    public Dialog(Game game) {
        this(40, 0, game);
    }

    /**
     * The trailing byte parameter is not read by the body.
     */
    public Dialog(int initialCapacity, int mode, Game game, byte unused) {
        this.items = new Vector(initialCapacity);
        this.root = new Label();
        this.game = game;
        this.mode = (byte) mode;
        this.root.text = "root";
    }

    public Dialog(int initialCapacity, int mode, Game game) {
        this(initialCapacity, mode, game, (byte)0);
    }

    /**
     * Adds an item with command 0 at the end of parent's children.
     */
    public final Label addItem(String label, byte action, Label parent) {
        return insertItem(label, 0, action, parent);
    }

    /**
     * Appends a node at the end of parent's ring, or of root's ring when parent is null, and
     * records it in items for reset. Labels are not checked for duplicates, so the same text can
     * be added twice.
     */
    public final Label insertItem(String label, int command, byte action, Label parent) {
        Label node = new Label();
        node.text = label;
        node.command = command;
        node.type = action;
        if (parent == null) parent = this.root;
        node.parent = parent;

        // The do-while finds the last sibling, the one whose next is firstChild. With children A,
        // B, C it starts at B, moves to C, and stops because C.next is A; with a single child A it
        // stops on A itself.
        if (parent.firstChild != null) {
            Label sibling = parent.firstChild;
            do {
                sibling = sibling.next;
            } while (sibling.next != sibling.parent.firstChild);
            // Splices the node between the last sibling and firstChild, so ring order is insertion
            // order and firstChild stays the first item.
            sibling.next = node;
            parent.firstChild.prev = node;
            node.prev = sibling;
            node.next = parent.firstChild;
        } else {
            // A lone child links to itself in both directions, which lets the ring walks elsewhere
            // stop when they come back to firstChild.
            parent.firstChild = node;
            node.next = node;
            node.prev = node;
        }
        items.addElement(node);
        return node;
    }

    /**
     * Draws one panel per level from the outermost to the cursor's own level; the position each
     * panel leaves behind decides where the next one opens.
     */
    public final void paint(CanvasPainter g) {
        // Resets every node's bounds to -1 so that rows painted last time but hidden now count as
        // not shown in hitTest.
        clearItems(root);
        originX = baseX;
        originY = baseY;

        Stack parentChain = new Stack();
        // With no cursor yet, the first top-level item is treated as selected.
        if (cursor == null) cursor = root.firstChild;
        Label current = cursor;
        // Pushes the cursor and each ancestor below root. For cursor C under B under top-level A
        // the stack holds C, B, A, so A's level is popped and painted first and C's level last,
        // with isLast true, in the active colours.
        do {
            parentChain.push(current);
            current = current.parent;
        } while (current != null && current != root);

        while (parentChain.size() != 0) {
            paintItem((Label) parentChain.pop(), g, parentChain.size() == 0);
        }
    }

    /**
     * Draws the panel holding menuItem and its siblings with menuItem highlighted, stores each
     * drawn row's bounds in its node, and leaves originX and originY where the next level should
     * start.
     */
    private final void paintItem(Label menuItem, CanvasPainter g, boolean isLast) {
        if (menuItem == null) return;
        Label siblingsCursor = menuItem.parent.firstChild;

        Vector siblings = new Vector(8);
        int font;
        // Row height is the font height plus 2, and one more pixel is added below; a 12-pixel font
        // gives rows of 15.
        int itemHeight = Bytes.fontHeight(font = Bytes.fontIndex(g.getFont())) + 2;
        // Placeholder until menuItem is met in the sibling walk below; it then becomes menuItem's
        // index in the list.
        int activeIndex = 99999;

        int maxWidth = 0;
        // The minimum menu width is measured on a fixed sample string. It overwrites the public
        // static panelWidth on every paint.
        panelWidth = Bytes.stringWidth(font, "\u7f2c\u7f2c\u7f2c ");
        // Width added to every row in numbered modes to leave room for the prefix drawn before the
        // label.
        int prefixWidth = Bytes.stringWidth(font, "9.");
        // Walks the ring once from firstChild, keeping the widest row (label, prefix unless mode
        // is -125, and 7 pixels for a submenu arrow) and collecting the rows in display order.
        do {
            int itemWidth = Bytes.stringWidth(font, siblingsCursor.text);
            if (this.mode != -125) itemWidth += prefixWidth;
            if (siblingsCursor.firstChild != null) itemWidth += 7;
            if (maxWidth < itemWidth) maxWidth = itemWidth;
            if (siblingsCursor == menuItem) activeIndex = siblings.size();
            siblings.addElement(siblingsCursor);
            siblingsCursor = siblingsCursor.next;
        } while (siblingsCursor != menuItem.parent.firstChild);

        // The panel is at least panelWidth wide, then gets 10 pixels of padding.
        if (maxWidth < panelWidth) maxWidth = panelWidth;
        maxWidth += 10;
        itemHeight++;

        int totalItems = siblings.size();
        int totalHeight = itemHeight * totalItems;
        // 1 when soft keys are shown outside full screen; that layout keeps 10 more pixels clear
        // above the status bar and anchors the top panel to the header and the right screen edge.
        int reservedSoft = (Game.hasSoftkeys() && !Config.fullScreen) ? 1 : 0;
        int maxHeight = reservedSoft != 0 ? Game.statusBarBounds[0] - 10 : Game.statusBarBounds[0];

        // Example: with 200 pixels of height and 15-pixel rows, 13 rows fit; 20 items need 300
        // pixels, so the list scrolls.
        int visibleItems = maxHeight / itemHeight;
        boolean scrolling = totalHeight > maxHeight;

        int menuHeight;
        int displayCount;
        // When scrolling, one row fewer is shown and its height is split into two half-row strips
        // for the up and down arrows: 12 rows of 15 give a panel of 15 * 13 + 1 = 196 pixels.
        if (scrolling) {
            menuHeight = totalHeight + 1;
            displayCount = visibleItems - 1;
            menuHeight = itemHeight * (displayCount + 1) + 1;
            // Marks the parent as scrolled so hitTest checks this level's arrow strips.
            menuItem.parent.layout = 1;
        } else {
            menuHeight = totalHeight + 1;
            displayCount = totalItems;
        }

        // The first panel takes a default y; a deeper panel whose bottom would come within 4
        // pixels of the status bar is lifted so its bottom stays 6 pixels above it.
        if (reservedSoft != 0) {
            if (this.originY == -1) {
                this.originY = Game.headerBounds[1] - 2;
            } else if (this.originY + menuHeight > Game.statusBarBounds[0] - 4) {
                this.originY = Game.statusBarBounds[0] - 4 - menuHeight - 2;
            }
            // In soft-key mode panels open leftwards: the first is flush with the right screen
            // edge, and a deeper one reaches across the previous panel's left edge. Example:
            // previous x 100 and width 70 place it at 100 - 68 + 1 = 33, so it spans to 103.
            originX = originX == -1 ? Game.screenWidth - maxWidth : originX - (maxWidth - 2) + 1;
        } else {
            if (this.originY == -1) {
                // Without soft keys the first panel sits on the status bar with its bottom 2
                // pixels above it and x at 2; deeper panels take the x moved right at the end of
                // the previous call.
                this.originY = Game.statusBarBounds[0] - menuHeight - 2;
            } else if (this.originY + menuHeight > Game.statusBarBounds[0] - 4) {
                this.originY = Game.statusBarBounds[0] - 4 - menuHeight - 2;
            }
            if (originX == -1) originX = 2;
        }
        // Keeps the panel on screen: x is clamped at 0 and pulled left when the right edge would
        // pass screenWidth, and y is clamped at 0.
        if (originX < 0) originX = 0;
        if (originX + maxWidth > Game.screenWidth) originX = Game.screenWidth - maxWidth + 1;
        if (this.originY < 0) this.originY = 0;

        // Copies the palette entries this menu uses. The indices below point into this local
        // array, not into game.themeColors.
        int[] colors = new int[]{
            game.themeColors[2], game.themeColors[3], game.themeColors[4],
            game.themeColors[5], game.themeColors[45], game.themeColors[46],
            game.themeColors[67], game.themeColors[68], game.themeColors[69],
            game.themeColors[70], game.themeColors[71], game.themeColors[72],
            game.themeColors[73], game.themeColors[130], game.themeColors[131],
            game.themeColors[132], game.themeColors[169], game.themeColors[170],
            game.themeColors[171], game.themeColors[172], game.themeColors[173],
            game.themeColors[174], game.themeColors[175], game.themeColors[176],
            game.themeColors[177], game.themeColors[178], game.themeColors[103],
            game.themeColors[179], game.themeColors[180], game.themeColors[181],
            game.themeColors[182], game.themeColors[100]
        };

        // The cursor's own level (isLast) takes one set of fill and frame colours and outer levels
        // another; the fill and inner frame sit one pixel in, then two frames lie on the panel
        // edge and one a pixel outside it.
        g.graphics.setColor(isLast ? colors[0] : colors[4]);
        g.graphics.fillRect(originX + 1, this.originY + 1, maxWidth - 2, menuHeight - 2);
        g.graphics.setColor(isLast ? colors[1] : colors[11]);
        g.drawFrame(originX + 1, this.originY + 1, maxWidth - 2, menuHeight - 2, 0, false);
        g.graphics.setColor(colors[2]);
        g.drawFrame(originX, this.originY, maxWidth, menuHeight, 1, false);
        g.drawFrame(originX, this.originY, maxWidth, menuHeight, 0, false);
        g.graphics.setColor(colors[31]);
        g.drawFrame(originX - 1, this.originY - 1, maxWidth + 2, menuHeight + 2, 1, false);

        // topY starts at the panel top and is moved to the selected row, so the next level opens
        // beside that row.
        int startIndex = 0;
        int topY = this.originY;
        if (scrolling) {
            // Draws the up arrow in the top half-row strip and shifts the rows down by half a row.
            int midX = originX + (maxWidth >> 1);
            int midY = this.originY + (itemHeight >> 2);
            g.setColor(isLast ? colors[7] : colors[8]);
            g.drawArrow(midX - 3, midY + 3, (byte) 2, false);
            this.originY += itemHeight >> 1;
            // Scrolls only as far as needed to show the selected row as the last visible one.
            // Example: activeIndex 15 with 12 rows shown gives startIndex 4 and rows 4 to 15; an
            // index under 12 keeps startIndex 0.
            if (activeIndex - (displayCount - 1) > 0) {
                startIndex = activeIndex - (displayCount - 1);
            }
        }

        // Character code of the number shown in front of each item ('1' for the first one).
        int numberChar = startIndex + 49;

        // Each drawn row stores its bounds; rows outside the window keep the -1 bounds from
        // clearItems. Numbers count on from startIndex, so with startIndex 4 the first prefix
        // shown is 5.
        for (int i = startIndex; i < displayCount + startIndex; i++) {
            Label item = (Label) siblings.elementAt(i);
            item.left = (short) originX;
            item.top = (short) this.originY;
            item.width = (short) maxWidth;
            item.height = (short) itemHeight;

            // A selected but disabled row gets neither the highlight bar nor the selected text
            // colour; it is drawn like any other disabled row.
            boolean isSelected = (i == activeIndex);
            if (isSelected && item.enabled) {
                topY = this.originY;
                // The highlight is drawn between pushState and popState so its colours do not
                // carry into the label drawing.
                g.pushState();
                g.setColor(colors[3]);
                g.graphics.drawLine(originX + 3, this.originY + 2, originX + maxWidth - 4, this.originY + 2);
                // The dark theme (Game.darkTheme) takes a single fill over a banded gradient for the
                // highlight.
                if (Game.darkTheme) {
                    g.graphics.fillRect(originX + 2, this.originY + 3, maxWidth - 4, itemHeight - 5);
                } else {
                    g.drawBars(new int[]{colors[3], colors[27], colors[28], colors[29], colors[30]},
                        originX + 2, this.originY + 3, maxWidth - 4, itemHeight - 5, false);
                }
                g.setColor(colors[30]);
                g.graphics.drawLine(originX + 3, this.originY + itemHeight - 2, originX + maxWidth - 4, this.originY + itemHeight - 2);
                g.popState();
            }

            if (!item.enabled) {
                g.setColor(isLast ? colors[5] : colors[13]);
            } else {
                if (isSelected) {
                    g.setColor(isLast ? colors[6] : colors[26]);
                } else {
                    g.setColor(isLast ? colors[7] : colors[8]);
                }
            }

            String text;
            if (this.mode != -125) {
                // Builds the prefix from the character code and 46, the code of '.', giving "1.",
                // "2." and so on.
                String numStr = new String(new byte[]{(byte) numberChar, 46});
                text = Bytes.concat(numStr, item.text);
                numberChar++;
            } else {
                text = item.text;
            }

            // The label starts 4 pixels in from the panel edge, in a box 3 pixels narrower than
            // the panel.
            g.drawAlignedOpt(text, originX + 4, this.originY + 2, maxWidth - 3, itemHeight - 3, 1, 2, false);

            // Rows with children get a submenu arrow near the right edge, in the selected colour
            // on the selected row.
            if (item.firstChild != null) {
                int arrowX = originX + maxWidth - 6 + 1;
                int arrowY = this.originY + (itemHeight >> 1);
                g.pushState();
                g.setColor(isSelected ? colors[6] : (isLast ? colors[7] : colors[8]));
                g.drawArrow(arrowX - 4, arrowY - 4, (byte) 0, false);
                g.popState();
            }

            this.originY += itemHeight;
        }

        // The down arrow goes in the half-row strip below the last shown row.
        if (scrolling) {
            int midX = originX + (maxWidth >> 1);
            int midY = this.originY + (itemHeight >> 2);
            g.setColor(isLast ? colors[7] : colors[8]);
            g.drawArrow(midX - 3, midY - 3, (byte) 3, false);
        }

        // Sets the origin for the next, deeper level. It always starts at the selected row. Only
        // without soft keys does it also move right to overlap the right edge by 2 pixels. In
        // soft-key mode the x shift happens where the next call places originX instead.
        if (reservedSoft != 0) {
            this.originY = topY;
        } else {
            this.originY = topY;
            originX += maxWidth - 2;
        }

        // Only empties this local list of siblings; the field items is not touched.
        siblings.removeAllElements();
    }

    /**
     * Finds which open level a tap lands in and turns it into a key: a miss closes the menu, the
     * arrow strips act as the up and down keys, and an enabled row, already made the cursor by
     * hitTest, acts as the select key.
     */
    public final void handlePointer(int px, int py) {
        if (this.cursor == null) return;
        // Builds the path from the cursor up to its top-level ancestor, so the innermost panel,
        // drawn last and on top, is tested first.
        Vector path = new Vector();
        Label node = this.cursor;
        do {
            path.addElement(node);
            node = node.parent;
        } while (node != null && node != root);

        int hit = -1;
        // Drops levels from the front until one reports a hit; 1001 for a disabled row and 10001
        // also end the search but lead to no action.
        while (path.size() != 0) {
            hit = hitTest((Label) path.elementAt(0), px, py);
            if (hit >= 0) break;
            path.removeElementAt(0);
        }
        path.removeAllElements();

        if (hit == -1) close();
        else if (hit == 998) handleKey(1);
        else if (hit == 999) handleKey(6);
        else if (hit == 1000) handleKey(8);
    }

    /** Returns -1 for a miss, 998/999 for the scroll areas above/below the list,
     *  10001 when a submenu of the item is shown, 1000 for an enabled item
     *  (which becomes the cursor) and 1001 for a disabled one. */
    private final int hitTest(Label menuItem, int px, int py) {
        // menuItem is the highlighted row of one level; its siblings carry the bounds paintItem
        // stored for them.
        if (menuItem == null) return -1;
        int result = -1;
        Label first = menuItem.parent.firstChild;
        Label item = first;

        // All rows of a level share left and width, so the first row's bounds reject taps outside
        // the panel's columns. The check is skipped when the first row has no bounds, as when it
        // is scrolled out of view.
        if (first.left >= 0) {
            if (px < item.left || px > item.left + item.width) return -1;
        }

        boolean isScrolling = menuItem.parent.layout == 1;
        boolean isFirstItem = true;
        // Height of each arrow strip tested above the first shown row and below the last one.
        int lineH = Bytes.fontHeight(game.fontSize) >> 1;

        do {
            if (item.left >= 0) {
                if (isScrolling) {
                    // The first row with bounds is the top shown row, so a tap just above it hits
                    // the up strip. If menuItem's submenu panel is on screen, the result is 10001
                    // instead, which handlePointer ignores.
                    if (isFirstItem && py >= item.top - lineH && py < item.top) {
                        if (menuItem.firstChild == null || menuItem.firstChild.left < 0) return 998;
                        return 10001;
                    }
                    // A shown row whose next sibling has no bounds is the last shown row, so a tap
                    // just below it hits the down strip.
                    if (item.next.left < 0 && py >= item.top + item.height && py < item.top + item.height + lineH) {
                        if (menuItem.firstChild == null || menuItem.firstChild.left < 0) return 999;
                        return 10001;
                    }
                    isFirstItem = false;
                }
                // A hit on an enabled row moves the cursor there and clears noSelectable before
                // handlePointer sends the select key.
                if (Bytes.contains(px, py, item.left, item.top, item.width, item.height)) {
                    if (item.enabled) {
                        result = 1000;
                        cursor = item;
                        noSelectable = false;
                    } else {
                        result = 1001;
                    }
                    break;
                }
            }
            item = item.next;
        } while (item != first);

        return result;
    }

    /**
     * Handles one key for the open menu: keypad keys pick a row directly, other codes move, enter,
     * go back, select or close. Paths that do not return early end with a repaint request.
     */
    public final void handleKey(int keyCode) {
        // With no cursor, the key only closes a menu still marked open, and nothing is repainted.
        if (cursor == null) {
            if (state == 1) close();
            return;
        }

        boolean needRedraw = true;

        // With no enabled row on this level, only 2 or 42 (back) and -7 (close) do anything.
        if (noSelectable) {
            if (keyCode == 2 || keyCode == 42) {
                navigate(-1);
                noSelectable = false;
            }
            if (-7 == keyCode) {
                close();
                noSelectable = false;
            }
        } else {
            if (BrowserCanvas.isKeypadKey(keyCode)) {
                // Mode -125 takes every keypad key as a row choice; other modes keep '*' and '#'
                // for going back and entering.
                if (mode == -125 || (keyCode != 35 && keyCode != 42)) {
                    Vector siblings = collectSiblings(cursor);
                    // String.indexOf with an int looks up the key's character. In mode -125, '0'
                    // picks the first row and '#' the twelfth; in other modes '1' picks the first
                    // and '0' finds nothing. Example: '3' (code 51) gives index 2, the third
                    // sibling.
                    int idx = mode == -125 ? keyChars.indexOf(keyCode) : "123456789".indexOf(keyCode);
                    // Out-of-range or disabled choices return at once, without a repaint.
                    if (idx == -1 || idx >= siblings.size()) {
                        return;
                    }
                    Label newItem = (Label) siblings.elementAt(idx);
                    if (!newItem.enabled) return;
                    cursor = newItem;
                    // close runs before the command or action, so the host's bars are restored
                    // before the chosen handler runs.
                    if (mode == -125) {
                        close();
                        game.getCurrentPage().sendCommand(cursor.command);
                    } else {
                        byte action = cursor.type;
                        if (cursor.firstChild == null) {
                            close();
                            // -128 marks an item without an action
                            if (action != -128) {
                                // A negative mode routes the action through dispatchAction, together
                                // with the mode.
                                if (mode >= 0) game.handleAction(action);
                                else game.dispatchAction(mode, action, null);
                            }
                        } else {
                            // A row with children opens its submenu instead of running an action.
                            navigate(1);
                        }
                    }
                    siblings.removeAllElements();
                } else {
                    // '*' (42) goes back a level and '#' (35) enters the submenu.
                    navigate(keyCode == 42 ? -1 : 1);
                }
            } else {
               // Each direction or command has two codes handled alike. Up, down and entering set
               // their own repaint flag in moveSelection or navigate, so needRedraw is cleared for
               // them.
               switch (keyCode) {
                case 1:
                case 50:
                    moveSelection(-1);
                    needRedraw = false;
                    break;
                case 2:
                case 52:
                    navigate(-1);
                    break;
                case 5:
                case 54:
                    navigate(1);
                    needRedraw = false;
                    break;
                case 6:
                case 56:
                    moveSelection(1);
                    needRedraw = false;
                    break;
                case -6:
                case 8:
                case 53:
                   {
                        // A disabled cursor makes the select key do nothing besides the repaint.
                        // In mode -125 the command goes through runCommand, where a keypad choice
                        // uses sendCommand.
                        if (cursor != null && cursor.enabled) {
                            if (mode == -125) {
                                close();
                                game.getCurrentPage().runCommand(cursor.command);
                                break;
                            }
                            byte action = cursor.type;
                            if (cursor.firstChild == null) {
                                close();
                                if (action != -128) {
                                    if (mode >= 0) game.handleAction(action);
                                    else game.dispatchAction(mode, action, null);
                                    // Shows the hotkey hint once, for the first action that has one.
                                    if (mode == 0 && showHotkeyHint) {
                                        // An action's position in this list is its index into
                                        // WebClient.hotkeyLabels.
                                        int[] actions = {1, 11, 12, 14, 23, 21, 4, 28, 13};
                                        boolean found = false;
                                        int foundIdx = -1;
                                        for (int i = 0; i < actions.length; i++) {
                                            if (action == actions[i]) { found = true; foundIdx = i; break; }
                                        }
                                        if (found) {
                                            game.showPopup(WebClient.hotkeyLabels[foundIdx]);
                                            showHotkeyHint = false;
                                        }
                                    }
                                }
                                break;
                            }
                            navigate(1);
                        }
                    }
                    break;
                case -7:
                    close();
                    break;
                default:
                    break;
                }
            }
        }

        // Repaint flags are OR-ed in, so flags set earlier by navigate or moveSelection are kept.
        if (needRedraw) {
            game.repaintFlags |= 0x1e;
        }
        game.repaint();
    }

    /** 1 enters the cursor's submenu, -1 goes back to the parent level. */
    private void navigate(int direction) {
        // Ignores any other direction and a missing cursor.
        if (direction != -1 && direction != 1 || cursor == null) return;

        if (direction == 1) {
            // Entering only works on a row with children; updateEnabled then computes the new
            // level's flags and moves the cursor to its first enabled row, or raises noSelectable.
            if (cursor.firstChild != null) {
                cursor = cursor.firstChild;
                updateEnabled();
                game.repaintFlags |= 0x10;
                return;
            }
        } else if (direction == -1 && cursor.parent != null) {
            // Going back from a deeper level just moves the cursor to the parent row, keeping that
            // level's flags as they were; going back from the top level closes the menu.
            if (cursor.parent != root) {
                cursor = cursor.parent;
                return;
            }
            close();
            game.repaintFlags |= 0x1e;
        }
    }

    /**
     * Moves to the previous or next enabled sibling, wrapping around the ring. Example: in A, B, C
     * with B disabled, delta 1 from A lands on C, and from C wraps to A.
     */
    private void moveSelection(int delta) {
        if (noSelectable) return;
        if (delta != -1 && delta != 1 || cursor == null) return;

        // The loop needs an enabled row on the level; the noSelectable guard above keeps it from
        // running when updateEnabled found none.
        do {
            if (delta == 1) cursor = cursor.next;
            else if (delta == -1) cursor = cursor.prev;
        } while (!cursor.enabled);

        game.repaintFlags |= 0x10;
    }

    /**
     * Expects host from open: it restores the bar handles saved there, detaches the menu from the
     * host's contextPanel when attached, and forgets host.
     */
    public final void close() {
        state = 0;
        host.setBars(savedLeftBar, savedRightBar);
        if (host.contextPanel == this) host.contextPanel = null;
        host = null;
    }

    /**
     * host is assigned before updateEnabled runs because updateEnabled reads the host's state. The
     * cursor restarts at the first top-level item, then moves to the first enabled one.
     */
    public final void open(DocumentPainter parent) {
        host = parent;
        cursor = root.firstChild;
        savedLeftBar = parent.getLeftBarDefault();
        savedRightBar = parent.getRightBarDefault();
        // Keeps the left handle but swaps the right one for the game's barFlags while the menu is
        // shown.
        parent.setBars(savedLeftBar, game.barFlags);
        state = 1;
        updateEnabled();
    }

    /**
     * Walks depth first through children and later siblings, stopping when a ring wraps back to
     * its firstChild. Recursion depth grows with the number of siblings as well as with tree
     * depth.
     */
    private final void clearItems(Label item) {
        if (item == null) return;
        if (item.firstChild != null) clearItems(item.firstChild);
        if (item.next != null && item.next != item.parent.firstChild) clearItems(item.next);
        item.width = -1; item.height = -1; item.top = -1; item.left = -1;
    }

    /**
     * Closes the menu if open, then unlinks text, next, first child and parent of every node so
     * the tree can be rebuilt with addItem; baseX, baseY and mode are kept.
     */
    public final void reset() {
        if (state == 1) close();
        for (int i = 0; i < items.size(); i++) {
            Label item = (Label) items.elementAt(i);
            item.text = null;
            item.next = null;
            item.firstChild = null;
            item.parent = null;
        }
        items.removeAllElements();
        root.firstChild = null;
        state = 0;
    }

    /**
     * Returns the ring of current's level in display order, starting at the parent's firstChild.
     * current must have a parent, so root itself cannot be passed.
     */
    private static Vector collectSiblings(Label current) {
        Vector result = new Vector(10);
        Label start = current.parent.firstChild;
        do {
            result.addElement(start);
            start = start.next;
        } while (start != current.parent.firstChild);
        return result;
    }

    /** Enables or disables the cursor's siblings for the menu mode and host state,
     *  then moves the cursor to the first enabled one. */
    private final void updateEnabled() {
        // page is the host's selected item; several rules below treat a null page as nothing
        // selected.
        Vector siblings = collectSiblings(cursor);
        ArrayUtil page = host.getSelectedItem();

        for (int i = 0; i < siblings.size(); i++) {
            Label item = (Label) siblings.elementAt(i);

            // Inside each mode block an inner break ends up disabling the item, either through the
            // outer break and the last line of the loop body or through the block's own disabling
            // line, while continue keeps the flag as set. Example: in mode 0, type 8 with no
            // visited pages breaks and ends disabled.
            switch (mode) {
                case -125:
                   {
                        // Mode -125 rules key on item.command; commands not listed stay enabled.
                        item.enabled = true;
                        switch (item.command) {
                        case -1012:
                        case -1011:
                        case -1009:
                        case -1006:
                        case -1005:
                        case -1003:
                        case -1002:
                        case -1001:
                            // These commands are disabled whenever the host has positive flags or
                            // is interactive. Otherwise they stay enabled only when the row is
                            // unavailable and menuState is not 1. Note that the line after the inner
                            // continue is never reached.
                            if (host.windowKind <= 0 && !host.isInteractive()) {
                                if (!page.isLoading()) {
                                    if (host.menuState != 1) continue;
                                    item.enabled = false;
                                    continue;
                                } else {
                                    item.enabled = false;
                                }
                            } else {
                                item.enabled = false;
                            }
                            continue;
                        // Stays enabled only when access is allowed, windowKind is at most 0, the
                        // host is not interactive, the row is not loading and menuState is not 1.
                        case -1008:
                            if (!Game.isAccessAllowed()) {
                                item.enabled = false;
                            }
                            if (host.windowKind <= 0 && !host.isInteractive()
                                    && !page.isLoading() && host.menuState != 1) {
                                continue;
                            }
                            break;
                        // Disabled while game.pages holds one page or none.
                        case -1007:
                        case -1004:
                            if (game.pages.size() <= 1) {
                                break;
                            }
                            continue;
                        default:
                            continue;
                        }
                        break;
                   }
                case -122:
                   {
                        // Mode -122 rules read a state from the downloads page's SessionInfo; the
                        // local byte named mode hides the field here. Each listed state disables
                        // the type, and unlisted types stay enabled.
                        item.enabled = true;
                        byte mode = ((SessionInfo) game.downloadsPage.skin).getState();
                        switch (item.type) {
                        case 1:
                        case 3:
                        case 13:
                            if (mode == -2) item.enabled = false;
                            continue;
                        case 10:
                            if (mode == -2 || mode == 1 || mode == 3) item.enabled = false;
                            continue;
                        case 11:
                            if (mode == -2 || mode == -1 || mode == 0) item.enabled = false;
                            continue;
                        case 12:
                            if (mode == -2 || mode == -1 || mode == 0) item.enabled = false;
                            continue;
                        default:
                            continue;
                        }
                   }
                case -121:
                   {
                        // Mode -121 rules ask the current page's FileBrowserScreen: types 0 and
                        // 102 need canModify, type 3 needs a clipboard.
                        item.enabled = true;
                        switch (item.type) {
                        case 0:
                        case 102:
                            if (!((FileBrowserScreen) game.getCurrentPage().skin).canModify()) item.enabled = false;
                            continue;
                        case 3:
                            if (!((FileBrowserScreen) game.getCurrentPage().skin).hasClipboard()) break;
                            continue;
                        case 103:
                           {
                                // The selected row is found through the page's order array at the
                                // selected position; blank text disables type 103.
                                ArrayUtil activeItem = game.getTarget().getSelectedItem();
                                int rowIndex = activeItem.selected;
                                Row row = (Row) activeItem.rows.elementAt(activeItem.order[rowIndex]);
                                if (Bytes.isBlank(row.text)) item.enabled = false;
                           }
                            continue;
                        default:
                            continue;
                        }
                        break;
                   }
                case -120:
                   {
                        // Mode -120 rules look up a favourite only when the page handler is
                        // Favorites, its row exists and that row lacks flag 2; with no favourite
                        // most of the listed types end disabled.
                        item.enabled = true;
                        // This local cursor shadows the field. With no row, cursor is -1 and favourite
                        // stays null.
                        int cursor = page == null ? -1 : page.selected;
                        Label favourite = null;
                        Row row;
                        if (page != null && page.handler instanceof Favorites && (row = ((Favorites) page.handler).getRow()) != null
                                && !Bytes.hasFlag(row.flags[0], 2)) {
                            favourite = Favorites.findItem(row.id);
                        }
                        switch (item.type) {
                        case 4:
                            if (Favorites.activeItems.size() <= 0) {
                                break;
                            }
                            continue;
                        case 6:
                        case 9:
                            if (cursor != -1 && favourite != null && !Bytes.hasFlag(favourite.layout, 1)) {
                                continue;
                            }
                            item.enabled = false;
                            continue;
                        case 7:
                            if (!host.isPending() && host.findNextIndex(-1) != -1) {
                                continue;
                            }
                            break;
                        case 11:
                        case 12:
                        case 15:
                            if (favourite != null && page.count > 0) {
                                continue;
                            }
                            item.enabled = false;
                            continue;
                        case 13:
                            // Needs more than one row and a cursor past the first positions: above
                            // 0 when the favourite's group is -1, above 1 otherwise. Example:
                            // group 3 with cursor 1 is disabled, cursor 2 enabled.
                            if (favourite != null && page.count > 1 && (favourite.group != -1 || cursor > 0) && (favourite.group == -1 || cursor > 1)) {
                                continue;
                            }
                            item.enabled = false;
                            continue;
                        case 14:
                            // Needs more than one row and the cursor before the last; with 5 rows,
                            // cursor 4 disables it.
                            if (favourite != null && page.count > 1 && cursor < page.count - 1) {
                                continue;
                            }
                            item.enabled = false;
                            continue;
                        default:
                            continue;
                        }
                        item.enabled = false;
                        continue;
                   }
                case 0:
                case 1:
                   {
                        // Modes 0 and 1 share these rules, keyed on item.type; unlisted types stay
                        // enabled.
                        item.enabled = true;
                        switch (item.type) {
                        case -104:
                            if (!host.canExecute()) {
                                break;
                            }
                            continue;
                        case 8:
                            if (Game.visitedPages.size() <= 0) {
                                break;
                            }
                            continue;
                        case 11:
                            // Types 11 and 12 need the host not pending and findNextIndex to find
                            // something in direction 1 or -1 respectively.
                            if (!host.isPending() && host.findNextIndex(1) != -1) {
                                continue;
                            }
                            item.enabled = false;
                            continue;
                        case 12:
                            if (!host.isPending() && host.findNextIndex(-1) != -1) {
                                continue;
                            }
                            item.enabled = false;
                            continue;
                        case 14:
                            if (!host.isPending() && page != null && page.link != null) {
                                continue;
                            }
                            item.enabled = false;
                            continue;
                        case 21:
                        case 22:
                        case 24:
                        case 25:
                            if (game.pages.size() <= 1) {
                                break;
                            }
                            continue;
                        case 28:
                           {
                                // Enabled only when the focused field's info starts with a String
                                // that TextUtil.isValidUrl accepts.
                                Object[] link = page == null ? null : DocumentPainter.currentFieldInfo(page);
                                String target = link != null && link[0] instanceof String ? (String) link[0] : null;
                                if (target != null && TextUtil.isValidUrl(target)) {
                                    continue;
                                }
                                item.enabled = false;
                                continue;
                           }
                        case 36:
                           {
                                short rowIndex = page == null ? -1 : page.selected;
                                if (page != null && rowIndex != -1) {
                                    byte kind = page.kinds[rowIndex];
                                    byte subKind = page.subKinds[rowIndex];
                                    short stamp = page.stamps[rowIndex];
                                    // The focused element must be an image, on an unrestricted
                                    // row. In advanced mode, a restricted row also qualifies if
                                    // option bit 8 is clear, the host is not interactive and the
                                    // stamp is still current.
                                    if (Bytes.isImageKind(kind, subKind) && (page.restricted == 0 || Config.advancedMode != 0
                                            && !Bytes.hasFlag(page.options, 8) && !host.isInteractive()
                                            && stamp > Game.now - Clock.stampLifetime)) {
                                        continue;
                                    }
                                    item.enabled = false;
                                    continue;
                                }
                                item.enabled = false;
                                continue;
                           }
                        case 47:
                            if (page != null && page.selected != -1) {
                                byte kind = page.kinds[page.selected];
                                byte subKind = page.subKinds[page.selected];
                                // Disabled when the focused element is neither an image nor
                                // viewable, and when nothing is selected.
                                if (!Bytes.isImageKind(kind, subKind) && !Bytes.isViewable(kind, subKind)) {
                                    break;
                                }
                                continue;
                            }
                            item.enabled = false;
                            continue;
                        case 48:
                            // Type 48 tests for an "ext:" prefix, while type 63 rejects "ext:" or
                            // "command/" anywhere in the URL.
                            if (page != null && page.url != null && page.selected != -1 && !page.url.startsWith("ext:")) {
                                continue;
                            }
                            item.enabled = false;
                            continue;
                        case 56:
                            // Cases 56 to 58 are a radio group: the entry for the current font
                            // size is disabled, and the same pattern applies to colour scheme and
                            // navigation mode.
                            if (Config.appliedFontSize == 2) {
                                break;
                            }
                            continue;
                        case 57:
                            if (Config.appliedFontSize == 1) {
                                break;
                            }
                            continue;
                        case 58:
                            if (Config.appliedFontSize == 0) {
                                break;
                            }
                            continue;
                        case 61:
                            if (page != null && page.selected != -1) {
                                if (!Bytes.isImageKind(page.kinds[page.selected], page.subKinds[page.selected])) {
                                    break;
                                }
                                continue;
                            }
                            item.enabled = false;
                            continue;
                        case 63:
                           {
                                String url = page == null ? null : page.url;
                                if (url != null && url.indexOf("ext:") == -1 && url.indexOf("command/") == -1) {
                                    continue;
                                }
                                item.enabled = false;
                                continue;
                           }
                        // Types 67/68 and 72/73 disable the entry matching the applied colour
                        // scheme or navigation mode.
                        case 67:
                            if (Config.appliedColorScheme == 0) {
                                break;
                            }
                            continue;
                        case 68:
                            if (Config.appliedColorScheme == 1) {
                                break;
                            }
                            continue;
                        case 72:
                            if (Config.appliedNavigationMode == 0) {
                                break;
                            }
                            continue;
                        case 73:
                            if (Config.appliedNavigationMode == 1) {
                                item.enabled = false;
                            }
                            continue;
                        default:
                            continue;
                        }
                        break;
                   }
                // Any other mode leaves the enabled flags untouched.
                default:
                    continue;
            }
            item.enabled = false;
        }

        // The cursor moves to the first enabled sibling in ring order, even if it was already on a
        // later enabled one; if none is enabled, noSelectable is raised and the cursor stays put.
        boolean found = false;
        for (int i = 0; i < siblings.size(); i++) {
            if (((Label) siblings.elementAt(i)).enabled) {
                cursor = (Label) siblings.elementAt(i);
                found = true;
                break;
            }
        }
        noSelectable = !found;
        siblings.removeAllElements();
    }

    // ---- Static initializer ----
    public static void cinitclone() {
        // In mode -125 a key's position in keyChars is the index of the row it picks.
        keyChars = "0123456789*#";
        panelWidth = 60;
    }
    /**
     * Nulls keyChars and zeroes panelWidth; cinitclone must run again before mode -125 keys are
     * handled.
     */
    public static void clears() {
        keyChars = null;
        panelWidth = 0;
    }
    /**
     * Read by handleKey; set by cinitclone and cleared by clears.
     */
    private static String keyChars;
    static { Static.regClass(15); cinitclone(); }
}
