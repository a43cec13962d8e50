package app.ui;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

import lib.Display;

/**
 * Main full-screen view. It holds the open pages, the main menu tree and the soft-key panels, and
 * it rebuilds its start data from the cache tables.
 */
public final class Game extends Slot8 implements CommandListener
{
	public WebClient app = null;
	public Display display = null;
	public Vector pages = new Vector(4);
	public DocumentPainter screen = null;
	public byte activePageIndex = -1;
	private int markedIndex = -1;
	public int scrollX = 0;
	public int scrollY = 0;
	private byte keyState;
	public byte viewMode = 0;
	public static byte clientType;
	public int accessCode;
	public static boolean errorFlag;
	public int[] itemOffsets = null;
	public static int frameCount;
	private boolean busy = false;
	public String gotoUrl = WebClient.defaultUrls[1];
	public MenuPanel commandHandler = null;
	public MenuPanel leftMenu = null;
	public MenuPanel centerPanel = null;
	public MenuPanel lastEntry = null;
	private MenuPanel extraMenu = null;
	private Vector historyList = null;
	public byte[] crypto = null;
	private Vector bookmarkList = null;
	public byte choiceIndex = -1;
	private static boolean cacheLoaded;
	public static ArrayUtil activePage;
	public static Vector visitedPages;
	private static Vector keywordsList;
	private static Vector keywordsData;
	private static Vector searchResults;
	public static String currentUrl;
	public static String currentTitle;
	private String inputText = "";
	public CookieJar cookies = new CookieJar();
	private static long lastUpdate;
	public Stack history = new Stack();
	public static String keywordsList2;
	public static boolean channelEnabled;
	public static long startTime;
	private static long lastRefresh;
	private static boolean refreshPending;
	public Hashtable cacheEntries = null;
	public Hashtable iconData = null;
	public Image[] icons = new Image[3];
	private static Hashtable launchPanels;
	public short flags = 0;
	public static long sessionTime;
	private boolean shown = false;
	private boolean paused = false;
	public static boolean fullScreen;
	Handler primaryItem = new Handler(WebClient.menuLabels[0], (short) -1);
	Handler deleteMenuItem = new Handler(WebClient.menuLabels[1], (short) -1);
	Handler cmdSaveDraft = new Handler(WebClient.menuLabels[8], (short) -1);
	Handler deleteItem = new Handler(WebClient.menuLabels[1], (short) -1);
	Handler discardMenuItem = new Handler(WebClient.menuLabels[2], (short) -1);
	Handler deleteEntryItem = new Handler(WebClient.menuLabels[1], (short) -1);
	Handler optionsItem = new Handler(WebClient.menuLabels[4], (short) 12);
	Handler sendMenuItem = new Handler(WebClient.menuLabels[5], (short) -1);
	Handler painterBackCommand = new Handler(WebClient.menuLabels[5], (short) -1);
	Handler deleteLinkItem = new Handler(WebClient.menuLabels[1], (short) -1);
	Handler deletePageItem = new Handler(WebClient.menuLabels[1], (short) -1);
	Handler sendItem = new Handler(WebClient.menuLabels[5], (short) -1);
	private Command backCommand;
	Handler backItem;
	Handler exitCommand;
	Command okCommand;
	private Command goCommand;
	private Command backCmd;
	private Command okCmn;
	private Command ok2Command;
	private Command okCmn2;
	private Command confirmCommand;
	private Command backCmn2;
	Command cancelCommand;
	Command searchCommand;
	Command okCommand2;
	private Command moreCommand;
	Command dismissCommand;
	private Command aboutCmn2;
	private Command moreCommand2;
	private Command okCmn3;
	private Command defaultsCmn2;
	Command menuPanelCmd;
	public static int[] keyCodes;
	private QueueWorker worker;
	private int keyRepeat;
	public byte inputMode;
	private int charIndex;
	private byte charCycle;
	public static int lineHeight;
	public static int fontHeight;
	private char[] pendingChars;
	private static byte keyLeft;
	private static byte keyRight;
	private static byte keyUp;
	private static byte keyDown;
	private static byte keyFire;
	private static Timer timer;
	private static int[] keyMap;
	private static char[][] keyChars;
	private int repeatCount;
	public static String appVersion;
	public static String appBuild;
	private Vector requestQueue;
	private Vector responseQueue;
	public String pendingSearch;
	public static Label rootLabel;
	private static String homeUrl;
	public static String serverUrl;
	private long lastKeyTime;
	private boolean firstPaint;
	public static long idleTime;
	public static int screenWidth;
	public static int screenHeight;
	public static int contentWidth;
	public static int contentHeight;
	public static int margin;
	public static byte orientation;
	public static int[] colors;
	public static int[] fontSizes;
	public static int[] paddings;
	public static int headerHeight;
	public static int footerHeight;
	public static int scrollBarWidth;
	public static int tabHeight;
	public static int iconSize;
	public static String deviceModel;
	public static String deviceImei;
	public static String countryCode;
	public static String clientId;
	public static String appName;
	public static String language;
	public static byte platformType;
	public static String profile;
	public static short displayFlags;
	public static String platform;
	public static int defaultContentLength;
	public static String quickAccessUrl;
	public static String currentPageDomain;
	public static String resourceUrl;
	public static String identifier;
	public static String category;
	public static String address;
	public static boolean pageHasImages;
	public static byte accessType;
	public static String version;
	private static byte alignment;
	public static String currentPageUrl;
	public static String currentPageText;
	private static String currentPageTitle;

