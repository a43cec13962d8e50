/*
 * Runs the browser's main canvas. It keeps the open tabs as DocumentPainter windows in pages,
 * sends key and pointer input to the current window, and paints each frame: page layer, header,
 * tab strip, popup and status bar. It turns menu, soft-key and screen commands into actions
 * through dispatchAction and commandAction. Cached server data in cacheEntries, decoded through
 * PacketCodec, feeds the start-page tabs, search engines, sidebar icons and dialog tabs, and the
 * static build* methods assemble the Label trees used as requests or decoding templates. Screen
 * geometry, the image cache, history and the text lists are static and shared with DocumentPainter
 * and Dialog; the constructor, setupScreen and loadState must run in that order before painting.
 */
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
import javax.microedition.lcdui.Graphics;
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
 * Listens to its own commands and to those of every TextBox, Form and ChoiceForm it opens, so
 * commandAction sees all input screens. There, Handler commands are told apart by their code and
 * the other commands by identity.
 */
public final class Game extends BrowserCanvas implements CommandListener
{
	/**
	 * The owning application. dispatch forwards states to its progress screen, openExternal uses
	 * its platformRequest, and exitApp sets it to null after notifyDestroyed.
	 */
	public WebClient app = null;
	/**
	 * Taken from app in the constructor. Every input screen is shown through it, and showHome
	 * makes this canvas current again.
	 */
	public Display display = null;
	/** Open tabs. */
	public Vector pages = new Vector(4);
	/**
	 * Created on first use by openDownloadsPage with a SessionInfo skin. When it is the last tab,
	 * createPage inserts new tabs before it so it stays last. navigate redirects loads aimed at it
	 * to tab 0, and clearSelected and releaseMemory never release it.
	 */
	public DocumentPainter downloadsPage = null;
	/**
	 * Stays -1 until openDownloadsPage first runs. While it is -1, removePageAt refuses to close
	 * the downloads tab; when it does close it, it sets 1. Once the value is 0, openDownloadsPage
	 * leaves it unchanged and skips adding the tab.
	 */
	public byte downloadsPageMode = -1;
	/** Index of the selected tab. */
	private int markedIndex = -1;
	/**
	 * Copy of Bytes.fontSize taken by refreshLayout. layoutComponents derives the bar height from
	 * its font height, and showKeyMenu measures its sample label in this font.
	 */
	public int fontSize = 0;
	/** Font size index used for the popup text. */
	public int smallFontSize = 0;
	/**
	 * Set to 1 when refreshLayout sees a new font size, or after a rotation (action 37). Action 1
	 * then rebuilds the lp_navi start tab before opening the start page, and sets it back to 0.
	 */
	private byte layoutChanged;
	/** Layout mode; 2 hides the status bar. */
	public byte layout = 0;
	/**
	 * Starts at 9 and is replaced in setupScreen by Bytes.detectClient. contentWidth is
	 * screenWidth less this value, and setupScreen copies the same value into scrollbarThickness
	 * and scrollMargin.
	 */
	public static byte clientType;
	/** Text box size: the least capacity of the box copyItemText opens, the most of the other text boxes. */
	public int textBoxSize;
	/** Selects the alternate popup palette. */
	public static boolean darkTheme;
	/** Color palette. */
	public int[] themeColors = null;
	/**
	 * Copied from entry 18 of the chosen palette by refreshLayout.
	 */
	public static int pageBackground;
	/**
	 * Compared with the tab count in paint to decide when layout must be recomputed.
	 */
	private boolean multiplePages = false;
	public String gotoUrl = WebClient.loadLabels[1];
	/**
	 * Main menu tree built in loadState. Each leaf carries the action code that dispatchAction
	 * runs when it is chosen.
	 */
	public Dialog commandHandler = null;
	/**
	 * inputPanel, textPanel and defaultPanel are soft key panels built in loadState from lists of
	 * action codes through addCommands.
	 */
	public Dialog inputPanel = null;
	public Dialog textPanel = null;
	public Dialog defaultPanel = null;
	private Dialog keyMenu = null;
	/**
	 * Start-page tabs, each an Object[] {key, Image icon, ArrayUtil page}. buildStartupScreen
	 * hands this same Vector to the start page as its items, and findLoadedPage,
	 * replaceItemScreen, refreshFavorites and action 1 read slots 0 and 2 by index.
	 */
	private Vector startEntries = null;
	/**
	 * Display order of the start-page tabs, made by fillItemOrder. It is at least 5 long and holds
	 * tab 0 in its middle slot.
	 */
	public byte[] cycleOrder = null;
	/**
	 * Engines from the sl_start_search cache data, each an Object[] {name, URL template, Image}.
	 * showSearchForm lists them and openTemplateUrl fills the chosen template.
	 */
	private Vector searchEngines = null;
	/**
	 * A value of -1 chooses the first engine. It is the first byte written to and read from the
	 * session, and the search form stores the chosen row here.
	 */
	public byte searchEngineIndex = -1;
	/**
	 * Set by the first silent update check, so checkUpdate starts at most one such check.
	 */
	private static boolean updateCheckStarted;
	/**
	 * Waiting page built once in loadState and shared by all instances. createPage kind 0 and
	 * ext:wo: show it in a new tab while the real page loads.
	 */
	public static ArrayUtil activePage;
	/**
	 * Visited pages as Labels, oldest first. addHistoryEntry appends to it and trims it to
	 * maxHistory, the lp_history page lists it newest first, and saveSession writes at least its
	 * last entries.
	 */
	public static Vector visitedPages;
	/** Stored texts, newest first; their total length is limited. */
	private static Vector clipboardTexts;
	/**
	 * Search queries, newest first, kept to at most 10 by addRecentEntry. saveUrlLists stores them
	 * in the same record as the clipboard texts.
	 */
	private static Vector recentQueries;
	/**
	 * Hosts typed into the URL box, newest first, kept to at most 10 by addRecentEntry. They are
	 * written in the session record and offered by the recent command of the URL box.
	 */
	private static Vector recentUrls;
	public static String currentUrl;
	/**
	 * The last web-search query. openTemplateUrl puts it into the engine template, and
	 * showSearchForm offers it when the active page has no URL.
	 */
	public static String currentTitle;
	/**
	 * Prefills the find-in-page box (action 35); findInPageCommand updates it before searching.
	 */
	private String lastFindText = "";
	/**
	 * Cookies of this canvas. clearSelected empties its store when the cache toggle is set.
	 */
	public CookieJar cookies = new CookieJar();
	/** Time of the last forwarded pointer drag. */
	private static long lastDragTime;
	/**
	 * Screens to go back to. A screen is pushed before a list or box opens over it, and popped by
	 * that list's commands (603, 605, 606, 700, 900, clearAllOkCommand and menuPanelCmd).
	 */
	public Stack history = new Stack();
	/**
	 * Raw m_ch property, sent as field 7 of the device info.
	 */
	public static String mainChannel;
	public static boolean channelEnabled;
	/**
	 * Highest total memory seen by updateMemoryMark. The memory checks measure free space against
	 * it rather than against the current total.
	 */
	public static long memoryMark;
	/**
	 * Time when releaseMemory last gave up. With releaseFailed set, new release attempts within 8
	 * s return false at once.
	 */
	private static long releaseFailedAt;
	private static boolean releaseFailed;
	/**
	 * Cached server data by name. Each Label keeps its source URL at attributes[0], its load time
	 * as a Long in ms at attributes[1] and its lifetime in seconds. reloadStale, saveSession,
	 * updateDefaultUrl and the start-page builders read these slots.
	 */
	public Hashtable cacheEntries = null;
	/**
	 * Icons from the sl_sidebar_custom data, by key. reloadData creates the table once and only
	 * adds to it.
	 */
	public Hashtable sidebarIcons = null;
	/**
	 * Three icon slots. clearIcons empties them on theme changes, rotation, settings changes and
	 * memory passes.
	 */
	public Image[] icons = new Image[3];
	/** Shared image cache. */
	private static Hashtable imageCache;
	/** Duration of the last page paint in milliseconds. */
	public short frameDelay = 0;
	/** Time of the last paint whose page layer reported a change. */
	public static long lastPaintTime;
	/**
	 * Makes showNotify restore the current page only on the first show.
	 */
	private boolean shown = false;
	/**
	 * Set by exitApp so that onPause does not save the session a second time while exiting.
	 */
	private boolean exiting = false;
	public static boolean fullScreen;
	/**
	 * Soft-bar handlers: a label plus a code, where -1 means no code. Only backBar carries 12, the
	 * back action of dispatchAction.
	 */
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
	/**
	 * The commands below are compared by identity in commandAction, so each screen must add these
	 * very objects, not equal copies.
	 */
	private Command fileUrlOkCommand;
	Handler dialogRightBar;
	Handler popupLeftBar;
	Command okCommand;
	private Command goCommand;
	private Command webSearchCommand;
	private Command findInPageCommand;
	private Command zoomOkCommand;
	private Command copyMenuOkCommand;
	private Command confirmCommand;
	private Command recentCommand;
	Command copyCommand;
	Command clearCommand;
	Command pasteCommand;
	private Command urlPasteCommand;
	Command dismissCommand;
	private Command urlCancelCommand;
	private Command scaleOkCommand;
	private Command searchBackCommand;
	private Command clearAllOkCommand;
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
	/**
	 * Backlight levels set by cinitclone: 5 to 100 in steps of 5, then -1, 21 entries in all. The
	 * settings form lists them all.
	 */
	public static int[] lightLevels;
	/**
	 * Event worker started by postEvent; notifyEvents wakes it through its lock.
	 */
	private QueueWorker worker;
	/**
	 * Key code replayed after each painted frame while keyInputState is not 0.
	 */
	private int pendingKey;
	/** Key state (0: none, 1: released, 2: pressed). */
	public byte keyInputState;
	/** Incremented on each key state change. */
	private int keyStateCount;
	/** Set while a key is down. */
	private byte keyHeld;
	/** keyStateCount of the press being repeated, and when it was first dispatched. */
	private int heldIndex;
	/**
	 * Time of the first dispatch of the held press, compared with the 500 ms repeat delay.
	 */
	private long heldSince;
	/**
	 * telCount and smsCount count the tel and sms URLs handled; resetCounters sets both back to 0.
	 */
	public static int telCount;
	public static int smsCount;
	/**
	 * Three-character buffer that animateDots refills and returns.
	 */
	private char[] dotChars;
	private static byte dotFrame;
	/**
	 * Popup state codes set by cinitclone: ready 2, opening 4 and hiding 8. popupState holds one
	 * of them, or 0 while no popup is shown.
	 */
	private static byte popupReady;
	private static byte popupOpening;
	private static byte popupHiding;
	/** Current popup state; 0 when no popup is shown. */
	private static byte popupState;
	/**
	 * Created by showPopup. While it exists, each frame painted in the ready state schedules a
	 * RefreshTask 3 s later. A pointer press or cancelPopupTimer cancels it and drops it.
	 */
	private static Timer timer;
	/** Popup bounds: x, y, width, height. */
	private static int[] popupBounds;
	/** Popup text lines. */
	private static char[][] popupLines;
	/** Vertical offset of the popup. */
	private int popupTop;
	/**
	 * appVersion and appBuild are sent as request fields only when not empty (buildRequest and
	 * buildFullRequest).
	 */
	public static String appVersion;
	public static String appBuild;
	/**
	 * {name, value} pairs of the cache entries reset by reloadStale. buildRequest sends them once
	 * and then empties the Vector.
	 */
	private Vector hiddenEntries;
	/**
	 * Load times read by readSession. loadSession copies them into cacheEntries and then sets this
	 * field to null.
	 */
	private Vector storedRefreshTimes;
	/**
	 * When set, reloadStale reloads this URL instead of scanning the cache, and clears it.
	 */
	public String pendingReloadUrl;
	public static Label rootLabel;
	/**
	 * Source URL given to a newly made default_us entry. loadSession replaces it with the gateway
	 * property when one is found.
	 */
	private static String defaultHost;
	/**
	 * Server address, saved in the session. loadSession either moves the cached entries to it or
	 * takes it from default_us when it is empty.
	 */
	public static String serverUrl;
	/**
	 * lastReloadTime and reloadIdle hold reloadStale's 10-minute spacing and its re-entry guard.
	 */
	private long lastReloadTime;
	private boolean reloadIdle;
	public static long idleTime;
	/**
	 * Set from the canvas size in layoutComponents. sizeChanged and paint compare new sizes
	 * against them.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Width of the page area: screenWidth less clientType.
	 */
	public static int contentWidth;
	/** Height of the page area. */
	public static int contentHeight;
	/** Top of the page area. */
	public static int margin;
	/**
	 * Height of the start-page tab row, taken from the first tab icon in buildStartPage. Start-tab
	 * pages begin below it.
	 */
	public static byte tabBarHeight;
	/** Top and bottom of the header area. */
	public static int[] headerBounds;
	/** Index 1 holds the tab strip height. */
	public static int[] tabStrip;
	/** Top and bottom of the status bar. */
	public static int[] statusBarBounds;
	/**
	 * Scroll panel geometry computed in layoutComponents. The panel sits just above the status
	 * bar, and its body starts one bar below its top.
	 */
	public static int scrollPanelBodyTop;
	public static int footerHeight;
	public static int scrollPanelTop;
	public static int scrollPanelWidth;
	public static int scrollPanelHeight;
	/**
	 * Device and build strings. deviceImei, language, version, platform and profile are sent in
	 * the request packets.
	 */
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
	public static String dataVersionQuery;
	public static String resourceUrl;
	public static String identifier;
	public static String category;
	public static String address;
	public static boolean pageHasImages;
	public static byte accessType;
	public static String version;
	/**
	 * Largest number of entries kept in visitedPages; cinitclone sets 20.
	 */
	private static byte maxHistory;
	/**
	 * cinitclone prefixes these command names with the command URL prefix, which addHistoryEntry
	 * keeps out of the history.
	 */
	public static String startPageCommand;
	public static String startSearchCommand;
	private static String nullCommand;
	// Geometry as DocumentPainter and Dialog name it, set with the fields above in
	// layoutComponents.
	/** Width of the canvas (screenWidth). */
	public static int canvasWidth;
	/** Scrollbar thickness (clientType): the scrollbars take pointer presses when above 0. */
	public static int scrollbarThickness;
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
	/** With scrollPanelBodyTop, the height the main menu is painted in (down to the status bar). */
	public static int scrollPanelBodyHeight;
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
		// Registers the class and sets every static field to its start value through cinitclone;
		// clears undoes the latter.
		Static.regClass(5);
		cinitclone();
	}

	/**
	 * Builds the commands and soft-bar handlers that need the label tables, then stores the
	 * application and its display. The field initializers and the instance block run first.
	 * setupScreen and loadState must follow before the canvas is painted.
	 */
	public Game(WebClient app) {
		// The last argument of a Command is its priority, and a lower value is placed first.
		fileUrlOkCommand = new Command(WebClient.dialogButtons[0], Command.OK, 1);
		dialogRightBar = new Handler(WebClient.menuLabels[1], (short) -1);
		popupLeftBar = new Handler(WebClient.menuLabels[5], (short) -1);
		okCommand = new Command(WebClient.dialogButtons[0], Command.OK, 1);
		goCommand = new Command(WebClient.dialogButtons[0], Command.OK, 1);
		webSearchCommand = new Command(WebClient.menuLabels[10], Command.OK, 1);
		findInPageCommand = new Command(WebClient.dialogButtons[0], Command.OK, 1);
		zoomOkCommand = new Command(WebClient.dialogButtons[0], Command.OK, 1);
		copyMenuOkCommand = new Command(WebClient.dialogButtons[0], Command.OK, 1);
		confirmCommand = new Command(WebClient.dialogButtons[0], Command.OK, 1);
		recentCommand = new Command(WebClient.dialogButtons[4], Command.OK, 3);
		copyCommand = new Command(WebClient.commandLabels[35], Command.OK, 3);
		clearCommand = new Command(WebClient.dialogButtons[2], Command.OK, 3);
		pasteCommand = new Command(WebClient.dialogButtons[3], Command.OK, 3);
		urlPasteCommand = new Command(WebClient.dialogButtons[3], Command.CANCEL, 1);
		dismissCommand = new Command(WebClient.dialogButtons[1], Command.CANCEL, 99);
		urlCancelCommand = new Command(WebClient.dialogButtons[1], Command.OK, 99);
		scaleOkCommand = new Command(WebClient.menuLabels[5], Command.OK, 1);
		searchBackCommand = new Command(WebClient.menuLabels[7], Command.BACK, 1);
		clearAllOkCommand = new Command(WebClient.dialogButtons[0], Command.OK, 1);
		menuPanelCmd = new Command(WebClient.dialogButtons[1], Command.CANCEL, 2);
		// menuButton and itemBar share dialogRightBar, and rightButton shares popupLeftBar, so
		// DocumentPainter and Dialog get the same objects under both names.
		menuButton = itemBar = dialogRightBar;
		rightButton = popupLeftBar;
		exitButton = new Handler(WebClient.menuLabels[11], (short) -1);
		// Key and popup state start clear. hiddenEntries and storedRefreshTimes must exist before
		// reloadStale and readSession append to them.
		worker = null;
		pendingKey = 0;
		keyInputState = 0;
		keyStateCount = 0;
		keyHeld = 0;
		dotChars = new char[3];
		popupTop = 0;
		hiddenEntries = new Vector();
		storedRefreshTimes = new Vector();
		pendingReloadUrl = null;
		lastReloadTime = 0L;
		reloadIdle = true;
		this.app = app;
		this.display = app.display;
	}

	/**
	 * Prepares the canvas after construction. It sets full-screen mode with itself as command
	 * listener and records capabilities in displayFlags. It then sets the font, theme and layout
	 * values and computes the geometry they give.
	 */
	public final void setupScreen() {
		setFullScreenMode(true);
		setCommandListener(this);
		refresh();
		// Record pointer support and low alpha depth in the display flags
		if (hasPointerEvents()) { displayFlags |= 1; }
		// Bit 4 marks two or fewer alpha levels; supportsAlpha returns the opposite of this bit.
		if (display.numAlphaLevels() <= 2) { displayFlags |= 4; }
		// In fast mode a pointer device starts in navigation mode 1.
		if (app.fastMode && Bytes.hasFlag(displayFlags, 1)) { Config.navigationMode = 1; }
		// The detected value is used as the scrollbar thickness, as the height a horizontal
		// scrollbar takes, and as the width taken off contentWidth.
		scrollbarThickness = scrollMargin = clientType = Bytes.detectClient();

		// textBoxSize bounds the text boxes opened later. Platform 4 gets 2048 characters, the
		// others 65000.
		if (Bytes.platformId == 4) { textBoxSize = 2048; }
		else textBoxSize = 65000;

		// refreshLayout must come first, since layoutComponents reads fontSize and layout.
		// chooseDisplaySizes reads the screen size that layoutComponents stores.
		refreshLayout();
		layoutComponents();
		chooseDisplaySizes();
	}

	/**
	 * Builds the main menu, the three soft key panels and the shared waiting page. It then adds
	 * the first tab, reopens the saved tabs, and either reloads all cached data or reloads only
	 * the stalest entry. finishInit runs in every case.
	 */
	public final void loadState(boolean b) {
		try {
			// The raw m_ch property is kept in mainChannel, and channelEnabled is derived from
			// it.
			channelEnabled = Bytes.isEnabled(mainChannel = localProp("m_ch"));
			startEntries = new Vector();

			commandHandler = new Dialog(this);
			String[] commandLabels = WebClient.commandLabels;

			// Items added with code 0 and no parent become top-level submenus. The Label each call
			// returns is passed as parent to put later items under it.
			Label goMenu = commandHandler.addItem(commandLabels[0], (byte) 0, null);
			Label tabsMenu = commandHandler.addItem(commandLabels[23], (byte) 0, null);
			Label pageMenu = commandHandler.addItem(commandLabels[1], (byte) 0, null);
			Label toolsMenu = commandHandler.addItem(commandLabels[2], (byte) 0, null);
			Label filesMenu = commandHandler.addItem(commandLabels[40], (byte) 0, null);
			Label settingsMenu = commandHandler.addItem(commandLabels[4], (byte) 0, null);
			Label helpMenu = commandHandler.addItem(commandLabels[12], (byte) 0, null);

			// Code -127 asks for confirmation and exits (dispatchAction -127).
			commandHandler.addItem(commandLabels[5], (byte) -127, null);
			commandHandler.addItem(commandLabels[6], (byte) 1, goMenu);
			commandHandler.addItem(commandLabels[9], (byte) 4, goMenu);
			commandHandler.addItem(commandLabels[7], (byte) 2, goMenu);
			commandHandler.addItem(commandLabels[10], (byte) 5, goMenu);
			commandHandler.addItem(commandLabels[59], (byte) 8, goMenu);

			commandHandler.addItem(commandLabels[31], (byte) 13, pageMenu);
			commandHandler.addItem(commandLabels[21], (byte) 11, pageMenu);
			commandHandler.addItem(commandLabels[22], (byte) 12, pageMenu);
			commandHandler.addItem(commandLabels[32], (byte) 14, pageMenu);
			commandHandler.addItem(commandLabels[60], (byte) 102, pageMenu);

			commandHandler.addItem(commandLabels[26], (byte) 23, tabsMenu);
			commandHandler.addItem(commandLabels[28] + commandLabels[30], (byte) 28, tabsMenu);
			commandHandler.addItem(commandLabels[24], (byte) 21, tabsMenu);
			commandHandler.addItem(commandLabels[25], (byte) 22, tabsMenu);
			commandHandler.addItem(commandLabels[27], (byte) 24, tabsMenu);
			commandHandler.addItem(commandLabels[56], (byte) 25, tabsMenu);

			commandHandler.addItem(commandLabels[35], (byte) 30, toolsMenu);
			// Submenus nest: connectionMenu sits in toolsMenu and gets its own items below.
			Label connectionMenu = commandHandler.addItem(commandLabels[3], (byte) 0, toolsMenu);
			commandHandler.addItem(commandLabels[45], (byte) 34, toolsMenu);
			commandHandler.addItem(WebClient.infoMessages[35], (byte) 38, toolsMenu);
			commandHandler.addItem(commandLabels[46], (byte) 35, toolsMenu);
			commandHandler.addItem(WebClient.infoMessages[42], (byte) 33, toolsMenu);
			commandHandler.addItem(commandLabels[72], (byte) 63, toolsMenu);

			commandHandler.addItem(commandLabels[33], (byte) 41, connectionMenu);
			commandHandler.addItem(commandLabels[50], (byte) 81, connectionMenu);

			// File items that reach local storage appear only when isAccessAllowed, that is when
			// platformType is not negative.
			if (isAccessAllowed()) {
				commandHandler.addItem(commandLabels[41], (byte) 45, filesMenu);
				commandHandler.addItem(commandLabels[39], (byte) 44, filesMenu);
			}
			commandHandler.addItem(commandLabels[16], (byte) 47, filesMenu);
			commandHandler.addItem(commandLabels[47], (byte) 36, filesMenu);
			if (isAccessAllowed()) {
				commandHandler.addItem(commandLabels[57], (byte) 61, filesMenu);
			}
			commandHandler.addItem(commandLabels[49], (byte) 48, filesMenu);

			commandHandler.addItem(commandLabels[17], (byte) -100, settingsMenu);
			commandHandler.addItem(commandLabels[66], (byte) -104, settingsMenu);
			Label colorMenu = commandHandler.addItem(commandLabels[51], (byte) 0, settingsMenu);
			commandHandler.addItem(WebClient.schemeLabels[2], (byte) 68, colorMenu);
			commandHandler.addItem(WebClient.schemeLabels[1], (byte) 67, colorMenu);
			Label navigationMenu = commandHandler.addItem(commandLabels[68], (byte) 0, settingsMenu);
			commandHandler.addItem(commandLabels[69], (byte) 72, navigationMenu);
			commandHandler.addItem(commandLabels[70], (byte) 73, navigationMenu);
			Label fontSizeMenu = commandHandler.addItem(commandLabels[61], (byte) 0, settingsMenu);
			commandHandler.addItem(commandLabels[62], (byte) 56, fontSizeMenu);
			commandHandler.addItem(commandLabels[63], (byte) 57, fontSizeMenu);
			commandHandler.addItem(commandLabels[64], (byte) 58, fontSizeMenu);
			commandHandler.addItem(commandLabels[44], (byte) 52, settingsMenu);
			// Item 37 (rotation) is offered only on platforms 0, 1 and 3.
			if (isSupportedState()) {
				commandHandler.addItem(commandLabels[53], (byte) 37, settingsMenu);
			}
			if (Bytes.platformId == 3 && Bytes.applicationAccessType != 1) {
				commandHandler.addItem(commandLabels[55], (byte) 55, settingsMenu);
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
			// Moves the progress screen to state 3; finishInit later sends 99.
			dispatch(3);

			// The waiting page is static, so only the first instance builds it. It shows status
			// message 13 and gets flag 1 before commit.
			if (activePage == null) {
				ArrayUtil page = new ArrayUtil();
				activePage = page;
				page.setType(1);
				page.setUrl("ext:waiting");
				page.kind = 4;
				try {
					PageBuilder builder;
					(builder = PageBuilder.create(page)).setSize(512, 0);
					builder.openBody();
					builder.addText(WebClient.statusMessages[13]);
					builder.closeBody();
					builder.finish();
					if (page != null) {
						page.flags |= 1;
						page.commit();
					}
				} catch (Exception e) {}
			}
			Bytes.init();
			// Adds the first tab, showing the start page, and makes it current (markedIndex 0).
			openDefaultPage();
			Controller.reopenTabs(this);
			refresh();
			// Reloads everything when b is false and at least two cache entries exist, when there
			// is no application, or when its screen reports stopped (-1). Otherwise only the
			// stalest entry is refreshed.
			if (!b && cacheEntries.size() >= 2 || app == null || app.screen.stopped == -1) {
				reloadData(false);
				dispatch(99);
			} else {
				// A load time of 0 gives default_us an age equal to the current time, so the
				// reloadStale call below picks it as expired.
				if (cacheEntries != null && cacheEntries.containsKey("default_us")) {
					((Label) cacheEntries.get("default_us")).attributes[1] = new Long(0L);
				}
				// first set to true ignores the 10-minute spacing, and startup set to true selects
				// navigation code 61.
				reloadStale(true, true);
			}
		} catch (Throwable e) {
			// Any error abandons the remaining steps silently. finishInit in the finally block
			// still builds start tabs if needed and shows the canvas.
			return;
		} finally {
			finishInit();
		}
	}

	// Reads a property from the application descriptor, falling back to the bundled "data" resource
	private final String localProp(String key) {
		String val = app.getAppProperty(key);
		byte[] data = new byte[512];
		int length = 0;
		int inValue = 0;
		// The bundled resource holds key:value lines ended by CR. Bytes collect in data. A ':'
		// whose preceding bytes equal key restarts collection for the value, and the next CR
		// returns it. A line for another key is dropped at its CR or LF. For example, with key
		// m_ch the text a:1, CR, LF, m_ch:42, CR gives 42. Any exception ends the scan and leaves
		// val null.
		if (val == null) {
			InputStream is = null;
			try {
				is = getClass().getResourceAsStream("data");
				lines: while (is != null) {
					byte ch;
					// 10 is LF, 13 is CR and 58 is ':'. A break leaves the switch and resets the
					// buffer for the next line; a continue keeps collecting.
					switch (ch = (byte) is.read()) {
						case 10:
							break;
						case 13:
							if (inValue != 0) {
								val = new String(data, 0, length, "UTF-8");
								break lines;
							}
							break;
						case 58:
							if (key.equals(new String(data, 0, length, "UTF-8"))) {
								length = 0;
								inValue = 1;
							}
							continue;
						default:
							data[length++] = ch;
							continue;
					}
					length = 0;
					inValue = 0;
				}
			} catch (Exception e) {}

			if (is != null) {
				try { is.close(); } catch (Exception e) {}
			}
		}
		return val;
	}

	/**
	 * On the first show only, a current page whose selected item has not finished is shown again
	 * at its last tab, or at tab 0 when none was stored. Every show clears keyInputState so that
	 * no old key repeats, then repaints. Errors are swallowed.
	 */
	protected final void showNotify() {
		try {
			if (!shown) {
				shown = true;
				DocumentPainter painter;
				if ((painter = getCurrentPage()) != null && !painter.isSelectedItemFinished()) {
					ArrayUtil page;
					byte tab = (page = painter.getCurrentItem()).lastTab >= 0 ? page.lastTab : (byte) 0;
					painter.show(painter.getCurrentItem(), tab);
				}
			}
			keyInputState = 0;
			refresh();
			return;
		} catch (Throwable e) {
			return;
		}
	}

	/**
	 * Ignores a repeat of the current size and any non-positive size. Otherwise it clears Layout's
	 * cached line count, recomputes geometry and spacing, and lays out every tab again. Rotation
	 * (action 37) calls it with width and height swapped.
	 */
	public final void sizeChanged(int w, int h) {
		if (w == screenWidth && h == screenHeight || w <= 0 || h <= 0) return;
		Layout.cachedLines = 0;

		layoutComponents();
		chooseDisplaySizes();
		updateLayout();
	}

	/**
	 * Forwards a state code to the progress screen when the application has one.
	 */
	public final void dispatch(int code) {
		if (this.app != null && this.app.screen != null) this.app.screen.setState(code);
	}

	/** Icon of the chosen search engine (searchEngineIndex), shown on its start-page tab. */
	public final Image getSearchEngineIcon() {
		Object[] item = getSearchEngine();
		return item == null ? null : (item[2] != null ? (Image) item[2] : null);
	}

	/**
	 * Returns the chosen engine, or null without engines. -1 chooses entry 0 and other indices
	 * wrap, so index 4 with 3 engines gives entry 1.
	 */
	private final Object[] getSearchEngine() {
		if (searchEngines != null && searchEngines.size() > 0) {
			byte idx = searchEngineIndex;
			return (Object[]) searchEngines.elementAt(idx == -1 ? 0 : idx % searchEngines.size());
		}
		return null;
	}

	/**
	 * Creates startEntries and cacheEntries when missing. With load set, it fills cacheEntries
	 * from Config and reports whether the table now holds anything.
	 */
	public final boolean loadCache(boolean load) {
		// The tables are created lazily. With load false nothing is loaded and the result is always
		// true.
		if (startEntries == null) { startEntries = new Vector(); }

		if (cacheEntries == null) { cacheEntries = new Hashtable(64); }

		if (load) {
			if (cacheEntries != null) {
				Config.load(cacheEntries);
				return cacheEntries.size() > 0;
			}

			return false;
		}

		return true;
	}

	/**
	 * This is synchronized so that two reloads cannot fill sidebarIcons and the cache-derived lists at
	 * the same time.
	 */
	public final synchronized void reloadData(boolean refreshed) {
		boolean flag = true;
		try {
			Label request = null;
			try {
				// The icon table is created once and only added to, so icons from earlier loads
				// stay.
				if (sidebarIcons == null) {
					sidebarIcons = new Hashtable();
				}
				// The auth request is the template PacketCodec.extract decodes the
				// sl_sidebar_custom entry with. It is dropped right after, so the finally block
				// frees the decoded root instead, or the template when extract threw.
				request = buildAuthRequest();
				Vector v = PacketCodec.extract(cacheEntries, "sl_sidebar_custom", request, null);
				request = null;

				if (v != null && v.size() > 0) {
					// Each entry holds the icon key at index 1 and the image bytes at index 2
					Label iconEntry = PacketCodec.child(request = (Label) v.elementAt(0), 0);

					do {
						// An entry whose nodes or image bytes fail is skipped, and the walk goes
						// on to the next sibling.
						try {
							Label keyNode = PacketCodec.child(iconEntry, 1);
							Label imageNode = PacketCodec.child(iconEntry, 2);
							String key = (String) keyNode.value;
							byte[] imgData = (byte[]) imageNode.value;
							Image icon = Image.createImage(imgData, 0, imgData.length);
							sidebarIcons.put(key, icon);
						} catch (Exception e) {}
						iconEntry = iconEntry.next;
					} while (iconEntry != null);

					// The result list is emptied; its root is freed in the finally block.
					v.removeAllElements();
				}
			} catch (Throwable e) {
			} finally {
				Bytes.free(request);
			}
			// buildStartPage returns false when lp_navi fell back to the built-in help page; that
			// leads to the network check below.
			flag = buildStartPage(cacheEntries);

			loadSearchList(cacheEntries);
			// Search engines are loaded first, then dialog tabs. Both decode from the same cache
			// table before clearEntries frees the decoded children.
			loadDialogs(cacheEntries);
		} catch (Exception e) {
			return;
		} finally {
			// flag stays true when an exception ends the try above early. In that case
			// resetAndApply still runs for refreshed, and the network check is skipped.
			if (refreshed && flag) {
				flag = resetAndApply(cacheEntries);
			}
			if (!flag) {
				Config.isNetworkReady();
			}
			// Decoded children of every cache entry are freed only after all the consumers above
			// have run.
			clearEntries();

			// State 99 tells the progress screen that loading is done.
			dispatch(99);

			// When imageCache holds a lp_navi key, the cached ext:lp:lp_navi resource is dropped
			// so that loadCachedEntry loads it again.
			if (imageCache != null && imageCache.containsKey("lp_navi")) {
				imageCache.remove("ext:lp:lp_navi");
			}
		}
	}

	/**
	 * Passes every cached Label to Bytes.freeChildren. The entries and their attributes stay in
	 * the table.
	 */
	private final void clearEntries() {
		if (cacheEntries == null) { return; }
		Enumeration list = cacheEntries.elements();
		while (list.hasMoreElements()) {
			Bytes.freeChildren((Label) list.nextElement());
		}
	}

	/**
	 * Each decoded lp_dialog packet becomes a page opened as a background tab (openPage with 1),
	 * 50 ms apart. A popup with hotkey label 5 announces them when at least one exists. The
	 * template is freed only on that path.
	 */
	private void loadDialogs(Hashtable cacheHashTable) {
		if (cacheHashTable != null && !cacheHashTable.isEmpty()) {
			Label template = buildAckPacket();
			Vector cacheData;

			if ((cacheData = PacketCodec.extract(cacheHashTable, "lp_dialog", template, null)) != null && !cacheData.isEmpty()) {
				int length = cacheData.size();

				for (int index = 0; index < length; index++) {
					Label packet = (Label) cacheData.elementAt(index);
					Bytes.sleep(50L);

					ArrayUtil page = new ArrayUtil();
					page.url = "ext:lp:lp_dialog";

					dispatchPacket(page, packet);
					openPage(page, (byte) 1);
				}
				if (length > 0) showPopup(WebClient.hotkeyLabels[5]);

				Bytes.free(template);
				return;
			}
		}
	}

	/**
	 * Rebuilds searchEngines from the sl_start_search entry when it decodes. An engine whose nodes
	 * or icon bytes fail is skipped, and the decoded root is freed afterwards.
	 */
	private final void loadSearchList(Hashtable cacheHashTable) {
		if (cacheHashTable != null && !cacheHashTable.isEmpty()) {
			Label template = buildAuthRequest();
			Vector found;

			if ((found = PacketCodec.extract(cacheHashTable, "sl_start_search", template, null)) != null && !found.isEmpty()) {
				Label searchRoot;

				if ((searchRoot = (Label) found.elementAt(0)) != null) {
					if (searchEngines != null) {
						searchEngines.removeAllElements();
					} else {
						searchEngines = new Vector();
					}

					// Each entry holds a name, a display text and the icon bytes
					Label engineNode = PacketCodec.child(searchRoot, 0);

					do {
						try {
							Label nameNode = PacketCodec.child(engineNode, 0);
							Label textNode = PacketCodec.child(engineNode, 1);
							Label imageNode = PacketCodec.child(engineNode, 2);

							String name = (String) nameNode.value;
							String display = (String) textNode.value;
							byte[] bytes = (byte[]) imageNode.value;

							Image icon = Image.createImage(bytes, 0, bytes.length);
							// The layout is {name, text, Image}. getSearchEngineIcon reads index 2, so
							// keep that order.
							Object[] engine = {name, display, icon};
							searchEngines.addElement(engine);
						} catch (Exception e) {}
						engineNode = engineNode.next;
					} while (engineNode != null);
				}
				Bytes.free(searchRoot);
				return;
			}
		}
	}

	/**
	 * Adds page as a new tab. Tab 0 makes it current; any other value opens it in the background.
	 */
	public final DocumentPainter openPage(ArrayUtil page, byte tab) {
		return createPage((byte) 2, page, null, (byte) -1, tab);
	}

	/**
	 * Timed reload: keeps the 10-minute spacing and uses navigation code 62.
	 */
	public final boolean refreshStale() {
		return reloadStale(false, false);
	}

/**
 * Reloads the cached entry that has been expired the longest, at most once every 10 minutes.
 * When first is true the time limit is ignored.
 */
private boolean reloadStale(boolean first, boolean startup) {
    // reloadIdle doubles as a re-entry guard: it is cleared here and set back to true on every exit
    // path, so a nested call returns false at once.
    if (!reloadIdle) return false;
    reloadIdle = false;

    // first clears lastReloadTime, so elapsed becomes the current time and passes the check below.
    if (first) lastReloadTime = 0;

    long elapsed = System.currentTimeMillis() - lastReloadTime;
    // 600000 ms is 10 minutes. A call 9 minutes after the last reload returns false with the guard
    // released.
    if (elapsed <= 600000L) {
        reloadIdle = true;
        return false;
    }

    try {
        // Find the oldest expired entry
        String pageUrl = null;
        // A queued URL goes before any scan and is used only once.
        if (pendingReloadUrl != null) {
            pageUrl = pendingReloadUrl;
            pendingReloadUrl = null;
        } else if (cacheEntries != null) {
            // First try entries whose type is "null"
            Label oldest = null;
            long maxAge = -1;
            int maxTtl = -1;
            long now = System.currentTimeMillis();
            Enumeration e = cacheEntries.elements();
            while (e.hasMoreElements()) {
                Label entry = (Label) e.nextElement();
                if (!"null".equals(entry.name)) continue;
                long loadTime = ((Long) entry.attributes[1]).longValue();
                int ttl = entry.lifetime;
                long age = now - loadTime;
                // An entry is expired once its age reaches its lifetime in ms. The oldest one
                // wins, and an equal age prefers the longer lifetime. For example, an entry loaded
                // 90 s ago with lifetime 60 is expired with age 90000.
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
                if (hiddenEntries != null) hiddenEntries.removeAllElements();

                // Collect and reset all entries loaded from the same url
                boolean allLoaded = oldest.name.equals("null");
                Enumeration entries = cacheEntries.elements();
                while (entries.hasMoreElements()) {
                    Label cur = (Label) entries.nextElement();
                    long loadTime = ((Long) cur.attributes[1]).longValue();
                    int ttl = cur.lifetime;
                    if (!allLoaded && cur.lifetime != oldest.lifetime
                            && now - loadTime < ttl * 1000)
                        continue;
                    if (((String) cur.attributes[0]).equals((String) oldest.attributes[0])) {
                        cur.attributes[1] = new Long(now);
                        hiddenEntries.addElement(new Object[]{cur.name, cur.value});
                    }
                }
            }
        }

        if (pageUrl == null) {
            reloadIdle = true;
            return false;
        }

        // The time is stamped before navigating, so the spacing holds even if navigate throws.
        lastReloadTime = System.currentTimeMillis();
        if (pageUrl.startsWith("http://")) pageUrl = pageUrl.substring(7);
        // The startup flag selects 61 or 62 as the navigation code.
        navigate(null, pageUrl, null, (startup ? 61 : 62), null, 5, -1);
        reloadIdle = true;
        return true;
    } catch (Throwable th) {
        reloadIdle = true;
        return false;
    }
}

/**
 * Build the start page entries from the side bar data.
 * Returns false if the "lp_navi" entry fell back to openHelpPage(), true otherwise
 * or when the list is already built.
 */
private final boolean buildStartPage(Hashtable hashtable) {
    // Start entries already built — skip
    if (startEntries != null && startEntries.size() > 2) {
        return true;
    }

    // skipScreen is the result: true once sidebar data built the tabs without falling back to the
    // help page.
    boolean skipScreen = false;
    boolean helpOpened = false;
    Label template = buildAuthRequest();
    // The auth template decodes the sl_side_bar entry. Its first element is the root whose
    // children become tabs.
    Vector sideBarChildren = PacketCodec.extract(hashtable, "sl_side_bar", template, null);
    Label sideBarRoot = null;
    if (sideBarChildren != null && sideBarChildren.size() > 0) {
        sideBarRoot = (Label) sideBarChildren.elementAt(0);
    }

    if (sideBarRoot != null) {
        byte itemHeight = 0;
        // Parse side bar into the start entries
        if (startEntries != null)
            startEntries.removeAllElements();
        else
            startEntries = new Vector();

        // Each child of the side bar node becomes one start entry. Child 1 holds the path and
        // child 2 the icon bytes.
        Label child = PacketCodec.child(sideBarRoot, 0);
        do {
            Label pageNode = null;
            try {
                Label nameNode = PacketCodec.child(child, 1);
                Label iconNode = PacketCodec.child(child, 2);
                String fullPath = (String) nameNode.value;
                byte[] icon = (byte[]) iconNode.value;

                Image img;
                try {
                    // Icon bytes that are not an image give list icon 25 instead.
                    img = Image.createImage(icon, 0, icon.length);
                } catch (Exception ex) {
                    img = getListIcon(25);
                }

                // The row height comes from the first icon only: icon height plus 6. tabBarHeight
                // adds 4 more, so a 16 px icon gives a tabBarHeight of 26. Pages start below that
                // row.
                if (itemHeight == 0) {
                    itemHeight = (byte) (img.getHeight() + 6);
                    tabBarHeight = (byte) (itemHeight + 4);
                }

                // Create top-level ArrayUtil for this start entry
                ArrayUtil pageDoc = new ArrayUtil();
                // The page is keyed by the full path and placed below the tab row across the
                // screen. It is then given the width of the page area and the height left below
                // its offset.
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

                // Entry layout {key, icon, page} is read by index elsewhere, so keep this order.
                Object[] entry = new Object[]{
                    fullPath, img, pageDoc
                };
                startEntries.addElement(entry);

                // Each tab's own content is the cache entry named by its category, decoded with
                // the ack template. The template is dropped, and only a decoded root is kept for
                // freeing.
                pageNode = buildAckPacket();
                Vector found = PacketCodec.extract(hashtable, category, pageNode, null);
                pageNode = null;
                if (found != null && found.size() > 0) {
                    pageNode = (Label) found.elementAt(0);
                    found.removeAllElements();
                }

                if (pageNode != null) {
                    // Decoded content fills the tab page. lp_navi also brings the canvas forward,
                    // and lp_favor gets page title 0.
                    dispatchPacket(pageDoc, pageNode);

                    if ("lp_navi".equals(category)) {
                        showHome();
                    } else if ("lp_favor".equals(category)) {
                        pageDoc.setTitle(WebClient.pageTitles[0]);
                    }
                } else if (pageNode == null && "lp_navi".equals(category)) {
                    openHelpPage(pageDoc);
                    showHome();
                    helpOpened = true;
                } else if (pageNode == null && "lp_favor".equals(category)) {
                    Favorites favorites = new Favorites(this, null,
                            4);
                    favorites.attach(pageDoc);
                    pageDoc.setHandler(favorites);
                }

                // Status bit 1 is set and layout runs for every tab, filled or not.
                pageDoc.status |= 1;
                pageDoc.layout();
            } catch (Throwable thr) {
                // A broken entry is skipped
            }
            child = child.next;
            // The decoded content of each tab is freed before the walk moves to the next sibling.
            Bytes.free(pageNode);
        } while (child != null);

        // Fill item order array
        fillItemOrder();
        skipScreen = !helpOpened;
    } else {
        // No sidebar data — build default start entries with help page
        try {
            // Without sidebar data, a missing list is created and a list of fewer than 2 entries
            // is replaced by the two built-in tabs. A list of exactly 2 is left as it is, and
            // false is returned.
            if (startEntries == null) {
                startEntries = new Vector();
            } else if (startEntries.size() < 2) {
                startEntries.removeAllElements();
            } else {
                Bytes.free(sideBarRoot);
                return skipScreen;
            }

            // The built-in tab row is 10 px taller than icon 26; a 16 px icon gives 26.
            Image helpImg = getListIcon(26);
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
            int helpHeight = contentHeight - helpPage.offsetY;
            helpPage.setSize(contentWidth, helpHeight);
            startEntries.addElement(helpItem);

            // The favorites tab uses icon 3 and a Favorites handler in place of cached content.
            Image favImg = getListIcon(3);
            String favKey = "ext:lp:lp_favor";

            // Create top-level page doc for favorites
            ArrayUtil favPage = new ArrayUtil();
            favPage.setBounds(0, tabBarHeight, screenWidth,
                    contentHeight - tabBarHeight);
            int favHeight = contentHeight - favPage.offsetY;
            favPage.setSize(contentWidth, favHeight);
            favPage.flags |= 4;
            Favorites favorites = new Favorites(this, null,
                    4);
            favorites.attach(favPage);
            favPage.setHandler(favorites);

            Object[] favItem = new Object[]{
                favKey, favImg, favPage
            };
            startEntries.addElement(favItem);
            fillItemOrder();
        } catch (Exception ex) {
            // Silently ignore
        }
    }

    Bytes.free(sideBarRoot);
    return skipScreen;
}

/**
 * Trims the image cache, clears the cached "reslist" data and applies the given settings.
 * Returns the result of applying them, false if there are none.
 */
private final boolean resetAndApply(Hashtable hashtable) {
    // List icons are dropped first (mode 2).
    trimImageCache(2, null);
    if (hashtable != null && !hashtable.isEmpty()) {
        if (cacheEntries.containsKey("reslist")) {
            Label resList = (Label) cacheEntries.get("reslist");
            // reslist keeps its entry but loses its content before the settings apply.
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
    // Resources share the image cache under "ext:lp:" plus the name. putImage ignores a null
    // result, so a failed load is tried again on the next call.
    Object cached = lookupCached("ext:lp:" + resourceName);
    if (cached != null) {
        return (Label) cached;
    }
    cached = Config.loadResource(resourceName);
    putImage("ext:lp:" + resourceName, cached);
    return (Label) cached;
}

/**
 * Fill the item order array: the middle slot holds item 0,
 * the following items alternate to the right and left of it.
 */
private void fillItemOrder() {
    // The array is at least 5 long. A list of start entries shorter than 5 never matches that
    // length, so the order is rebuilt on every call.
    if (cycleOrder == null || cycleOrder.length != startEntries.size()) {
        int sz = Math.max(startEntries.size(), 5);
        cycleOrder = tabIndices = new byte[sz];
        int mid = sz >> 1;
        for (int j = 0; j < cycleOrder.length; j++) {
            // Slot mid + ((j+1)>>1) takes j: to the left for odd j and to the right for even j.
            // With 5 slots cycleOrder becomes {3, 1, 0, 2, 4}.
            cycleOrder[mid + (j + 1 >> 1) * ((j & 1) == 1 ? -1 : 1)] = (byte) j;
        }
    }
}

/** Creates the start page document listing the start entries. */
public final ArrayUtil buildStartupScreen() {
    ArrayUtil page = new ArrayUtil();
    page.kind = 2;
    page.flags = 1;
    page.setUrl("ext:startpage");
    // The page shares the startEntries Vector itself, so later changes to it show up in the page.
    page.items = startEntries;
    // The tab strip starts at the left end of the cycle order, which puts tab 0 in the middle slot.
    fillItemOrder();
    // With five slots cycleOrder[0] is 3, so the strip starts at tab 3.
    page.firstVisibleTab = cycleOrder[0];
    return page;
}

/** Refreshes the favorites handler of the "lp_favor" entry, resetting all first if reset is set. */
public final void refreshFavorites(boolean reset) {
    int size = startEntries.size();
    String target = "ext:lp:lp_favor";
    for (int i = 0; i < size; i++) {
        Object[] entry = (Object[]) startEntries.elementAt(i);
        // Only the first lp_favor entry that has a page is refreshed; the loop stops there.
        if (!target.equals(entry[0]) || entry[2] == null) continue;
        ArrayUtil page = (ArrayUtil) entry[2];
        if (page.handler != null) {
            Favorites favorites = (Favorites) page.handler;
            if (reset) Favorites.resetAll();
            favorites.refresh();
        }
        break;
    }
}

/** Replaces the page of the entry with the given route by a new one.
 *  Returns the index of the entry, -1 if newScreen is null or no entry has the route. */
public final int replaceItemScreen(String route, ArrayUtil newScreen) {
    if (newScreen == null) return -1;
    int size = startEntries.size();
    Object[] target = null;
    int idx = -1;
    for (int i = 0; i < size; i++) {
        Object[] entry = (Object[]) startEntries.elementAt(i);
        if (route.equals(entry[0])) {
            target = entry;
            idx = i;
            break;
        }
    }
    // The new page is moved below the tab row even when no entry matches.
    newScreen.setPosition(0, tabBarHeight);
    // The old page is deactivated before its slot takes the new one. The same page passed again is
    // left alone.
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
        // Codes map to label indices. A code without a case, such as 22, adds nothing, and 61 also
        // needs isAccessAllowed.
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
    if (fontSize != Bytes.fontSize) {
        fontSize = Bytes.fontSize;
        // layoutChanged is raised only when the font size really changes.
        layoutChanged = 1;
    }
    smallFontSize = Bytes.smallFontSize;
    titleFontIndex = fontSize;
    imageMode = Config.imageMode;
    Game.darkTheme = (Config.themeIndex == 1);
    // The index wraps over the palettes and never goes negative; themeIndex 3 with 2 palettes
    // picks palette 1.
    themeColors = Bytes.palettes[Math.max(0, Config.themeIndex % Bytes.palettes.length)];
    Game.pageBackground = themeColors[18];
    layout = (Bytes.hasFlag(displayFlags, 1)
        ? (Config.compactMode ? (byte)1 : (byte)4)
        : (Config.compactMode ? (byte)2 : (byte)0));

    // Each call starts one more loader thread, including the calls made through saveAllSettings.
    startPreload();
    SessionInfo.applyTheme(Config.themeIndex);
}

/** Starts the background loader thread. */
private void startPreload() {
    new TaskRunner(0, this).start();
}

/** Flashes the backlight: its level, the lowest level, then its level again, one second apart. */
public static void blinkLights() {
    // Blocks the calling thread for about two seconds.
    setLightLevel(Config.lightLevel);
    Bytes.sleep(1000L);
    setLightLevel(0);
    Bytes.sleep(1000L);
    setLightLevel(Config.lightLevel);
}

/** Set backlight level. */
public static void setLightLevel(int level) {
    if (!supportsBacklight()) return;
    try {
        // Levels must lie below length - 1, so the last entry of lightLevels is never applied.
        if (level >= 0 && level < lightLevels.length - 1) {
            // With the 21 default entries, levels 0 to 19 set 5 to 100. Level 20, the -1 entry, is
            // ignored.
            DeviceControl.setLights(0, lightLevels[level]);
        }
    } catch (Throwable t) {
        // Ignore
    }
}
/** Forward a child DocumentPainter to the current page. */
private void forwardToCurrent(DocumentPainter panel) {
    try {
        // A missing current page or a failing setChild leaves panel unattached, with no message.
        getCurrentPage().setChild(panel);
        return;
    } catch (Exception ex) {}
}

/** Recomputes the screen layout: bar positions, content area and popup bounds. */
private void layoutComponents() {
    screenWidth = getWidth();
    screenHeight = getHeight();
    int barHeight = Bytes.fontHeight(fontSize);
    Bytes.fontHeight(smallFontSize);
    barHeight += 2;
    // Screens under 150 px get one more pixel of bar height. plainBarHeight keeps this height without the
    // tab-strip extra added below.
    if (screenHeight < 150) barHeight++;
    int plainBarHeight = barHeight;

    // Recorded so that paint can tell when the tab count crosses between one and several.
    multiplePages = pages.size() > 1;
    // Large screens get a 4 px taller header while several tabs are open.
    if (multiplePages && (screenHeight >= 320 || screenWidth >= 320)) {
        barHeight += 4;
    }

    // Example for mode 0, one page, height 320, 16 px font: barHeight = 18, statusBarBounds[0] = 320-18-4 =
    // 298, margin = 20, contentHeight = 278. Other view modes leave the arrays unchanged.
    switch(layout) {
        case 1:
            headerBounds[0] = headerBounds[1] = 0;
            // A tab strip is 6 px high only with several pages; -1 makes margin 0.
            tabStrip[0] = tabStrip[1] = multiplePages ? 6 : -1;
            statusBarBounds[0] = screenHeight - plainBarHeight - 4;
            statusBarBounds[1] = screenHeight;
            margin = tabStrip[1] + 1;
            contentHeight = statusBarBounds[0] - margin;
            break;
        case 2:
            headerBounds[0] = headerBounds[1] = 0;
            tabStrip[0] = tabStrip[1] = multiplePages ? 6 : -1;
            statusBarBounds[0] = statusBarBounds[1] = screenHeight;
            margin = tabStrip[1] + 1;
            contentHeight = statusBarBounds[0] - margin;
            break;
        case 0:
        case 4:
            statusBarBounds[0] = screenHeight - plainBarHeight - 4;
            statusBarBounds[1] = screenHeight;
            tabStrip[0] = 0;
            tabStrip[1] = multiplePages ? 6 : 0;
            headerBounds[0] = multiplePages ? tabStrip[1] : 0;
            headerBounds[1] = barHeight + 2 + headerBounds[0];
            margin = headerBounds[1];
            contentHeight = statusBarBounds[0] - margin;
            break;
    }

    // The page area gives up clientType pixels of width, the scrollbar thickness.
    contentWidth = screenWidth - clientType;
    scrollPanelWidth = screenWidth;
    // The scroll panel takes two fifths of a screen taller than 220 px, else half of it: 320 gives
    // 128 and 208 gives 104.
    scrollPanelHeight = screenHeight > 220 ? (screenHeight << 1) / 5 : screenHeight >> 1;
    footerHeight = 0;
    // The panel sits just above the status bar, and its body starts one bar height plus 2 below
    // its top.
    scrollPanelTop = statusBarBounds[0] - scrollPanelHeight;
    scrollPanelBodyTop = scrollPanelTop + barHeight + 2;

    canvasWidth = viewWidth = menuWidth = scrollPanelWidth;
    menuY = topMargin = scrollPanelTop;
    maxMenuHeight = scrollPanelHeight;
    scrollPanelBodyHeight = statusBarBounds[0] - scrollPanelBodyTop;
    leftBarWidth = margin;
    // With the 320 px example above, rightBarWidth is 320 - 278 + 20 = 62, and screenHeight less
    // 62 - 20 gives back the 278 px page area.
    rightBarWidth = screenHeight - contentHeight + margin;
    // The status bar top is stored as the lower bound, and -1 as the other.
    edgeBounds[0] = statusBarBounds[0];
    edgeBounds[1] = -1;
}

/** Adjusts the spacing for small and large screens. */
private static void chooseDisplaySizes() {
    // Widths from 209 to 239 px and heights from 177 to 319 px keep the spacing PageBuilder
    // already has.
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

/**
 * Opens a new current tab showing the start page.
 */
private void openDefaultPage() {
    createPageFor((byte) 1, null, (byte) -1, (byte) 0);
}

/**
 * Adds a tab. pageKind 0 shows the shared waiting page and starts loading defaultUrl with mode; 1
 * shows the start page; 2 shows page. background 0 makes the tab current. Returns the new painter,
 * or null when 14 tabs besides the downloads tab are already open.
 */
private DocumentPainter createPage(byte pageKind, ArrayUtil page, String defaultUrl, byte mode, byte background) {
    if (pages == null) return null;
    int index = pages.size();
    // If the last page is downloadsPage, the new page is inserted before it so that downloadsPage
    // stays last.
    index -= (index > 0 && pages.elementAt(index-1).equals(downloadsPage)) ? 1 : 0;
    // With 14 tabs plus the downloads tab, index is 14 and the tab is refused. The limit message
    // is shown as a menu unless pageKind is 2.
    if (index >= 14) {
        String msg = WebClient.infoMessages[72] + 14;
        if (pageKind != 2) {
            getActivePage().showMenu(new String[] {msg});
        }
        return null;
    }
    // While downloadsPage is the displayed page, a new page always opens in the background.
    if (index > 0 && pages.elementAt(markedIndex).equals(downloadsPage)) {
        background = (background == 0) ? (byte) 1 : background;
    }

    DocumentPainter pp = new DocumentPainter(this);
    switch (pageKind) {
        case 0:
            // Kind 0 first shows the shared waiting page.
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
    // The selection is read before insertion, while markedIndex still points to the originating
    // page.
    if (pageKind == 0) selected = getCurrentPage().getSelectedItem();
    pages.insertElementAt(pp, index);
    // Only background == 0 makes the new page current.
    if (background == 0) markedIndex = index;

    // The new tab starts with its own default soft bars.
    pp.setBars(pp.getLeftBarDefault(), pp.getRightBarDefault());
    if (pageKind == 0) {
        // Only kind 0 navigates. The selection of the originating page goes along as the request
        // context.
        openUrlIn(pp, defaultUrl, null, mode, selected);
    }
    return pp;
}

/** Create a new page with the given URL. Wrapper for createPage. */
public final DocumentPainter createPageFor(byte pageKind, String url, byte mode, byte background) {
    return createPage(pageKind, null, url, mode, background);
}

/**
 * Opens the focused link of the current window in a new tab; only elements of kind 4 with a valid
 * URL qualify. background 1 keeps the current tab, and 0 switches to the new one.
 */
private void openInNewPage(byte background) {
    DocumentPainter page = this.getCurrentPage();
    if (page == null) return;
    ArrayUtil item = page.getSelectedItem();
    if (item == null) return;

    // The focused element index must lie inside the item's elements.
    int selectedIndex = item.selected;
    if (selectedIndex < 0 || selectedIndex > item.count - 1) return;
    byte mode = item.kinds[selectedIndex];
    byte flags = item.subKinds[selectedIndex];
    if (mode != 4 && mode != -124) return;
    if (mode != 4) return;
    // A link of subkind 0 is first given a block value through setBlockValue.
    if (flags == 0) {
        DocumentPainter.setBlockValue(item, item.selected, 13639824);
    }
    // Slot 0 of the field info is the URL, and slot 1 the mode byte passed to the new tab.
    Object[] data = DocumentPainter.currentFieldInfo(item);
    String url = (String) data[0];
    if (!TextUtil.isValidUrl(url)) return;
    // background decides whether the new page becomes current.
    createPageFor((byte) 0, url, ((Byte) data[1]).byteValue(), background);
}

public final void removeCurrentPage() {
    int nbPanels = pages.size();
    // At least one page always remains. When the only other page is downloadsPage, page 0 is kept
    // too.
    if (nbPanels <= 1 || (nbPanels == 2 && markedIndex == 0 && pages.elementAt(1).equals(this.downloadsPage))) return;
    removePageAt(markedIndex);
    // Keeps markedIndex inside the list after the last page is removed.
    if (markedIndex >= pages.size()) markedIndex = pages.size() - 1;
}

private void removePageAt(int index) {
    // Out-of-range indices and the last remaining tab are ignored.
    if (index < 0 || index >= pages.size() || pages.size() == 1) return;
    DocumentPainter pp = (DocumentPainter) pages.elementAt(index);
    if (pp == this.downloadsPage) {
        // downloadsPage is closed through its handler only when downloadsPageMode is not -1; it is taken out
        // of the list, not released.
        if (downloadsPageMode == -1) return;
        downloadsPageMode = 1;
        if (this.downloadsPage != null) {
            ((SessionInfo) this.downloadsPage.skin).close();
            int indexOf;
            if ((indexOf = pages.indexOf(this.downloadsPage)) >= 0) {
                pages.removeElementAt(indexOf);
            }
        }
    } else {
        // Ordinary tabs are released before they leave the list.
        pp.release();
        pages.removeElementAt(index);
    }
}

/**
 * Closes every tab except the current one, walking from the end so that lower indices stay valid.
 * Nothing happens from the downloads tab, and that tab itself closes only when its mode is not -1.
 */
private void removeOtherPages() {
    DocumentPainter pp = getCurrentPage();
    if (pages.size() <= 1 || pp == this.downloadsPage) return;
    for (int i = pages.size()-1; i >= 0; i--) {
        if (i == markedIndex) continue;
        removePageAt(i);
    }
    // Tabs before the current one are gone too, so the clamp moves markedIndex onto the surviving
    // tab; for example, current 2 of 3 ends as 0 of 1.
    if (markedIndex >= pages.size()) markedIndex = pages.size()-1;
}

/**
 * Returns the top child window of the active tab when it has one, such as a panel opened over it,
 * else the tab itself; null when no tab is marked.
 */
public final DocumentPainter getCurrentPage() {
    DocumentPainter pp = getActivePage();
    if (pp == null || pp.getTopChild() == null) return pp;
    return pp.getTopChild();
}

public final DocumentPainter getActivePage() {
    // Returns null when markedIndex is out of range.
    if (markedIndex < 0 || markedIndex >= pages.size() || pages == null) return null;
    return (DocumentPainter) pages.elementAt(markedIndex);
}

/**
 * Steps markedIndex by direction with wrap-around: from the last of 3 tabs +1 gives 0, and from 0,
 * -1 gives 2. A real switch runs trimImageCache mode 1 with no item, which drops every cache entry
 * that is not a list icon.
 */
private void switchPage(byte direction) {
    if (pages.size() == 1) return;
    int index = markedIndex + direction;
    index = index < 0 ? pages.size()-1 : index;
    index = index > pages.size()-1 ? 0 : index;
    if (markedIndex != index) trimImageCache(1, null);
    markedIndex = index;
}

    /**
     * Extracts a text of the selected item and shows it in a text box or stores it.
     * 
     * @param action 0:value, 1:target, 2:visible text, 3:full text
     */
    private void copyItemText(int action) {
        String text = null;
        DocumentPainter page;
        ArrayUtil items = (page = this.getCurrentPage()).getSelectedItem();
        try {
            switch (action) {
                case 0:
                    text = page.getCurrentText(items);
                    break;
                case 1:
                    Object[] fieldInfo;
                    if ((fieldInfo = DocumentPainter.currentFieldInfo(items)) != null) {
                        text = (String) fieldInfo[0];
                    }
                    break;
                case 2:
                    text = page.getVisibleText(items);
                    break;
                case 3:
                    text = page.getFullText(items);
                    break;
            }

            // Only visible or full text of at most 2048 characters opens an editable box. Other
            // texts, and longer ones, go straight to queueMessage, which refuses more than 2048.
            if ((action == 2 || action == 3) && text != null && text.length() <= 2048) {
                if (Bytes.isEmpty(text)) {
                    this.showAlert(WebClient.infoMessages[33], this);
                    return;
                }

                // Room for 1024 more chars, but never below textBoxSize. Example: 500 chars with
                // textBoxSize 2000 gives 2000; with textBoxSize 100 it gives 1524.
                int bufferSize = Math.max(text.length() + 1024, this.textBoxSize);
                TextBox box;
                (box = new TextBox(WebClient.infoMessages[35], text, bufferSize, TextField.ANY))
                        .addCommand(new Handler(WebClient.infoMessages[36], (short) 607));
                // Code 607 stores the edited text among the clipboard texts, and 608 returns to
                // the canvas.
                box.addCommand(new Handler(WebClient.infoMessages[40], (short) 608, Command.CANCEL, 3));
                box.setCommandListener(this);
                this.display.setCurrent(box);
            } else {
                this.queueMessage(text, this);
            }

        } catch (Throwable e) {
            // Any failure, such as no selection, shows alert 33.
            this.showAlert(WebClient.infoMessages[33], this);
        }
    }

    /**
     * Stores the text at the front of the stored texts, dropping the longest
     * entries until the total length fits.
     */
    private final void queueMessage(String text, Displayable next) {
        if (Bytes.isEmpty(text)) {
            this.showAlert(WebClient.infoMessages[33], next);
            return;
        }
        if (text.length() > 2048) {
            this.showAlert(WebClient.infoMessages[97], next);
            return;
        }

        // Stored lengths are counted through Bytes.encode and the new text by its char count,
        // against a 5120 limit. Example: stored texts of 3000 and 1500 with a new 1000 give 5500,
        // so the 3000 entry is dropped; 2500 then fits and the text goes in front.
        Vector texts = Game.clipboardTexts;
        int newLength = text.length();
        int longestIndex = -1;
        int longestLength = -1;

        while (true) {
            int total = 0;
            int size = texts.size();

            for (int j = 0; j < size; ++j) {
                total += Bytes.encode((String) texts.elementAt(j)).length();
            }

            if (total + newLength <= 5120) {
                Game.clipboardTexts.insertElementAt(text, 0);
                this.showAlert(WebClient.infoMessages[96], next);
                return;
            }

            int count = texts.size();
            for (int index = 0; index < count; ++index) {
                int length;
                if ((length = Bytes.encode((String) texts.elementAt(index)).length()) > longestLength) {
                    longestLength = length;
                    longestIndex = index;
                }
            }
            // The longest stored text goes first, and the loop checks the total again after each
            // removal.
            texts.removeElementAt(longestIndex);
            longestLength = -1;
        }
    }

    /**
     * Wakes the event worker when it has queued events.
     */
    public final void notifyEvents() {
        // Only a worker with queued events is woken; notify needs its lock held.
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
            try {
                // A missing or finished worker is replaced by a new one at priority 3 before the
                // event is queued.
                if (this.worker == null || !this.worker.isAlive()) {
                    (this.worker = new QueueWorker(this)).setPriority(3);
                    this.worker.start();
                }
            } catch (Exception e) {
            }

            // Each event is {int[]{x, y}, items, data}; a null data is never queued.
            worker.queue.addElement(new Object[] { new int[] { x, y }, items, data });
        }
    }


    /** Refreshes image cache. */
    public final void refreshCache() {
        trimImageCache(1, null);
    }

    /**
     * List icon pos, loaded from the resources on first use through getImage's ext:li: path.
     */
    public final Image getListIcon(int pos) {
        return getImage((Object) ("ext:li:" + pos));
    }

    /**
     * Trims the image cache based on the provided mode.
     * 
     * @param mode  1: drop page images not used by the item, 2: drop list icons, 3: drop all
     * @param items item whose images are kept (for mode 1)
     */
    public static void trimImageCache(int mode, ArrayUtil items) {
        if (imageCache != null && !imageCache.isEmpty()) {

            Hashtable keptKeys = null;
            if (mode == 1) {
                keptKeys = collectKeys(items);
            }

            Enumeration keys = imageCache.keys();

            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                boolean listIcon = false;

                if (key instanceof String) {
                    listIcon = ((String) key).startsWith("ext:li:");
                }

                // Only String keys starting with "ext:li:" count as list icons; every other key is
                // a page image. A page image survives mode 1 only if its key equals a Long from
                // Bytes.toKey in collectKeys. When collectKeys returns null, all page images are
                // dropped.
                if (mode == 1 && !listIcon) {
                    if (keptKeys == null || !keptKeys.containsKey(key)) {
                        imageCache.remove(key);
                    }
                } else if (mode == 2 && listIcon) {
                    imageCache.remove(key);
                } else if (mode == 3) {
                    imageCache.remove(key);
                }
            }

            // The key table is emptied after use.
            if (keptKeys != null) {
                keptKeys.clear();
            }

        }
    }

    /**
     * Collects the cache keys of the images of the item's visible entries.
     */
    private static Hashtable collectKeys(ArrayUtil items) {
        // A null item, an item with flag 2 or an empty cache gives null, which makes mode 1 drop
        // every page image.
        if (items != null && !Bytes.hasFlag(items.flags, 2) && imageCache != null) {
            Hashtable keptKeys = new Hashtable(32);
            short count = items.count;
            int viewX = items.viewX;
            int viewY = items.viewY;
            short viewWidth = items.viewWidth;
            short viewHeight = items.viewHeight;
            String itemText = items.toString();

            for (int i = 0; i < count; ++i) {
                // Only image elements whose rectangle meets the view rectangle keep their images.
                if (Bytes.isImageKind(items.kinds[i], items.subKinds[i])
                        && Bytes.intersects(items.xs[i], items.ys[i], items.widths[i],
                                items.heights[i], viewX, viewY, viewWidth, viewHeight)) {
                    short resourceId;
                    String key;

                    try {
                        int offset = items.dataOffsets[i];
                        // Kind 4 records hold 4 extra bytes before the image index.
                        if (items.kinds[i] == 4) {
                            offset += 4;
                        }

                        int index = Bytes.readInt(items.data, offset);
                        // Index -1 in imageIndices means the image has no resource, so there is no
                        // key to keep.
                        if ((resourceId = items.imageIndices[index]) == -1) {
                            continue;
                        }

                        key = (String) items.imageNames.elementAt(index);
                        offset += 4;
                        ((Integer) Bytes.readString(items.data, offset)[1]).intValue();
                    } catch (Exception e) {
                        continue;
                    }

                    // An image without a name is keyed by the item text plus its resource id.
                    if (Bytes.isEmpty(key)) {
                        key = Bytes.concat(itemText, String.valueOf(resourceId));
                    }

                    // Keys are stored as the Long from Bytes.toKey, so cached page images must be
                    // keyed the same way to survive.
                    Long hash = Bytes.toKey(key);
                    keptKeys.put(hash, hash);
                }
            }

            return keptKeys;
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

            // Only list icons are loaded on a miss: ext:li:25 loads resource 25 and caches it.
            // Other keys just return null.
            if (cached == null && Bytes.isNotEmpty(name) && name.startsWith("ext:li:")) {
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
        // Stores the pair when both are non-null, creating the table on first use; the value is
        // returned either way.
        if (key != null && value != null) {
            if (imageCache == null) {
                imageCache = new Hashtable();
            }

            imageCache.put(key, value);
            return value;
        } else {
            return value;
        }
    }

    /**
     * Centralized image lookup in cache.
     */
    private static Object lookupCached(Object key) {
        return key != null && imageCache != null ? imageCache.get(key) : null;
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
        // The pending repaint flags are taken and cleared first, so requests made while painting
        // wait for the next frame. Flags 0, or bit 2, paint every part. Otherwise bit 4 adds the
        // header and tab strip, 16 the context panel and 8 the status bar, with the overlay for 4
        // or 16.
        int flags = this.repaintFlags;
        this.repaintFlags = 0;
        boolean changed = false;

        try {
            try {
                int height = this.getHeight();
                // Layout is recomputed when the height changed, or when the tab count crossed
                // between one and several, since the header and tab strip depend on both.
                if (height != screenHeight || this.multiplePages && this.pages.size() == 1
                        || !this.multiplePages && this.pages.size() > 1) {
                    this.layoutComponents();
                }

                if ((page = this.getCurrentPage()) == null) {
                    return;
                } else {
                    if ((!Bytes.hasFlag(flags, 16) || Bytes.hasFlag(flags, 30))
                            && (Bytes.hasFlag(flags, 2) || flags == 0)) {
                        painter.pushClip();
                        // The page layer is clipped to the page area between the header and the
                        // status bar.
                        painter.graphics.setClip(0, margin, screenWidth, contentHeight);
                        ArrayUtil selected;
                        // A key press that set no key state is dispatched once, with arg 2, when
                        // the selected item is ready.
                        if ((selected = page.getSelectedItem()) != null && selected.isReady() && this.keyInputState == 0
                                && this.keyHeld == 1) {
                            try {
                                this.dispatchKey(this.pendingKey, 2);
                            } catch (Throwable e) {
                            }

                            this.keyHeld = 0;
                        }

                        // changed reports whether the page layer drew anything new; it sets
                        // lastPaintTime at the end.
                        changed = page.paintLayer(painter);
                        page.paintCursor(painter);
                        page.drawCursor(painter);
                        page.paintScrollbars(painter);
                        page.paintTabBar(painter);
                        painter.popClip();
                        // frameDelay times only the page part of the frame.
                        this.frameDelay = (short) (System.currentTimeMillis() - start);
                    }

                    if (flags == 0 || Bytes.hasFlag(flags, 2) || Bytes.hasFlag(flags, 4)) {
                        // The header exists only in layouts 0 and 4, and only when its band is not
                        // empty.
                        if ((this.layout == 0 || this.layout == 4) && headerBounds[0] < headerBounds[1]) {
                            this.drawFrame(painter, 0, headerBounds[0], screenWidth,
                                    headerBounds[1] - headerBounds[0]);
                            page.drawHeader(painter);
                        }

                        // Tab strip, drawn only when several pages are open
                        int tabCount;
                        if ((tabCount = this.pages.size()) >= 2) {
                            painter.setTranslation(0, 0);
                            // Tabs share the width less 1 px per gap and the leading pixel, and
                            // the selected tab gets the remainder. On 240 px with 3 tabs, 236 / 3
                            // is 78 with 2 left, so the selected tab is 80 wide.
                            int tabWidth = (screenWidth - 1 - tabCount) / tabCount;
                            int extra = (screenWidth - 1 - tabCount) % tabCount;
                            int x = 1;
                            int stripHeight = tabStrip[1];
                            painter.pushClip();
                            painter.clipTo(0, 0, screenWidth, stripHeight + 1);
                            painter.setColor(this.themeColors[101]);
                            painter.fillRect(0, 0, screenWidth, stripHeight, true);

                            for (int i = 0; i < tabCount; i++) {
                                int selectedTab = this.markedIndex == i ? 1 : 0;
                                int width = selectedTab != 0 ? tabWidth + extra : tabWidth;
                                painter.setColor(this.themeColors[102]);
                                // Each tab is a 6 px frame at the bottom of the strip, filled with
                                // four lines.
                                painter.drawFrame(x, stripHeight - 5, width, 6, 0, true);
                                painter.setColor(
                                        selectedTab != 0 ? this.themeColors[104] : this.themeColors[106]);

                                // Rows are drawn from the bottom up. A selected tab uses
                                // themeColors[104] for the two lowest rows and themeColors[105] for the two
                                // above.
                                for (int row = 0; row < 4; ++row) {
                                    painter.drawLine(x + 1, stripHeight - 1 - row, x + width - 2,
                                            stripHeight - 1 - row, true);
                                    if (selectedTab != 0 && row == 1) {
                                        painter.setColor(this.themeColors[105]);
                                    }
                                }

                                x += width + 1;
                            }

                            painter.setColor(this.themeColors[102]);
                            painter.drawLine(0, stripHeight, screenWidth, stripHeight, true);
                            painter.popClip();
                        }
                    }

                    if (flags == 0 || Bytes.hasFlag(flags, 2) || Bytes.hasFlag(flags, 16)) {
                        page.paintContextPanel(painter);
                    }

                    if (flags == 0 || Bytes.hasFlag(flags, 2) || Bytes.hasFlag(flags, 4)
                            || Bytes.hasFlag(flags, 16)) {
                        page.drawOverlay(painter);
                    }

                    // menuState 1 means the main menu panel is open over the page.
                    if (page.menuState == 1) {
                        page.paintScrollPanel(painter);
                    }

                    // Popup with the lines of popupLines
                    if (Game.popupState != 0) {
                        if (Game.popupState != 0) {
                            byte state = Game.popupState;

                            try {
                                int left = popupBounds[0];
                                int top = this.popupTop;
                                // The ready state always draws at the top. The other states draw
                                // at popupTop, which handlePointerDown sets to minus half the
                                // popup height.
                                if (state == popupReady) {
                                    top = 0;
                                }

                                painter.pushState();
                                painter.pushClip();
                                int[] palette;
                                // Fixed colour sets: the first four fill the box, the fifth draws
                                // its bottom line and the last is the text colour.
                                if (darkTheme) {
                                    palette = new int[] { 2047079, 2047079, 2047079, 2047079, 2047079,
                                            4549281 };
                                } else {
                                    palette = new int[] { 16768346, 16635991, 16568917, 16436050,
                                            16436050, 9265161 };
                                }

                                // The clip is 5 px taller than the box, so the bottom line drawn
                                // at top plus height stays visible.
                                painter.graphics.setClip(popupBounds[0], popupBounds[1],
                                        popupBounds[2], popupBounds[3] + 5);
                                painter.drawBars(new int[] { palette[0],
                                        palette[1], palette[2], palette[3] }, left, top,
                                        popupBounds[2],
                                        popupBounds[3], false);
                                painter.setColor(palette[4]);
                                painter.graphics.drawLine(left + 1, top + popupBounds[3],
                                        left + popupBounds[2] - 2,
                                        top + popupBounds[3]);
                                painter.graphics.setColor(palette[5]);
                                Font font = Bytes.getFont(this.smallFontSize);
                                painter.graphics.setFont(font);
                                int lineHeight = font.getHeight();
                                if (popupLines.length > 1) {
                                    for (int line = 0; line < popupLines.length; line++) {
                                        painter.drawAlignedImpl(new String(popupLines[line]),
                                                left + 2, top,
                                                popupBounds[2] - 4,
                                                lineHeight + 2, 1, 2, false, 1);
                                        top += lineHeight;
                                    }
                                } else {
                                    painter.drawAlignedImpl(new String(popupLines[0]), left + 2,
                                            top,
                                            popupBounds[2] - 4, lineHeight + 2, 2, 2,
                                            false, 1);
                                }

                                painter.popState();
                                painter.popClip();
                            } catch (Exception e) {
                            } finally {
                                // Each state moves one step per frame: opening becomes ready, and
                                // hiding clears the popup and its timer. States other than ready
                                // request flags 30 again so that the next frame follows.
                                if (state != popupReady) {
                                    this.repaintFlags |= 30;
                                }

                                if (state == popupOpening) {
                                    this.popupTop = 0;
                                    Game.popupState = popupReady;
                                }

                                if (state == popupHiding) {
                                    Game.popupState = 0;
                                    cancelPopupTimer();
                                    popupLines = null;
                                }

                                // While the popup is ready, each painted frame schedules a
                                // RefreshTask 3 s later on the popup timer.
                                if (state == popupReady && timer != null) {
                                    timer.schedule(new RefreshTask(0, this), 3000L);
                                }
                            }
                        }
                    }

                    // The status bar is painted for flags 0, or with bit 8 or 2.
                    if (flags != 0 && !Bytes.hasFlag(flags, 8) && !Bytes.hasFlag(flags, 2)) {
                        return;
                    }

                    this.drawStatusBar(painter);
                    page.paintStatusBar(painter);
                    return;
                }
            } catch (OutOfMemoryError e) {
                // Running out of memory during painting tries to free 100 KiB.
                this.ensureMemory(102400);
            } catch (Throwable e) {
            }
        } finally {
            // Keeps at least 30 ms per frame while input or repaints are pending
            int elapsed;
            // Example: a 12 ms frame with keys or repaints pending sleeps 18 ms.
            if ((page != null && this.keyInputState != 0 || this.repaintFlags != 0)
                    && (elapsed = (int) (System.currentTimeMillis() - start)) < 30) {
                Bytes.sleep(30 - elapsed);
            }

            // A pending key is served after every frame: a held key goes to dispatchKeyHeld and a
            // released one to sendKey. Another paint is then requested, so keys keep a loop of
            // frames running until their state is 0.
            if (this.keyInputState != 0) {
                try {
                    if (this.isHeld()) {
                        this.dispatchKeyHeld(this.pendingKey);
                    } else {
                        this.sendKey(this.pendingKey);
                    }
                } catch (Throwable e) {
                }
                this.requestPaint();
            } else {
                this.endFrame();
            }

            if (changed) {
                lastPaintTime = System.currentTimeMillis();
            }

        }
    }

    /**
     * Fills a band with palette colour 0 and draws its top line in colour 1 and its bottom line in
     * colour 38, clipped to the band.
     */
    public final void drawFrame(CanvasPainter painter, int x, int y, int w, int h) {
        painter.pushClip();
        painter.graphics.setClip(x, y, w, h);
        painter.setColor(this.themeColors[0]);
        painter.fillRect(x, y, w, h, false);
        painter.setColor(this.themeColors[1]);
        painter.drawLine(x, y, x + w, y, false);
        painter.setColor(this.themeColors[38]);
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
        // Theme 0 uses a ten-step gradient and theme 1 a single colour.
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

        // In layouts 0, 1 and 4 the bar is the plain bar height plus 4, for example 22 px with an
        // 18 px bar.
        int barHeight = statusBarBounds[1] - statusBarBounds[0];

        // The clip on the target graphics is left set to the status bar after the image is drawn.
        painter.graphics.setClip(0, statusBarBounds[0], screenWidth, barHeight);

        // MIDP rejects an image with zero or negative size, so the status bar bottom must lie
        // below its top. The image is drawn at statusBarBounds[0].
        Image buffer = Image.createImage(screenWidth, barHeight);
        CanvasPainter bufPainter = new CanvasPainter(buffer.getGraphics());


        // Two top lines, the gradient from row 2 down and a closing bottom line make up the bar.
        bufPainter.setColor(this.themeColors[107]);
        bufPainter.drawLine(0, 0, screenWidth, 0, true);
        bufPainter.setColor(this.themeColors[108]);
        bufPainter.drawLine(0, 1, screenWidth, 1, true);

        bufPainter.drawBars(gradient, 0, 2, screenWidth, barHeight, false);


        bufPainter.setColor(this.themeColors[113]);
        bufPainter.drawLine(0, barHeight - 1, screenWidth, barHeight - 1, true);

        if (buffer != null) {
            painter.graphics.drawImage(buffer, 0, statusBarBounds[0], Graphics.TOP | Graphics.LEFT);
        }
    }

    // ========================================================================
    // INPUT DISPATCH KERNEL
    // ========================================================================

    public final void handlePointerDown(int x, int y) {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
                popupState = popupHiding;
                this.popupTop = -(popupBounds[3] / 2);
                this.refresh();
            }

            this.getCurrentPage().onPointerDown(x, y);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            this.ensureMemory(102400);
        }
    }

    /**
     * Forwards the release to the current window. Failures are ignored, and running out of memory
     * triggers a memory pass.
     */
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
            // Drags inside the 40 ms window are dropped, not queued. lastDragTime is static, so all
            // instances share it.
            if ((now = System.currentTimeMillis()) - lastDragTime > 40) {
                lastDragTime = now;
                this.getCurrentPage().handleDrag(x, y);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            this.ensureMemory(102400);
        }
    }

    /**
     * Maps an x on the tab strip to a tab. With 2 tabs each gets half; with more, the other tabs
     * get 10(w - 2)/(10n + 3) and the selected tab the rest. On 240 px with 4 tabs the others are
     * 2380/43 = 55 wide and the selected one 238 - 165 = 73. A tab change drops cached page
     * images.
     */
    public final void selectTabAt(int x) {
        if (this.pages.size() <= 1) {
            return;
        }

        int size;
        int tabWidth = (size = this.pages.size()) == 2
                ? (screenWidth - 2) / 2
                : 10 * (screenWidth - 2) / (10 * size + 3);
        int selectedWidth = screenWidth - 2 - tabWidth * (size - 1);
        int tab = -1;
        int right = 0;

        for (int j = 0; j < size; ++j) {
            right += this.markedIndex == j ? selectedWidth : tabWidth;
            if (x <= right) {
                tab = j;
                break;
            }
        }

        if (tab >= 0 && tab < size) {
            if (this.markedIndex != tab) {
                trimImageCache(1, null);
            }
            this.markedIndex = tab;
            this.refresh();
        }
    }

    /**
     * State 2 means a key is held down.
     */
    private boolean isHeld() {
        return this.keyInputState == 2;
    }

    /**
     * keyStateCount changes on every call, so dispatchKeyHeld can tell a new press from the same
     * held one by comparing it with heldIndex.
     */
    private void setPendingKey(int code, int state) {
        this.pendingKey = code;
        this.keyInputState = (byte) state;
        ++this.keyStateCount;
    }

    /**
     * Clears the key state. Code -11 also goes straight to the current window with arg 2.
     */
    public final void handleBackKey(int code) {
        this.setPendingKey(code, 0);
        if (code == -11) {
            this.getCurrentPage().dispatchCommand(code, 2);
        }

    }

    /**
     * A first press sets state 2 and repaints, so paint's finally block starts serving it. While a
     * key is already held, only the code is updated. keyHeld marks that a key is down.
     */
    public final void handleKey(int code) {
        try {
            this.keyHeld = 1;
            int mapped;
            // Mapped codes 8, 48, 53, 55 and 57 never set a key state; they are left to the
            // keyHeld path in paint.
            if (!((mapped = this.mapKeyCode(code)) == 8 || mapped == 48 || mapped == 53 || mapped == 55
                    || mapped == 57)) {
                if (this.keyInputState != 2) {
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
            // Example: a press at 0 ms is dispatched with 0 on its first frame. Frames before 500
            // ms do nothing, and from 500 ms every frame dispatches it again with 1.
            if (this.heldIndex != this.keyStateCount) {
                this.heldIndex = this.keyStateCount;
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
            this.keyHeld = 0;
            int mappedKey = this.mapKeyCode(keyCode);
            if (this.keyInputState != 0) {
                // A tap released before its first frame is dispatched now, so that it is not lost.
                if (this.keyInputState == 2 && this.heldIndex != this.keyStateCount) {
                    this.heldIndex = this.keyStateCount;
                    this.dispatchKey(this.mapKeyCode(this.pendingKey), 0);
                }
                // State 1 makes paint's finally block call sendKey once, which clears the state
                // and ends the repeat.
                this.setPendingKey(mappedKey, 1);
                return;
            }
            // Without a key state, as for the codes handleKey leaves alone, the release itself
            // dispatches the key with arg 0.
            this.dispatchKey(mappedKey, 0);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            this.ensureMemory(102400);
        }
    }

   /** The key was released: the press has been dispatched, so this only ends its repeat. */
   private void sendKey(int key) {
      this.setPendingKey(0, 0);
   }

   /**
    * Sends an already mapped code to the command dispatch of the current window.
    */
   private void dispatchKey(int key, int arg) {
      this.getCurrentPage().dispatchCommand(key, arg);
   }

   /**
    * Handles every command from the screens this canvas opens. Handler commands act by code: 600
    * to 608 serve the clipboard list and its edit box, 700 the recent URLs, 800 the phone box and
    * 900 the recent queries. Other commands are matched by identity for each screen type (TextBox,
    * List, Form), and then as alert and menu commands.
    */
   public final void commandAction(Command command, Displayable displayable) {
      try {
         // An implicit selection arrives as an unlabeled command of type SCREEN, so for any ChoiceForm
         // whose listType is not MULTIPLE it is handled as that form's own select command.
         if (command.getLabel().length() == 0 && command.getCommandType() == Command.SCREEN && displayable instanceof ChoiceForm && ((ChoiceForm)displayable).listType != List.MULTIPLE) {
            command = ((ChoiceForm)displayable).selectCommand;
         }

         if (command instanceof Handler) {
            Handler handler = (Handler)command;
            switch(handler.code) {
            case 600: {
               int snippetIndex;
               if ((snippetIndex = ((List)displayable).getSelectedIndex()) != -1) {
                  String snippet = (String)clipboardTexts.elementAt(snippetIndex);
                  // The screen that opened this list must be on top of history, because the
                  // chosen text goes into that screen.
                  Displayable previous = (Displayable)this.history.pop();

                  // insert the chosen text into the input screen it was picked for
                  try {
                     if (previous instanceof TextBox) {
                        TextBox textBox = (TextBox)previous;
                        // The text must fit the remaining capacity. A box of 512 holding 500
                        // characters refuses a 20-character text, and the box goes back on
                        // history.
                        if (snippet.length() > textBox.getMaxSize() - textBox.size()) {
                           this.showAlert(WebClient.infoMessages[98], null);
                           this.history.push(textBox);
                           return;
                        }

                        try {
                           // Inserts at the caret; if that fails, the text is appended to the end.
                           textBox.insert(snippet, textBox.getCaretPosition());
                        } catch (Exception e) {
                           textBox.setString(new StringBuffer().append(textBox.getString()).append(snippet).toString());
                        }
                     } else if (previous instanceof Form) {
                        Form form = (Form)previous;

                        // Only the first TextField of the form receives the text.
                        for(int i = 0; i < form.size(); ++i) {
                           Item item;
                           if ((item = form.get(i)) instanceof TextField) {
                              TextField textField = (TextField)item;
                              if (snippet.length() > textField.getMaxSize() - textField.size()) {
                                 this.showAlert(WebClient.infoMessages[98], null);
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
                     // Any failure here shows the action-failed alert. The previous screen has already
                     // been popped and is not pushed back.
                     this.showActionFailed();
                     return;
                  }

                  // On success the screen that received the text is shown again.
                  this.display.setCurrent(previous);
                  return;
               }
               break;
            }
            case 601: {
               int selectedIndex;
               if ((selectedIndex = ((List)displayable).getSelectedIndex()) != -1) {
                  // Storage and list row are deleted at the same index, so they stay aligned.
                  clipboardTexts.removeElementAt(selectedIndex);
                  ((List)displayable).delete(selectedIndex);
                  return;
               }
               break;
            }
            case 602:
               // Confirmation is asked only for a non-empty collection. The list is pushed so that
               // the clearAllOkCommand branch below can pop it.
               if (!clipboardTexts.isEmpty()) {
                  this.history.push((List)displayable);
                  // The alert offers clearAllOkCommand, handled below with the other screen
                  // commands.
                  Bytes.showAlert(this.display, WebClient.infoMessages[117], displayable, 0, 0, this.clearAllOkCommand);
                  return;
               }
               break;
            case 603:
               // Closes the list and returns to the screen below it on history.
               this.display.setCurrent((Displayable)this.history.pop());
               return;
            case 604: {
               int selectedIndex;
               if ((selectedIndex = ((List)displayable).getSelectedIndex()) != -1) {
                  this.history.push(displayable);
                  String text = (String)clipboardTexts.elementAt(selectedIndex);
                  // Editing room is the entry's length plus 512, capped at textBoxSize. For
                  // example, a 300-character entry with a limit of 1000 gets 812.
                  int maxSize = Math.min(text.length() + 512, this.textBoxSize);
                  // the title carries the entry's index, read back when the edit is saved
                  TextBox textBox = new TextBox(new StringBuffer().append("[").append(selectedIndex).append("]").toString(), text, maxSize, TextField.ANY);
                  textBox.addCommand(new Handler(WebClient.infoMessages[36], (short)605));
                  textBox.addCommand(new Handler(WebClient.infoMessages[40], (short)606, Command.CANCEL, 3));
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
               // A title of "[3]" gives back index 3. An emptied text deletes the entry; otherwise
               // the row shows at most 100 characters, so a 250-character edit shows its first
               // 100.
               int entryIndex = Integer.parseInt(title.substring(1, title.length() - 1));
               // Pops the list that code 604 pushed.
               List list = (List)this.history.pop();
               if (Bytes.isEmpty(text)) {
                  clipboardTexts.removeElementAt(entryIndex);
                  list.delete(entryIndex);
               } else {
                  clipboardTexts.setElementAt(text, entryIndex);
                  if (text.length() > 100) {
                     text = text.substring(0, 100);
                  }

                  list.set(entryIndex, text, null);
               }

               this.display.setCurrent(list);
               return;
            }
            case 606:
               // Cancel leaves the entry unchanged and returns to the list.
               this.display.setCurrent((List)this.history.pop());
               return;
            case 607:
               // Stores the edited text from copyItemText's box, then shows the canvas behind the
               // alert.
               this.queueMessage(((TextBox)displayable).getString(), this);
               return;
            case 608:
               this.showHome();
               return;
            case 700: {
               int selectedIndex;
               if ((selectedIndex = ((List)displayable).getSelectedIndex()) != -1) {
                  String url = (String)recentUrls.elementAt(selectedIndex);
                  // The URL box pushed before the recent list opened must be on top of history.
                  TextBox textBox = (TextBox)this.history.pop();
                  textBox.setString(url);
                  this.display.setCurrent(textBox);
                  return;
               }
               break;
            }
            case 800: {
               String number;
               // An empty number shows the action-failed alert. Otherwise the canvas is shown first and
               // the number is opened as a tel: URI.
               if ((number = ((TextBox)displayable).getString()) != null && number.length() != 0) {
                  this.showHome();
                  this.openExternal(new StringBuffer().append("tel:").append(number).toString());
                  return;
               }

               this.showActionFailed();
               return;
            }
            case 900: {
               int selectedIndex;
               if ((selectedIndex = ((List)displayable).getSelectedIndex()) != -1) {
                  try {
                     String query = (String)recentQueries.elementAt(selectedIndex);
                     // The form that opened this list must be on top of history, with its query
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

            // Handler commands never reach the screen checks below, unless one of them throws.
            return;
         }
      } catch (Exception e) {
         // After a failure the canvas is shown and execution goes on to the screen checks, where a
         // Handler matches no command.
         this.showHome();
      }

      try {
         DocumentPainter page = this.getCurrentPage();
         if (displayable instanceof TextBox) {
            TextBox textBox = (TextBox)displayable;
            String text = textBox.getString();
            // The file URL box opens the local link options for the typed text as a new current
            // tab, without a back link (mode 1).
            if (command == this.fileUrlOkCommand) {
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
               // selected and then order.
               short fieldIndex = item.order[focus];
               ((Row)item.rows.elementAt(fieldIndex)).text = text;
               this.showHome();
            } else if (command == this.goCommand) {
               String trimmed;
               if (!Bytes.isEmpty(text) && !Bytes.isEmpty(trimmed = text.trim())) {
                  String host = trimmed;
                  if (!Bytes.isEmpty(trimmed)) {
                     if (host.startsWith("http://")) {
                        host = host.substring(7);
                     }

                     if (host.startsWith("https://")) {
                        host = host.substring(8);
                     }

                     if (Bytes.isValidHost(host)) {
                        this.addRecentEntry(host, recentUrls);
                     }
                  }

                  this.openUrlTo(trimmed, null, -1);
               }

               this.showHome();
            } else if (command == this.findInPageCommand) {
               // The search text is kept for the next find box.
               this.lastFindText = text;
               this.getCurrentPage().findText(text);
               this.showHome();
            } else if (command != this.dismissCommand && command != this.urlCancelCommand) {
               if (command == this.clearCommand) {
                  textBox.setString("");
               } else if (command != this.pasteCommand && command != this.urlPasteCommand) {
                  if (command == this.recentCommand) {
                     this.history.push(this.display.getCurrent());
                     this.showRecentUrls();
                  } else if (command == this.copyCommand) {
                     this.queueMessage(textBox.getString(), null);
                  } else if (command == this.scaleOkCommand) {
                     this.setScaleFromInput(text);
                  }
               } else {
                  this.history.push(this.display.getCurrent());
                  this.showClipboard();
               }
            } else {
               this.showHome();
            }

            this.refresh();
            return;
         }

         if (displayable instanceof List) {
            // Cancel wipes the history and returns to the canvas. Each OK command below reads the
            // list according to its own screen.
            if (command != this.dismissCommand && command != this.urlCancelCommand) {
               // The list's selection flags are copied into Config.flags in place before they
               // are cleared.
               if (command == this.confirmCommand) {
                  ((List)displayable).getSelectedFlags(Config.flags);
                  this.clearSelected(Config.flags);
               } else if (command == this.zoomOkCommand) {
                  // The row index is the zoom choice.
                  this.showImageZoom(((List)displayable).getSelectedIndex());
               } else if (command == this.copyMenuOkCommand) {
                  // Rows 0 to 3 are the copyItemText actions: value, target, visible text and full
                  // text.
                  this.copyItemText(((List)displayable).getSelectedIndex());
               }
            } else {
               // Leaving a list with a back command discards every screen still on history.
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
            // These forms hold the query TextField at index 0 and, for webSearchCommand, a ChoiceGroup at
            // index 1.
            if (command != this.searchBackCommand && command != this.dismissCommand && command != this.urlCancelCommand) {
               TextField textField = (TextField)form.get(0);
               if (command == this.webSearchCommand) {
                  ChoiceGroup choiceGroup = (ChoiceGroup)form.get(1);
                  String query = textField.getString();
                  // The query becomes currentTitle and a recent query, and the chosen engine
                  // becomes searchEngineIndex, before the template opens.
                  currentTitle = query;
                  this.addRecentEntry(query, recentQueries);
                  this.searchEngineIndex = (byte)choiceGroup.getSelectedIndex();
                  this.showHome();
                  // The choice group is removed only after its index has been read into
                  // searchEngineIndex.
                  form.delete(1);
                  this.openTemplateUrl();
                  return;
               }

               if (command == this.pasteCommand) {
                  this.history.push(form);
                  this.showClipboard();
                  return;
               }

               if (command == this.clearCommand) {
                  textField.setString("");
                  return;
               }

               if (command == this.copyCommand) {
                  this.queueMessage(textField.getString(), null);
                  return;
               }

               if (command == this.recentCommand) {
                  this.history.push(form);
                  this.showRecentQueries();
               }

               return;
            }

            this.showHome();
            return;
         }

         // The remaining commands come from alerts and menus.
         if (command == this.dismissCommand || command == this.urlCancelCommand) {
            this.showHome();
            return;
         }

         // Empties the clipboard texts, shows the canvas, and pops the list pushed by code 602.
         if (command == this.clearAllOkCommand) {
            clipboardTexts.removeAllElements();
            this.display.setCurrent(this);
            this.history.pop();
            return;
         }

         // menuPanelCmd returns to the screen on top of history.
         if (command == this.menuPanelCmd) {
            this.display.setCurrent((Displayable)this.history.pop());
         }

         return;
      } catch (Exception e) {
         this.showHome();
         return;
      }
   }

   /**
    * Puts currentTitle, encoded by TextUtil.encode, in place of %s in the chosen engine's template
    * (slot 1), and opens the result in the current window. Nothing happens without an engine or
    * template.
    */
   private final void openTemplateUrl() {
      Object[] engine;
      String template;
      if ((template = (engine = this.getSearchEngine()) != null && engine.length > 1 ? (String)engine[1] : null) != null) {
         String url = Bytes.replace(template, "%s", TextUtil.encode(currentTitle, null));
         this.openUrlTo(url, null, 0);
      }
   }

   /**
    * Makes this canvas the current screen again.
    */
   private void showHome() {
      this.display.setCurrent(this);
   }

   /**
    * Runs action with arg -128 and no data.
    */
   public final void handleAction(byte action) {
      this.dispatchAction(action, (byte)-128, null);
   }

   /**
    * Central switch for action codes from menus, soft keys, pages and ext: links. arg and data
    * carry per-code parameters, and codes without a case do nothing. Most cases act on the current
    * window, the top child of the active tab.
    */
   public final void dispatchAction(byte action, byte arg, Object data) {
      switch(action) {
      case -127:
         // beginInput may ask first; the application exits at once only when it returns false.
         if (!this.getCurrentPage().beginInput(action, (byte)-1, null)) {
            this.exitApp();
         }
         break;
      case -124:
         // Selects entry arg of the current item, as findLoadedPage does for start tabs.
         this.getCurrentPage().setSelection(this.getCurrentPage().getCurrentItem(), arg);
         return;
      case -122:
         // Only this case guards against a missing downloadsPage. Action -121 assumes a page is
         // present.
         if (this.downloadsPage == null) {
            return;
         }

         this.downloadsPage.skin.select(arg);
         return;
      case -121:
         // Passes arg to the skin of the current window.
         this.getCurrentPage().skin.select(arg);
         return;
      case -120:
         this.forwardToTab(arg, data);
         return;
      case -104:
         this.showScaleBox();
         return;
      case 49:
      case 60:
         // A Java file (49, its link record) or any file (60, its URL) is handed to the phone once
         // the user agrees to the page's question.
         if (!this.getCurrentPage().beginInput(action, arg, data)) {
            this.handleDownloadChoice(this.getCurrentPage(), new String[]{data instanceof String[] ? ((String[])data)[0] : (String)data}, (byte)1);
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
         // After a rotation (action 37), the lp_navi page is reloaded from startEntries before the
         // start page opens. Start entries hold their page at index 2.
         if (this.layoutChanged == 1) {
            for(int i = 0; i < this.startEntries.size(); ++i) {
               String url = ((ArrayUtil)((Object[])this.startEntries.elementAt(i))[2]).url;
               if ("ext:lp:lp_navi".equals(url)) {
                  this.loadSpecialPage(url);
                  break;
               }
            }

            this.layoutChanged = 0;
         }

         this.openUrl("ext:startpage");
         return;
      case 2:
         if (!this.getCurrentPage().isInteractive()) {
            String initialUrl = Bytes.isEmpty(currentUrl) ? "" : currentUrl;
            // The box is offered only when the page is not interactive. It is prefilled with
            // currentUrl and holds up to 2048 characters.
            TextBox textBox = new TextBox("URL", initialUrl, 2048, TextField.URL);
            textBox.addCommand(this.goCommand);
            textBox.addCommand(this.urlPasteCommand);
            textBox.addCommand(this.clearCommand);
            textBox.addCommand(this.recentCommand);
            textBox.addCommand(this.copyCommand);
            textBox.addCommand(this.urlCancelCommand);
            textBox.setCommandListener(this);
            this.display.setCurrent(textBox);
         }

         return;
      case 3:
         return;
      case 4: {
         ArrayUtil favorites;
         // The lp_favor start tab, when present, replaces the content of the active tab.
         if ((favorites = this.findLoadedPage("lp_favor")) != null) {
            this.getActivePage().addItem(favorites);
            this.getActivePage().refreshBars();
            this.refresh();
         }

         return;
      }
      case 5:
         this.showNotAvailable();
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
         // Documents of kind 1 are shown in the info panel as kind 4, others as 0.
         int kind = selected.kind == 1 ? 4 : 0;
         String title = null;
         String url = null;

         try {
            title = selected.getTitle();
            url = selected.url;
         } catch (Exception e) {
         }

         // The info window is attached before it gets its skin and empty item, and the panel then
         // fills it.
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
         // 28 opens the focused link in a background tab, 29 in a new current tab.
         this.openInNewPage((byte)1);
         this.refresh();
         return;
      case 29:
         this.openInNewPage((byte)0);
         this.refresh();
         return;
      case 30:
         this.showCopyMenu();
         return;
      case 33:
         this.showPageInfo();
         return;
      case 34:
         this.showOptionsMenu();
         return;
      case 35: {
         // The find box is prefilled with the last search and holds up to 512 characters.
         TextBox textBox = new TextBox(WebClient.commandLabels[46], this.lastFindText, 512, TextField.ANY);
         textBox.addCommand(this.findInPageCommand);
         textBox.addCommand(this.dismissCommand);
         textBox.addCommand(this.clearCommand);
         textBox.addCommand(this.pasteCommand);
         textBox.addCommand(this.copyCommand);
         textBox.setCommandListener(this);
         this.display.setCurrent(textBox);
         return;
      }
      case 36:
         this.showZoomMenu();
         return;
      case 37:
         // The scroll position is reset, and width and height are passed swapped to match the new
         // orientation. layoutChanged makes action 1 reload the navigation page.
         Scroller.position = 0;
         this.rotated = !this.rotated;
         this.layoutChanged = 1;
         this.relayout();
         this.sizeChanged(screenHeight, screenWidth);
         this.clearIcons();
         this.refresh();
         return;
      case 38:
         // Mode 1 lists the clipboard without the insert command, for use from the menu.
         this.showClipboardList(1);
         return;
      case 39:
         this.showConnectionCheck();
         return;
      case 41:
         // data holds {number, body}, or is null.
         this.openSmsPageFrom(data);
         return;
      case 43:
         this.sendSms((ArrayUtil)data);
         return;
      case 44:
         this.openFileBrowser(0);
         return;
      case 45:
         this.openDownloadsPage(0);
         return;
      case 47:
         this.downloadLink();
         return;
      case 48:
         this.shareLink();
         return;
      case 50:
         // data is the link record shown in the save dialog.
         this.handleDownloadChoice(this.getCurrentPage(), (String[])data, (byte)0);
         return;
      case 51:
         return;
      case 52:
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
         // Codes 56 to 58 choose font sizes 2, 1 and 0.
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
         this.setColorScheme(0);
         return;
      case 68:
         this.setColorScheme(1);
         return;
      case 69:
         this.openAboutPageUrl();
         return;
      case 72:
      case 73: {
         if (action == 72) {
            Config.navigationMode = 0;
         } else {
            Config.navigationMode = 1;
            DocumentPainter page = this.getCurrentPage();
            ArrayUtil selected = page.getSelectedItem();
            // remember the position of the focused item
            if (selected.isReady() && page.menuState == 0 && selected.selected != -1) {
               selected.posX = selected.xs[selected.selected];
               selected.posY = selected.ys[selected.selected];
            }
         }

         Config.apply();
         return;
      }
      case 81:
         this.showPhoneNumberBox("");
         return;
      case 99:
         // 99 brings back the choice page's result for the select under it; 100 is the submitted
         // settings page.
         this.applyFormValues((ArrayUtil)data);
         return;
      case 100:
         this.applySettingsForm((ArrayUtil)data);
         return;
      case 101:
      case 102:
         this.getCurrentPage().activateLink();
         return;
      case 103:
         // 103 saves from the download form, and 105 saves the stored image bytes from the image
         // save form.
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

   /**
    * Offers the focused element's bytes for saving. They go into the active tab's data and the
    * name after the last '/' is proposed; 47 is '/', so a/b/c.png gives c.png. The download form
    * posts to ext:ds, which runs startDownload.
    */
   private void saveImage() {
      try {
         ArrayUtil selected = this.getCurrentPage().getSelectedItem();
         byte[] imageData;
         if ((imageData = DocumentPainter.itemBytes(selected, selected.selected)) == null || imageData.length == 0) {
            return;
         }

         String fileName;
         if ((fileName = DocumentPainter.itemString(selected, selected.selected)) != null) {
            fileName = fileName.substring(fileName.lastIndexOf(47) + 1);
         }

         byte[] fileNameBytes = Bytes.toBytes(fileName);
         this.getActivePage().data = imageData;
         byte[] label = Bytes.toBytes(WebClient.fileLabels[28]);
         this.showDownloadForm(this.getCurrentPage(), label, fileNameBytes, "ext:ds", false);
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * The chosen row is the copyItemText action, read through copyMenuOkCommand.
    */
   private void showCopyMenu() {
      ChoiceForm choiceForm = new ChoiceForm(WebClient.commandLabels[35], List.IMPLICIT);
      choiceForm.append(WebClient.commandLabels[36], null);
      choiceForm.append(WebClient.commandLabels[37], null);
      choiceForm.append(WebClient.commandLabels[38], null);
      choiceForm.append(WebClient.commandLabels[48], null);
      choiceForm.setSelectedIndex(0, true);
      choiceForm.addCommand(this.copyMenuOkCommand);
      choiceForm.addCommand(this.dismissCommand);
      choiceForm.setCommandListener(this);
      this.display.setCurrent(choiceForm);
      this.refresh();
   }

   /**
    * Sends code and data to the window's skin while a load is pending, else to the form handler of
    * the selected item when it has a form.
    */
   private final void forwardToTab(int action, Object data) {
      DocumentPainter page = this.getCurrentPage();
      byte code = (byte)action;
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
        ArrayUtil infoPage = new ArrayUtil();
        infoPage.setType(7);
        ArrayUtil doc = getCurrentPage().getSelectedItem();
        infoPage.setUrl("ext:pg_attribute");
        infoPage.kind = 4;

        try {
            PageBuilder builder;
            (builder = PageBuilder.create(infoPage, true, 1)).setSize(512, 0);
            builder.openBody();
            builder.setBackground(themeColors[117]);
            builder.setForeground(themeColors[116]);
            builder.heading(WebClient.infoMessages[42]);
            builder.addText(WebClient.infoMessages[56]);
            String title = doc.getTitle();
            builder.addText(title == null ? " " : title);
            builder.newLine();

            boolean hasExtUrl = false;
            // ext: URLs are internal and are not listed. Each listed URL gets a copy link whose
            // ext:cp: target stores it among the clipboard texts.
            if (doc.url != null) hasExtUrl = doc.url.startsWith("ext:");
            String pageUrl = doc.url != null && !hasExtUrl ? doc.url : " ";
            if (!" ".equals(pageUrl)) {
                builder.addText(WebClient.infoMessages[53]);
                builder.addText(pageUrl);
                builder.addLink(WebClient.commandLabels[35], new StringBuffer().append("ext:cp:").append(pageUrl).toString());
                builder.newLine();
            }

            // Details of the focused element
            if (doc.selected != -1) {
                String linkUrl;
                if ((linkUrl = DocumentPainter.getLinkUrl(doc, doc.selected)) != null) {
                    builder.addText(WebClient.infoMessages[54]);
                    builder.addText(linkUrl == null ? " " : linkUrl);
                    builder.addLink(WebClient.commandLabels[35], new StringBuffer().append("ext:cp:").append(linkUrl).toString());
                    builder.newLine();
                }

                Object[] imageInfo;
                Object imgUrl = (imageInfo = DocumentPainter.getImageInfo(doc)) == null ? null : imageInfo[0];
                boolean imgHasExt = false;
                if (imgUrl != null) imgHasExt = ((String) imgUrl).startsWith("ext:");
                boolean isNull = imgUrl == null || imgHasExt;
                String imgUrlStr = isNull ? " " : (String) imgUrl;
                if (!isNull) {
                    builder.addText(WebClient.infoMessages[55]);
                    builder.addText(imgUrlStr);
                    builder.addLink(WebClient.commandLabels[35], new StringBuffer().append("ext:cp:").append(imgUrlStr).toString());
                    builder.newLine();
                }
            }

            // The image count is the number of image names in the document.
            builder.addText(WebClient.infoMessages[57]);
            builder.addText(String.valueOf(doc.imageNames.size()));
            builder.newLine();

            builder.addText(WebClient.infoMessages[59]);
            builder.addText(Bytes.formatSize((long) (int) Bytes.totalMemory()));
            builder.newLine();

            // Free memory
            builder.addText(WebClient.infoMessages[60]);
            builder.addText(Bytes.formatSize((long) (int) Runtime.getRuntime().freeMemory()));
            builder.newLine();

            builder.closeBody();
            builder.closeBody();
            builder.finish();
        } catch (Exception e) {
        }

        page.showDocument(infoPage, 1);
        refresh();
    }

    /**
     * Offers zoom levels for the focused image, or opens the focused image in its own document.
     */
    private final void showZoomMenu() {
        DocumentPainter page;
        ArrayUtil doc = (page = getCurrentPage()).getSelectedItem();
        if (page == null || doc == null) return;

        short focus = doc.selected;
        // Kind 0 documents get the zoom list. Any other kind opens the focused image in a new
        // document of kind 1.
        if (doc.kind == 0) {
            ChoiceForm list = new ChoiceForm(WebClient.infoMessages[4], List.IMPLICIT);
            list.append("100%", null);
            list.append("300%", null);
            list.append("500%", null);
            list.append(WebClient.infoMessages[76], null);
            list.append(WebClient.infoMessages[75], null);
            list.setSelectedIndex(0, true);
            list.addCommand(zoomOkCommand);
            list.addCommand(dismissCommand);
            list.setCommandListener(this);
            display.setCurrent(list);
            refresh();
            return;
        }

        try {
            // A selected of -1 makes this access throw, which ends the method through the empty
            // catch without changing the page.
            int offset = doc.dataOffsets[focus];
            if (doc.kinds[focus] == 4) offset += 4;
            // The int read here indexes imageIndices, which gives the position shared by
            // imageSources, images and imageNames.
            int slotIndex = Bytes.readInt(doc.data, offset);
            short slot = doc.imageIndices[slotIndex];
            byte[] bytes = (byte[]) doc.imageSources.elementAt(slot);
            Image image = (Image) doc.images.elementAt(slot);
            String altText = (String) doc.imageNames.elementAt(slot);

            // Without a decoded Image, the stored bytes are decoded here.
            if (image == null && bytes != null) {
                image = Image.createImage(bytes, 0, bytes.length);
            }
            ArrayUtil imageDoc;
            (imageDoc = new ArrayUtil()).kind = 1;
            imageDoc.flags |= 8;
            imageDoc.contentWidth = image.getWidth();
            // The offset depends on whether the image is wider than the view.
            imageDoc.setOffset(0, imageDoc.contentWidth > imageDoc.viewWidth ? imageDoc.screenWidth - clientType : 0);
            PageBuilder builder;
            (builder = PageBuilder.create(imageDoc)).setSize(512, 1);
            builder.openBody();
            builder.heading(WebClient.commandLabels[47]);
            builder.imageTag(Bytes.encode(altText), image.getWidth(), image.getHeight(), true,
                    builder.style(-1, -1, false, false, (byte) 0, Bytes.encode("img")), null);
            builder.addImage(altText, image, bytes, image != null ? image.getWidth() : 0, image != null ? image.getHeight() : 0);
            builder.closeBody();
            builder.finish();
            page.addItem(imageDoc);
            page.relayout();
            refresh();
        } catch (Exception e) {
        }
    }

    /**
     * Shows a multiple-choice list of five options, preset from {@link Config#flags}.
     */
    private final void showOptionsMenu() {
        ChoiceForm list;
        (list = new ChoiceForm(WebClient.commandLabels[45], List.MULTIPLE)).append(WebClient.infoMessages[63], null);
        list.append(WebClient.infoMessages[64], null);
        list.append(WebClient.infoMessages[65], null);
        list.append(WebClient.infoMessages[66], null);
        list.append(WebClient.infoMessages[67], null);
        // The five rows map to clearSelected's toggles: pages, lists, history, format and cache.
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
        // Shows the number taken from telUrl in a phone box. Command 800 opens it as tel:, and
        // dismiss returns to the canvas.
        String phoneNumber = Bytes.extractPhoneNumber(telUrl);
        TextBox box;
        (box = new TextBox("PHONE NUMBER", phoneNumber == null ? "" : phoneNumber, 512, TextField.PHONENUMBER))
                .addCommand(new Handler(WebClient.commandLabels[50], (short) 800));
        box.addCommand(dismissCommand);
        box.setCommandListener(this);
        display.setCurrent(box);
    }

    /**
     * Passes the first two entries of a string array on to {@link #openSmsPage}.
     */
    private final void openSmsPageFrom(Object obj) {
        // A null argument gives two null parts.
        String[] parts = obj != null ? (String[]) obj : new String[2];
        openSmsPage(parts[0], parts[1]);
    }

    /**
     * Shows the recent URLs (recentUrls) as a list.
     */
    private final void showRecentUrls() {
        if (recentUrls.size() == 0) {
            showAlert(WebClient.infoMessages[52], null);
            return;
        }
        ChoiceForm list = new ChoiceForm(WebClient.dialogButtons[4], List.IMPLICIT);
        for (int index = 0; index < recentUrls.size(); index++) {
            String title = (String) recentUrls.elementAt(index);
            // Rows show at most 100 characters; code 700 reads the full URL by row index.
            if (title.length() > 100) title = title.substring(0, 100);
            list.append(title, null);
        }
        list.setSelectedIndex(0, true);
        list.addCommand(new Handler(WebClient.infoMessages[36], (short) 700, Command.OK, 1));
        list.addCommand(new Handler(WebClient.infoMessages[40], (short) 603, Command.CANCEL, 4));
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    /**
     * Shows the recent queries (recentQueries) as a list.
     */
    private final void showRecentQueries() {
        if (recentQueries.size() == 0) {
            showAlert(WebClient.infoMessages[52], null);
            return;
        }
        ChoiceForm list = new ChoiceForm(WebClient.dialogButtons[4], List.IMPLICIT);
        for (int index = 0; index < recentQueries.size(); index++) {
            String url = (String) recentQueries.elementAt(index);
            if (url.length() > 100) url = url.substring(0, 100);
            list.append(url, null);
        }
        list.setSelectedIndex(0, true);
        list.addCommand(new Handler(WebClient.infoMessages[36], (short) 900, Command.OK, 1));
        list.addCommand(new Handler(WebClient.infoMessages[40], (short) 603, Command.CANCEL, 4));
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    private final void showClipboard() {
        showClipboardList(0);
    }

    /**
     * Shows the clipboard texts as a list.
     *
     * @param mode 0 adds the open and close commands; any other value adds the back command instead
     */
    private final void showClipboardList(int mode) {
        if (clipboardTexts.size() == 0) {
            showAlert(WebClient.infoMessages[34], null);
            return;
        }
        ChoiceForm list = new ChoiceForm(WebClient.infoMessages[35], List.IMPLICIT);
        for (int index = 0; index < clipboardTexts.size(); index++) {
            // Row indices match storage indices, which the 600, 601, 604 and 605 commands rely on.
            String name = Bytes.displayName((String) clipboardTexts.elementAt(index));
            if (name.length() > 100) name = name.substring(0, 100);
            list.append(name, null);
        }
        list.setSelectedIndex(0, true);
        // Only mode 0 gets the open command (600) and the close command (603); other modes get
        // dismissCommand in place of close.
        if (mode == 0) {
            list.addCommand(new Handler(WebClient.infoMessages[36], (short) 600, Command.OK, 1));
        }
        list.addCommand(new Handler(WebClient.infoMessages[69], (short) 604, Command.OK, 1));
        list.addCommand(new Handler(WebClient.infoMessages[38], (short) 601, Command.OK, 1));
        list.addCommand(new Handler(WebClient.infoMessages[39], (short) 602, Command.OK, 1));
        if (mode == 0) {
            list.addCommand(new Handler(WebClient.infoMessages[40], (short) 603, Command.CANCEL, 1));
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
    private void loadLink(ArrayUtil doc) {
        DocumentPainter page;
        // A tab that is loading ignores the request, as does a document without a link.
        if ((page = getActivePage()).isLoading()) return;
        if (doc == null || doc.link == null) return;
        // The loader is attached and the tab set to mode 1 before it starts.
        Controller loader = new Controller(this, page, doc, doc.link.url, null, null, null, doc.kind, null);
        page.setLoader(loader);
        page.setMode(1);
        loader.start();
    }

    final void openPageNow(ArrayUtil doc) {
        loadLink(doc);
    }

    /**
     * Reloads the document of the active page.
     */
    private final void reloadPage() {
        // Reloads the selected document of the active tab from its link.
        loadLink(getActivePage().getSelectedItem());
    }

    /**
     * Requests the focused image at the chosen zoom.
     *
     * @param choice selected zoom choice; 3 and above map to special zoom values
     */
    private final void showImageZoom(int choice) {
        ArrayUtil doc = getActivePage().getSelectedItem();
        boolean hasUrl = false;
        // With no focus, or a focus that is not an image, no zoom request is sent; the action-failed
        // alert and the home screen are shown instead.
        if (doc.selected != -1) hasUrl = Bytes.isImageKind(doc.kinds[doc.selected], doc.subKinds[doc.selected]);
        if (!hasUrl) {
            showActionFailed();
            showHome();
            return;
        }
        String imageUrl = DocumentPainter.getLinkUrl(doc, doc.selected);
        // Choices 0, 1 and 2 become zoom 1, 3 and 5, matching 100, 300 and 500 percent. Choice 3
        // sends 999, and 4 or more sends 99.
        int zoom = choice;
        if (zoom == 3) {
            zoom = 999;
        } else if (zoom >= 4) {
            zoom = 99;
        }
        if (zoom != 99 && zoom != 999) zoom = 1 + (zoom << 1);
        String[] keys = {"command", "url", "zoom"};
        String[] values = {"fullimg", imageUrl, String.valueOf(zoom)};
        // Sent as the u:zi command with the fields command, url and zoom; a null page sends it in
        // the active tab.
        openUrlIn(null, "u:zi", null, 0, new String[][]{keys, values});
        showHome();
    }

    /**
     * Clears the stored data whose toggles are set.
     */
    private final void clearSelected(boolean[] toggles) {
        try {
            boolean clearPages = toggles[0];
            boolean clearLists = toggles[1];
            boolean clearHistory = toggles[2];
            boolean resetFormat = toggles[3];
            boolean clearCache = toggles[4];
            boolean anyCleared = clearPages || clearLists || clearHistory || resetFormat || clearCache;
            // All running loads are cancelled before anything is cleared.
            Controller.cancelAll();
            if (clearPages) {
                int size = pages.size();
                for (int index = 0; index < size; index++) {
                    DocumentPainter page;
                    // The downloads page is never released, so it keeps its content.
                    if ((page = (DocumentPainter) pages.elementAt(index)) != downloadsPage) {
                        if (Bytes.hasFlag(1, 1)) page.clearNamedItems();
                        if (Bytes.hasFlag(1, 2)) page.releaseImages();
                        if (Bytes.hasFlag(1, 4)) page.clearAll();
                    }
                }
                // A second pass lays out again each cleared tab that has no load running or
                // pending.
                int pageCount = pages.size();
                for (int index = 0; index < pageCount; index++) {
                    DocumentPainter page;
                    if ((page = (DocumentPainter) pages.elementAt(index)) != downloadsPage &&
                            page.loader == null && page.pendingDocument == null) {
                        page.relayout();
                    }
                }
            }
            if (clearLists) {
                recentUrls.removeAllElements();
                recentUrls.trimToSize();
                recentQueries.removeAllElements();
                recentQueries.trimToSize();
            }
            if (clearHistory) {
                currentUrl = "";
                visitedPages.removeAllElements();
                visitedPages.trimToSize();
            }
            if (resetFormat) defaultContentLength = 0;
            if (clearCache) {
                cookies.cookieStore.clear();
                // Asks the server to delete its cookies through the u:cc command.
                openUrlTo("u:cc", null, 0);
            }
            // Only when something was selected is the confirmation shown and Controller.loadCount
            // reset to 0; otherwise the home screen returns.
            if (anyCleared) {
                showAlert(WebClient.infoMessages[68], this);
                Controller.loadCount = 0;
            } else {
                showHome();
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Shows the address form, with a choice group when {@code searchEngines} has entries.
     */
    private final void showSearchForm() {
        Form form = new Form(WebClient.infoMessages[20]);
        String urlText = getActivePage().getUrl(null);
        String titleText = Bytes.isEmpty(urlText) ? currentTitle : urlText;
        // The query field holds the page URL, or the last query when the page has none, up to 1024
        // characters.
        form.append(new TextField("", titleText, 1024, TextField.ANY));
        form.addCommand(webSearchCommand);
        form.addCommand(pasteCommand);
        form.addCommand(recentCommand);
        form.addCommand(copyCommand);
        form.addCommand(clearCommand);
        form.addCommand(searchBackCommand);
        form.setCommandListener(this);

        try {
            if (searchEngines != null && searchEngines.size() != 0) {
                ChoiceGroup group = new ChoiceGroup(WebClient.infoMessages[71], ChoiceGroup.EXCLUSIVE);
                form.append(group);
                int size = searchEngines.size();
                for (int index = 0; index < size; index++) {
                    Object[] e = (Object[]) searchEngines.elementAt(index);
                    group.append((String) e[0], (Image) e[2]);
                }
                // A searchEngineIndex of -1 selects the first entry. The modulo keeps a stored index
                // inside a shorter list; for example, index 5 with 3 entries selects entry 2.
                group.setSelectedIndex((searchEngineIndex == -1 ? (byte) 0 : searchEngineIndex) % size, true);
            }
        } catch (Exception e) {
        }
        display.setCurrent(form);
    }

    public final void toggleImages() {
        // Flips image display, applies it, saves the settings and repaints.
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
        navigate(page, url, doc, mode, extra, 0, -1);
    }

	/**
	 * Loads url, or submits the form of item, into target or else the active tab. Mode -1 marks a
	 * new-window open and -2 skips ext: handling, both then acting as 0; mode 3 opens a new tab
	 * page as 1. tel:, sms: and ext: URLs are handled locally. Otherwise a Controller is built for
	 * a u: command, a direct URL or a form submit, attached to the tab and started.
	 */
	public final void navigate(DocumentPainter target, String url, ArrayUtil item, int mode, Object data, int flags, int anchor) {
		Controller spawned = null;

		// About 100 KiB should be free before a load starts.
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
		// Loads never go into the downloads tab or into a tab with a pending load; tab 0 takes
		// them instead.
		if (painter == this.downloadsPage || painter.isPending()) {
			painter = (DocumentPainter) this.pages.elementAt(0);
		}
		if (painter == null) return;

		// A non-empty String in data is post data for a direct URL.
		if (url != null && data instanceof String && Bytes.isNotEmpty((String) data)) {
			postMode = true;
		}

		// An anchor within the shown document only scrolls. The exceptions are posting, opening a
		// new window, and loading a mode 1 request into a kind-0 document.
		if (!postMode && !newWindow && (mode != 1 || painter.getSelectedItem().kind != 0)
				&& this.isSameDocLink(url, painter)) {
			return;
		}

		ArrayUtil current;
		// An ArrayUtil in data replaces the selected document as the request context.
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

		// Modes 2 and 4 load like 0.
		if (mode == 2 || mode == 4) {
			mode = 0;
		}

		byte fetchMode = (byte) mode;

		// classify target page
		if (newWindow && url != null) {
			// A new-window URL whose host starts with wap., m. or 3g., or whose path ends with
			// .wml or .xhtml, is fetched in mode 1; m.example.org/a qualifies.
			String[] urlParts = TextUtil.splitUrl(url.toLowerCase());
			boolean isWap = false;
			if (urlParts[0].startsWith("wap.") || urlParts[0].startsWith("m.") || urlParts[0].startsWith("3g.")
					|| urlParts[1] != null && (urlParts[1].endsWith(".wml") || urlParts[1].endsWith(".xhtml"))) {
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

		// flags 2 registers the new page under the current URL plus '#' and the anchor index, the
		// key handleAnchorLink looks up.
		if (flags == 2) {
			target.registerItem(pageItem, current.url + '#' + anchor);
		}
		if (flags != 2 && fetchMode == 1) {
			// A mode 1 load first tries a page already loaded for this link.
			if (handleAnchorLink(url, current.url, current.selected, painter)) {
				return;
			}
		}
		// With direct WAP off, mode 1 falls back to 0 except for new tabs.
		if (Config.directWapOff && fetchMode == 1 && !newTab) {
			fetchMode = 0;
			pageItem.asPage = 0;
		}
		if (fetchMode == 0) {
			// A URL that Controller.lookup knows is fetched in mode 1.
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

		// u: URLs are server commands sent as key/value fields. bsc and bsd fetch favourites, bsu
		// uploads them and cc deletes cookies; zi, sf and udw take {keys, values} from data.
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
				// Favourites follow as favoData, favoData2, favoData3 and so on, so 3 favourites
				// fill slots 2 to 4.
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
			// WAP-loaded kind-0 documents send an empty referrer.
			targetParts[0] = (current != null && current.asPage == 1 && current.kind == 0) ? "" : prevUrl;
			targetParts[1] = ""; targetParts[2] = "";
			String[][] cookies = new String[2][];
			if (mode == 0 && current != null) {
				// Mode 0 fills the two slot arrays from the current document.
				Bytes.fillSlots(cookies, current);
			}
			// $ placeholders are expanded with the current document's arguments when its kind is
			// flagged.
			if (current != null && Bytes.isFlagged(current.kind)
					&& url.indexOf('$') != -1) {
				url = TextUtil.expand(url, Bytes.buildArgs(current, null, -2));
			}
			spawned = new Controller(this, painter, pageItem,
					url,
					(byte) 0, null, null, cookies[0], cookies[1], targetParts, fetchMode, current, flags);

			if (data instanceof String && Bytes.isNotEmpty((String) data)) {
				spawned.postData = (String) data;
			}

		} else if (item != null) {
			// form submit / in-page link
			short focus = item.selected;
			// Form submits read action, enctype and charset from the three parts of the focused
			// element's row.
			boolean postLink = Bytes.isPostMethod(item.kinds[focus], item.subKinds[focus]);
			int rowIdx = item.indexOfRow(focus);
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
					action = Bytes.toText(actPart);
					enctype = Bytes.toText(encPart);
					acceptCharset = Bytes.toText(chrPart);
					inputKind = row.flags[2];
				}
				// An ext: form action is handled locally instead of being sent.
				if (action != null && action.startsWith("ext:")) {
					this.handleExtCommand(action, item, null, data);
					return;
				}
				byte linkMode = (row != null) ? row.flags[0] : (byte) 0;
				if (Bytes.isNotEmpty(action)
						&& (Bytes.isFlagged(current.kind) || mode == 1 || postLink)
						&& action.indexOf('$') != -1) {
					String expanded = TextUtil.expand(action,
							Bytes.buildArgs(current, row.keys, -2));
					if (expanded != null) {
						action = expanded;
					}
				}
				String[] urlInfo = new String[3];
				// WAP-loaded kind-0 documents send an empty referrer, unless the input kind is 1.
				if (current != null && current.asPage == 1 && current.kind == 0 && inputKind != 1) {
					urlInfo[0] = "";
				} else {
					urlInfo[0] = item.url;
				}
				urlInfo[1] = enctype;
				urlInfo[2] = acceptCharset;
				String[][] formKeys = new String[2][];
				String[][] formValues = new String[2][];
				FormSession formSession = new FormSession(this, item);
				if (mode == 0) {
					Bytes.fillForm(formKeys, item);
					Bytes.fillSlots(formValues, item);
					if (Bytes.isFlagged(item.kind) || postLink) {
						Bytes.fillQuery(formKeys, item);
					}
				} else if (mode == 1) {
					if (item.kind == 1024 || item.kind == 29914
							|| "multipart/form-data".equals(enctype)) {
						Bytes.fillForm(formKeys, item);
					} else {
						if (action != null && action.indexOf('#') != -1 && row != null) {
							if (pageItem.pendingArgs != null) {
								pageItem.pendingArgs.clear();
								pageItem.pendingArgs = null;
							}
							pageItem.pendingArgs = Bytes.buildArgs(item, row.keys, rowIdx);
						}
						Bytes.fillForm(formKeys, item);
					}
				}
				spawned = new Controller(this, painter, pageItem, action, linkMode,
						formKeys[0], formKeys[1], formValues[0], formValues[1], urlInfo, fetchMode, current, flags);
				if (formSession.isValid()) {
					spawned.session = formSession;
					formSession.controller = spawned;
					this.session = formSession;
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
				telCount++;
				this.showPhoneNumberBox(number);
				handled = true;
			}
		}
		return handled;
	}

	public static void resetCounters() {
		smsCount = 0;
		telCount = 0;
	}

	private boolean handleSmsUrl(String url) {
		if (Bytes.isEmpty(url)) return false;
		if (!url.startsWith("sms:") && !url.startsWith("smsto:")) return false;

		boolean handled = false;
		if (Bytes.isNotEmpty(url)) {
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
			if (Bytes.isNotEmpty(msg)) {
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

	private final boolean handleAnchorLink(String targetUrl, String pageUrl,
			int selectedIndex, DocumentPainter painter) {
		boolean handled = false;
		if (Config.limit == 0) return false;

		String key = pageUrl + '#' + selectedIndex;
		try {
			ArrayUtil item = painter.takeItem(key, targetUrl);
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
				this.addHistoryEntry(item, null);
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
			if (page.kinds[linkIndex] == 4) {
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
			if (page != this.downloadsPage && !page.isPending()) {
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
			String linkUrl = Bytes.splitAll(link, "||")[0];
			this.handleDownloadChoice(painter, new String[] { linkUrl }, (byte) 1);
		} else if (url.startsWith("ext:dwbyucweb:")) {
			ArrayUtil page = this.getCurrentPage().getSelectedItem();
			String[] row = (String[]) page.rows.elementAt(0);
			this.handleDownloadChoice(painter, row, (byte) 0);
		} else if (url.startsWith("ext:uc_dw:")) {
			DocumentPainter current = this.getCurrentPage();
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
						this.showLinkOptions(current, newArgs);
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
				int colonPos = url.indexOf(':', beginIndex);
				String key = url.substring(beginIndex, colonPos);
				String value = url.substring(colonPos + 1, url.length());
				Controller.register(key, 1);
				this.openUrlIn(painter, value, null, mode, context);
			} else if (url.startsWith("ext:asb:")) {
				int offset = "ext:asb:".length();
				this.openUrlIn(painter, "t:asb:" + url.substring(offset, url.length()), null, 1, context);
			} else if (url.startsWith("ext:lp:")) {
				String path = url.substring("ext:lp:".length(), url.length());
				int hashPos = path.indexOf('#');
				String key;
				if (hashPos == -1) {
					key = path;
				} else {
					key = path.substring(0, hashPos);
				}
				ArrayUtil page = null;
				DocumentPainter targetPainter = painter != null ? painter : this.getActivePage();
				if (key == null || !("ext:lp:" + key).equals(targetPainter.getSelectedItem().url) || hashPos <= 0) {
					if ((page = this.findLoadedPage(key)) == null) {
						page = this.resolveExtLink(key);
					}
				}
				if (page != null) {
					targetPainter.addItem(page);
				}
				if (hashPos > 0) {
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
		for (int i = 0, j = (startEntries == null ? 0 : startEntries.size()); i < j; i++) {
			String pageKey = (String) ((Object[]) startEntries.elementAt(i))[0];
			if (pageKey.startsWith(prefix) && key.equals(pageKey.substring(prefix.length(), pageKey.length()))) {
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
			PageBuilder builder = PageBuilder.create(item);
			builder.setSize(512, 0);
			builder.clear();
			builder.setAlign(16);
			builder.setColor(0xD60F0F);
			builder.newLine();
			builder.addText(WebClient.loadLabels[16]);
			builder.newLine();
			builder.startBlock();
			builder.endBlock();
			if (type == 0) {
				builder.addText(WebClient.infoMessages[8]);
				builder.newLine();
			}
			builder.addLink(WebClient.loadLabels[17], "ext:startpage");
			builder.newLine();
			builder.endLink();
			builder.finish();
			this.getCurrentPage().addItem(item);
			this.refresh();
		} catch (Exception e) {
		}
	}

	private final void openAboutPageUrl() {
		this.openUrlTo("ext:lp:lp_about", null, 0);
	}

	{
		this.app = null;
		this.display = null;
		this.pages = new Vector(4);
		this.downloadsPage = null;
		this.downloadsPageMode = (byte) -1;
		this.fontSize = 0;
		this.layout = (byte) 0;
		this.commandHandler = null;
		this.textPanel = null;
		this.startEntries = null;
		this.lastFindText = "";
		this.cookies = new CookieJar();
		this.history = new Stack();
	}

    private ArrayUtil resolveExtLink(String link) {
        ArrayUtil page = null;
        Label node = null;

        try {
            if (link.startsWith("ext:lp:")) {
                link = link.substring(7);
            }
            node = buildAckPacket();

            Vector nodes = PacketCodec.extract(cacheEntries, link, node, this);

            // From here node holds the first decoded element, so the finally block releases that
            // element rather than the request packet, or nothing when decoding returned no
            // elements.
            node = null;
            if (nodes != null && nodes.size() > 0) {
                node = (Label) nodes.elementAt(0);
            }
            if (node != null) {
                ArrayUtil found = new ArrayUtil();
                found.mode = 4;
                found.setUrl("ext:lp:" + link);
                dispatchPacket(found, node);
                page = found;
            }
        } catch (Exception e) {

        } finally {
            Bytes.free(node);
        }

        // built-in local pages
        if (page == null) {
            page = new ArrayUtil();

            if ("ext:lp:lp_help".equals("ext:lp:" + link)) {
                page.setUrl("ext:lp:lp_help");

                openPageFromData(page, "h.htm");

            } else if ("ext:lp:lp_history".equals("ext:lp:" + link)) {
                try {
                    page.setTitle(WebClient.infoMessages[10]);
                    page.setUrl("ext:lp:lp_history");
                    page.mode = 0;

                    PageBuilder w;
                    w = PageBuilder.create(page);
                    // The history page lists the visited pages, newest first, as links. A writer
                    // error is ignored so the page is still returned.
                    w.setSize(512, 0);
                    w.startBlock();
                    w.setStyle(1);
                    for (int i = visitedPages.size() - 1; i >= 0; i--) {
                        Label entry = (Label) visitedPages.elementAt(i);
                        w.addLink(Bytes.isBlank(entry.title) ? entry.url : entry.title, entry.url);
                        w.newLine();
                    }
                    w.closeBody();
                    w.finish();
                } catch (Exception e) {

                }

            } else if ("ext:lp:lp_about".equals("ext:lp:" + link)) {
                page.setUrl("ext:lp:lp_about");

                openPageFromData(page, "ab.htm");
            }

        }

        return page;
    }

    /**
     * Sends the "ext:num" and "txt" form values on a TaskRunner thread. The finally block
     * enters state 12 even when reading the form or starting the thread throws.
     */
    private final void sendSms(ArrayUtil form) {
        Hashtable params = Bytes.parseForm(form);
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

    public final boolean checkUpdate(int mode) {
        boolean doSilent = false;

        if (mode == 0) {
            openUrlTo("t:cp:", null, 0);
            return true;
        }

        // An interval of 0 disables silent checks. updateCheckStarted is never cleared in this method,
        // so at most one silent check starts from here.
        if (!updateCheckStarted
                && (System.currentTimeMillis() - Config.lastUpdateCheck)
                        > Config.updateCheckInterval
                && Config.updateCheckInterval != 0L) {
            Config.lastUpdateCheck = System.currentTimeMillis();
            updateCheckStarted = true;
            doSilent = true;

            openUrlTo("t:acp:", null, 0);
        }
        return doSilent;
    }

    private final void showConnectionCheck() {
        app.screen = new ProgressScreen(app, 1);

        display.setCurrent(app.screen);
    }

    private final void clearIcons() {
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }
    }

    private final void resetSettings() {
        Config.deleteStore(Config.recordNames[0]);
        Config.deleteStore(Config.recordNames[3]);
        Config.deleteStore(Config.recordNames[5]);
        // With the stores gone, every setting returns to its default.
        Config.cinitclone();
        searchEngineIndex = 0;
        defaultContentLength = 0;
        Config.lastUpdateCheck = 0L;
        Config.updateCheckInterval = 86400000L;

        FileBrowserScreen.lastDirectory = "/";

        SessionInfo.saveDirectory = "/";

        visitedPages.removeAllElements();
        recentUrls.removeAllElements();
        clipboardTexts.removeAllElements();
        recentQueries.removeAllElements();

        Config.featureFlags = new boolean[]{
            true, true, true, false, false
        };
        Config.maxEntries = 30;

        Config.save();
        saveAllSettings();
        clearIcons();
        showNotAvailable();
    }

    /**
     * The empty page is forwarded before it is written, so the form fills an already shown page. A
     * writer error is swallowed and refresh still runs.
     */
    private final void buildSettingsForm() {
        DocumentPainter doc = new DocumentPainter(this, (byte) 1);

        ArrayUtil page = new ArrayUtil();
        doc.addItem(page);
        forwardToCurrent(doc);


        try {
            page.mode = 4;
            String[] labels = WebClient.settingsLabels;

            PageBuilder w;
            w = PageBuilder.create(page);
            w.setSize(512, 0);

            // themeColors needs at least 77 entries.
            int headerColor = themeColors[76];

            w.startBlock();
            w.setTitle(labels[24]);
            w.setBackground(headerColor, true);
            w.setColor(16777215);
            w.addCaption(WebClient.commandLabels[18], -1);

            w.endCaption();
            w.setWrap(true);

            w.startBlock();
            w.addText(labels[0]);
            Vector choices = new Vector(3);
            int n = 0;
            while (n < 3) {
                choices.addElement(PageBuilder.option(labels[n + 1],
                        String.valueOf(n), Config.fontSize == n
                ));

                n++;
            }
            byte[] fontKey = "ext:bs_font".getBytes("UTF-8");
            w.addSelect(fontKey, fontKey,
                    false, false, -1, Config.fontSize,
                    choices, contentWidth
            );

            w.addText(labels[14]);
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
            byte[] dataSizeKey = "ext:bs_data_size".getBytes("UTF-8");
            w.addSelect(dataSizeKey, dataSizeKey,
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
                Vector tscOptions = new Vector(2);

                n = 0;
                while (n < 2) {
                    tscOptions.addElement(PageBuilder.option(
                            labels[n + 41],
                            String.valueOf(n), Config.tscMode == n
                    ));

                    n++;
                }
                byte[] tscKey = "ext:tsc".getBytes("UTF-8");
                w.addSelect(tscKey, tscKey,
                        false, false, -1, Config.tscMode,
                        tscOptions, contentWidth
                );

            }
            w.addText(labels[43]);
            Vector rowList = new Vector(4);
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
            byte[] scrollKey = "ext:scroll".getBytes("UTF-8");
            w.addSelect(scrollKey, scrollKey,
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
            w.newLine();
            byte[] folderKey = "ext:us_fol".getBytes("UTF-8");
            w.addCheckbox(folderKey, folderKey,
                    -1, Config.folderMode == 1,
                    2, folderKey,
                    false, false
            );

            w.addText(labels[34]);
            w.newLine();

            w.setBackground(headerColor, true);
            w.setColor(16777215);
            w.addCaption(WebClient.commandLabels[19], -1);
            w.endCaption();
            w.setWrap(true);

            w.startBlock();
            w.addText(labels[30]);
            Vector userAgents = new Vector(5);
            String[] userAgentNames = new String[]{
                labels[36],
                "PHONE UA", "OPENWAVE", "OPERA"
            };
            n = 0;
            for (;
                    n < userAgentNames.length;
                    n++) {
                userAgents.addElement(PageBuilder.option(
                        userAgentNames[n],
                        String.valueOf(n), Config.userAgentType == n
                ));

            }
            byte[] uaKey = "ext:bh_uat".getBytes("UTF-8");
            w.addSelect(uaKey, uaKey,
                    false, false, -1, Config.userAgentType,
                    userAgents, contentWidth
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
            w.newLine();
            w.setBackground(headerColor, true);
            w.setColor(16777215);
            w.addCaption(WebClient.commandLabels[20], -1);
            w.endCaption();
            w.setWrap(true);
            w.startBlock();
            w.newLine();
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
            Vector newsOptions = new Vector(2);
            n = 0;
            while (n < 2) {
                newsOptions.addElement(PageBuilder.option(
                        labels[n + 48],
                        String.valueOf(n), Config.popNews == n
                ));

                n++;
            }
            byte[] newsKey = "ext:bs_pop_news".getBytes("UTF-8");
            w.addSelect(newsKey, newsKey, false, false, -1, Config.popNews,
                    newsOptions, contentWidth);

            if (supportsBacklight()) {
                w.addText(labels[39]);
                int levelCount = lightLevels.length;
                Vector levels = new Vector(levelCount);
                if (Config.backlightIndex < 0) {
                    Config.backlightIndex = (byte) (lightLevels.length - 1);
                }
                n = 0;
                while (n < levelCount) {
                    String t = lightLevels[n] == -1
                            ? labels[44]
                            : new StringBuffer().append("")
                            .append(lightLevels[n])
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
            w.newLine();
            byte[] dwapKey = "ext:bh_dwap".getBytes("UTF-8");
            w.addCheckbox(dwapKey, dwapKey, -1, !Config.directWapOff, 2, dwapKey, false, false);

            w.addText(labels[31]);
            w.newLine();
            w.closeBody();
            w.finish();

            Bytes.flush();
        } catch (Exception e) {

        }
        refresh();
    }

    final void showChoicePage(Row row) {
        try {
            DocumentPainter doc = new DocumentPainter(this, (byte) 9);
            ArrayUtil page = new ArrayUtil();
            doc.addItem(page);
            forwardToCurrent(doc);

            try {
                page.mode = 4;
                page.flags |= 8;

                PageBuilder w;
                w = PageBuilder.create(page);
                w.setSize(512, 0);
                w.setTitle(WebClient.infoMessages[5]);
                w.startBlock();
                boolean multi = row.modes[0] == 1;
                Vector v;
                int size = (v = row.options).size();

                for (int i = 0; i < size; i++) {
                    Object[] r = (Object[]) v.elementAt(i);
                    Object[] m = new Object[] {
                        r[0], new Boolean(false)
                    };

                    if (multi) {
                        m[1] = new Boolean((row.selection[i] == 1));
                    }
                    w.addChoice(m, multi);
                }
                if (!multi && row.selection[0] >= 0 && row.selection[0] < size) {
                    page.selectedIndex = (short) row.selection[0];
                }
                w.closeBody();
                w.finish();
            } catch (Throwable e) {

            }
            // The stored selection is applied only after the writer has produced page.items.
            if (page.selectedIndex != -1) {
                doc.selectItem(page, page.selectedIndex);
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
     * Icons are cleared after the new colour scheme is applied so they are not reused. Settings are
     * saved before the view refreshes.
     */
    private final void setColorScheme(int scheme) {
        Config.colorScheme = (byte) scheme;
        Config.apply();
        clearIcons();
        saveAllSettings();
        refresh();
    }

    /**
     * Does nothing while the page is busy. The key menu is built on first use and kept in
     * keyMenu.
     */
    private final void showKeyMenu(DocumentPainter current) {
        if (current.isLoading()) {
            return;
        }
        // the numeric key menu is built once and reused
        if (keyMenu == null) {
            if (this.keyMenu != null) {
                this.keyMenu = null;
            }
            this.keyMenu = new Dialog(
                    12, -125,
                    this
            );
            for (int i = 0; i <= 9; i++) {
                String label = new StringBuffer().append(
                        i).append("").toString();

                int id = i + 1001;

                this.keyMenu.insertItem(
                        Bytes.concat3(label, ".",
                                WebClient.browseLabels[i]
                        ), -id, (byte) 0, null
                );
            }

            String starLabel = "*.";

            starLabel = new StringBuffer().append(
                    starLabel).append(
                    WebClient.browseLabels[10]).toString();

            this.keyMenu.insertItem(starLabel, -1011, (byte) 0, null);
            String hashLabel = "#.";
            hashLabel = new StringBuffer().append(
                    hashLabel).append(
                    WebClient.browseLabels[11]).toString();
            this.keyMenu.insertItem(hashLabel, -1012, (byte) 0, null);
        }

        String sample = "1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd";
        // The panel is centered on the width of the sample label in font fontSize, and placed 5
        // px above statusBarBounds[0].
        int x = (contentWidth - Bytes.stringWidth(fontSize, sample)) / 2;
        int y = statusBarBounds[0] - 5;
        current.openPanel(null, keyMenu, x, y);
        refresh();
    }

    private void showLinkOptions(DocumentPainter current, String[] options) {
        try {
            DocumentPainter doc = current;

            if (current == null) {
                doc = getCurrentPage();
            }

            ArrayUtil page = new ArrayUtil();

            buildLinkOptions(page, options, (byte) 0);
            doc.addItem(page);

            refresh();
        } catch (Exception e) {

        }
    }

    /**
     * Writes a link options page into the given page: the file name from linkRef[3], a download link, an
     * optional second download link and an optional back link. mode is set to 4 only when every
     * step succeeded.
     */
    private static void buildLinkOptions(ArrayUtil page, String[] tag, byte linkStateEx) {
        String[] linkRef = new String[6];
        try {
            // tag fills at most six slots. A longer tag throws here, the exception is swallowed,
            // and page stays unwritten with its mode unchanged. A shorter tag leaves the remaining
            // slots null.
            System.arraycopy(tag, 0, linkRef, 0, tag.length);

            PageBuilder w;
            w = PageBuilder.create(page);
            w.setSize(512, 0);

            w.startBlock();
            w.setTitle(WebClient.infoMessages[62]);

            linkRef = LinkInfo.build(
                    linkRef[0], linkRef[1], linkRef[2], linkRef[3], linkRef[4], linkRef[5]
            );
            String uName = linkRef[3];
            page.rows.addElement(linkRef);
            w.addText(" ");
            w.beginBold();
            w.addText(new StringBuffer().append(WebClient.infoMessages[77]).append(": ").toString());
            w.endBold();
            w.addText(uName);
            w.newLine();

            String phoneBrowserText;
            short flags;
            if (!isJavaFile(linkRef[0]) && !isJarMime(linkRef[5])) {
                phoneBrowserText = WebClient.infoMessages[79];
                flags = 5;
            } else {
                phoneBrowserText = WebClient.infoMessages[78];
                flags = 3;
            }
            w.addText(" ");

            if (!isJavaFile(linkRef[0]) && !isJarMime(linkRef[5]) || Bytes.platformType != 0) {
                w.addLink(phoneBrowserText, Bytes.concat5("ext:dwbywap:", "||",
                        linkRef[0], "||", linkRef[1]
                ));

            } else {
                w.addLink(new StringBuffer().append(phoneBrowserText).append(WebClient.infoMessages[90]).toString(),
                        Bytes.concat5("ext:dwbywap:", "||", linkRef[0], "||", linkRef[1])
                );
            }
            w.newLine();

            if (isAccessAllowed()) {
                String ownDownloadText = WebClient.infoMessages[80];
                w.addText("  ");
                if (Bytes.platformType == 0 && (isJavaFile(linkRef[0]) || isJarMime(linkRef[5]))) {
                    flags |= 0x20;
                    w.addLink(new StringBuffer().append(ownDownloadText).append(WebClient.infoMessages[91]).toString(),
                            Bytes.concat5("ext:dwbyucweb:", "||", linkRef[0], "||", linkRef[1])
                    );

                } else {
                    w.addLink(ownDownloadText, Bytes.concat5("ext:dwbyucweb:", "||", linkRef[0], "||", linkRef[1]));
                    flags |= 8;
                }
                w.newLine();
            }
            if (linkStateEx == 0) {

                String backText = WebClient.infoMessages[81];

                w.addText("  ");
                w.addLink(backText, "ext:back");
            }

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

            w.closeBody();
            w.finish();

            page.mode = 4;

        } catch (Exception e) {

        }
    }

    private static boolean isJavaFile(String pathNode) {
        boolean isJava = false;

        String[] exts = new String[]{
            ".jar", ".jad"
        };
        for (int i = 0; !Bytes.isEmpty(pathNode) && i < exts.length; i++) {
            if (pathNode.toLowerCase().indexOf(exts[i]) != -1) {
                isJava = true;
                break;
            }
        }
        return isJava;
    }

    private static boolean isJarMime(String mime) {
        boolean isJar = false;
        if (Bytes.isNotEmpty(mime)) {
            if (mime.toLowerCase().equals("text/vnd.sun.j2me.app-descriptor")
                    || mime.toLowerCase().equals("application/java-archive")) {
                isJar = true;
            }
        }
        return isJar;
    }

    private final void showSaveDialog(DocumentPainter current, String[] fileData) {
        String[] data = fileData;
        try {
            if (data[2] == null && data[3] == null) {
                String pathNode = data[1];
                data = LinkInfo.build(data[0], pathNode, "", "", "", "");
            }
        } catch (Exception e) {

        }

        String[] tokens = data;
        current.tag = tokens;
        byte[] title = Bytes.toBytes(WebClient.fileLabels[23]);
        boolean modified = false;
        String shortName;

        // the proposed name is sanitized; the form notes when it differs
        if (current.tag == null || !(current.tag instanceof String[])) {
            shortName = WebClient.fileLabels[25];
        } else if ((tokens = (String[]) current.tag).length <= 3 || tokens[3] == null || tokens[3].length() <= 0) {
            shortName = WebClient.fileLabels[25];
        } else {

            String rawName = tokens[3];
            String sanitized = sanitizeFileName(rawName);
            shortName = sanitized;
            if (!sanitized.equals(rawName)) {
                modified = true;
            }

        }
        showDownloadForm(current, title, Bytes.toBytes(shortName), "ext:dwsave", modified);
    }

    public static String sanitizeFileName(String pathName) {
        if (Bytes.platformType == 0 && isJavaFile(pathName)) {
            try {
                pathName = pathName.replace('.', '_');
            } catch (Exception e) {

            }
        }
        return pathName;
    }

    /** Opens the file picker for the focused file field of a form. */
    public final void openFilePicker() {
        openFileBrowser(2);
    }

    /**
     * Opens a popup form of type 7 over doc. An attach failure is ignored and the form is still
     * built. The form posts to action with the edited name in "dwfn"; the folder field "dwurl"
     * (subtype -121) shows the save directory and opens the folder picker.
     */
    private void showDownloadForm(DocumentPainter doc, byte[] title, byte[] fileNameBytes, String action, boolean wasModified) {
        DocumentPainter form = new DocumentPainter(this);
        ArrayUtil data;

        data = new ArrayUtil();
        data.popup = true;
        data.setType(7);
        form.addItem(data);
        try {
            doc.setChild(form);
        } catch (Exception e) {

        }
        try {
            data.action = action;

            data.mode = 8;
            PageBuilder w;
            w = PageBuilder.create(data);
            w.setSize(512, 0);
            w.startBlock();
            w.addTextBytes(title);
            w.newLine();
            w.addText(WebClient.fileLabels[24]);
            byte[] nameKey = Bytes.toBytes("dwfn");
            w.addInput(nameKey, fileNameBytes, nameKey, 1, -1, 1024, 0, -1, false);
            w.addText(WebClient.fileLabels[26]);
            int formId = w.beginForm(Bytes.toBytes(action), null, null, (byte) 1, (byte) 0);
            byte[] folderKey = Bytes.toBytes("dwurl");
            w.addHidden(folderKey, formId, folderKey, Bytes.toBytes(
                    "/".equals(SessionInfo.saveDirectory)
                            ? WebClient.fileLabels[27]
                            : SessionInfo.saveDirectory),
                    (byte) 135);
            byte[] downloadTitle = Bytes.toBytes("down");
            w.addSubmit(downloadTitle, title, formId, 4, null, downloadTitle);
            w.setColor(0xff0000);
            w.newLine();
            w.newLine();
            w.addText(Bytes.concat("  ", WebClient.fileLabels[49]));
            w.newLine();
            if (wasModified) {
                w.addText(Bytes.concat(WebClient.fileLabels[35],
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
            w.closeBody();
            w.finish();
        } catch (Exception e) {

        }
        form.setBars(null, dialogRightBar);

        refresh();
    }

    /** Opens the folder picker for the focused folder field of a form (the download form's dwurl). */
    public final void openFolderPicker()
    {
        openFileBrowser(1);
    }

    private final void saveDownload(ArrayUtil item)
    {
        DocumentPainter page = getCurrentPage();
        // The download form (showDownloadForm) carries ext:dwsave as its action.
        String action = page.getSelectedItem().action;

        if("ext:dwsave".equals(action))
        {
            try
            {
                Object obj = getActivePage().tag;
                String fileName;

                openDownloadsPage(1);

                if(downloadsPage != null && obj instanceof String[])
                {
                    // When the item carries a dwfn parameter, that name overrides element 3 of the
                    // action array before the files are saved.
                    if(item != null)
                    {
                        fileName = (String) Bytes.parseForm(item).get("dwfn");
                        obj = withFileName(fileName, obj);

                    }

                    String[] files = (String[])obj;
                    SessionInfo downloads = (SessionInfo) downloadsPage.skin;
                    downloads.saveFiles(files, SessionInfo.saveDirectory);
                }

                releasePage();
                openDownloadsPage(2);
                return;
            }
            catch(Exception e)
            {
                if(e.toString().trim().equals("java.lang.Exception: exist"))
                {
                    showAlert(WebClient.fileLabels[31], null);
                    return;
                }

                String labels[] = {WebClient.fileLabels[29],
                                    WebClient.fileLabels[30],
                                    WebClient.fileLabels[34]};

                getCurrentPage().showMenu(labels, 1, 3);
            }

        }
    }

    private static Object withFileName(String fileName, Object obj) {
        if(fileName != null && fileName.length() > 0)
        {
            String[] parts = (String[]) obj;
            if(parts.length < 3)
                return obj;
            try
            {
                if(parts[3] != fileName)
                    parts[3] = fileName;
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
        this.getCurrentPage().release();

        this.refresh();

        if(this.getActivePage() != null)
        {
            this.getActivePage().tag = null;
            this.getActivePage().data = null;
        }
        Bytes.reset();
    }

    private final void startDownload(ArrayUtil item)
    {
        String dwfn = (String) Bytes.parseForm(item).get("dwfn");
        new SessionInfo(this).saveAs(SessionInfo.saveDirectory, dwfn, getActivePage().data);
    }

    private final void showInputBox()
    {
        TextBox inputbox = new TextBox(WebClient.inputLabels[27], "", 512, TextField.URL);
        inputbox.addCommand(fileUrlOkCommand);
        inputbox.addCommand(dismissCommand);
        inputbox.addCommand(clearCommand);
        inputbox.addCommand(pasteCommand);
        inputbox.addCommand(copyCommand);
        inputbox.setCommandListener(this);
        display.setCurrent(inputbox);
    }


    public final void handleLink(DocumentPainter uiElement, String tag[])
    {
        showLinkOptions(uiElement, tag);
    }

    public final void handleDownloadChoice(DocumentPainter parent, String[] tag, byte type)
    {
        switch(type)
        {

        case 0:
            showSaveDialog(parent, tag);
            return;

        case 1:
            String url = tag[0];
            if(openExternal(url) == 1 && Bytes.isMode == 0)
            {
                exitApp();
                return;
            }
            return;

        // In mode 1, Java files ask through action 49 with the whole array and other files open the
        // save dialog. In any other mode, action 60 asks with the first element only. Unknown types
        // are ignored.
        case 2:
            if(Config.navigationMode == 1)
            {
                if(isJavaFile(tag[0]))
                {
                    dispatchAction((byte)49, (byte)-1, tag);
                    return;
                } else
                {
                    showSaveDialog(parent, tag);
                    return;
                }
            } else
            {
                dispatchAction((byte)60, (byte)-1, tag[0]);
                return;
            }
        }
    }

    private final void shareLink()
    {
        DocumentPainter page = getCurrentPage();
        if(page == null)
            return;
        ArrayUtil item = page.getSelectedItem();
        if(item == null)
            return;
        short index = item.selected;
        if(index == -1 || item.url == null || item.url.startsWith("ext:"))
            return;
        byte type = item.kinds[index];
        byte markType = item.subKinds[index];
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

        if(markType == 6)
        {
            String imageUrl = DocumentPainter.itemString(item, item.selected);
            if(imageUrl != null)
            {
                tagVector.addElement("img_url");
                valueVector.addElement(imageUrl);
            }
        }

        String tags[]   = new String[tagVector.size()];
        String values[] = new String[valueVector.size()];
        tagVector.copyInto(tags);
        valueVector.copyInto(values);
        String postParams[][] = new String[2][];
        postParams[0] = tags;
        postParams[1] = values;
        openUrlIn(null, "u:sf", null, 0, postParams);
    }

    private final void downloadLink()
    {
        DocumentPainter page = getCurrentPage();
        if(page == null)
            return;
        ArrayUtil item = page.getSelectedItem();
        if(item == null)
            return;
        short index = item.selected;
        if(index == -1)
            return;
        byte type = item.kinds[index];
        byte markType = item.subKinds[index];
        if(!Bytes.isLinkKind(type, markType) && !Bytes.isImageKind(type, markType))
            return;
        String url;
        if(Bytes.isLinkKind(type, markType))
        {
            // Strings of four characters or fewer are not treated as URLs, and the current
            // record's first page is used instead.
            if((url = DocumentPainter.itemString(item, index)) == null || url.length() <= 4)
            {
                Object objs[] = DocumentPainter.currentFieldInfo(item);
                url = (String)objs[0];
            }
        } else
        {
            Object fieldInfo[] = DocumentPainter.currentFieldInfo(item);
            if(fieldInfo == null)
                return;
            url = (String)fieldInfo[0];
            ((Byte)fieldInfo[1]).byteValue();
        }
        if(url == null || url.startsWith("ext:"))
            return;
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
        if(url != null)
        {
            String postKeys[] = new String[3];
            postKeys[0] = "command";
            postKeys[1] = "url";
            postKeys[2] = "ref";
            String postValues[] = new String[3];
            postValues[0] = "download";
            postValues[1] = url;
            postValues[2] = referrer != null ? referrer : "";
            String postParams[][] = new String[2][];
            postParams[0] = postKeys;
            postParams[1] = postValues;
            openUrlIn(null, "u:udw", null, 0, postParams);
        }
    }

    private void openDownloadsPage(int mode)
    {
        if(downloadsPage == null)
        {
            downloadsPage = new DocumentPainter(this, (byte)8);
            ArrayUtil item = new ArrayUtil();
            SessionInfo downloads = new SessionInfo(this, downloadsPage);

            ((Skin) downloads).apply(item);
            downloadsPage.setSkin(downloads);
            downloadsPage.addItem(item);
        }
        if(mode == 2)
        {
            if(downloadsPageMode == 0)
            {
                showAlert(WebClient.fileLabels[37], this);
                return;
            }
            mode = 0;
        }
        if(downloadsPageMode != 0)
        {
            downloadsPageMode = (byte)mode;
            if(pages.indexOf(downloadsPage) == -1)
                pages.addElement(downloadsPage);
        }
        if(mode == 0)
            markedIndex = pages.size() - 1;
        refresh();
    }

    private final void openFileBrowser(int mode) {
        DocumentPainter page = new DocumentPainter(
            this,
            (byte) 7
        );
        this.forwardToCurrent(page);

        // Creates the child window and links it
        ArrayUtil item =
            new ArrayUtil();
        FileBrowserScreen fbs =
            new FileBrowserScreen(
                    this,
                    page,
                    mode,
                    0
            );
        fbs.apply(item);
        page.setSkin(fbs);

        this.refresh();
    }

    private final void applyFormValues(ArrayUtil item) {
        try
        {
            Vector rows = item.rows;
            short choice = item.selected;

            getCurrentPage().release();

            ArrayUtil formPage = getCurrentPage().getSelectedItem();
            short selected = formPage.selected;
            short index = formPage.order[selected];

            Row formRow = (Row)formPage.rows.elementAt(index);
            int optionCount = formRow.options.size();
            int rowCount = rows.size();
            boolean multiple = formRow.modes[0] == 1;

            if(multiple)
            {
                // Multiple choice: the checked state of each option
                boolean[] checked = new boolean[optionCount];
                for(int idx = 0; idx < rowCount; idx++)
                {
                    checked[idx] = (Boolean)((Object[])((Row)rows.elementAt(idx)).options.elementAt(0))[1];
                }
                for(int idx = 0; idx < optionCount; idx++)
                {
                    formRow.selection[idx] = (byte)(checked[idx] ? 1 : 0);
                }
            }
            else
            {
                formRow.selection[0] = (byte)choice;
            }

            showHome();
            if(formRow.submitOnChange)
            {
                try
                {
                    Bytes.toText(formRow.name);
                }
                catch(Exception e)
                {
                }
                openUrlIn(null, Bytes.resolveUrl(formPage), formPage, 0, null);
            }
            else if(formPage.kind == 1 && !multiple)
            {
                Object[] record = (Object[])formRow.options.elementAt(choice);
                String targetUrl = null;
                if(record.length == 4)
                {
                    if(record[2] != null)
                        targetUrl = (String)record[2];
                    // Without content, the value of the form element it points to
                    Row targetElement;
                    if(record[3] != null && Bytes.isBlank(targetUrl)
                            && (targetElement = (Row)formPage.rows.elementAt(((FormRef)record[3]).index)) != null
                            && targetElement.data != null)
                    {
                        targetUrl = Bytes.toText((byte[])targetElement.data.elementAt(0));
                    }
                    if(Bytes.isNotBlank(targetUrl))
                        openUrlTo(targetUrl, null, 1);
                }
            }
        }
        catch(Exception e)
        {
        }

        refresh();
    }

    private final void applySettingsForm(ArrayUtil item)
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
                name = Bytes.toText(rowData.name);
            }
            catch(Exception exception)
            {
            }

            if(name == null || name.length() == 0)
                continue;

            if("ext:bs_font".equals(name))
            {
                Config.fontSetting = rowData.selection[0];
            } else
            if("ext:bs_image".equals(name))
            {
                Config.imageSetting = rowData.selection[0];
            } else
            if("ext:bs_network".equals(name))
            {
                Config.network = rowData.selection[0];
            } else
            if("ext:bs_connect".equals(name))
            {
                Config.connect = rowData.selection[0];
            } else
            if("ext:bs_data_size".equals(name))
            {
                Config.dataSize = rowData.selection[0];
            } else
            if("ext:bs_wap_pre".equals(name))
            {
                Config.wapPre = rowData.selection[0];
            } else
            if("ext:bs_pop_news".equals(name))
            {
                Config.popNews = rowData.selection[0];
            } else
            if("ext:bs_smooth_roll".equals(name))
            {
                Config.smoothRoll = rowData.checked;
            } else
            if("ext:tsc".equals(name))
            {
                Config.tsc = rowData.selection[0];
            } else
            if("ext:bs_full_screen".equals(name))
            {
                Config.fullScreen = rowData.checked;
            } else
            if("ext:scroll".equals(name))
            {
                Config.scroll = rowData.selection[0];
            } else
            if("ext:bh_bt".equals(name))
            {
                Config.bt = rowData.selection[0];
            } else
            if("ext:bh_uat".equals(name))
            {
                Config.uat = rowData.selection[0];
            } else
            if("ext:bs_network".equals(name))
            {
                Config.network = rowData.selection[0];
            } else
            if("ext:bh_shl".equals(name))
            {
                Config.shl = (byte) (rowData.checked ? 1 : 0);
            } else
            if("ext:bh_dwap".equals(name))
            {
                Config.dwap = !rowData.checked;
            } else
            if("ext:bh_uz".equals(name))
            {
                Config.uz = rowData.checked;
            } else
            if("ext:us_fol".equals(name))
            {
                Config.fol = (byte) (rowData.checked ? 1 : 0);
            } else
            if("ext:pxy".equals(name))
            {
                Config.pxy = rowData.selection[0];
            } else
            if("ext:bs_down_size".equals(name))
            {
                Config.downSize = rowData.selection[0];
            } else
            if(supportsBacklight() && "ext:bs_backlight".equals(name))
            {
                Config.backlight = rowData.selection[0];
            }
        }

        Config.store();
        saveAllSettings();
        clearIcons();
        saveAllSettings();


    }

    public final void toggleImageSetting() {
        Config.imageSetting = (byte)
            (Config.imageSetting == 0
            ? 3 : 0);
        Config.store();
        String text = Bytes.format(WebClient.infoMessages[99],
            WebClient.settingsLabels[5 + Config.imageSetting],
            WebClient.infoMessages[100]);
        showAlert(text, null);
    }

    private void saveAllSettings() {
        Bytes.flushAll();
        refreshLayout();
        layoutComponents();
        chooseDisplaySizes();
    }

    final void exitApp()
    {
        exiting = true;
        try
        {
            saveSession(true);
        }
        catch(Exception exception)
        {
        }
        finally
        {
            app.notifyDestroyed();
        }
        app = null;
    }

    /**
     * Saves the session unless an exit is already saving it
     */
    public final void onPause()
    {
        if(!exiting)
        {
            saveSession(false);
        }
    }

    private void saveSession(boolean isExit)
    {
        flushSaveData(isExit);

        ByteArrayOutputStream sessionBytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(sessionBytes);

        // Fields are written in a fixed order and the session reader must read them back in
        // exactly this order. A null string is written as its start value ("/" or "").
        try {
                out.writeByte(this.searchEngineIndex);
                out.writeInt (defaultContentLength);
                out.writeLong(Config.timestampA);
                out.writeLong(Config.timestampB);
                out.writeLong(0L);
            out.writeUTF(FileBrowserScreen.lastDirectory == null ? "/" : FileBrowserScreen.lastDirectory);
                out.writeUTF (SessionInfo.saveDirectory == null ? "/" : SessionInfo.saveDirectory);

                // Counts are written as single bytes, so only their low 8 bits reach the stream.
                // The same holds for the history and recent URL counts below.
                out.writeByte(Config.flags.length);
                for(int i = 0; i < Config.flags.length; i++)
                    out.writeBoolean(Config.flags[i]);

                out.writeShort(Config.scalePercent);

                int historySize, savedCount;
                historySize = savedCount =
            visitedPages.size();

                // With less than 512 KiB of storage only the last 5 history entries are saved
                if(savedCount >= 5 &&
            524288 > Config.limitFor(Config.recordNames[3]))
            savedCount = 5;
            out.writeByte(savedCount);
            for(int i = historySize - savedCount; i < historySize; i++)
            {
                Label entry = (Label)visitedPages.elementAt(i);
                out.writeByte(entry.type);
                out.writeUTF (entry.title);
                out.writeUTF (entry.url);
            }

                out.writeByte(recentUrls.size());
                for(int i = 0; i < recentUrls.size(); i++)
                    out.writeUTF((String)recentUrls.elementAt(i));

                Controller.writeTo(out);

            writeRefreshTimes(this.cacheEntries, out);

            out.writeUTF(Game.serverUrl == null ? "" : Game.serverUrl);
            out.writeUTF(Game.identifier == null ? "" : Game.identifier);
            out.writeBoolean(Game.pageHasImages);
            out.writeLong(Game.idleTime);
            // The open tabs are kept by Exit only: a pause or a stop from outside keeps none.
            Controller.writeTabs(out, isExit ? pages : null, downloadsPage);
            // The favourites (Favorites): byte n + n x (UTF title, UTF url).
            out.writeByte(Favorites.activeItems.size());
            for (int i = 0; i < Favorites.activeItems.size(); i++) {
                out.writeUTF(Favorites.findItem(i).title);
                out.writeUTF(Favorites.findItem(i).url);
            }
            Config.storeSession(
                sessionBytes.toByteArray(),
                isExit
            );
        }
        catch(Exception e) {}
        finally
        {
            // Release the streams
            try
            {
                out.close();
            }
            catch(Exception e)
            {
            }
            try
            {
                sessionBytes.close();
            }
            catch(Exception e)
            {
            }
        }
        saveUrlLists(isExit);
    }

    public final void flushSaveData(boolean isExit)
    {
        if(downloadsPage != null)
            SessionInfo.flush(
                ((SessionInfo)downloadsPage.skin).store,
                isExit
            );
    }

    private static void openHelpPage(ArrayUtil item)
    {
        try {
            item.setUrl("ext:startpage");
        item.kind = 2;
        PageBuilder panel = PageBuilder.create(
            item
        );
        panel.setSize(512, 3);

        panel.openBody();
        panel.beginCenter();
        panel.heading(
            WebClient.infoMessages[10]
        );
        panel.endCenter();
        panel.rule();
        panel.addLink(WebClient.linkLabels[12], "ext:lp:lp_help");
        panel.closeBody();
        panel.finish();
        } catch(Exception e)
        {
        }
    }

    public final void openMessagePage(ArrayUtil item, String[] lines, int kind)
    {
        try
        {
            item.setType(7);
            item.setUrl("ext:msg");
            item.kind = 0;
            item.mask = 1023;
        String[] labels = WebClient.infoMessages;
        PageBuilder panel =
            PageBuilder.create(item, true, 1);
        panel.setSize(512, 0);
        panel.openBody();
        int fg = themeColors[116];
        int bg = themeColors[117];
        panel.setForeground(fg);
        panel.setBackground(bg);
            switch (kind) {
                case 0:
                case 2:
                    panel.setTitle(labels[29]);
                    break;

                case 3:
                    panel.setTitle(WebClient.fileLabels[32]);
                    break;

                case 1:
                panel.setTitle(labels[70]);
            }
            int n = 0;
            final int count = lines.length;
            while (n < count) {
                panel.addText(lines[n]);
                panel.newLine();
                n++;
            }
            panel.endBlock();
            panel.closeBody();
            panel.finish();
        }
        catch(Exception exception)
        {
        }
    }

    private final void showScaleBox()
    {
        String defval = String.valueOf(Config.scalePercent);
        TextBox inputbox = new TextBox(WebClient.infoMessages[92], defval, 100, TextField.NUMERIC);
        inputbox.addCommand(scaleOkCommand);
        inputbox.addCommand(dismissCommand);
        inputbox.setCommandListener(this);
        display.setCurrent(inputbox);
    }

    private final void setScaleFromInput(String sizeStr)
    {
        try
        {
            int size = Bytes.parseSize(sizeStr);
            if((size < 30) || (size > 999))
            {
                showAlert(WebClient.infoMessages[93], null);
                return;
            }
            Config.scalePercent = (short)size;
            ArrayUtil item = getCurrentPage().getSelectedItem();
            String template = "t:arf";
            String argument = size + ";";
            String url = Bytes.format(template, argument, item.url);
            item.setUrl(url);
            loadLink(item);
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
            DocumentPainter page = getCurrentPage();
            ArrayUtil item = new ArrayUtil();

            item.setUrl("ext:sms");
            item.kind = 4;

            String[] labels = WebClient.infoMessages;
            PageBuilder panel = PageBuilder.create(item);

            panel.setSize(512, 0);
            panel.openBody();
            panel.setTitle(labels[28]);

            int formId = panel.beginForm(Bytes.toBytes("ext:sms"), null, null, (byte)1, (byte)0);
            if (Bytes.isNotBlank(null)) {
                panel.addText(null);
                panel.closeText();
                panel.newLine();
            }

            // Number field
            panel.addText(labels[23]);
            panel.newLine();

            byte[] numberKey = Bytes.toBytes("ext:num");
            byte[] numberValue  = Bytes.toBytes(phone);

            panel.addInput(
                numberKey,
                numberValue,
                numberKey,
                1,
                0,
                1024,
                0,
                formId,
                false
            );
            // Message text
            panel.addText(labels[24]);
            panel.newLine();

            byte[] textKey = Bytes.toBytes("txt");
            byte[] textValue  = Bytes.toBytes(body);
            panel.addInput(
                textKey,
                textValue,
                textKey,
                4,
                0,
                1024,
                18,
                formId,
                false
            );

            // Send button
            byte[] sendKey = Bytes.toBytes("send");
            byte[] sendLabel = Bytes.toBytes(labels[25]);
            panel.addSubmit(
            sendKey,
            sendLabel,
            formId,
            4,
            null,
            sendKey
            );
            panel.newLine();

            panel.addText(WebClient.infoMessages[29]);
            panel.newLine();
            panel.addText(WebClient.infoMessages[103]);
            panel.closeBody();
            panel.finish();

            page.addItem(item);
            page.setBars(defaultLeftBar, null);
            refresh();
        }
        catch(Exception exception)
        {
        }
    }

    private final void openPageFromData(ArrayUtil item, String resourceName)
    {
        try
        {
        byte[] data = Bytes.readResource(resourceName, this);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        PacketReader reader = new PacketReader(bais);
        PacketCodec protocol = new PacketCodec(
            this,
            getActivePage(),
            item,
            dis,
            reader
        );
        protocol.start(null, null);
        protocol.parse();
        protocol.finish();
        item.kind = 0;
        }
        catch(Exception exception)
        {
        }
    }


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
        if((item != null && item.kind > 1) || Bytes.isBlank(url) || url.startsWith("t:")
                || url.startsWith("ext:")
                || url.startsWith("http://command/command="))
            return;

        String title = null;
        try
        {
            title = item.getTitle();
        }
        catch(Exception e)
        {
        }
        Label entry = new Label();
        entry.title = Bytes.isBlank(title) ? url : title;
        entry.type = item == null ? 0 : item.kind;
        entry.url = url;
        for(int i = visitedPages.size() - 1; i >= 0; i--)
        {
            Label old = (Label)visitedPages.elementAt(i);
            if((old != null) && (old.url != null) && old.url.equals(entry.url))
                visitedPages.removeElementAt(i);
        }

        if(visitedPages.size() < maxHistory)
        {
            visitedPages.addElement(entry);
            return;
        }

        visitedPages.removeElementAt(0);
        visitedPages.addElement(entry);
    }

    public final void readSession() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            byte[] data = Config.readSettings();
            if (data != null) {
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                this.searchEngineIndex = dis.readByte();
                defaultContentLength = dis.readInt();
                Config.timestampA = dis.readLong();
                Config.timestampB = dis.readLong();
                dis.readLong();
                FileBrowserScreen.lastDirectory = dis.readUTF();
                SessionInfo.saveDirectory = dis.readUTF();
                int count = dis.readByte();
                int i = 0;
                while (i < count) {
                    Config.flags[i] = dis.readBoolean();
                    i += 1;
                }
                // out-of-range values fall back to 30
                short scale = dis.readShort();
                Config.scalePercent = scale >= 30 && scale <= 999 ? scale : (short)30;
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
                recentUrls.removeAllElements();
                count = dis.readByte();
                i = 0;
                while (i < count) {
                    recentUrls.addElement(dis.readUTF());
                    i += 1;
                }
                Controller.readState(dis, 0, 1);
                // Appends to storedRefreshTimes, which must not be null here; loadSession applies it
                // and then nulls it.
                readRefreshTimes(dis);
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
     * Layout is a byte count and UTF strings for clipboardTexts, then the same for recentQueries, as
     * loadUrlLists reads them. Because counts are read back as signed bytes, each list round-trips
     * only up to 127 entries.
     */
    private static void saveUrlLists(boolean force) {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            int count = clipboardTexts.size();
            dos.writeByte(count);
            int i = 0;
            while (i < count) {
                dos.writeUTF((String)clipboardTexts.elementAt(i));
                i += 1;
            }
            count = recentQueries.size();
            dos.writeByte(count);
            i = 0;
            while (i < count) {
                dos.writeUTF((String)recentQueries.elementAt(i));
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
                clipboardTexts.removeAllElements();
                int count = dis.readByte();
                int i = 0;
                while (i < count) {
                    clipboardTexts.addElement(dis.readUTF());
                    i += 1;
                }
                // recentQueries is cleared only after its count is read, so a stream ending right
                // after the first list leaves it untouched.
                count = dis.readByte();
                recentQueries.removeAllElements();
                i = 0;
                while (i < count) {
                    recentQueries.addElement(dis.readUTF());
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

    private void showAlert(String message, Displayable nextScreen) {
        if (nextScreen == null) {
            nextScreen = this.display.getCurrent();
        }
        Bytes.showAlert(this.display, message, nextScreen);
    }

    public final void showMessage(String message) {
        showAlert(message, null);
    }

    public final void showNotAvailable() {
        showAlert(WebClient.infoMessages[48], null);
    }

    public final void showActionFailed() {
        showAlert(WebClient.infoMessages[50], null);
    }

    private void shareCurrentPage() {
        openSmsUrl(getCurrentPage().getSelectedItem().url);
    }

    public final void openSmsUrl(String url) {
        StringBuffer buf = new StringBuffer("ext:sms/");
        buf.append(Bytes.isEmpty(url) ? "http://wap.browser.example" : url).append(" ").append("(Demo Browser)");
        handleExtCommand(buf.toString(), null, null, null);
    }

    /**
     * True when memory was not short, or when releaseMemory managed to free enough.
     */
    public final boolean ensureMemory(int required) {
        boolean result = true;
        if (isMemoryShort(required)) {
            result = releaseMemory(required);
        }
        return result;
    }

    public static boolean isMemoryShort(int required) {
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
        // memoryMark minus free equals the bytes in use, so more than 4 MiB in use counts as
        // short whatever is required. For example, a mark of 6 MiB with 4.5 MiB used gives free
        // 1.5 MiB and reports short.
        if (memoryMark - free > 4194304L) {
            return true;
        }
        return free < ((long)required);
    }

    // keeps the highest total memory seen and returns the free memory measured against it
    public static final long updateMemoryMark() {
        long total = Bytes.totalMemory();
        long free = Bytes.freeMemory();
        memoryMark = memoryMark > total ? memoryMark : total;
        // For example, mark 3,000,000, total 2,000,000
        // and free 500,000 give 3,000,000 - 1,500,000 = 1,500,000.
        return memoryMark - (total - free);
    }

    private boolean releaseMemory(int required) {
        boolean result = false;
        long currentTime = System.currentTimeMillis();
        if (releaseFailed && currentTime - releaseFailedAt < 8000) {
            return false;
        }
        releaseFailed = false;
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
                    trimImageCache(2, null);
                    Controller.releaseCaches();
                    Bytes.collectGarbage();
                    break;
                case 1:
                    int timeout = i;
                    int level = required;
                    boolean released = false;
                    int size = this.pages.size();
                    int[][] pageInfo = new int[2][size];
                    for (int j = 0; j < size; j += 1) {
                        DocumentPainter page = (DocumentPainter)this.pages.elementAt(j);
                        pageInfo[0][j] = j;
                        pageInfo[1][j] = page.items.size();
                    }
                    int[] sorted = Bytes.sortColumns(pageInfo)[0];
                    for (int j = 0; j < sorted.length; j += 1) {
                        DocumentPainter page = (DocumentPainter)this.pages.elementAt(sorted[j]);
                        // The downloads page is never released. The loop stops at the first page
                        // whose dispatchEvent reports a release, taking pages in the order
                        // sortColumns gives for their item counts.
                        if (page != null && !page.equals(this.downloadsPage) && (released = page.dispatchEvent(level, timeout))) {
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
            if (result || (result = !isMemoryShort(required))) {
                return result;
            }
            i += 1;
        }
        releaseFailed = true;
        releaseFailedAt = System.currentTimeMillis();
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

    public final char[] animateDots() {
        dotFrame = (byte)((dotFrame + 1) % this.dotChars.length);
        int i = 0;
        while (i < this.dotChars.length) {
            if (i > dotFrame) {
                this.dotChars[i] = ' ';
            } else {
                this.dotChars[i] = '.';
            }
            i += 1;
        }
        return this.dotChars;
    }

    public static final boolean isLowOnMemory(int threshold) {
        if (threshold == -1) {
            threshold = 2048;
        }
        return updateMemoryMark() <= threshold;
    }

    public static boolean supportsPointer() {
        return Bytes.hasFlag(displayFlags, 1);
    }

    public static boolean supportsScripts() {
        return Bytes.hasFlag(displayFlags, 2);
    }

    /** More than two alpha levels. */
    public static boolean supportsAlpha() {
        return !Bytes.hasFlag(displayFlags, 4);
    }

    public static boolean supportsBacklight() {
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
        boolean numericInput = false;
        if (this.rotated) {
            if (this.getCurrentPage().getView() != null && this.getCurrentPage().getView().state == 1) {
                numericInput = true;
            } else if (this.getCurrentPage().contextPanel != null && this.getCurrentPage().contextPanel.state == 1) {
                numericInput = true;
            }
            if (numericInput) {
                allow = !((keyCode >= 48 && keyCode <= 57) || keyCode == 35 || keyCode == 42);
            } else {
                allow = true;
            }
        }
        if (allow) {
            if (this.keyboardLayout == 5) {
                switch (keyCode) {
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
                        switch (keyCode) {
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
                switch (keyCode) {
                    case 1:
                        return 5;
                    case 2:
                        return 1;
                    case 5:
                        return 6;
                    case 6:
                        return 2;
                    default:
                        switch (keyCode) {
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
        if (popupLines != null) {
            popupLines = null;
        }
        Font font = Bytes.getFont(this.smallFontSize);
        popupBounds[1] = 0;
        popupBounds[2] = font.stringWidth(text) + 4;
        int maxWidth = screenWidth - 30;
        if (popupBounds[2] > maxWidth) {
            popupBounds[2] = maxWidth;
        }
        popupLines = Bytes.wrapText(text, popupBounds[2] - 4, font);
        popupBounds[0] = (screenWidth - popupBounds[2]) - 15;
        if (popupBounds[0] < 15) {
            popupBounds[0] = 15;
        }
        popupBounds[3] = font.getHeight() * popupLines.length + 4;
        // popupTop starts at minus half the box height; collapsePopup resets it the same way.
        this.popupTop = -(popupBounds[3] / 2);
        cancelPopupTimer();
        if (popupState != 0) {
            popupState = (byte)0;
            this.refresh();
        }
        popupState = popupOpening;
        if (timer == null) {
            timer = new Timer();
        }
        refresh();
    }

    public final void collapsePopup() {
        popupState = popupHiding;
        this.popupTop = -(popupBounds[3] / 2);
        refresh();
    }

    private static void cancelPopupTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Order matters. Stored pending values are applied to the freshly loaded cache first. Then the
     * "default_us" entry is created if missing. Then a set serverUrl rewrites the cache, while an
     * empty one is taken from the cache. Any error abandons the remaining steps silently.
     */
    public final void loadSession(boolean keepHistory) {
        try {
            loadCache(keepHistory);
            if (this.cacheEntries != null && this.storedRefreshTimes != null) {
                int count = this.storedRefreshTimes.size();
                int i = 0;
                while (i < count) {
                    Object[] pair = (Object[]) this.storedRefreshTimes.elementAt(i);
                    String key = (String) pair[0];
                    Long value = (Long)pair[1];
                    if (this.cacheEntries.containsKey(key)) {
                        Label item = (Label)this.cacheEntries.get(key);
                        item.attributes[1] = value;
                    }
                    i += 1;
                }
                this.storedRefreshTimes.removeAllElements();
                this.storedRefreshTimes = null;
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
                defaultHost = serverUrl = gateway;
            }
            if (this.cacheEntries != null && !this.cacheEntries.containsKey("default_us")) {
                Label item = new Label();
                item.name = "null";
                item.value = "null";
                item.lifetime = 86400;
                item.type = 0;
                item.attributes = new Object[]{defaultHost, new Long(0)};
                this.cacheEntries.put("default_us", item);
            }
            if (this.cacheEntries != null && this.cacheEntries.containsKey("default_us")) {
                if (Bytes.isNotEmpty(serverUrl)) {
                    this.updateDefaultUrl(serverUrl);
                } else {
                    Label item = (Label)this.cacheEntries.get("default_us");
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
     * Writes an int count followed by name and Long pairs, the layout readRefreshTimes reads
     * back. Each entry must hold a Long at attributes[1], since only IOException is caught.
     */
    private static void writeRefreshTimes(Hashtable table, DataOutputStream output) {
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

    private void readRefreshTimes(DataInputStream input) {
        try {
            int count = input.readInt();
            if (count > 0) {
                int i = 0;
                while (i < count) {
                    String name = input.readUTF();
                    long value = input.readLong();
                    this.storedRefreshTimes.addElement(new Object[]{name, new Long(value)});
                    i += 1;
                }
            }
        } catch (IOException ex) {
        }
    }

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

   public final byte[] buildRequest() {
      try {
         ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
         DataOutputStream headerOut;
         (headerOut = new DataOutputStream(headerBytes)).writeByte(91);
         headerOut.writeBoolean(false);
         headerOut.writeBoolean(true);
         headerOut.writeByte(198);
         headerOut.write(new byte[12]);
         byte[] header = headerBytes.toByteArray();
         headerBytes.close();
         headerOut.close();
         ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
         DataOutputStream bodyOut = new DataOutputStream(bodyBytes);
         Label request = null;

         try {
            Label root = new Label();
            Label deviceInfo = buildDeviceInfo((byte)1);
            Label networkInfo = buildNetworkInfo((byte)1);
            Label limit = newElement(5, (byte)1, (byte)1, new Integer(Config.defaultLimit));
            Label locationInfo = buildLocationInfo(7);
            Label flag = newElement(9, (byte)1, (byte)1, new Integer(1));
            Label appVersionField = null;
            Label appBuildField = null;
            Label hidden = null;
            if(Bytes.isNotEmpty(appVersion)) {
               appVersionField = newElement(3, (byte)1, (byte)12, appVersion);
            }

            if(this.hiddenEntries != null && this.hiddenEntries.size() > 0) {
               hidden = buildItemList(4, this.hiddenEntries);
               this.hiddenEntries.removeAllElements();
            }

            if(Bytes.isNotEmpty(appBuild)) {
               appBuildField = newElement(10, (byte)1, (byte)12, appBuild);
            }

            Vector extras;
            (extras = new Vector(1)).addElement(new Object[]{"net_type", String.valueOf(DeviceInfo.netType)});
            Label extraInfo = buildItemList(6, extras);
            extras.removeAllElements();
            root.valueType = 14;
            // Slots are written by position, so their order is part of the message.
            // appVersionField, hidden and appBuildField stay null when there is nothing to send.
            // locationInfo is null when no media URL is set.
            root.value = new Object[]{deviceInfo, networkInfo, appVersionField, hidden, limit, extraInfo, locationInfo, flag, appBuildField};
            request = root;
            PacketCodec.write(bodyOut, request);
         } catch (IOException e) {
            ;
         } finally {
            Bytes.free(request);
         }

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
      Label languageField = newElement(2, (byte)2, (byte)12, language);
      Label versionField = newElement(3, (byte)2, (byte)12, version);
      Label field4 = newElement(4, (byte)2, (byte)12, "400");
      Label field5 = newElement(5, (byte)2, (byte)12, "91");
      Label field6 = newElement(6, (byte)2, (byte)12, "09122816");
      Label urlField = newElement(7, (byte)2, (byte)12, mainChannel);
      return newElement(1, kind, (byte)14, new Object[]{imsiField, languageField, versionField, field4, field5, field6, urlField});
   }

   private static Label buildNetworkInfo(byte kind) {
      int setting = -1;

      try {
         setting = Config.parseValue(Config.numberSettings[2]);
      } catch (Exception e) {
         ;
      }

      Label platformField = newElement(1, (byte)1, (byte)12, platform);
      Label profileField = newElement(2, (byte)1, (byte)12, profile);
      Label widthField = newElement(3, (byte)1, (byte)1, new Integer(screenWidth));
      Label heightField = newElement(4, (byte)1, (byte)1, new Integer(screenHeight));
      Label emptyField = newElement(5, (byte)1, (byte)12, null);
      Label placeholderField = newElement(6, (byte)1, (byte)12, Bytes.placeholder);
      Label settingField = newElement(7, (byte)1, (byte)12, String.valueOf(setting));
      return newElement(2, kind, (byte)14, new Object[]{platformField, profileField, widthField, heightField, emptyField, placeholderField, settingField});
   }

   private static Label buildLocationInfo(int tag) {
      Label result = null;
      if(Bytes.isNotEmpty(Bytes.mediaUrl)) {
         Label typeField = null;
         Label widthField = null;
         Label heightField = null;
         Label urlField = newElement(1, (byte)2, (byte)12, Bytes.mediaUrl);
         if(Bytes.isNotEmpty(Bytes.mediaType)) {
            typeField = newElement(2, (byte)2, (byte)12, Bytes.mediaType);
         }

         if(Bytes.isNotEmpty(Bytes.mediaWidth)) {
            try {
               int parsed;
               if((parsed = Integer.parseInt(Bytes.mediaWidth, 16)) < 0) {
                  parsed = 0;
               }

               widthField = newElement(3, (byte)2, (byte)1, new Integer(parsed));
            } catch (Exception e) {
               ;
            }
         }

         if(Bytes.isNotEmpty(Bytes.mediaHeight)) {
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

   private static Label buildItemList(int tag, Vector items) {
      Label tail = null;
      Label head = null;
      int size = items.size();

      for(int index = 0; index < size; ++index) {
         Label item = new Label();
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
      root.valueType = 14;
      root.value = new Object[]{entry, field2, field3, field4, field5, field6, field7, extra};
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
      root.valueType = 14;
      root.value = new Object[]{entry};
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
      this.sendPacket(page, packet, null, 1);
   }

   public final void sendPacket(ArrayUtil page, Label packet, PacketListener listener, int mode) {
      if(page != null && packet != null) {
         if(mode != 0) {
            page.mode = 2;
         }

         page.status = 20005;
         Label payload = PacketCodec.child(packet, 0);
         Label response = PacketCodec.child(packet, 1);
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

            codec.start(response, null);
            codec.parse();
            codec.finish();
         } catch (IOException e) {
            ;
         }

      }
   }

   public static Label buildUploadRequest(String name, byte type, byte[] data) {
      Label deviceInfo = buildDeviceInfo((byte)2);
      Label networkInfo = buildNetworkInfo((byte)2);
      Label nameField = newElement(1, (byte)2, (byte)12, name);
      Label countField = newElement(2, (byte)2, (byte)1, new Integer(1));
      Label dataField = newElement(3, (byte)2, (byte)13, data);
      Label upload = newElement(3, (byte)2, (byte)14, new Object[]{nameField, countField, dataField});
      Label root;
      (root = new Label()).valueType = 14;
      root.value = new Object[]{deviceInfo, networkInfo, upload};
      return root;
   }

   public static Label buildSignedPacket(byte[] data) {
      Label imsiField = newElement(1, (byte)2, (byte)12, deviceImei);
      Label timeField = newElement(2, (byte)2, (byte)12, String.valueOf(System.currentTimeMillis()));
      Label field3 = newElement(3, (byte)2, (byte)1, new Integer(0));
      Label field4 = newElement(4, (byte)2, (byte)1, new Integer(1));
      Label dataField = newElement(5, (byte)2, (byte)13, data);
      Label root;
      (root = new Label()).valueType = 14;
      root.value = new Object[]{imsiField, timeField, field3, field4, dataField};
      return root;
   }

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

   private static Label buildHashtableList(int tag, Hashtable counters) {
      if(counters != null && !counters.isEmpty()) {
         if(counters != null && !counters.isEmpty()) {
            Enumeration keys = counters.keys();
            Label head;
            Label tail = head = null;

            while(keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
               int[] counts = (int[])counters.get(key);
               Label group;
               if((group = buildGroup(tag, (byte)3, new Object[]{key, new Integer(counts[0]), null, null})) != null) {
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

   public static Label buildFullRequest(Hashtable firstCounters, Hashtable secondCounters, Vector items) {
      Label deviceInfo = buildDeviceInfo((byte)2);
      Label networkInfo = buildNetworkInfo((byte)2);
      Label locationInfo = buildLocationInfo(3);
      Label appBuildField = null;
      if(Bytes.isNotEmpty(appBuild)) {
         appBuildField = newElement(4, (byte)1, (byte)12, appBuild);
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
      root.value = new Object[]{deviceInfo, networkInfo, locationInfo, appBuildField, firstList, secondList, itemList};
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

   public static void cinitclone() {
      clientType = 9;
      darkTheme = false;
      pageBackground = 16514047;
      updateCheckStarted = false;
      activePage = null;
      visitedPages = new Vector(8);
      clipboardTexts = new Vector(10);
      recentQueries = new Vector(10);
      recentUrls = new Vector(6);
      currentUrl = "";
      currentTitle = "";
      lastDragTime = 0L;
      mainChannel = null;
      channelEnabled = false;
      memoryMark = 0L;
      releaseFailedAt = 0L;
      releaseFailed = false;
      lastPaintTime = 0L;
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
      lightLevels = values;
      telCount = 0;
      smsCount = 0;
      dotFrame = 0;
      popupReady = 2;
      popupOpening = 4;
      popupHiding = 8;
      popupState = 0;
      timer = null;
      popupBounds = new int[4];
      popupLines = null;
      appVersion = "";
      appBuild = "";
      rootLabel = null;
      defaultHost = "stats.example/query.php";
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
      headerBounds = values;
      (values = new int[2])[0] = 0;
      values[1] = 0;
      tabStrip = values;
      (values = new int[2])[0] = 0;
      values[1] = 0;
      statusBarBounds = values;
      scrollPanelBodyTop = 0;
      footerHeight = 0;
      scrollPanelTop = 0;
      scrollPanelWidth = 0;
      scrollPanelHeight = 0;
      deviceModel = "";
      deviceImei = "";
      countryCode = "";
      clientId = "";
      appName = "";
      language = "java";
      platformType = -1;
      // The model is copied from DeviceInfo.platformAndModel, so that class must be initialized
      // first.
      profile = DeviceInfo.platformAndModel[1];
      displayFlags = 0;
      defaultContentLength = 0;
      quickAccessUrl = "";
      dataVersionQuery = "?dataver=pb";
      resourceUrl = "";
      identifier = "";
      category = "";
      address = "";
      pageHasImages = false;
      accessType = 0;
      version = "7.0.0.41";
      maxHistory = 20;
      startPageCommand = "startpage";
      startSearchCommand = "startpage_search";
      nullCommand = "null";
      startPageCommand = "http://command/command=" + startPageCommand;
      startSearchCommand = "http://command/command=" + startSearchCommand;
      nullCommand = "http://command/command=" + nullCommand;
      canvasWidth = 0;
      scrollbarThickness = 9;
      scrollMargin = 9;
      viewWidth = 0;
      menuY = 0;
      topMargin = 0;
      menuWidth = 0;
      maxMenuHeight = 0;
      leftBarWidth = 0;
      rightBarWidth = 0;
      scrollPanelBodyHeight = 0;
      edgeBounds = new int[2];
      softKeyLabels = false;
      autoScroll = false;
      dirtyFlag = false;
      now = 0;
   }

   public static void clears() {
      clientType = 0;
      darkTheme = false;
      pageBackground = 0;
      updateCheckStarted = false;
      activePage = null;
      visitedPages = null;
      clipboardTexts = null;
      recentQueries = null;
      recentUrls = null;
      currentUrl = null;
      currentTitle = null;
      lastDragTime = 0L;
      mainChannel = null;
      channelEnabled = false;
      memoryMark = 0L;
      releaseFailedAt = 0L;
      releaseFailed = false;
      imageCache = null;
      lastPaintTime = 0L;
      fullScreen = false;
      lightLevels = null;
      telCount = 0;
      smsCount = 0;
      dotFrame = 0;
      popupReady = 0;
      popupOpening = 0;
      popupHiding = 0;
      popupState = 0;
      timer = null;
      popupBounds = null;
      popupLines = null;
      appVersion = null;
      appBuild = null;
      rootLabel = null;
      defaultHost = null;
      serverUrl = null;
      idleTime = 0L;
      screenWidth = 0;
      screenHeight = 0;
      contentWidth = 0;
      contentHeight = 0;
      margin = 0;
      tabBarHeight = 0;
      headerBounds = null;
      tabStrip = null;
      statusBarBounds = null;
      scrollPanelBodyTop = 0;
      footerHeight = 0;
      scrollPanelTop = 0;
      scrollPanelWidth = 0;
      scrollPanelHeight = 0;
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
      dataVersionQuery = null;
      resourceUrl = null;
      identifier = null;
      category = null;
      address = null;
      pageHasImages = false;
      accessType = 0;
      version = null;
      maxHistory = 0;
      startPageCommand = null;
      startSearchCommand = null;
      nullCommand = null;
      canvasWidth = 0;
      scrollbarThickness = 0;
      scrollMargin = 0;
      viewWidth = 0;
      menuY = 0;
      topMargin = 0;
      menuWidth = 0;
      maxMenuHeight = 0;
      leftBarWidth = 0;
      rightBarWidth = 0;
      scrollPanelBodyHeight = 0;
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
      if (this.startEntries == null || this.startEntries.isEmpty()) {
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
         b.openBody();
         for (int i = 0; i < items.length; i++) {
            if (style == 3) {
               b.addLink(items[i], "");
            } else {
               b.addText(items[i]);
            }
            b.newLine();
         }
         b.closeBody();
         b.finish();
      } catch (Exception e) {
      }
   }

   /** Sends the form of the page item (method 0 GET, 1 POST) in page, or in the active page for null. */
   public final void submitForm(DocumentPainter page, ArrayUtil form, byte method) {
      this.openUrlIn(page, null, form, method, null);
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
      this.showActionFailed();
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
         this.showSearchForm();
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
      return supportsPointer() && Config.tscMode == 1;
   }

   /** A memory pass goes on while the required bytes are not free. */
   public static boolean shouldContinue(int required) {
      return !isMemoryShort(required);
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
