package app.ui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

// Paints the elements of a laid-out document.
public final class DocumentPainter {
	private Game canvas = null;
	Dialog anchor = null;
	DocumentPainter parent = null;
	Dialog activeHandler2 = null;
	Vector items;

	private Hashtable imageCache = new Hashtable();

	Slot0 cursor = null;

	private byte mode = (byte) 0;

	byte flags = (byte) 0;

	String label = null;

	int focusIndex = 0;
	Skin activeHandler = null;
	byte[] data = null;
	private boolean active = false;
	private boolean pressed = false;
	private boolean scrolling = false;
	private int anchorX = 0;
	private int anchorY = 0;
	private int cursorIndex = 0;

	private byte depth2;

	private byte hoverIndex = (byte) -1;
	private byte altKeyCode = (byte) -1;
	private Object cachedValue = null;

	public byte flags2 = (byte) 0;

	/**
	 * Writes x, y, width and height of one element into bounds, widened for frames, outlines and
	 * full-width rows.
	 */
	private static int[] computeBounds(Item2 item, int index, int[] bounds) {
		int x = item.itemX[index];
		int y = item.itemY[index];
		int w = item.itemWidth[index];
		int h = item.itemHeight[index];
		byte type = item.itemType[index];
		byte subType = item.itemSubType[index];
		boolean flag = Bytes.hasFrame(type, subType);
		// a negative width marks an element that spans several lines
		if (w < 0) {
			x = 0;
			y = Math.abs(y);
			w = item.width;
			// The start of the last line is stored negated in the height, so the span height is
			// that start minus the first line's top plus one line of the element's font.
			int extra = Math.abs(h) - y;
			int offset = item.dataOffset[index];
			// Framed elements carry four extra bytes before the colour, so every read past the
			// header shifts by four.
			if (flag)
				offset += 4;
			// Skips the colour and underline words to reach the font style word.
			offset += 8;
			h = extra + Bytes.fontHeight(Bytes.readInt(item.data, offset));
		}
		if (flag) {
			w += 4;
			x -= 2;
		}
		if (type == 44 || (type == 12 && subType == -120)) {
			x = 0;
			w = Game.screenWidth;
			h += 1;
		}
		if (type == 27)
			x -= 4;

		if (bounds != null) {
			bounds[0] = x;
			bounds[1] = y;
			bounds[2] = w;
			bounds[3] = h;
		}

		// Precondition: bounds must not be null here, so callers wanting an outline must pass an
		// array.
		if (Bytes.hasOutline(type, subType)) {
			bounds[0]--;
			bounds[1]--;
			bounds[2] += 2;
			bounds[3] += 2;
		}

		// Returns a new array only when no array was given; when one is filled in place the result
		// is null.
		return (bounds == null) ? new int[]{x, y, w, h} : null;
	}