	static {
		Static.regClass(5);
		initStatics();
	}

	public Game(WebClient app) {
		new Handler(WebClient.menuLabels[11], (short) -1);
		// In the lcdui Command constructor, type 2 is BACK, 3 is CANCEL and 4 is OK. The last
		// argument is the priority, and a lower value is placed first.
		backCommand = new Command(WebClient.dialogButtons[0], 4, 1);
		backItem = new Handler(WebClient.menuLabels[1], (short) -1);
		exitCommand = new Handler(WebClient.menuLabels[5], (short) -1);
		okCommand = new Command(WebClient.dialogButtons[0], 4, 1);
		goCommand = new Command(WebClient.dialogButtons[0], 4, 1);
		backCmd = new Command(WebClient.menuLabels[10], 4, 1);
		okCmn = new Command(WebClient.dialogButtons[0], 4, 1);
		ok2Command = new Command(WebClient.dialogButtons[0], 4, 1);
		okCmn2 = new Command(WebClient.dialogButtons[0], 4, 1);
		confirmCommand = new Command(WebClient.dialogButtons[0], 4, 1);
		backCmn2 = new Command(WebClient.dialogButtons[4], 4, 3);
		cancelCommand = new Command(WebClient.commandLabels[35], 4, 3);
		searchCommand = new Command(WebClient.dialogButtons[2], 4, 3);
		okCommand2 = new Command(WebClient.dialogButtons[3], 4, 3);
		moreCommand = new Command(WebClient.dialogButtons[3], 3, 1);
		dismissCommand = new Command(WebClient.dialogButtons[1], 3, 99);
		aboutCmn2 = new Command(WebClient.dialogButtons[1], 4, 99);
		moreCommand2 = new Command(WebClient.menuLabels[5], 4, 1);
		okCmn3 = new Command(WebClient.menuLabels[7], 2, 1);
		defaultsCmn2 = new Command(WebClient.dialogButtons[0], 4, 1);
		menuPanelCmd = new Command(WebClient.dialogButtons[1], 3, 2);
		worker = null;
		keyRepeat = 0;
		inputMode = 0;
		charIndex = 0;
		charCycle = 0;
		pendingChars = new char[3];
		repeatCount = 0;
		requestQueue = new Vector();
		responseQueue = new Vector();
		pendingSearch = null;
		lastKeyTime = 0L;
		firstPaint = true;
		this.app = app;
		this.display = app.display;
	}

	public final void setupScreen() {
		setFullScreenMode(true);
		setCommandListener(this);
		refreshView();
		// Record pointer support and low alpha depth in the display flags
		if (hasPointerEvents()) { displayFlags |= 1; }
		if (display.numAlphaLevels() <= 2) { displayFlags |= 4; }
		// Mode 1 requires both fast mode and pointer support, which is bit 1 set just above.
		if (app.fastMode && Bytes.hasFlag(displayFlags, 1)) { Slot4.mode = 1; }
		clientType = Bytes.detectClient();

		if (Bytes.platformId == 4) { accessCode = 2048; }
		else accessCode = 65000;

		refreshLayout();
		layoutComponents();
		chooseDisplaySizes();
	}

