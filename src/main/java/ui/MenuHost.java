package ui;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Routes key presses, pointer drags and soft commands to the open dialogs,
 * the installed handlers and the items of the current screen.
 */
public final class MenuHost {

	/** Depth of the current screen context. */
	private int depth = 1;

	/** Screen that owns the soft commands and receives the resulting keys. */
	private Screen host = null;

	Dialog anchor = null;

	MenuHost parent = null;

	private Brush focus = null;

	Dialog activeHandler2 = null;

	Vector items;

	private Hashtable imageCache = new Hashtable();

	private byte mode = 0;

	byte flags = 0;

	int focusIndex = 0;

	Skin activeHandler = null;

	Object tag = null;

	/** Set while the vertical scrollbar thumb is dragged. */
	private boolean active = false;

	/** Set while the horizontal scrollbar thumb is dragged. */
	private boolean pressed = false;

	/** Set while the content itself is dragged. */
	private boolean scrolling = false;

	/** Pointer position where the drag started. */
	private int anchorX = 0;

	private int anchorY = 0;

	private static long frameTime;

	/** Last pointer position seen while dragging. */
	private int cursorIndex = 0;

	private int lastY = 0;

	/** Becomes 1 once a swipe has issued its command. */
	private byte depth2;

	private int dragOffset = 0;

	private int lastIndex = 0;

	/** True once the pointer moved more than 20 pixels from where it went down. */
	private boolean dirty = false;

	private byte savedKeyA = -1;

	private byte altKeyCode = -1;

	private Object cachedState = null;

	private byte fallbackMode = -1;

	private byte fallbackIndex = -1;

	private Object cachedValue = null;

	private byte flags3 = 0;

	public byte flags2 = 0;

	private Item2 currentPage = null;

	/** Handles a pointer drag to the given position. */
	public final void handleDrag(int px, int py) {
		// In this state the drag only scrolls the current page; the 20-pixel test and the
		// scrollbar and swipe handling below are skipped.
		if (flags2 == 1) {
			// Scroll the page by the vertical drag distance.
			if (scrolling) {
				// A pointer moving up scrolls the page forward; the step is the pixel distance of
				// this move, so a 12-pixel upward move scrolls by 12.
				boolean up = py - lastY < 0;
				int spd = Math.abs(py - lastY);
				Item2 cp = currentPage;
				scrollItem(cp, 0, spd * (up ? 1 : -1));
			}
			cursorIndex = px;
			lastY = py;
			requestRedraw(30);
			return;
		}

		// Accumulates with |= so the flag stays set even if the pointer later returns near its
		// start.
		dirty |=
			Math.abs(px - anchorX) > 20
				|| Math.abs(py - anchorY) > 20;
		Item2 opt = resolveItem(getCurrentItem());

		if (active) {
			int dy = py - lastY;
			if (dy == 0) {
				return;
			}
			if (opt.scrollRangeY <= opt.viewHeight) {
				return;
			}
			// The thumb span minus the grab offset maps pointer pixels to content pixels; with a
			// range of 600, a view of 200 and a span of 100, a 10-pixel drag scrolls 10 * 400 /
			// 100 = 40.
			int sbh = opt.thumbHeight - dragOffset;
			int v = dy
				* (opt.scrollRangeY - opt.viewHeight)
				/ sbh;
			scrollItem(opt, 0, v);
		}
		else if (pressed) {
			int dx = px - cursorIndex;
			if (dx == 0) {
				return;
			}
			if (opt.scrollRangeX <= opt.viewWidth) {
				return;
			}
			// Same mapping as the vertical thumb, using the horizontal grab offset.
			int sbw = opt.thumbWidth - lastIndex;
			int v = dx
				* (opt.scrollRangeX - opt.viewWidth)
				/ sbw;
			scrollItem(opt, v, 0);
		}
		else if (scrolling) {
			// A long horizontal swipe issues command 55 or 57 once;
			// otherwise the content follows the pointer.
			int dy = lastY - py;
			int dx = cursorIndex - px;
			int h = px - anchorX;
			int v = Math.abs(py - anchorY);
			byte cmd = (byte)((h > 0) ? 55 : 57);
			// A swipe counts only when it is longer than a quarter of Screen.screenHeight, drifts
			// at most 40 pixels vertically and no swipe command has yet been issued in this drag.
			if (Math.abs(h) > (Screen.screenHeight >> 2)
				&& v <= 40
				&& depth2 == 0) {
				dispatchCommand(cmd, 0);
				// Blocks both a second swipe command and any further content scrolling until
				// depth2 is reset.
				depth2 = 1;
				return;
			}
			if (depth2 != 1) {
				scrollItem(opt, dx, dy);
			}
		}

		// Reached only by the three drag branches that did not return early; the last position is
		// stored so the next move measures from here.
		releaseLock();
		cursorIndex = px;
		lastY = py;
	}

