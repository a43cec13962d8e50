package app.ui;

import com.nokia.mid.ui.DeviceControl;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import lib.Display;
import lib.Form;
import lib.List;
import lib.TextBox;

/**
 * Main full-screen view. It holds the open pages, the main menu tree and the soft-key panels, and
 * it rebuilds its start data from the cache tables.
 */
public final class Game extends BrowserCanvas implements CommandListener
{
	public WebClient app = null;
	public Display display = null;
	/** Open tabs. */
	public Vector pages = new Vector(4);
	public DocumentPainter mainPainter = null;
	public byte activePageIndex = -1;
	/** Index of the selected tab. */
	private int markedIndex = -1;
	public int scrollX = 0;
	/** Font size index used for the popup text. */
	public int scrollY = 0;
	private byte keyState;
	/** Layout mode; 2 hides the status bar. */
	public byte layout = 0;
	public static byte clientType;
	/** Minimum capacity of the text box opened by handleAction. */
	public int accessCode;
	/** Selects the alternate popup palette. */
	public static boolean errorFlag;
	/** Color palette. */
	public int[] itemOffsets = null;
	public static int frameCount;
	/**
	 * Compared with the tab count in paintScreen to decide when layout must be recomputed.
	 */
	private boolean busy = false;
	public String gotoUrl = WebClient.configLabels[1];
	public Dialog commandHandler = null;
	public Dialog inputPanel = null;
	public Dialog textPanel = null;
	public Dialog defaultPanel = null;
	private Dialog extraMenu = null;
	private Vector historyList = null;
	public byte[] cycleOrder = null;
	private Vector bookmarkList = null;
	public byte customIconId = -1;
	private static boolean cacheLoaded;
	public static ArrayUtil activePage;
	public static Vector visitedPages;
	/** Stored texts, newest first; their total length is limited. */
	private static Vector keywordsList;
	private static Vector keywordsData;
	private static Vector searchResults;
	public static String currentUrl;
	public static String currentTitle;
	private String inputText = "";
	public CookieJar cookies = new CookieJar();
	/** Time of the last forwarded pointer drag. */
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
	/** Shared image cache. */
	private static Hashtable launchPanels;
	/** Duration of the last page paint in milliseconds. */
	public short frameDelay = 0;
	/** Time of the last paint whose page layer reported a change. */
	public static long sessionTime;
	private boolean shown = false;
	private boolean paused = false;
	public static boolean fullScreen;
	Handler defaultLeftBar = new Handler(WebClient.menuLabels[0], (short) -1);
	Handler cancelButton = new Handler(WebClient.menuLabels[1], (short) -1);
	Handler helpButton = new Handler(WebClient.menuLabels[8], (short) -1);
	Handler closeButton = new Handler(WebClient.menuLabels[1], (short) -1);
	Handler selectButton = new Handler(WebClient.menuLabels[2], (short) -1);
	Handler cancelBar = new Handler(WebClient.menuLabels[1], (short) -1);
	Handler backBar = new Handler(WebClient.menuLabels[4], (short) 12);
	Handler okButton = new Handler(WebClient.menuLabels[5], (short) -1);
	Handler applyButton = new Handler(WebClient.menuLabels[5], (short) -1);
	Handler barFlags = new Handler(WebClient.menuLabels[1], (short) -1);
	Handler deletePageItem = new Handler(WebClient.menuLabels[1], (short) -1);
	Handler dialogLeftBar = new Handler(WebClient.menuLabels[5], (short) -1);
	private Command backCommand;
	Handler dialogRightBar;
	Handler popupLeftBar;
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
	// The soft bars and commands as DocumentPainter and Dialog name them (each is one of the
	// Handlers or Commands above).
	Handler backButton = defaultLeftBar;
	Handler homeButton = backBar;
	Handler leftButton = cancelBar;
	Handler okHandler = okButton;
	Handler cancelHandler = cancelButton;
	Handler closeHandler = closeButton;
	/** The right bar of a question (DocumentPainter.beginInput): it answers it as okButton does. */
	Handler selectHandler = okButton;
	Handler activateButton = dialogLeftBar;
	/** Right bar of a window that closes it (Game.clear). */
	Handler menuButton;
	/** Right bar of a page whose item can be closed. */
	Handler itemBar;
	Handler rightButton;
	Handler exitButton;
	Command cmdDone;
	Command cmdSelect;
	Command ok;
	Command cmdMenu;
	Command cmdCancel;
	/** Start-page tab order, the same array as cycleOrder. */
	public byte[] tabIndices = null;
	/** Header title of a page without a title. */
	public String emptyText = "";
	/** Image mode of the settings (Config.imageMode); 2 loads no images. */
	public int imageMode;
	/** Font index of the overlay list title; the page font. */
	public int titleFontIndex;
	/** The form submission that sends local files, while one runs. */
	public FormSession session = null;
	public static int[] keyCodes;
	private QueueWorker worker;
	private int keyRepeat;
	/** Key state (0: none, 1: released, 2: pressed). */
	public byte inputMode;
	/** Incremented on each key state change. */
	private int charIndex;
	/** Set while a key is down. */
	private byte charCycle;
	/** charIndex of the press being repeated, and when it was first dispatched. */
	private int heldIndex;
	private long heldSince;
	public static int lineHeight;
	public static int fontHeight;
	private char[] pendingChars;
	private static byte keyLeft;
	private static byte keyRight;
	private static byte keyUp;
	private static byte keyDown;
	/** Current popup state; 0 when no popup is shown. */
	private static byte keyFire;
	private static Timer timer;
	/** Popup bounds: x, y, width, height. */
	private static int[] keyMap;
	/** Popup text lines. */
	private static char[][] keyChars;
	/** Vertical offset of the popup. */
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
	/** Height of the page area. */
	public static int contentHeight;
	/** Top of the page area. */
	public static int margin;
	public static byte tabBarHeight;
	/** Top and bottom of the header area. */
	public static int[] colors;
	/** Index 1 holds the tab strip height. */
	public static int[] fontSizes;
	/** Top and bottom of the status bar. */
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
	// Geometry as DocumentPainter and Dialog name it, set with the fields above in
	// layoutComponents.
	/** Width of the canvas (screenWidth). */
	public static int canvasWidth;
	/** Scrollbar thickness (clientType): the scrollbars take pointer presses when above 0. */
	public static int historyDepth;
	/** Height a horizontal scrollbar takes from a page (clientType). */
	public static int scrollMargin;
	/** Width of an overlay list page (the popup panel width). */
	public static int viewWidth;
	/** Overlay list page: top, its reference top, width and highest height (the popup panel). */
	public static int menuY;
	public static int topMargin;
	public static int menuWidth;
	public static int maxMenuHeight;
	/** screenHeight less their difference is the page area height of an overlay list page. */
	public static int leftBarWidth;
	public static int rightBarWidth;
	/** With headerHeight, the height the main menu is painted in (down to the status bar). */
	public static int titleBarHeight;
	/** A press between these two heights is in the page area, not on a soft key label. */
	public static int[] edgeBounds;
	/** Soft key labels are drawn in the header on keypad phones. */
	public static boolean softKeyLabels;
	/** Set by a pointer scroll, cleared when it ends. */
	public static boolean autoScroll;
	/** Set when a key reached a page's default processing. */
	public static boolean dirtyFlag;
	/** Time base of the form-row stamps (Dialog, menu item 36). */
	public static int now;

	static {
		Static.regClass(5);
		cinitclone();
	}

