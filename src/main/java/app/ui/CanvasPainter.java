package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// CanvasPainter.java — wraps Graphics with translation, LIFO state/clip stacks, frames and gradients.
public final class CanvasPainter {

  public Graphics graphics;

  // translation added to coordinates
  private int translateY, translateX,
  // index of the top of the clip stack, -1 when empty;
  // each entry is left, top, width, height as shorts
  clipTop
    = -1,
  stateTop /* state stack for basic attributes */ = -1;

  static {
    Static.regClass(3);
    cinitclone();
  }

  public CanvasPainter(Graphics graphics) {
    this.translateY = 0;
    this.translateX = 0;
    this.graphics = graphics;
  }

  /**
   * Four shorts per saved clip, so 20 slots hold five clips before doubling; values beyond the
   * short range wrap.
   */
  private short[] clipStack = new short[20];
  private Object[] fontStack = new Object[5];
  private int[] colorStack = new int[5];
  private byte[] strokeStack = new byte[5];
  private int[] clipRect = new int[4];

  /** rebinds to a Graphics and resets translation and stacks */
  public final void begin(Graphics g) {
    this.graphics = g;

    this.translateY = 0;
    this.translateX = 0;

    // Resetting the tops does not clear stored entries; they are overwritten on the next push.
    this.stateTop = -1;
    this.clipTop = -1;

    // reset clip rect
    clipRect[0] =
        clipRect[1] =
            clipRect[2] =
                clipRect[3] = 0;
  }

  /** stores state onto the stack pad */
  public final void pushState() {
    // if there is no enough space
    // allocate space double times
    if (stateTop >= fontStack.length - 1) {
      // enlarge
      this.fontStack = ArrayUtil.resize(this.fontStack, fontStack.length << 1);
      this.colorStack = ArrayUtil.resize(this.colorStack, colorStack.length << 1, 0);
      this.strokeStack = ArrayUtil.resize(this.strokeStack, strokeStack.length << 1, (byte) 0);
    }

    this.fontStack[++this.stateTop] = graphics.getFont();
    this.colorStack[this.stateTop] = graphics.getColor();
    this.strokeStack[this.stateTop] = (byte) graphics.getStrokeStyle();
  }

  /** restores previous state */
  public final void popState() {
    if (this.stateTop < 0) return;

    graphics.setFont((Font) this.fontStack[this.stateTop]);
    graphics.setColor(this.colorStack[this.stateTop]);
    graphics.setStrokeStyle(this.strokeStack[this.stateTop]);

    // free heap
    this.fontStack[this.stateTop] = null;
    this.colorStack[this.stateTop] = 0;
    this.strokeStack[this.stateTop--] = 0;
  }

  /** save clip onto stack */
  public final void pushClip() {
    // if there is no enough space
    // allocate space double times
    if (clipTop >= clipStack.length - 1) {
      clipStack = ArrayUtil.resize(clipStack, clipStack.length << 1, 0 /* 0 fill */);
    }

    // x coord
    clipStack[++clipTop] = (short) graphics.getClipX();
    // y coord
    clipStack[++clipTop] = (short) graphics.getClipY();
    // width
    clipStack[++clipTop] = (short) graphics.getClipWidth();
    // height
    clipStack[++clipTop] = (short) graphics.getClipHeight();
  }

  /** restores previous clip */
  public final void popClip() {
    // clipTop points at the height of the top entry, so the x, y, width and height sit at clipTop
    // minus 3 to minus 0.
    if (this.clipTop < 0) return;

    int pos = clipTop;
    graphics.setClip(
        clipStack[pos - 0x3],
        clipStack[pos - 0x2],
        clipStack[pos - 0x1],
        clipStack[pos - 0x0]);
    // free heap
    clipStack[clipTop--] = 0;
    clipStack[clipTop--] = 0;
    clipStack[clipTop--] = 0;
    clipStack[clipTop--] = 0;
  }

  /** set translation */
  public final void setTranslation(int x, int y) {
    this.translateX = x;
    this.translateY = y;
  }

  public final void setColor(int c) {
    graphics.setColor(c);
  }

  public final void setStrokeStyle(int style) {
    graphics.setStrokeStyle(style);
  }

  public final void setFont(Font f) {
    graphics.setFont(f);
  }