	/** Handles a pointer press on the vertical (axis 0) or horizontal (axis 1) scrollbar. */
	private void handleScrollThumb(int pos, int at, byte axis) {
		if (Screen.historyDepth <= 0) {
			return;
		}
		Item2 opt = resolveItem(getCurrentItem());
		if (axis == 0) {
			if (opt.scrollRangeY <= opt.viewHeight) {
				return;
			}
			short sy = opt.thumbY;
			short sbh = opt.thumbHeight;
			int h = opt.scrollRangeY;
			// Thumb length is proportional to the visible share of the content, but never under 10
			// pixels so it stays hittable.
			int sbs = sbh * sbh / h;
			if (sbs < 10) {
				sbs = 10;
			}
			int sbr = opt.trackHeight;
			// Thumb offset within the track, scaled by how far the content has scrolled out of its
			// total overflow.
			int sbp = sbr * (sbh - sbs) / (h - sbh);
			// A press above the thumb pages up (50), below it pages down (56), and on the thumb
			// starts a drag.
			if (at <= sy + sbp) {
				scrollBy(0, 50, opt);
				releaseLock();
			}
			else if (at >= sy + sbp + sbs) {
				scrollBy(0, 56, opt);
				releaseLock();
			}
			else if (at >= sy + sbp
				&& at < sy + sbp + sbs) {
				active = true;
			}
		}
		if (axis == 1) {
			if (opt.scrollRangeX <= opt.viewWidth) {
				return;
			}
			short sx = opt.thumbX;
			short sbw = opt.thumbWidth;
			short h = sbw;
			short h2 = sbw;
			// Unlike the vertical case, the visible extent used here is the thumb width itself.
			int sbs = sbw * h / opt.scrollRangeX;
			if (sbs < 10) {
				sbs = 10;
			}
			int sbr = opt.trackWidth;
			int sbp = sbr * (h - sbs) / (opt.scrollRangeX - h2);
			// A press left of the thumb pages with 52, right of it with 54, otherwise the thumb
			// drag starts.
			if (pos <= sx + sbp) {
				scrollBy(0, 52, opt);
				releaseLock();
				return;
			}
			if (pos >= sx + sbp + sbs) {
				scrollBy(0, 54, opt);
				releaseLock();
				return;
			}
			pressed = true;
		}
	}

	/** Selects the item at the given pixel position, or activates it when it is already selected. */
	private final void selectItemAt(Item2 item, int x, int y, boolean follow) {
		int[] idx = findHitItems(item, x, y);
		if (idx == null) {
			return;
		}
		// Scans hits from last to first, so the topmost matching item wins.
		int j = idx.length - 1;
		while (j >= 0) {
			int k = idx[j];
			if (k == -1
				|| !AppBootstrap.matches(item.kinds[k], item.subKinds[k])) {
				j--;
				continue;
			}
			// The first press only moves the selection; a second press on the same item activates
			// it with command 8 unless follow is set.
			if (item.selected != k) {
				item.selected = (short)k;
				return;
			}
			if (!follow) {
				dispatchCommand(8, 0);
				return;
			}
			break;
		}
	}

