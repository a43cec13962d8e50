package ui;
import java.util.Hashtable;

import lib.TextBox;

/**
 * Handles menus, panels and text input for the current page.
 */
public final class MenuHost {

  private Game game = null;
  MenuPanel menuPanel = null;
  MenuHost parent = null;
  private Handler searchHandler = null;
  MenuPanel activePanel = null;
  private Hashtable imageCache = new Hashtable();
  Screen screen = null;
  private byte mode = 0;
  byte busyLevel = 0;
  String statusText = null;
  int statusValue = 0;
  Object userData = null;
  private boolean active = false;
  private boolean scrolling = false;
  private boolean pressed = false;
  private boolean held = false;
  private boolean repeated = false;
  private int lastX = 0;
  private int lastY = 0;
  private static long lastTime;
  private int scrollOffset = 0;
  private byte keyState;
  private byte inputKind = -1;
  private byte menuKeyChar = -1;
  private Object cachedState = null;
  private byte fallbackMode = -1;
  private byte fallbackIndex = -1;
  private Object cachedValue = null;
  private byte inputState = 0;
  public byte flags = 0;
  private ArrayUtil menu = null;
  private Handler leftHandler = null;
  private Handler rightHandler = null;
  private static int[] lookupTable;

  /**
   * Starts an input prompt only when no prompt is pending (inputState 0): it stores the request,
   * clears the fallback and cached value, sets state 1 and shows the menu. In state 1 it does
   * nothing and returns false. In state 2 it only resets to 0, so the next call can start a new
   * prompt.
   */
  public final boolean beginInput(byte kind, byte subKind, Object data) {
    boolean started = false;

    if (this.inputState == 0) {
      this.inputKind = kind;
      this.menuKeyChar = subKind;
      this.cachedState = data;
      this.fallbackMode = -1;
      this.fallbackIndex = -1;
      this.cachedValue = null;
    }

    if (this.inputState == 0) {
      started = true;
      this.inputState = 1;
      this.showMenu(this.menuItems(kind, subKind), 0, 0);
    } else if (this.inputState == 2) {
      this.inputState = 0;
    }

    return started;
  }

  /**
   * Builds the menu labels for an input kind. Kind -120 returns null for any sub-kind other than
   * 4, 12, 33 and 34, so callers must accept a null array.
   */
  private final String[] menuItems(int kind, int subKind) {
    String[] items = null;

    switch (kind) {
      case -127: {
        boolean showSecond = true;

        // If measuring storage throws, showSecond stays true and both entries are offered.
        try {
          showSecond = Storage.measure(Storage.entries[3]) < 5120;
        } catch (Exception e) {
        }

        items = new String[showSecond ? 2 : 1];
        // The first label depends on whether a session exists and its controller reports active.
        if (this.game.session != null && ((Controller) this.game.session.controller).isActive()) {
          items[0] = WebClient.labels[40];
        } else {
          items[0] = WebClient.strings[30];
        }

        if (showSecond) {
          items[1] = WebClient.strings[13];
        }
        break;
      }
      case -122:
        items = new String[] { WebClient.labels[39] };
        break;
      case -120:
        switch (subKind) {
          case 4:
            items = new String[] { WebClient.hints[28] };
            return items;
          case 12:
            items = new String[] { WebClient.hints[25] };
            return items;
          case 33:
          case 34:
            items = new String[] { WebClient.hints[32] };
            return items;
          default:
            return items;
        }
      case 49:
        items = new String[] { WebClient.strings[73] };
        break;
      case 52:
        items = new String[] { WebClient.strings[94] };
        break;
      case 60:
        items = new String[] { WebClient.strings[18] };
        break;
      default:
        items = new String[] { WebClient.strings[49] };
        break;
    }

    return items;
  }

  public final void showMenu(String[] items) {
    this.showMenu(items, 1, 1);
  }