	public Game(WebClient app) {
		// In the lcdui Command constructor, type 2 is BACK, 3 is CANCEL and 4 is OK. The last
		// argument is the priority, and a lower value is placed first.
		backCommand = new Command(WebClient.dialogButtons[0], 4, 1);
		dialogRightBar = new Handler(WebClient.menuLabels[1], (short) -1);
		popupLeftBar = new Handler(WebClient.menuLabels[5], (short) -1);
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
		menuButton = itemBar = dialogRightBar;
		rightButton = popupLeftBar;
		exitButton = new Handler(WebClient.menuLabels[11], (short) -1);
		cmdDone = okCommand;
		cmdSelect = dismissCommand;
		ok = searchCommand;
		cmdMenu = okCommand2;
		cmdCancel = cancelCommand;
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
		refresh();
		// Record pointer support and low alpha depth in the display flags
		if (hasPointerEvents()) { displayFlags |= 1; }
		if (display.numAlphaLevels() <= 2) { displayFlags |= 4; }
		// Mode 1 requires both fast mode and pointer support, which is bit 1 set just above.
		if (app.fastMode && Bytes.hasFlag(displayFlags, 1)) { Config.mode = 1; }
		historyDepth = scrollMargin = clientType = Bytes.detectClient();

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

			commandHandler = new Dialog(this);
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
			inputPanel = new Dialog(6, 1, this);
			addCommands(inputPanel, new int[]{23, 24, 30, 13, 33, 63});

			textPanel = new Dialog(8, 1, this);
			addCommands(textPanel, new int[]{28, 24, 30, 22, 47, 13, 33, 5, 63});

			defaultPanel = new Dialog(8, 1, this);
			addCommands(defaultPanel, new int[]{28, 24, 36, 61, 13, 33, 63});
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
			Controller.reopenTabs(this);
			refresh();
			// && binds tighter than ||, so a full reload runs when b is false and the cache holds
			// at least two entries, or when there is no app, or when the screen has no active
			// index. A null cacheEntries throws here and ends setup through the catch below.
			if (!b && cacheEntries.size() >= 2 || app == null || app.screen.stopped == -1) {
				reloadData(false);
				dispatch(99);
			} else {
				// The entry's value at index 1 is zeroed before reloadStale runs, so the stale
				// check sees 0 for it.
				if (cacheEntries != null && cacheEntries.containsKey("default_us")) {
					((Label) cacheEntries.get("default_us")).attributes[1] = new Long(0L);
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
				if ((painter = getCurrentPage()) != null && !painter.isSelectedItemFinished()) {
					ArrayUtil page;
					// A negative lastTab means no tab was recorded, so the page opens at tab 0.
					byte tab = (page = painter.getCurrentItem()).lastTab >= 0 ? page.lastTab : (byte) 0;
					painter.show(painter.getCurrentItem(), tab);
				}
			}
			inputMode = 0;
			refresh();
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
		if (this.app != null && this.app.screen != null) this.app.screen.setState(code);
	}

	public final Image getCurrentImage() {
		Object[] item = getCurrentItem();
		return item == null ? null : (item[2] != null ? (Image) item[2] : null);
	}

	private final Object[] getCurrentItem() {
		Vector list = bookmarkList;

		if (list != null && list.size() > 0) {
			byte idx = customIconId;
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
				Config.load(cacheTable);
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
			Label myAppPortlet = buildAckPacket();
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
		return createPage((byte) 2, page, null, (byte) -1, tab);
	}

	public final boolean refreshStale() {
		// Both arguments are false, unlike the startup call in loadState, which passes true for
		// both.
		return reloadStale(false, false);
	}

/**
 * Reloads the cached entry that has been expired the longest, at most once every 10 minutes.
 * When first is true the time limit is ignored.
 */
private boolean reloadStale(boolean first, boolean url) {
    // firstRun doubles as a re-entry guard: it is cleared here and set back to true on every exit
    // path, so a nested call returns false at once.
    if (!firstPaint) return false;
    firstPaint = false;

    // With first set, the elapsed time is measured from zero, so the 10-minute limit below always
    // passes.
    if (first) lastKeyTime = 0;

    long elapsed = System.currentTimeMillis() - lastKeyTime;
    // 600000 ms is 10 minutes; within that window nothing is reloaded.
    if (elapsed <= 600000L) {
        firstPaint = true;
        return false;
    }

    try {
        // Find the oldest expired entry
        String pageUrl = null;
        // A queued page wins over the cache scan and is consumed, so it is loaded only once.
        if (pendingSearch != null) {
            pageUrl = pendingSearch;
            pendingSearch = null;
        } else if (cacheEntries != null) {
            // First try entries whose type is "null"
            Label oldest = null;
            long maxAge = -1;
            int maxTtl = -1;
            long now = System.currentTimeMillis();
            Enumeration e = cacheEntries.elements();
            while (e.hasMoreElements()) {
                Label entry = (Label) e.nextElement();
                // Only entries whose type is the string "null" are considered in this pass.
                if (!"null".equals(entry.name)) continue;
                long loadTime = ((Long) entry.attributes[1]).longValue();
                int ttl = entry.lifetime;
                long age = now - loadTime;
                // ttl is in seconds and age in milliseconds: a ttl of 300 makes the entry due once
                // 300000 ms have passed. Among due entries the oldest wins, and equal ages go to
                // the larger ttl.
                if (age >= ttl * 1000 && (age > maxAge || age == maxAge && ttl > maxTtl)) {
                    maxAge = age;
                    maxTtl = ttl;
                    oldest = entry;
                }
            }
            // If none of them has expired, search the other entries
            if (oldest == null) {
                e = cacheEntries.elements();
                while (e.hasMoreElements()) {
                    Label entry = (Label) e.nextElement();
                    if ("null".equals(entry.name)) continue;
                    long loadTime = ((Long) entry.attributes[1]).longValue();
                    int ttl = entry.lifetime;
                    long age = now - loadTime;
                    if (age >= ttl * 1000 && (age > maxAge || age == maxAge && ttl > maxTtl)) {
                        maxAge = age;
                        maxTtl = ttl;
                        oldest = entry;
                    }
                }
            }

            if (oldest != null) {
                pageUrl = (String) oldest.attributes[0];
                if (requestQueue != null) requestQueue.removeAllElements();

                // Collect and reset all entries loaded from the same url
                boolean allLoaded = oldest.name.equals("null");
                Enumeration e2 = cacheEntries.elements();
                while (e2.hasMoreElements()) {
                    Label cur = (Label) e2.nextElement();
                    long loadTime = ((Long) cur.attributes[1]).longValue();
                    int ttl = cur.lifetime;
                    // When the chosen entry is of "null" type, every entry with its url is reset.
                    // Otherwise entries with a different ttl that are not yet due are left alone.
                    if (!allLoaded && cur.lifetime != oldest.lifetime
                            && now - loadTime < ttl * 1000)
                        continue;
                    if (((String) cur.attributes[0]).equals((String) oldest.attributes[0])) {
                        // The load time is stamped with now, so these entries are not chosen again
                        // until their ttl runs out.
                        cur.attributes[1] = new Long(now);
                        requestQueue.addElement(new Object[]{cur.name, cur.value});
                    }
                }
            }
        }

        if (pageUrl == null) {
            firstPaint = true;
            return false;
        }

        lastKeyTime = System.currentTimeMillis();
        if (pageUrl.startsWith("http://")) pageUrl = pageUrl.substring(7);
        // The url flag selects 61 or 62 as the navigation code.
        navigate(null, pageUrl, null, (url ? 61 : 62), null, 5, -1);
        firstPaint = true;
        return true;
    } catch (Throwable th) {
        firstPaint = true;
        return false;
    }
}

/**
 * Build the start page entries from the side bar data.
 * Returns false if the "lp_navi" entry fell back to openHelpPage(), true otherwise
 * or when the list is already built.
 */
private final boolean buildStartPage(Hashtable hashtable) {
    // History already built — skip
    if (historyList != null && historyList.size() > 2) {
        return true;
    }

    boolean skipScreen = false;
    boolean helpOpened = false;
    Label template = buildAuthRequest();
    Vector sideBarChildren = PacketCodec.findNodes(hashtable, "sl_side_bar", template, null);
    Label sideBarRoot = null;
    if (sideBarChildren != null && sideBarChildren.size() > 0) {
        sideBarRoot = (Label) sideBarChildren.elementAt(0);
    }

    if (sideBarRoot != null) {
        byte itemHeight = 0;
        // Parse side bar into history list
        if (historyList != null)
            historyList.removeAllElements();
        else
            historyList = new Vector();

        // Each child of the side bar node becomes one history entry. Child 1 holds the path and
        // child 2 the icon bytes.
        Label child = PacketCodec.childAt(sideBarRoot, 0);
        do {
            Label pageNode = null;
            try {
                Label nameNode = PacketCodec.childAt(child, 1);
                Label iconNode = PacketCodec.childAt(child, 2);
                String fullPath = (String) nameNode.value;
                byte[] icon = (byte[]) iconNode.value;

                Image img;
                try {
                    img = Image.createImage(icon, 0, icon.length);
                } catch (Exception ex) {
                    // An icon that cannot be decoded is replaced by built-in list icon 25.
                    img = getListIcon(25);
                }

                // The row height comes from the first icon only: icon height plus 6. colorDepth
                // adds 4 more, so a 16 px icon gives a colorDepth of 26. Pages start below that
                // row.
                if (itemHeight == 0) {
                    itemHeight = (byte) (img.getHeight() + 6);
                    tabBarHeight = (byte) (itemHeight + 4);
                }

                // Create top-level ArrayUtil for this history entry
                ArrayUtil pageDoc = new ArrayUtil();
                pageDoc.key = fullPath;
                pageDoc.flags |= 4;
                pageDoc.setBounds(0, tabBarHeight, screenWidth,
                        contentHeight - tabBarHeight);

                int availHeight = contentHeight - pageDoc.offsetY;
                pageDoc.setSize(contentWidth, availHeight);
                // Category is the part after the last ':'
                int splitAt = fullPath.lastIndexOf(':');
                String category = fullPath.substring(
                        splitAt == -1 ? 0 : splitAt + 1, fullPath.length());

                Object[] histItem = new Object[]{
                    fullPath, img, pageDoc
                };
                historyList.addElement(histItem);

                pageNode = buildAckPacket();
                Vector paramNode = PacketCodec.findNodes(hashtable, category, pageNode, null);
                // pageNode is cleared so that only a node actually found is freed after this
                // entry.
                pageNode = null;
                if (paramNode != null && paramNode.size() > 0) {
                    pageNode = (Label) paramNode.elementAt(0);
                    paramNode.removeAllElements();
                }

                if (pageNode != null) {
                    dispatchPacket(pageDoc, pageNode);

                    if ("lp_navi".equals(category)) {
                        showHome();
                    } else if ("lp_favor".equals(category)) {
                        pageDoc.setText(WebClient.pageTitles[0]);
                    }
                } else if (pageNode == null && "lp_navi".equals(category)) {
                    // With no data for the navigation entry, the help page is shown instead, and
                    // the method then reports false.
                    openHelpPage(pageDoc);
                    showHome();
                    helpOpened = true;
                } else if (pageNode == null && "lp_favor".equals(category)) {
                    Favorites pit = new Favorites(this, null,
                            4);
                    pit.attach(pageDoc);
                    pageDoc.setHandler(pit);
                }

                pageDoc.status |= 1;
                pageDoc.layout();
            } catch (Throwable thr) {
                // A broken entry is skipped
            }
            child = child.next;
            Bytes.freeNode(pageNode);
        } while (child != null);

        // Fill item order array
        fillItemOrder();
        skipScreen = !helpOpened;
    } else {
        // No sidebar data — build default history with help page
        try {
            if (historyList == null) {
                historyList = new Vector();
            } else if (historyList.size() < 2) {
                historyList.removeAllElements();
            } else {
                Bytes.freeNode(sideBarRoot);
                return skipScreen;
            }

            Image helpImg = getListIcon(26);
            // Icon height plus 10, the same rule as for side bar data.
            tabBarHeight = (byte) (helpImg.getHeight() + 10);
            String helpKey = "ext:lp:lp_navi";

            // Create top-level page doc for help
            ArrayUtil helpPage = new ArrayUtil();
            helpPage.setPosition(0, tabBarHeight);
            helpPage.kind = 2;
            helpPage.flags |= 4;
            openHelpPage(helpPage);

            Object[] helpItem = new Object[]{
                helpKey, helpImg, helpPage
            };
            helpPage.setBounds(0, tabBarHeight, screenWidth,
                    contentHeight - tabBarHeight);
            int availH = contentHeight - helpPage.offsetY;
            helpPage.setSize(contentWidth, availH);
            historyList.addElement(helpItem);

            Image favImg = getListIcon(3);
            String favKey = "ext:lp:lp_favor";

            // Create top-level page doc for favorites
            ArrayUtil favPage = new ArrayUtil();
            favPage.setBounds(0, tabBarHeight, screenWidth,
                    contentHeight - tabBarHeight);
            int availF = contentHeight - favPage.offsetY;
            favPage.setSize(contentWidth, availF);
            favPage.flags |= 4;
            Favorites portal = new Favorites(this, null,
                    4);
            portal.attach(favPage);
            favPage.setHandler(portal);

            Object[] favItem = new Object[]{
                favKey, favImg, favPage
            };
            historyList.addElement(favItem);
            fillItemOrder();
        } catch (Exception ex) {
            // Silently ignore
        }
    }

    Bytes.freeNode(sideBarRoot);
    return skipScreen;
}

/**
 * Trims the image cache, clears the cached "reslist" data and applies the given settings.
 * Returns the result of applying them, false if there are none.
 */
private final boolean resetAndApply(Hashtable hashtable) {
    // The image cache is trimmed even when there are no settings to apply.
    trimImageCache(2, (ArrayUtil) null);
    if (hashtable != null && !hashtable.isEmpty()) {
        // Clearing the cached "reslist" data makes it load again after the settings change.
        if (cacheEntries.containsKey("reslist")) {
            Label resList = (Label) cacheEntries.get("reslist");
            resList.content = null;
        }

        return Config.applySettings(hashtable);
    }
    return false;
}

/** Sets the state of every cached entry to 1. */
public final void markAllStale() {
    if (cacheEntries != null && !cacheEntries.isEmpty()) {
        Enumeration e = cacheEntries.elements();
        while (e.hasMoreElements()) {
            Label entry = (Label) e.nextElement();
            entry.state = 1;
        }
    }
}


/**
 * Returns the cached resource with the given name, loading and caching it on a miss.
 */
public static Label loadCachedEntry(String resourceName) {
    // Cached resources are keyed with the "ext:lp:" prefix.
    Object cached = lookupCached("ext:lp:" + resourceName);
    if (cached != null) {
        return (Label) cached;
    }
    cached = Config.loadResource(resourceName);
    putImage("ext:lp:" + resourceName, cached);
    return (Label) cached;
}

/** Check if network is ready for sending data. */
private static synchronized boolean isNetworkReady2() {
    return Config.isNetworkReady();
}

/**
 * Fill the item order array: the middle slot holds item 0,
 * the following items alternate to the right and left of it.
 */
private void fillItemOrder() {
    // The array is at least 5 long. A history shorter than 5 never matches that length, so the
    // order is rebuilt on every call.
    if (cycleOrder == null || cycleOrder.length != historyList.size()) {
        int sz = Math.max(historyList.size(), 5);
        cycleOrder = tabIndices = new byte[sz];
        int mid = sz >> 1;
        for (int j = 0; j < cycleOrder.length; j++) {
            // Slot mid + ceil(j/2), negated for odd j. With size 5 and mid 2, items 0..4 go to
            // slots 2,1,3,0,4, giving the order {3,1,0,2,4}.
            cycleOrder[mid + (j + 1 >> 1) * ((j & 1) == 1 ? -1 : 1)] = (byte) j;
        }
    }
}

/** Creates the start page document listing the history entries. */
public final ArrayUtil buildStartupScreen() {
    ArrayUtil a = new ArrayUtil();
    a.kind = 2;
    a.flags = 1;
    a.setUrl("ext:startpage");
    // The page shares the history Vector itself, so later changes to the history show up in it.
    a.items = historyList;
    // The tab strip starts at the left end of the cycle order, which puts tab 0 in the middle slot.
    fillItemOrder();
    a.firstVisibleTab = cycleOrder[0];
    return a;
}

/** Refreshes the favorites handler of the "lp_favor" entry, resetting all first if flag is set. */
public final void releaseFavorite(boolean flag) {
    int size = historyList.size();
    String target = "ext:lp:lp_favor";
    for (int i = 0; i < size; i++) {
        Object[] entry = (Object[]) historyList.elementAt(i);
        if (!target.equals(entry[0]) || entry[2] == null) continue;
        ArrayUtil a = (ArrayUtil) entry[2];
        if (a.handler != null) {
            Favorites pit = (Favorites) a.handler;
            if (flag) Favorites.resetAll();
            pit.refresh();
        }
        // Only the first "lp_favor" entry is refreshed.
        break;
    }
}

/** Replaces the page of the entry with the given route by a new one.
 *  Returns the index of the entry, -1 if newScreen is null or no entry has the route. */
public final int replaceItemScreen(String route, ArrayUtil newScreen) {
    if (newScreen == null) return -1;
    int size = historyList.size();
    Object[] target = null;
    int idx = -1;
    for (int i = 0; i < size; i++) {
        Object[] entry = (Object[]) historyList.elementAt(i);
        if (route.equals(entry[0])) {
            target = entry;
            idx = i;
            break;
        }
    }
    // The page is placed below the icon row before it is swapped in. The old page is deactivated
    // only when it differs from the new one.
    newScreen.setPosition(0, tabBarHeight);
    if (target != null && target[2] != null && newScreen != target[2]) {
        ((ArrayUtil) target[2]).setActive(false);
        target[2] = null;
        target[2] = newScreen;
    }
    return idx;
}

/** Add menu commands from a list of command IDs. */
private static void addCommands(Dialog menu, int[] cmds) {
    if (menu == null) return;
    String[] labels = WebClient.commandLabels;
    for (int i = 0; i < cmds.length; i++) {
        // IDs that are not listed are ignored. 61 is added only when access is allowed.
        switch (cmds[i]) {
            case 5:
                menu.addItem(labels[8], (byte) 5, null);
                break;
            case 61:
                if (isAccessAllowed()) {
                    menu.addItem(labels[57], (byte)61, null);
                }
                break;
            case 30:
                menu.addItem(labels[35], (byte) 30, null);
                break;
            case 28:
                menu.addItem(labels[28], (byte) 28, null);
                break;
            case 23:
                menu.addItem(labels[26], (byte) 23, null);
                break;
            case 24:
                menu.addItem(labels[58], (byte)24, null);
                break;
            case 36:
                menu.addItem(labels[47], (byte)36, null);
                break;
            case 13:
                menu.addItem(labels[31], (byte) 13, null);
                break;
            case 33:
                menu.addItem(WebClient.infoMessages[42], (byte) 33, null);
                break;
            case 47:
                menu.addItem(labels[42], (byte)47, null);
                break;
            case 63:
                menu.addItem(labels[72], (byte) 63, null);
                break;
        }
    }
}

/** Reads font sizes, color theme and view mode from the settings and starts the loader thread. */
private final void refreshLayout() {
    if (scrollX != Bytes.fontSize) {
        scrollX = Bytes.fontSize;
        // modeChanged is raised only when the font size really changes.
        keyState = 1;
    }
    scrollY = Bytes.smallFontSize;
    titleFontIndex = scrollX;
    imageMode = Config.imageMode;
    Game.errorFlag = (Config.themeIndex == 1);
    // A negative theme index falls back to palette 0.
    itemOffsets = Bytes.palettes[Math.max(0, Config.themeIndex % Bytes.palettes.length)];
    Game.frameCount = itemOffsets[18];
    // Flag bit 1 selects view mode 1 or 4, and without it 2 or 0; compactMode picks the first of
    // each pair.
    layout = (Bytes.hasFlag(displayFlags, 1)
        ? (Config.compactMode ? (byte)1 : (byte)4)
        : (Config.compactMode ? (byte)2 : (byte)0));

    startPreload();
    SessionInfo.applyTheme(Config.themeIndex);
}

/** Starts the background loader thread. */
private void startPreload() {
    new TaskRunner(0, this).start();
}

/** Flashes the backlight: its level, the lowest level, then its level again, one second apart. */
public static void blinkLights() {
    setLightLevel(Config.lightLevel);
    Bytes.sleep(1000L);
    setLightLevel(0);
    Bytes.sleep(1000L);
    setLightLevel(Config.lightLevel);
}

/** Set backlight level. */
public static void setLightLevel(int level) {
    if (!isPrimaryActive()) return;
    try {
        // Levels must lie below length - 1, so the last entry of backlightLevels is never applied.
        if (level >= 0 && level < keyCodes.length - 1) {
            DeviceControl.setLights(0, keyCodes[level]);
        }
    } catch (Throwable t) {
        // Ignore
    }
}
/** Forward a child DocumentPainter to the current page. */
private void forwardToCurrent(DocumentPainter panel) {
    // Without a current page the exception is swallowed and the panel is dropped.
    try {
        getCurrentPage().setChild(panel);
        return;
    } catch (Exception ex) {}
}

/** Recomputes the screen layout: bar positions, content area and popup bounds. */
private void layoutComponents() {
    screenWidth = getWidth();
    screenHeight = getHeight();
    int i4 = Bytes.fontHeight(scrollX);
    Bytes.fontHeight(scrollY);
    i4 += 2;
    // Screens under 150 px get one more pixel of bar height. i5 keeps this height without the
    // tab-strip extra added below.
    if (screenHeight < 150) i4++;
    int i5 = i4;

    busy = pages.size() > 1;
    // Large screens with several pages get 4 px more for the tab strip.
    if (busy && (screenHeight >= 320 || screenWidth >= 320)) {
        i4 += 4;
    }

    // Example for mode 0, one page, height 320, 16 px font: i4 = 18, fontSizes[0] = 320-18-4 =
    // 298, bodyTop = 20, bodyHeight = 278. Other view modes leave the arrays unchanged.
    switch(layout) {
        case 1:
            int i2 = colors[1] = 0;
            colors[0] = i2;
            // A tab strip is 6 px high only with several pages; -1 makes bodyTop 0.
            fontSizes[0] = fontSizes[1] = busy ? 6 : -1;
            paddings[0] = screenHeight - i5 - 4;
            paddings[1] = screenHeight;
            margin = fontSizes[1] + 1;
            contentHeight = paddings[0] - margin;
            break;
        case 2:
            int i = colors[1] = 0;
            colors[0] = i;
            fontSizes[0] = fontSizes[1] = busy ? 6 : -1;
            // Mode 2 has no bottom bar; the body runs to the screen bottom.
            paddings[0] = paddings[1] = screenHeight;
            margin = fontSizes[1] + 1;
            contentHeight = paddings[0] - margin;
            break;
        case 0:
        case 4:
            paddings[0] = screenHeight - i5 - 4;
            paddings[1] = screenHeight;
            fontSizes[0] = 0;
            fontSizes[1] = busy ? 6 : 0;
            colors[0] = busy ? fontSizes[1] : 0;
            colors[1] = i4 + 2 + colors[0];
            margin = colors[1];
            contentHeight = paddings[0] - margin;
            break;
    }

    contentWidth = screenWidth - clientType;
    tabHeight = screenWidth;
    // Screens taller than 220 px use 2/5 of the height, others half: 320 gives 128, 176 gives 88.
    iconSize = screenHeight > 220 ? (screenHeight << 1) / 5 : screenHeight >> 1;
    footerHeight = 0;
    scrollBarWidth = paddings[0] - iconSize;
    headerHeight = scrollBarWidth + i4 + 2;

    canvasWidth = viewWidth = menuWidth = tabHeight;
    menuY = topMargin = scrollBarWidth;
    maxMenuHeight = iconSize;
    titleBarHeight = paddings[0] - headerHeight;
    leftBarWidth = margin;
    rightBarWidth = screenHeight - contentHeight + margin;
    edgeBounds[0] = paddings[0];
    edgeBounds[1] = -1;
}

/** Adjusts the spacing for small and large screens. */
private static void chooseDisplaySizes() {
    // Widths 209 to 239 and heights 177 to 319 leave the spacing values unchanged.
    if (screenWidth <= 208) {
        PageBuilder.spacingX = 2;
        PageBuilder.marginX = 2;
    } else if (screenWidth >= 240) {
        PageBuilder.spacingX = 4;
        PageBuilder.marginX = 3;
    }

    if (screenHeight <= 176) {
        PageBuilder.spacingY = 2;
    } else if (screenHeight >= 320) {
        PageBuilder.spacingY = 3;
    }
}

private void openDefaultPage() {
    createPageFor((byte) 1, null, (byte) -1, (byte) 0);
}

private DocumentPainter createPage(byte pageKind, ArrayUtil page, String defaultUrl, byte arg3, byte arg4) {
    if (pages == null) return null;
    int index = pages.size();
    // If the last page is currentPage, the new page is inserted before it so that currentPage
    // stays last.
    index -= (index > 0 && pages.elementAt(index-1).equals(mainPainter)) ? 1 : 0;
    // At most 14 pages. The limit message is not shown for pageKind 2.
    if (index >= 14) {
        String msg = WebClient.infoMessages[72] + 14;
        if (pageKind != 2) {
            getActivePage().showMenu(new String[] {msg});
        }
        return null;
    }
    // While currentPage is the displayed page, a new page opens in the background unless arg4 is
    // already non-zero.
    if (index > 0 && pages.elementAt(markedIndex).equals(mainPainter)) {
        arg4 = (arg4 == 0) ? (byte) 1 : arg4;
    }

    DocumentPainter pp = new DocumentPainter(this);
    switch (pageKind) {
        case 0:
            pp.addItem(activePage);
            break;
        case 1:
            pp.addItem(buildStartupScreen());
            break;
        case 2:
            pp.addItem(page);
            break;
    }
    ArrayUtil selected = null;
    // The selection is read before insertion, while currentIndex still points to the originating
    // page.
    if (pageKind == 0) selected = getCurrentPage().getSelectedItem();
    pages.insertElementAt(pp, index);
    // Only arg4 == 0 makes the new page current.
    if (arg4 == 0) markedIndex = index;

    pp.setBars(pp.getLeftBarDefault(), pp.getRightBarDefault());
    if (pageKind == 0) {
        openUrlIn(pp, defaultUrl, null, arg3, selected);
    }
    return pp;
}

/** Create a new page with the given URL. Wrapper for createPage. */
public final DocumentPainter createPageFor(byte pageKind, String url, byte arg3, byte arg4) {
    return createPage(pageKind, null, url, arg3, arg4);
}

private void handleSelection(byte reserved) {
    DocumentPainter page = this.getCurrentPage();
    if (page == null) return;
    ArrayUtil gl = page.getSelectedItem();
    if (gl == null) return;

    int selectedIndex = gl.selected;
    if (selectedIndex < 0 || selectedIndex > gl.itemCount - 1) return;
    byte mode = gl.itemTypes[selectedIndex];
    byte flags = gl.itemFlags[selectedIndex];
    if (mode != 4 && mode != -124) return;
    if (mode != 4) return;
    // The item is marked before its record is read.
    if (flags == 0) {
        DocumentPainter.setBlockValue(gl, gl.selected, 13639824);
    }
    Object[] data = DocumentPainter.currentFieldInfo(gl);
    String url = (String) data[0];
    if (!TextUtil.isValidUrl(url)) return;
    // reserved is passed on as arg4, which decides whether the new page becomes current.
    createPageFor((byte) 0, url, ((Byte) data[1]).byteValue(), reserved);
}

public final void removeCurrentPage() {
    int nbPanels = pages.size();
    // At least one page always remains. When the only other page is currentPage, page 0 is kept
    // too.
    if (nbPanels <= 1 || (nbPanels == 2 && markedIndex == 0 && pages.elementAt(1).equals(this.mainPainter))) return;
    removePageAt(markedIndex);
    // Keeps currentIndex inside the list after the last page is removed.
    if (markedIndex >= pages.size()) markedIndex = pages.size() - 1;
}

private void removePageAt(int index) {
    if (index < 0 || index >= pages.size() || pages.size() == 1) return;
    DocumentPainter pp = (DocumentPainter) pages.elementAt(index);
    if (pp == this.mainPainter) {
        // currentPage is closed through its handler only when pageState is not -1; it is taken out
        // of the list, not released.
        if (activePageIndex == -1) return;
        activePageIndex = 1;
        if (this.mainPainter != null) {
            ((SessionInfo) this.mainPainter.skin).close();
            int indexOf;
            if ((indexOf = pages.indexOf(this.mainPainter)) >= 0) {
                pages.removeElementAt(indexOf);
            }
        }
    } else {
        pp.release();
        pages.removeElementAt(index);
    }
}

private void removeOtherPages() {
    DocumentPainter pp = getCurrentPage();
    if (pages.size() <= 1 || pp == this.mainPainter) return;
    // Runs from the end so that indices not yet visited do not shift.
    for (int i1 = pages.size()-1; i1 >= 0; i1--) {
        if (i1 == markedIndex) continue;
        removePageAt(i1);
    }
    if (markedIndex >= pages.size()) markedIndex = pages.size()-1;
}

public final DocumentPainter getCurrentPage() {
    DocumentPainter pp = getActivePage();
    // A top child overlays the page and receives input in its place.
    if (pp == null || pp.getTopChild() == null) return pp;
    return pp.getTopChild();
}

public final DocumentPainter getActivePage() {
    // Returns null when currentIndex is out of range.
    if (markedIndex < 0 || markedIndex >= pages.size() || pages == null) return null;
    return (DocumentPainter) pages.elementAt(markedIndex);
}

private void switchPage(byte direction) {
    if (pages.size() == 1) return;
    int i1 = markedIndex + direction;
    // Switching wraps around at both ends.
    i1 = i1 < 0 ? pages.size()-1 : i1;
    i1 = i1 > pages.size()-1 ? 0 : i1;
    // The image cache is trimmed only when the page really changes.
    if (markedIndex != i1) trimImageCache(1, (ArrayUtil) null);
    markedIndex = i1;
}

    /**
     * Extracts a text of the selected item and shows it in a text box or stores it.
     * 
     * @param action 0:value, 1:target, 2:visible text, 3:full text
     */
    private void onMenuSelect(int action) {
        String text = null;
        DocumentPainter page;
        ArrayUtil items = (page = this.getCurrentPage()).getSelectedItem();
        try {
            switch (action) {
                case 0:
                    text = page.getCurrentText(items);
                    break;
                case 1:
                    Object[] os;
                    if ((os = DocumentPainter.currentFieldInfo(items)) != null) {
                        text = (String) os[0];
                    }
                    break;
                case 2:
                    text = page.getVisibleText(items);
                    break;
                case 3:
                    text = page.getFullText(items);
                    break;
            }

            // Actions 0 and 1, and texts over 2048 chars, are sent to queueMessage, which rejects
            // texts over 2048.
            if ((action == 2 || action == 3) && text != null && text.length() <= 2048) {
                String page2 = text;
                Game current = this;
                if (Bytes.isEmpty(page2)) {
                    current.showUrl(WebClient.infoMessages[33], current);
                    return;
                }

                // Room for 1024 more chars, but never below imageLimit. Example: 500 chars with
                // imageLimit 2000 gives 2000; with imageLimit 100 it gives 1524.
                int bufferSize = Math.max(page2.length() + 1024, current.accessCode);
                TextBox box;
                (box = new TextBox(WebClient.infoMessages[35], page2, bufferSize, 0))
                        .addCommand(new Handler(WebClient.infoMessages[36], (short) 607));
                box.addCommand(new Handler(WebClient.infoMessages[40], (short) 608, 3, 3));
                box.setCommandListener(current);
                current.display.setCurrent(box);
            } else {
                this.queueMessage(text, this);
            }

        } catch (Throwable e) {
            // Any failure while reading or showing the text ends in the same message as an empty
            // text.
            this.showUrl(WebClient.infoMessages[33], this);
        }
    }

    /**
     * Stores the text at the front of the stored texts, dropping the longest
     * entries until the total length fits.
     */
    private final void queueMessage(String url, Displayable next) {
        if (Bytes.isEmpty(url)) {
            this.showUrl(WebClient.infoMessages[33], next);
            return;
        }
        if (url.length() > 2048) {
            this.showUrl(WebClient.infoMessages[97], next);
            return;
        }

        Vector defer = Game.keywordsList;
        int i = url.length();
        Vector enumeration = defer;
        int longestIndex = -1;
        int longestLength = -1;

        while (true) {
            Vector bytes = enumeration;
            int total = 0;
            int size = bytes.size();

            for (int url2 = 0; url2 < size; ++url2) {
                total += Bytes.encode((String) bytes.elementAt(url2)).length();
            }

            // The new text counts with its char length while stored texts count with their encoded
            // length. Because the text is at most 2048 and the limit is 5120, an empty list always
            // fits, so the loop ends before it could remove from an empty list. Example: stored
            // 3000 and 1500 plus new 1000 gives 5500, so 3000 is dropped and 2500 fits.
            if (total + i <= 5120) {
                Game.keywordsList.insertElementAt(url, 0);
                this.showUrl(WebClient.infoMessages[96], next);
                return;
            }

            int count = enumeration.size();
            for (int index = 0; index < count; ++index) {
                int length;
                // The strict comparison keeps the first of several equally long entries. The
                // longest length is reset after each removal, so the next pass looks again from
                // scratch.
                if ((length = Bytes.encode((String) enumeration.elementAt(index)).length()) > longestLength) {
                    longestLength = length;
                    longestIndex = index;
                }
            }
            enumeration.removeElementAt(longestIndex);
            longestLength = -1;
        }
    }

    /**
     * Wakes the event worker when it has queued events.
     */
    public final void notifyEvents() {
        // notify is only legal while holding the monitor, so the lock is synchronized first.
        // Nothing is signalled when the queue is empty.
        if (this.worker != null && this.worker.queue != null && this.worker.queue.size() > 0) {
            QueueWorker events;
            synchronized ((events = this.worker).lock) {
                events.lock.notify();
            }
        }
    }

    /** Queues an event for the event worker, starting the worker if needed. */
    public final void postEvent(ArrayUtil items, Object data, int x, int y) {
        if (data != null) {
            Game evt = this;

            try {
                // A missing or dead worker is replaced, running at priority 3, below the normal 5.
                // The event is queued but the worker is not woken here; notifyEvents does that.
                if (evt.worker == null || !evt.worker.isAlive()) {
                    (evt.worker = new QueueWorker(evt)).setPriority(3);
                    evt.worker.start();
                }
            } catch (Exception e) {
            }

            // Event layout: {x, y} coordinates, the item, then the data.
            worker.queue.addElement(new Object[] { new int[] { x, y }, items, data });
        }
    }


    /** Refreshes image cache. */
    public final void refreshCache() {
        trimImageCache(1, (ArrayUtil) null);
    }

    public final Image getListIcon(int pos) {
        // Uses the prefix under which getImage loads missing icons and which trimImageCache mode 2
        // drops.
        return getImage((Object) ("ext:li:" + pos));
    }

    /**
     * Trims the image cache based on the provided mode.
     * 
     * @param mode  1: drop page images not used by the item, 2: drop list icons, 3: drop all
     * @param items item whose images are kept (for mode 1)
     */
    public static void trimImageCache(int mode, ArrayUtil items) {
        if (launchPanels != null && !launchPanels.isEmpty()) {

            Hashtable hourglass = null;
            if (mode == 1) {
                hourglass = collectKeys(items);
            }

            Enumeration cert = launchPanels.keys();

            while (cert.hasMoreElements()) {
                Object key = cert.nextElement();
                boolean listIcon = false;

                if (key instanceof String) {
                    listIcon = ((String) key).startsWith("ext:li:");
                }

                // Only String keys starting with "ext:li:" count as list icons; every other key is
                // a page image. A page image survives mode 1 only if its key equals a Long from
                // Bytes.hashKey in collectKeys. When collectKeys returns null, all page images are
                // dropped.
                if (mode == 1 && !listIcon) {
                    if ((hourglass == null || !hourglass.containsKey(key)) ? true : false) {
                        launchPanels.remove(key);
                    }
                } else if (mode == 2 && listIcon) {
                    launchPanels.remove(key);
                } else if (mode == 3) {
                    launchPanels.remove(key);
                }
            }

            if (hourglass != null) {
                hourglass.clear();
            }

        }
    }

    /**
     * Collects the cache keys of the images of the item's visible entries.
     */
    private static Hashtable collectKeys(ArrayUtil items) {
        // Null is returned for a null item, for an item with flag 2, or when there is no cache,
        // and the caller then keeps no page images.
        if (items != null && !Bytes.hasFlag(items.flags, 2) && launchPanels != null) {
            Hashtable itemCount = new Hashtable(32);
            short values = items.itemCount;
            int keys = items.viewX;
            int items2 = items.viewY;
            short types = items.viewWidth;
            short sources = items.viewHeight;
            String values2 = items.toString();

            for (int types2 = 0; types2 < values; ++types2) {
                // Only image entries that intersect the item's view rectangle are kept.
                if (Bytes.isImageType(items.itemTypes[types2], items.itemAttrs[types2])
                        && Bytes.intersects(items.itemX[types2], items.itemY[types2], items.itemWidth[types2],
                                items.itemHeight[types2], keys, items2, types, sources)) {
                    short types3;
                    String key;

                    try {
                        int docs = items.itemOffsets[types2];
                        // Type 4 entries hold their resource index 4 bytes further in.
                        if (items.itemTypes[types2] == 4) {
                            docs += 4;
                        }

                        int index = Bytes.readInt(items.data, docs);
                        if ((types3 = items.resourceIds[index]) == -1) {
                            continue;
                        }

                        key = (String) items.resourceUrls.elementAt(index);
                        docs += 4;
                        ((Integer) Bytes.readValue(items.data, docs)[1]).intValue();
                    } catch (Exception e) {
                        continue;
                    }

                    // Entries without a URL are keyed by the item's text joined with the resource
                    // id.
                    if (Bytes.isEmpty(key)) {
                        key = Bytes.join(values2, String.valueOf(types3));
                    }

                    Long hash = Bytes.hashKey(key);
                    itemCount.put(hash, hash);
                }
            }

            return itemCount;
        } else {
            return null;
        }
    }


    /** Image lookup; list icons missing from the cache are loaded and cached. */
    public static Image getImage(Object key) {
        if (key == null) {
            return null;
        }

        Image cached = (Image) lookupCached(key);
        if (key instanceof String) {
            String name = (String) key;

            // substring(7) strips the "ext:li:" prefix. A failed load returns null, which putImage
            // does not store, so the next lookup tries again.
            if (cached == null && Bytes.isValidKey(name) && name.startsWith("ext:li:")) {
                cached = Bytes.loadImage(name.substring(7));
                putImage(key, cached);
            }
        }

        return cached;
    }

    /**
     * Centralized image storage in cache.
     */
    public static Object putImage(Object key, Object value) {
        // Null keys and values are never stored. The value is still returned so callers can pass
        // it on. The cache is created on the first store.
        if (key != null && value != null) {
            if (launchPanels == null) {
                launchPanels = new Hashtable();
            }

            launchPanels.put(key, value);
            return value;
        } else {
            return value;
        }
    }

    /**
     * Centralized image lookup in cache.
     */
    private static Object lookupCached(Object key) {
        return key != null && launchPanels != null ? launchPanels.get(key) : null;
    }

    // ========================================================================
    // VIEW PAINT KERNEL
    // ========================================================================

    /**
     * Main rendering entry point.
     */
    public final void paint(CanvasPainter painter) {
        long start = System.currentTimeMillis();
        DocumentPainter page = null;
        // The flags are read and cleared before painting, so flags raised during this frame (such
        // as the popup's |= 30) take effect on the next frame. Zero means a full repaint.
        int flags = this.repaintFlags;
        this.repaintFlags = 0;
        boolean changed = false;

        try {
            try {
                int height = this.getHeight();
                // Layout is recomputed when the height changes or when the tab count crosses
                // between one and several.
                if (height != screenHeight || this.busy && this.pages.size() == 1
                        || !this.busy && this.pages.size() > 1) {
                    this.layoutComponents();
                }

                if ((page = this.getCurrentPage()) == null) {
                    return;
                } else {
                    if ((!Bytes.hasFlag(flags, 16) || Bytes.hasFlag(flags, 30))
                            && (Bytes.hasFlag(flags, 2) || flags == 0)) {
                        painter.pushClip();
                        painter.graphics.setClip(0, margin, screenWidth, contentHeight);
                        ArrayUtil selected;
                        // A key that was pressed without setting a key state is dispatched with
                        // state 2 once the selected item is ready. keyHeld is cleared so this
                        // happens once per press.
                        if ((selected = page.getSelectedItem()) != null && selected.isReady() && this.inputMode == 0
                                && this.charCycle == 1) {
                            try {
                                this.dispatchKey(this.keyRepeat, 2);
                            } catch (Throwable e) {
                            }

                            this.charCycle = 0;
                        }

                        changed = page.paintLayer(painter);
                        page.paintCursor(painter);
                        page.drawCursor(painter);
                        page.paintScrollbars(painter);
                        page.paintTabBar(painter);
                        painter.popClip();
                        // Cast to short, so a paint slower than 32767 ms wraps.
                        this.frameDelay = (short) ((int) (System.currentTimeMillis() - start));
                    }

                    if (flags == 0 || Bytes.hasFlag(flags, 2) || Bytes.hasFlag(flags, 4)) {
                        if ((this.layout == 0 || this.layout == 4) && colors[0] < colors[1]) {
                            this.drawFrame(painter, 0, colors[0], screenWidth,
                                    colors[1] - colors[0]);
                            page.drawHeader(painter);
                        }

                        // Tab strip, drawn only when several pages are open
                        int tabCount;
                        if ((tabCount = this.pages.size()) >= 2) {
                            CanvasPainter tabPainter = painter;
                            Game screen = this;
                            tabPainter.setTranslation(0, 0);
                            // Each tab gets an equal share after the 1 px gaps, and the remainder
                            // goes to the selected tab. Example: width 240 with 3 tabs gives 78,
                            // 78 and 80, starting at x 1, 80 and 159.
                            int tabWidth = (screenWidth - 1 - tabCount) / tabCount;
                            int extra = (screenWidth - 1 - tabCount) % tabCount;
                            int x = 1;
                            int stripHeight = fontSizes[1];
                            tabPainter.pushClip();
                            tabPainter.clipTo(0, 0, screenWidth, stripHeight + 1);
                            tabPainter.setColor(screen.itemOffsets[101]);
                            tabPainter.fillRect(0, 0, screenWidth, stripHeight, true);

                            for (int i = 0; i < tabCount; i++) {
                                int selectedTab = screen.markedIndex == i ? 1 : 0;
                                int width = selectedTab != 0 ? tabWidth + extra : tabWidth;
                                tabPainter.setColor(screen.itemOffsets[102]);
                                tabPainter.drawFrame(x, stripHeight - 5, width, 6, 0, true);
                                tabPainter.setColor(
                                        selectedTab != 0 ? screen.itemOffsets[104] : screen.itemOffsets[106]);

                                // Rows are drawn from the bottom up. A selected tab uses
                                // colors[104] for the two lowest rows and colors[105] for the two
                                // above.
                                for (int row = 0; row < 4; ++row) {
                                    tabPainter.drawLine(x + 1, stripHeight - 1 - row, x + width - 2,
                                            stripHeight - 1 - row, true);
                                    if (selectedTab != 0 && row == 1) {
                                        tabPainter.setColor(screen.itemOffsets[105]);
                                    }
                                }

                                x += width + 1;
                            }

                            tabPainter.setColor(screen.itemOffsets[102]);
                            tabPainter.drawLine(0, stripHeight, screenWidth, stripHeight, true);
                            tabPainter.popClip();
                        }
                    }

                    if (flags == 0 || Bytes.hasFlag(flags, 2) || Bytes.hasFlag(flags, 16)) {
                        page.paintContextPanel(painter);
                    }

                    if (flags == 0 || Bytes.hasFlag(flags, 2) || Bytes.hasFlag(flags, 4)
                            || Bytes.hasFlag(flags, 16)) {
                        page.drawOverlay(painter);
                    }

                    if (page.menuState == 1) {
                        page.paintScrollPanel(painter);
                    }

                    // Popup with the lines of keywordTable
                    if (Game.keyFire != 0) {
                        CanvasPainter popupPainter = painter;
                        Game screen = this;
                        if (Game.keyFire != 0) {
                            byte state = Game.keyFire;

                            try {
                                int left = keyMap[0];
                                int top = screen.repeatCount;
                                // The ready state always draws at the top. The other states draw
                                // at caretPos, which handlePointerDown sets to minus half the
                                // popup height.
                                if (state == keyRight) {
                                    top = 0;
                                }

                                popupPainter.pushState();
                                popupPainter.pushClip();
                                int[] palette;
                                if (errorFlag) {
                                    palette = new int[] { 2047079, 2047079, 2047079, 2047079, 2047079,
                                            4549281 };
                                } else {
                                    palette = new int[] { 16768346, 16635991, 16568917, 16436050,
                                            16436050, 9265161 };
                                }

                                // Five extra pixels so the line under the bars, drawn at top plus
                                // height, stays inside the clip.
                                popupPainter.graphics.setClip(keyMap[0], keyMap[1],
                                        keyMap[2], keyMap[3] + 5);
                                popupPainter.drawBars(new int[] { palette[0],
                                        palette[1], palette[2], palette[3] }, left, top,
                                        keyMap[2],
                                        keyMap[3], false);
                                popupPainter.setColor(palette[4]);
                                popupPainter.graphics.drawLine(left + 1, top + keyMap[3],
                                        left + keyMap[2] - 2,
                                        top + keyMap[3]);
                                popupPainter.graphics.setColor(palette[5]);
                                Font font = Bytes.getFont(screen.scrollY);
                                popupPainter.graphics.setFont(font);
                                int lineHeight = font.getHeight();
                                if (keyChars.length > 1) {
                                    for (int line = 0; line < keyChars.length; line++) {
                                        popupPainter.drawAlignedImpl(new String(keyChars[line]),
                                                left + 2, top,
                                                keyMap[2] - 4,
                                                lineHeight + 2, 1, 2, false, 1);
                                        top += lineHeight;
                                    }
                                } else {
                                    popupPainter.drawAlignedImpl(new String(keyChars[0]), left + 2,
                                            top,
                                            keyMap[2] - 4, lineHeight + 2, 2, 2,
                                            false, 1);
                                }

                                popupPainter.popState();
                                popupPainter.popClip();
                            } catch (Exception e) {
                            } finally {
                                // State changes happen in finally, so a failed popup draw still
                                // advances the popup. Opening becomes ready at offset 0, hiding
                                // clears the popup and its text, and ready schedules a refresh
                                // after 3000 ms.
                                if (state != keyRight) {
                                    screen.repaintFlags |= 30;
                                }

                                if (state == keyUp) {
                                    screen.repeatCount = 0;
                                    Game.keyFire = keyRight;
                                }

                                if (state == keyDown) {
                                    Game.keyFire = 0;
                                    cancelPopupTimer();
                                    keyChars = null;
                                }

                                if (state == keyRight && timer != null) {
                                    timer.schedule(new RefreshTask(0, screen), 3000L);
                                }
                            }
                        }
                    }

                    // A partial repaint without flag 8 or 2 leaves the status bar untouched.
                    if (flags != 0 && !Bytes.hasFlag(flags, 8) && !Bytes.hasFlag(flags, 2)) {
                        return;
                    }

                    this.drawStatusBar(painter);
                    page.paintStatusBar(painter);
                    return;
                }
            } catch (OutOfMemoryError e) {
                this.ensureMemory(102400);
            } catch (Throwable e) {
            }
        } finally {
            // Keeps at least 30 ms per frame while input or repaints are pending
            int elapsed;
            // Paces frames to at least 30 ms while input or repaints are pending. Example: a 12 ms
            // frame sleeps 18 ms.
            if ((page != null && this.inputMode != 0 || this.repaintFlags != 0)
                    && (elapsed = (int) (System.currentTimeMillis() - start)) < 30) {
                Bytes.sleep(30 - elapsed);
            }

            // While a key state is pending, every frame sends the pending key again: state 2 goes
            // through dispatchKeyHeld and state 1 through sendKey. This is what makes the paint
            // loop drive key repeat.
            if (this.inputMode != 0) {
                try {
                    if (this.isHeld()) {
                        this.dispatchKeyHeld(this.keyRepeat);
                    } else {
                        this.sendKey(this.keyRepeat);
                    }
                } catch (Throwable e) {
                }
                this.requestPaint();
            } else {
                this.endFrame();
            }

            // lastPaintTime moves only when paintLayer reported a change.
            if (changed) {
                sessionTime = System.currentTimeMillis();
            }

        }
    }

    public final void drawFrame(CanvasPainter painter, int x, int y, int w, int h) {
        painter.pushClip();
        painter.graphics.setClip(x, y, w, h);
        painter.setColor(this.itemOffsets[0]);
        painter.fillRect(x, y, w, h, false);
        painter.setColor(this.itemOffsets[1]);
        painter.drawLine(x, y, x + w, y, false);
        painter.setColor(this.itemOffsets[38]);
        painter.drawLine(x, y + h - 1, x + w, y + h - 1, false);
        painter.popClip();
    }

    /**
     * Renders the status bar through an offscreen image.
     */
    private void drawStatusBar(CanvasPainter painter) {
        if (this.layout == 2) {
            return;
        }

        int[] gradient = null;
        switch (Config.theme) {
            case 0:
                gradient = new int[] { 3122170, 3055862,
                        3120625, 2856169, 2854881, 2722520,
                        2720722, 2653387, 2652355, 2327001 };
                break;
            case 1:
                gradient = new int[] { 1710876 };
                break;
        }

        int barHeight = paddings[1] - paddings[0];

        painter.graphics.setClip(0, paddings[0], screenWidth, barHeight);

        // MIDP rejects an image with zero or negative size, so the status bar bottom must lie
        // below its top. The image is drawn at fontSizes[0] with anchor 20, which is TOP | LEFT.
        Image buffer = Image.createImage(screenWidth, barHeight);
        CanvasPainter bufPainter = new CanvasPainter(buffer.getGraphics());


        // The two top rows and the bottom row are lines; the gradient starts at row 2.
        bufPainter.setColor(this.itemOffsets[107]);
        bufPainter.drawLine(0, 0, screenWidth, 0, true);
        bufPainter.setColor(this.itemOffsets[108]);
        bufPainter.drawLine(0, 1, screenWidth, 1, true);

        bufPainter.drawBars(gradient, 0, 2, screenWidth, barHeight, false);


        bufPainter.setColor(this.itemOffsets[113]);
        bufPainter.drawLine(0, barHeight - 1, screenWidth, barHeight - 1, true);

        if (buffer != null) {
            painter.graphics.drawImage(buffer, 0, paddings[0], 20);
        }
    }

    // ========================================================================
    // INPUT DISPATCH KERNEL
    // ========================================================================

    public final void handlePointerDown(int x, int y) {
        try {
            Game screen = this;
            // A tap while the popup timer runs cancels the timer and starts the hide state,
            // shifting the popup up by half its height. The tap still goes to the page.
            if (timer != null) {
                timer.cancel();
                timer = null;
                keyFire = keyDown;
                screen.repeatCount = -(keyMap[3] / 2);
                screen.refresh();
            }

            this.getCurrentPage().onPointerDown(x, y);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            this.ensureMemory(102400);
        }
    }

    public final void handlePointerUp(int x, int y) {
        try {
            this.getCurrentPage().onPointerUp(x, y);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            this.ensureMemory(102400);
        }
    }

    /** Forwards drags to the page at most every 40 ms. */
    public final void handlePointerDrag(int x, int y) {
        try {
            long now;
            // Drags inside the 40 ms window are dropped, not queued. lastTime is static, so all
            // instances share it.
            if ((now = System.currentTimeMillis()) - lastUpdate > 40) {
                lastUpdate = now;
                this.getCurrentPage().handleDrag(x, y);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            this.ensureMemory(102400);
        }
    }

    public final void selectTabAt(int x) {
        if (this.pages.size() <= 1) {
            return;
        }

        int size;
        // Example: width 240 with 3 tabs gives 2380 / 33 = 72 per tab and 238 - 144 = 94 for the
        // selected tab. An x past the last boundary selects nothing.
        int tabWidth = (size = this.pages.size()) == 2
                ? (screenWidth - 2) / 2
                : 10 * (screenWidth - 2) / (10 * size + 3);
        int accum = screenWidth - 2 - tabWidth * (size - 1);
        int i = -1;
        int cursor = 0;

        for (int j = 0; j < size; ++j) {
            cursor += this.markedIndex == j ? accum : tabWidth;
            if (x <= cursor) {
                i = j;
                break;
            }
        }

        if (i >= 0 && i < size) {
            if (this.markedIndex != i) {
                // Switching tabs drops every cached page image but keeps the list icons.
                trimImageCache(1, (ArrayUtil) null);
            }
            this.markedIndex = i;
            this.refresh();
        }
    }

    private boolean isHeld() {
        return this.inputMode == 2;
    }

    private void setPendingKey(int code, int state) {
        this.keyRepeat = code;
        this.inputMode = (byte) state;
        ++this.charIndex;
    }

    public final void handleBackKey(int code) {
        // State 0 stops the per-frame repeat. Code -11 is also passed to the page with state 2.
        this.setPendingKey(code, 0);
        if (code == -11) {
            this.getCurrentPage().dispatchCommand(code, 2);
        }

    }

    public final void handleKey(int code) {
        try {
            this.charCycle = 1;
            int mapped;
            // Mapped codes 8, 48, 53, 55 and 57 never set a key state; they are left to the
            // keyHeld path in paintScreen.
            if (!((mapped = this.mapKeyCode(code)) == 8 || mapped == 48 || mapped == 53 || mapped == 55
                    || mapped == 57)) {
                // Only the first press requests a repaint. A further press while the state is
                // already 2 only replaces the code.
                if (this.inputMode != 2) {
                    this.setPendingKey(code, 2);
                    this.refresh();
                    return;
                }

                this.setPendingKey(code, 2);
            }
        } catch (Exception e) {
        }
    }

    private void dispatchKeyHeld(int code) {
        try {
            // A press is dispatched on its first frame, stepping in page order; from 500 ms on it
            // repeats every frame, moving to the nearest item.
            long now = System.currentTimeMillis();
            if (this.heldIndex != this.charIndex) {
                this.heldIndex = this.charIndex;
                this.heldSince = now;
                this.dispatchKey(this.mapKeyCode(code), 0);
                return;
            } else if (now - this.heldSince < 500) {
                return;
            }
            this.dispatchKey(this.mapKeyCode(code), 1);
        } catch (Exception e) {
        }
    }

    public final void handleKeyReleased(int keyCode) {
        try {
            this.charCycle = 0;
            int mk = this.mapKeyCode(keyCode);
            // While a key state is pending, the release is stored as state 1 with the mapped code
            // and delivered by the next frame. Otherwise it is dispatched at once with state 0.
            if (this.inputMode != 0) {
                // A tap released before its first frame is dispatched now, so that it is not lost.
                if (this.inputMode == 2 && this.heldIndex != this.charIndex) {
                    this.heldIndex = this.charIndex;
                    this.dispatchKey(this.mapKeyCode(this.keyRepeat), 0);
                }
                this.setPendingKey(mk, 1);
                return;
            }
            this.dispatchKey(mk, 0);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            this.ensureMemory(102400);
        }
    }

   /** The key was released: the press has been dispatched, so this only ends its repeat. */
   private void sendKey(int key) {
      this.setPendingKey(0, 0);
   }

   private void dispatchKey(int key, int arg) {
      this.getCurrentPage().dispatchCommand(key, arg);
   }

   public final void commandAction(Command command, Displayable displayable) {
      try {
         // An implicit selection arrives as an unlabeled command of type 1, so for any ChoiceForm
         // whose listType is not 2 it is handled as that form's own select command.
         if (command.getLabel().length() == 0 && command.getCommandType() == 1 && displayable instanceof ChoiceForm && ((ChoiceForm)displayable).listType != 2) {
            command = ((ChoiceForm)displayable).selectCommand;
         }

         // Handler commands are settled entirely in this switch and return at its end, so they
         // never reach the field comparisons below.
         if (command instanceof Handler) {
            Handler handler = (Handler)command;
            switch(handler.code) {
            case 600: {
               int snippetIndex;
               // An index of -1 means nothing is selected, and the command then does nothing.
               if ((snippetIndex = ((List)displayable).getSelectedIndex()) != -1) {
                  String snippet = (String)keywordsList.elementAt(snippetIndex);
                  // The screen that opened this list must be on top of navStack, because the
                  // chosen text goes into that screen.
                  Displayable previous = (Displayable)this.history.pop();

                  // insert the chosen text into the input screen it was picked for
                  try {
                     if (previous instanceof TextBox) {
                        TextBox textBox = (TextBox)previous;
                        // A text that doesn't fit is refused. For example, with a max size of 100,
                        // 90 characters already entered and a 15-character snippet, 15 > 10 is
                        // refused. The screen is pushed back so the stack keeps it while the list
                        // stays shown.
                        if (snippet.length() > textBox.getMaxSize() - textBox.size()) {
                           this.showUrl(WebClient.infoMessages[98], null);
                           this.history.push(textBox);
                           return;
                        }

                        try {
                           // The text goes in at the caret. If insertion throws, it is appended at
                           // the end instead.
                           textBox.insert(snippet, textBox.getCaretPosition());
                        } catch (Exception e) {
                           textBox.setString(new StringBuffer().append(textBox.getString()).append(snippet).toString());
                        }
                     } else if (previous instanceof Form) {
                        Form form = (Form)previous;

                        // Only the first TextField of the form receives the text, and the loop
                        // stops after it.
                        for(int i = 0; i < form.size(); ++i) {
                           Item item;
                           if ((item = form.get(i)) instanceof TextField) {
                              TextField textField = (TextField)item;
                              if (snippet.length() > textField.getMaxSize() - textField.size()) {
                                 this.showUrl(WebClient.infoMessages[98], null);
                                 this.history.push(form);
                                 return;
                              }

                              try {
                                 textField.insert(snippet, textField.getCaretPosition());
                              } catch (Exception e) {
                                 textField.setString(new StringBuffer().append(textField.getString()).append(snippet).toString());
                              }
                              break;
                           }
                        }
                     }
                  } catch (Exception e) {
                     // Any failure here reopens the bookmarks. The previous screen has already
                     // been popped and is not pushed back.
                     this.openBookmarks();
                     return;
                  }

                  // The previous screen is shown again even when a Form had no TextField and
                  // nothing was inserted.
                  this.display.setCurrent(previous);
                  return;
               }
               break;
            }
            case 601: {
               int selectedIndex;
               if ((selectedIndex = ((List)displayable).getSelectedIndex()) != -1) {
                  // The vector and the list are trimmed at the same index so that their positions
                  // stay aligned.
                  keywordsList.removeElementAt(selectedIndex);
                  ((List)displayable).delete(selectedIndex);
                  return;
               }
               break;
            }
            case 602:
               // Confirmation is asked only for a non-empty collection. The list is pushed so that
               // the exitCommand2 branch below can pop it.
               if (!keywordsList.isEmpty()) {
                  this.history.push((List)displayable);
                  Bytes.showAlert(this.display, WebClient.infoMessages[117], displayable, 0, 0, this.defaultsCmn2);
                  return;
               }
               break;
            case 603:
               this.display.setCurrent((Displayable)this.history.pop());
               return;
            case 604: {
               int selectedIndex;
               if ((selectedIndex = ((List)displayable).getSelectedIndex()) != -1) {
                  this.history.push(displayable);
                  String text = (String)keywordsList.elementAt(selectedIndex);
                  // Editing room is the entry's length plus 512, capped at maxTextLength. For
                  // example, a 300-character entry with a limit of 1000 gets 812.
                  int maxSize = Math.min(text.length() + 512, this.accessCode);
                  // the title carries the entry's index, read back when the edit is saved
                  TextBox textBox = new TextBox(new StringBuffer().append("[").append(selectedIndex).append("]").toString(), text, maxSize, 0);
                  textBox.addCommand(new Handler(WebClient.infoMessages[36], (short)605));
                  textBox.addCommand(new Handler(WebClient.infoMessages[40], (short)606, 3, 3));
                  textBox.setCommandListener(this);
                  this.display.setCurrent(textBox);
                  return;
               }
               break;
            }
            case 605: {
               TextBox textBox = (TextBox)displayable;
               String title = textBox.getTitle();
               String text = textBox.getString();
               // This reads back the index from the "[n]" title built when editing began, so "[7]"
               // gives 7. Changing that title format breaks this parse.
               int entryIndex = Integer.parseInt(title.substring(1, title.length() - 1));
               List list = (List)this.history.pop();
               // Saving an empty text deletes the entry instead of storing it.
               if (Bytes.isEmpty(text)) {
                  keywordsList.removeElementAt(entryIndex);
                  list.delete(entryIndex);
               } else {
                  keywordsList.setElementAt(text, entryIndex);
                  // Only the list label is cut to 100 characters. The vector keeps the full text.
                  if (text.length() > 100) {
                     text = text.substring(0, 100);
                  }

                  list.set(entryIndex, text, null);
               }

               this.display.setCurrent(list);
               return;
            }
            case 606:
               this.display.setCurrent((List)this.history.pop());
               return;
            case 607:
               this.queueMessage(((TextBox)displayable).getString(), this);
               return;
            case 608:
               this.showHome();
               return;
            case 700: {
               int selectedIndex;
               if ((selectedIndex = ((List)displayable).getSelectedIndex()) != -1) {
                  String url = (String)searchResults.elementAt(selectedIndex);
                  // The URL box pushed before the recent list opened must be on top of navStack.
                  TextBox textBox = (TextBox)this.history.pop();
                  textBox.setString(url);
                  this.display.setCurrent(textBox);
                  return;
               }
               break;
            }
            case 800: {
               String number;
               // An empty number returns to the bookmarks. Otherwise the canvas is shown first and
               // the number is opened as a tel: URI.
               if ((number = ((TextBox)displayable).getString()) != null && number.length() != 0) {
                  this.showHome();
                  this.openExternal(new StringBuffer().append("tel:").append(number).toString());
                  return;
               }

               this.openBookmarks();
               return;
            }
            case 900: {
               int selectedIndex;
               if ((selectedIndex = ((List)displayable).getSelectedIndex()) != -1) {
                  try {
                     String query = (String)keywordsData.elementAt(selectedIndex);
                     // The form that opened this list must be on top of navStack, with its query
                     // field at index 0. Any failure is ignored and the command does nothing.
                     Form form = (Form)this.history.pop();
                     ((TextField)form.get(0)).setString(query);
                     this.display.setCurrent(form);
                     return;
                  } catch (Exception e) {
                  }
               }
               break;
            }
            default:
               break;
            }

            return;
         }
      } catch (Exception e) {
         this.showHome();
      }

      try {
         DocumentPainter page = this.getCurrentPage();
         if (displayable instanceof TextBox) {
            TextBox textBox = (TextBox)displayable;
            String text = textBox.getString();
            // Non-blank text becomes a new page before the canvas is shown. Blank text just closes
            // the box.
            if (command == this.backCommand) {
               if (text != null && text.trim().length() > 0) {
                  ArrayUtil newPage = new ArrayUtil();
                  this.buildLinkOptions(newPage, new String[]{text, null, null, null, null, null}, (byte)1);
                  this.createPage((byte)2, newPage, null, (byte)0, (byte)0);
               }

               this.showHome();
               return;
            }

            if (command == this.okCommand) {
               ArrayUtil item = page.getSelectedItem();
               short focus = item.selected;
               // The text is written into the field of the focused item, which is reached through
               // selected and then fieldIndices.
               short fieldIndex = item.fieldIndices[focus];
               ((Row)item.fields.elementAt(fieldIndex)).text = text;
               this.showHome();
            } else if (command == this.goCommand) {
               String trimmed;
               if (!Bytes.isEmpty(text) && !Bytes.isEmpty(trimmed = text.trim())) {
                  // The scheme is stripped only to decide what goes into the recent list. The
                  // trimmed text is what gets opened, scheme included.
                  String host = trimmed;
                  if (!Bytes.isEmpty(trimmed)) {
                     if (host.startsWith("http://")) {
                        host = host.substring(7);
                     }

                     if (host.startsWith("https://")) {
                        host = host.substring(8);
                     }

                     // Only text that passes the host check is recorded, so malformed input is
                     // still opened but not remembered.
                     if (Bytes.isValidHost(host)) {
                        this.addRecentEntry(host, searchResults);
                     }
                  }

                  this.openUrlTo(trimmed, null, -1);
               }

               this.showHome();
            } else if (command == this.okCmn) {
               // The search text is kept so that the next find box (action 35) opens prefilled
               // with it.
               this.inputText = text;
               this.getCurrentPage().findText(text);
               this.showHome();
            } else if (command != this.dismissCommand && command != this.aboutCmn2) {
               if (command == this.searchCommand) {
                  textBox.setString("");
               } else if (command != this.okCommand2 && command != this.moreCommand) {
                  if (command == this.backCmn2) {
                     this.history.push(this.display.getCurrent());
                     this.showGroupList();
                  } else if (command == this.cancelCommand) {
                     this.queueMessage(textBox.getString(), (Displayable)null);
                  } else if (command == this.moreCommand2) {
                     this.setFontSizeFromInput(text);
                  }
               } else {
                  this.history.push(this.display.getCurrent());
                  this.showBookmarks();
               }
            } else {
               this.showHome();
            }

            // Every TextBox command that doesn't return early refreshes the canvas.
            this.refresh();
            return;
         }

         if (displayable instanceof List) {
            if (command != this.dismissCommand && command != this.aboutCmn2) {
               // The list's selection flags are copied into Preferences.flags in place before they
               // are cleared.
               if (command == this.confirmCommand) {
                  ((List)displayable).getSelectedFlags(Config.flags);
                  this.clearSelected(Config.flags);
               } else if (command == this.ok2Command) {
                  this.showImageZoom(((List)displayable).getSelectedIndex());
               } else if (command == this.okCmn2) {
                  this.onMenuSelect(((List)displayable).getSelectedIndex());
               }
            } else {
               // Leaving a list with a back command discards every screen still on navStack.
               if (this.history != null) {
                  this.history.removeAllElements();
               }

               this.showHome();
            }

            this.refresh();
            return;
         }

         if (displayable instanceof Form) {
            Form form = (Form)displayable;
            // These forms hold the query TextField at index 0 and, for addrCmd, a ChoiceGroup at
            // index 1.
            if (command != this.okCmn3 && command != this.dismissCommand && command != this.aboutCmn2) {
               TextField textField = (TextField)form.get(0);
               if (command == this.backCmd) {
                  ChoiceGroup choiceGroup = (ChoiceGroup)form.get(1);
                  String query = textField.getString();
                  // currentTitle is what openTemplateUrl substitutes for %s, so it must be set
                  // before that call.
                  currentTitle = query;
                  this.addRecentEntry(query, keywordsData);
                  this.customIconId = (byte)choiceGroup.getSelectedIndex();
                  this.showHome();
                  // The choice group is removed only after its index has been read into
                  // choiceIndex.
                  form.delete(1);
                  this.openTemplateUrl();
                  return;
               }

               if (command == this.okCommand2) {
                  this.history.push(form);
                  this.showBookmarks();
                  return;
               }

               if (command == this.searchCommand) {
                  textField.setString("");
                  return;
               }

               if (command == this.cancelCommand) {
                  this.queueMessage(textField.getString(), (Displayable)null);
                  return;
               }

               if (command == this.backCmn2) {
                  this.history.push(form);
                  this.showHistoryList();
               }

               return;
            }

            this.showHome();
            return;
         }

         if (command == this.dismissCommand || command == this.aboutCmn2) {
            this.showHome();
            return;
         }

         if (command == this.defaultsCmn2) {
            // This confirms clearing the collection. It pops the list pushed when confirmation was
            // asked and shows the canvas instead of that list.
            keywordsList.removeAllElements();
            this.display.setCurrent(this);
            this.history.pop();
            return;
         }

         if (command == this.menuPanelCmd) {
            this.display.setCurrent((Displayable)this.history.pop());
         }

         return;
      } catch (Exception e) {
         this.showHome();
         return;
      }
   }

   private final void openTemplateUrl() {
      Object[] objectArray;
      String template;
      // The template is the second element of the current item. With no item, or with fewer than
      // two elements, nothing is opened.
      if ((template = (objectArray = this.getCurrentItem()) != null && objectArray.length > 1 ? (String)objectArray[1] : null) != null) {
         String url = Bytes.replace(template, "%s", TextUtil.encode(currentTitle, null));
         this.openUrlTo(url, null, 0);
      }
   }

   private void showHome() {
      this.display.setCurrent(this);
   }

   public final void handleAction(byte action) {
      // -128 is passed as arg when the action carries no argument.
      this.dispatchAction(action, (byte)-128, null);
   }

   public final void dispatchAction(byte action, byte arg, Object data) {
      switch(action) {
      case -127:
         // When the page does not take the input, this action exits the application.
         if (!this.getCurrentPage().beginInput(action, (byte)-1, null)) {
            this.exitApp();
         }
         break;
      case -124:
         this.getCurrentPage().setSelection(this.getCurrentPage().getCurrentItem(), arg);
         return;
      case -122:
         // Only this case guards against a missing currentPage. Action -121 assumes a page is
         // present.
         if (this.mainPainter == null) {
            return;
         }

         this.mainPainter.skin.select(arg);
         return;
      case -121:
         this.getCurrentPage().skin.select(arg);
         return;
      case -120:
         this.forwardToTab(arg, data);
         return;
      case -104:
         this.showSizeBox();
         return;
      case 49:
      case 60:
         // A Java file (49, its link record) or any file (60, its URL) is handed to the phone once
         // the user agrees to the page's question.
         if (!this.getCurrentPage().beginInput(action, arg, data)) {
            this.dispatchAction(this.getCurrentPage(), new String[]{data instanceof String[] ? ((String[])data)[0] : (String)data}, (byte)1);
         }
         return;
      case -102:
         return;
      case -101:
         return;
      case -100:
         this.buildSettingsForm();
         return;
      case 1:
         // After a rotation (action 37), the lp_navi page is reloaded from history before the
         // start page opens. History entries hold their page at index 2.
         if (this.keyState == 1) {
            for(int i = 0; i < this.historyList.size(); ++i) {
               String url = ((ArrayUtil)((Object[])this.historyList.elementAt(i))[2]).url;
               if ("ext:lp:lp_navi".equals(url)) {
                  this.loadSpecialPage(url);
                  break;
               }
            }

            this.keyState = 0;
         }

         this.openUrl("ext:startpage");
         return;
      case 2:
         if (!this.getCurrentPage().isInteractive()) {
            String initialUrl = Bytes.isEmpty(currentUrl) ? "" : currentUrl;
            // The box is offered only when the page is not interactive. It is prefilled with
            // pendingUrl, holds up to 2048 characters and uses constraint 4, the URL input mode.
            TextBox textBox = new TextBox("URL", initialUrl, 2048, 4);
            textBox.addCommand(this.goCommand);
            textBox.addCommand(this.moreCommand);
            textBox.addCommand(this.searchCommand);
            textBox.addCommand(this.backCmn2);
            textBox.addCommand(this.cancelCommand);
            textBox.addCommand(this.aboutCmn2);
            textBox.setCommandListener(this);
            this.display.setCurrent(textBox);
         }

         return;
      case 3:
         return;
      case 4: {
         ArrayUtil favorites;
         if ((favorites = this.findLoadedPage("lp_favor")) != null) {
            this.getActivePage().addItem(favorites);
            this.getActivePage().refreshBars();
            this.refresh();
         }

         return;
      }
      case 5:
         this.openStartPage();
         return;
      case 7:
         this.openUrl("ext:lp:lp_help");
         return;
      case 8:
         this.openUrl("ext:lp:lp_history");
         return;
      case 11:
         this.getCurrentPage().navigate((byte)1);
         return;
      case 12:
         this.getCurrentPage().navigate((byte)-1);
         return;
      case 13: {
         ArrayUtil selected = this.getCurrentPage().getSelectedItem();
         // An item of kind 1 is shown with panel kind 4, and every other item with kind 0.
         int kind = selected.kind == 1 ? 4 : 0;
         String title = null;
         String url = null;

         try {
            // When reading the title or the URL throws, the panel gets null for what was not read.
            title = selected.getTitle();
            url = selected.url;
         } catch (Exception e) {
         }

         DocumentPainter infoPage = new DocumentPainter(this, (byte)5);
         this.forwardToCurrent(infoPage);
         ArrayUtil emptyItem = new ArrayUtil();
         InfoPanel panel = new InfoPanel(this, infoPage);
         panel.init();
         infoPage.setSkin(panel);
         infoPage.addItem(emptyItem);
         panel.show(kind, title, url);
         this.refresh();
         return;
      }
      case 14:
         this.reloadPage();
         return;
      case 21:
         this.switchPage((byte)1);
         this.refresh();
         return;
      case 22:
         this.switchPage((byte)-1);
         this.refresh();
         return;
      case 23:
         this.openDefaultPage();
         this.refresh();
         return;
      case 24:
         this.removeCurrentPage();
         this.refresh();
         return;
      case 25:
         this.removeOtherPages();
         this.refresh();
         return;
      case 28:
         this.handleSelection((byte)1);
         this.refresh();
         return;
      case 29:
         this.handleSelection((byte)0);
         this.refresh();
         return;
      case 30:
         this.showMenu();
         return;
      case 33:
         this.showPageInfo();
         return;
      case 34:
         this.showOptionsMenu();
         return;
      case 35: {
         TextBox textBox = new TextBox(WebClient.commandLabels[46], this.inputText, 512, 0);
         textBox.addCommand(this.okCmn);
         textBox.addCommand(this.dismissCommand);
         textBox.addCommand(this.searchCommand);
         textBox.addCommand(this.okCommand2);
         textBox.addCommand(this.cancelCommand);
         textBox.setCommandListener(this);
         this.display.setCurrent(textBox);
         return;
      }
      case 36:
         this.showZoomMenu();
         return;
      case 37:
         // The scroll position is reset, and width and height are passed swapped to match the new
         // orientation. modeChanged makes action 1 reload the navigation page.
         Scroller.position = 0;
         this.rotated = !this.rotated;
         this.keyState = 1;
         this.relayout();
         this.sizeChanged(screenHeight, screenWidth);
         this.clearIcons();
         this.refresh();
         return;
      case 38:
         this.showBookmarkList(1);
         return;
      case 39:
         this.showHomeScreen();
         return;
      case 41:
         this.openFromArray(data);
         return;
      case 43:
         this.startSearch((ArrayUtil)data);
         return;
      case 44:
         this.openNewPage(0);
         return;
      case 45:
         this.pushPage(0);
         return;
      case 47:
         this.downloadLink();
         return;
      case 48:
         this.shareLink();
         return;
      case 50:
         this.dispatchAction(this.getCurrentPage(), (String[])data, (byte)0);
         return;
      case 51:
         return;
      case 52:
         // When the page does not take the input, settings are reset. Otherwise nothing more
         // happens here.
         if (!this.getCurrentPage().beginInput(action, (byte)-1, null)) {
            this.resetSettings();
            return;
         }
         break;
      case 54:
         this.checkUpdate(0);
         return;
      case 55:
         this.display.setCurrent(null);
         return;
      case 56:
         this.setFontSize(2);
         return;
      case 57:
         this.setFontSize(1);
         return;
      case 58:
         this.setFontSize(0);
         return;
      case 61:
         this.saveImage();
         return;
      case 63:
         this.shareCurrentPage();
         return;
      case 67:
         this.setEncoding(0);
         return;
      case 68:
         this.setEncoding(1);
         return;
      case 69:
         this.openAboutPageUrl();
         return;
      case 72:
      case 73: {
         if (action == 72) {
            Config.mode = 0;
         } else {
            Config.mode = 1;
            DocumentPainter page = this.getCurrentPage();
            ArrayUtil selected = page.getSelectedItem();
            // remember the position of the focused item
            if (selected.isReady() && page.menuState == 0 && selected.selected != -1) {
               selected.posX = selected.itemX[selected.selected];
               selected.posY = selected.itemY[selected.selected];
            }
         }

         // apply runs after mode is set, so it sees the new value.
         Config.apply();
         return;
      }
      case 81:
         this.showPhoneNumberBox("");
         return;
      case 99:
         this.applyFormValues((ArrayUtil)data);
         return;
      case 100:
         this.loadSettings((ArrayUtil)data);
         return;
      case 101:
      case 102:
         this.getCurrentPage().activateLink();
         return;
      case 103:
         this.saveDownload((ArrayUtil)data);
         return;
      case 105:
         this.startDownload((ArrayUtil)data);
         return;
      case 106:
         this.showInputBox();
         return;
      case 119:
         return;
      case 120:
         this.showKeyMenu(this.getCurrentPage());
         return;
      default:
         break;
      }
   }

   private void saveImage() {
      try {
         ArrayUtil selected = this.getCurrentPage().getSelectedItem();
         byte[] imageData;
         // Without image bytes there is nothing to save, and the method returns quietly.
         if ((imageData = DocumentPainter.itemBytes(selected, selected.selected)) == null || imageData.length == 0) {
            return;
         }

         String fileName;
         if ((fileName = DocumentPainter.itemString(selected, selected.selected)) != null) {
            // Only the part after the last '/' (character 47) is kept as the file name. For
            // example, ".../img/a.png" gives "a.png".
            fileName = fileName.substring(fileName.lastIndexOf(47) + 1);
         }

         byte[] fileNameBytes = Bytes.toBytes(fileName);
         // The image bytes are parked on the active page for the download form to use. Any
         // exception abandons the save without a message.
         this.getActivePage().data = imageData;
         byte[] label = Bytes.toBytes(WebClient.fileLabels[28]);
         this.showDownloadForm(this.getCurrentPage(), label, fileNameBytes, "ext:ds", false);
         return;
      } catch (Exception e) {
         return;
      }
   }

   private void showMenu() {
      ChoiceForm choiceForm = new ChoiceForm(WebClient.commandLabels[35], 3);
      choiceForm.append(WebClient.commandLabels[36], null);
      choiceForm.append(WebClient.commandLabels[37], null);
      choiceForm.append(WebClient.commandLabels[38], null);
      choiceForm.append(WebClient.commandLabels[48], null);
      choiceForm.setSelectedIndex(0, true);
      choiceForm.addCommand(this.okCmn2);
      choiceForm.addCommand(this.dismissCommand);
      choiceForm.setCommandListener(this);
      this.display.setCurrent(choiceForm);
      this.refresh();
   }

   private final void forwardToTab(int action, Object data) {
      DocumentPainter page = this.getCurrentPage();
      byte code = (byte)action;
      // A page with a pending handler takes the action first. Otherwise only a selected item with
      // a form receives it, and anything else drops the action.
      if (page.isPending()) {
         page.skin.handle(code, data);
         return;
      }

      ArrayUtil selected;
      if ((selected = page.getSelectedItem()).hasForm()) {
         selected.formHandler.handle(code, data);
      }
   }

    // ═════════════════════════════════════════════════════════════════════════
    // Page info / zoom / list screens
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Builds an information document about the target page and shows it in the active page.
     */
    private final void showPageInfo() {
        DocumentPainter page = getActivePage();
        ArrayUtil infoArrayUtil = new ArrayUtil();
        infoArrayUtil.init(7);
        ArrayUtil imgArrayUtil = getCurrentPage().getSelectedItem();
        infoArrayUtil.setUrl("ext:pg_attribute");
        infoArrayUtil.kind = 4;

        try {
            PageBuilder builder;
            (builder = PageBuilder.create(infoArrayUtil, true, 1)).begin(512, 0);
            builder.openBody();
            builder.setBackground(itemOffsets[117]);
            builder.setForeground(itemOffsets[116]);
            builder.heading(WebClient.infoMessages[42]);
            builder.text(WebClient.infoMessages[56]);
            String urlDisplay = imgArrayUtil.getTitle();
            builder.text(urlDisplay == null ? " " : urlDisplay);
            builder.newLine();

            boolean hasExtUrl = false;
            if (imgArrayUtil.url != null) hasExtUrl = imgArrayUtil.url.startsWith("ext:");
            // A single space marks "nothing to show". A null URL and internal "ext:" addresses
            // both become it, and only other values get a line and a copy link.
            String extUrl = imgArrayUtil.url != null && !hasExtUrl ? imgArrayUtil.url : " ";
            if (!" ".equals(extUrl)) {
                builder.text(WebClient.infoMessages[53]);
                builder.text(extUrl);
                // The link target is the shown URL after the "ext:cp:" prefix.
                builder.link(WebClient.commandLabels[35], new StringBuffer().append("ext:cp:").append(extUrl).toString());
                builder.newLine();
            }

            // Details of the focused element
            if (imgArrayUtil.selected != -1) {
                String contentType;
                if ((contentType = DocumentPainter.getLinkUrl(imgArrayUtil, imgArrayUtil.selected)) != null) {
                    builder.text(WebClient.infoMessages[54]);
                    builder.text(contentType == null ? " " : contentType);
                    builder.link(WebClient.commandLabels[35], new StringBuffer().append("ext:cp:").append(contentType).toString());
                    builder.newLine();
                }

                Object[] imgData;
                Object imgUrl = (imgData = DocumentPainter.getImageInfo(imgArrayUtil)) == null ? null : imgData[0];
                boolean imgHasExt = false;
                if (imgUrl != null) imgHasExt = ((String) imgUrl).startsWith("ext:");
                // Same rule as for the page URL: a missing image URL or one starting with "ext:"
                // is not listed.
                boolean isNull = imgUrl == null || imgHasExt;
                String imgUrlStr = isNull ? " " : (String) imgUrl;
                if (!isNull) {
                    builder.text(WebClient.infoMessages[55]);
                    builder.text(imgUrlStr);
                    builder.link(WebClient.commandLabels[35], new StringBuffer().append("ext:cp:").append(imgUrlStr).toString());
                    builder.newLine();
                }
            }

            builder.text(WebClient.infoMessages[57]);
            builder.text(String.valueOf(imgArrayUtil.imageNames.size()));
            builder.newLine();

            builder.text(WebClient.infoMessages[59]);
            builder.text(Bytes.formatSize((long) (int) Bytes.totalMemory()));
            builder.newLine();

            // Free memory
            builder.text(WebClient.infoMessages[60]);
            builder.text(Bytes.formatSize((long) (int) Runtime.getRuntime().freeMemory()));
            builder.newLine();

            builder.closeBody();
            builder.end();
            builder.layout();
        } catch (Exception e) {
        }

        // This runs even when building threw above, so a partly built document can be shown.
        page.showDocument(infoArrayUtil, 1);
        refresh();
    }

    /**
     * Offers zoom levels for the focused image, or opens the focused image in its own document.
     */
    private final void showZoomMenu() {
        DocumentPainter page;
        ArrayUtil imgArrayUtil = (page = getCurrentPage()).getSelectedItem();
        if (page == null || imgArrayUtil == null) return;

        short imgCount = imgArrayUtil.selected;
        // Documents of kind 0 get the zoom choice list; any other kind shows the focused image
        // alone in a new document of kind 1.
        if (imgArrayUtil.kind == 0) {
            ChoiceForm list = new ChoiceForm(WebClient.infoMessages[4], 3);
            list.append("100%", null);
            list.append("300%", null);
            list.append("500%", null);
            list.append(WebClient.infoMessages[76], null);
            list.append(WebClient.infoMessages[75], null);
            list.setSelectedIndex(0, true);
            list.addCommand(ok2Command);
            list.addCommand(dismissCommand);
            list.setCommandListener(this);
            display.setCurrent(list);
            refresh();
            return;
        }

        try {
            // A selected of -1 makes this access throw, which ends the method through the empty
            // catch without changing the page.
            int offset = imgArrayUtil.elementOffsets[imgCount];
            // For elements of type 4, the image slot number sits four bytes further into the data
            // than for other element types.
            if (imgArrayUtil.elementTypes[imgCount] == 4) offset += 4;
            // The int read here indexes imageSlots, which gives the position shared by
            // imageBytes, images and imageNames.
            int slotIndex = Bytes.readInt(imgArrayUtil.data, offset);
            short slot = imgArrayUtil.imageSlots[slotIndex];
            byte[] bytes = (byte[]) imgArrayUtil.imageBytes.elementAt(slot);
            Image image = (Image) imgArrayUtil.images.elementAt(slot);
            String altText = (String) imgArrayUtil.imageNames.elementAt(slot);

            // An image not yet decoded is built from its stored bytes; if both are null, getWidth
            // below throws and the catch leaves the page unchanged.
            if (image == null && bytes != null) {
                image = Image.createImage(bytes, 0, bytes.length);
            }
            ArrayUtil imageDoc;
            (imageDoc = new ArrayUtil()).kind = 1;
            imageDoc.flags |= 8;
            imageDoc.contentWidth = image.getWidth();
            imageDoc.setOffset(0, imageDoc.contentWidth > imageDoc.viewWidth ? imageDoc.screenWidth - clientType : 0);
            PageBuilder builder;
            (builder = PageBuilder.forDocument(imageDoc)).begin(512, 1);
            builder.openBody();
            builder.heading(WebClient.commandLabels[47]);
            builder.imageTag(Bytes.encode(altText), image.getWidth(), image.getHeight(), true,
                    builder.style(-1, -1, false, false, (byte) 0, Bytes.encode("img")), null);
            builder.addImage(altText, image, bytes, image != null ? image.getWidth() : 0, image != null ? image.getHeight() : 0);
            builder.end();
            builder.layout();
            page.addItem(imageDoc);
            page.relayout();
            refresh();
        } catch (Exception e) {
        }
    }

    /**
     * Shows a multiple-choice list of five options, preset from {@link Settings#flags}.
     */
    private final void showOptionsMenu() {
        ChoiceForm list;
        (list = new ChoiceForm(WebClient.commandLabels[45], 2)).append(WebClient.infoMessages[63], null);
        list.append(WebClient.infoMessages[64], null);
        list.append(WebClient.infoMessages[65], null);
        list.append(WebClient.infoMessages[66], null);
        list.append(WebClient.infoMessages[67], null);
        list.setSelectedFlags(Config.flags);
        list.addCommand(confirmCommand);
        list.addCommand(dismissCommand);
        list.setCommandListener(this);
        display.setCurrent(list);
        refresh();
    }

    /**
     * Shows a text box holding the phone number taken from the given string.
     */
    private final void showPhoneNumberBox(String telUrl) {
        String phoneNumber = Bytes.extractPhoneNumber(telUrl);
        TextBox box;
        (box = new TextBox("PHONE NUMBER", phoneNumber == null ? "" : phoneNumber, 512, 3))
                .addCommand(new Handler(WebClient.commandLabels[50], (short) 800));
        box.addCommand(dismissCommand);
        box.setCommandListener(this);
        display.setCurrent(box);
    }

    /**
     * Passes the first two entries of a string array on to {@link #openSmsPage}.
     */
    private final void openFromArray(Object obj) {
        // A null argument becomes two nulls, so openSmsPage is still called.
        String[] parts = obj != null ? (String[]) obj : new String[2];
        openSmsPage(parts[0], parts[1]);
    }

    /**
     * Shows the entries of {@code bookmarks2} as a list.
     */
    private final void showGroupList() {
        // An empty list shows a message page instead of an empty choice screen.
        if (searchResults.size() == 0) {
            showUrl(WebClient.infoMessages[52], null);
            return;
        }
        ChoiceForm list = new ChoiceForm(WebClient.dialogButtons[4], 3);
        for (int index = 0; index < searchResults.size(); index++) {
            String title = (String) searchResults.elementAt(index);
            // Only the displayed text is cut to 100 characters; the vector keeps the full string.
            if (title.length() > 100) title = title.substring(0, 100);
            list.append(title, null);
        }
        list.setSelectedIndex(0, true);
        list.addCommand(new Handler(WebClient.infoMessages[36], (short) 700, 4, 1));
        list.addCommand(new Handler(WebClient.infoMessages[40], (short) 603, 3, 4));
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    /**
     * Shows the entries of {@code bookmarkUrls} as a list.
     */
    private final void showHistoryList() {
        if (keywordsData.size() == 0) {
            showUrl(WebClient.infoMessages[52], null);
            return;
        }
        ChoiceForm list = new ChoiceForm(WebClient.dialogButtons[4], 3);
        for (int index = 0; index < keywordsData.size(); index++) {
            String url = (String) keywordsData.elementAt(index);
            if (url.length() > 100) url = url.substring(0, 100);
            list.append(url, null);
        }
        list.setSelectedIndex(0, true);
        list.addCommand(new Handler(WebClient.infoMessages[36], (short) 900, 4, 1));
        list.addCommand(new Handler(WebClient.infoMessages[40], (short) 603, 3, 4));
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    private final void showBookmarks() {
        showBookmarkList(0);
    }

    /**
     * Shows the bookmarks as a list.
     *
     * @param mode 0 adds the open and close commands; any other value adds the back command instead
     */
    private final void showBookmarkList(int mode) {
        if (keywordsList.size() == 0) {
            showUrl(WebClient.infoMessages[34], null);
            return;
        }
        ChoiceForm list = new ChoiceForm(WebClient.infoMessages[35], 3);
        for (int index = 0; index < keywordsList.size(); index++) {
            String name = Bytes.displayName((String) keywordsList.elementAt(index));
            if (name.length() > 100) name = name.substring(0, 100);
            list.append(name, null);
        }
        list.setSelectedIndex(0, true);
        // Only mode 0 gets the open command (600) and the close command (603); other modes get
        // backToMenuCmd in place of close.
        if (mode == 0) {
            list.addCommand(new Handler(WebClient.infoMessages[36], (short) 600, 4, 1));
        }
        list.addCommand(new Handler(WebClient.infoMessages[69], (short) 604, 4, 1));
        list.addCommand(new Handler(WebClient.infoMessages[38], (short) 601, 4, 1));
        list.addCommand(new Handler(WebClient.infoMessages[39], (short) 602, 4, 1));
        if (mode == 0) {
            list.addCommand(new Handler(WebClient.infoMessages[40], (short) 603, 3, 1));
        } else {
            list.addCommand(dismissCommand);
        }
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Core page open / reload / image ops
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Starts loading the link of the given document in the active page, unless that page is busy.
     */
    private void openPage(ArrayUtil doc) {
        DocumentPainter page;
        // A request made while the active page is loading is dropped, not queued.
        if ((page = getActivePage()).isLoading()) return;
        ArrayUtil target = doc;
        // Nothing happens for a null document or one with no link, so reloadPage does nothing for
        // such a document.
        if (doc == null || target.link == null) return;
        Controller loader = new Controller(this, page, target, target.link.url, null, null, null, target.kind, null);
        page.setLoader(loader);
        page.setMode(1);
        loader.start();
    }

    final void openPageNow(ArrayUtil doc) {
        openPage(doc);
    }

    /**
     * Reloads the document of the active page.
     */
    private final void reloadPage() {
        openPage(getActivePage().getSelectedItem());
    }

    /**
     * Requests the focused image at the chosen zoom.
     *
     * @param imgIdx selected zoom choice; 3 and above map to special zoom values
     */
    private final void showImageZoom(int imgIdx) {
        ArrayUtil doc = getActivePage().getSelectedItem();
        boolean hasUrl = false;
        // With no focus, or a focus that is not an image, no zoom request is sent; the bookmarks
        // open and the home screen is shown instead.
        if (doc.selected != -1) hasUrl = Bytes.isImage(doc.elementTypes[doc.selected], doc.elementAttrs[doc.selected]);
        if (!hasUrl) {
            openBookmarks();
            showHome();
            return;
        }
        String imageUrl = DocumentPainter.getLinkUrl(doc, doc.selected);
        int zoom = imgIdx;
        // Index 3 maps to 999 and every index from 4 up maps to 99, so any selection past the
        // percentages still sends a defined value.
        if (zoom == 3) {
            zoom = 999;
        } else if (zoom >= 4) {
            zoom = 99;
        }
        // Only the three percentage choices are scaled: indices 0, 1 and 2 become 1, 3 and 5,
        // matching 100%, 300% and 500%; the values 999 and 99 pass through unchanged.
        if (zoom != 99 && zoom != 999) zoom = 1 + (zoom << 1);
        String[] keys = {"command", "url", "zoom"};
        String[] values = {"fullimg", imageUrl, String.valueOf(zoom)};
        openUrlIn(null, "u:zi", null, 0, new String[][]{keys, values});
        showHome();
    }

    /**
     * Clears the stored data whose toggles are set.
     */
    private final void clearSelected(boolean[] toggles) {
        try {
            // The array needs at least five entries; a shorter one throws here and the outer catch
            // returns with nothing cleared.
            boolean clearPages = toggles[0];
            boolean clearLists = toggles[1];
            boolean clearHistory = toggles[2];
            boolean resetFormat = toggles[3];
            boolean clearCache = toggles[4];
            boolean anyCleared = (clearPages || clearLists || clearHistory || resetFormat || clearCache) ? true : false;
            // Every loader is cancelled even when no toggle is set.
            Controller.cancelAll();
            if (clearPages) {
                int size = pages.size();
                for (int index = 0; index < size; index++) {
                    DocumentPainter page;
                    // The current page is never released, so the page on screen keeps its content.
                    if ((page = (DocumentPainter) pages.elementAt(index)) != mainPainter) {
                        if (Bytes.hasFlag(1, 1)) page.clearNamedItems();
                        if (Bytes.hasFlag(1, 2)) page.releaseImages();
                        if (Bytes.hasFlag(1, 4)) page.clearAll();
                    }
                }
                int size1 = pages.size();
                for (int index = 0; index < size1; index++) {
                    DocumentPainter page;
                    // Only pages with no loader and no pending document are laid out again.
                    if ((page = (DocumentPainter) pages.elementAt(index)) != mainPainter &&
                            page.loader == null && page.pendingDocument == null) {
                        page.relayout();
                    }
                }
            }
            if (clearLists) {
                searchResults.removeAllElements();
                searchResults.trimToSize();
                keywordsData.removeAllElements();
                keywordsData.trimToSize();
            }
            if (clearHistory) {
                currentUrl = "";
                visitedPages.removeAllElements();
                visitedPages.trimToSize();
            }
            if (resetFormat) defaultContentLength = 0;
            if (clearCache) {
                cookies.cookieStore.clear();
                // Besides the local entries being cleared, the "u:cc" address is opened in the
                // target page.
                openUrlTo("u:cc", null, 0);
            }
            // Only when something was selected is the confirmation shown and Loader.activeCount
            // reset to 0; otherwise the home screen returns.
            if (anyCleared) {
                showUrl(WebClient.infoMessages[68], this);
                Controller.activeCount = 0;
            } else {
                showHome();
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Shows the address form, with a choice group when {@code bookmarkList} has entries.
     */
    private final void showForm() {
        Form form = new Form(WebClient.infoMessages[20]);
        String urlText = getActivePage().getUrl(null);
        // With no URL on the active page, the field starts with currentTitle.
        String titleText = Bytes.isEmpty(urlText) ? currentTitle : urlText;
        form.append(new TextField("", titleText, 1024, 0));
        form.addCommand(backCmd);
        form.addCommand(okCommand2);
        form.addCommand(backCmn2);
        form.addCommand(cancelCommand);
        form.addCommand(searchCommand);
        form.addCommand(okCmn3);
        form.setCommandListener(this);

        try {
            if (bookmarkList != null && bookmarkList.size() != 0) {
                ChoiceGroup group = new ChoiceGroup(WebClient.infoMessages[71], 1);
                form.append(group);
                int size = bookmarkList.size();
                for (int index = 0; index < size; index++) {
                    // Each entry is an Object array with the label at 0 and the icon at 2.
                    Object[] e = (Object[]) bookmarkList.elementAt(index);
                    group.append((String) e[0], (Image) e[2]);
                }
                // A choiceIndex of -1 selects the first entry. The modulo keeps a stored index
                // inside a shorter list; for example, index 5 with 3 entries selects entry 2.
                group.setSelectedIndex((customIconId == -1 ? (byte) 0 : customIconId) % size, true);
            }
        } catch (Exception e) {
        }
        display.setCurrent(form);
    }

    public final void toggleImages() {
        // The value is flipped, applied, then saved, so the saved settings include the new value.
        Config.showImages = !Config.showImages;
        Config.apply();
        saveAllSettings();
        refresh();
    }

    /**
     * Opens a URL in the target page.
     */
    public final void openUrl(String url) {
        openUrlTo(url, null, 0);
    }

    /**
     * Opens a URL in the target page.
     */
    public final void openUrlTo(String url, ArrayUtil doc, int mode) {
        openUrlIn(getCurrentPage(), url, doc, mode, null);
    }

    /**
     * Opens a URL in the given page.
     */
    public final void openUrlIn(DocumentPainter page, String url, ArrayUtil doc, int mode, Object extra) {
        // All three open methods end here, with the last two navigate arguments fixed at 0 and -1.
        navigate(page, url, doc, mode, extra, 0, -1);
    }

	public final void navigate(DocumentPainter target, String url, ArrayUtil item, int mode, Object data, int flags, int anchor) {
		Controller spawned = null;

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
		if (painter == this.mainPainter || painter.isPending()) {
			painter = (DocumentPainter) this.pages.elementAt(0);
		}
		if (painter == null) return;

		if (url != null && data instanceof String && Bytes.isNonEmpty((String) data)) {
			postMode = true;
		}

		if (!postMode && !newWindow && (mode != 1 || painter.getSelectedItem().kind != 0)
				&& this.isSameDocLink(url, painter)) {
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
		if (Config.directWapOff && fetchMode == 1 && !newTab) {
			fetchMode = 0;
			pageItem.asPage = 0;
		}
		if (fetchMode == 0) {
			if (Controller.lookup(url, 1) != null) {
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
			spawned = new Controller(this, painter, pageItem, null, keys, vals,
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
			spawned = new Controller(this, painter, pageItem,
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
				spawned = new Controller(this, painter, pageItem, action, linkMode,
						gKeys[0], gKeys[1], gVals[0], gVals[1], urlInfo, fetchMode, current, flags);
				if (gdata.isValid()) {
					spawned.session = gdata;
					gdata.controller = spawned;
					this.session = gdata;
				}
			} catch (Exception e) {
			}
		}

		if (spawned == null) return;
		painter.setLoader(spawned);
		painter.setMode(1);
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
				lineHeight++;
				this.showPhoneNumberBox(number);
				handled = true;
			}
		}
		return handled;
	}

	public static void resetCounters() {
		fontHeight = 0;
		lineHeight = 0;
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
			fontHeight++;
			this.openSmsPage(Bytes.normalize(number), msg);
			handled = true;
		}
		return handled;
	}

	private final boolean handleAnchorLink(String selectedUrl, String url,
			int prevLinkType, DocumentPainter painter) {
		boolean handled = false;
		if (Config.limit == 0) return false;

		String key = url + '#' + prevLinkType;
		try {
			ArrayUtil item = painter.takeItem(key, selectedUrl);
			if (item != null) {
				handled = true;
				item.flags = (byte) Bytes.setFlag(item.flags, 1);
				painter.addItem(item);
				Controller cur;
				if (item.slot == 0 && !painter.isInteractive()
						&& (cur = painter.loader) != null
						&& item.equals(cur.item)) {
					try {
						painter.loader.step(1);
						painter.loader.step(2);
					} catch (Exception e) {
					}
				}
				painter.refreshBars();
				painter.requestRepaint();
				this.addHistoryEntry(item, (String) null);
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
		if (Config.limit == 0) return;
		if (!Bytes.hasFlag(page.flags, 1)) {
			if (page.types[linkIndex] == 4) {
				this.navigate(painter, (String) DocumentPainter.inputFieldInfo(page, linkIndex)[0], null, 1, null, 2, linkIndex);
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
				if (matches = item.anchors != null && item.anchors.containsKey(anchor)) {
					Object val = item.anchors.get(anchor);
					int targetY = 0;
					int targetX = 0;
					if (val instanceof Integer) {
						int idx = ((Integer) val).intValue();
						targetY = Math.abs(item.ys[idx]);
					} else if (val instanceof int[]) {
						int[] pos = (int[]) val;
						targetX = Math.abs(item.xs[pos[0]]) + pos[1];
						targetY = Math.abs(item.ys[pos[0]]) + pos[2];
					}
					painter.setOffset(item, targetX, targetY);
					this.refresh();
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
			if (page != this.mainPainter && !page.isPending()) {
				page.addItem(this.buildStartupScreen());
				page.refreshBars();
				this.refresh();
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
			this.refresh();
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
				Controller.register(key, 1);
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
						page = this.resolveExtLink(key);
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
				this.refresh();
			} else if (url.startsWith("ext:cp:")) {
				url = url.substring("ext:cp:".length(), url.length());
				this.queueMessage(url, this);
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
				this.refresh();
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
			this.refresh();
		} catch (Exception e) {
		}
	}

	private final void openAboutPageUrl() {
		String url = "ext:lp:lp_about";
		this.openUrlTo(url, null, 0);
	}

	{
		this.app = null;
		this.display = null;
		this.pages = new Vector(4);
		this.mainPainter = null;
		this.activePageIndex = (byte) -1;
		this.scrollX = 0;
		this.layout = (byte) 0;
		this.commandHandler = null;
		this.textPanel = null;
		this.historyList = null;
		this.inputText = "";
		this.cookies = new CookieJar();
		this.history = new Stack();
	}

    /**
     * Looks up an "ext:lp:" link through PacketCodec, then falls back to the built-in help,
     * history and about pages. Exceptions are swallowed. The result is never null, and an unknown
     * link yields an empty ArrayUtil.
     */
    private ArrayUtil resolveExtLink(String link) {
        ArrayUtil packet = null;
        Label ack = null;

        try {
            // The prefix "ext:lp:" is 7 characters long. link is kept bare from here on and gets
            // the prefix again wherever a full URL is needed.
            if (link.startsWith("ext:lp:")) {
                link = link.substring(7);
            }
            ack = buildAckPacket();

            Vector packets = PacketCodec.decode(cacheEntries, link, ack, this);

            // From here ack holds the first decoded element, so the finally block releases that
            // element rather than the request packet, or nothing when decoding returned no
            // elements.
            ack = null;
            if (packets != null && packets.size() > 0) {
                ack = (Label) packets.elementAt(0);
            }
            if (ack != null) {
                ArrayUtil found = new ArrayUtil();
                found.mode = 4;
                found.setUrl("ext:lp:" + link);
                dispatchPacket(found, ack);
                packet = found;
            }
        } catch (Exception e) {

        } finally {
            Bytes.release(ack);
        }

        // built-in local pages
        if (packet == null) {
            // The fallback is used both when decoding fails and when it returns no Label. The page
            // names are matched against the re-prefixed bare link.
            packet = new ArrayUtil();

            if ("ext:lp:lp_help".equals("ext:lp:" + link)) {
                packet.setUrl("ext:lp:lp_help");

                openPageFromData(packet, "h.htm");

            } else if ("ext:lp:lp_history".equals("ext:lp:" + link)) {
                try {
                    packet.setTitle(WebClient.infoMessages[10]);
                    packet.setUrl("ext:lp:lp_history");
                    packet.mode = 0;

                    PageBuilder w;
                    w = PageBuilder.create(packet);
                    // The history page lists the visited pages, newest first, as links. A writer
                    // error is ignored so the page is still returned.
                    w.begin(512, 0);
                    w.startBlock();
                    w.setStyle(1);
                    for (int i = visitedPages.size() - 1; i >= 0; i--) {
                        Label h = (Label) visitedPages.elementAt(i);
                        w.addLink(Bytes.isBlank(h.title) ? h.url : h.title, h.url);
                        w.newLine();
                    }
                    w.end();
                    w.finish();
                } catch (Exception e) {

                }

            } else if ("ext:lp:lp_about".equals("ext:lp:" + link)) {
                packet.setUrl("ext:lp:lp_about");

                openPageFromData(packet, "ab.htm");
            }

        }

        return packet;
    }

    /**
     * Sends the "ext:num" and "txt" form values on a MessageSender thread. The finally block
     * enters state 12 even when reading the form or starting the thread throws.
     */
    private final void startSearch(ArrayUtil s) {
        Hashtable params = Bytes.parseForm(s);
        try {
            String number = (String) params.get("ext:num");
            String text = (String) params.get("txt");

            Bytes.messageNumber = number;
            Bytes.messageText = text;
            new TaskRunner(1, this).start();
        } catch (Exception e) {
            return;
        } finally {
            handleAction((byte) 12);
        }
    }

    /**
     * Mode 0 always starts an explicit check and returns true. Any other mode starts a silent
     * check only when no check is pending, the interval is non-zero and it has elapsed. It returns
     * true only if the silent check was started.
     */
    public final boolean checkUpdate(int mode) {
        boolean doSilent = false;

        if (mode == 0) {
            openUrlTo("t:cp:", null, 0);
            return true;
        }

        // An interval of 0 disables silent checks. checkPending is never cleared in this method,
        // so at most one silent check starts from here.
        if (!cacheLoaded
                && (System.currentTimeMillis() - Config.lastUpdateCheck)
                        > Config.updateCheckInterval
                && Config.updateCheckInterval != 0L) {
            // The timestamp is written before the request is opened, so a failed request does not
            // retry until the next interval has passed. The default interval is 86400000 ms, which
            // is 24 hours.
            Config.lastUpdateCheck = System.currentTimeMillis();
            cacheLoaded = true;
            doSilent = true;

            openUrlTo("t:acp:", null, 0);
        }
        return doSilent;
    }

    private final void showHomeScreen() {
        app.screen = new ProgressScreen(app, 1);

        display.setCurrent(app.screen);
    }

    private final void clearIcons() {
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }
    }

    /**
     * Removes record stores 0, 3 and 5 and restores the defaults in memory. Only then does it
     * save, so the stores are rewritten with the defaults. The start page is reopened last.
     */
    private final void resetSettings() {
        Config.deleteStore(Config.recordNames[0]);
        Config.deleteStore(Config.recordNames[3]);
        Config.deleteStore(Config.recordNames[5]);
        // With the stores gone, every setting returns to its default.
        Config.cinitclone();
        customIconId = 0;
        defaultContentLength = 0;
        Config.lastUpdateCheck = 0L;
        Config.updateCheckInterval = 86400000L;

        FileBrowserScreen.lastDirectory = "/";

        SessionInfo.saveDirectory = "/";

        visitedPages.removeAllElements();
        searchResults.removeAllElements();
        keywordsList.removeAllElements();
        keywordsData.removeAllElements();

        Config.featureFlags = new boolean[]{
            true, true, true, false, false
        };
        Config.maxEntries = 30;

        Config.save();
        saveAllSettings();
        clearIcons();
        openStartPage();
    }

    /**
     * The empty page is forwarded before it is written, so the form fills an already shown page. A
     * writer error is swallowed and refreshView still runs.
     */
    private final void buildSettingsForm() {
        DocumentPainter doc = new DocumentPainter(this, (byte) 1);

        ArrayUtil s = new ArrayUtil();
        doc.addItem(s);
        forwardToCurrent(doc);

        ArrayUtil x = s;

        try {
            x.mode = 4;
            String[] labels = WebClient.settingsLabels;

            PageBuilder w;
            w = PageBuilder.create(x);
            w.begin(512, 0);

            // colors needs at least 77 entries.
            int headerColor = itemOffsets[76];

            w.startBlock();
            w.setTitle(labels[24]);
            w.setBackground(headerColor, true);
            // 16777215 is 0xFFFFFF, so the section captions are drawn in white on headerColor.
            w.setColor(16777215);
            w.addCaption(WebClient.commandLabels[18], -1);

            w.endCaption();
            w.setWrap(true);

            w.startSection();
            w.addText(labels[0]);
            Vector choices = new Vector(3);
            int n = 0;
            while (n < 3) {
                // Every select uses the option index as its string value and preselects the index
                // equal to the stored Config value, so Config keeps indices, not sizes.
                choices.addElement(PageBuilder.option(labels[n + 1],
                        String.valueOf(n), Config.fontSize == n
                ));

                n++;
            }
            byte[] bkey = "ext:bs_font".getBytes("UTF-8");
            w.addSelect(bkey, bkey,
                    false, false, -1, Config.fontSize,
                    choices, contentWidth
            );

            w.addText(labels[14]);
            // Index 0 is labels[35] and indices 1 to 6 are the sizes. For example, dataSize 3
            // shows "25K".
            String[] sizeStrings = new String[]{
                labels[35],
                "8K", "15K", "25K", "50K", "100K", "200K"
            };
            Vector dataSizeChoices = new Vector(7);
            n = 0;
            while (n < 7) {
                dataSizeChoices.addElement(PageBuilder.option(
                        sizeStrings[n],
                        String.valueOf(n), Config.dataSize == n
                ));

                n++;
            }
            byte[] dsize = "ext:bs_data_size".getBytes("UTF-8");
            w.addSelect(dsize, dsize,
                    false, false, -1, Config.dataSize,
                    dataSizeChoices, contentWidth
            );

            w.addText(labels[4]);
            Vector imgChoices = new Vector(5);
            n = 0;
            while (n < 5) {
                imgChoices.addElement(PageBuilder.option(
                        labels[n + 5],
                        String.valueOf(n), Config.imageMode == n
                ));

                n++;
            }
            byte[] img = "ext:bs_image".getBytes("UTF-8");
            w.addSelect(img, img,
                    false, false, -1, Config.imageMode,
                    imgChoices, contentWidth
            );

            if (isSupportedState()) {
                w.addText(labels[40]);
                Vector nList = new Vector(2);

                n = 0;
                while (n < 2) {
                    nList.addElement(PageBuilder.option(
                            labels[n + 41],
                            String.valueOf(n), Config.tscMode == n
                    ));

                    n++;
                }
                byte[] ekey = "ext:tsc".getBytes("UTF-8");
                w.addSelect(ekey, ekey,
                        false, false, -1, Config.tscMode,
                        nList, contentWidth
                );

            }
            w.addText(labels[43]);
            Vector rowList = new Vector(4);
            // scrollStep stores the index 0 to 3, not the row count. For example, 2 shows "12"
            // followed by infoMessages[31].
            String[] rowState = new String[]{
                "4", "8", "12", "15"
            };
            n = 0;
            while (n < 4) {
                rowList.addElement(PageBuilder.option(
                        new StringBuffer().append(rowState[n]).append(WebClient.infoMessages[31]).toString(),
                        String.valueOf(n),
                        Config.scrollStep == n
                ));

                n++;
            }
            byte[] rkey = "ext:scroll".getBytes("UTF-8");
            w.addSelect(rkey, rkey,
                    false, false, -1, Config.scrollStep,
                    rowList, contentWidth
            );

            byte[] fullKey = "ext:bs_full_screen".getBytes("UTF-8");
            w.addCheckbox(fullKey, fullKey,
                    -1, Config.fullScreen,
                    2, fullKey,
                    false, false
            );

            w.addText(labels[23]);
            w.lineBreak();
            byte[] folderKey = "ext:us_fol".getBytes("UTF-8");
            w.addCheckbox(folderKey, folderKey,
                    -1, Config.folderMode == 1,
                    2, folderKey,
                    false, false
            );

            w.addText(labels[34]);
            w.lineBreak();

            w.setBackground(headerColor, true);
            w.setColor(16777215);
            w.addCaption(WebClient.commandLabels[19], -1);
            w.endCaption();
            w.setWrap(true);

            w.startSection();
            w.addText(labels[30]);
            Vector uActDo = new Vector(5);
            String[] uActDoStates = new String[]{
                labels[36],
                "PHONE UA", "OPENWAVE", "OPERA"
            };
            n = 0;
            for (;
                    n < uActDoStates.length;
                    n++) {
                uActDo.addElement(PageBuilder.option(
                        uActDoStates[n],
                        String.valueOf(n), Config.userAgentType == n
                ));

            }
            byte[] uaKey = "ext:bh_uat".getBytes("UTF-8");
            w.addSelect(uaKey, uaKey,
                    false, false, -1, Config.userAgentType,
                    uActDo, contentWidth
            );

            w.addText(labels[45]);
            Vector proxyStates = new Vector(5);
            String[] portStates = new String[]{
                labels[44],
                new StringBuffer().append(labels[46]).append(1).toString()
            };
            n = 0;
            while (n < 2) {
                proxyStates.addElement(PageBuilder.option(
                        portStates[n],
                        String.valueOf(n), Config.proxyMode == n
                ));

                n++;
            }
            byte[] proxyKey = "ext:pxy".getBytes("UTF-8");
            w.addSelect(proxyKey, proxyKey,
                    false, false, -1, Config.proxyMode,
                    proxyStates, contentWidth
            );

            if (isAccessAllowed()) {
                w.addText(labels[15]);
                String[] upDownStates = new String[]{"100K", "300K", "600K", "1M"};
                // an out-of-range stored value falls back to the second entry
                int param = Config.downloadSize % upDownStates.length == Config.downloadSize ? Config.downloadSize : 1;
                Vector upDownChoices = new Vector(upDownStates.length);
                n = 0;
                while (n < upDownStates.length) {
                    upDownChoices.addElement(PageBuilder.option(
                            upDownStates[n],
                            String.valueOf(n), param == n
                    ));

                    n++;
                }
                byte[] downKey = "ext:bs_down_size".getBytes("UTF-8");
                w.addSelect(downKey, downKey,
                        false, false, -1, (byte) param,
                        upDownChoices, contentWidth
                );

            }
            byte[] shlKey = "ext:bh_shl".getBytes("UTF-8");
            w.addCheckbox(shlKey, shlKey,
                    -1, Config.shlOption == 1,
                    2, shlKey,
                    false, false
            );

            w.addText(labels[38]);
            w.lineBreak();
            w.setBackground(headerColor, true);
            w.setColor(16777215);
            w.addCaption(WebClient.commandLabels[20], -1);
            w.endCaption();
            w.setWrap(true);
            w.startSection();
            w.lineBreak();
            w.addText(labels[18]);
            Vector rowStates = new Vector(2);
            n = 0;
            while (n < 2) {
                rowStates.addElement(PageBuilder.option(
                        labels[n + 19],
                        String.valueOf(n), Config.wapPreference == n
                ));

                n++;
            }
            byte[] wapKey = "ext:bs_wap_pre".getBytes("UTF-8");
            w.addSelect(wapKey, wapKey,
                    false, false, -1, Config.wapPreference,
                    rowStates, contentWidth
            );

            w.addText(labels[47]);
            Vector stateColors = new Vector(2);
            n = 0;
            while (n < 2) {
                stateColors.addElement(PageBuilder.option(
                        labels[n + 48],
                        String.valueOf(n), Config.popNews == n
                ));

                n++;
            }
            byte[] newsKey = "ext:bs_pop_news".getBytes("UTF-8");
            w.addSelect(newsKey, newsKey, false, false, -1, Config.popNews,
                    stateColors, contentWidth);

            if (isPrimaryActive()) {
                w.addText(labels[39]);
                int i2 = keyCodes.length;
                Vector levels = new Vector(i2);
                // A negative stored index falls back to the last level. A level of -1 is shown as
                // labels[44] instead of a number.
                if (Config.backlightIndex < 0) {
                    Config.backlightIndex = (byte) (keyCodes.length - 1);
                }
                n = 0;
                while (n < i2) {
                    String t = keyCodes[n] == -1
                            ? labels[44]
                            : new StringBuffer().append("")
                            .append(keyCodes[n])
                            .toString();

                    levels.addElement(PageBuilder.option(t, String.valueOf(n), Config.backlightIndex == n));
                    n++;
                }
                byte[] lightKey = "ext:bs_backlight".getBytes("UTF-8");
                w.addSelect(lightKey, lightKey, false, false, -1, Config.backlightIndex,
                        levels, contentWidth);

            }
            byte[] smoothKey = "ext:bs_smooth_roll".getBytes("UTF-8");
            w.addCheckbox(smoothKey, smoothKey,
                    -1, Config.smoothRoll, 2, smoothKey, false, false);

            w.addText(labels[22]);
            w.lineBreak();
            byte[] dwapKey = "ext:bh_dwap".getBytes("UTF-8");
            // The checkbox is checked when directWapOff is false.
            w.addCheckbox(dwapKey, dwapKey, -1, !Config.directWapOff, 2, dwapKey, false, false);

            w.addText(labels[31]);
            w.lineBreak();
            w.end();
            w.finish();

            Bytes.flush();
        } catch (Exception e1) {

        }
        refresh();
    }

    /**
     * Builds a choice page from row.entries, taking the label from element 0 of each entry.
     * modes[0] == 1 selects multi-choice.
     */
    final void showHistory(Row row) {
        try {
            DocumentPainter doc = new DocumentPainter(this, (byte) 9);
            ArrayUtil state = new ArrayUtil();
            doc.addItem(state);
            forwardToCurrent(doc);

            Row row1 = row;
            ArrayUtil state1;
            state1 = state;
            try {
                state1.mode = 4;
                state1.flags |= 8;

                PageBuilder w;
                w = PageBuilder.create(state1);
                w.begin(512, 0);
                w.setTitle(WebClient.infoMessages[5]);
                w.startBlock();
                boolean multi = row1.modes[0] == 1;
                Vector v;
                int size = (v = row1.entries).size();

                for (int i = 0; i < size; i++) {
                    Object[] r = (Object[]) v.elementAt(i);
                    Object[] m = new Object[] {
                        r[0], new Boolean(false)
                    };

                    if (multi) {
                        m[1] = new Boolean((row1.selection[i] == 1));
                    }
                    w.addChoice(m, multi);
                }
                // In single-choice mode selection[0] is an entry index and is applied only when it
                // lies in 0..size-1; in multi-choice mode each selection[i] equal to 1 checks
                // entry i.
                if (!multi && row1.selection[0] >= 0 && row1.selection[0] < size) {
                    state1.selectedIndex = (short) row1.selection[0];
                }
                w.end();
                w.finish();
            } catch (Throwable e) {

            }
            // The stored selection is applied only after the writer has produced state.items.
            if (state.selectedIndex != -1) {
                doc.selectItem(state, state.selectedIndex);
            }
        } catch (Exception e) {

        }
        refresh();
    }

    private final void setFontSize(int size) {
        Config.fontSize = (byte) size;
        Config.apply();
        saveAllSettings();
        refresh();
    }

    /**
     * Icons are cleared after the new encoding is applied so they are not reused. Settings are
     * saved before the view refreshes.
     */
    private final void setEncoding(int encoding) {
        Config.encoding = (byte) encoding;
        Config.apply();
        clearIcons();
        saveAllSettings();
        refresh();
    }

    /**
     * Does nothing while the page is busy. The key menu is built on first use and kept in
     * bookmarkMenu.
     */
    private final void showKeyMenu(DocumentPainter current) {
        DocumentPainter dp = current;
        if (dp.isLoading()) {
            return;
        }
        // the numeric key menu is built once and reused
        if (extraMenu == null) {
            Game game = this;
            if (game.extraMenu != null) {
                game.extraMenu = null;
            }
            game.extraMenu = new Dialog(
                    12, -125,
                    game
            );
            for (int i = 0; i <= 9; i++) {
                String label = new StringBuffer().append(
                        i).append("").toString();

                // Digit i gets id -(i + 1001). For example, key 3 gets -1004. "*" and "#" follow
                // as -1011 and -1012.
                int u = i + 1001;

                game.extraMenu.insertItem(
                        Bytes.concat3(label, ".",
                                WebClient.browseLabels[i]
                        ), -u, (byte) 0, null
                );
            }

            String label2 = "*.";

            label2 = new StringBuffer().append(
                    label2).append(
                    WebClient.browseLabels[10]).toString();

            game.extraMenu.insertItem(label2, -1011, (byte) 0, null);
            String label3 = "#.";
            label3 = new StringBuffer().append(
                    label3).append(
                    WebClient.browseLabels[11]).toString();
            game.extraMenu.insertItem(label3, -1012, (byte) 0, null);
        }

        String k = "1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd";
        // The panel is centered on the width of the sample label k in font counter, and placed 5
        // px above fontSizes[0].
        int x = (contentWidth - Bytes.textWidth(scrollX, k)) / 2;
        int y = paddings[0] - 5;
        dp.openPanel(null, extraMenu, x, y);
        refresh();
    }

    private void showLinkOptions(DocumentPainter current, String[] options) {
        try {
            DocumentPainter doc = current;

            // A null page falls back to the current page.
            if (current == null) {
                doc = getCurrentPage();
            }

            ArrayUtil state = new ArrayUtil();

            buildLinkOptions(state, options, (byte) 0);
            doc.addItem(state);

            refresh();
        } catch (Exception e) {

        }
    }

    /**
     * Writes a link options page into s: the file name from linkRef[3], a download link, an
     * optional second download link and an optional back link. mode is set to 4 only when every
     * step succeeded.
     */
    private static void buildLinkOptions(ArrayUtil s, String[] tag, byte linkStateEx) {
        String[] linkRef = new String[6];
        try {
            // tag fills at most six slots. A longer tag throws here, the exception is swallowed,
            // and s stays unwritten with its mode unchanged. A shorter tag leaves the remaining
            // slots null.
            System.arraycopy(tag, 0, linkRef, 0, tag.length);
            ArrayUtil r = s;

            PageBuilder w;
            w = PageBuilder.create(s);
            w.begin(512, 0);

            w.startBlock();
            w.setTitle(WebClient.infoMessages[62]);

            linkRef = LinkInfo.build(
                    linkRef[0], linkRef[1], linkRef[2], linkRef[3], linkRef[4], linkRef[5]
            );
            String uName = linkRef[3];
            r.extras.addElement(linkRef);
            w.addText(" ");
            w.beginBold();
            w.addText(new StringBuffer().append(WebClient.infoMessages[77]).append(": ").toString());
            w.endBold();
            w.addText(uName);
            w.lineBreak();

            String ds;
            short flags;
            // The base flags are 5 (bits 1 and 4) for other files and 3 (bits 1 and 2) for a Java
            // file or JAR/JAD MIME type.
            if (!isJavaFile(linkRef[0]) && !isJarMime(linkRef[5])) {
                ds = WebClient.infoMessages[79];
                flags = 5;
            } else {
                ds = WebClient.infoMessages[78];
                flags = 3;
            }
            w.addText(" ");

            // The suffix infoMessages[90] is added only for a Java file or JAR/JAD MIME type on
            // platformType 0; every other case gets the plain label.
            if (!isJavaFile(linkRef[0]) && !isJarMime(linkRef[5]) || Bytes.platformType != 0) {
                w.addLink(ds, Bytes.concat5("ext:dwbywap:", "||",
                        linkRef[0], "||", linkRef[1]
                ));

            } else {
                w.addLink(new StringBuffer().append(ds).append(WebClient.infoMessages[90]).toString(),
                        Bytes.concat5("ext:dwbywap:", "||", linkRef[0], "||", linkRef[1])
                );
            }
            w.newLine();

            if (isAccessAllowed()) {
                String a = WebClient.infoMessages[80];
                w.addText("  ");
                if (Bytes.platformType == 0 && (isJavaFile(linkRef[0]) || isJarMime(linkRef[5]))) {
                    flags |= 0x20;
                    w.addLink(new StringBuffer().append(a).append(WebClient.infoMessages[91]).toString(),
                            Bytes.concat5("ext:dwbyucweb:", "||", linkRef[0], "||", linkRef[1])
                    );

                } else {
                    w.addLink(a, Bytes.concat5("ext:dwbyucweb:", "||", linkRef[0], "||", linkRef[1]));
                    flags |= 8;
                }
                w.newLine();
            }
            // The back link is added only for linkStateEx 0, which is what showLinkOptions passes.
            if (linkStateEx == 0) {

                String neturl = WebClient.infoMessages[81];

                w.addText("  ");
                w.addLink(neturl, "ext:back");
            }

            // Only bits 1, 2, 4, 8 and 32 are passed to the writer. For example, a non-Java link
            // with access allowed ends with 5 | 8 = 13, which sets flags 1, 4 and 8.
            if (Bytes.hasFlag(flags, 1)) {
                w.setFlag(1);
            }

            if (Bytes.hasFlag(flags, 2)) {
                w.setFlag(2);
            }

            if (Bytes.hasFlag(flags, 4)) {
                w.setFlag(4);
            }

            if (Bytes.hasFlag(flags, 8)) {
                w.setFlag(8);
            }

            if (Bytes.hasFlag(flags, 32)) {
                w.setFlag(32);
            }

            w.end();
            w.finish();

            r.mode = 4;

        } catch (Exception e) {

        }
    }

    /**
     * Case-insensitive substring match, so "a.JAR.txt" also counts. Input that Bytes.isEmpty
     * rejects returns false.
     */
    private static boolean isJavaFile(String pathNode) {
        boolean is = false;

        String[] exts = new String[]{
            ".jar", ".jad"
        };
        for (int i = 0; !Bytes.isEmpty(pathNode) && i < exts.length; i++) {
            if (pathNode.toLowerCase().indexOf(exts[i]) != -1) {
                is = true;
                break;
            }
        }
        return is;
    }

    /**
     * Whole-string, case-insensitive match on the JAD and JAR MIME types. A type with parameters,
     * such as "application/java-archive; x", does not match. Input without text returns false.
     */
    private static boolean isJarMime(String mime) {
        boolean isJar = false;
        String lowerMime = mime;
        if (Bytes.hasText(mime)) {
            if (lowerMime.toLowerCase().equals("text/vnd.sun.j2me.app-descriptor")
                    || lowerMime.toLowerCase().equals("application/java-archive")) {
                isJar = true;
            }
        }
        return isJar;
    }

    /**
     * When both data[2] and data[3] are null, the link info is rebuilt from data[0] and data[1]
     * with empty strings for the rest. If data is too short, the exception is swallowed and the
     * array is used as given.
     */
    private final void showSaveDialog(DocumentPainter current, String[] fileData) {
        String[] data = fileData;
        try {
            if (data[2] == null && data[3] == null) {
                String pathNode = data[1];
                data = LinkInfo.build(data[0], pathNode, "", "", "", "");
            }
        } catch (Exception e) {

        }

        DocumentPainter doc = current;
        String[] tokens = data;
        doc.tag = tokens;
        byte[] title = Bytes.toBytes(WebClient.fileLabels[23]);
        boolean modified = false;
        String shortName;

        // the proposed name is sanitized; the form notes when it differs
        if (doc.tag == null || !(doc.tag instanceof String[])) {
            shortName = WebClient.fileLabels[25];
        } else if ((tokens = (String[]) doc.tag).length <= 3 || tokens[3] == null || tokens[3].length() <= 0) {
            shortName = WebClient.fileLabels[25];
        } else {

            String rawName = tokens[3];
            String sanitized = sanitizeFileName(rawName);
            shortName = sanitized;
            if (!sanitized.equals(rawName)) {
                modified = true;
            }

        }
        showDownloadForm(doc, title, Bytes.toBytes(shortName), "ext:dwsave", modified);
    }

    /**
     * Only on platformType 0 and only for Java file names, every dot is replaced. For example,
     * "game.jar" becomes "game_jar". Any other name is returned unchanged.
     */
    public static String sanitizeFileName(String s) {
        String pathName = s;

        if (Bytes.platformType == 0 && isJavaFile(pathName)) {
            try {
                String pathName2;
                pathName2 = pathName.replace('.', '_');
                pathName = pathName2;
            } catch (Exception e) {

            }
        }
        return pathName;
    }

    /** Opens the file picker for the focused file field of a form. */
    public final void nextPage() {
        openNewPage(2);
    }

    /**
     * Opens a popup form of type 7 over doc. An attach failure is ignored and the form is still
     * built. The form posts to fileName with the edited name in "dwfn"; the folder field "dwurl"
     * (subtype -121) shows the save directory and opens the folder picker.
     */
    private void showDownloadForm(DocumentPainter doc, byte[] body, byte[] fileNameBytes, String fileName, boolean wasModified) {
        DocumentPainter doc1 = new DocumentPainter(this);
        ArrayUtil data;

        data = new ArrayUtil();
        data.popup = true;
        data.setType(7);
        doc1.addItem(data);
        try {
            doc.setChild(doc1);
        } catch (Exception e) {

        }
        String shortName = fileName;
        byte[] shortNameBytes = fileNameBytes;
        byte[] title = body;
        ArrayUtil shortName1;
        shortName1 = data;
        try {
            shortName1.action = shortName;

            shortName1.mode = 8;
            PageBuilder w;
            w = PageBuilder.create(shortName1);
            w.begin(512, 0);
            w.startBlock();
            w.addTextBytes(title);
            w.newLine();
            w.addText(WebClient.fileLabels[24]);
            byte[] r = Bytes.toBytes("dwfn");
            w.addInput(r, shortNameBytes, r, 1, -1, 1024, 0, -1, false);
            w.addText(WebClient.fileLabels[26]);
            int r1 = w.beginForm(Bytes.toBytes(shortName), null, null, (byte) 1, (byte) 0);
            byte[] id = Bytes.toBytes("dwurl");
            w.addHidden(id, r1, id, Bytes.toBytes(
                    "/".equals(SessionInfo.saveDirectory)
                            ? WebClient.fileLabels[27]
                            : SessionInfo.saveDirectory),
                    (byte) 135);
            byte[] downloadTitle = Bytes.toBytes("down");
            w.addSubmit(downloadTitle, title, r1, 4, null, downloadTitle);
            // The notes below the submit button are red. The name-changed note appears only when
            // wasModified is true.
            w.setColor(0xff0000);
            w.newLine();
            w.newLine();
            w.addText(Bytes.concat2("  ", WebClient.fileLabels[49]));
            w.newLine();
            if (wasModified) {
                w.addText(Bytes.concat2(WebClient.fileLabels[35],
                        WebClient.fileLabels[36]));
                w.newLine();
            }
            w.addText(WebClient.fileLabels[50]);
            w.newLine();
            w.addText(WebClient.fileLabels[51]);
            w.newLine();
            w.addText(WebClient.fileLabels[52]);
            w.newLine();
            w.addText(WebClient.fileLabels[53]);
            w.newLine();
            w.endCaption();
            w.end();
            w.finish();
        } catch (Exception e) {

        }
        // The back handler is set after the form is written, whether or not writing succeeded.
        doc1.setBars(null, dialogRightBar);

        refresh();
    }

    /** Opens the folder picker for the focused folder field of a form (the download form's dwurl). */
    public final void showMainMenu()
    {
        openNewPage(1);
    }

    private final void saveDownload(ArrayUtil item)
    {
        DocumentPainter slot = getCurrentPage();
        // The download form (showDownloadForm) carries ext:dwsave as its action.
        String tag = slot.getSelectedItem().action;

        if("ext:dwsave".equals(tag))
        {
            try
            {
                Object obj = getActivePage().tag;
                String s1;

                pushPage(1);

                if(mainPainter != null && obj instanceof String[])
                {
                    // When the item carries a dwfn parameter, that name overrides element 3 of the
                    // tag array before the files are saved.
                    if(item != null)
                    {
                        s1 = (String) Bytes.loadParams(item).get("dwfn");
                        obj = withFileName(s1, obj);

                    }

                    String[] as = (String[])obj;
                    SessionInfo pagedata = (SessionInfo) mainPainter.skin;
                    pagedata.saveFiles(as, SessionInfo.saveDirectory);
                }

                // The page is released before pushing mode 2, which reports to the user.
                releasePage();
                pushPage(2);
                return;
            }
            catch(Exception e)
            {
                // A failure whose message is exactly "exist" only shows a notice. Any other
                // failure offers the three option labels instead.
                if(e.toString().trim().equals("java.lang.Exception: exist"))
                {
                    showUrl(WebClient.fileLabels[31], null);
                    return;
                }

                String labels[] = {WebClient.fileLabels[29],
                                    WebClient.fileLabels[30],
                                    WebClient.fileLabels[34]};

                getCurrentPage().showMenu(labels, 1, 3);
            }

        }
    }

    /**
     * A non-blank name replaces element 3 of the array in place. Blank names and arrays too short
     * for that slot leave it untouched. The same object is always returned.
     */
    private static Object withFileName(String fn, Object obj) {
        if(fn != null && fn.length() > 0)
        {
            String[] sa = (String[]) obj;
            if(sa.length < 3)
                return obj;
            try
            {
                if(sa[3] != fn)
                    sa[3] = fn;
            }
            catch(Exception e)
            {
                return obj;
            }
            return obj;
        }
        return obj;
    }

    /**
     * Releases the current DocumentPainter.
     */
    public final void releasePage()
    {
        Game _this = this;
        // The page is released first, and the view is refreshed before the active page's tag and
        // data are cleared.
        _this.getCurrentPage().release();

        _this.refresh();

        if(_this.getActivePage() != null)
        {
            _this.getActivePage().tag = null;
            _this.getActivePage().data = null;
        }
        Bytes.reset();
    }

    private final void startDownload(ArrayUtil item)
    {
        String dwfn = (String) Bytes.loadParams(item).get("dwfn");
        // The active page's data is saved under the file name from the item's dwfn parameter.
        new SessionInfo(this).saveAs(SessionInfo.saveDirectory, dwfn, getActivePage().data);
    }

    private final void showInputBox()
    {
        TextBox inputbox = new TextBox(WebClient.inputLabels[27], "", 512, 4);
        inputbox.addCommand(backCommand);
        inputbox.addCommand(dismissCommand);
        inputbox.addCommand(searchCommand);
        inputbox.addCommand(okCommand2);
        inputbox.addCommand(cancelCommand);
        inputbox.setCommandListener(this);
        display.setCurrent(inputbox);
    }


    public final void handleLink(DocumentPainter uiElement, String tag[])
    {
        showLinkOptions(uiElement, tag);
    }

    public final void dispatchAction(DocumentPainter parent, String[] tag, byte type)
    {
        switch(type)
        {

        case 0:
            showSaveDialog(parent, tag);
            return;

        case 1:
            String choosePanel = tag[0];
            // The application exits only when the command returns 1 and Bytes.isMode is 0.
            if(openExternal(choosePanel) == 1 && Bytes.isMode == 0)
            {
                exitApp();
                return;
            }
            return;

        // In mode 1, Java files ask through action 49 with the whole array and other files open the
        // save dialog. In any other mode, action 60 asks with the first element only. Unknown types
        // are ignored.
        case 2:
            String as1[] = tag;
            if(Config.mode == 1)
            {
                if(isJavaFile(as1[0]))
                {
                    dispatchAction((byte)49, (byte)-1, as1);
                    return;
                } else
                {
                    showSaveDialog(parent, as1);
                    return;
                }
            } else
            {
                dispatchAction((byte)60, (byte)-1, as1[0]);
                return;
            }
        }
    }

    private final void shareLink()
    {
        DocumentPainter panel = getCurrentPage();
        if(panel == null)
            return;
        ArrayUtil item = panel.getSelectedItem();
        if(item == null)
            return;
        short index = item.selected;
        if(index == -1 || item.url == null || item.url.startsWith("ext:"))
            return;
        byte type = item.kinds[index];
        byte markType = item.flagsArr[index];
        // Only elements of kind 4 are shared. A linked target starting with ext: cancels sharing
        // entirely.
        if(type != 4)
            return;

        Vector tagVector   = new Vector();
        Vector valueVector = new Vector();
        tagVector.addElement("command");
        valueVector.addElement("saveto");
        tagVector.addElement("page_url");
        valueVector.addElement(item.url);

        Object[]    info = DocumentPainter.currentFieldInfo(item);
        String      url  = null;
        if(info != null && (url = (String)info[0]) != null)
        {
            if(url.startsWith("ext:"))
            {
                tagVector.removeAllElements();
                valueVector.removeAllElements();
                return;
            }
            tagVector.addElement("link_url");
            valueVector.addElement(url);
        }

        // Mark type 6 also attaches the element's own string as img_url.
        if(markType == 6)
        {
            String url2 = DocumentPainter.itemString(item, item.selected);
            if(url2 != null)
            {
                tagVector.addElement("img_url");
                valueVector.addElement(url2);
            }
        }

        String tags[]   = new String[tagVector.size()];
        String values[] = new String[valueVector.size()];
        tagVector.copyInto(tags);
        valueVector.copyInto(values);
        // Row 0 holds the parameter names and row 1 holds the values. Both rows must have the same
        // length and order.
        String postParams[][] = new String[2][];
        postParams[0] = tags;
        postParams[1] = values;
        openUrlIn(null, "u:sf", null, 0, postParams);
    }

    private final void downloadLink()
    {
        DocumentPainter slot = getCurrentPage();
        if(slot == null)
            return;
        ArrayUtil item = slot.getSelectedItem();
        if(item == null)
            return;
        short index = item.selected;
        if(index == -1)
            return;
        byte type = item.kinds[index];
        byte markType = item.flagsArr[index];
        if(!Bytes.isLinkKind(type, markType) && !Bytes.isImageKind(type, markType))
            return;
        String url;
        if(Bytes.isLinkKind(type, markType))
        {
            // Strings of four characters or fewer are not treated as URLs, and the current
            // record's first slot is used instead.
            if((url = DocumentPainter.itemString(item, index)) == null || url.length() <= 4)
            {
                Object objs[] = DocumentPainter.currentFieldInfo(item);
                url = (String)objs[0];
            }
        } else
        {
            Object objs2[] = DocumentPainter.currentFieldInfo(item);
            if(objs2 == null)
                return;
            url = (String)objs2[0];
            ((Byte)objs2[1]).byteValue();
        }
        if(url == null || url.startsWith("ext:"))
            return;
        // On kind 1 pages the options menu is shown instead of posting a download. Its array has
        // six slots: the target URL, the page URL, then four empty slots.
        if(item.kind == 1)
        {
            DocumentPainter canvas = getCurrentPage();
            String parts[] = new String[6];
            parts[0] = url;
            parts[1] = item.url;
            parts[2] = null;
            parts[3] = null;
            parts[4] = null;
            parts[5] = null;
            showLinkOptions(canvas, parts);
            return;
        }
        String referrer = item.url;
        String destUrl  = url;
        if(destUrl != null)
        {
            String postKeys[] = new String[3];
            postKeys[0] = "command";
            postKeys[1] = "url";
            postKeys[2] = "ref";
            String postValues[] = new String[3];
            postValues[0] = "download";
            postValues[1] = destUrl;
            // A missing referrer is sent as an empty string, never as null.
            postValues[2] = referrer != null ? referrer : "";
            String postParams[][] = new String[2][];
            postParams[0] = postKeys;
            postParams[1] = postValues;
            openUrlIn(null, "u:udw", null, 0, postParams);
        }
    }

    private void pushPage(int mode)
    {
        // The page of type 8 and its SessionInfo child are built once and reused on later calls.
        if(mainPainter == null)
        {
            mainPainter = new DocumentPainter(this, (byte)8);
            ArrayUtil item = new ArrayUtil();
            SessionInfo pagePanel = new SessionInfo(this, mainPainter);

            ((Skin) pagePanel).apply(item);
            mainPainter.setSkin(pagePanel);
            mainPainter.addItem(item);
        }
        // Mode 2 is refused with a message while the state is 0. Otherwise it continues as mode 0.
        if(mode == 2)
        {
            if(activePageIndex == 0)
            {
                showUrl(WebClient.fileLabels[37], this);
                return;
            }
            mode = 0;
        }
        // Once the state is 0 it is never changed here. The page is added to the list at most
        // once.
        if(activePageIndex != 0)
        {
            activePageIndex = (byte)mode;
            if(pages.indexOf(mainPainter) == -1)
                pages.addElement(mainPainter);
        }
        // Mode 0 makes the last page in the list the current index.
        if(mode == 0)
            markedIndex = pages.size() - 1;
        refresh();
    }

    private final void openNewPage(int mode) {
        int    hibernate = mode;
        Game   _this     = this;

        DocumentPainter last = new DocumentPainter(
            _this,
            (byte) 7
        );
        // The new page is made current before its file-browser child is attached.
        _this.forwardToCurrent(last);

        // Creates the child window and links it
        ArrayUtil item =
            new ArrayUtil();
        FileBrowserScreen fbs =
            new FileBrowserScreen(
                    _this,
                    last,
                    hibernate,
                    0
            );
        fbs.apply(item);
        last.setSkin(fbs);

        _this.refresh();
    }

    private final void applyFormValues(ArrayUtil item) {
        try
        {
            Vector rows = item.rows;
            // The chosen index is read from the picker item before the page is released. The form
            // item is then taken from whatever page is current afterwards.
            short choice = item.selected;

            getCurrentPage().release();

            ArrayUtil pcurItem = getCurrentPage().getSelectedItem();
            short selected = pcurItem.selected;
            short index = pcurItem.cellIndex[selected];

            Row ita = (Row)pcurItem.rows.elementAt(index);
            int optionCount = ita.entries.size();
            int rowCount = rows.size();
            boolean multiple = ita.modes[0] == 1;

            // The checkbox array is sized by option count but filled by row count. If rows
            // outnumber options, the index error is swallowed here and no stored value changes.
            if(multiple)
            {
                // Multiple choice: the checked state of each option
                boolean[] checked = new boolean[optionCount];
                for(int idx = 0; idx < rowCount; idx++)
                {
                    checked[idx] = (Boolean)((Object[])((Row)rows.elementAt(idx)).entries.elementAt(0))[1];
                }
                for(int idx = 0; idx < optionCount; idx++)
                {
                    ita.values[idx] = (byte)(checked[idx] ? 1 : 0);
                }
            }
            else
            {
                // For a single choice only the first slot is used, and it holds the chosen row
                // index.
                ita.values[0] = (byte)choice;
            }

            showHome();
            if(ita.reset)
            {
                try
                {
                    Bytes.decodeString(ita.key);
                }
                catch(Exception e)
                {
                }
                openUrlIn(null, Bytes.resolveUrl(pcurItem), pcurItem, 0, null);
            }
            else if(pcurItem.kind == 1 && !multiple)
            {
                // A four-slot record carries its target text in slot 2. When that is blank, slot 3
                // may point to another form element whose first data entry supplies the text.
                // Nothing opens if both are blank.
                Object[] record = (Object[])ita.entries.elementAt(choice);
                String s1 = null;
                if(record.length == 4)
                {
                    if(record[2] != null)
                        s1 = (String)record[2];
                    // Without content, the value of the form element it points to
                    Row targetElement;
                    if(record[3] != null && Bytes.isBlank(s1)
                            && (targetElement = (Row)pcurItem.rows.elementAt(((FormRef)record[3]).index)) != null
                            && targetElement.data != null)
                    {
                        s1 = Bytes.decodeString((byte[])targetElement.data.elementAt(0));
                    }
                    if(Bytes.isNotBlank(s1))
                        openUrlTo(s1, null, 1);
                }
            }
        }
        catch(Exception exception1)
        {
        }

        refresh();
    }

    private final void loadSettings(ArrayUtil item)
    {
        if(item == null)
            return;
        Vector  rows    = item.rows;
        int     nRows   = rows.size();

        for(int rowIdx = 0; rowIdx < nRows; rowIdx++)
        {
            Row rowData = (Row)rows.elementAt(rowIdx);
            String name    = null;
            try
            {
                name = Bytes.decodeString(rowData.key);
            }
            catch(Exception exception)
            {
            }

            if(name == null || name.length() == 0)
                continue;

            if("ext:bs_font".equals(name))
            {
                Config.fontSetting = rowData.values[0];
            } else
            if("ext:bs_image".equals(name))
            {
                Config.imageSetting = rowData.values[0];
            } else
            if("ext:bs_network".equals(name))
            {
                Config.network = rowData.values[0];
            } else
            if("ext:bs_connect".equals(name))
            {
                Config.connect = rowData.values[0];
            } else
            if("ext:bs_data_size".equals(name))
            {
                Config.dataSize = rowData.values[0];
            } else
            if("ext:bs_wap_pre".equals(name))
            {
                Config.wapPre = rowData.values[0];
            } else
            if("ext:bs_pop_news".equals(name))
            {
                Config.popNews = rowData.values[0];
            } else
            if("ext:bs_smooth_roll".equals(name))
            {
                Config.smoothRoll = rowData.flag;
            } else
            if("ext:tsc".equals(name))
            {
                Config.tsc = rowData.values[0];
            } else
            if("ext:bs_full_screen".equals(name))
            {
                Config.fullScreen = rowData.flag;
            } else
            if("ext:scroll".equals(name))
            {
                Config.scroll = rowData.values[0];
            } else
            if("ext:bh_bt".equals(name))
            {
                Config.bt = rowData.values[0];
            } else
            if("ext:bh_uat".equals(name))
            {
                Config.uat = rowData.values[0];
            } else
            if("ext:bs_network".equals(name))
            {
                Config.network = rowData.values[0];
            } else
            if("ext:bh_shl".equals(name))
            {
                Config.shl = (byte) (rowData.flag ? 1 : 0);
            } else
            if("ext:bh_dwap".equals(name))
            {
                // This setting is stored inverted: a checked box clears dwap.
                Config.dwap = !rowData.flag;
            } else
            if("ext:bh_uz".equals(name))
            {
                Config.uz = rowData.flag;
            } else
            if("ext:us_fol".equals(name))
            {
                Config.fol = (byte) (rowData.flag ? 1 : 0);
            } else
            if("ext:pxy".equals(name))
            {
                Config.pxy = rowData.values[0];
            } else
            if("ext:bs_down_size".equals(name))
            {
                Config.downSize = rowData.values[0];
            } else
            if(isPrimaryActive() && "ext:bs_backlight".equals(name))
            {
                Config.backlight = rowData.values[0];
            }
        }

        // Settings are persisted before they are applied to the layout. The layout is applied
        // again after icons are cleared.
        Config.store();
        saveAllSettings();
        clearIcons();
        saveAllSettings();


    }

    public final void toggleImages2() {
        // Toggles between 0 and 3. The message label index is therefore 5 or 8.
        Config.imageSetting = (byte)
            (Config.imageSetting == 0
            ? 3 : 0);
        Config.store();
        String text = Bytes.format(WebClient.infoMessages[99],
            WebClient.settingsLabels[5 + (int) Config.imageSetting],
            WebClient.infoMessages[100]);
        showUrl((String) text, null);
    }

    private void saveAllSettings() {
        Bytes.flushAll();
        refreshLayout();
        layoutComponents();
        chooseDisplaySizes();
    }

    final void exitApp()
    {
        // Set before saving so that a pause arriving during shutdown does not start a second save
        // through onPause.
        paused = true;
        try
        {
            saveSession(true);
        }
        catch(Exception exception)
        {
        }
        finally
        {
            // Runs even when saving throws, so the application always exits.
            app.notifyDestroyed();
        }
        app = null;
    }

    /**
     * Saves the session unless an exit is already saving it
     */
    public final void onPause()
    {
        if(!paused)
        {
            saveSession(false);
        }
    }

    private void saveSession(boolean isExit)
    {
        flushSaveData(isExit);
        Game _this = this;

        ByteArrayOutputStream baRawBytes = new ByteArrayOutputStream();
        DataOutputStream doOutp = new DataOutputStream(baRawBytes);

        // Fields are written in a fixed order and the session reader must read them back in
        // exactly this order. A null string is written as its start value ("/" or "").
        try {
                doOutp.writeByte(_this.customIconId);
                doOutp.writeInt (defaultContentLength);
                doOutp.writeLong(Config.timestampA);
                doOutp.writeLong(Config.timestampB);
                doOutp.writeLong(0L);
            doOutp.writeUTF(FileBrowserScreen.lastDirectory == null ? "/" : FileBrowserScreen.lastDirectory);
                doOutp.writeUTF (SessionInfo.saveDirectory == null ? "/" : SessionInfo.saveDirectory);

                // Counts are written as single bytes, so only their low 8 bits reach the stream.
                // The same holds for the history and bookmark counts below.
                doOutp.writeByte(Config.flags.length);
                for(int nStatIndex = 0; nStatIndex < Config.flags.length; nStatIndex++)
                    doOutp.writeBoolean(Config.flags[nStatIndex]);

                doOutp.writeShort(Config.timeout);

                int nHistSlot, nHistGot;
                nHistSlot = nHistGot =
            visitedPages.size();

                // With less than 512 KiB of storage only the last 5 history entries are saved
                if(nHistGot >= 5 &&
            524288 > Config.limitFor(Config.limits[3]))
            nHistGot = 5;
            doOutp.writeByte(nHistGot);
            for(int nHistIndex = nHistSlot - nHistGot; nHistIndex < nHistSlot; nHistIndex++)
            {
                Label menuItem = (Label)visitedPages.elementAt(nHistIndex);
                doOutp.writeByte(menuItem.type);
                doOutp.writeUTF (menuItem.title);
                doOutp.writeUTF (menuItem.url);
            }

                doOutp.writeByte(searchResults.size());
                for(int nBMIndex = 0; nBMIndex < searchResults.size(); nBMIndex++)
                    doOutp.writeUTF((String)searchResults.elementAt(nBMIndex));

                Controller.writeTo(doOutp);

            writeEntries(_this.cacheEntries, doOutp);

            doOutp.writeUTF(Game.serverUrl == null ? "" : Game.serverUrl);
            doOutp.writeUTF(Game.identifier == null ? "" : Game.identifier);
            doOutp.writeBoolean(Game.pageHasImages);
            doOutp.writeLong(Game.idleTime);
            // The open tabs are kept by Exit only: a pause or a stop from outside keeps none.
            Controller.writeTabs(doOutp, isExit ? pages : null, mainPainter);
            // The favourites (Favorites): byte n + n x (UTF title, UTF url).
            doOutp.writeByte(Favorites.activeItems.size());
            for (int i = 0; i < Favorites.activeItems.size(); i++) {
                doOutp.writeUTF(Favorites.findItem(i).title);
                doOutp.writeUTF(Favorites.findItem(i).url);
            }
            Config.storeSession(
                baRawBytes.toByteArray(),
                isExit
            );
        }
        catch(Exception exception1) {}
        finally
        {
            // Release the streams
            try
            {
                doOutp.close();
            }
            catch(Exception exception3)
            {
            }
            try
            {
                baRawBytes.close();
            }
            catch(Exception exception4)
            {
            }
        }
        // The URL lists are saved even when building or storing the session record failed.
        saveUrlLists(isExit);
    }

    public final void flushSaveData(boolean tail)
    {
        if(mainPainter != null)
            SessionInfo.flush(
                ((SessionInfo)mainPainter.skin).store,
                tail
            );
    }

    private static void openHelpPage(ArrayUtil item)
    {
        try {
            // Failures while building the start page are ignored, leaving the item partly filled.
            item.setUrl("ext:startpage");
        item.kind = 2;
        PageBuilder panel = PageBuilder.create(
            item
        );
        panel.setSize(512, 3);

        panel.open();
        panel.beginCenter();
        panel.heading(
            WebClient.infoMessages[10]
        );
        panel.endCenter();
        panel.rule();
        panel.link(WebClient.linkLabels[12], "ext:lp:lp_help");
        panel.close();
        panel.finish();
        } catch(Exception e)
        {
        }
    }

    public final void openMessagePage(ArrayUtil item, String[] lines, int kind)
    {
        try
        {
            item.setKind(7);
            item.setUrl("ext:msg");
            item.kind = 0;
            item.mask = 1023;
        String[] labels = WebClient.infoMessages;
        PageBuilder panel =
            PageBuilder.createWith(item, true, 1);
        panel.setSize(512, 0);
        panel.open();
        // Colors must already be loaded. A missing table throws, and the exception is swallowed,
        // leaving the page unbuilt.
        int fg = itemOffsets[116];
        int bg = itemOffsets[117];
        panel.setForeground(fg);
        panel.setBackground(bg);
            // Kinds 0 and 2 share one title. Any kind other than 0 to 3 gets no title.
            switch (kind) {
                case 0:
                case 2:
                    panel.title(labels[29]);
                    break;

                case 3:
                    panel.title(WebClient.fileLabels[32]);
                    break;

                case 1:
                panel.title(labels[70]);
            }
            int n = 0;
            final int count = lines.length;
            while (n < count) {
                panel.text(lines[n]);
                panel.newLine();
                n++;
            }
            panel.endBlock();
            panel.close();
            panel.finish();
        }
        catch(Exception exception)
        {
        }
    }

    private final void showSizeBox()
    {
        String defval = String.valueOf(Config.timeout);
        TextBox inputbox = new TextBox(WebClient.infoMessages[92], defval, 100, 2);
        inputbox.addCommand(moreCommand2);
        inputbox.addCommand(dismissCommand);
        inputbox.setCommandListener(this);
        display.setCurrent(inputbox);
    }

    private final void setFontSizeFromInput(String sizeStr)
    {
        try
        {
            int size = Bytes.parseSize(sizeStr);
            // Accepted sizes run from 30 to 999 inclusive. Out-of-range input only shows a message
            // and leaves the size unchanged. Unparsable input is ignored silently.
            if((size < 30) || (size > 999))
            {
                String emsg = WebClient.infoMessages[93];
                showUrl(emsg, null);
                return;
            }
            Config.timeout = (short)size;
            ArrayUtil item = getCurrentPage().getSelectedItem();
            String uc = "t:arf";
            // Example: size 120 gives the argument "120;" for the t:arf URL, which wraps the
            // current item URL.
            String uo = size + ";";
            String url = Bytes.format(uc, uo, item.url);
            item.setUrl(url);
            openPage(item);
            showHome();
            return;
        }
        catch(Exception e)
        {
            return;
        }
    }

    private final void openSmsPage(String phone, String body)
    {
        try
        {
            DocumentPainter c3 = getCurrentPage();
            ArrayUtil item = new ArrayUtil();

            item.setUrl("ext:sms");
            item.kind = 4;

            String[] labels = WebClient.infoMessages;
            PageBuilder panel = PageBuilder.create(item);

            panel.setSize(512, 0);
            panel.open();
            panel.title(labels[28]);

            int form0 = panel.beginForm(Bytes.encodeKey("ext:sms"), null, null, (byte)1, (byte)0);
            if (Bytes.isNotBlank((String) null)) {
                panel.text(null);
                panel.closeText();
                panel.newLine();
            }

            // Number field
            panel.text(labels[23]);
            panel.newLine();

            byte[] sv = Bytes.encodeKey("ext:num");
            // The phone number and body fill the initial values of their inputs. Both inputs are
            // limited to 1024.
            byte[] form0i  = Bytes.encodeKey(phone);

            panel.addInput(
                sv,
                form0i,
                sv,
                1,
                0,
                1024,
                0,
                form0,
                false
            );
            // Message text
            panel.text(labels[24]);
            panel.newLine();

            String k_1 = "txt";
            byte[] os1 = Bytes.encodeKey(k_1);
            byte[] form1iname  = Bytes.encodeKey(body);
            panel.addInput(
                os1,
                form1iname,
                os1,
                4,
                0,
                1024,
                18,
                form0,
                false
            );

            // Send button
            String j_pdx2 = "send";
            byte[] sv2 = Bytes.encodeKey(j_pdx2);
            byte[] form0i2 = Bytes.encodeKey(labels[25]);
            panel.addButton(
            sv2,
            form0i2,
            form0,
            4,
            null,
            sv2
            );
            panel.newLine();

            panel.text(WebClient.infoMessages[29]);
            panel.newLine();
            panel.text(WebClient.infoMessages[103]);
            panel.close();
            panel.finish();

            // The page is attached and given a back bar only after it has been fully built.
            c3.addItem(item);
            c3.setBars(defaultLeftBar, null);
            refresh();
        }
        catch(Exception exception)
        {
        }
    }

    private final void openPageFromData(ArrayUtil item, String url)
    {
        try
        {
        byte[] data = Bytes.readResource(url, this);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        PacketReader bb = new PacketReader(bais);
        PacketCodec protocol = new PacketCodec(
            this,
            getActivePage(),
            item,
            dis,
            bb
        );
        protocol.start((Label)null, (Slot2)null);
        protocol.parse();
        protocol.finish();
        // The item's kind is reset only when the whole stream has been parsed.
        item.kind = 0;
        }
        catch(Exception exception)
        {
        }
    }


    /**
     * The list is ordered most recent first and holds at most 10 entries. A repeated entry is
     * moved to the front, and an entry already at the front leaves the list unchanged. Blank
     * entries are ignored.
     */
    private static void addRecentEntry(String entry, Vector list)
    {
        if(Bytes.isBlank(entry))
            return;
        for(int idx = 0, size = list.size(); idx < size; idx++)
        {
            String item = (String)list.elementAt(idx);
            if(!entry.equals(item))
                continue;
            if(idx == 0)
                return;
            list.removeElementAt(idx);
            break;
        }

        list.insertElementAt(entry, 0);
        if(list.size() > 10)
            list.removeElementAt(list.size() - 1);
    }

    public static void addHistoryEntry(ArrayUtil item, String fallback)
    {
        String url = (item == null) || (item.url == null) ? fallback : item.url;
        // Internal pages and command URLs never enter history, and neither do items of kind above
        // 1.
        if((item != null && item.kind > 1) || Bytes.isBlank(url) || url.startsWith("t:")
                || url.startsWith("ext:")
                || url.startsWith("http://command/command="))
            return;

        String title = null;
        try
        {
            title = item.toText();
        }
        catch(Exception e)
        {
        }
        Label h = new Label();
        // The title falls back to the URL when the item yields no text.
        h.title = Bytes.isBlank(title) ? (String) url : title;
        h.type = item == null ? 0 : item.kind;
        h.url = url;
        // Every older entry with the same URL is removed, so each URL appears at most once.
        for(int i = visitedPages.size() - 1; i >= 0; i--)
        {
            Label h2 = (Label)visitedPages.elementAt(i);
            if((h2 != null) && (h2.url != null) && h2.url.equals(h.url))
                visitedPages.removeElementAt(i);
        }

        // The oldest entry sits at index 0 and is dropped once the list reaches maxHistory.
        if(visitedPages.size() < (int)alignment)
        {
            visitedPages.addElement(h);
            return;
        }

        visitedPages.removeElementAt(0);
        visitedPages.addElement(h);
    }

    /**
     * Fields are read in the fixed order they are stored in. Any failed read stops silently, so
     * fields read so far keep their new values and the rest stay unchanged. With no stored record
     * nothing changes.
     */
    public final void loadSettings() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            byte[] data = Config.readSettings();
            if (data != null) {
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                this.customIconId = dis.readByte();
                defaultContentLength = dis.readInt();
                Config.timestampA = dis.readLong();
                Config.timestampB = dis.readLong();
                // This long is read only to keep the stream aligned; its value is dropped.
                dis.readLong();
                FileBrowserScreen.lastDirectory = dis.readUTF();
                SessionInfo.saveDirectory = dis.readUTF();
                // Counts are signed bytes, so a stored count above 127 reads as negative and the
                // loop reads nothing.
                int count = dis.readByte();
                int i = 0;
                while (i < count) {
                    Config.flags[i] = dis.readBoolean();
                    i += 1;
                }
                // out-of-range values fall back to 30
                short timeout = dis.readShort();
                Config.timeout = timeout >= 30 && timeout <= 999 ? timeout : (short)30;
                // History is cleared before its entries are read, so a failure inside the list
                // leaves it partly filled.
                visitedPages.removeAllElements();
                count = dis.readByte();
                i = 0;
                while (i < count) {
                    Label item = new Label();
                    item.type = dis.readByte();
                    item.title = dis.readUTF();
                    item.url = dis.readUTF();
                    visitedPages.addElement(item);
                    i += 1;
                }
                searchResults.removeAllElements();
                count = dis.readByte();
                i = 0;
                while (i < count) {
                    searchResults.addElement(dis.readUTF());
                    i += 1;
                }
                Controller.readState(dis, 0, 1);
                // Appends to pendingEntries, which must not be null here; loadSession applies it
                // and then nulls it.
                readPendingEntries(dis);
                serverUrl = dis.readUTF();
                identifier = dis.readUTF();
                pageHasImages = dis.readBoolean();
                idleTime = dis.readLong();
                Controller.readState(dis, 2, 2);
                for (count = dis.readByte(); count > 0; count--) {
                    Favorites.add(dis.readUTF(), dis.readUTF());
                }
            }
        } catch (Exception ex) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ex) {
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Layout is a byte count and UTF strings for bookmarks, then the same for bookmarkUrls, as
     * loadUrlLists reads them. Because counts are read back as signed bytes, each list round-trips
     * only up to 127 entries.
     */
    private static void saveUrlLists(boolean force) {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            int count = keywordsList.size();
            dos.writeByte(count);
            int i = 0;
            while (i < count) {
                dos.writeUTF((String)keywordsList.elementAt(i));
                i += 1;
            }
            count = keywordsData.size();
            dos.writeByte(count);
            i = 0;
            while (i < count) {
                dos.writeUTF((String)keywordsData.elementAt(i));
                i += 1;
            }
            Config.writeUrlLists(baos.toByteArray(), force);
        } catch (Exception ex) {
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception ex) {
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void loadUrlLists() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            byte[] data = Config.readUrlLists();
            if (data != null) {
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                keywordsList.removeAllElements();
                int count = dis.readByte();
                int i = 0;
                while (i < count) {
                    keywordsList.addElement(dis.readUTF());
                    i += 1;
                }
                // bookmarkUrls is cleared only after its count is read, so a stream ending right
                // after the first list leaves it untouched.
                count = dis.readByte();
                keywordsData.removeAllElements();
                i = 0;
                while (i < count) {
                    keywordsData.addElement(dis.readUTF());
                    i += 1;
                }
            }
        } catch (Exception ex) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ex) {
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void releaseNetwork() {
        Bytes.closeConnection(Bytes.connection, Bytes.stream);
        Bytes.connection = null;
        Bytes.stream = null;
    }

    /**
     * Returns 1 when platformRequest returned true, 0 when it returned false, and 2 when it threw
     * anything.
     */
    private final int openExternal(String url) {
        try {
            if (this.app.platformRequest(url)) {
                return 1;
            }
            return 0;
        } catch (Throwable th) {
            return 2;
        }
    }

    private void showUrl(String url, Displayable nextScreen) {
        // Without an explicit next screen, the alert returns to whatever is shown now.
        if (nextScreen == null) {
            nextScreen = this.display.getCurrent();
        }
        Bytes.showAlert(this.display, url, nextScreen);
    }

    public final void showMessage(String url) {
        showUrl(url, null);
    }

    public final void openStartPage() {
        String url = WebClient.infoMessages[48];
        showUrl(url, null);
    }

    public final void openBookmarks() {
        String url = WebClient.infoMessages[50];
        showUrl(url, null);
    }

    private void shareCurrentPage() {
        openSmsUrl(getCurrentPage().getSelectedItem().url);
    }

    public final void openSmsUrl(String url) {
        StringBuffer buf = new StringBuffer("ext:sms/");
        // An empty URL falls back to the default link. For example, "x" gives "ext:sms/x (Demo
        // Browser)".
        buf.append(Bytes.isEmpty(url) ? "http://wap.browser.example" : url).append(" ").append("(Demo Browser)");
        handleExtCommand(buf.toString(), null, null, null);
    }

    /**
     * True when memory was not short, or when freeMemory2 managed to free enough.
     */
    public final boolean ensureMemory(int required) {
        boolean result = true;
        if (hasEnoughMemory(required)) {
            result = freeMemory2(required);
        }
        return result;
    }

    /**
     * Returns true when memory is short and false when enough is free. The cheap check comes
     * first, then a forced collection, then the spare pool on restricted platforms, and only then
     * the high-water mark.
     */
    public static boolean hasEnoughMemory(int required) {
        if (Bytes.freeMemory() > required) {
            return false;
        }
        Bytes.collectGarbage();
        if (Bytes.freeMemory() > required) {
            return false;
        }
        if (isRestricted() && Bytes.spareMemory() > required) {
            return false;
        }
        long free = updateMemoryMark();
        // lastCheckTime minus free equals the bytes in use, so more than 4 MiB in use counts as
        // short whatever is required. For example, a mark of 6 MiB with 4.5 MiB used gives free
        // 1.5 MiB and reports short.
        if (startTime - free > 4194304L) {
            return true;
        }
        return free < ((long)required);
    }

    // keeps the highest total memory seen and returns the free memory measured against it
    public static final long updateMemoryMark() {
        long total = Bytes.totalMemory();
        long free = Bytes.freeMemory();
        startTime = startTime > total ? startTime : total;
        // lastCheckTime holds bytes here, not a time. For example, mark 3,000,000, total 2,000,000
        // and free 500,000 give 3,000,000 - 1,500,000 = 1,500,000.
        return startTime - (total - free);
    }

    /**
     * Frees memory in escalating steps and returns true as soon as one step leaves enough memory
     * or releases a page. After a full pass that fails, further calls within 8000 ms return false
     * without trying again.
     */
    private boolean freeMemory2(int required) {
        boolean result = false;
        long currentTime = System.currentTimeMillis();
        if (refreshPending && currentTime - lastRefresh < 8000) {
            return false;
        }
        refreshPending = false;
        int i = 0;
        while (i <= 3) {
            switch (i) {
                case 0:
                    ArrayUtil image = null;
                    try {
                        image = getActivePage().getSelectedItem();
                    } catch (Exception ex) {
                    }
                    trimImageCache(1, image);
                    trimImageCache(2, (ArrayUtil)null);
                    Controller.releaseCaches();
                    Bytes.collectGarbage();
                    break;
                case 1:
                    Game self = this;
                    int timeout = i;
                    int level = required;
                    boolean released = false;
                    int size = self.pages.size();
                    int[][] pageInfo = new int[2][size];
                    for (int j = 0; j < size; j += 1) {
                        DocumentPainter page = (DocumentPainter)self.pages.elementAt(j);
                        pageInfo[0][j] = j;
                        pageInfo[1][j] = page.items.size();
                    }
                    int[] sorted = Bytes.sortColumns(pageInfo)[0];
                    for (int j = 0; j < sorted.length; j += 1) {
                        DocumentPainter page = (DocumentPainter)self.pages.elementAt(sorted[j]);
                        // The current page is never released. The loop stops at the first page
                        // whose dispatchEvent reports a release, taking pages in the order
                        // sortColumns gives for their item counts.
                        if (page != null && !page.equals(self.mainPainter) && (released = page.dispatchEvent(level, timeout))) {
                            break;
                        }
                    }
                    result = released;
                    break;
                case 2:
                    clearIcons();
                    Bytes.collectGarbage();
                    break;
                default:
                    break;
            }
            if (result || (result = !hasEnoughMemory(required))) {
                return result;
            }
            i += 1;
        }
        refreshPending = true;
        lastRefresh = System.currentTimeMillis();
        return result;
    }

    public static final boolean isNetworkReady() {
        return Bytes.platform == 0 && Bytes.platformVariant == 2;
    }

    public static final boolean isRestricted() {
        return Bytes.platform == 0 && Bytes.platformVariant == 3;
    }

    public final boolean hasMemoryFor100k() {
        return ensureMemory(102400);
    }

    /**
     * dotFrame cycles from 0 to length - 1, and positions up to it become dots. With a 3-char
     * buffer the frames run ".  ", "..", "...". The buffer is shared and overwritten on every
     * call, and it must not be empty.
     */
    public final char[] animateDots() {
        keyLeft = (byte)((keyLeft + 1) % this.pendingChars.length);
        int i = 0;
        while (i < this.pendingChars.length) {
            if (i > keyLeft) {
                this.pendingChars[i] = ' ';
            } else {
                this.pendingChars[i] = '.';
            }
            i += 1;
        }
        return this.pendingChars;
    }

    /**
     * True when free memory against the high-water mark is at or below the threshold; -1 selects
     * 2048 bytes.
     */
    public static final boolean isMemoryAbove(int threshold) {
        if (threshold == -1) {
            threshold = 2048;
        }
        return updateMemoryMark() <= threshold;
    }

    public static boolean supportsImages() {
        return Bytes.hasFlag(displayFlags, 1);
    }

    public static boolean supportsScripts() {
        return Bytes.hasFlag(displayFlags, 2);
    }

    public static boolean isNotSecure() {
        return !Bytes.hasFlag(displayFlags, 4);
    }

    public static boolean isPrimaryActive() {
        return Bytes.hasFlag(displayFlags, 8) && Bytes.platform == 0;
    }

    public static boolean supportsSound() {
        return Bytes.hasFlag(displayFlags, 256);
    }

    public static boolean supportsVideo() {
        return Bytes.hasFlag(displayFlags, 16);
    }

    public static boolean isAccessAllowed() {
        return platformType >= 0;
    }

    private static boolean isSupportedState() {
        return Bytes.platform == 0 || Bytes.platform == 1 || Bytes.platform == 3;
    }

    // remaps direction and digit keys for rotated layouts; digit keys stay as they are while a numeric input is active
    private int mapKeyCode(int keyCode) {
        boolean allow = false;
        int code = keyCode;
        Game self = this;
        boolean z = false;
        Game other = self;
        if (self.rotated) {
            if (other.getCurrentPage().getView() != null && other.getCurrentPage().getView().state == 1) {
                z = true;
            } else if (other.getCurrentPage().contextPanel != null && other.getCurrentPage().contextPanel.state == 1) {
                z = true;
            }
            if (z) {
                allow = !((code >= 48 && code <= 57) || code == 35 || code == 42);
            } else {
                allow = true;
            }
        }
        // Nothing is remapped while no page is focused.
        if (allow) {
            // Layout 5 turns the keys a quarter turn: UP to LEFT, LEFT to DOWN, RIGHT to UP, DOWN
            // to RIGHT, and keypad 1 to 7, 7 to 9, 9 to 3, 3 to 1. It also swaps -6 and -7. Every
            // other layout gets the opposite turn. Keys 5, 0, '*' and '#' never change.
            if (self.keyboardLayout == 5) {
                switch (code) {
                    case -7:
                        return -6;
                    case -6:
                        return -7;
                    case 1:
                        return 2;
                    case 2:
                        return 6;
                    case 5:
                        return 1;
                    case 6:
                        return 5;
                    default:
                        switch (code) {
                            case 49:
                                return 55;
                            case 50:
                                return 52;
                            case 51:
                                return 49;
                            case 52:
                                return 56;
                            case 54:
                                return 50;
                            case 55:
                                return 57;
                            case 56:
                                return 54;
                            case 57:
                                return 51;
                            default:
                                break;
                        }
                        break;
                }
            } else {
                switch (code) {
                    case 1:
                        return 5;
                    case 2:
                        return 1;
                    case 5:
                        return 6;
                    case 6:
                        return 2;
                    default:
                        switch (code) {
                            case 49:
                                return 51;
                            case 50:
                                return 54;
                            case 51:
                                return 57;
                            case 52:
                                return 50;
                            case 54:
                                return 56;
                            case 55:
                                return 49;
                            case 56:
                                return 52;
                            case 57:
                                return 55;
                            default:
                                break;
                        }
                        break;
                }
            }
        }
        return keyCode;
    }

    public final void showTimedMessage(String message) {
        Bytes.showTimedAlert(this.display, message, this, 3000, 1);
    }

    public final void showPopup(String text) {
        if (text == null) {
            return;
        }
        String label = text;
        Game self = this;
        if (keyChars != null) {
            keyChars = null;
        }
        Font font = Bytes.getFont(self.scrollY);
        keyMap[1] = 0;
        // The box is the text width plus 4 px padding, capped at screenWidth - 30. It sits 15 px
        // from the right edge but at least 15 px from the left. For example, screenWidth 240 and
        // 100 px of text give width 104 at x 121.
        keyMap[2] = font.stringWidth(label) + 4;
        int maxWidth = screenWidth - 30;
        if (keyMap[2] > maxWidth) {
            keyMap[2] = maxWidth;
        }
        keyChars = Bytes.wrapText(label, keyMap[2] - 4, font);
        keyMap[0] = (screenWidth - keyMap[2]) - 15;
        if (keyMap[0] < 15) {
            keyMap[0] = 15;
        }
        keyMap[3] = font.getHeight() * keyChars.length + 4;
        // caretPos starts at minus half the box height; collapsePopup resets it the same way.
        self.repeatCount = -(keyMap[3] / 2);
        Game other = this;
        // A popup still shown is redrawn once with its layout cleared before the new layout takes
        // over.
        cancelPopupTimer();
        if (keyFire != 0) {
            keyFire = (byte)0;
            other.refresh();
        }
        keyFire = keyUp;
        if (timer == null) {
            timer = new Timer();
        }
        refresh();
    }

    public final void collapsePopup() {
        keyFire = keyDown;
        this.repeatCount = -(keyMap[3] / 2);
        refresh();
    }

    /**
     * A cancelled Timer cannot schedule again, so it is dropped and showPopup creates a new one.
     */
    private static void cancelPopupTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Order matters. Stored pending values are applied to the freshly loaded cache first. Then the
     * "default_us" entry is created if missing. Then a set defaultUrl rewrites the cache, while an
     * empty one is taken from the cache. Any error abandons the remaining steps silently.
     */
    public final void loadSession(boolean keepHistory) {
        try {
            loadCache(keepHistory);
            Hashtable cache = this.cacheEntries;
            Game self = this;
            if (cache != null && self.responseQueue != null) {
                int count = self.responseQueue.size();
                int i = 0;
                while (i < count) {
                    Object[] pair = (Object[]) self.responseQueue.elementAt(i);
                    String key = (String) pair[0];
                    Long value = (Long)pair[1];
                    if (cache.containsKey(key)) {
                        Label item = (Label)cache.get(key);
                        item.attributes[1] = value;
                    }
                    i += 1;
                }
                self.responseQueue.removeAllElements();
                self.responseQueue = null;
            }
            // The gateway named in the descriptor, else in the bundled data, replaces the built-in
            // address of the default entry, and the stored server address, so that a changed
            // address moves the stored entries to it (updateDefaultUrl below).
            String gateway = this.app.getAppProperty("gateway");
            Label bundled;
            if (gateway == null && (bundled = (Label) Config.loadResource("gateway")) != null) {
                gateway = (String) bundled.value;
            }
            if (Bytes.isNotEmpty(gateway)) {
                homeUrl = serverUrl = gateway;
            }
            Game self2 = this;
            if (this.cacheEntries != null && !self2.cacheEntries.containsKey("default_us")) {
                Label item = new Label();
                item.name = "null";
                item.value = "null";
                item.lifetime = 86400;
                item.type = 0;
                item.attributes = new Object[]{homeUrl, new Long(0)};
                self2.cacheEntries.put("default_us", item);
            }
            Game self3 = this;
            if (this.cacheEntries != null && self3.cacheEntries.containsKey("default_us")) {
                if (Bytes.isNotEmpty(serverUrl)) {
                    self3.updateDefaultUrl(serverUrl);
                } else {
                    Label item = (Label)self3.cacheEntries.get("default_us");
                    serverUrl = (String)item.attributes[0];
                }
            }
        } catch (Throwable th) {
        }
    }

    public final void updateDefaultUrl(String url) {
        if (Bytes.isEmpty(url) || this.cacheEntries == null || !this.cacheEntries.containsKey("default_us")) {
            return;
        }
        Label item = (Label)this.cacheEntries.get("default_us");
        String normalized;
        if (url.startsWith("http://")) {
            normalized = url.substring(7);
        } else {
            normalized = url;
        }
        if (!normalized.equals(item.attributes[0])) {
            String oldUrl = (String)item.attributes[0];
            Enumeration entries = this.cacheEntries.elements();
            while (entries.hasMoreElements()) {
                Label entry = (Label)entries.nextElement();
                if (oldUrl.equals(entry.attributes[0])) {
                    entry.attributes[0] = normalized;
                }
            }
        }
    }

    /**
     * Writes an int count followed by name and Long pairs, the layout readPendingEntries reads
     * back. Each entry must hold a Long at attributes[1], since only IOException is caught.
     */
    private static void writeEntries(Hashtable table, DataOutputStream output) {
        if (table != null && output != null) {
            try {
                int count = table.size();
                output.writeInt(count);
                if (count > 0) {
                    Enumeration entries = table.elements();
                    while (entries.hasMoreElements()) {
                        Label entry = (Label)entries.nextElement();
                        output.writeUTF(entry.name);
                        output.writeLong(((Long)entry.attributes[1]).longValue());
                    }
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * A count of zero or less reads nothing. An IOException ends the loop and keeps the pairs read
     * so far.
     */
    private void readPendingEntries(DataInputStream input) {
        try {
            int count = input.readInt();
            if (count > 0) {
                int i = 0;
                while (i < count) {
                    String name = input.readUTF();
                    long value = input.readLong();
                    this.responseQueue.addElement(new Object[]{name, new Long(value)});
                    i += 1;
                }
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Drops every entry whose URL is not in the list, and every entry with a null URL, except
     * "default_us". Dropped entries also lose their content. cacheEntries must not be null.
     */
    public final void pruneEntries(Vector urls) {
        if (urls == null) {
            return;
        }
        Enumeration keys = this.cacheEntries.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            Label entry = (Label)this.cacheEntries.get(key);
            String url = (String)entry.attributes[0];
            boolean found = false;
            if (urls != null && url != null) {
                int i = 0;
                while (i < urls.size()) {
                    String candidate = (String)urls.elementAt(i);
                    if (url.equals(candidate)) {
                        found = true;
                        break;
                    }
                    i += 1;
                }
            }
            if (!found && !"default_us".equals(key)) {
                entry.content = null;
                this.cacheEntries.remove(entry.name);
            }
        }
    }

    /**
     * Matches the literal name "null", which is the name loadSession gives the default entry.
     */
    public final boolean hasNullEntryFor(String url) {
        if (url != null && this.cacheEntries != null) {
            Enumeration entries = this.cacheEntries.elements();
            while (entries.hasMoreElements()) {
                Label entry = (Label)entries.nextElement();
                if (entry.name.equals("null") && ((String)entry.attributes[0]).equals(url)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

   /**
    * Builds the request as an uncompressed 16-byte header followed by the compressed request body.
    * Any Throwable, including a failed compression or combine, yields null rather than an
    * exception, so callers must check for null.
    */
   public final byte[] buildRequest() {
      try {
         ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
         DataOutputStream headerOut;
         (headerOut = new DataOutputStream(headerBytes)).writeByte(91);
         headerOut.writeBoolean(false);
         headerOut.writeBoolean(true);
         headerOut.writeByte(198);
         // Twelve zero bytes pad the header to 16 bytes: one byte, two booleans, one byte and this
         // padding. writeByte keeps only the low 8 bits of 91 and 198.
         headerOut.write(new byte[12]);
         byte[] header = headerBytes.toByteArray();
         headerBytes.close();
         headerOut.close();
         ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
         DataOutputStream bodyOut = new DataOutputStream(bodyBytes);
         Label request = null;

         try {
            Game self = this;
            Label root = new Label();
            Label deviceInfo = buildDeviceInfo((byte)1);
            Label networkInfo = buildNetworkInfo((byte)1);
            Label limit = newElement(5, (byte)1, (byte)1, new Integer(Config.defaultLimit));
            Label locationInfo = buildLocationInfo(7);
            Label flag = newElement(9, (byte)1, (byte)1, new Integer(1));
            Label search = null;
            Label homeUrl = null;
            Label hidden = null;
            if(Bytes.hasText(appVersion)) {
               search = newElement(3, (byte)1, (byte)12, appVersion);
            }

            // Hidden entries go out with one request only. The vector is emptied after
            // buildItemList has copied each pair into new labels, so the request keeps its data
            // after the clear.
            if(self.requestQueue != null && self.requestQueue.size() > 0) {
               hidden = buildItemList(4, self.requestQueue);
               self.requestQueue.removeAllElements();
            }

            if(Bytes.hasText(appBuild)) {
               homeUrl = newElement(10, (byte)1, (byte)12, appBuild);
            }

            Vector extras;
            (extras = new Vector(1)).addElement(new Object[]{"net_type", String.valueOf(DeviceInfo.netType)});
            Label extraInfo = buildItemList(6, extras);
            extras.removeAllElements();
            root.valueType = 14;
            // Slots are written by position, so their order is part of the message. search, hidden
            // and homeUrl stay null when there is nothing to send. locationInfo is null when no
            // media URL is set.
            root.value = new Object[]{deviceInfo, networkInfo, search, hidden, limit, extraInfo, locationInfo, flag, homeUrl};
            request = root;
            // If the write throws, the IOException is swallowed and whatever reached bodyBytes is
            // still compressed and returned.
            PacketCodec.write(bodyOut, request);
         } catch (IOException e) {
            ;
         } finally {
            // Runs whether or not the write succeeded. request is still null if building failed
            // before the root was assigned.
            Bytes.recycle(request);
         }

         // Only the body is compressed; the header stays readable as written.
         byte[] body = Bytes.compress(bodyBytes.toByteArray());
         bodyBytes.close();
         bodyOut.close();
         return Bytes.combine(header, body);
      } catch (Throwable e) {
         return null;
      }
   }

   private static Label buildDeviceInfo(byte kind) {
      Label imsiField = newElement(1, (byte)2, (byte)12, deviceImei);
      Label platformField = newElement(2, (byte)2, (byte)12, language);
      Label versionField = newElement(3, (byte)2, (byte)12, version);
      Label field4 = newElement(4, (byte)2, (byte)12, "400");
      Label field5 = newElement(5, (byte)2, (byte)12, "91");
      Label field6 = newElement(6, (byte)2, (byte)12, "09122816");
      Label urlField = newElement(7, (byte)2, (byte)12, keywordsList2);
      // The three fixed strings are sent unchanged on every call. kind is the only part the caller
      // chooses, 1 for the main request and 2 for the others.
      return newElement(1, kind, (byte)14, new Object[]{imsiField, platformField, versionField, field4, field5, field6, urlField});
   }

   private static Label buildNetworkInfo(byte kind) {
      int setting = -1;

      try {
         // setting stays -1 when parsing fails, and is then sent as the string "-1".
         setting = Config.parseValue(Config.numberSettings[2]);
      } catch (Exception e) {
         ;
      }

      Label userField = newElement(1, (byte)1, (byte)12, platform);
      Label modelField = newElement(2, (byte)1, (byte)12, profile);
      Label widthField = newElement(3, (byte)1, (byte)1, new Integer(screenWidth));
      Label heightField = newElement(4, (byte)1, (byte)1, new Integer(screenHeight));
      Label emptyField = newElement(5, (byte)1, (byte)12, null);
      Label placeholderField = newElement(6, (byte)1, (byte)12, Bytes.placeholder);
      Label settingField = newElement(7, (byte)1, (byte)12, String.valueOf(setting));
      return newElement(2, kind, (byte)14, new Object[]{userField, modelField, widthField, heightField, emptyField, placeholderField, settingField});
   }

   /**
    * Returns null when no media URL is set, so the caller's slot becomes null. Otherwise the group
    * always has four slots, and type, width and height stay null when their source is empty or
    * unparsable.
    */
   private static Label buildLocationInfo(int tag) {
      Label result = null;
      if(Bytes.hasText(Bytes.mediaUrl)) {
         Label typeField = null;
         Label widthField = null;
         Label heightField = null;
         Label urlField = newElement(1, (byte)2, (byte)12, Bytes.mediaUrl);
         if(Bytes.hasText(Bytes.mediaType)) {
            typeField = newElement(2, (byte)2, (byte)12, Bytes.mediaType);
         }

         if(Bytes.hasText(Bytes.mediaWidth)) {
            try {
               int parsed;
               // The width string is read as base 16, so "1E0" gives 480. A negative result is
               // sent as 0. A string that does not parse drops the field instead of failing the
               // whole group.
               if((parsed = Integer.parseInt(Bytes.mediaWidth, 16)) < 0) {
                  parsed = 0;
               }

               widthField = newElement(3, (byte)2, (byte)1, new Integer(parsed));
            } catch (Exception e) {
               ;
            }
         }

         if(Bytes.hasText(Bytes.mediaHeight)) {
            try {
               int parsed;
               if((parsed = Integer.parseInt(Bytes.mediaHeight, 16)) < 0) {
                  parsed = 0;
               }

               heightField = newElement(4, (byte)1, (byte)1, new Integer(parsed));
            } catch (Exception e) {
               ;
            }
         }

         result = newElement(tag, (byte)1, (byte)14, new Object[]{urlField, typeField, widthField, heightField});
      }

      return result;
   }

   /**
    * Returns the first of a chain linked through next, or null when items is empty. Each element
    * must be an Object[] with at least two entries, key then value. items is not modified here.
    */
   private static Label buildItemList(int tag, Vector items) {
      Label tail = null;
      Label head = null;
      int size = items.size();

      for(int index = 0; index < size; ++index) {
         Label item = new Label();
         // The first item becomes both head and tail. Later items are appended below, so the chain
         // keeps the vector's order.
         if(tail == null) {
            tail = item;
            head = item;
         }

         item.tag = (byte)tag;
         item.kind = 3;
         item.valueType = 14;
         Object[] pair = (Object[])items.elementAt(index);
         Label keyField = newElement(1, (byte)2, (byte)12, pair[0]);
         Label valueField = newElement(2, (byte)2, (byte)12, pair[1]);
         item.value = new Object[]{keyField, valueField};
         if(index > 0) {
            tail.next = item;
            tail = item;
         }
      }

      return head;
   }

   public static Label buildAckPacket() {
      Label root = new Label();
      Label field1 = newElement(1, (byte)2, (byte)12, null);
      Label field2 = newElement(2, (byte)2, (byte)13, null);
      Label field3 = newElement(3, (byte)1, (byte)1, null);
      Label field4 = newElement(4, (byte)1, (byte)1, null);
      Label header = newElement(1, (byte)2, (byte)13, null);
      Label group = newElement(2, (byte)3, (byte)14, new Object[]{field1, field2, field3, field4});
      root.valueType = 14;
      root.value = new Object[]{header, group};
      return root;
   }

   /**
    * All values are null, so this tree only lays out tags, kinds and value types and carries no
    * data. buildAckPacket, buildShortReport, buildAuthRequest and buildPingRequest follow the same
    * pattern.
    */
   public static Label buildFullReport() {
      Label root = new Label();
      Label entry;
      (entry = new Label()).tag = 1;
      entry.kind = 3;
      entry.valueType = 14;
      Label entry1 = newElement(1, (byte)2, (byte)12, null);
      Label entry2 = newElement(2, (byte)2, (byte)12, null);
      Label entry3 = newElement(3, (byte)2, (byte)1, null);
      Label entry4 = newElement(4, (byte)2, (byte)1, null);
      Label entry5 = newElement(5, (byte)2, (byte)1, null);
      Label entry6 = newElement(6, (byte)2, (byte)1, null);
      Label entry7 = newElement(7, (byte)1, (byte)12, null);
      Label entry8 = newElement(8, (byte)1, (byte)13, null);
      entry.value = new Object[]{entry1, entry2, entry3, entry4, entry5, entry6, entry7, entry8};
      Label entryGroup = entry;
      Label field2 = newElement(2, (byte)1, (byte)12, null);
      Label field3 = newElement(3, (byte)1, (byte)12, null);
      Label field4 = newElement(4, (byte)1, (byte)12, null);
      Label field5 = newElement(5, (byte)1, (byte)12, null);
      Label field6 = newElement(6, (byte)1, (byte)12, null);
      Label field7 = newElement(7, (byte)1, (byte)1, null);
      Label extra;
      (extra = new Label()).tag = 8;
      extra.kind = 1;
      extra.valueType = 14;
      Label extra1 = newElement(1, (byte)2, (byte)12, null);
      Label extra2 = newElement(2, (byte)1, (byte)12, null);
      Label extra3 = newElement(3, (byte)1, (byte)12, null);
      extra.value = new Object[]{extra1, extra2, extra3};
      Label extraGroup = extra;
      root.valueType = 14;
      root.value = new Object[]{entryGroup, field2, field3, field4, field5, field6, field7, extraGroup};
      return root;
   }

   public static Label buildShortReport() {
      Label root = new Label();
      Label entry;
      (entry = new Label()).tag = 1;
      entry.kind = 3;
      entry.valueType = 14;
      Label field1 = newElement(1, (byte)2, (byte)12, null);
      Label field2 = newElement(2, (byte)2, (byte)12, null);
      Label field3 = newElement(3, (byte)1, (byte)1, null);
      entry.value = new Object[]{field1, field2, field3};
      Label entryGroup = entry;
      root.valueType = 14;
      root.value = new Object[]{entryGroup};
      return root;
   }

   // value types used here: 1 = Integer, 12 = String, 13 = byte[], 14 = nested elements
   private static Label newElement(int tag, byte kind, byte valueType, Object value) {
      Label element;
      (element = new Label()).tag = (byte)tag;
      element.kind = kind;
      element.valueType = valueType;
      element.value = value;
      return element;
   }

   private static Label buildAuthRequest() {
      Label root = new Label();
      Label field1 = newElement(1, (byte)2, (byte)12, null);
      Label field2 = newElement(2, (byte)2, (byte)12, null);
      Label field3 = newElement(3, (byte)2, (byte)13, null);
      Label group = newElement(1, (byte)3, (byte)14, new Object[]{field1, field2, field3});
      root.valueType = 14;
      root.value = new Object[]{group};
      return root;
   }

   private void dispatchPacket(ArrayUtil page, Label packet) {
      // Mode 1 always takes the no-listener path.
      this.sendPacket(page, packet, null, 1);
   }

   /**
    * packet element 0 must hold the raw bytes as a byte[], and element 1 is passed to the codec's
    * handle. Any nonzero mode sets page.mode to 2. The listener is used only when mode is 0; every
    * other mode decodes in codec mode 2 without it.
    */
   public final void sendPacket(ArrayUtil page, Label packet, PacketListener listener, int mode) {
      if(page != null && packet != null) {
         if(mode != 0) {
            page.mode = 2;
         }

         // The page status is set before decoding starts, so it is already in place while the
         // codec runs.
         page.status = 20005;
         Label payload = PacketCodec.elementAt(packet, 0);
         Label response = PacketCodec.elementAt(packet, 1);
         boolean withListener = mode == 0 && listener != null;

         try {
            byte[] data = (byte[])payload.value;
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            PacketReader reader = new PacketReader(input);
            DataInputStream dataInput = new DataInputStream(input);
            PacketCodec codec;
            if(withListener) {
               codec = new PacketCodec(this, this.getActivePage(), page, dataInput, reader, 1, listener);
            } else {
               codec = new PacketCodec(this, this.getActivePage(), page, dataInput, reader, 2, null);
            }

            codec.handle(response, null);
            codec.run();
            codec.finish();
         } catch (IOException e) {
            ;
         }

      }
   }

   public static Label buildUploadRequest(String name, byte type, byte[] data) {
      Label deviceInfo = buildDeviceInfo((byte)2);
      Label networkInfo = buildNetworkInfo((byte)2);
      byte[] content = data;
      Label nameField = newElement(1, (byte)2, (byte)12, name);
      // The count is fixed at 1, matching the single data field.
      Label countField = newElement(2, (byte)2, (byte)1, new Integer(1));
      Label dataField = newElement(3, (byte)2, (byte)13, content);
      Label upload = newElement(3, (byte)2, (byte)14, new Object[]{nameField, countField, dataField});
      Label root;
      (root = new Label()).valueType = 14;
      root.value = new Object[]{deviceInfo, networkInfo, upload};
      return root;
   }

   public static Label buildSignedPacket(byte[] data) {
      Label imsiField = newElement(1, (byte)2, (byte)12, deviceImei);
      // The current time in milliseconds is sent as a decimal string, not as an Integer, because a
      // long does not fit the Integer value type.
      Label timeField = newElement(2, (byte)2, (byte)12, String.valueOf(System.currentTimeMillis()));
      Label field3 = newElement(3, (byte)2, (byte)1, new Integer(0));
      Label field4 = newElement(4, (byte)2, (byte)1, new Integer(1));
      Label dataField = newElement(5, (byte)2, (byte)13, data);
      Label root;
      (root = new Label()).valueType = 14;
      root.value = new Object[]{imsiField, timeField, field3, field4, dataField};
      return root;
   }

   /**
    * values must hold at least four entries, and values[1], when set, must be an Integer. The
    * group kind is always 3.
    */
   private static Label buildGroup(int tag, byte kind, Object[] values) {
      Label group = new Label();
      Label field1 = newElement(1, (byte)2, (byte)12, values[0]);
      Label field2 = newElement(2, (byte)2, (byte)1, values[1]);
      Label field3 = newElement(3, (byte)2, (byte)12, values[2]);
      Label field4 = newElement(4, (byte)2, (byte)12, values[3]);
      group.tag = (byte)tag;
      group.kind = 3;
      group.valueType = 14;
      group.value = new Object[]{field1, field2, field3, field4};
      return group;
   }

   /**
    * A null or empty table still yields one group, marked not present, so the slot stays filled.
    * Otherwise there is one group per key, in the table's enumeration order, which Hashtable does
    * not fix.
    */
   private static Label buildHashtableList(int tag, Hashtable counters) {
      if(counters != null && !counters.isEmpty()) {
         Hashtable table = counters;
         int groupTag = tag;
         if(table != null && !table.isEmpty()) {
            Enumeration keys = table.keys();
            Label head;
            Label tail = head = null;

            while(keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
               int[] counts = (int[])table.get(key);
               Label group;
               // buildGroup always returns a group, so every key is appended. Each value must be
               // an int[] of at least two entries. The count sent is moved into [1] and [0] is
               // reset, so the caller's table counts again from zero after each report; for
               // example {7, 3} becomes {0, 7}.
               if((group = buildGroup(groupTag, (byte)3, new Object[]{key, new Integer(counts[0]), null, null})) != null) {
                  counts[1] = counts[0];
                  counts[0] = 0;
                  if(tail == null) {
                     tail = group;
                     head = group;
                  } else {
                     tail.next = group;
                     tail = group;
                  }
               }
            }

            return head;
         } else {
            return null;
         }
      } else {
         Label empty;
         (empty = buildGroup(tag, (byte)3, new Object[4])).present = false;
         return empty;
      }
   }

   /**
    * Both counter tables are reset by buildHashtableList, and items is emptied after its pairs are
    * copied. Calling this has side effects on all three arguments.
    */
   public static Label buildFullRequest(Hashtable firstCounters, Hashtable secondCounters, Vector items) {
      Label deviceInfo = buildDeviceInfo((byte)2);
      Label networkInfo = buildNetworkInfo((byte)2);
      Label locationInfo = buildLocationInfo(3);
      Label homeUrl = null;
      if(Bytes.hasText(appBuild)) {
         homeUrl = newElement(4, (byte)1, (byte)12, appBuild);
      }

      Label firstList = buildHashtableList(5, firstCounters);
      Label secondList = buildHashtableList(6, secondCounters);
      Label itemList = null;
      if(items != null && items.size() > 0) {
         itemList = buildItemList(8, items);
         items.removeAllElements();
      }

      Label root;
      (root = new Label()).valueType = 14;
      root.value = new Object[]{deviceInfo, networkInfo, locationInfo, homeUrl, firstList, secondList, itemList};
      return root;
   }

   public static Label buildStatusRequest(byte status) {
      Label deviceInfo = buildDeviceInfo((byte)2);
      Label networkInfo = buildNetworkInfo((byte)2);
      Label statusField = newElement(3, (byte)2, (byte)1, new Integer(status));
      Label field4 = newElement(4, (byte)2, (byte)1, new Integer(0));
      Label root;
      (root = new Label()).valueType = 14;
      root.value = new Object[]{deviceInfo, networkInfo, statusField, field4};
      return root;
   }

   public static Label buildPingRequest() {
      Label field1 = newElement(1, (byte)2, (byte)1, null);
      Label field2 = newElement(2, (byte)2, (byte)12, null);
      Label field3 = newElement(3, (byte)2, (byte)1, null);
      Label field4 = newElement(4, (byte)2, (byte)12, null);
      Label field5 = newElement(5, (byte)2, (byte)12, null);
      Label root;
      (root = new Label()).valueType = 14;
      root.value = new Object[]{field1, field2, field3, field4, field5};
      return root;
   }

   /**
    * Puts every static back to its starting value. It must run before any builder here, since the
    * vectors, screen arrays and URL strings are created only by this method. userName is not set
    * here.
    */
   public static void cinitclone() {
      clientType = 9;
      errorFlag = false;
      frameCount = 16514047;
      cacheLoaded = false;
      activePage = null;
      visitedPages = new Vector(8);
      keywordsList = new Vector(10);
      keywordsData = new Vector(10);
      searchResults = new Vector(6);
      currentUrl = "";
      currentTitle = "";
      lastUpdate = 0L;
      keywordsList2 = null;
      channelEnabled = false;
      startTime = 0L;
      lastRefresh = 0L;
      refreshPending = false;
      sessionTime = 0L;
      fullScreen = true;
      int[] values;
      (values = new int[21])[0] = 5;
      values[1] = 10;
      values[2] = 15;
      values[3] = 20;
      values[4] = 25;
      values[5] = 30;
      values[6] = 35;
      values[7] = 40;
      values[8] = 45;
      values[9] = 50;
      values[10] = 55;
      values[11] = 60;
      values[12] = 65;
      values[13] = 70;
      values[14] = 75;
      values[15] = 80;
      values[16] = 85;
      values[17] = 90;
      values[18] = 95;
      values[19] = 100;
      values[20] = -1;
      keyCodes = values;
      lineHeight = 0;
      fontHeight = 0;
      keyLeft = 0;
      keyRight = 2;
      keyUp = 4;
      keyDown = 8;
      keyFire = 0;
      timer = null;
      keyMap = new int[4];
      keyChars = null;
      appVersion = "";
      appBuild = "";
      rootLabel = null;
      homeUrl = "stats.example/query.php";
      serverUrl = "";
      idleTime = 0L;
      screenWidth = 0;
      screenHeight = 0;
      contentWidth = 0;
      contentHeight = 0;
      margin = 0;
      tabBarHeight = 0;
      (values = new int[2])[0] = 0;
      values[1] = 0;
      colors = values;
      (values = new int[2])[0] = 0;
      values[1] = 0;
      fontSizes = values;
      (values = new int[2])[0] = 0;
      values[1] = 0;
      paddings = values;
      headerHeight = 0;
      footerHeight = 0;
      scrollBarWidth = 0;
      tabHeight = 0;
      iconSize = 0;
      deviceModel = "";
      deviceImei = "";
      countryCode = "";
      clientId = "";
      appName = "";
      language = "java";
      platformType = -1;
      // The model is copied from DeviceInfo.defaultLabels, so that class must be initialized
      // first.
      profile = DeviceInfo.defaultLabels[1];
      displayFlags = 0;
      defaultContentLength = 0;
      quickAccessUrl = "";
      currentPageDomain = "?dataver=pb";
      resourceUrl = "";
      identifier = "";
      category = "";
      address = "";
      pageHasImages = false;
      accessType = 0;
      version = "7.0.0.41";
      alignment = 20;
      currentPageUrl = "startpage";
      currentPageText = "startpage_search";
      currentPageTitle = "null";
      currentPageUrl = "http://command/command=" + currentPageUrl;
      currentPageText = "http://command/command=" + currentPageText;
      currentPageTitle = "http://command/command=" + currentPageTitle;
      canvasWidth = 0;
      historyDepth = 9;
      scrollMargin = 9;
      viewWidth = 0;
      menuY = 0;
      topMargin = 0;
      menuWidth = 0;
      maxMenuHeight = 0;
      leftBarWidth = 0;
      rightBarWidth = 0;
      titleBarHeight = 0;
      edgeBounds = new int[2];
      softKeyLabels = false;
      autoScroll = false;
      dirtyFlag = false;
      now = 0;
   }

   /**
    * Nulls or zeroes every static, including the vectors and strings the builders read. cinitclone
    * must run again before the next request is built. Instance fields such as hiddenEntries are
    * left untouched.
    */
   public static void clears() {
      clientType = 0;
      errorFlag = false;
      frameCount = 0;
      cacheLoaded = false;
      activePage = null;
      visitedPages = null;
      keywordsList = null;
      keywordsData = null;
      searchResults = null;
      currentUrl = null;
      currentTitle = null;
      lastUpdate = 0L;
      keywordsList2 = null;
      channelEnabled = false;
      startTime = 0L;
      lastRefresh = 0L;
      refreshPending = false;
      launchPanels = null;
      sessionTime = 0L;
      fullScreen = false;
      keyCodes = null;
      lineHeight = 0;
      fontHeight = 0;
      keyLeft = 0;
      keyRight = 0;
      keyUp = 0;
      keyDown = 0;
      keyFire = 0;
      timer = null;
      keyMap = null;
      keyChars = null;
      appVersion = null;
      appBuild = null;
      rootLabel = null;
      homeUrl = null;
      serverUrl = null;
      idleTime = 0L;
      screenWidth = 0;
      screenHeight = 0;
      contentWidth = 0;
      contentHeight = 0;
      margin = 0;
      tabBarHeight = 0;
      colors = null;
      fontSizes = null;
      paddings = null;
      headerHeight = 0;
      footerHeight = 0;
      scrollBarWidth = 0;
      tabHeight = 0;
      iconSize = 0;
      deviceModel = null;
      deviceImei = null;
      countryCode = null;
      clientId = null;
      appName = null;
      language = null;
      platformType = 0;
      profile = null;
      displayFlags = 0;
      platform = null;
      defaultContentLength = 0;
      quickAccessUrl = null;
      currentPageDomain = null;
      resourceUrl = null;
      identifier = null;
      category = null;
      address = null;
      pageHasImages = false;
      accessType = 0;
      version = null;
      alignment = 0;
      currentPageUrl = null;
      currentPageText = null;
      currentPageTitle = null;
      canvasWidth = 0;
      historyDepth = 0;
      scrollMargin = 0;
      viewWidth = 0;
      menuY = 0;
      topMargin = 0;
      menuWidth = 0;
      maxMenuHeight = 0;
      leftBarWidth = 0;
      rightBarWidth = 0;
      titleBarHeight = 0;
      edgeBounds = null;
      softKeyLabels = false;
      autoScroll = false;
      dirtyFlag = false;
      now = 0;
   }

   // ========================================================================
   // Members that DocumentPainter, Dialog, FileBrowserScreen and TaskRunner use
   // ========================================================================

   /**
    * The end of loadState: without start tabs yet (the cache is being fetched), the built-in ones
    * are made; then the progress screen hands over to this canvas.
    */
   private void finishInit() {
      if (this.historyList == null || this.historyList.isEmpty()) {
         this.reloadData(false);
      }
      this.dispatch(99);
      this.refresh();
   }

   /** After a size change: every page lays out again for the new size. */
   private void updateLayout() {
      for (int i = 0; i < this.pages.size(); i++) {
         ((DocumentPainter) this.pages.elementAt(i)).relayout();
      }
      this.refresh();
   }

   /** Builds the local page of an ext:lp: key again and puts it in its start-page tab. */
   private void loadSpecialPage(String url) {
      this.replaceItemScreen(url, this.resolveExtLink(url));
   }

   /** Fills list with one line per entry: entries to choose for style 3, plain lines else. */
   public final void buildMenu(ArrayUtil list, String[] items, int style) {
      try {
         PageBuilder b = PageBuilder.create(list);
         b.setSize(512, 0);
         b.begin();
         for (int i = 0; i < items.length; i++) {
            if (style == 3) {
               b.addLink(items[i], "");
            } else {
               b.addText(items[i]);
            }
            b.newLine();
         }
         b.end();
         b.finish();
      } catch (Exception e) {
      }
   }

   /** Sends the form of the page item (method 0 GET, 1 POST) in page, or in the active page for null. */
   public final void submitForm(DocumentPainter page, ArrayUtil form, byte method) {
      this.openUrlIn(page, null, form, method, null);
   }

   public final void submit(DocumentPainter page, ArrayUtil form, byte method) {
      this.submitForm(page, form, method);
   }

   /** Icon of the chosen search engine (customIconId), shown on its start-page tab. */
   public final Image customIcon() {
      return this.getCurrentImage();
   }

   /** What a window's close bar closes: this canvas (clear). */
   public final Game getSession() {
      return this;
   }

   /** Closes the window on top of the current tab; on a tab itself it goes back. */
   public final void clear() {
      DocumentPainter page = this.getCurrentPage();
      if (page != null && page != this.getActivePage()) {
         page.release();
      } else {
         this.handleAction((byte) 12);
      }
      this.refresh();
   }

   /** The file browser or picker has released its window (rememberPath): shows the window below. */
   public final void close() {
      this.refresh();
   }

   /** The window under the file picker, whose focused field gets the chosen path. */
   public final DocumentPainter getTarget() {
      return this.getCurrentPage().parent;
   }

   /** A file operation succeeded: the list it rebuilt shows it. */
   public final void showDone() {
      this.refresh();
   }

   public final void showError() {
      this.openBookmarks();
   }

   /** Opens the main menu of the current window. */
   public final void openMenu() {
      DocumentPainter page = this.getCurrentPage();
      Dialog view;
      if ((view = page.getView()) != null) {
         view.open(page);
         this.refresh();
      }
   }

   /** Saves the session now. */
   public final void saveState() {
      this.saveSession(false);
   }

   /** Input screens of page fields: 2 the URL box, 5 the search form. */
   public final void showScreen(byte kind) {
      if (kind == 5) {
         this.showForm();
      } else {
         this.handleAction(kind);
      }
   }

   /** The phone has soft keys, so their labels are drawn also in full screen. */
   public static boolean hasSoftkeys() {
      return true;
   }

   /** A page is being loaded. */
   public static boolean isBusy() {
      return Controller.running != null && Controller.running.size() > 0;
   }

   /** Pointer events, unless the setting "Сенсорный экран" is off. */
   public static boolean isTouch() {
      return supportsImages() && Config.tscMode == 1;
   }

   /** More than two alpha levels. */
   public static boolean supportsAlpha() {
      return isNotSecure();
   }

   /** A memory pass goes on while the required bytes are not free. */
   public static boolean shouldContinue(int required) {
      return !hasEnoughMemory(required);
   }

   public static boolean hasFileAccess() {
      return isAccessAllowed();
   }

   /** Background start job: loads the built-in list icons into the image cache. */
   public static void runPrimary() {
      int[] icons = {3, 22, 23, 24, 25, 26};
      for (int i = 0; i < icons.length; i++) {
         getImage("ext:li:" + icons[i]);
      }
   }

   /** Sends the SMS left in Bytes.messageNumber and Bytes.messageText. */
   public static void runSecondary() {
      try {
         MessageConnection connection = (MessageConnection) lib.Connector.open("sms://" + Bytes.messageNumber);
         TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
         message.setPayloadText(Bytes.messageText);
         connection.send(message);
         connection.close();
      } catch (Exception e) {
      }
   }
}
