package app.ui;
import java.util.Hashtable;

public final class MenuHost {
   private Screen canvas = null;
   Dialog anchor = null;
   MenuHost parent = null;
   private Handler focus = null;
   Dialog activeHandler2 = null;
   private Hashtable imageCache = new Hashtable();
   private byte mode = 0;
   int focusIndex = 0;
   private int depth = 1;
   Object tag = null;
   byte[] data = null;
   private boolean forwardedToView = false;
   private boolean active = false;
   private boolean pressed = false;
   private boolean scrolling = false;
   private int anchorY = 0;
   private static long frameTime;
   private int cursorIndex = 0;
   private int dragOffset = 0;
   private int lastIndex = 0;
   private byte hoverIndex = -1;
   private Item2 currentPage = null;
   private static int[] palette;

   private void snapToItem(Item2 item, int focusDir, int mode) {
      if(item.count <= 0 && !item.isScrollable()) {
         return;
      }
      int index = item.selected;
      boolean retry = false;
      boolean wrapped = false;
      int stepCount = 0;
      short gap = item.gap;
      Item2 current = null;
      boolean horizontalMode = false;
      int lineHeight = Utils.lineHeight(Utils.getFont(item.iconRef) != null ? item.iconRef : this.canvas.defaultFont);
      if(item.isScrollable()) {
         horizontalMode = (current = this.getCurrentItem()).isVisible() && current.isEnabled();
      }

      try {
         Utils.sleep(5L);
         if(horizontalMode) {
            if(current.flagX == 0 && index == -1 && focusDir == 1) {
               current.flagX = 1;
               return;
            }

            if(current.flagX == 1 && index == -1 && focusDir == -1) {
               return;
            }
         }

         // nothing selected yet: start at the first (or last) entry that is not a separator
         if(index < 0 && (!horizontalMode || current.flagX != 1 || focusDir != -1)) {
            stepCount = 1;
            if(focusDir == 1) {
               for(int i = 0; i < item.count; ++i) {
                  if(item.kinds[i] != 11 && item.kinds[i] != 14) {
                     index = i;
                     break;
                  }
               }
            } else {
               for(int i = item.count - 1; i >= 0; --i) {
                  if(item.kinds[i] != 11 && item.kinds[i] != 14) {
                     index = i;
                     break;
                  }
               }
            }
         }

         do {
            search: {
               if(item.count != 0 && index != -1) {
                  int start = Math.abs(item.startPos[index]);
                  inView: {
                     int direction;
                     // An entry with a negative startPos is measured from its absolute extent plus
                     // one line height rather than from startPos plus extent, so it counts as
                     // above the view only when that end is above scrollPos.
                     if((item.startPos[index] >= 0 ? item.startPos[index] + item.extent[index] : Math.abs(item.extent[index]) + lineHeight) < item.scrollPos) {
                        direction = -1;
                     } else {
                        // An entry whose start lies within the visible band (scrollPos to
                        // scrollPos plus gap) needs no repositioning, so the catch-up search below
                        // is skipped.
                        if(start <= item.scrollPos + gap) {
                           break inView;
                        }
                        direction = 1;
                     }

                     if(!retry) {
                        stepCount = 1;
                        if(focusDir == 1) {
                           for(int i = 0; i <= item.count - 1; ++i) {
                              // When the selection has scrolled off the top (direction -1), only
                              // entries after the current index qualify; separators (kinds 11 and
                              // 14), zero-extent and invisible entries are never picked.
                              if(this.hasMatchingRegion(item, i, -1) && item.kinds[i] != 11 && item.kinds[i] != 14 && item.extent[i] != 0 && item.visible[i] != 0 && (direction != -1 || i > index)) {
                                 index = i;
                                 break;
                              }
                           }
                        } else {
                           for(int i = item.count - 1; i >= 0; --i) {
                              if(this.hasMatchingRegion(item, i, -1) && item.kinds[i] != 11 && item.kinds[i] != 14 && item.extent[i] != 0 && item.visible[i] != 0 && (direction != 1 || i < index)) {
                                 index = i;
                                 break;
                              }
                           }
                        }

                        // Walk back over entries that Utils.canMove joins to this one, so the
                        // selection lands on the first entry of the joined group; any such step
                        // clears stepCount.
                        while(Utils.canMove(item, index, index - focusDir)) {
                           index -= focusDir;
                           stepCount = 0;
                        }

                        // A group walk that landed on a different entry is taken as the new
                        // selection and ends the move at once.
                        if(stepCount == 0 && index != item.selected) {
                           item.selected = (short)index;
                           return;
                        }
                     }
                  }

                  int refPos = 0;
                  int refCross = 0;
                  // In mode 1 the search is spatial: refPos is the edge of the current selection
                  // in the move direction and refCross its cross-axis position, used to pick the
                  // nearest entry on the next row.
                  if(item.count != 0 && mode == 1 && item.selected >= 0) {
                     int selStart;
                     if((selStart = item.startPos[item.selected]) > 0) {
                        if(focusDir == 1) {
                           refPos = selStart + item.extent[item.selected];
                        } else {
                           refPos = selStart;
                        }
                        refCross = item.endPos[item.selected];
                     } else {
                        if(focusDir == 1) {
                           // For a negative startPos the stored extent is read as an absolute end
                           // position, not a length.
                           refPos = Math.abs(item.extent[item.selected]);
                        } else {
                           refPos = Math.abs(selStart);
                        }
                        refCross = Math.abs(item.endPos[item.selected]);
                     }
                  }

                  int best = -1;
                  int bestPos = -1;
                  int bestDistance = -1;
                  while(index >= 0 && index <= item.count - 1) {
                     if(item.count != 0) {
                        byte kind = item.kinds[index];
                        byte subKind = item.subKinds[index];
                        short cross = item.endPos[index];
                        int entryStart = item.startPos[index];
                        short visible = item.visible[index];
                        int extent = item.extent[index];
                        // stepCount++ > 0 makes the first entry examined (normally the current
                        // selection) never count as a match when stepCount starts at zero.
                        if(stepCount++ > 0 && Utils.isFocusable(kind, subKind) && visible != 0 && extent != 0) {
                           // Mode 0, or a pass after wrapping, takes the first focusable entry in
                           // order with no spatial scoring.
                           if(mode == 0 || retry) {
                              break search;
                           }

                           int crossAbs = Math.abs(cross);
                           if(focusDir == 1) {
                              int pos;
                              if((pos = Math.abs(entryStart)) >= refPos) {
                                 // Candidates are grouped by row position; once a second row
                                 // starts, the best of the first row wins. For example with
                                 // refCross 40, a row with cross positions 10 and 38 picks 38.
                                 if(pos != bestPos && bestPos != -1) {
                                    index = best;
                                    break search;
                                 }

                                 int distance;
                                 // A cross-axis distance under 5 pixels counts as aligned and is
                                 // taken at once.
                                 if((distance = Math.abs(crossAbs - refCross)) < 5) {
                                    break search;
                                 }

                                 // Distances shrink and then grow along a row, so the first
                                 // non-improving entry means the previous best was nearest.
                                 if(distance >= bestDistance && bestDistance != -1) {
                                    index = best;
                                    break search;
                                 }

                                 bestDistance = distance;
                                 bestPos = pos;
                                 best = index;
                              }
                           } else {
                              int pos;
                              // Moving backward, the candidate's far edge must lie before refPos;
                              // a positive startPos gives startPos plus extent, otherwise the
                              // absolute extent.
                              if((pos = entryStart > 0 ? entryStart + extent : Math.abs(extent)) < refPos) {
                                 if(pos != bestPos && bestPos != -1) {
                                    index = best;
                                    break search;
                                 }

                                 int distance;
                                 if((distance = Math.abs(crossAbs - refCross)) < 5) {
                                    break search;
                                 }

                                 if(distance >= bestDistance && bestDistance != -1) {
                                    index = best;
                                    break search;
                                 }

                                 bestDistance = distance;
                                 bestPos = pos;
                                 best = index;
                              }
                           }
                        }

                        // always advances one entry, then keeps going over entries joined to it
                        while(Utils.canMove(item, index, index += focusDir)) {
                        }
                     }
                  }

                  // Running off the end after a candidate was seen keeps that candidate rather
                  // than leaving an out-of-range index.
                  if(best != -1 && index != best && mode == 1) {
                     index = best;
                  }
               }
            }

            retry = false;
            if(index >= 0 && index <= item.count - 1) {
               if(horizontalMode) {
                  current.flagX = 0;
               }
            } else {
               if(horizontalMode) {
                  if(focusDir == -1) {
                     // In the scrollable header case, moving up past the first entry first scrolls
                     // to the top and only on the next press drops the selection to -1 and sets
                     // flagX to 1.
                     if(item.selected != -1) {
                        if(item.scrollPos != 0) {
                           item.scrollY = 0;
                           item.scrollPos = 0;
                           return;
                        }

                        current.flagX = 1;
                        item.selected = -1;
                        item.fixedSel = -1;
                        return;
                     }
                  } else if(current.flagX == 1 && item.count > 0) {
                     current.flagX = 0;
                  }
               }

               // Without flag 8 there is no wrap-around: the view scrolls a quarter of gap in the
               // move direction instead. For gap 200 that is 50 pixels.
               if(!Utils.hasFlag(item.flags, 8)) {
                  shiftViewport(item, 0, (gap >> 2) * focusDir);
                  return;
               }

               // wrap around to the other end of the list
               this.scrollIntoView(item);
               retry = true;
               // Adding count before the modulo maps -1 to count-1 and count to 0.
               index = (index + item.count) % item.count;
               item.selected = (short)index;
               wrapped = true;
            }
         } while(retry);

         if(wrapped) {
            if(Utils.isFocusable(item.kinds[index], item.subKinds[index])) {
               item.selected = (short)index;
            }
            return;
         }

         int start = Math.abs(item.startPos[index]);
         int end;
         // A negative sum marks an entry whose end is stored as an absolute extent; one line
         // height is added to reach its bottom.
         if((end = item.startPos[index] + item.extent[index]) < 0) {
            end = Math.abs(item.extent[index]) + lineHeight;
         }

         if(!this.hasMatchingRegion(item, index, -1)) {
            shiftViewport(item, 0, (gap >> 2) * focusDir);
            return;
         }

         // If the target's near line is still outside the view, only scroll a quarter page this
         // time and keep the selection, so tall entries are revealed gradually.
         if(Math.max(end - lineHeight, start) < item.scrollPos && focusDir == -1 || Math.min(end, start + lineHeight) > item.scrollPos + gap && focusDir == 1) {
            shiftViewport(item, 0, (gap >> 2) * focusDir);
            return;
         }

         if(Utils.isFocusable(item.kinds[index], item.subKinds[index])) {
            item.selected = (short)index;
         }
      } catch (Exception e) {
         return;
      }
   }

