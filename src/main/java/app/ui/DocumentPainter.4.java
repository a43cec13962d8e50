package app.ui;

import java.util.Vector;

public final class DocumentPainter {

    private Screen canvas = null;

    Dialog          activeHandler3    = null;

    Vector          savedStates;

    private byte    dirty    = 0;

    byte            loadGen  = 0;

    Object          selectedItem     = null;

    byte[]          itemColor      = null;

    private boolean itemMarginsChanged = false;

    private static long current;

    private int didScroll = 0;

    private boolean halftoneImage     = false;

    private Brush suspendedLoads    = null;

    private static int[] current_scheme_ink;

    public final void drawItem(MenuItem info, int kind, Item2 it, Painter pg) {
        // Nothing is drawn for kind -1 or when it or pg is missing. A null info still reaches
        // info.kind below, and the catch block then ends the draw with the state already popped.
        if (kind == -1 || it == null || pg == null) return;
        pg.pushState();
        try {
            int[] item_y = new int[4];
            computeBounds(it, kind, item_y);
            int x = item_y[0], y = item_y[1], w = item_y[2], h = item_y[3];
            String txt = null;
            // The arrow sits 14 pixels in from the right edge, 12 for the arrow plus 2 of padding,
            // and is centred vertically.
            int cX = x + w - 2 - 12;
            int cY = y + ((h - 4) >> 1);
            boolean focused = (it.selectedIndex == kind);
            int[] bg = null, darkBorder = null, lightBorder = null;
            int[] ck0 = null;
            int lfil = 0, dfil = 0;
            int[] ccol = null;
            if (info != null) {
                txt = info.text;
            }
            // Only themes 0 and 1 set ck0 and ccol. Any other theme makes the later indexing
            // throw, and the catch block then ends the draw silently.
            switch (Config.theme) {
                case 0:
                    lfil   = 16250871;
                    dfil   = 12171705;
                    bg   = new int[]{1602014, 1338071, 1139917, 1072066, 873398, 674731, 476064};
                    darkBorder = new int[]{2774166, 5807602};
                    lightBorder = new int[]{676292, 9568};
                    ccol   = new int[]{0, 16777215};
                    ck0 = new int[]{8224125, 12966387};
                    break;
                case 1:
                    lfil   = 723984;
                    dfil   = 1776671;
                    lightBorder = new int[]{1776671};
                    bg   = new int[]{862560};
                    ccol   = new int[]{4278094, 4547995};
                    ck0 = new int[]{5263441, 3824015};
                    break;
                default: break;
            }
            int fontIndex = it.fontIndex;
            // The text width leaves room for an ellipsis and then 18 more pixels, covering the
            // 10-pixel text indent plus the arrow area.
            int availW = w - Bytes.measureText(fontIndex, "  ..");
            int tw = availW - 18;
            if (focused) {
                pg.drawBars(bg, x, y, w, h, true);
                if (darkBorder != null) {
                    for (int i = 0; i < darkBorder.length; i++) {
                        pg.setColor(darkBorder[i]);
                        pg.drawLine(x, y + i, x + w, y + i, true);
                    }
                }
                if (lightBorder != null) {
                    int i, s;
                    // The light border is drawn from the bottom row upward. The last array entry
                    // lands on the bottom line.
                    for (i = lightBorder.length - 1, s = 0; i >= 0; i--, s++) {
                        pg.setColor(lightBorder[i]);
                        pg.drawLine(x, y + (h - 1) - s, x + w, (y + h - 1) - s, true);
                    }
                }
            } else {
                pg.setColor(Controller.icons[24]);
                pg.fillRect(x, y, w, h, true);
                pg.setColor(lfil);
                pg.drawLine(x, y, x + w - 1, y, true);
                pg.setColor(dfil);
                pg.drawLine(x, y + h - 1, x + w - 1, y + h - 1, true);
            }
            pg.graphics.setColor(ck0[focused ? 1 : 0]);
            pg.drawArrow(cX, cY, info.kind == 0 ? (byte) 0 : (byte) 3, true);
            pg.setColor(ccol[focused ? 1 : 0]);
            if (txt != null) {
                int bts = y + ((h - 2) >> 1);
                pg.drawRect(x + 4, bts, 2, 2);
                pg.drawAligned(Bytes.fitText(txt, tw, fontIndex, null), x + 10, y, tw, h, 1, 2);
            }
        } catch (Exception ex) {
            return;
        } finally {
            pg.popState();
        }
    }