  /**
   * Ignored while a menu is already open (flags == 1). Any previous menu is hidden and dropped
   * before the new list is opened.
   */
  public final void showMenu(String[] items, int layout, int style) {
    if (this.flags == 1) {
      return;
    }
    ArrayUtil list = new ArrayUtil();
    this.game.buildMenu(list, items, style);
    if (this.menu != null) {
      this.menu.setVisible(false);
      this.menu = null;
    }

    this.openMenu(list, layout);
  }

  /**
   * Marks the host as having an open menu by setting flags to 1, which blocks further showMenu
   * calls and activation.
   */
  public final void openMenu(ArrayUtil menu, int layout) {
    menu.flags = 1023;
    this.menu = menu;
    this.flags = 1;
    // The height is the content height, raised to at least a quarter of the screen and capped at
    // maxMenuHeight. With screenHeight 320, maxMenuHeight 200 and content 50, the menu is 80 high.
    int height = Game.maxMenuHeight;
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

    // topMargin + offset equals menuY, so the menu's top is always placed at Game.menuY.
    int offset = Game.menuY - Game.topMargin;
    menu.setBounds(0, Game.topMargin + offset, Game.menuWidth, height);
    // Layouts 0, 1 and 2 set both soft-key handlers. Layout 3 sets only the left one. Any other
    // value leaves the previous handlers in place.
    switch (layout) {
      case 0:
        this.leftHandler = this.game.cancelHandler;
        this.rightHandler = this.game.selectHandler;
        return;
      case 1:
        this.leftHandler = null;
        this.rightHandler = this.game.selectHandler;
        return;
      case 2:
        this.leftHandler = this.game.cancelHandler;
        this.rightHandler = this.game.okHandler;
        return;
      case 3:
        this.leftHandler = this.game.closeHandler;
        this.rightHandler = null;
        break;
      default:
        break;
    }
  }

  /**
   * Activation is refused while busy, while interactive, while the page is loading, or while a
   * menu is open. The page must be non-null, because isLoading is called on it unchecked.
   */
  private final boolean canActivate(boolean direct) {
    boolean result = true;
    ArrayUtil page;
    if (direct) {
      page = this.getCurrentItem();
    } else {
      page = resolveItem(this.getCurrentItem());
    }

    if (this.busyLevel > 0
        || this.isInteractive()
        || page.isLoading()
        || this.flags == 1) {
      result = false;
    }
    return result;
  }

  private final boolean canActivateCurrent() {
    return this.canActivate(false);
  }

  public final void activateLink() {
    ArrayUtil page = resolveItem(this.getCurrentItem());

    // Bit 2 of the page state blocks link activation.
    if (this.busyLevel != 0 || page == null || Bytes.hasFlag(page.state, 2)) {
      return;
    }

    if (page.pageHandler instanceof Dialog) {
      ((Dialog) page.pageHandler).activate();
    } else {
      this.openPanel(page, (MenuPanel) null);
    }

    // Marks the view for repaint after the dialog or panel has been opened.
    this.setDirty(30);
  }

  public final void openPanel(ArrayUtil page, MenuPanel panel) {
    this.openPanel(page, panel, -1, -1);
  }

  /**
   * Any panel already open is closed first. When both coordinates are -1, the panel is centred
   * horizontally at a quarter of the screen height. An item that is on screen overrides both the
   * position and the panel choice. An explicit panel overrides the choice again, and the default
   * panel is used if none was picked.
   */
  public final void openPanel(ArrayUtil page, MenuPanel panel, int x, int y) {
    if (this.activePanel != null) {
      this.activePanel.close();
    }

    boolean onScreen = page == null ? false : this.isOnScreen(page, -1, -1);

    if (x == -1 && y == -1) {
      x = (Game.canvasWidth - MenuPanel.panelWidth) >> 1;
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
      // Coordinates are stored signed, so their absolute value is used. x lands at the item's
      // horizontal midpoint.
      x = absX + (itemWidth > 0 ? itemWidth >> 1 : 0);
      y = absY - page.originY + Game.contentTop;
      byte kind = page.elements[selected];
      byte subKind = page.subtypes[selected];
      if (Bytes.isInputKind(kind, subKind)) {
        this.activePanel = this.game.inputPanel;
      } else if (Bytes.isTextKind(kind, subKind)) {
        this.activePanel = this.game.textPanel;
      } else {
        this.activePanel = this.game.defaultPanel;
      }
    }

    if (panel != null) {
      this.activePanel = panel;
    }

    if (this.activePanel == null) {
      this.activePanel = this.game.defaultPanel;
    }

    this.activePanel.baseX = x;
    this.activePanel.baseY = y;
    this.activePanel.open(this);
  }