   private void updateScrollPosition(int halfPage, int action, Item2 item) {
      int oldScrollY = item.scrollY;
      int pageHeight;
      int pageWidth;
      // Layout 1023 uses the whole screen minus one text line as the page; otherwise a page is the
      // item's gap and width, halved when halfPage is 1.
      if(item.layout == 1023) {
         pageHeight = Screen.screenHeight - Utils.lineHeight(this.canvas.defaultFont);
         pageWidth = Screen.viewWidth;
      } else {
         pageHeight = item.gap;
         pageWidth = item.width;
         if(halfPage == 1) {
            pageHeight >>= 1;
            pageWidth >>= 1;
         }
      }

      // Actions 1 and 50 page up, 6 and 56 page down, 2 and 52 page left, 5 and 54 page right.
      if(action != 1 && action != 6 && action != 50 && action != 56) {
         if(action == 2 || action == 5 || action == 52 || action == 54) {
            // One wide character's width is kept as overlap so a sideways page does not skip text
            // at the edge.
            int dx = (pageWidth - Utils.charWidth(this.canvas.defaultFont, '\u56fd')) * (action != 2 && action != 52 ? 1 : -1);
            shiftViewport(item, dx, 0);
         }
      } else {
         // Vertical paging overlaps by one line height plus topInset plus one pixel; for gap 200,
         // line 16 and topInset 3 the step is 180.
         int dy = (pageHeight - (Utils.lineHeight(this.canvas.defaultFont) + item.topInset + 1)) * (action != 1 && action != 50 ? 1 : -1);
         shiftViewport(item, 0, dy);
      }

      // If the scroll brings focusTarget into the region, it becomes the selection, and its
      // position is recorded with state 101 when a refresh is needed.
      if(item.focusTarget != -1 && item.scrollY != -1 && this.hasMatchingRegion(item, item.focusTarget, item.scrollY)) {
         item.selected = (short)item.focusTarget;
         if(item.needsRefresh()) {
            item.lastW = Math.abs(item.endPos[item.selected]);
            item.lastH = Math.abs(item.startPos[item.selected]);
            item.state = 101;
         }
      }

      // already at the top or bottom: select the first or last focusable entry
      if(oldScrollY == item.scrollY) {
         int viewHeight = item.layout != 1023 ? (int)item.gap : Screen.screenHeight - (Screen.rightBarWidth - Screen.leftBarWidth);
         // Only at the top (0) or the bottom (contentH minus view height) does a page key that did
         // not scroll move the selection to the first or last visible focusable entry.
         if(oldScrollY == 0 || oldScrollY == item.contentH - viewHeight) {
            if(action == 1) {
               for(int i = 0; i < item.count; ++i) {
                  if(Utils.isFocusable(item.kinds[i], item.subKinds[i]) && item.visible[i] != 0) {
                     item.fixedSel = item.selected = (short)i;
                     return;
                  }
               }
               return;
            }

            if(action == 6) {
               for(int i = item.count - 1; i >= 0; --i) {
                  if(Utils.isFocusable(item.kinds[i], item.subKinds[i]) && item.visible[i] != 0) {
                     item.fixedSel = item.selected = (short)i;
                     return;
                  }
               }
            }
         }
      }
   }