    private void drawLabel(Painter pg, Item2 it, int idx) {
        pg.pushState();
        short fcolor   = it.lefts[idx];
        int fY   = it.tops[idx];
        short fW  = it.widths[idx];
        int fH  = it.heights[idx];
        ItemData info = (ItemData) it.rows.elementAt(it.rowIndex[idx]);
        boolean nfind = (idx == it.selectedIndex);
        // Kind 31 rows are checkboxes. They reserve 18 pixels on the left for the box image and
        // centre it vertically. The checked state is the Boolean in entry slot 1.
        int fX = info.kind == 31 ? 18 : 0;
        int cY = fY + ((fH - (info.kind == 31 ? 18 : 0)) >> 1);
        String txt  = (String) ((Object[]) info.entries.elementAt(0))[0];
        int hup1 = Controller.icons[10];
        if (nfind) {
            pg.setColor(hup1);
            pg.fillRect(fcolor + fX + 2, fY, fW - fX - 2, fH, true);
        }
        if (info.kind == 31) {
            pg.drawImage(((Boolean) (((Object[]) info.entries.elementAt(0))[1])).booleanValue() ? Controller.icon(21) : Controller.icon(20), fcolor, cY, 4 | 16);
        }
        pg.setColor(nfind ? Controller.icons[11] : Controller.icons[48]);
        pg.drawAlignedOpt(txt, fX + fcolor + 4, fY, fW - fX - 6, fH, 1, 2, true);
        pg.popState();
    }

    private static void drawCount(Painter pg, Item2 it, int j) {
        pg.pushState();
        // Row bytes at the offset hold three 4-byte ints: thickness in lines, style (1 gives
        // stroke style 0, anything else gives 1), and colour.
        int offset    = it.offsets[j];
        int len   = Bytes.readInt(it.bytes, offset);
        offset += 4;
        int type = Bytes.readInt(it.bytes, offset);
        offset += 4;
        int color = Bytes.readInt(it.bytes, offset);
        int ty    = it.tops[j];
        short tw   = it.widths[j];
        pg.setColor(color);
        for (int i = 0; i < len; i++) {
            pg.setStrokeStyle(type == 1 ? 0 : 1);
            pg.drawLine(0, ty + i, tw, ty + i, true);
        }
        pg.popState();
    }

    private boolean hasPending() { return loadGen > 0; }

    public final boolean isPending() {
        return hasPending();
    }

    public final void drawCursor(Painter pg) {
        if (!Screen.enabled) return;
        Item2 item  = DocumentPainter.this.getCurrentItem();
        Item2 it = resolveItem(item);
        // The icon chosen by the last stepCursor call takes effect here. Icon 104 is not drawn.
        it.icon = it.nextIcon;
        if (it.isScrollable()) {
            if (it.icon == 104) return;
            pg.drawImage(Controller.icon(it.icon), it.iconX - 6, it.iconY - 2, 4|16);
        }
    }