  /**
   * Passing -1 for index uses the selected item, and -1 for top uses the page's originY. The walk
   * first goes back to the first item of the item's block, then tests each block item in turn. The
   * item counts as visible once the overlap reaches the smallest of line height, item height and
   * three quarters of item height.
   */
  public final boolean isOnScreen(ArrayUtil page, int index, int top) {
    if (index == -1) {
      index = page.selected;
    }

    boolean visible = false;
    if (index >= 0 && index < page.count) {
      if (top == -1) {
        top = page.originY;
      }

      int bottom = top + page.viewHeight;
      int lineHeight = Bytes.fontHeight(Bytes.lookupFont(page.font) != null ? page.font : this.game.defaultFont);

      for (; Bytes.sameBlock(page, index, index - 1); --index) {
      }

      int[] overlap = new int[4];
      do {
        int itemTop = Math.abs(page.ys[index]);
        int itemBottom;
        // A negative height stores the bottom edge directly, minus one line height.
        if (page.heights[index] < 0) {
          itemBottom = Math.abs(page.heights[index]) + lineHeight;
        } else {
          itemBottom = itemTop + page.heights[index];
        }

        int itemHeight = itemBottom - itemTop;
        if (Bytes.intersection(10, top, 10, bottom - top, 10, itemTop, 10, itemBottom - itemTop, overlap)) {
          visible = overlap[3] >= Math.min(Math.min(lineHeight, itemHeight), itemHeight * 3 / 4);
        }
      } while (Bytes.sameBlock(page, index++, index) && !visible);

      return visible;
    }
    return false;
  }

