/*
 * Shows a loading screen that a background monitor thread keeps animating until the load reports
 * state 99. The constructor sets layout metrics and starts that thread; run calls refresh every
 * 300 ms (1000 ms in mode 2). paint draws either a percentage bar (mode 2) or a logo, a status
 * line and a sweeping bar (modes 0 and 1). setState and addProgress take in state and percent,
 * while cancel, reached by the back command, listed keys or a tap, marks the screen stopped and
 * cancels a busy page loader. Once it sees 99, run hands the display back to WebClient.core and
 * releases the font, command and logo.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.Display;

/**
 * Progress screen with an animated bar.
 * Mode 2 shows a percentage bar instead of the logo and status text.
 */
public final class ProgressScreen extends BrowserCanvas implements Runnable, CommandListener
{
    private WebClient         client         = null;
    private Display           display        = null;
    private int               screenWidth    = 0;
    private int               screenHeight   = 0;
    /**
     * Set by showNotify and sizeChanged. While it is true, modes 0 and 1 redraw the background,
     * logo, layout and back label, then clear it.
     */
    private boolean           fullRepaint    = true;
    /**
     * When false, every paint redraws the full background, just as a set fullRepaint would.
     */
    private boolean           platformOk     = false;
    /**
     * Load stage reported through setState; 99 means finished and ends the monitor thread.
     */
    private int               state          = 0;
    /**
     * Top-left corner of the back label, set only in the full redraw of modes 0 and 1; a tap below
     * and to the right of it cancels.
     */
    private int               cancelX        = 0;
    private int               cancelY        = 0;
    /**
     * Filled width of the sweeping bar, grown by 2 on each paint.
     */
    private int               scrollOffset   = 0;
    byte                      stopped        = 0;    // -1 = user aborted
    private Command           backCommand    = new Command(WebClient.menuLabels[1], Command.CANCEL, 0);
    boolean                   loaded         = false;
    byte                      mode           = 0;
    private boolean           notified       = false;
    private Font              font           = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int               lineHeight     = 0;
    private Image             logo           = null;
    private int               textY          = 0;
    private int               barX           = 0;
    private int               barY           = 0;
    private int               barPadding     = 0;
    /**
     * Percent shown in mode 2, from 0 to 100.
     */
    private int               progress       = 0;

    public ProgressScreen(WebClient client)
    {
        this(client, 0);
    }

    public ProgressScreen(WebClient client, int mode)
    {
        // Only mode 0 starts the loading step in Bytes.
        if (mode == 0) Bytes.startLoading();
        this.client   = client;
        this.display  = client.display;
        this.mode     = (byte) mode;
        this.notified = false;

        try
        {
            if (!Game.supportsVideo() || this.mode == 2)
                setFullScreenMode(true);
        }
        catch (Throwable e) { }

        this.lineHeight = this.font.getHeight() + 2;
        // Example: a small font 8 px high is at most 9, so the large font's height plus 1 is used
        // instead of 10.
        if (this.font.getHeight() <= 9)
            this.lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() + 1;

        Bytes.prepareScreen();

        // loaded is still false here, so at construction only mode 1 gets the back command, and
        // only where video is supported.
        if (Game.supportsVideo() && isBackEnabled())
        {
            addCommand(this.backCommand);
            setCommandListener(this);
        }

        String platform = Bytes.getProperty("microedition.platform");
        if (platform != null) platform = platform.toLowerCase();
        // A null platform property counts as OK.
        this.platformOk = (platform == null || platform.indexOf("sonyericsson") == -1);

        // The monitor thread starts last, after every field it reads has been set.
        new Thread(this).start();
    }

    // ==========================================
    // LIFECYCLE
    // ==========================================

    protected final void showNotify()
    {
        // notified makes the mode 1 navigation run on the first show only, not each time the
        // screen returns.
        if (this.mode == 1 && !this.notified)
        {
            WebClient.core.navigate(null, "portal.example", null, 0, null, 6, -1);
            this.notified = true;
        }
        this.fullRepaint = true;
    }

    public final void sizeChanged(int w, int h)
    {
        this.fullRepaint = true;
    }

    public final void commandAction(Command command, Displayable disp)
    {
        if (this.backCommand == command)
            cancel();
    }