    // dir: 1 up, 2 left, 5 right, 6 down
    private byte stepCursor(Item2 it, int dir, int kind) {
        boolean flag;
        if (!it.isScrollable()) return 0;
        Item2 item = getCurrentItem();
        Item2 item0 = item;
        int oX = it.posX;
        int oY = it.posY;
        // flag remembers whether the cursor started inside the visible view. If it did not, the
        // cursor is recentred, and the method then returns 1 even when no step follows.
        if (!(flag = Bytes.contains(it.posX,        it.posY,
                it.viewX, it.viewY,
                it.viewWidth, it.viewHeight))) {
            it.posX = it.viewX + (it.viewWidth >>> 1);
            it.posY = it.viewY + (it.viewHeight >>> 1);
        }
        // At the top edge a first "up" arms pending and swaps to icon 104, and a second "up"
        // returns 2 to go back, but only when the stack holds at least two screens. A "down" while
        // armed re-arms once before the icon is cleared.
        if (it.posY == 0) {
            if (kind == 1 && dir == 1) return 0;
            boolean F = item0.isSelectable();
            if (dir == 1) {
                if (F) {
                    if (it.icon == 104) {
                        if (Controller.stack.size() < 2) { return 0; }
                        return 2;
                    } else if (item0.pending == 0) {
                        it.nextIcon = 104;
                        item0.pending = 1;
                        return 1;
                    } else return 0;
                } else {
                    if (Controller.stack.size() < 2) { return 0; }
                    return 2;
                }
            }
            else if (dir == 6 && item0.isSelectable()) {
                if (item0.pending == 0 && it.icon == 104) {
                    item0.pending = 1;
                    return 1;
                }
                else item0.pending = 0;
            }
        }

        // Any other path disarms the top-edge state. If the 104 icon is still showing, this step
        // only restores icon 100.
        item0.pending = 0;
        if (it.icon == 104) {
            it.nextIcon = 100;
            return 1;
        }

        try {
            // Step sizes come from the view size. With a 240-pixel-wide view, lX is 15 (1/16), lX2
            // is 30 and LX is 30 (1/8). lX is the free-move step, lX2 is the strip depth, and LX
            // is the scroll margin.
            int lX = it.viewWidth >>> 4;
            int lY = it.viewHeight >>> 4;
            int LX = (it.viewWidth >>> 3);
            int LY = (it.viewHeight >>> 3);
            int lX2 = lX << 1;
            int lY2 = lY << 1;
            boolean ichanged = false;
            it.icon = -1;
            if (kind != 1) {
                int[] selFrame = new int[4];
                Vector candidates = new Vector(10);
                if (kind == 0) {
                    // The strip starts at the cursor and reaches lX2 or lY2 pixels in the step
                    // direction. It is 2 pixels thick on the other axis. For up and left it starts
                    // before the cursor, so it covers the area being moved into.
                    switch (dir) {
                        case 1:
                        case 6:selFrame[0] = it.posX;
                            selFrame[1] = it.posY + (dir == 1 ? -lY2 : 0);
                            selFrame[2] = 2;
                            selFrame[3] = lY2;
                            break;
                        case 2:
                        case 5:selFrame[0] = it.posX - (dir == 2 ? lX2 : 0);
                            selFrame[1] = it.posY;
                            selFrame[2] = lX2;
                            selFrame[3] = 2;
                            break;
                        default:
                            break;
                    }
                }
                else if (kind == 2)
                {
                    selFrame[0] = it.posX;
                    selFrame[1] = it.posY;
                    selFrame[2] = 1;
                    selFrame[3] = 1;
                }
                // Fills candidates with {index, x, y, width, height} for each row hit by the
                // search frame. Rows with zero width or height are skipped.
                for (int i = 0; i < it.count; i++) {
                    short iX = it.lefts[i];
                    int iY = it.tops[i];
                    short iWidth = it.widths[i];
                    int iHeight = it.heights[i];
                    if (iWidth == 0 || iHeight == 0) continue;
                    // A negative left marks a link that wraps across lines. Up to three boxes are
                    // tested: the rest of the first line, an optional full-width middle block when
                    // the span is taller than two line heights, and the start of the last line.
                    // The line height is decoded from the row bytes 12 bytes past its offset.
                    if (iX < 0 && Bytes.isLinkKind(it.kinds[i], it.subKinds[i])) {
                        int offsets = it.offsets[i];
                        offsets += 4;
                        offsets += 8;
                        int eneedY = Bytes.decodeSize(Bytes.readInt(it.bytes, offsets));
                        int ix = Math.abs(iX);
                        if (it.rowIndex[i] < 0) ix += -it.rowIndex[i] - 1;
                        int iy = Math.abs(iY);
                        int maxX = Math.abs(iWidth);
                        int maxY = Math.abs(iHeight);
                        int mX = ix;
                        int mY = iy;
                        int mWidth = it.width - ix - it.margin;
                        int mHeight = eneedY;
                        if (Bytes.fits(selFrame[0], selFrame[1], selFrame[2], selFrame[3],mX, mY, mWidth, mHeight))
                            candidates.addElement(new int[]{i, mX, mY, mWidth, mHeight});
                        if (maxY - iy > eneedY << 1) {
                            int TX = it.margin;
                            int TY = iy + eneedY + it.gap;
                            int TWidth = it.width - (it.margin << 1);
                            int THeight = eneedY - (iy + eneedY);
                            if (Bytes.fits(selFrame[0], selFrame[1], selFrame[2], selFrame[3],TX, TY, TWidth, THeight))
                                candidates.addElement(new int[]{i, TX, TY, TWidth, THeight});
                        }
                        mX = it.margin;
                        mY = maxY;
                        mWidth = maxX - it.margin;
                        mHeight = eneedY;
                        if (Bytes.fits(selFrame[0], selFrame[1], selFrame[2], selFrame[3],mX, mY, mWidth, mHeight))
                            candidates.addElement(new int[]{i, mX, mY, mWidth, mHeight});
                    }
                    else if (Bytes.fits(selFrame[0], selFrame[1], selFrame[2], selFrame[3], iX, iY, iWidth, iHeight)) {
                        // Kind 14 rows whose first byte has bit 0 set jump ahead. The loop resumes
                        // at rowIndex, because i is set to one less than the target and the loop
                        // then adds one. A value of -1 ends the search.
                        if (it.kinds[i] == 14 && (it.bytes[it.offsets[i]] & 1) != 0) {
                            if (it.rowIndex[i] == -1)
                                break;
                            i = it.rowIndex[i] - 1;
                        }
                        else if (Bytes.isSelectableKind(it.kinds[i], it.subKinds[i])) {
                            candidates.addElement(new int[]{i, iX, iY, iWidth, iHeight});
                        }
                    }
                    else {
                        // A kind 14 row that misses the frame also jumps. A rowIndex of zero or
                        // below ends the search here.
                        if (it.kinds[i] == 14) {
                            if (it.rowIndex[i] <= 0) break;
                            else i = it.rowIndex[i] - 1;
                        }
                    }
                }
                int CX = -1;
                int ctDist = Integer.MAX_VALUE;
                boolean isClosest = false;
                int[] harefValues;
                int vSize = candidates.size();
                if (kind == 2) {
                    if (vSize > 0) {
                        // For a point hit, the last candidate wins, since later rows were added
                        // after earlier ones. An empty list clears the selection.
                        harefValues = (int[]) candidates.elementAt(vSize - 1);
                        it.selectedIndex = (short) harefValues[0];
                        it.nextIcon = 101;
                    } else {
                        it.selectedIndex = -1;
                        it.nextIcon = 100;
                    }
                    isClosest = true;
                }
                else if (kind == 0)
                {
                    // Candidates are walked from last to first. If the old cursor lies inside a
                    // candidate that is not yet selected, that candidate is selected. If it is
                    // already selected, the cursor moves freely by lX or lY while it stays within
                    // that box. Otherwise the nearest candidate in the step direction is
                    // remembered in CX.
                    for (int i = vSize - 1; i >= 0; i--) {
                        harefValues = (int[]) candidates.elementAt(i);
                        if (Bytes.contains(oX, oY, harefValues[1], harefValues[2], harefValues[3], harefValues[4])) {
                            if (harefValues[0] != it.selectedIndex) {
                                it.selectedIndex = (short) harefValues[0];
                                it.nextIcon = 101;
                                CX = i;
                                break;
                            }
                            isClosest = false;
                            int np;
                            switch (dir) {
                                case 1:
                                    if ((np = it.posY - lY) >= harefValues[2]) {
                                        it.posY = np;
                                        isClosest = true;
                                    }
                                    break;
                                case 2:
                                    if ((np = it.posX - lX) >= harefValues[1]) {
                                        it.posX = np;
                                        isClosest = true;
                                    }
                                    break;
                                case 5:
                                    if ((np = it.posX + lX) <= harefValues[1] + harefValues[3]) {
                                        it.posX = np;
                                        isClosest = true;
                                    }
                                    break;
                                case 6:
                                    if ((np = it.posY + lY) <= harefValues[2] + harefValues[4]) {
                                        it.posY = np;
                                        isClosest = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (isClosest) {
                                it.nextIcon = 101;
                                break;
                            }
                        }
                        else {
                            int dist;
                            switch (dir) {
                                case 1:
                                    if ((dist = it.iconY - harefValues[2]) < ctDist) {
                                        CX = i;
                                        ctDist = dist;
                                    }
                                    break;
                                case 2:
                                    if ((dist = it.iconX - (harefValues[1] + harefValues[3])) < ctDist) {
                                        CX = i;
                                        ctDist = dist;
                                    }
                                    break;
                                case 5:
                                    if ((dist = it.iconX - harefValues[1]) < ctDist) {
                                        CX = i;
                                        ctDist = dist;
                                    }
                                    break;
                                case 6:
                                    if ((dist = harefValues[2] - it.iconY) < ctDist) {
                                        CX = i;
                                        ctDist = dist;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // The cursor jumps into the chosen candidate. It lands on the strip's far edge
                // when that point falls inside the box, or otherwise just inside the box's near
                // edge, with the other axis clamped into the box.
                if (!isClosest && CX != -1 && CX < candidates.size()) {
                    harefValues = (int[]) candidates.elementAt(CX);
                    it.selectedIndex = (short) harefValues[0];
                    it.nextIcon = 101;
                    switch (dir) {
                        case 1:
                            if (Bytes.contains(it.posX, selFrame[1], harefValues[1], harefValues[2], harefValues[3], harefValues[4]))
                                it.posY = selFrame[1];
                            else {
                                it.posY = harefValues[2] + 2;
                                if (harefValues[1] > it.posX) it.posX = harefValues[1] + 2;
                                if (harefValues[1] + harefValues[3] < it.posX) it.posX = harefValues[1] + harefValues[3] - 2;
                            }
                            break;
                        case 2:
                            if (Bytes.contains(selFrame[0], it.posY, harefValues[1], harefValues[2], harefValues[3], harefValues[4]))
                                it.posX = selFrame[0];
                            else {
                                it.posX = harefValues[1] + 2;
                                if (harefValues[2] > it.posY) it.posY = harefValues[2];
                                if (harefValues[2] + harefValues[4] < it.posY) it.posY = harefValues[2] + harefValues[4];
                            }
                            break;
                        case 5:
                            if (Bytes.contains(selFrame[0] + selFrame[2], it.posY, harefValues[1], harefValues[2], harefValues[3], harefValues[4]))
                                it.posX = selFrame[0] + selFrame[2];
                            else {
                                it.posX = harefValues[1] + harefValues[3] - 2;
                                if (harefValues[2] > it.posY) it.posY = harefValues[2];
                                if (harefValues[2] + harefValues[4] < it.posY) it.posY = harefValues[2] + harefValues[4];
                            }
                            break;
                        case 6:  // down
                            if (Bytes.contains(it.posX, selFrame[1] + selFrame[3], harefValues[1], harefValues[2], harefValues[3], harefValues[4]))
                                it.posY = selFrame[1] + selFrame[3];
                            else {
                                it.posY = harefValues[2] + harefValues[4] - 3;
                                if (harefValues[1] > it.posX) it.posX = harefValues[1] + 2;
                                if (harefValues[1] + harefValues[3] < it.posX) it.posX = harefValues[1] + harefValues[3] - 2;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (isClosest || CX != -1) { ichanged = true; }
                candidates.removeAllElements();
            }
            // If nothing was found, or the cursor did not move forward in the step direction, the
            // selection is dropped and the cursor moves freely by one small step (lX or lY).
            if (kind != 2)
                if (!ichanged
                        || (it.posX == oX && it.posY == oY)
                        || (dir == 1 && it.posY >= oY)
                        || (dir == 6 && it.posY <= oY)
                        || (dir == 2 && it.posX >= oX)
                        || (dir == 5 && it.posX <= oX))
                {
                    it.selectedIndex = -1;
                    it.nextIcon = 100;
                    if (dir == 2 || dir == 5)
                        it.posX = it.posX + (dir == 2 ? -1 : 1) * lX;
                    if (dir == 1 || dir == 6)
                        it.posY = it.posY + (dir == 1 ? -1 : 1) * lY;
                }
            int maxX, maxY;
            // Clamps the cursor to 4 pixels inside the content. The vertical limit uses the
            // content height, or the view height when that is larger.
            if (it.posX > (maxX = it.width - 4)) it.posX = maxX;
            else if (it.posX < 0) it.posX = 0;
            if (it.posY > (maxY = Math.max(it.contentHeight, it.viewHeight) - 4)) it.posY = maxY;
            else if (it.posY < 0) it.posY = 0;
            // The view scrolls by the cursor's total movement only when the cursor has left the
            // view or entered the LX/LY margin near its edge. Near the end of the content the
            // margin check is skipped, so the view does not scroll past the end.
            switch (dir) {
                case 1:
                    if (it.posY < it.viewY || (it.posY > LY && it.posY < it.viewY + LY)) nudgeY(it, it.posY - oY);
                    break;
                case 2:
                    if (it.posX < it.viewX || (it.posX > LX && it.posX < it.viewX + LX)) nudgeX(it, it.posX - oX);
                    break;
                case 5:
                    if (it.posX < it.viewX + it.viewWidth
                            && (it.posX >= Math.max(it.width, it.viewWidth) - LX
                            || it.posX <= it.viewX + it.viewWidth - LX)) break;
                    nudgeX(it, it.posX - oX);
                    break;
                case 6:
                    if (it.posY < it.viewY + it.viewHeight
                            && (it.posY >= Math.max(it.contentHeight, it.viewHeight) - LY
                            || it.posY <= it.viewY + it.viewHeight - LY)) break;
                    nudgeY(it, it.posY - oY);
                    break;
                default:
                    break;
            }
        } catch (Exception e) { }
        return (!flag || (oX != it.posX || oY != it.posY)) ? (byte) 1 : 0;
    }

    public final void setPosition(Item2 it, int x, int y) {
        shiftViewport(it, x, y);
    }
    public final void setOffset(Item2 it, int x, int y) {
        // Converts an absolute offset into a shift relative to the current offsetX and offsetY.
        shiftViewport(it, x - it.offsetX, y - it.offsetY);
    }

    public static void cinitclone() {
        // Resets the static scheme state. clears() undoes it by setting current to 0 and dropping
        // the colour table.
        current = 0L;
        current_scheme_ink = new int[]{15398647, 14872055, 14149879, 14084087, 16777215, 6334422, 1586291, 2895156,
                2500654, 2303275, 2369068, 2763827, 3487552, 5921634};
        int[] colors = {13486537, 3552822, 16777215, 8553090, 8553090};
    }

    public static void clears() {
        current = 0L;
        current_scheme_ink = null;
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