	/** Returns the indices of the visible items under the given position, or null. */
	private final int[] findHitItems(Item2 item, int x, int y) {
		int[] r = null;
		// Positions below the scrollable height can never hit an item.
		if (y > item.scrollRangeY) {
			return null;
		}
		short[] b = computeVisibleRange(item);
		int f = b[2];
		short l = b[3];
		Vector vec = new Vector(4);
		for (; f <= l; f++) {
			int x2 = item.slotX[f];
			int y2 = item.slotY[f];
			int w = item.slotW[f];
			int h = item.slotH[f];
			// Zero-sized slots are skipped; negative extents mark runs that wrap over several
			// lines.
			if ((w == 0) || (h == 0)) {
				continue;
			}
			if ((w > 0) && (h > 0)) {
				if (AppBootstrap.inRange(x, y, x2, y2, w, h)) {
					vec.addElement(new Integer(f));
					// Stops at the first hit unless the item reports more records.
					if (!AppBootstrap.hasMoreRecords(item)) {
						break;
					}
				}
			}
			else {
				// Negative extents: a run spread over several lines,
				// tested band by band.
				int lh = AppBootstrap.bufferSize(item.textData);
				// Wrapped runs store their bounds negated.
				int left = -x2;
				int top = -y2;
				int right = -w;
				int bottom = -h;
				int indent = 0;
				if (item.order[f] < 0) {
					indent = -item.order[f];
					left += indent;
					right -= item.order[f];
				}
				// The run occupies its first line from left, whole middle lines, and its last line
				// up to right.
				if ((y <= bottom + lh) && (y >= top)) {
					if ((y >= top - lh) && (y <= bottom) && (x > indent)) {
						vec.addElement(new Integer(f));
					}
					else if ((y >= top) && (y <= top + lh) && (x >= left)) {
						vec.addElement(new Integer(f));
					}
					else if ((y >= bottom) && (y <= bottom + lh)
						&& (x <= right) && (x > indent)) {
						vec.addElement(new Integer(f));
					}
				}
			}
		}
		if (vec.size() > 0) {
			r = new int[vec.size()];
			for (int i = 0; i < r.length; i++) {
				r[i] = ((Integer)vec.elementAt(i)).intValue();
			}
		}
		// Returns null, not an empty array, when nothing is hit.
		vec.removeAllElements();
		return r;
	}

	/** Treats a pointer press on a soft command label as pressing that soft key. */
	private void checkEdgeScroll(int dx, int dy) {
		// Presses strictly between the two edge bounds are in the content area and are ignored
		// here.
		if (dy < Screen.edgeBounds[0]
			&& dy > Screen.edgeBounds[1]) {
			return;
		}
		// The right half maps to the right soft key (-7), the left half to the left soft key (-6),
		// each only within the label width plus 2 pixels.
		if (dx > (Screen.screenHeight >> 1)) {
			String t =
				labelFor(-1);
			if (t != null) {
				int tw = AppBootstrap.textWidth(host.font, t);
				if (dx > Screen.screenHeight - tw - 2) {
					dispatchCommand(-7, 0);
				}
			}
			return;
		}
		String t =
			labelFor(1);
		if (t != null
			&& dx < AppBootstrap.textWidth(host.font, t)
				+ 2) {
			dispatchCommand(-6, 0);
		}
	}

	/** True in modes 1 and 3. */
	public final boolean isInteractive() {
		return mode == 1 || mode == 3;
	}

	/** True in mode 1. */
	private boolean isSingleMode() {
		return mode == 1;
	}

	// Events
	/** Dispatches a command without a repeat count. */
	public final void sendCommand(int command) {
		dispatchCommand(command, 0);
	}

