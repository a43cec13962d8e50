package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas base of Game and ProgressScreen. lib.Canvas hands it the frame and the keys; BrowserCanvas paints
 * the frame through one CanvasPainter (paint(CanvasPainter)), turns the arrow and fire keys into
 * game actions and passes keys and pointer events to the hooks below. While {@link #rotated} is set
 * the picture is turned a quarter and getWidth/getHeight report the turned size.
 */
public abstract class BrowserCanvas extends lib.Canvas {
    /** Parts of the next frame to paint: 2 page, 4 header, 8 status bar, 16 menus; 0 paints all. */
    public int repaintFlags;
    /** The screen is turned a quarter; Game.mapKeyCode then turns the keys too. */
    public boolean rotated;
    /** Keypad layout; 5 turns the other way and swaps the soft keys. */
    public int keyboardLayout;
    /**
     * One painter serves every frame. begin(g) points it at the frame's Graphics each time.
     */
    private final CanvasPainter painter = new CanvasPainter(null);
    /** The turned frame while rotated. */
    private Image turned;

    static {
        // The class registers with Static and sets its statics once at class load.
        Static.regClass(8);
        cinitclone();
    }

    /** Paints one frame. */
    public abstract void paint(CanvasPainter g);

    protected final void onPaint(Graphics g) {
        this.painter.begin(g);
        this.paint(this.painter);
    }

    protected void paint(Graphics g) {
        if (!this.rotated) {
            this.turned = null;
            super.paint(g);
            return;
        }

        int w = this.getWidth();
        int h = this.getHeight();
        // The off-screen frame is rebuilt only when the turned size changes, not on every paint.
        if (this.turned == null || this.turned.getWidth() != w || this.turned.getHeight() != h) {
            this.turned = Image.createImage(w, h);
        }

        // The frame is painted into the buffer, then drawn turned. Layout 5 turns 270 degrees, any
        // other layout 90.
        this.onPaint(this.turned.getGraphics());
        g.drawRegion(this.turned, 0, 0, w, h, this.keyboardLayout == 5 ? Sprite.TRANS_ROT270 : Sprite.TRANS_ROT90, 0, 0,
                Graphics.TOP | Graphics.LEFT);
    }

    public int getWidth() {
        // While rotated, width and height swap. A 240 x 320 screen reports 320 x 240.
        return this.rotated ? super.getHeight() : super.getWidth();
    }

    public int getHeight() {
        return this.rotated ? super.getWidth() : super.getHeight();
    }

    protected final void onKeyPressed(int keyCode) {
        // -11 is a back key: it is passed on once, never repeated.
        if (keyCode == -11) {
            this.handleBackKey(keyCode);
        } else {
            this.handleKey(this.toKey(keyCode));
        }
    }

    protected final void onKeyReleased(int keyCode) {
        // A released back key is dropped, matching its press, which is passed on once through
        // handleBackKey.
        if (keyCode != -11) {
            this.handleKeyReleased(this.toKey(keyCode));
        }
    }

    /** A key hidden from view is never released on this canvas, so its repeat ends here. */
    protected void hideNotify() {
        this.handleBackKey(0);
    }

    protected void pointerPressed(int x, int y) {
        this.handlePointerDown(this.toX(x, y), this.toY(x, y));
    }

    protected void pointerReleased(int x, int y) {
        this.handlePointerUp(this.toX(x, y), this.toY(x, y));
    }

    protected void pointerDragged(int x, int y) {
        this.handlePointerDrag(this.toX(x, y), this.toY(x, y));
    }

    public void handleKey(int keyCode) {
    }

    public void handleKeyReleased(int keyCode) {
    }

    public void handleBackKey(int keyCode) {
    }

    public void handlePointerDown(int x, int y) {
    }

    public void handlePointerUp(int x, int y) {
    }

    public void handlePointerDrag(int x, int y) {
    }

    /** Paints the whole frame again. */
    public final void refresh() {
        // 30 = 2 | 4 | 8 | 16, every part of the frame.
        this.repaintFlags |= 30;
        this.repaint();
    }

    /** Paints the parts marked in repaintFlags (all of them when none is marked). */
    public final void requestPaint() {
        this.repaint();
    }

    /**
     * Called after a frame with no key pending and at the end of a page's paint: parts marked
     * during the frame get their own.
     */
    public final void endFrame() {
        if (this.repaintFlags != 0) {
            this.repaint();
        }
    }

    /** Drops the turned frame after the orientation changed; the next frame paints all. */
    public final void relayout() {
        this.turned = null;
        // Zero marks no part, which paints the whole frame.
        this.repaintFlags = 0;
    }

    /** Digits, '*' and '#'. */
    public static boolean isKeypadKey(int keyCode) {
        return keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND;
    }

    /** The arrow and fire keys become their game actions (1, 2, 5, 6, 8); other keys stay. */
    private int toKey(int keyCode) {
        // Keypad keys stay digits. Without this, getGameAction would turn 2, 4, 5, 6 and 8 into
        // arrows and fire on many devices.
        if (isKeypadKey(keyCode)) {
            return keyCode;
        }

        try {
            // getGameAction throws IllegalArgumentException for an unknown code. The key is then
            // passed on unchanged.
            int action = this.getGameAction(keyCode);
            if (action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE) {
                return action;
            }
        } catch (Exception e) {
        }
        return keyCode;
    }

    private int toX(int x, int y) {
        if (!this.rotated) {
            return x;
        }
        // The inverse of the turn. With layout other than 5 and a reported 320 x 240 canvas,
        // screen (0, 0) maps to (0, 239).
        return this.keyboardLayout == 5 ? this.getWidth() - 1 - y : y;
    }

    private int toY(int x, int y) {
        if (!this.rotated) {
            return y;
        }
        return this.keyboardLayout == 5 ? x : this.getHeight() - 1 - x;
    }

    /** BrowserCanvas keeps no statics of its own. */
    public static void cinitclone() {
    }

    public static void clears() {
    }
}
