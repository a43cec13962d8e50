/*
 * Lays out a page's elements in one pass, in element order, with a cursor (current line, x, line
 * height). It breaks lines where elements carry breaks and where the next element would pass the
 * right margin. After that pass, measure() fixes up the results three times: empty lines borrow
 * the start of the next used line, lines without wrapped runs are shifted for alignment, and block
 * starts are stretched over the lines they cover. apply() must follow measure(), because it copies
 * measure's arrays (it throws NullPointerException if they are still null), and it clamps the
 * page's scroll to the new content height. newLine() and growLines() keep the line tables one
 * entry ahead, so the closing top always fits.
 */
package app.ui;

import javax.microedition.lcdui.Image;

/**
 * Lays a loaded page out for the view width (Game.contentWidth): places the elements in lines
 * from left to right, wraps text runs over lines, and writes xs/ys/widths/heights, the line
 * tables, lineBreaks and contentWidth/contentHeight. measure() computes into its own arrays; apply() puts them into the
 * page, so a failed measure leaves the page as it was.
 *
 * A run wrapped over several lines stores its geometry negated (DocumentPainter reads it so):
 * xs = -x of its first line, ys = -top of its first line, widths = -x where its last line ends,
 * heights = -top of its last line. Its lineBreaks entry is {n + 1, end of line 1, ..., end of
 * line n, height of its first line or -1}; a run on one line has {0}. Lines after the first start
 * at PageBuilder.marginX and follow each other by font height + lineSpacing.
 */
public final class Layout {
    /** Lines of the last layout; Game clears it when the screen size changes. */
    public static int cachedLines;

    private static final int CHECKBOX_SIZE = 16;

    private final ArrayUtil page;
    private final boolean reset;

    private int width;
    private int left;
    private int right;
    private int gap;
    private int hgap;

    /**
     * Per-element results with one slot per page element; lineOf is the line an element starts on.
     */
    private short[] xs;
    private int[] ys;
    private short[] widths;
    private int[] heights;
    private Object[] breaks;
    private short[] lineOf;

    /**
     * Number of lines in use; after measure, tops holds one more entry, the content height.
     */
    private int lines;
    /**
     * Per-line tables: top y, height, first element (-1 when none), text colour, alignment (0
     * left, 1 centre, other values right), whether the line holds a wrapped run or full-width
     * element, and its rightmost x.
     */
    private int[] tops;
    private int[] lineHeights;
    private short[] starts;
    private int[] colors;
    private byte[] aligns;
    private boolean[] wrapped;
    private int[] rights;

    /**
     * Cursor state: the line being filled, the next x, the tallest element on the line so far,
     * whether anything took space on it, the colour that new lines take, and the largest right
     * edge placed (feeds contentWidth).
     */
    private int line;
    private int x;
    private int lineHeight;
    private boolean hasContent;
    private int color;
    private int maxRight;

    private Layout(ArrayUtil page, boolean reset) {
        this.page = page;
        this.reset = reset;
    }

    /** reset: the page is new, so its scroll starts at the top. */
    public static Layout create(ArrayUtil page, boolean reset) {
        return new Layout(page, reset);
    }