   private void scrollIntoView(Item2 item) {
      if(item.contentH <= item.gap) {
         return;
      }
      // jump to the opposite end of the content
      if(item.scrollPos >= item.contentH - item.gap >> 1) {
         this.scrollVertically(item, 0);
         return;
      }
      this.alignToOffset(item, item.contentH);
   }

   public final void alignToOffset(Item2 item, int offset) {
      // Places offset at the bottom edge of the view, corrected by marginTop.
      this.scrollVertically(item, offset - item.gap + item.marginTop);
   }

   public final void scrollVertically(Item2 item, int targetOffset) {
      int delta = targetOffset - item.scrollPos;
      shiftViewport(item, 0, delta);
   }

   private void nudgeY(Item2 item, int delta) {
      shiftViewport(item, 0, delta);
   }

   private void nudgeX(Item2 item, int delta) {
      shiftViewport(item, delta, 0);
   }

   /**
    * Both axes clamp to 0..content minus visible size; the lower clamp is applied last, so content
    * smaller than the view ends at 0.
    */
   private static void shiftViewport(Item2 item, int dx, int dy) {
      boolean fullscreenMode = item.layout == 1023;
      int visibleSize;
      if(dx != 0) {
         item.scrollX += dx;
         visibleSize = fullscreenMode ? Screen.screenWidth : (int)item.width;
         if(item.scrollX > item.contentW - visibleSize) {
            item.scrollX = item.contentW - visibleSize;
         }

         if(item.scrollX < 0) {
            item.scrollX = 0;
         }
      }

      if(dy != 0) {
         item.scrollY += dy;
         // In full-screen layout the visible height is the screen height less the difference of
         // the two bar widths.
         visibleSize = fullscreenMode ? Screen.screenHeight - (Screen.rightBarWidth - Screen.leftBarWidth) : (int)item.gap;
         if(item.scrollY > item.contentH - visibleSize) {
            item.scrollY = item.contentH - visibleSize;
         }

         if(item.scrollY < 0) {
            item.scrollY = 0;
         }
      }

   }