	public final void loadState(boolean b) {
		try {
			// The raw m_ch property is kept in keywordsList2, and channelEnabled is derived from
			// it.
			channelEnabled = Bytes.isEnabled(keywordsList2 = localProp("m_ch"));
			historyList = new Vector();

			commandHandler = new MenuPanel(this);
			String[] commandLabels = WebClient.commandLabels;

			// Items added with code 0 act as submenu parents. Each returned Label must exist
			// before its children are added under it.
			Label loadMenu = commandHandler.addItem(commandLabels[0], (byte) 0, null);
			Label loadLink = commandHandler.addItem(commandLabels[23], (byte) 0, null);
			Label menuL = commandHandler.addItem(commandLabels[1], (byte) 0, null);
			Label library = commandHandler.addItem(commandLabels[2], (byte) 0, null);
			Label searchMenu = commandHandler.addItem(commandLabels[40], (byte) 0, null);
			Label settings = commandHandler.addItem(commandLabels[4], (byte) 0, null);
			Label helpMenu = commandHandler.addItem(commandLabels[12], (byte) 0, null);

			commandHandler.addItem(commandLabels[5], (byte) -127, null);
			commandHandler.addItem(commandLabels[6], (byte) 1, loadMenu);
			commandHandler.addItem(commandLabels[9], (byte) 4, loadMenu);
			commandHandler.addItem(commandLabels[7], (byte) 2, loadMenu);
			commandHandler.addItem(commandLabels[10], (byte) 5, loadMenu);
			commandHandler.addItem(commandLabels[59], (byte) 8, loadMenu);

			commandHandler.addItem(commandLabels[31], (byte) 13, menuL);
			commandHandler.addItem(commandLabels[21], (byte) 11, menuL);
			commandHandler.addItem(commandLabels[22], (byte) 12, menuL);
			commandHandler.addItem(commandLabels[32], (byte) 14, menuL);
			commandHandler.addItem(commandLabels[60], (byte) 102, menuL);

			commandHandler.addItem(commandLabels[26], (byte) 23, loadLink);
			commandHandler.addItem(commandLabels[28] + commandLabels[30], (byte) 28, loadLink);
			commandHandler.addItem(commandLabels[24], (byte) 21, loadLink);
			commandHandler.addItem(commandLabels[25], (byte) 22, loadLink);
			commandHandler.addItem(commandLabels[27], (byte) 24, loadLink);
			commandHandler.addItem(commandLabels[56], (byte) 25, loadLink);

			commandHandler.addItem(commandLabels[35], (byte) 30, library);
			Label layout = commandHandler.addItem(commandLabels[3], (byte) 0, library);
			commandHandler.addItem(commandLabels[45], (byte) 34, library);
			commandHandler.addItem(WebClient.infoMessages[35], (byte) 38, library);
			commandHandler.addItem(commandLabels[46], (byte) 35, library);
			commandHandler.addItem(WebClient.infoMessages[42], (byte) 33, library);
			commandHandler.addItem(commandLabels[72], (byte) 63, library);

			commandHandler.addItem(commandLabels[33], (byte) 41, layout);
			commandHandler.addItem(commandLabels[50], (byte) 81, layout);

			if (isAccessAllowed()) {
				commandHandler.addItem(commandLabels[41], (byte) 45, searchMenu);
				commandHandler.addItem(commandLabels[39], (byte) 44, searchMenu);
			}
			commandHandler.addItem(commandLabels[16], (byte) 47, searchMenu);
			commandHandler.addItem(commandLabels[47], (byte) 36, searchMenu);
			// The access check is repeated rather than grouped so that item 61 keeps its place
			// between 36 and 48.
			if (isAccessAllowed()) {
				commandHandler.addItem(commandLabels[57], (byte) 61, searchMenu);
			}
			commandHandler.addItem(commandLabels[49], (byte) 48, searchMenu);

			commandHandler.addItem(commandLabels[17], (byte) -100, settings);
			commandHandler.addItem(commandLabels[66], (byte) -104, settings);
			Label labelMenu = commandHandler.addItem(commandLabels[51], (byte) 0, settings);
			commandHandler.addItem(WebClient.settingLabels[2], (byte) 68, labelMenu);
			commandHandler.addItem(WebClient.settingLabels[1], (byte) 67, labelMenu);
			Label optionsMenu = commandHandler.addItem(commandLabels[68], (byte) 0, settings);
			commandHandler.addItem(commandLabels[69], (byte) 72, optionsMenu);
			commandHandler.addItem(commandLabels[70], (byte) 73, optionsMenu);
			Label advancedMenu = commandHandler.addItem(commandLabels[61], (byte) 0, settings);
			commandHandler.addItem(commandLabels[62], (byte) 56, advancedMenu);
			commandHandler.addItem(commandLabels[63], (byte) 57, advancedMenu);
			commandHandler.addItem(commandLabels[64], (byte) 58, advancedMenu);
			commandHandler.addItem(commandLabels[44], (byte) 52, settings);
			if (isSupportedState()) {
				commandHandler.addItem(commandLabels[53], (byte) 37, settings);
			}
			if (Bytes.platformId == 3 && Bytes.applicationAccessType != 1) {
				commandHandler.addItem(commandLabels[55], (byte) 55, settings);
			}

			commandHandler.addItem(WebClient.helpLabels[0], (byte) 54, helpMenu);
			commandHandler.addItem(commandLabels[54], (byte) 39, helpMenu);
			commandHandler.addItem(commandLabels[71], (byte) 7, helpMenu);
			commandHandler.addItem(commandLabels[65], (byte) 69, helpMenu);

			// Soft key panels built from the command codes above
			leftMenu = new MenuPanel(6, 1, this);
			addCommands(leftMenu, new int[]{23, 24, 30, 13, 33, 63});

			centerPanel = new MenuPanel(8, 1, this);
			addCommands(centerPanel, new int[]{28, 24, 30, 22, 47, 13, 33, 5, 63});

			lastEntry = new MenuPanel(8, 1, this);
			addCommands(lastEntry, new int[]{28, 24, 36, 61, 13, 33, 63});
			dispatch(3);

			// activePage is static, so this waiting placeholder is built only once, when no page
			// exists yet.
			if (activePage == null) {
				ArrayUtil page = new ArrayUtil();
				activePage = page;
				page.setType(1);
				page.setUrl("ext:waiting");
				page.kind = 4;
				try {
					PageBuilder builder;
					(builder = PageBuilder.create(page)).setSize(512, 0);
					builder.begin();
					builder.addText(WebClient.statusMessages[13]);
					builder.end();
					builder.finish();
					if (page != null) {
						page.flags |= 1;
						page.commit();
					}
				} catch (Exception e) {}
			}
			Bytes.init();
			openDefaultPage();
			refreshView();
			// && binds tighter than ||, so a full reload runs when b is false and the cache holds
			// at least two entries, or when there is no app, or when the screen has no active
			// index. A null cacheEntries throws here and ends setup through the catch below.
			if (!b && cacheEntries.size() >= 2 || app == null || app.screen.activeIndex == -1) {
				reloadData(false);
				dispatch(99);
			} else {
				// The entry's value at index 1 is zeroed before reloadStale runs, so the stale
				// check sees 0 for it.
				if (cacheEntries != null && cacheEntries.containsKey("default_us")) {
					((Label) cacheEntries.get("default_us")).values[1] = new Long(0L);
				}
				reloadStale(true, true);
			}
		} catch (Throwable e) {
			return;
		} finally {
			finishInit();
		}
	}