    public final void measure() {
        ArrayUtil p = this.page;
        int n = p.count;
        this.width = Game.contentWidth > 0 ? Game.contentWidth : p.viewWidth > 0 ? p.viewWidth : 176;
        this.left = PageBuilder.marginX < 1 ? 1 : PageBuilder.marginX;
        this.right = this.width - this.left;
        this.gap = PageBuilder.spacingY < 1 ? 1 : PageBuilder.spacingY;
        this.hgap = PageBuilder.spacingX;
        this.xs = new short[n];
        this.ys = new int[n];
        this.widths = new short[n];
        this.heights = new int[n];
        this.breaks = new Object[n];
        this.lineOf = new short[n];
        this.tops = new int[16];
        this.lineHeights = new int[16];
        this.starts = new short[16];
        this.colors = new int[16];
        this.aligns = new byte[16];
        this.wrapped = new boolean[16];
        this.rights = new int[16];
        this.color = ArrayUtil.NO_COLOR;
        this.lines = 1;
        this.line = 0;
        this.tops[0] = this.gap;
        this.starts[0] = -1;
        this.colors[0] = this.color;
        this.x = this.left;
        this.maxRight = 0;

        int hideUntil = -1;
        boolean collapsed = false;
        for (int i = 0; i < n; i++) {
            byte kind = p.kinds[i];
            // A group header is never hidden itself; it only decides whether the elements after
            // it, up to the next header, are hidden.
            if (kind == 44) {
                MenuItem g = (MenuItem) p.groups.elementAt(p.order[i]);
                collapsed = g.expanded == 0;
            } else if (collapsed || i < hideUntil) {
                hide(i);
                continue;
            }
            // Each break ends the current line; two breaks in a row leave one empty line of font
            // height.
            for (int b = p.breaks[i]; b > 0; b--) {
                newLine();
            }
            // Hidden elements do not set hasContent, so the alignment of the first element that
            // takes space on a line wins.
            if (!this.hasContent) this.aligns[this.line] = p.aligns[i];
            place(i);
            // A block start whose data has bit 1 set hides every element before the one its order
            // points at.
            if (kind == 14 && (p.data[p.dataOffsets[i]] & 1) != 0 && p.order[i] > i) {
                hideUntil = p.order[i];
            }
        }
        // Example: gap 2, last line top 40 holding a 12-high element gives 40 + 12 + 2 = 54; an
        // empty page still gets one font line, 2 + 12 + 2 = 16 with font height 12.
        int h = this.hasContent ? this.lineHeight : 0;
        int contentHeight = this.tops[this.line] + h + this.gap;
        if (contentHeight < this.tops[0] + Bytes.fontHeight(p.font) + this.gap) {
            contentHeight = this.tops[0] + Bytes.fontHeight(p.font) + this.gap;
        }
        growLines();
        this.tops[this.lines] = contentHeight;
        // an empty line starts where the next element does
        short next = -1;
        // Walking backwards gives each empty line the start of the next used line; empty lines at
        // the end keep -1.
        for (int l = this.lines - 1; l >= 0; l--) {
            if (this.starts[l] == -1) {
                this.starts[l] = next;
            } else {
                next = this.starts[l];
            }
        }

        // centre and right-align the lines that hold no wrapped run
        for (int i = 0; i < n; i++) {
            int l = this.lineOf[i];
            // Zero-width (hidden) elements and wrapped runs, whose widths are negative, are never
            // shifted. Example: right 174 and line right 100 give a shift of 74 for right
            // alignment and 37 for centre.
            if (this.widths[i] > 0 && this.aligns[l] != 0 && !this.wrapped[l] && this.rights[l] < this.right) {
                int shift = this.right - this.rights[l];
                if (this.aligns[l] == 1) shift >>= 1;
                this.xs[i] += shift;
            }
        }

        // a block start covers its elements
        for (int i = 0; i < n; i++) {
            if (p.kinds[i] == 14 && p.order[i] > i) {
                // The block ends at the top of the line of the element its order names, or at the
                // content height when that index is past the last element.
                int end = p.order[i] < n ? this.tops[this.lineOf[p.order[i]]] : contentHeight;
                boolean hidden = (p.data[p.dataOffsets[i]] & 1) != 0;
                this.xs[i] = 0;
                this.widths[i] = (short) this.width;
                this.heights[i] = hidden || end < this.ys[i] ? 0 : end - this.ys[i];
            }
        }
        this.contentHeightValue = contentHeight;
    }

    private int contentHeightValue;

    /** Puts the results into the page. */
    public final void apply() {
        ArrayUtil p = this.page;
        int n = p.count;
        System.arraycopy(this.xs, 0, p.xs, 0, n);
        System.arraycopy(this.ys, 0, p.ys, 0, n);
        System.arraycopy(this.widths, 0, p.widths, 0, n);
        System.arraycopy(this.heights, 0, p.heights, 0, n);
        System.arraycopy(this.widths, 0, p.baseWidths, 0, n);
        System.arraycopy(this.heights, 0, p.baseHeights, 0, n);
        System.arraycopy(this.lineOf, 0, p.elementLine, 0, n);
        System.arraycopy(this.breaks, 0, p.lineBreaks, 0, n);
        // Line tables are trimmed to the lines used; tops keeps lines + 1 entries, the last being
        // the content height.
        int[] tops = new int[this.lines + 1];
        System.arraycopy(this.tops, 0, tops, 0, this.lines + 1);
        short[] starts = new short[this.lines];
        System.arraycopy(this.starts, 0, starts, 0, this.lines);
        int[] colors = new int[this.lines];
        System.arraycopy(this.colors, 0, colors, 0, this.lines);
        p.lineTops = tops;
        p.lineStarts = starts;
        p.lineColors = colors;
        p.lineCount = (short) this.lines;
        p.firstVisibleLine = p.lastVisibleLine = -1;
        p.lineSpacing = this.gap;
        p.margin = this.left;
        p.contentHeight = this.contentHeightValue;
        // Example: width 176, margin 2 and an element ending at 200 give a content width of 202.
        p.contentWidth = Math.max(this.width, this.maxRight + this.left);
        if (this.reset) {
            p.viewX = p.viewY = p.targetX = p.targetY = 0;
        }
        // Example: content 300 and view 200 give maxY 100, so viewY 150 becomes 100; when content
        // is shorter than the view, maxY is negative and scroll goes to 0.
        int maxY = p.contentHeight - p.viewHeight;
        if (p.targetY > maxY) p.targetY = maxY < 0 ? 0 : maxY;
        if (p.viewY > maxY) p.viewY = maxY < 0 ? 0 : maxY;
        cachedLines = this.lines;
    }