  public final void setFontIndex(int index) {
    setFont(Bytes.fontForIndex(index));
  }

  public final Font getFont() {
    return graphics.getFont();
  }

  public final int getClipX() {
    // Clip x and y are returned in untranslated coordinates; width and height need no correction.
    return graphics.getClipX() - this.translateX;
  }

  public final int getClipY() {
    return graphics.getClipY() - this.translateY;
  }

  public final int getClipWidth() {
    return graphics.getClipWidth();
  }

  public final int getClipHeight() {
    return graphics.getClipHeight();
  }

  /** clips to coords, intersected with the clip on top of the stack */
  public final void clipTo(int left, int top, int width, int height) {
    int x = this.translateX + left,
        y = this.translateY + top;
    // clean
    clipRect[0] =
        clipRect[1] =
            clipRect[2] =
                clipRect[3] = 0;
    // Reads the top clip entry without checking it, so a clip must have been pushed first; the
    // result goes into clipRect.
    Bytes.intersect(
        x,
        y,
        width,
        height,
        clipStack[this.clipTop - 0x3],
        clipStack[this.clipTop - 0x2],
        clipStack[this.clipTop - 0x1],
        clipStack[this.clipTop - 0x0],
        clipRect);
    this.graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
  }

  public final void drawLine(int x1, int y1, int x2, int y2, boolean translate) {
    if (translate) {
      graphics.drawLine(this.translateX + x1, this.translateY + y1, this.translateX + x2, this.translateY + y2);
      return;
    }
    graphics.drawLine(x1, y1, x2, y2);
  }

  public final void fillRect(int x, int y, int width, int height, boolean translate) {
    if (translate) {
      graphics.fillRect(this.translateX + x, this.translateY + y, width, height);
      return;
    }
    graphics.fillRect(x, y, width, height);
  }

  public final void drawRect(int x, int y, int width, int height) {
    graphics.drawRect(this.translateX + x, this.translateY + y, width, height);
  }

  /** draws chars aligned*/
  public final void drawChars(char[] chars, int offset, int length, int x, int y) {
    int index = Bytes.fontIndex(this.graphics.getFont());

    // platform type 4 draws the chars as a String
    if (Bytes.platformType == 0x4) {
      this.graphics.drawString(
          new String(chars, offset, length),
          x + this.translateX,
          y + this.translateY + Bytes.fontYOffsets[index],
          Graphics.TOP | Graphics.LEFT);
    } else {
      this.graphics.drawChars(
          chars,
          offset,
          length,
          x + this.translateX,
          y + this.translateY + Bytes.fontYOffsets[index],
          Graphics.TOP | Graphics.LEFT);
    }
  }

  /** draws text aligned */
  public final void drawText(String text, int x, int y) {
    // the y offset depends on the font index
    int index = Bytes.fontIndex(this.graphics.getFont());

    this.graphics.drawString(
        text,
        x + this.translateX,
        y + this.translateY + Bytes.fontYOffsets[index],
        Graphics.TOP | Graphics.LEFT);
  }

  /** shortcut */
  public final void drawAligned(String text, int x, int y, int w, int h, int ha, int va) {
    drawAlignedOpt(text, x, y, w, h, ha, va, true);
  }

  /** align text in a box. ha: 1 left, 2 center, 3 right; va: 1 top, 2 center, 3 bottom */
  public final void drawAlignedOpt(
      String text,
      int x,
      int y,
      int w,
      int h,
      int ha /* h alignment */,
      int va /* v alignment */,
      boolean translate /* apply translation */) {
    drawAlignedImpl(text, x, y, w, h, ha, va, translate, 0);
  }