   private final short[] computeVisibleRange(Item2 item) {
      short[] range = null;

      try {
         range = new short[4];
         short count = item.count;
         short lineCount = item.itemCount;
         int from = 0;
         int to = lineCount;
         int top = item.scrollPos;
         int bottom = item.scrollPos + item.gap;
         int first = -1;
         int last = -1;
         // Comparing scrollPos with scrollW gives the direction of the last scroll, used to
         // predict where the visible lines moved.
         int scrollDelta = item.scrollPos - item.scrollW;
         // narrow the search to the previous range, widened in the scroll direction
         if(item.rangeStart != -1 && item.rangeEnd != -1) {
            int lineHeight = Utils.lineHeight(this.canvas.defaultFont);
            // Lines per page assumes two pixels of spacing per line; for gap 200 and line height
            // 18 that is 10.
            int linesPerPage = item.gap / (lineHeight + 2);
            if(scrollDelta > 0) {
               from = item.rangeStart + (linesPerPage >> 1);
               to = item.rangeEnd + linesPerPage;
            } else if(scrollDelta < 0) {
               from = item.rangeStart - linesPerPage;
               to = item.rangeEnd - (linesPerPage >> 1);
            } else if(scrollDelta == 0) {
               from = item.rangeStart;
               to = item.rangeEnd;
            }

            if(from < 0) {
               from = 0;
            }

            // to stays at most lineCount-1 because the loop reads positions[i + 1].
            if(to > lineCount - 1) {
               to = lineCount - 1;
            }
         }

         for(int i = from; i < to; ++i) {
            // first is the line whose span contains the top edge; last is the line after the one
            // containing the bottom edge.
            if(first == -1 && item.positions[i] <= top && item.positions[i + 1] >= top) {
               first = i;
            }

            if(i != lineCount - 1) {
               if(last == -1 && item.positions[i] <= bottom && item.positions[i + 1] >= bottom) {
                  last = i + 1;
               }
            } else if(last == -1) {
               last = i;
            }

            if(first != -1 && last != -1) {
               break;
            }
         }

         // range holds first and last line, then the first and last entry index via slotStart; a
         // negative slot falls back to 0 or count-1.
         range[0] = (short)(first < 0 ? 0 : first);
         range[1] = (short)(last < 0 ? lineCount - 1 : last);
         range[2] = item.slotStart[range[0]] < 0 ? (short)0 : item.slotStart[range[0]];
         range[3] = (short)(range[1] >= lineCount - 1 ? count - 1 : (int)item.slotStart[last]);
         range[3] = range[3] < 0 ? (short)(count - 1) : range[3];
         return range;
      } catch (Exception e) {
      }

      return range;
   }