	/**
	 * Fills each dirty rectangle with the background, tints the lines that have their own colour,
	 * then paints every element whose bounds meet a rectangle, clipped to the overlap.
	 */
	private final void paintRegions(CanvasPainter painter, Item2 item, Vector vector, int flags) {
		if (vector == null || vector.size() == 0)
			return;

		item.prepare();
		if (item.data == null) {
			painter.setColor(Game.defaultBackground);
			painter.fillRect(item.left, item.top, item.width, item.height, true);
			return;
		}

		int[] bounds = new int[4];
		int[] bounds2 = new int[4];

		// -1140850689 stands for "no colour set"
		int color = (item.backgroundColor != -1140850689 && !Game.highContrast) ? item.backgroundColor : Game.defaultBackground;

		painter.save();
		painter.setColor(color);

		// Flag 4 means a single rectangle that is filled to the full content width.
		if (Bytes.hasFlag(flags, 4)) {
			int[] rect = (int[]) vector.elementAt(0);
			painter.fillRect(rect[0], rect[1], Game.contentWidth, rect[3], true);
		} else {
			for (int k = 0, size = vector.size(); k < size; k++) {
				int[] rect = (int[]) vector.elementAt(k);
				painter.fillRect(rect[0], rect[1], rect[2], rect[3], true);
			}
		}
		painter.restore();
		int firstLine = 0;
		int firstElement = 0;
		int lastLine;
		int lastElement;
		// Either every line and element is painted, or only the visible range, which is also
		// recorded on the item.
		if (Bytes.paintsAll(item)) {
			lastLine = item.lineCount - 1;
			lastElement = item.elementCount - 1;
		} else {
			short[] ss = computeVisibleRange(item);
			item.paintedTop = item.top;
			firstLine = item.firstVisibleLine = ss[0];
			lastLine = item.lastVisibleLine = ss[1];
			firstElement = ss[2];
			lastElement = ss[3];
		}

		if (!Game.highContrast) {
			// Line tints are skipped in high contrast so the default background stays plain.
			for (int r = firstLine; r <= lastLine; r++) {
				int color2;
				if ((color2 = item.lineColors[r]) != -1140850689) {
					int start2 = item.lineTops[r];
					short rw = item.width;
					// The last line runs to the content height; the others run to the top of the
					// next line.
					int length = ((r == item.lineCount - 1) ? item.contentHeight : item.lineTops[r + 1]) - start2;
					for (int q = 0; q < vector.size(); q++) {
						int[] rect;
						if (Bytes.intersect((rect = (int[]) vector.elementAt(q))[0], rect[1], rect[2], rect[3], 0, start2, rw, length, bounds2)) {
							painter.setColor(color2);
							painter.fillRect(bounds2[0], bounds2[1], bounds2[2], bounds2[3], true);
						}
					}
				}
			}
		}
		painter.useFont(item.font);

		painter.save();
		int row = firstElement;
		int size = vector.size();
		// The clip is pushed once here and popped after the loop, since each element sets its own
		// clip.
		painter.pushClip();
		try {
			elements:
			for (; row <= lastElement; row++) {
				bounds[3] = 0;
				bounds[2] = 0;
				bounds[1] = 0;
				bounds[0] = 0;
				computeBounds(item, row, bounds);

				// Elements with no width or height are never painted and never skip a group.
				if (bounds[2] != 0 && bounds[3] != 0) {
					boolean hit = false;
					int k = 0;
					// Tries each dirty rectangle in turn; a painted element is drawn once per
					// rectangle it meets.
					while (true) {
						if (k < size) {
							if (!(hit = Bytes.intersectRects(bounds, (int[]) vector.elementAt(k), bounds2))) {
								k++;
								continue;
							}
							// Group elements of type 14 draw nothing and fall through to the skip
							// logic below.
							if (item.itemType[row] != 14) {
								painter.setClip(bounds2[0], bounds2[1], bounds2[2], bounds2[3]);
								int clipX = bounds2[0];
								int clipY = bounds2[1];
								int clipW = bounds2[2];
								int clipH = bounds2[3];
								try {
									byte type = item.itemType[row];
									byte subType = item.itemSubType[row];
									switch (type) {
										case -123:
										case -122:
											if (activeHandler != null && activeHandler instanceof SessionInfo) {
												((SessionInfo) activeHandler).paintItem(type, painter, item, row);
											}
											break;
										case -121:
											Toggles.paint(painter, item, row, canvas.colors[10], canvas);
											break;
										case -120:
											CommandSet.paint(painter, item, row, canvas);
											break;
										case 0:
											paintElement(row, item, painter, canvas, clipX, clipY, clipW, clipH);
											break;
										case 4:
											if (subType == 0) {
												paintElement(row, item, painter, canvas, clipX, clipY, clipW, clipH);
												break;
											}
											if (subType == 6) {
												drawCell(painter, item, row, flags);
											}
											break;
										case 6:
											drawCell(painter, item, row, flags);
											break;
										case 11:
											if (!Game.highContrast) {
												int offset = item.dataOffset[row];
												int fill;
												if ((fill = Bytes.readInt(item.data, offset)) != -1) {
													painter.save();
													painter.setColor(fill);
													painter.fillRect(item.itemX[row], item.itemY[row], item.itemWidth[row], item.itemHeight[row], true);
													painter.restore();
												}
											}
											break;
										case 12: {
											if (subType == 7) {
												break;
											}
											FormField field = (FormField) item.fields.elementAt(item.elementRef[row]);
											switch (subType) {
												case -121:
												case 6:
												case 61:
												case 62:
													drawFieldWidget(painter, item, field, row);
													break;
												case -120:
													drawFieldLink(row, field, item, painter);
													break;
												case 0:
												case 1: {
													String text = field.value;
													painter.save();
													short fx = item.itemX[row];
													int fy = item.itemY[row];
													short fw = item.itemWidth[row];
													int fh = item.itemHeight[row];
													painter.setColor(canvas.colors[44]);
													painter.fillRect(fx + 1, fy + 1, fw - 2, fh - 2, true);
													if (text != null && text.length() > 0) {
														painter.setColor(canvas.colors[43]);
														// Ten pixels are kept for the five-pixel padding on
														// each side; text that does not fit is cut and ends
														// in "..".
														int fit = Bytes.fitChars(text, fw - 10, item.font);
														String shown;
														if (subType != 1) {
															if (fit != text.length()) {
																shown = Bytes.concat(text.substring(0, fit), "..");
															} else {
																shown = text;
															}
														} else {
															// Password fields never show their value, only a
															// fixed mask.
															shown = "**\u043f\u0430\u0440\u043e\u043b\u044c**";
														}
														painter.useFont(item.font);
														painter.drawText(shown, fx + 5, fy, fw - 10, fh, 1, 2);
													}
													painter.setColor(canvas.colors[40]);
													painter.drawRect(fx, fy, fw, fh);
													painter.restore();
													break;
												}
												case 2:
													painter.drawImage(field.checked ? canvas.getImage(Game.highContrast ? 41 : 21)
															: canvas.getImage(Game.highContrast ? 40 : 20), item.itemX[row],
															item.itemY[row], 0);
													break;
												case 3:
													painter.drawImage(field.checked ? canvas.getImage(Game.highContrast ? 39 : 19)
															: canvas.getImage(Game.highContrast ? 38 : 18), item.itemX[row],
															item.itemY[row], 0);
													break;
												case 8:
													drawCell(painter, item, row, flags);
													break;
												case 14:
													drawFieldBlock(painter, item, field, row);
													break;
												case 18:
													drawFieldLabel(painter, item, field.value, row);
													break;
												case 30:
												case 31:
													drawTextBox(painter, item, row);
													break;
												default:
													drawLabeledField(painter, item, Bytes.isEmpty(field.label) ? field.value : field.label, row, subType);
													break;
											}
											break;
										}
										case 27:
											drawCount(painter, item, row);
											break;
										case 44:
											drawItem((MenuItem) item.menuItems.elementAt(item.elementRef[row]), row, item, painter);
											break;
										default:
											break;
									}
								} catch (Exception ignored) {
								}
								k++;
								continue;
							}
						}
						// an element of type 14 opens a group and refers to the index after it,
						// so that a hidden group can be skipped
						if (hit) {
							// A group whose first data bit is set is skipped; a reference of -1
							// ends painting.
							if (item.itemType[row] == 14 && (item.data[item.dataOffset[row]] & 1) != 0) {
								if (item.elementRef[row] != -1) {
									// One less than the target, because the loop increment moves
									// to it.
									row = item.elementRef[row] - 1;
									break;
								}
								break elements;
							}
							break;
						}
						// A group that meets no rectangle is skipped when its reference is
						// positive; otherwise painting ends.
						if (item.itemType[row] == 14) {
							if (item.elementRef[row] > 0) {
								row = item.elementRef[row] - 1;
								break;
							}
							break elements;
						}
						break;
					}
				}
			}
		} catch (Exception ignored) {
		}
		painter.popClip();
		painter.restore();
	}