  /** draws a single line of text aligned in a box;
      level 0 saves, sets and restores the clip */
  public final void drawAlignedImpl(
      String text,
      int x,
      int y,
      int w,
      int h,
      int ha,
      int va,
      boolean translate,
      int level) {
    int bottom = 0, offset = 0;

    // Only the outermost call pushes and pops the clip, so nested calls with a non-zero level draw
    // inside the caller's clip.
    if (level == 0) {
      // save context
      pushClip();
      // clip to the box, extended 2 pixels upwards
      if (translate) clipTo(x, y - 2, w, h + 2);
      else this.graphics.setClip(x, y - 2, w, h + 2);
    }

    int index = Bytes.fontIndex(this.graphics.getFont()),
      // text width
    textWidth = Bytes.stringWidth(index, text),
      // text height
    textHeight = Bytes.fontHeight(index);

    // if line does not fit to the box
    // align left
    if (textWidth >= w) {
      ha = 1;
    }
    // if line height does not fit to the box align bottom
    if (textHeight >= h) {
      va = 3;
    }
    switch (ha) {
      case 1:
        break;
      case 2:
        // Centering halves the free space: width 100 and text 40 shift x by 30.
        offset = w - textWidth >> 1;
        break;
      case 3:
        offset = w - textWidth;
        break;
    }
    x += offset > 0 ? offset : 0;

    if (0 <= (offset = h - textHeight)) {
      switch (va) {
        case 1:
          break;
        case 2:
          // aligns to center
          offset += 1;
          y += offset >> 1;
          break;
        case 3:
          // bottom align
          bottom = offset;
          y += bottom;
          break;
      }
    } else {
      // text taller than the box: move up by half the overflow, at least 1
      int overflow = -offset;
      // Overflow of 1 or less still moves up by 1; an overflow of 6 moves up by 3.
      y -= (offset = overflow >> 1) == 0 ? 1 : offset;
    }

    if (translate) {
      drawText(text, x, y);
    } else {
      this.graphics.drawString(
          text,
          x,
          y + Bytes.fontYOffsets[index],
          Graphics.TOP | Graphics.LEFT);
    }

    if (level == 0) {
      // restore context
      popClip();
    }
  }

  public final void drawImage(Image image, int x, int y, int anchor) {
    graphics.drawImage(image, this.translateX + x, this.translateY + y, anchor);
  }

  public static final int avoidColorClash(int f, int b) {
    // shifts color f when it is too close to color b
    int fr = ((f >> 16) & 0xFF),
        fg = ((f >> 8) & 0xFF),
        fb = (f & 0xFF);
    // Colors count as clashing only when every channel is within 50 of b; then each channel is
    // moved by 64 modulo 255, e.g. 200 becomes 9.
    if ((Math.abs(fr - ((b >> 16) & 0xFF)) < 50)
        && (Math.abs(fg - ((b >> 8) & 0xFF)) < 50)
        && (Math.abs(fb - (b & 0xFF)) < 50)) {
      // create contrast color
      f = ((fr + 64) % 0xFF << 16) | ((fg + 64) % 0xFF << 8) | (fb + 64) % 0xFF;
    }
    return f;
  }

  /** draws an engraved looking bevel */
  public final void drawBevel(
      int x, int y,
      int w, int h,
      int colors[]) {
    Graphics g = this.graphics;

    // preserve
    int oc = g.getColor();

    // shade, one pixel lower
    setColor(colors[1]);
    drawFrame(x, y + 1, w, h - 1, 1, true);
    // highlight frame
    setColor(colors[0]);
    drawFrame(x, y, w, h - 1, 1, true);
    // highlight line
    setColor(colors[2]);
    drawLine(x + 2, y + 1, x + w - 3, y + 1, true);

    setColor(oc);
    return;
  }

  /** draws vertical color bars */
  public final void drawBars(
      int colors[],
      int x, int y, int w, int h,
      boolean translate) {
    drawSegments(colors, x, y, w, h, translate, 1);
  }

  /** fills the area x, y, w, h with one band per color;
      direction 1 stacks the bands top to bottom,
      -1 left to right;
      translate applies the translation */
  public final void drawSegments(
      int colors[],
      int x, int y, int w, int h,
      boolean translate,
      int direction) {
    Graphics g = this.graphics;

    // preserve
    int oc = g.getColor();

    if (direction == 1) {
      // height of a band
      int bandHeight = h / colors.length;
      // leftover pixels, one each to the first bands
      int remaining = h % colors.length;
      int yCoord = y;
      // for each color draw a rectangle,
      // so we get total size = h ( height )
      for (int i = 0; i < colors.length; i++) {
        setColor(colors[i]);
        fillRect(
            x,
            yCoord,
            w,
            bandHeight + (remaining-- > 0 ? 1 : 0),
            translate);
        // next band y coordinate
        yCoord += (bandHeight + (remaining >= 0 ? 1 : 0));
      }
    } else if (direction == -1) {
      int bandWidth = w / colors.length;
      int remaining = w % colors.length;

      int xCoord = x;
      // for each color draw a rectangle,
      // so we get total size = w ( width )
      for (int i = 0; i < colors.length; i++) {
        setColor(colors[i]);
        fillRect(
            xCoord,
            y,
            bandWidth + (remaining-- > 0 ? 1 : 0),
            h,
            translate);
        // next band x coordinate
        xCoord += (bandWidth + (remaining >= 0 ? 1 : 0));
      }
    }

    setColor(oc);
  }