   public final void paintItems(CanvasPainter canvasPainter) {
      Item2 menuItem = this.getCurrentItem();
      Item2 item = resolveItem(this.getCurrentItem());
      if(menuItem != null && item != null) {
         boolean nested = menuItem != item;
         int startY = menuItem.marginTop;
         if(nested) {
            startY += item.marginTop;
         }

         // -1140850689 is the sentinel for no item colour, meaning the screen default background
         // applies.
         int color = Screen.themed ? this.canvas.colors[18] : -1140850689 == item.color ? Screen.defaultBackground : item.color;
         short viewHeight = item.gap;
         // vertical bar along the right edge
         if(!Utils.hasFlag(item.styleFlags, 8)) {
            // A scrollable item shorter than its view gets a full-length thumb by treating content
            // as exactly one view high.
            int contentHeight = item.contentH < viewHeight && item.isScrollable() ? (int)viewHeight : item.contentH;
            this.dragOffset = drawScrollbar(canvasPainter, Screen.screenWidth - Screen.scrollbarSize, startY, Screen.scrollbarSize, viewHeight, contentHeight, viewHeight, item.scrollPos, this.canvas, color, 0);
         }

         // horizontal bar along the bottom edge
         int barY = startY + item.frameHeight - Screen.scrollbarSize;
         if(item.contentW > item.width) {
            this.lastIndex = drawScrollbar(canvasPainter, 0, barY, item.width, Screen.scrollbarSize, item.contentW, item.width, item.horizontalPos, this.canvas, color, 1);
         }
      }
   }

   private static int drawScrollbar(CanvasPainter paint, int x, int y, int width, int height, int totalHeight, int viewportHeight, int scrollY, Screen canvas, int background, int mode) {
      int barHeight = 0;
      if(width > 0 && totalHeight >= viewportHeight) {
         // The thumb is proportional to view over content but never under 10 pixels; for view 100,
         // track 100 and content 400 it is 25.
         barHeight = Math.max(10, viewportHeight * (mode == 0 ? height : width) / totalHeight);
         // Guard against dividing by zero when content exactly fills the view.
         int scrollRange = totalHeight - viewportHeight == 0 ? 1 : totalHeight - viewportHeight;
         int thumbY = scrollY * ((mode == 0 ? height : width) - barHeight) / scrollRange;
         int thumbX = x;
         int thumbYPos = y;
         int thumbWidth = 0;
         int thumbHeight = 0;
         if(mode == 0) {
            thumbYPos = y + thumbY;
            thumbWidth = width;
            thumbHeight = barHeight;
         } else if(mode == 1) {
            thumbX = x + thumbY;
            thumbWidth = barHeight;
            thumbHeight = height;
         }

         paint.pushState();
         int[] thumbStripes = new int[]{canvas.colors[82], canvas.colors[83], canvas.colors[84]};
         paint.pushState();
         paint.setColor(background);
         // The horizontal track is widened by scrollbarSize to fill the corner beside the vertical
         // bar.
         paint.graphics.fillRect(x, y, width + (mode == 1 ? Screen.scrollbarSize : (byte)0), height);
         paint.setColor(canvas.colors[13]);
         paint.graphics.fillRect(thumbX, thumbYPos, thumbWidth, thumbHeight);
         paint.setColor(canvas.colors[14]);
         paint.graphics.fillRect(thumbX, thumbYPos + 1, thumbWidth, thumbHeight - 2);
         paint.graphics.fillRect(thumbX + 1, thumbYPos, thumbWidth - 2, thumbHeight);
         if(thumbWidth > 4) {
            paint.drawSegments(thumbStripes, thumbX + 1, thumbYPos + 1, thumbWidth - 2, thumbHeight - 2, false, mode == 0 ? -1 : 1);
         } else {
            // A thumb four pixels wide or less cannot hold the segment pattern, so two plain lines
            // are drawn.
            for(int s = 1; s <= 2; ++s) {
               paint.setColor(thumbStripes[s - 1]);
               if(mode == 0) {
                  paint.graphics.drawLine(thumbX + s, thumbYPos + 1, thumbX + s, thumbYPos + thumbHeight - 2);
               } else if(mode == 1) {
                  paint.graphics.drawLine(thumbX + 1, thumbYPos + s, thumbX + thumbWidth - 2, thumbYPos + 1);
               }
            }
         }

         paint.popState();
      } else {
         paint.setColor(background);
         paint.graphics.fillRect(x, y, width, height);
      }

      return barHeight;
   }