    // ── placing ─────────────────────────────────────────────────────────────

    private void hide(int i) {
        // A hidden element keeps zero width and height at the cursor, does not advance x and does
        // not mark the line as used.
        this.xs[i] = (short) this.x;
        this.ys[i] = this.tops[this.line];
        this.breaks[i] = new int[1];
        this.lineOf[i] = (short) this.line;
    }

    private void place(int i) {
        ArrayUtil p = this.page;
        byte kind = p.kinds[i];
        byte sub = p.subKinds[i];
        int fh = Bytes.fontHeight(p.font);
        int lineW = this.right - this.left;
        this.lineOf[i] = (short) this.line;
        // Every element starts with the one-line break entry {0}; only multi-line text runs
        // replace it.
        this.breaks[i] = new int[1];

        if (kind == 0 || kind == 4 && sub == 0) {
            text(i);
            return;
        }
        // The colour applies to lines opened later, and also to the current line if nothing has
        // taken space on it yet.
        if (kind == 11 && sub == 1) {
            // start or end of a caption: the lines from here take the colour
            this.color = Bytes.readInt(p.data, p.dataOffsets[i]);
            if (!this.hasContent) this.colors[this.line] = this.color;
            hide(i);
            return;
        }
        if (kind == 12 && sub == 7 || kind == 14 || kind == 13 && p.hintWidths[i] <= 0) {
            hide(i);
            return;
        }

        int w;
        int h;
        boolean full = false;
        int x0 = this.left;
        // A rule spans the whole view, margins included, with the height stored in its data.
        if (kind == 27) {
            full = true;
            x0 = 0;
            w = this.width;
            h = Bytes.readInt(p.data, p.dataOffsets[i]);
        } else if (kind == 44 || kind == -121 || kind == -120 || kind == -122 || kind == -123
                || kind == 12 && (sub == 30 || sub == 31 || sub == -120 || sub == -121 || sub == 6 || sub == 61 || sub == 62)) {
            full = true;
            w = lineW;
            // Example: font height 12 gives max(12, 16) + 8 = 24.
            h = Math.max(fh, 16) + 8;
        } else if (kind == 12 && sub != 8) {
            Row row = (Row) p.rows.elementAt(p.order[i]);
            switch (sub) {
                case 2:
                case 3:
                    w = h = CHECKBOX_SIZE;
                    break;
                case 0:
                case 1:
                case 18:
                    // hintHeights holds the line count here. Example: 3 lines at font height 12
                    // give 3 * 12 + 6 = 42; a width under 40 becomes the full line.
                    w = p.hintWidths[i] > 0 ? p.hintWidths[i] : this.right - this.x;
                    if (w < 40) w = lineW;
                    h = Math.max(p.hintHeights[i], 1) * fh + 6;
                    break;
                case 14: {
                    int tw = 0;
                    for (int k = 0; row.options != null && k < row.options.size(); k++) {
                        String s = (String) ((Object[]) row.options.elementAt(k))[0];
                        if (s != null) tw = Math.max(tw, Bytes.stringWidth(p.font, s));
                    }
                    // Without a width hint, the select is as wide as its longest option text plus
                    // 30.
                    w = p.hintWidths[i] > 0 ? p.hintWidths[i] : tw + 30;
                    h = fh + 6;
                    break;
                }
                default: {
                    String s = Bytes.isEmpty(row.label) ? row.text : row.label;
                    w = (s == null ? 0 : Bytes.stringWidth(p.font, s)) + 16;
                    if (w < 40) w = 40;
                    h = fh + 8;
                    break;
                }
            }
        } else {
            // images, image links, image buttons, fills, scripts
            w = p.hintWidths[i];
            h = p.hintHeights[i];
            // The picture is looked up only when a size hint is missing; its own size fills just
            // the missing one.
            Image img = w <= 0 || h <= 0 ? picture(i) : null;
            if (img != null) {
                // no size given: the picture's own
                if (w <= 0) w = img.getWidth();
                if (h <= 0) h = img.getHeight();
            } else if (w <= 0 || h <= 0) {
                String alt = null;
                try {
                    // The alt string follows the image ref, plus the link pointer for kind 4; a
                    // read failure leaves alt null and the box 20 wide.
                    int off = p.dataOffsets[i] + (kind == 4 ? 8 : 4);
                    alt = (String) Bytes.readString(p.data, off)[0];
                } catch (Exception e) {
                }
                w = (Bytes.isEmpty(alt) ? 0 : Bytes.stringWidth(p.font, alt)) + 20;
                h = fh + 6;
            }
        }
        // Only form controls are narrowed to the line; images may overflow it.
        if (w > lineW && !full && kind == 12) w = lineW;

        if (full) {
            if (this.hasContent) newLine();
            // maxRight is restored, so full-width elements never widen the content. Marking the
            // line wrapped keeps them out of the alignment shift, and newLine() puts the next
            // element on a fresh line.
            int keep = this.maxRight;
            put(i, x0, w, h);
            this.maxRight = keep;
            this.wrapped[this.line] = true;
            newLine();
            return;
        }
        // An element that is wider than the line and starts an empty line stays there and
        // overflows, raising maxRight.
        if (this.hasContent && this.x + w > this.right) newLine();
        put(i, this.x, w, h);
        this.x += w + this.hgap;
    }