  private void drawPoint(int x, int y, boolean translate) {
    drawLine(x, y, x, y, translate);
  }

  /** draws a frame; dim 1 rounds the corners */
  public final void drawFrame(int x, int y, int w, int h, int dim, boolean translate) {
    int useDim = 1;

    // dim 1 shortens the edges by two pixels and fills the corners with single points; any other
    // dim shortens them by one.
    if (dim == 1) useDim = 0x2;

    // top
    drawLine(
        x + useDim,
        y,
        x + w - useDim - 1,
        y,
        translate);
    // bottom
    drawLine(
        x + useDim,
        y + h - 1,
        x + w - useDim - 1,
        y + h - 1,
        translate);
    // left
    drawLine(
        x,
        y + useDim,
        x,
        y + h - 1 - useDim,
        translate);
    // right
    drawLine(
        x + w - 1,
        y + useDim,
        x + w - 1,
        y + h - 1 - useDim,
        translate);

    if (dim == 1) {
      // draw corner pixels
      // left side
      drawPoint(x + 1, y + 1, translate); // upper
      drawPoint(x + 1, y + h - 2, translate); // lower
      // right side
      drawPoint(x + w - (1 * useDim), y + 1, translate);
      drawPoint(x + w - (1 * useDim), y + h - (1 * useDim), translate);
    }

    return;
  }

  /** draw box */
  public final void drawBox(int x, int y, int w, int h) {
    drawFrame(x, y, w, h, 0, true);
  }

  /** draws pixels, skipping the value -1 */
  public final void drawPixels(int xo, int yo, int pixels[][]) {
    CanvasPainter g = this /* painter */;
    int pixel;

    // save state
    g.pushState();

    for (int y = 0; y < pixels.length; y++) {
      for (int x = 0; x < pixels[y].length; x++) {
        // -1 is transparent
        if ((pixel = pixels[y][x]) == -1) continue;

        g.setColor(pixel);

        g.drawPoint(xo + x, yo + y, true);
      }
    }

    g.popState();

    return;
  }

  /** a simple arrow; directions 1 and 2 point towards negative coordinates */
  public final void drawArrow(int x, int y, byte direction, boolean translate) {
    // Directions 0 and 3 point towards positive x or y, 1 and 2 towards negative; any other value
    // draws nothing.
    int leftRight = (direction == 0 || direction == 3) ? 1 : -1;
    switch (direction) {
      case 0:
      case 1:
        drawLine(x, y, x, y + 0x6, translate); // vertical
        drawLine(x + (1 * leftRight), y + 0x1, x + (1 * leftRight), y + 0x5, translate);
        drawLine(x + (2 * leftRight), y + 0x2, x + (2 * leftRight), y + 0x4, translate);
        drawLine(x + (3 * leftRight), y + 0x3, x + (3 * leftRight), y + 0x3, translate);
        break;
      case 2:
      case 3:
        drawLine(x, y, x + 0x6, y, translate); // horizontal
        drawLine(x + 0x1, y + (1 * leftRight), x + 0x5, y + (1 * leftRight), translate);
        drawLine(x + 0x2, y + (2 * leftRight), x + 0x4, y + (2 * leftRight), translate);
        drawLine(x + 0x3, y + (3 * leftRight), x + 0x3, y + (3 * leftRight), translate);
        break;
    }
  }

  /** init fields of the class */
  public static void cinitclone() {
    // The palette is a local array and is discarded, so this call sets no field.
    int palette[] = {
        15658734,
        16776960,
        16744640,
        16711808,
        33023,
        8454016,
        16744448,
        5592405
    };
  }

  /** set fields to null and zero(0) */
  public static void clears() {}
}