	// Reads a property from the application descriptor, falling back to the bundled "data" resource
	private final String localProp(String key) {
		String val = app.getAppProperty(key);
		// A key or value longer than 512 bytes overflows this buffer. The exception is swallowed
		// and null is returned.
		byte[] data = new byte[512];
		int nread = 0;
		int valIndex = 0;
		if (val == null) {
			InputStream is = null;
			try {
				is = getClass().getResourceAsStream("data");
				// Lines in the resource take the form key:value. A value counts only when its line
				// ends with CR. A line ending in a bare LF, or a line whose key does not match,
				// clears the buffer and the value flag.
				lines: while (is != null) {
					byte rc;
					switch (rc = (byte) is.read()) {
						case 10:
							break;
						case 13:
							if (valIndex != 0) {
								val = new String(data, 0, nread, "UTF-8");
								break lines;
							}
							break;
						// A colon clears the buffer only when the bytes before it equal the key.
						// Otherwise the colon is dropped and the bytes keep collecting.
						case 58:
							if (key.equals(new String(data, 0, nread, "UTF-8"))) {
								nread = 0;
								valIndex = 1;
							}
							continue;
						default:
							data[nread++] = rc;
							continue;
					}
					nread = 0;
					valIndex = 0;
				}
			} catch (Exception e) {}

			if (is != null) {
				try { is.close(); } catch (Exception e) {}
			}
		}
		return val;
	}