	/** Dispatches a key command to the item, the installed handlers or the default processing. */
	public final void dispatchCommand(int inCmd, int repeatCount) {
		Item2 r = resolveItem(getCurrentItem());
		if (r.isEnabled()
			&& flags2 != 1) {
			Item2 i =
				getCurrentItem();
			Dialog view = getView();
			boolean handled = false;
			// Children navigation is taken only when no dialog or handler is open in state 1.
			if ((i != null)
				&& i.isVisible()
				&& i.isFocusable()
				&& (i.children != null)
				&& ((activeHandler2 == null)
					|| (activeHandler2.state != 1))
				&& ((view == null)
					|| (view.state != 1))) {
				if (((inCmd == 2)
					|| (inCmd == 5)
					|| (inCmd == 52)
					|| (inCmd == 54))
					&& (i.kind == 1)) {
					// Left and right move between the item's children.
					if (!isInteractive()) {
						// In interactive modes the key is swallowed without moving the selection.
						cycleSelection(i,
							(inCmd == 5)
								|| (inCmd == 54) ? 1 : -1);
						host.refresh();
					}
					handled = true;
				}
			}
			if (handled) {
				return;
			}
		}
		// A Skin handler takes precedence over the item's own handler; flags3 value 1 bypasses
		// both.
		if ((activeHandler != null) && (flags3 != 1)) {
			activeHandler.onKey(inCmd);
			return;
		}
		if ((r != null) && r.hasHandler() && (flags3 != 1)) {
			r.handler.handleKey(inCmd);
			return;
		}
		processCommand(inCmd, repeatCount);
	}

	/** Processes a command without a repeat count, bypassing the handlers. */
	public final void runCommand(int inCmd) {
		processCommand(inCmd, 0);
	}