  /**
   * Applies edit records for the selected item. The length of the edit list is read 4 bytes after
   * the item's position. Each record is an opcode byte, a size byte and size bytes of payload.
   * Afterwards the view scrolls 2 pixels above the selection, clamped to the content.
   */
  private void applyDomEdits(ArrayUtil page) {
    int pos = page.pos[page.selected];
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
          int row = page.indexOfRow(Bytes.readShort(page.data, pos));
          int at = page.pos[row];
          // Clearing bit 1 of the block header shows the block again. Child sizes come back from
          // the saved copies, and the items below move down by the block height.
          page.data[at] = (byte) Bytes.clearBits(page.data[at], 1);

          for (int i = row + 1; i < page.ends[row]; ++i) {
            page.widths[i] = page.savedWidths[i];
            page.heights[i] = page.savedHeights[i];
          }

          int delta = page.heights[row];

          for (int i = page.ends[row]; i < page.count; ++i) {
            page.ys[i] += delta;
          }

          page.contentHeight += delta;
          break;
        }
        // move the focus
        case 102: {
          int row = page.indexOfRow(Bytes.readShort(page.data, pos));
          if (row >= 0 && Bytes.isFocusable(page.elements[row], page.subtypes[row])) {
            page.hoverElement = page.selected = (short) row;
          }
          break;
        }
        // hide a block
        case 104: {
          int row = page.indexOfRow(Bytes.readShort(page.data, pos));
          int at = page.pos[row];
          // Setting bit 1 hides the block. Its children collapse to zero size, and the items below
          // move up by the block height. Opcode 101 reverses this.
          page.data[at] |= 1;

          for (int i = row + 1; i < page.ends[row]; ++i) {
            page.widths[i] = 0;
            page.heights[i] = 0;
          }

          int delta = -page.heights[row];

          for (int i = page.ends[row]; i < page.count; ++i) {
            page.ys[i] += delta;
          }

          page.contentHeight += delta;
          break;
        }
        default:
          break;
      }
    }

    short viewHeight = page.viewHeight;
    page.scrollY = page.ys[page.selected] - 2;
    if (page.scrollY + viewHeight > page.contentHeight) {
      page.scrollY = page.contentHeight - viewHeight;
    }
    if (page.scrollY < 0) {
      page.scrollY = 0;
    }

    this.releaseLock();
  }

  /**
   * Flips the group's expanded state, then re-lays the page with toggledIndex set briefly to the
   * selection. The previous toggledIndex is restored afterwards. If layout fails, the flipped
   * state is kept anyway.
   */
  private void toggleElement(ArrayUtil page) {
    short groupIndex = page.ends[page.selected];
    Label group = (Label) page.groups.elementAt(groupIndex);
    if (group.locked == 0 && this.isInteractive()) {
      return;
    }

    if (group.expanded == 0) {
      group.expanded = 1;
    } else {
      group.expanded = 0;
    }

    short previous = page.toggledIndex;
    page.toggledIndex = page.selected;

    try {
      Layout layout = Layout.create(page, false);
      layout.measure();
      layout.apply();
    } catch (Exception e) {
    }

    short viewHeight = page.viewHeight;
    page.toggledIndex = previous;
    page.dirty |= 2;
    page.scrollY = page.ys[page.selected] - 2;
    if (page.scrollY + viewHeight > page.contentHeight) {
      page.scrollY = page.contentHeight - viewHeight;
    }

    if (page.scrollY < 0) {
      page.scrollY = 0;
    }

    this.releaseLock();
  }

  private void handleSpecialLink(ArrayUtil page) {
    short rowIndex = page.ends[page.selected];
    Row row = (Row) page.rows.elementAt(rowIndex);

    try {
      String name = Bytes.toText(row.name);
      if (name.equals("ext:uip")) {
        this.game.showScreen((byte) 2);
        return;
      }
      if (name.equals("keyword")) {
        this.game.showScreen((byte) 5);
      }
      return;
    } catch (Exception e) {
      return;
    }
  }

  private void handleFormItem(ArrayUtil page) {
    short rowIndex = page.ends[page.selected];
    if (((Row) page.rows.elementAt(rowIndex)).special) {
      return;
    }

    byte subKind = page.subtypes[page.selected];
    // Only sub-kinds 4, 28, 9 and 8 submit the form. Sub-kind 5 resets the form, and every other
    // sub-kind does nothing.
    if (subKind != 4 && subKind != 28 && subKind != 9 && subKind != 8) {
      // reset every row of the form to its default value
      if (subKind == 5) {
        short current = page.ends[page.selected];
        int group = ((Row) page.rows.elementAt(current)).group;
        int size = page.rows.size();

        // Scanning starts at the group number used as a row index, and only rows in the same group
        // are reset.
        for (int i = group; i < size; ++i) {
          Row row;
          if ((row = (Row) page.rows.elementAt(i)).group == group) {
            try {
              if (row.defaultValue != null && row.value != null) {
                System.arraycopy(row.defaultValue, 0, row.value, 0, row.value.length);
              }

              row.index = row.defaultIndex;
              row.text = Bytes.toText(row.initialText);
            } catch (Exception e) {
            }
          }
        }

        this.setDirty(30);
      }
      return;
    }
    this.game.submitForm(null, page, Bytes.formOf(page));
  }

  /**
   * Searches forward from just after the selection if it is in the visible range, or else from the
   * first visible item. The first item whose text contains the query becomes selected and is
   * scrolled into view. Nothing changes if there is no match.
   */
  public final void findText(String query) {
    ArrayUtil page = resolveItem(this.getCurrentItem());
    short[] range = this.visibleRange(page);
    int start;
    if (page.selected != -1 && page.selected <= range[3] && page.selected >= range[2]) {
      start = page.selected + 1;
    } else {
      start = range[2];
    }
    if (start >= page.count || start < 0) {
      return;
    }

    for (int i = start; i < page.count; ++i) {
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

    // Scope 0 takes the selected item's block with text kinds only. Scope 1 takes the visible
    // range and scope 2 takes the whole page, both using filter 2. In scope 1, items on spanned
    // pages are also skipped unless they have size and overlap the view.
    int filter = scope == 0 ? 0 : 2;
    int first = 0;
    int last = 0;
    if (scope == 0) {
      last = first = target.selected;
      if (Bytes.hasSpan(target)) {
        while (Bytes.sameBlock(target, first, first - 1) && --first >= 0) {
        }

        while (Bytes.sameBlock(target, last, last + 1)) {
          ++last;
          if (last >= target.count) {
            break;
          }
        }
      }
    } else if (scope == 1) {
      short[] range = this.visibleRange(target);
      first = range[2];
      last = range[3];
    } else if (scope == 2) {
      // last equals count here, and the loop is inclusive. The extra index is caught by the
      // exception handler or by itemText's bounds check.
      last = target.count;
    }

    StringBuffer buffer = new StringBuffer();

    try {
      for (; first <= last; ++first) {
        String text;
        if ((!Bytes.hasSpan(target)
            || scope != 1
            || target.widths[first] > 0 && target.heights[first] > 0
                && Bytes.overlaps(target.originX,
                    target.originY,
                    target.viewWidth,
                    target.viewHeight,
                    target.xs[first],
                    target.ys[first],
                    target.widths[first],
                    target.heights[first]))
            && (text = this.itemText(target, first, filter)) != null) {
          buffer.append(text);
        }
      }
    } catch (Exception e) {
    } catch (OutOfMemoryError e) {
      buffer.setLength(0);
      return null;
    }

    return buffer.toString();
  }

  private String itemText(ArrayUtil source, int index, int filter) {
    ArrayUtil page;
    if (source == null) {
      page = resolveItem(this.getCurrentItem());
    } else {
      page = source;
    }

    if (page == null || index == -1 || index >= page.count) {
      return null;
    }

    byte kind = page.elements[index];
    byte subKind = page.subtypes[index];
    if (filter == 0 && !Bytes.isTextKind(kind, subKind)) {
      return null;
    } else if (filter == 1 && !Bytes.isVisibleKind(kind)) {
      return null;
    } else if (filter == 2 && !Bytes.hasText(kind, subKind)) {
      return null;
    } else {
      // The index into the character table sits 12 bytes past the item's position, and 16 bytes
      // past it for text kinds.
      int pos = page.pos[index];

      try {
        if (Bytes.isTextKind(kind, subKind)) {
          pos += 4;
        }

        pos += 12;
        int charIndex = Bytes.readInt(page.data, pos);
        char[] chars = (char[]) page.charTable.elementAt(charIndex);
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

  /**
   * Only type-4/sub-6, type-6 and type-12/sub-8 elements carry resources. Type 1 returns the bytes
   * and type 0 the string. Any failure gives null.
   */
  private static final Object itemResource(ArrayUtil page, int index, int type) {
    if (index == -1) {
      return null;
    } else if (page.elements[index] == 4 && page.subtypes[index] == 6
        || page.elements[index] == 6
        || page.elements[index] == 12 && page.subtypes[index] == 8) {
      int pos = page.pos[index];

      try {
        page.load();
        if (page.elements[index] == 4) {
          pos += 4;
        }

        int entry = Bytes.readInt(page.data, pos);
        short resource = page.indexes[entry];
        if (type == 1) {
          return (byte[]) page.bytesTable.elementAt(resource);
        }
        if (type != 0) {
          return null;
        }
        return (String) page.stringsTable.elementAt(entry);
      } catch (Exception e) {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * The result is an array of 5. Index 0 is the first string, 1 the kind byte, 2 the second
   * string, 3 and 4 two shorts. The record begins 7 bytes past the offset read from the item. If
   * parsing fails, the fields read so far stay set and the rest stay null.
   */
  public static final Object[] inputFieldInfo(ArrayUtil page, int index) {
    if (index == -1) {
      return null;
    } else if (page.elements[index] != 4) {
      return null;
    } else {
      Object[] info = new Object[5];
      int pos = page.pos[index];

      try {
        page.load();
        int offset = Bytes.readInt(page.data, pos);
        offset += 7;
        byte kind = page.rawData[offset];
        ++offset;
        info[1] = new Byte(kind);
        StringBuffer buffer = new StringBuffer(512);
        int firstLength = Bytes.readShort(page.rawData, offset);
        offset += 2;
        Bytes.appendChars(page.rawData, offset, firstLength, buffer);
        info[0] = buffer.toString();
        buffer.setLength(0);
        offset += firstLength;
        int secondLength = Bytes.readShort(page.rawData, offset);
        offset += 2;
        Bytes.appendChars(page.rawData, offset, secondLength, buffer);
        info[2] = buffer.toString();
        buffer.setLength(0);
        offset += secondLength;
        short third = (short) Bytes.readShort(page.rawData, offset);
        offset += 2;
        info[3] = new Integer(third);
        short fourth = (short) Bytes.readShort(page.rawData, offset);
        info[4] = new Integer(fourth);
      } catch (Exception e) {
      }
      return info;
    }
  }

  /**
   * Writes the value into every item of the block containing index, starting from the block's
   * first item. It stops at the first non-text item.
   */
  public static void setBlockValue(ArrayUtil page, int index, int value) {
    try {
      while (index > 0 && Bytes.sameBlock(page, index, index - 1)) {
        --index;
      }

      do {
        if (index == -1
            || !Bytes.isTextKind(page.elements[index], page.subtypes[index])) {
          return;
        }

        int pos = page.pos[index];
        pos += 4;
        if (page.data != null) {
          Bytes.writeValue(page.data, pos, value);
        }
      } while (Bytes.sameBlock(page, index++, index));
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
    short selected = page.selected;
    short rowIndex = page.ends[selected];
    ((Row) page.rows.elementAt(rowIndex)).text = text;
  }

  private final void openTextInput(ArrayUtil page) {
    short rowIndex = page.ends[page.selected];
    Row row = (Row) page.rows.elementAt(rowIndex);
    if (row.readOnly) {
      this.game.submitForm(null, page, Bytes.formOf(page));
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
    // less falls back to 100 characters.
    int maxLength = (row.attributes[2] & 255) << 8 | row.attributes[3] & 255;
    if (maxLength <= 0) {
      maxLength = 100;
    }

    if (text.length() > maxLength) {
      text = text.substring(0, maxLength);
    }

    int numeric = 0;
    if ("ext:num".equals(type)) {
      numeric = 3;
    }

    // Constraint bits: 3 for numeric input, 65536 when the sub-kind is 1, and 131072 for secret
    // fields.
    int constraints = numeric | Bytes.readInt(row.attributes, 4);
    if (page.subtypes[page.selected] == 1) {
      constraints |= 65536;
    }

    constraints = constraints | (row.secret ? 131072 : 0);
    int size = Math.min(maxLength, this.game.maxTextLength);
    TextBox box = null;

    try {
      box = new TextBox(WebClient.strings[101], text, size, constraints);
    } catch (IllegalArgumentException e) {
      if ((constraints & 2) != 0) {
        StringBuffer buffer = new StringBuffer(text);
        for (int i = 0; i < buffer.length(); i++) {
          // i is decremented after each deletion so the character that shifts into the freed place
          // is still checked.
          if (buffer.charAt(i) < '\u001e' || buffer.charAt(i) > '\'') {
            buffer.deleteCharAt(i);
            i--;
          }
        }

        String filtered = buffer.toString();
        box = new TextBox(WebClient.strings[101], filtered, size, constraints);
      }
    }

    box.addCommand(this.game.cmdDone);
    box.addCommand(this.game.cmdSelect);
    box.addCommand(this.game.ok);
    box.addCommand(this.game.cmdMenu);
    box.addCommand(this.game.cmdCancel);
    box.setCommandListener(this.game);
    this.game.display.setCurrent(box);
  }
}