	protected final void showNotify() {
		try {
			// Only the first show restores an unloaded painter. Later shows just reset the input
			// mode and redraw.
			if (!shown) {
				shown = true;
				DocumentPainter painter;
				if ((painter = currentPainter()) != null && !painter.isLoaded()) {
					ArrayUtil page;
					// A negative lastTab means no tab was recorded, so the page opens at tab 0.
					byte tab = (page = painter.getPage()).lastTab >= 0 ? page.lastTab : (byte) 0;
					painter.show(painter.getPage(), tab);
				}
			}
			inputMode = 0;
			refreshView();
			return;
		} catch (Throwable e) {
			return;
		}
	}

	public final void sizeChanged(int w, int h) {
		// Repeated or non-positive sizes are ignored, so a spurious event does not trigger a
		// relayout.
		if (w == screenWidth && h == screenHeight || w <= 0 || h <= 0) return;
		// The cached line count is cleared before the relayout so it is not reused at the new
		// size.
		Layout.cachedLines = 0;

		layoutComponents();
		chooseDisplaySizes();
		updateLayout();
	}

	public final void dispatch(int code) {
		// This is a no-op until the app and its screen exist, which allows it during early setup.
		if (this.app != null && this.app.screen != null) this.app.screen.dispatch(code);
	}

	public final Image getCurrentImage() {
		Object[] item = getCurrentItem();
		return item == null ? null : (item[2] != null ? (Image) item[2] : null);
	}

	private final Object[] getCurrentItem() {
		Vector list = bookmarkList;

		if (list != null && list.size() > 0) {
			byte idx = choiceIndex;
			// -1 selects the first entry. Any other index wraps modulo the list size, so 5 in a
			// list of 3 gives entry 2.
			return (Object[]) list.elementAt(idx == -1 ? 0 : idx % list.size());
		}
		return null;
	}

	public final boolean loadCache(boolean b) {
		// The tables are created lazily. With b false nothing is loaded and the result is always
		// true.
		if (historyList == null) { historyList = new Vector(); }

		if (cacheEntries == null) { cacheEntries = new Hashtable(64); }

		if (b) {
			Hashtable cacheTable = cacheEntries;

			if (cacheTable != null) {
				Slot4.load(cacheTable);
				// The result reports whether the load produced any entries.
				return cacheTable.size() > 0;
			}

			return false;
		}

		return true;
	}

	/**
	 * This is synchronized so that two reloads cannot fill iconData and the cache-derived lists at
	 * the same time.
	 */
	public final synchronized void reloadData(boolean b) {
		boolean flag = true;
		try {
			Label request = null;
			try {
				if (iconData == null) {
					iconData = new Hashtable();
				}
				request = buildAuthRequest();
				Vector v = PacketCodec.extract(cacheEntries, "sl_sidebar_custom", request, null);
				// Clearing request here means the finally block frees only the first extracted
				// entry, once one is taken. If extract throws, the auth request itself is freed.
				request = null;

				if (v != null && v.size() > 0) {
					// Each entry holds the icon key at index 1 and the image bytes at index 2
					Label sidebarIcons = PacketCodec.child(request = (Label) v.elementAt(0), 0);

					do {
						// A bad entry only skips its own icon, so the remaining icons still load.
						try {
							Label tmpKey = PacketCodec.child(sidebarIcons, 1);
							Label tmp = PacketCodec.child(sidebarIcons, 2);
							String key = (String) tmpKey.value;
							byte[] imgData = (byte[]) tmp.value;
							Image xtract = Image.createImage(imgData, 0, imgData.length);
							iconData.put(key, xtract);
						} catch (Exception e) {}
						sidebarIcons = sidebarIcons.next;
					} while (sidebarIcons != null);

					v.removeAllElements();
				}
			} catch (Throwable e) {
			} finally {
				Bytes.free(request);
			}
			flag = buildStartPage(cacheEntries);

			loadSearchList(cacheEntries);
			loadDialogs(cacheEntries);
		} catch (Exception e) {
			// Returning from here still runs the finally block, so clearing the entries and
			// dispatch(99) always happen.
			return;
		} finally {
			// flag stays true when an exception ends the try above early. In that case
			// resetAndApply still runs for b, and isNetworkReady2 is skipped.
			if (b && flag) {
				flag = resetAndApply(cacheEntries);
			}
			if (!flag) {
				isNetworkReady2();
			}
			// Every cached label is reset after each reload, on both the success path and the
			// failure path.
			clearEntries();

			dispatch(99);

			if (launchPanels != null && launchPanels.containsKey("lp_navi")) {
				launchPanels.remove("ext:lp:lp_navi");
			}
		}
	}