	/** Default processing of a key command. */
	private void processCommand(int aCmd, int repeatCount) {
		Item2 item =
			((flags2 == 1)
				? currentPage : getSelectedItem());
		Dialog view = getView();
		// An open dialog in state 1 gets every key before any default processing.
		if ((view != null) && (view.state == 1)) {
			view.handleKey(aCmd);
			return;
		}
		if ((activeHandler2 != null)
			&& (activeHandler2.state == 1)) {
			activeHandler2.handleKey(aCmd);
			return;
		}
		// Only navigation and the soft keys are accepted in this state.
		if ((flags2 == 1)
			&& (aCmd != 1)
			&& (aCmd != 6)
			&& (aCmd != 2)
			&& (aCmd != 5)
			&& (aCmd != -6)
			&& (aCmd != -7)
			&& (aCmd != 8)
			&& (aCmd != 50)
			&& (aCmd != 52)
			&& (aCmd != 53)
			&& (aCmd != 54)
			&& (aCmd != 56)) {
			return;
		}
		// Any command reaching default processing marks the screen for repaint.
		Screen.dirtyFlag = true;
		switch (aCmd) {
			case -1021 :
				if (isNavigable()) {
					host.sendKey((byte)62);
					return;
				}
				break;
			case -1020 :
				if (isNavigable()) {
					host.sendKey((byte)61);
					host.refresh();
					return;
				}
				break;
			case -1019 :
				host.sendKey((byte)37);
				return;
			case -1018 :
				host.sendKey((byte)53);
				return;
			case -1017 :
				host.sendKey((byte)45);
				return;
			case -1016 :
				host.sendKey((byte)34);
				return;
			case -1015 :
				host.sendKey((byte)33);
				return;
			case -1014 :
				// Acts only when the focus is the back command or the handler's default action.
				if ((focus != host.backButton)
					&& ((activeHandler == null)
						|| (focus != activeHandler.defaultAction))) {
					break;
				}
				handleCommand(focus);
				return;
			case -1013 :
				host.sendKey((byte)-100);
				return;
			case -1012 :
				if (isNavigable()) {
					host.openMenu();
					return;
				}
				break;
			case -1011 :
				if (isNavigable()) {
					host.saveState();
					return;
				}
				break;
			case -1010 :
				scrollIntoView(item);
				host.refresh();
				return;
			case -1009 :
				if (isNavigable()) {
					host.sendKey((byte)30);
					return;
				}
				break;
			case -1008 :
				if (isNavigable()) {
					host.sendKey((byte)44);
					return;
				}
				break;
			case -1007 :
				host.sendKey((byte)24);
				return;
			case -1006 :
				if (isNavigable()) {
					host.sendKey((byte)5);
					return;
				}
				break;
			case -1005 :
				if (isNavigable()) {
					host.sendKey((byte)13);
					return;
				}
				break;
			case -1004 :
				host.sendKey((byte)22);
				return;
			case -1003 :
				if (isNavigable()) {
					host.sendKey((byte)4);
					return;
				}
				break;
			case -1002 :
				if (isNavigable()) {
					host.sendKey((byte)28);
					return;
				}
				break;
			case -1001 :
				if (isNavigable()) {
					host.sendKey((byte)2);
					return;
				}
				break;
			case -11 :
				if ((getRightBar() == host.homeButton)
					&& (repeatCount == 2)) {
					host.sendKey((byte)12);
					return;
				}
				break;
			case -8 :
				host.sendKey((byte)24);
				return;
			case -7 :
				handleCommand(getRightBar());
				return;
			case -6 :
				handleCommand(getLeftBar());
				return;
			case 1 :
			case 2 :
			case 5 :
			case 6 :
				if (item.isMovable()
					&& (flags2 == 0)) {
					// Move the input cursor.
					byte ret =
						stepCursor(item,
							aCmd, repeatCount);
					// Only step results 1 and 2 trigger releaseLock.
					if ((ret == 1) || (ret == 2)) {
						releaseLock();
					}
					return;
				}
				if ((aCmd != 2)
					&& (aCmd != 5)) {
					snapToItem(item,
						(aCmd != 1)
							&& (aCmd != 50) ? 1 : -1,
						repeatCount);
				}
				else {
					scrollBy(repeatCount,
						(aCmd == 2)
							? 1 : 6, item);
				}
				releaseLock();
				return;
			case 8 :
			case 53 :
				{
					Item2 items = item;
					short selected = items.selected;
					// Activation only happens when the selection lies in a matching region.
					if (hasMatchingRegion(items, -1, -1)) {
						byte kind = items.kinds[selected];
						byte subKind =
							items.subKinds[selected];
						switch (kind) {
							case 4 :
								{
									Object[] res =
										readCurrentRecord(items);
									String url = (String)res[0];
									byte method = ((Byte)res[1]).byteValue();
									int cacheIndex = ((Integer)res[3]).intValue();
									if (subKind == 0) {
										setFlags(items, items.selected,
											13639824);
									}
									// A cached entry is submitted directly instead of opening the
									// link.
									if (cacheIndex != -1) {
										host.submit(null, items,
											method);
										return;
									}
									if ((url != null)
										&& !Feature.isBlank(url)) {
										host.sendKey((byte)102);
										return;
									}
									host.openLink(this, url, null,
										method, res[2]);
									return;
								}
							case 12 :
								switch (subKind) {
									case -121 :
										host.nextPage();
										return;
									case -120 :
										handleSpecialLink(items);
										return;
									case 0 :
									case 1 :
									case 18 :
										openTextInput(items);
										return;
									case 2 :
										{
											int index =
												items.order[items.selected];
											ItemData k =
												(ItemData)items.dataItems
													.elementAt(index);
											// Disabled or missing entries ignore the toggle.
											if ((k == null) || k.disabled) {
												return;
											}
											k.checked = !k.checked;
											if (k.notify) {
												host.submit(null,
													items,
													AppBootstrap.buildState(items));
											}
											releaseLock();
											return;
										}
									case 3 :
										{
											int index =
												items.order[items.selected];
											ItemData k =
												(ItemData)items.dataItems
													.elementAt(index);
											if ((k == null) || k.disabled) {
												return;
											}
											// Selecting an already checked member of a group does
											// nothing, so the group is never left empty by this
											// path.
											if (!k.checked) {
												k.checked = true;
												// Clear the other members of the same group.
												int size = items.dataItems.size();
												for (int i = 0; i < size; i++) {
													ItemData iterator =
														(ItemData)items.dataItems
															.elementAt(i);
													// Only type 12, subtype 3 entries in the same group
													// and matching value are cleared.
													if ((iterator.type == 12)
														&& (iterator.subtype == 3)
														&& (i != index)
														&& (iterator.group == k.group)
														&& AppBootstrap.matchesValue(k.value,
															iterator.value)) {
														iterator.checked = false;
													}
												}
												if (k.notify) {
													host.submit(null,
														items,
														AppBootstrap.buildState(items));
												}
												releaseLock();
											}
											return;
										}
									case 4 :
									case 5 :
									case 8 :
									case 9 :
										handleFormItem(items);
										return;
									case 6 :
									case 61 :
									case 62 :
										host.closeAll();
										return;
									case 14 :
										{
											int index =
												items.order[items.selected];
											ItemData k =
												(ItemData)items.dataItems
													.elementAt(index);
											host.selectData(k);
											return;
										}
									case 30 :
										host.startAction(
											(byte)99,
											(byte)-128,
											getSelectedItem());
										return;
									case 31 :
										{
											int index =
												items.order[items.selected];
											Object[] de =
												(Object[])((ItemData)items.dataItems
													.elementAt(index)).values.elementAt(0);
											de[1] = new Boolean(!((Boolean)de[1])
												.booleanValue());
											releaseLock();
											return;
										}
									default :
										return;
								}
							case 13 :
								applyDomEdits(items);
								break;
							case 44 :
								toggleElement(items);
								return;
							default :
								break;
						}
					}
					return;
				}
			case 35 :
				host.sendKey((byte)120);
				break;
			case 42 :
				if (isNavigable()) {
					host.sendKey((byte)14);
					return;
				}
				break;
			case 48 :
				if (isNavigable()) {
					sendSelect();
					return;
				}
				break;
			case 49 :
				host.sendKey((byte)102);
				return;
			case 50 :
			case 52 :
			case 54 :
			case 56 :
				if (item.isMovable()
					&& (flags2 == 0)) {
					if (!item.isFixed()) {
						// Non-fixed items scroll only vertically here; 52 and 54 fall through to
						// the end of the switch.
						if ((aCmd != 50)
							&& (aCmd != 56)) {
							break;
						}
						scrollBy(repeatCount,
							aCmd, item);
						releaseLock();
						return;
					}
					scrollBy(repeatCount,
						aCmd, item);
					releaseLock();
					return;
				}
				if ((aCmd != 52)
					&& (aCmd != 54)) {
					snapToItem(item,
						(aCmd == 50) ? -1 : 1,
						repeatCount);
				}
				else {
					scrollBy(repeatCount,
						(aCmd == 52)
							? 1 : 6, item);
				}
				releaseLock();
				return;
			case 51 :
				host.sendKey((byte)21);
				return;
			case 55 :
				if (checkNavigable(true)) {
					host.sendKey((byte)12);
					return;
				}
				break;
			case 57 :
				if (checkNavigable(true)) {
					host.sendKey((byte)11);
					return;
				}
				break;
			default :
				break;
		}
	}