    public final void handleKey(int keyCode)
    {
        // Any of these raw codes cancels, but only once back is enabled.
        if (keyCode == -7 || keyCode == -22
                || keyCode == 22 || keyCode == 67
                || keyCode == 68 || keyCode == 106
                || keyCode == -203 || keyCode == 112
                || keyCode == 57346)
        {
            if (isBackEnabled())
                cancel();
        }
    }

    protected final void pointerPressed(int x, int y)
    {
        // cancelX and cancelY stay 0 until a full redraw with back enabled sets them, so until
        // then almost any tap qualifies.
        if (x > this.cancelX && y > this.cancelY && isBackEnabled())
            cancel();
    }

    private void cancel()
    {
        // stopped = -1 switches the status to the stopped label, and the forced repaint shows it
        // before the loader is touched.
        this.stopped = -1;
        repaint();
        serviceRepaints();

        DocumentPainter host = WebClient.core != null ? WebClient.core.getActivePage() : null;
        Controller controller;
        // Nothing more happens unless the active page has a loader that is still busy.
        if (host != null && (controller = host.loader) != null && controller.isBusy())
        {
            controller.setCancelled(true);
            host.setMode(0);
            // In mode 1, state 99 ends the monitor thread, which then returns the display to
            // WebClient.core.
            if (this.mode == 1)
                setState(99);
            // In mode 0, a load still at state 0 to 50 restores the previous page, and if that
            // throws, state 99 closes the screen. From 51 up, the state is left for later reports.
            if (this.state < 51 && this.state >= 0 && this.mode == 0)
            {
                try
                {
                    controller.restorePrevious(false);
                }
                catch (Throwable e)
                {
                    setState(99);
                }
            }
        }
    }

    // ==========================================
    // PAINTING
    // ==========================================

    public final void paint(CanvasPainter g)
    {
        this.screenWidth  = getWidth();
        this.screenHeight = getHeight();

        try
        {
            // mode 2 = percentage progress bar
            if (this.mode == 2)
            {
                // Mode 2 never sets fullRepaint back to false, so once true this fill runs on every
                // frame.
                if (this.screenWidth != getWidth() || this.screenHeight != getHeight()
                        || this.fullRepaint || !this.platformOk)
                {
                    g.setColor(0x363e47);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight, true);
                }

                // The bar keeps a 20 px margin on each side.
                int barWidth = this.screenWidth - 40;
                char[][] lines = Bytes.wrapText(
                    WebClient.loadLabels[12], barWidth, this.font);
                // Example: height 320, line height 16 and two wrapped lines give (320 - 80) * 5 /
                // 6 - 10 = 190. The lines land at 206 and 222, because y is advanced before each
                // draw.
                int textStartY = (this.screenHeight - (this.lineHeight * (lines.length + 3))) * 5 / 6 - 10;

                g.setFont(this.font);
                g.setColor(0xa2a8ae);
                for (int i = 0; i < lines.length; i++)
                {
                    int strWidth = this.font.charsWidth(lines[i], 0, lines[i].length);
                    // The x is (screenWidth - strWidth) / 2, since >> binds looser than minus,
                    // which centres each line.
                    g.drawChars(lines[i], 0, lines[i].length,
                        this.screenWidth - strWidth >> 1, textStartY += this.lineHeight);
                }

                // progress bar frame
                g.setColor(0x878787);
                // Example continued: 222 + 16 + 8 = 246. A bar at or below screenHeight -
                // lineHeight is pulled up to 2 px above that line.
                int barYPos = textStartY + this.lineHeight + (this.lineHeight >> 1);
                if (barYPos >= this.screenHeight - this.lineHeight)
                    barYPos = this.screenHeight - this.lineHeight - 2;

                g.drawRect(20, barYPos, barWidth, this.lineHeight - 2);

                // from 60% on, creep up by one per frame, stopping at 99 until 100 is reached
                this.progress = (this.progress != 100 && this.progress >= 60)
                    ? Math.min(++this.progress, 99) : this.progress;

                g.setColor(0x0e74cb);
                // Example: a bar width of 200 at 50% gives a fill of 200 * 50 / 100 - 3 = 97 px
                // inside the frame.
                g.fillRect(22, barYPos + 2, (barWidth * this.progress / 100) - 3,
                    this.lineHeight - 5, true);

                g.setColor(0x878787);
                String pctStr = new StringBuffer().append(this.progress).append("%").toString();
                int pctWidth = this.font.stringWidth(pctStr);
                g.drawAligned(pctStr, this.screenWidth - pctWidth - 23, barYPos, pctWidth,
                    this.lineHeight, 2, 2);
                return;
            }

            // modes 0/1 = logo, status text and animated bar
            if (this.screenWidth != getWidth() || this.screenHeight != getHeight()
                    || this.fullRepaint || !this.platformOk)
            {
                g.setColor(0x363e47);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight, true);

                if (this.logo == null)
                    this.logo = Bytes.loadImage("25");

                int logoH = this.logo.getHeight();
                int logoW = this.logo.getWidth();
                // Three text lines plus 20 px are kept below the logo area.
                int reserved = this.lineHeight * 3 + 20;
                int spaceAbove = this.screenHeight - reserved;
                // Example: height 320 and line height 16 leave 252 px. With a 60 px logo, 94
                // exceeds 60, so the logo sits at 157; a taller logo is pushed up until its bottom
                // meets 252.
                int logoY = spaceAbove * 3 / 8 > logoH
                    ? spaceAbove * 5 / 8 : spaceAbove - logoH;

                g.drawImage(this.logo, this.screenWidth - this.logo.getWidth() >> 1,
                    logoY, Graphics.TOP | Graphics.LEFT);

                this.textY = logoY + logoH + (this.lineHeight >> 1);
                this.barPadding = this.lineHeight + (this.lineHeight >> 1);
                // Example: width 240 and a 120 px logo give barX 30, a 180 px frame and a 171 px
                // inner track.
                this.barX = this.screenWidth - logoW >> 2;
                this.barY = this.textY + this.barPadding;

                if (isBackEnabled())
                {
                    this.cancelX = this.screenWidth
                        - font.stringWidth(WebClient.menuLabels[1]) - 2;
                    this.cancelY = this.screenHeight - this.lineHeight - 2;
                    g.setFont(this.font);
                    g.setColor(0xa1a8b2);
                    g.drawText(WebClient.menuLabels[1], this.cancelX, this.cancelY);
                }

                this.fullRepaint = false;
            }

