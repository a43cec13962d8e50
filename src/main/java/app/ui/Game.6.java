package app.ui;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

import lib.Display;

public final class Game extends BrowserBase implements CommandListener {

	public MenuPanel commandHandler = null;
	public MenuPanel centerPanel = null;

	private Vector historyList = null;

	public static ArrayUtil activePage;
	public static String currentTitle;

	public static int loadCount;
	public static int smsCount;

	public final void navigate(DocumentPainter target, String url, ArrayUtil item, int mode, Object data, int flags, int anchor) {
		FetchTask spawned = null;

		this.ensureMemory(100 * 1024);

		boolean newWindow = false;
		boolean skipExt = false;
		boolean newTab = false;

		boolean postMode = false;

		if (mode == -1) {
			newWindow = true;
			mode = 0;
		}
		if (mode == -2) {
			skipExt = true;
			mode = 0;
		}
		if (mode == 3) {
			newTab = true;
			mode = 1;
		}

		if (!TextUtil.isAllowed(url)) return;
		if (this.handleTelUrl(url)) return;
		if (this.handleSmsUrl(url)) return;

		if (url != null && url.startsWith("ext:") && !skipExt) {
			this.handleExtCommand(url, null, target, data);
			return;
		}

		DocumentPainter painter = target != null ? target : this.getActivePage();
		if (painter == this.currentPage || painter.isPending()) {
			painter = (DocumentPainter) this.pages.elementAt(0);
		}
		if (painter == null) return;

		if (url != null && data instanceof String && Bytes.isNonEmpty((String) data)) {
			postMode = true;
		}

		if (!postMode && !newWindow && (mode != 1 || painter.getSelectedItem().kind != 0)
				&& this.isSameDocLink(url, target)) {
			return;
		}

		ArrayUtil current;
		if (data != null && data instanceof ArrayUtil) {
			current = (ArrayUtil) data;
		} else {
			current = painter.getSelectedItem();
		}

		String prevUrl = current.url;
		painter.setMode(0);

		ArrayUtil pageItem = new ArrayUtil();
		if (flags == 2) {
			pageItem.flags |= 1;
		}

		if (mode == 2 || mode == 4) {
			mode = 0;
		}

		byte fetchMode = (byte) mode;

		// classify target page
		if (newWindow && url != null) {
			String[] sp = TextUtil.splitUrl(url.toLowerCase());
			boolean isWap = false;
			if (sp[0].startsWith("wap.") || sp[0].startsWith("m.") || sp[0].startsWith("3g.")
					|| sp[1] != null && (sp[1].endsWith(".wml") || sp[1].endsWith(".xhtml"))) {
				isWap = true;
			}
			if (isWap) {
				fetchMode = 1;
				pageItem.asPage = 1;
			}
		}
		if (fetchMode == 1) {
			fetchMode = 1;
			pageItem.asPage = 1;
		}

		if (flags == 2) {
			target.registerItem(pageItem, current.url + '#' + anchor);
		}
		if (flags != 2 && fetchMode == 1) {
			if (handleAnchorLink(url, current.url, current.selected, painter)) {
				return;
			}
		}
		if (!Settings.autoSwitch && fetchMode == 1 && !newTab) {
			fetchMode = 0;
			pageItem.asPage = 0;
		}
		if (fetchMode == 0) {
			if (FetchTask.lookup(url, 1) != null) {
				fetchMode = 1;
				pageItem.asPage = 1;
			}
		}
		if (url != null && url.startsWith("t:") && url.startsWith("t:slp:")) {
			if (data instanceof ArrayUtil && data != current) {
				current = (ArrayUtil) data;
			}
		}

		if (url != null && url.startsWith("u:")) {
			String[] targetParts = new String[3];
			targetParts[0] = prevUrl;
			targetParts[1] = "";
			targetParts[2] = "";
			String[] keys = null;
			String[] vals = null;
			if (url.equals("u:bsc")) {
				keys = new String[] { "command" };
				vals = new String[] { "favo" };
			} else if (url.equals("u:bsd")) {
				keys = new String[] { "command" };
				vals = new String[] { "downloadFavo" };
			} else if (url.equals("u:bsu")) {
				String[] list = Favorites.getFavorites();
				keys = new String[list.length + 2];
				vals = new String[list.length + 2];
				keys[0] = "command"; vals[0] = "uploadFavo";
				keys[1] = "protocol"; vals[1] = "20091212";
				keys[2] = "favoData"; vals[2] = list[0];
				for (int i = 3; i <= list.length + 1; i++) {
					keys[i] = "favoData" + (i - 1);
					vals[i] = list[i - 2];
				}
			} else if (url.equals("u:cc")) {
				keys = new String[] { "command" };
				vals = new String[] { "delck" };
			} else if (url.equals("u:zi") || url.equals("u:sf") || url.equals("u:udw")) {
				if (url.equals("u:zi")) {
					pageItem.flags |= 8;
				}
				String[][] pair = (String[][]) data;
				keys = pair[0];
				vals = pair[1];
			}
			spawned = new FetchTask(this, painter, pageItem, null, keys, vals,
					targetParts, fetchMode, current);

		} else if (url != null && item == null) {
			// direct URL
			String[] targetParts = new String[3];
			targetParts[0] = (current != null && current.asPage == 1 && current.kind == 0) ? "" : prevUrl;
			targetParts[1] = ""; targetParts[2] = "";
			String[][] cookies = new String[2][];
			if (mode == 0 && current != null) {
				Bytes.fillSlots(cookies, current);
			}
			if (current != null && Bytes.isFlagged(current.kind)
					&& url.indexOf('$') != -1) {
				url = TextUtil.expand(url, Bytes.buildArgs(current, null, -2));
			}
			spawned = new FetchTask(this, painter, pageItem,
					url,
					(byte) 0, null, null, cookies[0], cookies[1], targetParts, fetchMode, current, flags);

			if (data instanceof String && Bytes.isNonEmpty((String) data)) {
				spawned.postData = (String) data;
			}

		} else if (item != null) {
			// form submit / in-page link
			short sel = item.selected;
			boolean postLink = Bytes.isPostMethod(item.types[sel], item.values[sel]);
			int rowIdx = item.indexOfRow(sel);
			Row row = (rowIdx != -1) ? (Row) item.rows.elementAt(rowIdx) : null;
			String action = null;
			try {
				String enctype = null;
				String acceptCharset = null;
				byte inputKind = 0;
				if (row != null) {
					byte[] actPart = (byte[]) row.parts.elementAt(0);
					byte[] encPart = (byte[]) row.parts.elementAt(1);
					byte[] chrPart = (byte[]) row.parts.elementAt(2);
					action = Bytes.decodeBytes(actPart);
					enctype = Bytes.decodeBytes(encPart);
					acceptCharset = Bytes.decodeBytes(chrPart);
					inputKind = row.flags[2];
				}
				if (action != null && action.startsWith("ext:")) {
					this.handleExtCommand(action, item, null, data);
					return;
				}
				byte linkMode = (row != null) ? row.flags[0] : (byte) 0;
				if (Bytes.isNonEmpty(action)
						&& (Bytes.isFlagged(current.kind) || mode == 1 || postLink)
						&& action.indexOf('$') != -1) {
					String expanded = TextUtil.expand(action,
							Bytes.buildArgs(current, row.keys, -2));
					if (expanded != null) {
						action = expanded;
					}
				}
				String[] urlInfo = new String[3];
				if (current != null && current.asPage == 1 && current.kind == 0 && inputKind != 1) {
					urlInfo[0] = "";
				} else {
					urlInfo[0] = item.url;
				}
				urlInfo[1] = enctype;
				urlInfo[2] = acceptCharset;
				String[][] gKeys = new String[2][];
				String[][] gVals = new String[2][];
				FormSession gdata = new FormSession(this, item);
				if (mode == 0) {
					Bytes.fillForm(gKeys, item);
					Bytes.fillSlots(gVals, item);
					if (Bytes.isFlagged(item.kind) || postLink) {
						Bytes.fillQuery(gKeys, item);
					}
				} else if (mode == 1) {
					if (item.kind == 1024 || item.kind == 29914
							|| "multipart/form-data".equals(enctype)) {
						Bytes.fillPost(gKeys, item);
					} else {
						if (action != null && action.indexOf('#') != -1 && row != null) {
							if (pageItem.pendingArgs != null) {
								pageItem.pendingArgs.clear();
								pageItem.pendingArgs = null;
							}
							pageItem.pendingArgs = Bytes.collectArgs(item, row.keys, rowIdx);
						}
						Bytes.fillGet(gKeys, item);
					}
				}
				spawned = new FetchTask(this, painter, pageItem, action, linkMode,
						gKeys[0], gKeys[1], gVals[0], gVals[1], urlInfo, fetchMode, current, flags);
				if (gdata.isValid()) {
					spawned.session = gdata;
				}
			} catch (Exception e) {
			}
		}

		if (spawned == null) return;
		painter.setPendingTask(spawned);
		spawned.start();
	}

