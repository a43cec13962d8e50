package app.ui;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DocumentPainter {

    private Game game = null;

    MenuPanel viewHandler = null;

    MenuPanel priorityHandler = null;

    private Hashtable entries = new Hashtable();

    Slot0 slot = null;

    private byte mode = 0;

    byte eventType = 0;

    String title = null;

    int focusIndex = 0;

    private int depth = 1;

    Object payload = null;

    byte[] buffer = null;

    private boolean suspended = false;

    private boolean instantScroll = false;

    private int position = 0;

    private int cursorIndex = 0;

    private byte depth2;

    private int dragOffset = 0;

    private Object attachment = null;

    public byte flags2 = 0;

    private ArrayUtil scrollItem = null;

    public final void paintActiveMenu(CanvasPainter canvasGraphics)
    {
        if (priorityHandler == null || priorityHandler.state == 0)
            return;

        MenuPanel menuHandler = priorityHandler;
        // Only state 1 is painted; any other non-zero state leaves the menu undrawn.
        if (menuHandler.state != 1)
            return;

        Graphics g = canvasGraphics.graphics;
        // The clip spans from the top of the screen to the bottom of the content area, so an open
        // menu can cover the title row too.
        g.setClip(0, 0, Game.screenWidth, Game.contentHeight + Game.contentTop);
        canvasGraphics.pushState();
        canvasGraphics.setFont(Bytes.fontFor(game.mainFontIndex));
        menuHandler.paint(canvasGraphics);
        canvasGraphics.popState();
    }

    /*
     * Paint cursor frame around the focused item
     */

    public final void paintCursor(CanvasPainter canvasGraphics)
    {
        // The focus frame is drawn for the resolved item, which may be a canvas nested in the
        // current one.
        ArrayUtil screenInfo = resolveItem(getCurrentItem());
        if (screenInfo == null)
            return;

        short index = screenInfo.focus;
        if (index == -1)
            return;

        byte type = screenInfo.itemTypes[index];
        byte subtype = screenInfo.itemSubtypes[index];

        if (!Bytes.isFocusable(type, subtype))
            return;

        int[] boundsTbl = new int[4];
        computeBounds(screenInfo, index, boundsTbl);

        // The frame is skipped entirely when the focused item lies outside the visible viewport.
        if (!Bytes.intersects(boundsTbl[0], boundsTbl[1], boundsTbl[2], boundsTbl[3], screenInfo.scrollX, screenInfo.scrollY, screenInfo.viewWidth, screenInfo.viewHeight))
            return;

        //
        // Draw focus frame
        //

        canvasGraphics.pushState();
        drawFrame(canvasGraphics, boundsTbl[0], boundsTbl[1], boundsTbl[2], boundsTbl[3], type, subtype, 0);
        canvasGraphics.popState();
    }

    /*
     * Paint cursor frame
     */

    private void drawFrame(CanvasPainter canvasGraphics, int x, int y, int w, int h, int type, int subtype, int cursorType)
    {
        int[] cursorColorsTbl;

        switch (cursorType)
        {
            default:
                cursorColorsTbl = new int[] {
                    game.colors[8],
                    game.colors[9],
                    game.colors[10]
                };
                // The five-entry table is read as 0 fill, 1 and 2 corner shades, 3 outer edge, 4
                // inner edge; the default case repeats the dark shade for both edges.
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
                // For case 2 the outer edge uses the middle shade and the inner edge the dark one,
                // so the frame reads as two tones.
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
            // The translucent fill is only attempted where alpha is supported and the item draws
            // no background of its own; any Error while creating the image is swallowed so the
            // frame outline is still drawn.
            if (Game.supportsAlpha())
            {
                if (!Bytes.hasBackground(type, subtype))
                {
                    Image altImage;

                    // The 16x16 tile is built once and cached in slot 2, so a later colour change
                    // is not picked up until that slot is cleared.
                    altImage = game.cachedImages[2];
                    if (altImage == null)
                    {
                        altImage = Image.createImage(16, 16);
                        Graphics g = altImage.getGraphics();
                        g.setColor(cursorColorsTbl[0]);
                        g.fillRect(0, 0, altImage.getWidth(), altImage.getHeight());
                        altImage = Bytes.toTranslucent(altImage);
                        game.cachedImages[2] = altImage;
                    }

                    if (altImage != null)
                    {
                        canvasGraphics.pushClip();
                        // The clip is two pixels shorter at top and bottom than the tile loop,
                        // keeping the fill off the rounded corners painted below.
                        canvasGraphics.clipTo(x + 1, y + 2, w - 2, h - 4);

                        // Tiles start one pixel in and step by the tile size; the last tile may
                        // overrun the box and is cut off by the clip.
                        for (int tileY = y + 1; tileY < y + 1 + h - 2; tileY += altImage.getHeight())
                        {
                            for (int tileX = x + 1; tileX < x + 1 + w - 2; tileX += altImage.getWidth())
                            {
                                canvasGraphics.drawImage(altImage, tileX, tileY, 20);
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
                // Each 3x3 table is the top-left corner; -1 marks a pixel left unpainted so the
                // corner looks rounded.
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

        // Cursor type 1 blanks two more corner pixels for a rounder corner, on top of the default
        // table.
        if (cursorType == 1)
        {
            borderTbl[1][0] = -1;
            borderTbl[0][1] = -1;
        }

        int[][] pixelTbl = new int[3][3];
        for (int i = 0; i < borderTbl.length; i++)
        {
            for (int j = 0; j < borderTbl[i].length; j++)
            {
                pixelTbl[i][j] = borderTbl[i][j];
            }
        }

        canvasGraphics.drawPixels(x, y, pixelTbl);

        // The same corner is mirrored vertically for bottom-left, horizontally for top-right, and
        // both ways for bottom-right, so only one table has to be defined.
        for (int i = 0; i < borderTbl.length; i++)
        {
            for (int j = 0; j < borderTbl[i].length; j++)
            {
                pixelTbl[i][j] = borderTbl[2 - i][j];
            }
        }

        // Corner tables are 3 pixels wide, hence the offsets of w - 3 and h - 3.
        canvasGraphics.drawPixels(x, y + h - 3, pixelTbl);

        for (int i = 0; i < borderTbl.length; i++)
        {
            for (int j = 0; j < borderTbl[i].length; j++)
            {
                pixelTbl[i][j] = borderTbl[i][2 - j];
            }
        }

        canvasGraphics.drawPixels(x + w - 3, y, pixelTbl);

        for (int i = 0; i < borderTbl.length; i++)
        {
            for (int j = 0; j < borderTbl[i].length; j++)
            {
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
        // A direction of -1 asks for the right-bar label; any other value asks for the left one.
        String s;
        if (dir == -1)
        {
            Handler menuBar = getRightBar();
            s = (menuBar == null) ? null : menuBar.getLabel();
        }
        else
        {
            Handler menuBar = getLeftBar();
            s = (menuBar != null) ? menuBar.getLabel() : null;

            //
            // While a menu panel is open, the left label is replaced by a fixed one
            //

            if ((isSingleMode() || getView() == null || getView().state != 1) && (priorityHandler == null || priorityHandler.state != 1))
                ;
            else
                s = WebClient.menuLabels[9];
        }

        return s;
    }

    public final void paintStatusBar(CanvasPainter canvasGraphics)
    {
        int statusBarY, statusBarH, statusBarX, statusBarW;
        statusBarX = 4;
        statusBarW = Game.screenWidth - 8;
        canvasGraphics.setFontIndex(game.mainFontIndex);
        statusBarH = Bytes.lineHeight(Bytes.metricsFor(canvasGraphics.getFont())) + 4;
        statusBarY = Game.statusBarBounds[0];
        // The bar is centred vertically in the status band; when it doesn't reach within 2 pixels
        // of the band bottom, an odd leftover pixel is added below the top, e.g. band 0..25 with
        // height 20 gives 2 + 1 = 3.
        statusBarY += (Game.statusBarBounds[1] - Game.statusBarBounds[0] - statusBarH) / 2;
        statusBarY += ((statusBarY + statusBarH < Game.statusBarBounds[1] - 2) ? (Game.statusBarBounds[1] - Game.statusBarBounds[0] - statusBarH) % 2 : 0);

        //
        // Bar aligned to the bottom of the content area
        //

        if (game.layout == 2)
        {
            // In bottom-aligned layout the bar only appears for interactive screens with no panel
            // mode set, and replaces the centred geometry with a full-width strip.
            if (!isInteractive() || flags2 != 0)
                return;

            statusBarX = 0;
            statusBarY = Game.contentTop + Game.contentHeight - statusBarH;
            statusBarW = Game.screenWidth;
            Graphics g = canvasGraphics.graphics;
            g.setClip(0, statusBarY, statusBarW, statusBarH);
            canvasGraphics.setColor(game.colors[38]);
            g.fillRect(0, statusBarY, statusBarW, statusBarH);
        }

        Graphics g = canvasGraphics.graphics;
        g.setClip(statusBarX, statusBarY, statusBarW, statusBarH);

        canvasGraphics.pushState();
        canvasGraphics.setColor(game.colors[7]);
        String leftLabelText = null;
        int titleW = statusBarW;
        long currentTimeMillis = System.currentTimeMillis();

        //
        // Time text, refreshed once a minute
        //

        if (!isSingleMode())
        {
            // The formatted time is cached in static fields and re-formatted only after more than
            // 60000 ms, so the clock text can lag by up to a minute.
            if (currentTimeMillis - Bytes.timeUpdated > 60000L)
            {
                Bytes.timeUpdated = currentTimeMillis;
                Bytes.timeText = Bytes.formatTime();
            }
            canvasGraphics.setColor(game.colors[114]);
            canvasGraphics.drawAlignedOpt(Bytes.timeText, statusBarX + 2, statusBarY + 2, statusBarW - 2, statusBarH - 2, 2, 2, false);
        }

        String rightLabelText = labelFor(-1);
        // The left label is dropped in full-screen mode unless the device has soft keys.
        if (!Game.fullScreen || Game.hasSoftkeys())
            leftLabelText = labelFor(1);

        if (flags2 != 1)
        {
            if (isSingleMode())
            {
                String screenTitleText = leftLabelText;
                if (Bytes.hasText(title))
                    screenTitleText = title;
                if (Bytes.isEmpty(screenTitleText))
                    screenTitleText = WebClient.statusTexts[12];

                String cursorDescText = (slot != null && slot.isBusy()) ? new String(game.getBusyIndicator()) : "";
                screenTitleText += cursorDescText;
                leftLabelText = screenTitleText;
            }
        }

        if (rightLabelText != null)
        {
            if (isSingleMode())
            {
                // In single mode the title area shrinks by the right label's width plus 9 pixels
                // so the two don't overlap.
                titleW -= Bytes.stringWidth(Bytes.metricsFor(canvasGraphics.getFont()), rightLabelText) + 9;
            }
        }

        int frameH = statusBarH + 2;
        if (isSingleMode() && flags2 != 1)
        {
            //
            // Paint title background
            //

            canvasGraphics.pushClip();

            Image altImage;
            // Both title images are cached by exact size and rebuilt whenever the title width or
            // bar height changes.
            if (game.cachedImages[1] != null && game.cachedImages[1].getHeight() == frameH && game.cachedImages[1].getWidth() == titleW)
            {
                altImage = game.cachedImages[1];
            }
            else
            {
                altImage = Image.createImage(titleW, frameH);
                game.cachedImages[1] = altImage;
                CanvasPainter imagePainter = new CanvasPainter(altImage.getGraphics());
                imagePainter.drawBars(new int[] {
                    game.colors[127]
                }, 0, 0, titleW, frameH + 2, false);
            }

            Image scrollImage;
            if (game.cachedImages[0] != null && game.cachedImages[0].getHeight() == statusBarH && game.cachedImages[0].getWidth() == titleW)
            {
                scrollImage = game.cachedImages[0];
            }
            else
            {
                game.cachedImages[0] = null;
                scrollImage = Image.createImage(titleW, statusBarH);
                game.cachedImages[0] = scrollImage;

                CanvasPainter imagePainter = new CanvasPainter(scrollImage.getGraphics());
                imagePainter.drawBars(new int[] {
                    game.colors[126]
                }, 0, 0, titleW, frameH - 2, false);
            }

            g.setClip(statusBarX, statusBarY, titleW, statusBarH);
            g.drawImage(altImage, statusBarX, statusBarY, 20);

            // The progress fill width is titleW * focusIndex / depth, less 4 for the border; depth
            // starts at 1 so this divides safely unless it is set to 0. With titleW 200,
            // focusIndex 1 and depth 4 the fill is 46 pixels.
            g.setClip(statusBarX + 2, statusBarY + 2, titleW * focusIndex / depth - 4, statusBarH - 4);
            g.drawImage(scrollImage, statusBarX + 2, statusBarY + 2, 20);

            g.setColor(game.colors[128]);
            g.setClip(statusBarX, statusBarY, titleW, statusBarH);
            g.drawRect(statusBarX, statusBarY, titleW - 1, statusBarH - 1);

            if (leftLabelText != null)
            {
                canvasGraphics.setColor(game.colors[125]);
                canvasGraphics.drawAlignedOpt(leftLabelText, statusBarX + 6, statusBarY, titleW - 8, statusBarH, 1, 2, false);
            }

            canvasGraphics.popClip();
        }
        else
        {
            if (leftLabelText != null)
            {
                int centerWidth = statusBarW - 2;
                if (rightLabelText != null)
                {
                    centerWidth -= Bytes.stringWidth(Bytes.metricsFor(canvasGraphics.getFont()), rightLabelText);
                }

                canvasGraphics.setColor(game.colors[7]);
                canvasGraphics.drawAlignedOpt(leftLabelText, statusBarX + 3, statusBarY, centerWidth, statusBarH, 1, 2, false);
            }
        }

        if (rightLabelText != null)
        {
            canvasGraphics.setColor(game.colors[7]);
            canvasGraphics.drawAlignedOpt(rightLabelText, statusBarX, statusBarY, statusBarW - 2, statusBarH, 3, 2, false);
        }

        canvasGraphics.popState();
    }

    public final void showHint()
    {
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
        // Only the painter the game currently shows may set repaint flags; any other painter is
        // ignored.
        if (game == null || game.getActivePainter() != this)
            return;

        Game playground = game;
        playground.repaintFlags |= repaintMask;
        game.requestPaint();
    }

    public final void flushRepaint()
    {
        if (game == null)
            return;

        game.serviceRepaints();
    }

    public final void releaseLock()
    {
        if (game == null)
        {
            return;
        }
        if (game.getActivePainter() != this)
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
        if (flags2 != 1)
            return;
        if (scrollItem == null)
            return;

        ArrayUtil screenInfo = scrollItem;
        int titleHeight = Game.panelContentTop - Game.panelTop;
        int pageHeight = Game.panelHeight - titleHeight;

        Graphics g = canvasGraphics.graphics;
        g.setClip(0, Game.panelTop, Game.panelWidth, Game.panelHeight);
        // The scroll panel jumps straight to its target, with no smooth scrolling.
        screenInfo.scrollY = screenInfo.targetY;
        canvasGraphics.setTranslation(0, -screenInfo.scrollY + Game.panelContentTop);
        paintArea(canvasGraphics, screenInfo, screenInfo.scrollX, screenInfo.scrollY, Game.panelWidth, pageHeight, true);

        String scrollTitle = screenInfo.getTitle();
        if (scrollTitle == null)
        {
            scrollTitle = WebClient.captions[32];
        }

        //
        // Paint title background
        //

        game.paintTitleBackground(canvasGraphics, 0, Game.panelTop, Game.panelWidth, titleHeight);
        canvasGraphics.setColor(game.colors[6]);
        canvasGraphics.setFont(Bytes.fontFor(game.titleFontIndex));
        canvasGraphics.drawAlignedOpt(scrollTitle, 4, Game.panelTop, Game.panelWidth - 4, titleHeight, 1, 2, false);

        //
        // Paint scroll position marker
        //

        if (screenInfo.contentHeight > Game.panelHeight)
        {
            int visibleHeight = Game.panelHeight - titleHeight;
            // The marker offset is proportional to scrollY over the scrollable range; e.g. scrollY
            // 100, visible 200 and content 600 give 100 * 200 / 400 = 50.
            int pageStart = screenInfo.scrollY * visibleHeight / (screenInfo.contentHeight - visibleHeight);
            canvasGraphics.setColor(0x696969);

            canvasGraphics.drawArrow(Game.panelWidth - 2 + 1, Game.panelContentTop + pageStart - 3, (byte) 1, false);
        }
    }

    /*
     * Tab bar
     */

    public final void paintTiles(CanvasPainter painter)
    {
        ArrayUtil screenInfo = getCurrentItem();
        if (screenInfo == null || !screenInfo.hasTabs())
            return;

        painter.pushState();
        painter.pushClip();

        try
        {
            int tileY = Game.contentTop;
            int tileW = Game.screenWidth;
            int tileH = Game.tabBarHeight + 1;

            int appearance = 0;
            int[] mainColorTable = null;
            int[] secondColorsTable = null;

            switch (Slot4.theme)
            {
                case 0:
                    appearance = 0x71BDFC;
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
                    appearance = 0x1A1B1C;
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
            offscreenPainter.setColor(appearance);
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
                painter.graphics.drawImage(bufImage, 0, tileY, 20);

            int rowTop = tileY + 1;
            int innerW = tileW - 24;
            int iconAreaH = tileH - 2;

            // The inner width, with 12 pixels reserved on each side for the arrows, is split into
            // five columns; the remainder goes to the middle column (index 2).
            int tileColumnW = innerW / 5;
            int tileLastColumnW = tileColumnW + innerW % 5;

            //
            // Paint tabs
            //

            if (screenInfo.tabs != null)
            {
                int tabLength = screenInfo.tabs.size();
                int tileX = 12;
                int iconY = rowTop;
                int iconX = 12;
                Image iconImage = null;
                // Tabs are laid out around the first tab: the walk visits odd indices downward and
                // even ones upward, so tab 0 lands in the middle and its neighbours alternate to
                // either side.
                int currentTab = screenInfo.firstTab;

                for (int tabIndex = 0; tabIndex < 5; tabIndex++)
                {
                    int markerX, markerY;

                    int currentTileW = (2 == tabIndex) ? tileLastColumnW : tileColumnW;
                    if (currentTab < tabLength)
                    {
                        Object tabData[] = (Object[]) screenInfo.tabs.elementAt(currentTab);

                        String tabKey = (String) tabData[0];
                        if (game.iconOverrides != null && game.iconOverrides.containsKey(tabKey))
                        {
                            iconImage = (Image) game.iconOverrides.get(tabKey);
                        }
                        else
                        {
                            iconImage = (Image) tabData[1];
                        }

                        // Icons are centred in their column and row, clamped to 0 when an icon is
                        // larger than its cell.
                        iconY = rowTop + (Math.max(iconAreaH - iconImage.getHeight(), 0) >> 1);
                        iconX = tileX + (Math.max(currentTileW - iconImage.getWidth(), 0) >> 1);
                    }

                    // The selection marker is sized from the current icon, so when the selected
                    // index is past the tab count it uses whatever icon was drawn last.
                    if (screenInfo.selectedTab == currentTab)
                    {
                        boolean secondImage = screenInfo.tabState == 1;

                        markerX = tileX + (Math.max(currentTileW - iconImage.getWidth(), 0) >> 2);
                        markerY = rowTop + (Math.max(iconAreaH - iconImage.getHeight(), 0) >> 2);
                        int rectangleH = iconAreaH - (markerY - rowTop) + 1;
                        int rectangleW = iconImage.getWidth() + ((iconX - markerX) << 1);

                        painter.pushClip();
                        painter.graphics.setClip(markerX, markerY, rectangleW, rectangleH - 2);

                        painter.graphics.setColor(game.colors[secondImage ? 135 : 136]);
                        painter.graphics.fillRect(markerX + 2, markerY + 2, rectangleW - 4, rectangleH - 4);

                        painter.graphics.setColor(game.colors[secondImage ? 133 : 146]);
                        painter.drawFrame(markerX, markerY, rectangleW, rectangleH, 1, false);

                        painter.graphics.setColor(game.colors[secondImage ? 134 : 145]);
                        painter.drawFrame(markerX + 1, markerY + 1, rectangleW - 2, rectangleH - 2, 0, false);

                        painter.popClip();
                    }

                    // A column past the last tab redraws the previous icon at its last position,
                    // since iconImage and the coordinates are only updated for real tabs.
                    if (iconImage != null)
                    {
                        painter.graphics.drawImage(iconImage, iconX, iconY, 20);
                    }

                    tileX += (2 == tabIndex) ? tileLastColumnW : tileColumnW;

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

            painter.setColor(game.colors[21]);
            int arrowY = tileY + (tileH >> 1);
            int rightX = tileW - 4;
            painter.drawArrow(8, arrowY - 4, (byte) 1, false);
            painter.drawArrow(rightX - 4, arrowY - 4, (byte) 0, false);
        }
        catch (Exception ex)
        {
        }
        finally
        {
            painter.popClip();
            painter.popState();
        }
    }

    /*
     * Paint area layer
     */

    public final boolean paintLayer(CanvasPainter canvasGraphics)
    {
        ArrayUtil screenInfo1, screenInfo2;

        screenInfo1 = getCurrentItem();
        if (screenInfo1 == null)
            return true;

        screenInfo2 = resolveItem(getCurrentItem());
        if (screenInfo2 == null)
            return true;

        boolean containedCanvas = (screenInfo1 != screenInfo2);

        if (screenInfo1.getContentType() == 1)
        {
            screenInfo1.setBounds(0, Game.contentTop, Game.screenWidth, Game.contentHeight);
            screenInfo1.setViewport(this == game.mainPainter ? Game.screenWidth : Game.contentWidth, Game.contentHeight);
            if (screenInfo1.contentWidth > screenInfo1.viewWidth)
                screenInfo1.setViewport(-1, screenInfo1.viewHeight - Game.scrollMargin);
        }
        if (containedCanvas && screenInfo2.getContentType() == 1)
        {
            screenInfo2.setSize(Game.screenWidth, Game.contentHeight - screenInfo2.top);
            screenInfo2.setViewport(this == game.mainPainter ? Game.screenWidth : Game.contentWidth, Game.contentHeight - screenInfo2.top);
            if (screenInfo2.contentWidth > screenInfo2.viewWidth)
                screenInfo2.setViewport(-1, Game.contentHeight - screenInfo2.top - Game.scrollMargin);
        }

        int layerX = screenInfo1.left;
        int layerY = screenInfo1.top;
        if (containedCanvas)
        {
            layerX += screenInfo2.left;
            layerY += screenInfo2.top;
        }

        // The layer counts as changed, and gets a full repaint, while scrolling is still moving,
        // focus is unchanged or unset, flag 8 or 2 is set, the event type is 7, or a drag stays on
        // one item or has no previous pointer.
        boolean changed = screenInfo2.targetX != screenInfo2.scrollX || screenInfo2.targetY != screenInfo2.scrollY || (screenInfo2.focus == screenInfo2.lastFocus && !screenInfo2.isDragging()) || ((screenInfo2.focus == -1 || screenInfo2.lastFocus == -1) && !screenInfo2.isDragging()) || Bytes.hasFlag(screenInfo2.flags, 8) || eventType == 7 || Bytes.hasFlag(screenInfo2.flags, 2) || (screenInfo2.isDragging() && screenInfo2.pressedItem == screenInfo2.releasedItem) || (screenInfo2.isDragging() && screenInfo2.lastPointerY == 0);
        if (changed)
        {
            // Flag 2 is a one-shot request for a full repaint and is cleared once it has been
            // honoured.
            screenInfo2.flags = (byte) Bytes.clearFlag(screenInfo2.flags, 2);
        }

        int areaHeight = screenInfo2.targetY - screenInfo2.scrollY;
        int areaWidth = screenInfo2.targetX - screenInfo2.scrollX;

        int dyS = (areaHeight < 0) ? -1 : 1;
        int dxS = (areaWidth < 0) ? -1 : 1;
        int screenH = screenInfo2.viewHeight;
        int screenW = screenInfo2.viewWidth;
        areaHeight = Math.abs(areaHeight);
        areaWidth = Math.abs(areaWidth);

        // While dragging, the minimum step grows to follow the pointer's movement since the last
        // frame plus 2, so the content keeps pace with the finger.
        int defMobility = 6;
        if (screenInfo2.isDragging())
        {
            defMobility = Math.max(Math.max(6, Math.abs(screenInfo2.pointerX - screenInfo2.lastPointerX)), Math.abs(screenInfo2.pointerY - screenInfo2.lastPointerY));
            defMobility += 2;
        }

        // Each frame covers half the remaining distance, or three quarters when frames are slower
        // than 100 ms, and at least the minimum step; e.g. 80 pixels left gives a 40-pixel step.
        int dyStrokeXX = Math.max((areaHeight >> 1) + ((game.frameDelay > 100) ? (areaHeight >> 2) : 0), defMobility);
        int dxStroke = Math.max((areaWidth >> 1) + ((game.frameDelay > 100) ? (areaWidth >> 2) : 0), defMobility);

        // Smooth scrolling is used only when the distance exceeds the minimum step and, on frames
        // slower than 200 ms, only for jumps over half the view; otherwise it snaps to the target.
        if (!instantScroll && Slot4.smoothScrolling && Math.abs(areaHeight) > defMobility && (game.frameDelay <= 200 || Math.abs(areaHeight) > screenH >> 1))
        {
            screenInfo2.scrollY += dyStrokeXX * dyS;
        }
        else
        {
            screenInfo2.scrollY = screenInfo2.targetY;
        }

        if (!instantScroll && Slot4.smoothScrolling && Math.abs(areaWidth) > defMobility && (game.frameDelay <= 200 || Math.abs(areaWidth) > screenW >> 1))
        {
            screenInfo2.scrollX += dxStroke * dxS;
        }
        else
        {
            screenInfo2.scrollX = screenInfo2.targetX;
        }

        canvasGraphics.setTranslation(layerX - screenInfo2.scrollX, layerY - screenInfo2.scrollY);

        try
        {
            paintArea(canvasGraphics, screenInfo2, screenInfo2.scrollX, screenInfo2.scrollY, screenInfo2.viewWidth, screenInfo2.viewHeight, changed);
        }
        catch (Throwable t)
        {
        }
        finally
        {
            // The previous focus and pointer are recorded even when painting throws, so the next
            // frame compares against this one.
            if (screenInfo2 != null)
            {
                screenInfo2.lastFocus = screenInfo2.focus;
                screenInfo2.lastPointerX = screenInfo2.pointerX;
                screenInfo2.lastPointerY = screenInfo2.pointerY;
            }

            // While the scroll hasn't reached its target, the repaint flags are set again so the
            // animation carries on next frame.
            if ((screenInfo2 != null && screenInfo2.scrollY != screenInfo2.targetY || screenInfo2.scrollX != screenInfo2.targetX) && Slot4.smoothScrolling)
            {
                Game builder = game;
                builder.repaintFlags |= 0x1e;
            }
            game.finishPaint();
        }

        return changed;
    }

    /*
     * Bounding box helpers
     */

    private static void collectSpan(ArrayUtil items, Vector boxList, int anchorIndex)
    {
        if (anchorIndex < 0 || anchorIndex >= items.itemCount)
            return;

        byte itemType = items.itemTypes[anchorIndex];
        byte itemSub = items.itemSubtypes[anchorIndex];

        if (Bytes.groupsSpans(items) && Bytes.isSpanType(itemType, itemSub))
        {
            int startIndex = anchorIndex;
            // The walk goes back to the first item of the span, then forward while items still
            // share the anchor's span, collecting only the boxes that are visible.
            for (; startIndex > 0; startIndex--)
            {
                if (!Bytes.sameSpan(items, startIndex, startIndex - 1))
                    break;
            }

            for (; Bytes.sameSpan(items, startIndex, anchorIndex); startIndex++)
            {
                int[] boundsTbl = new int[4];
                computeBounds(items, startIndex, boundsTbl);

                if (Bytes.intersects(boundsTbl[0], boundsTbl[1], boundsTbl[2], boundsTbl[3], items.scrollX, items.scrollY, items.viewWidth, items.viewHeight))
                    boxList.addElement(boundsTbl);
            }
        }
        else
        {
            int[] boundsTbl = new int[4];
            computeBounds(items, anchorIndex, boundsTbl);

            if (Bytes.intersects(boundsTbl[0], boundsTbl[1], boundsTbl[2], boundsTbl[3], items.scrollX, items.scrollY, items.viewWidth, items.viewHeight))
                boxList.addElement(boundsTbl);
        }
    }

}