    /** The picture of an image element: from Game's image cache by name, decoded, or from its bytes; else null. */
    private Image picture(int i) {
        ArrayUtil p = this.page;
        if (!Bytes.isImageKind(p.kinds[i], p.subKinds[i])) return null;
        try {
            // For kind 4 the image ref sits after the link pointer. The lookup order is Game's
            // cache by name, then the page's loaded images, then decoding from source; any
            // exception yields null.
            int ref = Bytes.readInt(p.data, p.dataOffsets[i] + (p.kinds[i] == 4 ? 4 : 0));
            int slot = p.imageIndices[ref];
            Image img = Game.getImage(Bytes.toKey((String) p.imageNames.elementAt(ref)));
            if (img == null) img = (Image) p.images.elementAt(slot);
            if (img == null && p.imageSources.elementAt(slot) != null) img = p.createImage(slot, i);
            return img;
        } catch (Exception e) {
            return null;
        }
    }

    private void put(int i, int x, int w, int h) {
        this.xs[i] = (short) x;
        this.ys[i] = this.tops[this.line];
        this.widths[i] = (short) w;
        this.heights[i] = h;
        this.lineOf[i] = (short) this.line;
        use(i, h);
        // rights feeds the alignment shift; maxRight feeds the content width.
        if (x + w > this.rights[this.line]) this.rights[this.line] = x + w;
        if (x + w > this.maxRight) this.maxRight = x + w;
    }

    private void use(int i, int h) {
        // The first element that takes space on a line becomes its start; a line's height is its
        // tallest element.
        if (this.starts[this.line] == -1) this.starts[this.line] = (short) i;
        if (h > this.lineHeight) this.lineHeight = h;
        this.hasContent = true;
    }

    /** Ends the current line. */
    private void newLine() {
        // An empty line is one font height tall. Example: top 2, height 16 and gap 2 put the next
        // line at 20.
        int h = this.hasContent ? this.lineHeight : Bytes.fontHeight(this.page.font);
        int top = this.tops[this.line] + h + this.gap;
        this.lineHeights[this.line] = h;
        this.line++;
        this.lines = this.line + 1;
        growLines();
        this.tops[this.line] = top;
        this.starts[this.line] = -1;
        this.colors[this.line] = this.color;
        this.aligns[this.line] = 0;
        this.wrapped[this.line] = false;
        this.rights[this.line] = 0;
        this.x = this.left;
        this.lineHeight = 0;
        this.hasContent = false;
    }

    private void growLines() {
        // The tables grow while lines + 1 would reach their length, so the closing tops[lines]
        // entry written by measure always fits.
        if (this.lines + 1 < this.tops.length) return;
        int k = this.tops.length << 1;
        this.tops = ArrayUtil.resize(this.tops, k, 0);
        this.lineHeights = ArrayUtil.resize(this.lineHeights, k, 0);
        this.starts = ArrayUtil.resize(this.starts, k, -1);
        this.colors = ArrayUtil.resize(this.colors, k, ArrayUtil.NO_COLOR);
        this.aligns = ArrayUtil.resize(this.aligns, k, (byte) 0);
        boolean[] w = new boolean[k];
        System.arraycopy(this.wrapped, 0, w, 0, this.wrapped.length);
        this.wrapped = w;
        this.rights = ArrayUtil.resize(this.rights, k, 0);
    }