	public final boolean handleTelUrl(String url) {
		boolean handled = false;
		if (url != null) {
			int mode = 0;
			if (url.startsWith("tel:")) mode = 1;
			else if (url.startsWith("ext:tel/")) mode = 2;
			else if (url.startsWith("wtai://wp/mc;")) mode = 3;
			else return false;

			String number = null;
			switch (mode) {
			case 1:
				number = url.substring(4);
				break;
			case 2:
				number = url.substring(8);
				break;
			default:
				number = url.substring(13);
				break;
			}
			if (number != null) {
				loadCount++;
				this.showPhoneNumberBox(number);
				handled = true;
			}
		}
		return handled;
	}

	public static void resetCounters() {
		smsCount = 0;
		loadCount = 0;
	}

	private boolean handleSmsUrl(String url) {
		if (Bytes.isEmpty(url)) return false;
		if (!url.startsWith("sms:") && !url.startsWith("smsto:")) return false;

		boolean handled = false;
		if (Bytes.isNonEmpty(url)) {
			String number = "";
			String msg = "";
			int start = url.indexOf(':');
			int end = url.indexOf(',');
			if (end == -1) end = url.indexOf((char) 0xFF0C);
			int qmPos = url.indexOf('?');
			if (qmPos == -1) qmPos = url.indexOf((char) 0xFF1F);

			if (start != -1) {
				if (end != -1) {
					if (end - 1 > start) {
						number = url.substring(start + 1, end);
					}
				} else if (qmPos != -1 && start < qmPos) {
					number = url.substring(start + 1, qmPos);
				} else {
					if (url.indexOf("body=") == -1) {
						number = url.substring(start + 1);
					}
				}
			}

			int bodyIdx = url.indexOf("body=");
			if (bodyIdx != -1) {
				msg = url.substring(bodyIdx + 5);
			}
			if (Bytes.isNonEmpty(msg)) {
				try {
					msg = TextUtil.decode(msg, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
			}
			smsCount++;
			this.openSmsPage(Bytes.normalize(number), msg);
			handled = true;
		}
		return handled;
	}

	private final boolean handleAnchorLink(String selectedUrl, String url,
			int prevLinkType, DocumentPainter painter) {
		boolean handled = false;
		if (Settings.limit == 0) return false;

		String key = url + '#' + prevLinkType;
		try {
			ArrayUtil item = painter.takeItem(key, selectedUrl);
			if (item != null) {
				handled = true;
				item.flags = (byte) Bytes.setFlag(item.flags, 1);
				painter.addItem(item);
				FetchTask cur;
				if (item.slot == 0 && !painter.isInteractive()
						&& (cur = painter.cursor) != null
						&& item.equals(cur.item)) {
					try {
						painter.cursor.step(1);
						painter.cursor.step(2);
					} catch (Exception e) {
					}
				}
				painter.refreshBars();
				painter.requestRepaint();
				this.showPage(item, (String) null);
			}
			if (item != null && item.pendingKey != -1) {
				this.openPageItem(item.pendingKey, painter, item);
			}
		} catch (Exception e) {
		} catch (Throwable e) {
		}
		return handled;
	}

	public final void openPageItem(int linkIndex, DocumentPainter painter, ArrayUtil page) {
		if (Settings.limit == 0) return;
		if (!Bytes.hasFlag(page.flags, 1)) {
			if (page.types[linkIndex] == 4) {
				this.navigate(painter, (String) DocumentPainter.readRecordFields(page, linkIndex)[0], null, 1, null, 2, linkIndex);
			} else {
				page.selected = (short) linkIndex;
				this.navigate(painter, null, page, 1, null, 2, linkIndex);
			}
		}
		page.pendingKey = linkIndex;
	}

	public final boolean isSameDocLink(String url, DocumentPainter painter) {
		boolean matches = false;
		int hashIdx;
		if (url != null && painter != null && (hashIdx = url.lastIndexOf('#')) != -1) {
			String anchor = url.substring(hashIdx + 1, url.length());
			String prefix = url.substring(0, hashIdx);
			if (anchor == null || anchor.length() == 0) {
				return true;
			}
			ArrayUtil item = painter.getSelectedItem();
			String basePart;
			int curIdx;
			if (item.url != null && (curIdx = item.url.lastIndexOf('#')) != -1) {
				basePart = item.url.substring(0, curIdx);
			} else {
				basePart = item.url;
			}
			if (prefix.length() == 0 || prefix.equals(basePart)) {
				if (matches = item.anchors.containsKey(anchor)) {
					Object val = item.anchors.get(anchor);
					int targetY = 0;
					int targetX = 0;
					if (val instanceof Integer) {
						int idx = ((Integer) val).intValue();
						targetY = item.offsetY[idx];
					} else if (val instanceof int[]) {
						int[] pos = (int[]) val;
						targetX = item.offsetX[pos[0]] + pos[1];
						targetY = item.offsetY[pos[0]] + pos[2];
					}
					painter.setOffset(item, targetX, targetY);
					this.dismiss();
				}
				matches = matches || (prefix.length() == 0);
			}
			if (prefix.startsWith("ext:lp:")) {
				matches = true;
			}
		}
		return matches;
	}

	private final void handleExtCommand(String url, ArrayUtil menu, DocumentPainter painter, Object context) {
		if ("ext:bmk".equals(url)) {
			this.handleAction((byte) 4);
		} else if ("ext:sms".equals(url)) {
			this.dispatchAction((byte) 43, (byte) -1, menu);
		} else if ("ext:startpage".equals(url)) {
			DocumentPainter page = this.getCurrentPage();
			if (page != this.currentPage && !page.isPending()) {
				page.addItem(this.buildStartupScreen());
				page.refreshBars();
				this.dismiss();
			}
		} else if ("ext:back".equals(url)) {
			this.handleAction((byte) 12);
		} else if ("u:bsd".equals(url)) {
			this.openUrlIn(painter, "u:bsd", null, 0, context);
		} else if ("ext:upload_favo".equals(url)) {
			this.openUrlIn(painter, "u:bsu", null, 0, context);
		} else if ("ext:dwsave".equals(url)) {
			this.dispatchAction((byte) 103, (byte) -1, menu);
		} else if ("ext:ds".equals(url)) {
			this.dispatchAction((byte) 105, (byte) -1, menu);
		} else if (url.startsWith("ext:dwbywap:")) {
			String link = url.substring(url.indexOf("||") + "||".length());
			String one = Bytes.splitOn(link, "||")[0];
			this.dispatchAction(painter, new String[] { one }, (byte) 1);
		} else if (url.startsWith("ext:dwbyucweb:")) {
			ArrayUtil page = this.getCurrentPage().getSelectedItem();
			String[] row = (String[]) page.rows.elementAt(0);
			this.dispatchAction(painter, row, (byte) 0);
		} else if (url.startsWith("ext:uc_dw:")) {
			DocumentPainter ucPage = this.getCurrentPage();
			if (!Bytes.isEmpty(url)) {
				String linkUrl = null;
				try {
					linkUrl = url.substring("ext:uc_dw:".length());
				} catch (Exception e) {
				}
				if (!Bytes.isEmpty(linkUrl)) {
					String[] newArgs = new String[6];
					String[] args = Bytes.split(linkUrl, "|", true);
					if (!Bytes.isEmpty(args[0])) {
						int argCount = args.length;
						for (int i = 0; 4 >= argCount && i < argCount || 4 < argCount && i < 4; i++) {
							newArgs[i] = args[i];
						}
						String tmp = newArgs[3];
						newArgs[3] = newArgs[1];
						newArgs[1] = tmp;
						this.showLinkOptions(ucPage, newArgs);
					}
				}
			}
		} else if (url.equals("ext:refresh")) {
			this.reloadPage();
		} else if (url.equals("ext:close_window")) {
			this.removeCurrentPage();
			this.dismiss();
		} else if (url != null) {
			if (url.startsWith("ext:a:")) {
				url = url.substring("ext:a:".length(), url.length());
				this.openUrlIn(painter, url, null, 1, context);
			} else if (url.startsWith("ext:e:")) {
				url = url.substring("ext:e:".length(), url.length());
				this.openUrlIn(painter, url, null, 0, context);
			} else if (url.startsWith("ext:as:") || url.startsWith("ext:es:")) {
				int mode = url.startsWith("ext:as:") ? 1 : 0;
				int beginIndex = mode == 1 ? "ext:as:".length() : "ext:es:".length();
				int cIdx = url.indexOf(':', beginIndex);
				String key = url.substring(beginIndex, cIdx);
				String value = url.substring(cIdx + 1, url.length());
				FetchTask.register(key, 1);
				this.openUrlIn(painter, value, null, mode, context);
			} else if (url.startsWith("ext:asb:")) {
				int offset = "ext:asb:".length();
				this.openUrlIn(painter, "t:asb:" + url.substring(offset, url.length()), null, 1, context);
			} else if (url.startsWith("ext:lp:")) {
				String path = url.substring("ext:lp:".length(), url.length());
				int cIdx = path.indexOf('#');
				String key;
				if (cIdx == -1) {
					key = path;
				} else {
					key = path.substring(0, cIdx);
				}
				ArrayUtil page = null;
				DocumentPainter targetPainter = painter != null ? painter : this.getActivePage();
				if (key == null || !("ext:lp:" + key).equals(targetPainter.getSelectedItem().url) || cIdx <= 0) {
					if ((page = this.findLoadedPage(key)) == null) {
						page = this.fetchPage(key);
					}
				}
				if (page != null) {
					targetPainter.addItem(page);
				}
				if (cIdx > 0) {
					this.openUrlIn(targetPainter, url, null, -2, context);
				}
				targetPainter.refreshBars();
				targetPainter.showHint(page);
				this.dismiss();
			} else if (url.startsWith("ext:cp:")) {
				url = url.substring("ext:cp:".length(), url.length());
				this.withFileName(url, this);
			} else if (url.startsWith("ext:sms")) {
				String clipData = url.substring(8);
				String[] urlInfo = new String[2];
				String[] argArray = Bytes.splitAll(clipData, "|");
				urlInfo[1] = argArray.length > 0 && argArray[0] != null ? argArray[0] : "";
				urlInfo[0] = argArray.length > 1 && argArray[1] != null ? argArray[1] : "";
				this.dispatchAction((byte) 41, (byte) -128, urlInfo);
			} else if (url.startsWith("ext:wo:")) {
				String arg = url.substring(7);
				this.createPage((byte) 0, activePage, arg, (byte) -1, (byte) 0);
				this.dismiss();
			} else if (url.startsWith("ext:check_network")) {
				this.handleAction((byte) 39);
			}
		}
	}

	private ArrayUtil findLoadedPage(String key) {
		ArrayUtil page = null;
		if (Bytes.isEmpty(key)) return null;
		String prefix = "ext:lp:";
		for (int i = 0, j = (historyList == null ? 0 : historyList.size()); i < j; i++) {
			String hk = (String) ((Object[]) historyList.elementAt(i))[0];
			if (hk.startsWith(prefix) && key.equals(hk.substring(prefix.length(), hk.length()))) {
				page = this.buildStartupScreen();
				this.getActivePage().setSelection(page, i);
				break;
			}
		}
		return page;
	}

	public final void openAboutPage(int type) {
		try {
			ArrayUtil item = new ArrayUtil();
			PageBuilder json = PageBuilder.begin(item);
			json.setSize(512, 0);
			json.clear();
			json.setAlign(16);
			json.setColor(0xD60F0F);
			json.newLine();
			json.addText(WebClient.configLabels[16]);
			json.newLine();
			json.startBlock();
			json.endBlock();
			if (type == 0) {
				json.addText(WebClient.infoMessages[8]);
				json.newLine();
			}
			json.addLink(WebClient.configLabels[17], "ext:startpage");
			json.newLine();
			json.endLink();
			json.finish();
			this.getCurrentPage().addItem(item);
			this.dismiss();
		} catch (Exception e) {
		}
	}

	private final void openAboutPageUrl() {
		String url = "ext:lp:lp_about";
		this.openUrlTo(url, null, 0);
	}

	public static boolean busy;

	public Display display;
	public WebClient webClient;
	public Vector pages;
	public DocumentPainter currentPage;
	public byte pageState;
	public int counter;
	public byte viewMode;

	public CookieJar cache;
	public Stack navStack;

	private Command backCmd2, exitCommand2;
	private String pendingUrl2;
	private static long lastTime;
	private int caretPos;

	{
		this.webClient = null;
		this.display = null;
		this.pages = new Vector(4);
		this.currentPage = null;
		this.pageState = (byte) -1;
		this.counter = 0;
		this.viewMode = (byte) 0;
		this.commandHandler = null;
		this.centerPanel = null;
		this.historyList = null;
		this.pendingUrl2 = "";
		this.cache = new CookieJar();
		this.navStack = new Stack();
	}

	Handler aboutItem2 = new Handler(WebClient.menuLabels[1], (short) -1);
}