	private final void clearEntries() {
		if (cacheEntries == null) { return; }
		Enumeration list = cacheEntries.elements();
		while (list.hasMoreElements()) {
			Bytes.reset((Label) list.nextElement());
		}
	}

	private void loadDialogs(Hashtable cacheHashTable) {
		if (cacheHashTable != null && !cacheHashTable.isEmpty()) {
			Label myAppPortlet = buildDialogRequest();
			Vector cacheData;

			if ((cacheData = PacketCodec.extract(cacheHashTable, "lp_dialog", myAppPortlet, null)) != null && !cacheData.isEmpty()) {
				int length = cacheData.size();

				// Each dialog packet opens as its own page in tab 1, with a 50 ms pause before
				// each one.
				for (int index = 0; index < length; index++) {
					Label packet = (Label) cacheData.elementAt(index);
					Bytes.sleep(50L);

					ArrayUtil page = new ArrayUtil();
					page.url = "ext:lp:lp_dialog";

					dispatchPacket(page, packet);
					openPage(page, (byte) 1);
				}
				// One popup covers all dialogs opened in this pass.
				if (length > 0) showPopup(WebClient.hotkeyLabels[5]);

				Bytes.free(myAppPortlet);
				return;
			}
		}
	}

	private final void loadSearchList(Hashtable cacheHashTable) {
		if (cacheHashTable != null && !cacheHashTable.isEmpty()) {
			Label searchcoll = buildAuthRequest();
			Vector searchPageLabel;

			if ((searchPageLabel = PacketCodec.extract(cacheHashTable, "sl_start_search", searchcoll, null)) != null && !searchPageLabel.isEmpty()) {
				Label keywordCollection;

				if ((keywordCollection = (Label) searchPageLabel.elementAt(0)) != null) {
					// The list is reused and emptied on each load. The icon lookup therefore sees
					// only the latest entries.
					if (bookmarkList != null) {
						bookmarkList.removeAllElements();
					} else {
						bookmarkList = new Vector();
					}

					// Each entry holds a name, a display text and the icon bytes
					Label iconLabel = PacketCodec.child(keywordCollection, 0);

					do {
						try {
							Label searchIcon = PacketCodec.child(iconLabel, 0);
							Label searchText = PacketCodec.child(iconLabel, 1);
							Label searchImage = PacketCodec.child(iconLabel, 2);

							String iconUrl = (String) searchIcon.value;
							String display = (String) searchText.value;
							byte[] bytes = (byte[]) searchImage.value;

							Image icon = Image.createImage(bytes, 0, bytes.length);
							// The layout is {name, text, Image}. getCurrentImage reads index 2, so
							// keep that order.
							Object[] bookmark = {iconUrl, display, icon};
							bookmarkList.addElement(bookmark);
						} catch (Exception e) {}
						iconLabel = iconLabel.next;
					} while (iconLabel != null);
				}
				Bytes.free(keywordCollection);
				return;
			}
		}
	}

	public final DocumentPainter openPage(ArrayUtil page, byte tab) {
		return navigate((byte) 2, page, null, (byte) -1, tab);
	}

	public final boolean refreshStale() {
		// Both arguments are false, unlike the startup call in loadState, which passes true for
		// both.
		return reloadStale(false, false);
	}
}