            // status text
            g.setColor(0x363e47);
            // The status strip is cleared on each frame, so a shorter text leaves no trace of a
            // longer one.
            g.fillRect(0, this.textY, this.screenWidth, this.barPadding, true);

            String statusText;
            // state and stopped are read once, so the whole frame uses the same values even if
            // setState runs meanwhile.
            int state = this.state;
            byte stop = this.stopped;
            // Only mode 0 adds a prefix, and loaded picks between the two prefix labels.
            String prefix = ((this.mode == 0)
                ? this.loaded ? WebClient.loadLabels[0] : WebClient.loadLabels[10]
                : "");

            if (stop == -1)
                statusText = WebClient.loadLabels[7];
            else switch (state)
            {
                case 1:
                    statusText = new StringBuffer().append(prefix)
                        .append(WebClient.loadLabels[1]).toString();
                    break;
                case 2:
                    statusText = new StringBuffer().append(prefix)
                        .append(WebClient.loadLabels[2]).toString();
                    break;
                case 3:
                    statusText = new StringBuffer().append(prefix)
                        .append(WebClient.loadLabels[3]).toString();
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                    // States 20 to 23 show a step counter of 1 to 4, computed as state - 19.
                    statusText = new StringBuffer().append(prefix)
                        .append(WebClient.loadLabels[8])
                        .append("[")
                        .append(WebClient.loadLabels[13])
                        .append(state - 19)
                        .append(WebClient.loadLabels[14])
                        .append("]").toString();
                    break;
                case 50:
                    statusText = new StringBuffer().append(prefix)
                        .append(WebClient.loadLabels[4]).toString();
                    break;
                case 51:
                    statusText = new StringBuffer().append(prefix)
                        .append(WebClient.loadLabels[5]).toString();
                    break;
                case 99:
                    statusText = new StringBuffer().append(prefix)
                        .append(this.mode == 1
                            ? WebClient.loadLabels[11]
                            : WebClient.loadLabels[6]).toString();
                    break;
                default:
                    statusText = prefix;
                    break;
            }

            g.setFont(this.font);
            g.setColor(0xa1a8b2);
            g.drawText(statusText,
                this.screenWidth - font.stringWidth(statusText) >> 1, this.textY);