	/**
	 * Repaints the given rectangle, or else the marker and the areas of the previous
	 * and the current focus.
	 */
	private final void paintArea(CanvasPainter painter, Item2 item, int x, int y, int w, int h, boolean selected) {
		// Collects the dirty rectangles; flag 2 is always added for this repaint.
		Vector vector = new Vector(10);
		int flags = 0;
		if (selected) {
			flags = 4;
			vector.addElement(new int[]{x, y, w, h});
		} else {
			if (item.hasMarker()) {
				// The marker area is a fixed 22 by 22 square, starting 6 left of and 2 above the
				// marker point.
				vector.addElement(new int[]{item.markerX - 6, item.markerY - 2, 22, 22});
			}
			collectSpan(item, vector, item.previousFocus);
			// The current focus is added only when it differs, so the same span is not collected
			// twice.
			if (item.focusedElement != item.previousFocus)
				collectSpan(item, vector, item.focusedElement);
		}

		paintRegions(painter, item, vector, flags | 2);
		vector.removeAllElements();
	}

	/**
	 * Reads the element record, then draws its text on one line or across its line breaks,
	 * highlighting it when it holds or belongs to the focus.
	 */
	private static void paintElement(int index, Item2 item, CanvasPainter painter, Game game, int x, int y, int w, int h) {
		char[] chars = null;
		try {
			int off = item.dataOffset[index];
			boolean flag = Bytes.hasFrame(item.itemType[index], item.itemSubType[index]);
			boolean focused = (item.pressedElement != -1 && item.pressedElement == index);
			if (flag)
				off += 4;
			int color = Bytes.readInt(item.data, off);
			off += 4;

			// Colour 260985 keeps its value only in display mode 1, and 13639824 always keeps it;
			// other colours may be swapped for theme colours.
			if ((color != 260985 || item.displayMode != 1) && color != 13639824) {
				if (color == -1577058305 || (Game.highContrast && !flag)) {
					color = game.colors[47];
				} else if (color == -1560281089 || (Game.highContrast && flag)) {
					color = game.colors[48];
				}
			}

			boolean underline = ((Bytes.readInt(item.data, off) & 1) == 1);
			off += 4;

			int style = Bytes.readInt(item.data, off);
			off += 4;
			boolean active = (index == item.focusedElement || Bytes.isPartOf(item,
					item.focusedElement, index));

			int textIndex = Bytes.readInt(item.data, off);
			off += 4;

			if (item.texts != null && textIndex >= 0 && textIndex < item.texts.size())

				chars = (char[]) item.texts.elementAt(textIndex);

			int breaksIndex = Bytes.readIndex(item.data, off);

			// Out of range indexes give no breaks, and such elements draw nothing.
			int[] breaks = (breaksIndex >= item.lineBreaks.length || breaksIndex < 0) ? null : (int[]) item.lineBreaks[breaksIndex];

			if (breaks == null)
				return;

			Font font = painter.getFont();
			int lineHeight = Bytes.fontHeight(style);
			if (Bytes.fontFor(style) != null)
				painter.setFont(Bytes.fontFor(style));

			// A pressed focus uses colour 22, other focus colour 12, and unfocused text the tint
			// of its line.
			int highlight = (active) ? focused ? game.colors[22] : game.colors[12]
					: item.lineColors[item.elementLine[index]];

			if (highlight == -1140850689 || (!active && Game.highContrast))
				highlight = Game.defaultBackground;

			// A breaks array of one entry or less means the text stays on a single line.
			if (breaks.length <= 1) {
				boolean visible = Bytes.overlaps(item.itemX[index],
						item.itemY[index], item.width,
						Bytes.fontHeight(style), x, y, w, h);
				if (active) {
					painter.setColor(highlight);
					painter.drawRect(item.itemX[index] - 2,
							item.itemY[index],
							Bytes.textWidth(style, chars) + 4,
							lineHeight);

					painter.fillRect(item.itemX[index] - 1,
							item.itemY[index],
							Bytes.textWidth(style, chars) + 2,
							lineHeight,
							true);
					color = (Game.highContrast && focused) ? 3635230 : game.colors[11];
				}
				painter.setColor(color);
				if (visible) {
					painter.drawChars(chars, 0, chars.length, item.itemX[index], item.itemY[index]);
					if (underline) {
						painter.drawLine(item.itemX[index],
								item.itemY[index] + (item.itemHeight[index] >> 1),
								item.itemX[index] + item.itemWidth[index] - 1,
								item.itemY[index] + (item.itemHeight[index] >> 1),
								true);
					}
				}
			} else {
				painter.setColor(color);
				int indent = 0;
				// a negative reference holds the indent of the following lines
				if (item.elementRef[index] < 0) indent = -item.elementRef[index] - 1;
				int px = -item.itemX[index];
				int py = -item.itemY[index];
				// The last entry holds the advance after the first line, used once and then reset
				// to -1.
				int firstAdvance = breaks[breaks.length - 1];
				int startChar = 0;
				// Entry 0 holds the count, so lines run from 1 to one less than it.
				for (int line = 1; line < breaks[0]; line++) {
					boolean visible = Bytes.overlaps(px, py, item.width,
							Bytes.fontHeight(style),
							x, y, w, h);

					int chunkWidth = Bytes.textWidthRange(style, chars, startChar, breaks[line] - startChar);
					if (active && visible) {
						painter.setColor(highlight);
						painter.drawRect(px - 2,
								py,
								chunkWidth + 4,
								lineHeight);

						painter.fillRect(px - 1,
								py,
								chunkWidth + 2,
								lineHeight,
								true);
						color = game.colors[11];
						painter.setColor(color);
					}

					if (visible) {
						painter.drawChars(chars, startChar, breaks[line] - startChar, px, py);
						if (underline) {
							painter.drawLine(px,
									py + (lineHeight >> 1),
									px + chunkWidth - 1,
									py + (lineHeight >> 1),
									true);
						}
					}
					startChar = breaks[line];
					// Lines after the first start at the left margin plus the indent.
					px = Limits.leftMargin +
							indent;

					if (firstAdvance != -1) {
						py += firstAdvance + item.lineSpacing;
						firstAdvance = -1;
					} else
						py += Bytes.fontHeight(style) +
								item.lineSpacing;
				}
			}

			// The previous font is put back only when a style font was set.
			if (Bytes.fontFor(style) != null)
				painter.setFont(font);
		} catch (Exception e) {
		}
	}

}
