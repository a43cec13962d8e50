package app.ui;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuHost {
   private Screen canvas = null;
   Dialog anchor = null;
   MenuHost parent = null;
   private Brush focus = null;
   private Brush hover = null;
   Dialog activeHandler2 = null;
   Vector items;
   private Hashtable imageCache = new Hashtable();
   Controller cursor = null;
   private byte mode = 0;
   byte flags = 0;
   String label = null;
   int focusIndex = 0;
   private int depth = 1;
   Object tag = null;
   byte[] data = null;
   private boolean pressed = false;
   private int anchorX = 0;
   private byte depth2;
   private int lastIndex = 0;
   private Object cachedValue = null;
   public byte flags2 = 0;
   private Brush leftBarActive = null;
   private static int[] palette;

   /**
    * Paints one cell of an item: its image (tiled when the item is tiled) or, failing that, a
    * placeholder box with text and an icon. Any exception is swallowed so one bad cell never stops
    * the rest of the draw; the painter state pushed here is always popped in the finally block.
    */
   private final void drawCell(Painter painter, Item2 item, int cellIndex, int options) {
      painter.pushState();

      try {
         int cellOffset = item.dataOffsets[cellIndex];
         // Type 4 cells carry four extra bytes before the image reference, so the read position
         // skips them.
         if(item.cellTypes[cellIndex] == 4) {
            cellOffset += 4;
         }

         // The cell data is read in order: a 4-byte image reference, then the text, so the offset
         // must advance by 4 between the two reads.
         int imageRef = Bytes.readInt(item.data, cellOffset);
         cellOffset += 4;
         // The image reference indexes imageIndices; a negative cache key means the cell has no
         // cached image slot and the image branch is skipped.
         short imageCacheKey = item.imageIndices[imageRef];
         int cellX = item.xs[cellIndex];
         int cellY = item.ys[cellIndex];
         int cellW = item.widths[cellIndex];
         int cellH = item.heights[cellIndex];
         String cellText = null;
         Object cellTextParts = Bytes.readString(item.data, cellOffset);
         cellText = (String)((Object[])cellTextParts)[0];
         ((Integer)(((Object[])cellTextParts))[1]).intValue();
         // A type 6 cell with no target (-1) on an item in mode 0 counts as an edit cell; it gets
         // no placeholder box unless it actually has an image.
         boolean isEditCell = item.cellTypes[cellIndex] == 6 && item.cellTargets[cellIndex] == -1 && item.mode == 0;
         Image cellImage = null;
         boolean isImage = false;
         // Images are only used when the cell is drawn at its base size; a resized cell falls
         // through to the placeholder.
         if(imageCacheKey >= 0 && item.images != null && imageCacheKey < item.images.size() && item.widths[cellIndex] == item.baseWidths[cellIndex] && item.heights[cellIndex] == item.baseHeights[cellIndex]) {
            try {
               String imageName = (String)item.imageNames.elementAt(imageRef);
               // 0 loads the image now, 1 requests it in the background, 2 skips loading
               short loadedImages = 2;
               // Without option flag 2 the image is never loaded here. With it, the image is
               // fetched in the background only when the screen is idle and a connection is open,
               // otherwise it is loaded at once.
               if(Bytes.hasFlag(options, 2)) {
                  if(!Screen.isBusy() && Bytes.activeConnection != -1) {
                     loadedImages = 1;
                  } else {
                     loadedImages = 0;
                  }
               }

               // A cell with no image name gets a key built from the item and the cache key, so
               // each unnamed slot still has its own cache entry.
               if(Bytes.isEmpty(imageName)) {
                  imageName = Bytes.concat(item.toString(), String.valueOf(imageCacheKey));
               }

               Long loadedImagesKey = Bytes.toKey(imageName);
               // The shared screen cache is checked first; the item's own image list is only the
               // fallback.
               if((cellImage = Screen.cachedImage(loadedImagesKey)) == null) {
                  cellImage = (Image)item.images.elementAt(imageCacheKey);
               }

               // Loading is only attempted while the item's generation is the one being shown, and
               // when the canvas is in image mode 2 only an immediate load is allowed, not a
               // background request.
               if(loadedImages != 2 && item.generation == item.shownGeneration && (this.canvas.imageMode != 2 || loadedImages == 0) && cellImage == null) {
                  if(item.imageSources.elementAt(imageCacheKey) == null) {
                     cellImage = null;
                  } else if(loadedImages == 0) {
                     cellImage = item.loadImage(imageCacheKey, cellIndex);
                  } else {
                     this.canvas.requestImage(item, loadedImagesKey, cellIndex, imageCacheKey);
                  }
               }

               // Records whether the slot has a source at all, so a missing image can be shown as
               // a grey fill instead of the text placeholder.
               isImage = item.imageSources.elementAt(imageCacheKey) != null;
            } catch (Exception e) {
               ;
            }
         }

         // emptyImage is a marker for "no picture", so it is treated the same as null here.
         if(cellImage != null && cellImage != Bytes.emptyImage && cellW > 0 && cellH > 0) {
            if(Bytes.isTiled(item)) {
               int tileW = cellW;
               int tileH = cellH;
               int tileX = cellX;
               int tileY = cellY;
               Painter finalPainter = painter;
               int imgWidth = cellImage.getWidth();
               int imgHeight = cellImage.getHeight();
               int clipX = finalPainter.getClipX();
               int clipY = finalPainter.getClipY();
               int clipWidth = finalPainter.getClipWidth();
               int clipHeight = finalPainter.getClipHeight();
               int clipArea = clipWidth * clipHeight;
               int dSize = imgWidth * imgHeight;
               // Very small tiles are first repeated into a larger buffer to cut the number of draw calls
               if(clipArea / dSize > 500 && dSize < 625) {
                  int tiledWidth = imgWidth;
                  int tiledHeight = imgHeight;
                  // The buffer grows along the axis that needs more repeats, so the saved draw
                  // calls are the most.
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
                           graphics.drawImage(cellImage, x, y, 20);
                        }
                     }

                     cellImage = tiledImage;
                     imgWidth = tiledWidth;
                     imgHeight = tiledHeight;
                  } catch (Throwable e) {
                     ;
                  }
               }

               // Only tiles that meet the clip are drawn; a single image that already covers the
               // cell is drawn once.
               if(imgWidth < tileW || imgHeight < tileH) {
                  for(int y = tileY; y < tileY + tileH; y += imgHeight) {
                     for(int x = tileX; x < tileX + tileW; x += imgWidth) {
                        if(Bytes.intersects(clipX, clipY, clipWidth, clipHeight, x, y, imgWidth, imgHeight)) {
                           finalPainter.drawImage(cellImage, x, y, 20);
                        }
                     }
                  }
               } else {
                  finalPainter.drawImage(cellImage, tileX, tileY, 20);
               }
            } else {
               painter.drawImage(cellImage, cellX, cellY, 20);
            }

            // A hint string is overlaid only on the selected cell of a mode 1 item, when the cell
            // is wider than the screen minus the margin, item flag 8 is clear and this host has no
            // flags set.
            if(cellW > Screen.screenWidth - Limits.margin && !Bytes.hasFlag(item.flags, 8) && item.mode == 1 && cellIndex == item.selectedIndex && this.flags == 0) {
               painter.pushClip();
               painter.clipTo(cellX, cellY, cellW, cellH);
               String hint = WebClient.strings[95];
               painter.setColor(this.canvas.colors[10]);
               Bytes.prepareFonts();
               painter.fillRect(cellX + 3, cellY + 3, Bytes.stringWidth(0, hint) + 2, Bytes.fontHeight(0) + 4, true);
               painter.setColor(16777215);
               painter.setFontIndex(0);
               painter.drawText(hint, cellX + 4, cellY + 4);
               painter.popClip();
            }
         } else if((!isEditCell || cellImage != null && cellImage != Bytes.emptyImage) && cellW > 0 && cellH > 0) {
            int tileIndex = this.canvas.colors[74];
            int txtColor = this.canvas.colors[75];
            String tileText = cellText;
            if(Bytes.isEmpty(cellText)) {
               tileText = WebClient.strings[22];
            }

            Image icon;
            if(isImage) {
               painter.setColor(14474460);
               painter.fillRect(cellX, cellY, cellW, cellH, true);
            } else {
               painter.setColor(tileIndex);
               painter.drawBox(cellX, cellY, cellW, cellH);
               painter.setColor(txtColor);
               painter.setFontIndex(0);
               // The icon is only shown when the text is empty or leaves at least 16 pixels to
               // spare; otherwise the text gets the whole width.
               if(Bytes.isEmpty(tileText) || cellW > Bytes.stringWidth(this.canvas.font, tileText) + 16) {
                  short iconId = 32;
                  if(this.isInteractive() && this.cursor != null) {
                     // Icon 31 marks the cell whose item is the cursor's active item; every other
                     // cell uses 32.
                     if(this.cursor.activeItem == resolveItem(this.getCurrentItem())) {
                        iconId = 31;
                     } else {
                        iconId = 32;
                     }
                  }

                  icon = this.canvas.icon(iconId);
               } else {
                  icon = null;
               }

               if(icon != null) {
                  painter.pushClip();
                  painter.clipTo(cellX, cellY, cellW - 2, cellH - 2);
                  // The icon sits one pixel inside the box, and the text area then shrinks by the
                  // icon width plus that pixel.
                  ++cellX;
                  ++cellY;
                  painter.drawImage(icon, cellX, cellY, 20);
                  painter.popClip();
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

   /**
    * Paints one tab of a tab bar. Nothing is drawn if the index is -1 or any argument is null. The
    * "keyword" kind is drawn with a highlight along the top edge and sits 2 pixels lower; other
    * kinds get a shadow along the bottom edge and sit 2 pixels higher.
    */
   private final void drawTab(int tabIdx, ItemData tabItem, Item2 tabBarItem, Painter painter) {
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
            // Centres the inner button vertically in the box. Example: a box at y=10 with height
            // 30 gives iconSizeH 22 and buttonY = 10 + 16 - 1 - 11 = 14.
            int buttonY = iconBoxY + (iconBoxH + 2) / 2 - 1 - iconSizeH / 2;
            boolean selected = tabBarItem.selectedIndex == tabIdx;
            Image tabIcon = null;
            String iconUrl = Bytes.toText(tabItem.kind);
            String tabText = Bytes.toText(tabItem.value);
            if(iconUrl.equals("ext:uip")) {
               tabIcon = this.canvas.icon(13);
            } else if(iconUrl.equals("keyword")) {
               Image customIcon;
               if((customIcon = this.canvas.customIcon()) != null && this.canvas.customIconId != -1) {
                  tabIcon = customIcon;
               } else {
                  tabIcon = this.canvas.icon(11);
               }
            }

            if(iconUrl.equals("keyword")) {
               buttonY += 2;
            } else {
               buttonY -= 2;
            }

            int[] fillColors = null;
            int[] topColors = null;
            int[] bottomColors = null;
            int[] textColors = null;
            // Only themes 0 and 1 set the colour arrays; any other theme leaves them null, the
            // loops below throw, and the exception is swallowed so the tab is skipped.
            switch(Config.theme) {
            case 0:
               if(iconUrl.equals("keyword")) {
                  fillColors = new int[]{11119017, 10921638, 10592673, 10395294, 10132122, 9868950, 9408399, 9145227, 8750469, 8487297};
                  topColors = new int[]{13355980, 12040119};
               } else {
                  fillColors = new int[]{8224125, 7895160, 7500402, 7303023, 6974058, 6776679, 6513507, 6381921, 6316128, 6250335};
                  bottomColors = new int[]{5066061, 4276288};
               }

               textColors = new int[]{9605778, 16777215};
               break;
            case 1:
               if(iconUrl.equals("keyword")) {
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
            if(iconUrl.equals("keyword")) {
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

            int textX = drawIconBox(painter, tabIcon, buttonX, buttonY, iconSize, iconSizeH + 1, textColors[1]);
            if(selected) {
               drawFrame(painter, buttonX, buttonY, iconSize, iconSizeH + 1, tabBarItem.cellTypes[tabIdx], tabBarItem.cellTargets[tabIdx], 1);
            }

            String tabTextStr = tabText;
            // Text that does not fit 10 pixels inside the box is cut to the length that fits and
            // ".." is appended, so the result can run slightly past that width.
            int tabTextWidth = Bytes.fitLength(tabText, iconBoxW - 10, tabBarItem.font);
            if(tabTextWidth != tabTextStr.length()) {
               tabTextStr = tabTextStr.substring(0, tabTextWidth);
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

   /**
    * Draws the bevelled inner button with an optional image 5 pixels in from the left edge, and
    * returns the x where text should start: 5 pixels past the image, or x + 5 when there is no
    * image.
    */
   private static int drawIconBox(Painter painter, Image image, int x, int y, int w, int h, int bgColor) {
      painter.pushState();
      int[] bevelColors = null;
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
            painter.drawImage(image, x + 5, y + (h - image.getHeight() >> 1), 20);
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

   /**
    * Draws a bordered text box, wrapping the text line by line until it is used up or the next
    * line would start below the box; the clip keeps any partly visible last line inside the cell.
    */
   private final void drawTextBox(Painter painter, Item2 item, String str, int cellIndex) {
      painter.pushState();
      int x = item.xs[cellIndex];
      int y = item.ys[cellIndex];
      int w = item.widths[cellIndex];
      int h = item.heights[cellIndex];
      int bottom = item.ys[cellIndex] + item.heights[cellIndex];
      painter.pushClip();
      painter.clipTo(x, y, w, h);
      painter.setColor(this.canvas.colors[44]);
      painter.fillRect(x + 1, y + 1, w - 2, h - 2, true);
      int bottomY_in;
      int bottomY;
      String splitText;
      if(Bytes.isNotEmpty(str)) {
         painter.setColor(this.canvas.colors[43]);
         bottomY = y + 2;
         bottomY_in = bottom;
         splitText = str;
         int lineHeight = Bytes.fontHeight(item.font);

         while(bottomY <= bottomY_in) {
            int splitPoint = Bytes.fitLengthWrapped(splitText, w - 5, null, item.font, true);
            String line = splitText.substring(0, splitPoint);
            painter.setFontIndex(item.font);
            painter.drawAlignedImpl(line, x + 5, bottomY, w - 5, lineHeight, 1, 2, true, 1);
            // Stops once the whole remaining text fits on a line; without this the loop would keep
            // drawing empty lines until the bottom.
            if(splitPoint == splitText.length()) {
               break;
            }

            bottomY += lineHeight;
            splitText = splitText.substring(splitPoint, splitText.length());
         }
      }

      painter.setColor(this.canvas.colors[40]);
      painter.drawFrame(x, y, w, h, 0, true);
      painter.popClip();
      painter.popState();
   }

   private final void drawColumnHeader(Painter painter, Item2 item, ItemData itemData, int cellIndex) {
      painter.pushState();

      try {
         int left = item.xs[cellIndex];
         int y = item.ys[cellIndex];
         int w = item.widths[cellIndex];
         int h = item.heights[cellIndex];
         String headerText = itemData.label;
         String buttonText = WebClient.strings[51];
         short extraWidth = 4;
         int textW = Bytes.stringWidth(item.font, buttonText) + extraWidth;
         // The button on the right is sized to its label plus 4 pixels, and the header text fills
         // the space to the left of the divider.
         int x = left + w - textW;
         int dividerX = x - 1;
         int[] colors;
         if(Screen.darkTheme) {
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
            painter.setColor(this.canvas.colors[43]);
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

   /**
    * Draws a push button. In the dark theme the palette always wins; otherwise custom colours read
    * from the cell data replace the palette entries. -1 means "not set", so a stored colour equal
    * to -1 reads as no colour.
    */
   private static void drawButton(Painter painter, Item2 item, String str, int cellIndex, int options) {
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
      if(Screen.darkTheme) {
         textColor = palette[13];
      } else {
         textColor = customTextColor == -1?palette[6]:customTextColor;
      }

      int[] colors;
      if(Screen.darkTheme) {
         colors = new int[]{palette[7], palette[8], palette[9], palette[10]};
      } else if(customFillColor == -1) {
         colors = new int[]{palette[0], palette[1], palette[2], palette[3]};
      } else {
         colors = new int[]{customFillColor};
      }

      painter.drawBars(colors, x + 1, y + 1, w - 3, h - 2, true);
      painter.setColor(Screen.darkTheme?palette[11]:(customFillColor == -1?palette[4]:customFillColor));
      painter.drawRect(x + 1, y + 1, w - 3, h - 3);
      painter.setColor(Screen.darkTheme?palette[12]:(customFillColor == -1?palette[5]:customFillColor));
      painter.drawBox(x, y, w, h);
      boolean tiled = Bytes.isTiled(item);
      // A tiled item drawn with option 9 gets no label.
      if(Bytes.isNotEmpty(str) && (!tiled || options != 9)) {
         painter.setColor(textColor);
         painter.drawAligned(str, x, y, w, h, 2, 2);
      }

      painter.popState();
   }

   /**
    * Draws a drop-down: a text field with an arrow button 20 pixels wide at the right, showing the
    * selected option's text.
    */
   private static void drawDropdown(Painter painter, Item2 item, ItemData itemData, int cellIndex) {
      painter.pushState();
      int[] bgcolors;
      if(Screen.darkTheme) {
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
      int selectKey = 4;
      // The arrow is built from stacked diagonal strokes: one line in the shadow colour, then
      // three in the arrow colour, each pair mirrored about the centre.
      painter.drawLine(arrowCX - selectKey, arrowCY - selectKey, arrowCX, arrowCY, true);
      painter.drawLine(arrowCX + 1 + selectKey, arrowCY - selectKey, arrowCX + 1, arrowCY, true);
      painter.setColor(bgcolors[7]);
      painter.drawLine(arrowCX - selectKey, arrowCY - (selectKey + 1), arrowCX, arrowCY - 1, true);
      painter.drawLine(arrowCX + 1 + selectKey, arrowCY - (selectKey + 1), arrowCX + 1, arrowCY - 1, true);
      painter.drawLine(arrowCX - (selectKey - 1), arrowCY - (selectKey + 1), arrowCX, arrowCY - 2, true);
      painter.drawLine(arrowCX + 1 + (selectKey - 1), arrowCY - (selectKey + 1), arrowCX + 1, arrowCY - 2, true);
      painter.drawLine(arrowCX - (selectKey - 1), arrowCY - (selectKey + 2), arrowCX, arrowCY - 3, true);
      painter.drawLine(arrowCX + 1 + (selectKey - 1), arrowCY - (selectKey + 2), arrowCX + 1, arrowCY - 3, true);
      String activeText = null;
      // Text is shown only when the first value byte is 0 and the selection lies inside the option
      // list; otherwise the field stays empty.
      if(itemData.value[0] == 0 && itemData.selection[0] >= 0 && itemData.selection[0] < itemData.options.size()) {
         activeText = (String)((Object[])itemData.options.elementAt(itemData.selection[0]))[0];
      }

      if(activeText != null && activeText.length() > 0) {
         int onForeWd = ctrlX - x - 10;
         int offForeWd = Bytes.fitLength(activeText, onForeWd, item.font);
         if(offForeWd != activeText.length()) {
            activeText = activeText.substring(0, offForeWd);
            activeText = Bytes.concat(activeText, "..");
         }

         painter.setColor(bgcolors[8]);
         painter.setFontIndex(item.font);
         painter.drawAligned(activeText, x + 5, y, ctrlX - x - 10, h, 1, 2);
      }

      painter.popState();
   }
}