            // animated progress bar
            this.scrollOffset = Math.min(this.scrollOffset += 2,
                this.screenWidth - 2 * this.barX - 9);

            int[] colors = new int[]{0x71ccff, 0x31a5e7, 0x2b9ce2, 0x218fdb, 0x1781d3, 0x0e73cb, 0x086bc6};

            g.setColor(0x141920);
            g.drawFrame(this.barX, this.barY, this.screenWidth - 2 * this.barX, 16, 1, false);
            g.graphics.drawRect(this.barX + 4, this.barY + 4, this.screenWidth - 2 * this.barX - 9, 8);
            g.setColor(0x49535d);
            g.drawLine(this.barX + 2, this.barY + 1,
                this.barX + this.screenWidth - 2 * this.barX - 3, this.barY + 1, false);
            g.drawLine(this.barX + 2, this.barY + 14,
                this.barX + this.screenWidth - 2 * this.barX - 3, this.barY + 14, false);
            g.setColor(0x363e47);
            g.graphics.fillRect(this.barX + 5, this.barY + 5,
                this.screenWidth - 2 * this.barX - 10, 7);
            // State 5 draws the whole track instead of the sweep.
            g.drawSegments(colors, this.barX + 5, this.barY + 5,
                this.state == 5 ? this.screenWidth - 2 * this.barX - 9 : this.scrollOffset,
                7, false, 1);
            this.scrollOffset %= this.screenWidth - 2 * this.barX - 9;
        }
        catch (Throwable e) { }
    }

    // ==========================================
    // STATE
    // ==========================================

    public final synchronized void setState(int state)
    {
        // A finished screen (99) keeps its state, so a late report of a load that goes on in the
        // background cannot bring it back.
        if (this.state == 99)
            return;
        this.state = state;
        // refresh and serviceRepaints make the new status show before the caller goes on.
        refresh();
        serviceRepaints();
    }

    // ==========================================
    // MONITOR THREAD — exits when state == 99
    // ==========================================

    public final void run()
    {
        long sleepMs = this.mode == 2 ? 1000L : 300L; // mode 2 checks less often

        try
        {
            while (true)
            {
                // Sleeping before each check means the first refresh waits a full interval; each
                // refresh drives one animation step.
                Thread.sleep(sleepMs);
                if (this.state == 99)
                    break;
                refresh();
            }

            // After state 99, one last refresh shows the finished text, which stays up for one
            // more interval (1 s in mode 1) before the switch.
            refresh();
            if (this.mode == 1) sleepMs = 1000L; // mode 1 shows completion for 1s
            Thread.sleep(sleepMs);

            // The display only goes back to WebClient.core if no other screen has replaced this
            // one meanwhile.
            if (this.equals(this.display.getCurrent()))
                this.display.setCurrent(WebClient.core);
        }
        catch (Throwable e)
        {
            try
            {
                // On any failure the display still goes back to WebClient.core, after a 10 s wait
                // if core is null.
                if (WebClient.core != null)
                    this.display.setCurrent(WebClient.core);
                else
                {
                    Thread.sleep(10000L);
                    this.display.setCurrent(WebClient.core);
                }
            }
            catch (Exception ex) { }
        }
        finally
        {
            // Runs on every exit. After release the font is null, so a later paint throws inside
            // its own catch.
            this.client.keepCurrent = true;
            release();
            WebClient.instance.progressScreen = null;
        }
    }

    // Adds to the progress while it stays under 60%;
    // otherwise jumps to the given amount if that is not lower.
    public final void addProgress(int amount)
    {
        // Example: at 30, adding 20 gives 50. At 50, an amount of 75 passes 60, so progress
        // becomes 75. At 70, an amount of 65 is lower and is ignored.
        if (this.progress + amount < 60)
            this.progress += amount;
        else if (this.progress <= amount)
            this.progress = amount;

        repaint();
        serviceRepaints();
    }

    private boolean isBackEnabled()
    {
        // Mode 1 allows back at once, while the other modes wait for loaded.
        return this.loaded || this.mode == 1;
    }

    private void release()
    {
        // Drops these references once the monitor thread has finished with the screen.
        this.font        = null;
        this.backCommand = null;
        this.logo        = null;
    }
}