    // ── text runs ───────────────────────────────────────────────────────────

    private void text(int i) {
        ArrayUtil p = this.page;
        // The text record holds colour, flags, font and text index, preceded by the link pointer
        // for kind 4.
        int off = p.dataOffsets[i] + (p.kinds[i] == 4 ? 4 : 0);
        int flags = Bytes.readInt(p.data, off + 4);
        int font = Bytes.readInt(p.data, off + 8);
        char[] chars = (char[]) p.texts.elementAt(Bytes.readInt(p.data, off + 12));
        int fh = Bytes.fontHeight(font);
        int n = chars.length;
        int total = Bytes.textWidthRange(font, chars, 0, n);

        // The run stays on one line if it fits in the room left, if flag bit 2 forbids wrapping,
        // or if it is empty. Text runs advance x without the element gap.
        if (total <= this.right - this.x || (flags & 2) != 0 || n == 0) {
            if ((flags & 2) != 0 && this.hasContent && this.x + total > this.right) newLine();
            put(i, this.x, total, fh);
            this.x += total;
            return;
        }

        // wrap: ends of the lines, the first one on what is left of this line
        int[] ends = new int[8];
        int segs = 0;
        int start = 0;
        // Only a line start forces at least one character; elsewhere a 0 moves the whole run to a
        // fresh line.
        int end = fit(font, chars, 0, this.right - this.x, this.x == this.left);
        if (end == 0) {
            newLine();
            end = fit(font, chars, 0, this.right - this.left, true);
        }
        int x0 = this.x;
        int y0 = this.tops[this.line];
        int firstLine = this.line;
        ends[segs++] = end;
        while (end < n) {
            start = end;
            end = fit(font, chars, start, this.right - this.left, true);
            if (segs == ends.length) ends = ArrayUtil.resize(ends, segs << 1, 0);
            ends[segs++] = end;
        }
        // One segment happens when the run fits on the fresh line after the move above, or when
        // the summed character widths fit although the range width did not.
        if (segs == 1) {
            put(i, x0, total, fh);
            this.x += total;
            return;
        }

        this.lineOf[i] = (short) firstLine;
        use(i, fh);
        this.wrapped[this.line] = true;
        // The first line's height can exceed the font height because earlier elements on that line
        // may be taller; the break entry records it only when it differs.
        int firstHeight = this.lineHeight;
        for (int s = 1; s < segs; s++) {
            newLine();
            use(i, fh);
            this.wrapped[this.line] = true;
        }
        // ends[segs - 2] is where the last line begins, and it is measured from the left margin.
        int lastStart = ends[segs - 2];
        int xEnd = this.left + Bytes.textWidthRange(font, chars, lastStart, n - lastStart);
        this.x = xEnd;

        int[] b = new int[segs + 2];
        b[0] = segs + 1;
        System.arraycopy(ends, 0, b, 1, segs);
        b[segs + 1] = firstHeight == fh ? -1 : firstHeight;
        this.breaks[i] = b;
        // Because left and gap are at least 1, all four values are negative here, unlike a
        // one-line run.
        this.xs[i] = (short) -x0;
        this.ys[i] = -y0;
        this.widths[i] = (short) -xEnd;
        this.heights[i] = -this.tops[this.line];
        // A wrapped run fills lines up to the right margin, so the content is at least that wide.
        if (this.right > this.maxRight) this.maxRight = this.right;
    }

    /**
     * End (exclusive) of the longest part of chars from start that fits in room, broken after a
     * space where one is; 0 only when not even one character fits and must is false.
     */
    private static int fit(int font, char[] chars, int start, int room, boolean must) {
        // Widths are summed one character at a time, and space records the position just after the
        // last space that still fitted.
        int n = chars.length;
        int w = 0;
        int space = -1;
        int i = start;
        for (; i < n; i++) {
            w += Bytes.charWidth(font, chars[i]);
            if (w > room) break;
            if (chars[i] == ' ') space = i + 1;
        }
        if (i == n) return n;
        // Example: with "ab cd" where only "ab c" fits, space is 3, so "ab " stays and "cd" moves
        // on.
        if (space > start) return space;
        if (i == start) return must ? start + 1 : 0;
        // With no space to break at, must cuts the word at the first character that overflows;
        // otherwise 0 sends the word to the next line.
        return must ? i : 0;
    }
}