   public final void drawHeader(CanvasPainter canvasPainter) {
      Item2 menuItem = resolveItem(this.getCurrentItem());
      int headerBottomY = Screen.headerBounds[1];
      int headerTopY = Screen.headerBounds[0];
      if(menuItem != null && Screen.headerHeight != 0) {
         int margin;
         int xPos = margin = 4 + Utils.charWidth(this.canvas.defaultFont, '\u987e');
         int rowHeight = headerBottomY - headerTopY;
         if(menuItem.image != null) {
            int imageWidth = menuItem.image.getWidth();
            int imageHeight = menuItem.image.getHeight();
            // Images shorter than the row are centred vertically; taller ones are drawn from the
            // top and clipped.
            int imageYOffset = imageHeight >= rowHeight ? 0 : rowHeight - imageHeight >> 1;
            canvasPainter.pushClip();
            canvasPainter.graphics.setClip(margin, headerTopY - 2, imageWidth + 1, rowHeight);
            canvasPainter.graphics.drawImage(menuItem.image, margin, headerTopY + imageYOffset, 0x14);
            canvasPainter.popClip();
            xPos = margin + (imageWidth + 1);
         }

         int textWidth = Screen.screenWidth - margin - xPos;
         int clipWidth = Screen.screenWidth - xPos;
         String leftButtonLabel;
         // On non-touch screens with soft key labels, the left soft key label is drawn at the
         // right of the header and its width taken from the title space.
         if(Screen.softKeyLabels && !Screen.isTouch() && (leftButtonLabel = this.labelFor(1)) != null) {
            int labelWidth = Utils.measureText(Utils.toFont(canvasPainter.getFont()), leftButtonLabel) + 4;
            canvasPainter.pushState();
            canvasPainter.setFontIndex(this.canvas.defaultFont);
            canvasPainter.setColor(this.canvas.colors[7]);
            canvasPainter.drawAlignedOpt(leftButtonLabel, Screen.screenWidth - labelWidth + 2, headerTopY + 2, textWidth, rowHeight - 4, 1, 2, false);
            canvasPainter.popState();
            textWidth -= labelWidth;
            clipWidth -= labelWidth;
         }

         canvasPainter.pushClip();
         canvasPainter.graphics.setClip(xPos, headerTopY - 2, clipWidth, rowHeight);
         String title;
         // An empty title shows the canvas emptyText instead.
         if(Utils.isEmptyString(title = menuItem.getText())) {
            title = this.canvas.emptyText;
         }

         canvasPainter.pushState();
         canvasPainter.setColor(this.canvas.colors[6]);
         canvasPainter.setFont(Utils.getFont(this.canvas.defaultFont));
         canvasPainter.drawAlignedOpt(Utils.truncate(title, textWidth, this.canvas.defaultFont, "...."), xPos, headerTopY + 2, textWidth, rowHeight - 4, 1, 2, false);
         canvasPainter.popState();
         canvasPainter.popClip();
      }

   }

   public final void drawOverlay(CanvasPainter canvasPainter) {
      Dialog view;
      if((view = this.getView()) == null) {
         return;
      }
      // The overlay is painted only while the view's state is 1, clipped to the title bar and
      // header.
      if(view.state != 1) {
         return;
      }
      canvasPainter.graphics.setClip(0, 0, Screen.screenWidth, Screen.titleBarHeight + Screen.headerHeight);
      canvasPainter.pushState();
      canvasPainter.setFont(Utils.getFont(this.canvas.defaultFont));
      view.paint(canvasPainter);
      canvasPainter.popState();
   }

}