	/** Passes a soft command to the installed handlers or the default processing. */
	private void handleCommand(Brush cmd) {
		if (cmd == null) {
			return;
		}
		Item2 r = resolveItem(getCurrentItem());
		// Page mode and flags3 value 1 send the command straight to default processing.
		if ((activeHandler != null)
			&& (flags3 != 1)
			&& (flags2 != 1)) {
			activeHandler.onAction(cmd);
			return;
		}
		if ((r != null)
			&& r.hasHandler()
			&& (flags3 != 1)
			&& (flags2 != 1)) {
			r.handler.handleAction(cmd);
			return;
		}
		dispatchAction(cmd);
	}

	/** Default processing of a soft command. */
	public final void dispatchAction(Brush cmd) {
		Dialog view = getView();
		// ok, cancel, apply and close end the pending action; every other command is handled
		// first.
		if ((cmd != host.okButton)
			&& (cmd != host.cancelButton)
			&& (cmd != host.applyButton)
			&& (cmd != host.closeButton)) {
			if ((view != null)
				&& (cmd == host.backButton)) {
				view.open(this);
			}
			else if (cmd == host.helpButton) {
				host.sendKey((byte)12);
				setBars(host.backButton, null);
			}
			else if (cmd == host.menuButton) {
				Screen s = host;
				host.getSession().clear();
				s.refresh();
			}
			else if (cmd == host.leftButton) {
				setMode(0);
			}
			else if (cmd == host.rightButton) {
				host.startAction(
					(byte)99,
					(byte)-128,
					resolveItem(getCurrentItem()));
			}
			else if (cmd == host.activateButton) {
				host.startAction(
					(byte)100,
					(byte)-128,
					resolveItem(getCurrentItem()));
				host.showMessage(WebClient.settingsLabels[25]);
				Screen s = host;
				host.getSession().clear();
				s.refresh();
			}
			else if (cmd == host.selectButton) {
				cycleSelection(getCurrentItem(), 1);
			}
			else if (cmd == host.exitButton) {
				host.exitApp();
			}
			else if (cmd == host.exitButton) {
				Screen s = host;
				host.getSession().clear();
				s.refresh();
			}
			else if ((cmd.code != -1)
				&& (cmd.code != -128)) {
				host.sendKey((byte)cmd.code);
			}
			requestRedraw(30);
			return;
		}
		// {ok}, {cancel}, {apply} & {close}.
		if (cmd == host.okButton) {
			flags3 = 2;
			// The saved key pair and state are passed on before being reset below.
			host.invoke(savedKeyA, altKeyCode,
				cachedState);
		}
		else if ((cmd != host.cancelButton)
			&& (cmd != host.closeButton)) {
			if (cmd == host.applyButton) {
				flags3 = 0;
				host.invoke(fallbackMode, fallbackIndex,
					null);
			}
		}
		else {
			flags3 = 0;
		}
		// After ok, cancel, apply or close the page mode and the saved values are always cleared.
		flags2 = 0;
		savedKeyA = -1;
		altKeyCode = -1;
		cachedState = null;
		requestRedraw(30);
	}

	/** Sends key 1 to the screen. */
	public final void sendSelect() {
		host.sendKey((byte)1);
	}

	/** Moves the item's selected child one step forward or backward in the screen's cycle order. */
	private void cycleSelection(Item2 item, int step) {
		Item2 r =
			(item == null)
				? getCurrentItem() : item;
		byte next = 0;
		int len = host.cycleOrder.length;
		int len2 = r.children.size();
		int i = 0;
		while (i < len) {
			if (host.cycleOrder[i] != r.selectedIndex) {
				i++;
				continue;
			}
			// Adding len keeps the index non-negative when stepping back from position 0.
			next = host.cycleOrder[(i + step + len)
				% len];
			// Cycle entries beyond the last child are replaced by the entry (len2 - 1) steps the
			// other way.
			if (next > len2 - 1) {
				next = host.cycleOrder[i - (step * (len2 - 1))];
			}
			break;
		}
		setSelection(r, next);
		requestRedraw(30);
	}

	/** Selects a child of the item and refreshes the hint and the command bars. */
	public final void setSelection(Item2 item, int index) {
		setIndex(item, index);
		showHint(resolveItem(getCurrentItem()));
		refreshBars();
	}

	/** Sets the item's selected child and keeps the visible group of children in step. */
	public final void setIndex(Item2 item, int index) {
		if ((item == null)
			|| (index > item.children.size() - 1)) {
			return;
		}
		item.selectedIndex = (byte)index;
		byte key = item.groupKey;
		// Grouping applies only to focusable items with more than five children.
		if ((key >= 0)
			&& item.isFocusable()
			&& (item.children.size() > 5)) {
			int len = host.cycleOrder.length;
			int i = -1;
			int first = -1;
			for (int j = 0; j < len; j++) {
				if (host.cycleOrder[j] == index) {
					first = j;
				}
				else if (host.cycleOrder[j] == key) {
					i = j;
				}
				if ((i != -1) && (first != -1)) {
					break;
				}
			}
			// When the new index comes before the group start, the group starts at it; when it
			// lies more than four places after, the group start moves so the index is its fifth
			// entry.
			if (first < i) {
				item.groupKey = host.cycleOrder[first];
				return;
			}
			if (first - 4 > i) {
				item.groupKey = host.cycleOrder[first - 4];
			}
		}
	}

	/** Opens the first hint of the item, if it has one. */
	public final void showHint(Item2 item) {
		Item2 r =
			(item == null)
				? resolveItem(getCurrentItem())
				: item;
		if ((r.hints == null) || (r.hints.size() == 0)) {
			return;
		}
		String path = (String)r.hints.elementAt(0);
		// The first hint is opened as a link with the "t:slp:" prefix.
		host.openLink(this, "t:slp:" + path, null, 0, r);
	}

}
