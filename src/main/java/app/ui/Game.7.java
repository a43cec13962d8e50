package app.ui;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

import lib.Display;

public final class Game extends Slot8 implements CommandListener {
    public WebClient webClient = null;
    public Display display = null;
    public byte pageState = -1;

    public int counter = 0;
    public int cursorIndex = 0;

    public static byte clientType;
    public int layoutMode;
    public static boolean busy;

    public int[] colors = null;

    public static int counter2;

    public String homeUrl = WebClient.configLabels[1];

    public MenuPanel leftMenu = null;

    private MenuPanel bookmarkMenu = null;

    public byte[] buffer = null;

    public byte choiceIndex = -1;

    private static boolean checkPending;

    public static Vector history;
    private static Vector bookmarks;
    private static Vector bookmarkUrls;
    private static Vector bookmarks2;

    public static String currentTitle;

    private String pendingUrl2 = "";

    public static String currentUrl;

    public static long lastCheckTime;

    private static boolean initialized;

    public Hashtable cacheEntries = null;

    public Image[] icons = new Image[3];
    private boolean dirty = false;

    Handler backCmd = new Handler(WebClient.menuLabels[5], (short) -1);

    Handler aboutItem = new Handler(WebClient.menuLabels[1], (short) -1);

    Handler backItem;

    Handler exitCommand;

    private Command mapRu;

    private Command okCommand2;

    private Command addCommand;

    private Command backCommand2;

    private Command backCommand3;

    public static int[] backlightLevels;

    private int changeCount;

    private char[] charBuffer;

    private int caretPos;

    public static int contentRight;

    public static int[] fontSizes;

    public static int formatVersion;

    public static String statusText;

    public static String statusDetail;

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

                    Slot7 w;
                    w = Slot7.create(packet);
                    // The history page gets only its title and an empty styled block here. A
                    // writer error is ignored so the page is still returned.
                    w.begin(512, 0);
                    w.startBlock();
                    w.setStyle(1);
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
            new MessageSender(1, this).start();
        } catch (Exception e) {
            return;
        } finally {
            changeState((byte) 12);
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
        if (!checkPending
                && (System.currentTimeMillis() - Config.lastUpdateCheck)
                        > Config.updateCheckInterval
                && Config.updateCheckInterval != 0L) {
            // The timestamp is written before the request is opened, so a failed request does not
            // retry until the next interval has passed. The default interval is 86400000 ms, which
            // is 24 hours.
            Config.lastUpdateCheck = System.currentTimeMillis();
            checkPending = true;
            doSilent = true;

            openUrlTo("t:acp:", null, 0);
        }
        return doSilent;
    }

    private final void showHomeScreen() {
        webClient.screen = new ProgressScreen(webClient, 1);

        display.setCurrent(webClient.screen);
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
        choiceIndex = 0;
        formatVersion = 0;
        Config.lastUpdateCheck = 0L;
        Config.updateCheckInterval = 86400000L;

        FileBrowserScreen.lastDirectory = "/";

        SessionInfo.saveDirectory = "/";

        history.removeAllElements();
        bookmarks2.removeAllElements();
        bookmarks.removeAllElements();
        bookmarkUrls.removeAllElements();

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
        doc.setContent(s);
        forwardToCurrent(doc);

        ArrayUtil x = s;

        try {
            x.mode = 4;
            String[] labels = WebClient.settingsLabels;

            Slot7 w;
            w = Slot7.create(x);
            w.begin(512, 0);

            // colors needs at least 77 entries.
            int headerColor = colors[76];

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
                choices.addElement(Slot7.option(labels[n + 1],
                        String.valueOf(n), Config.fontSize == n
                ));

                n++;
            }
            byte[] bkey = "ext:bs_font".getBytes("UTF-8");
            w.addSelect(bkey, bkey,
                    false, false, -1, Config.fontSize,
                    choices, contentRight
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
                dataSizeChoices.addElement(Slot7.option(
                        sizeStrings[n],
                        String.valueOf(n), Config.dataSize == n
                ));

                n++;
            }
            byte[] dsize = "ext:bs_data_size".getBytes("UTF-8");
            w.addSelect(dsize, dsize,
                    false, false, -1, Config.dataSize,
                    dataSizeChoices, contentRight
            );

            w.addText(labels[4]);
            Vector imgChoices = new Vector(5);
            n = 0;
            while (n < 5) {
                imgChoices.addElement(Slot7.option(
                        labels[n + 5],
                        String.valueOf(n), Config.imageMode == n
                ));

                n++;
            }
            byte[] img = "ext:bs_image".getBytes("UTF-8");
            w.addSelect(img, img,
                    false, false, -1, Config.imageMode,
                    imgChoices, contentRight
            );

            if (isSupportedState()) {
                w.addText(labels[40]);
                Vector nList = new Vector(2);

                n = 0;
                while (n < 2) {
                    nList.addElement(Slot7.option(
                            labels[n + 41],
                            String.valueOf(n), Config.tscMode == n
                    ));

                    n++;
                }
                byte[] ekey = "ext:tsc".getBytes("UTF-8");
                w.addSelect(ekey, ekey,
                        false, false, -1, Config.tscMode,
                        nList, contentRight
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
                rowList.addElement(Slot7.option(
                        new StringBuffer().append(rowState[n]).append(WebClient.infoMessages[31]).toString(),
                        String.valueOf(n),
                        Config.scrollStep == n
                ));

                n++;
            }
            byte[] rkey = "ext:scroll".getBytes("UTF-8");
            w.addSelect(rkey, rkey,
                    false, false, -1, Config.scrollStep,
                    rowList, contentRight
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
                uActDo.addElement(Slot7.option(
                        uActDoStates[n],
                        String.valueOf(n), Config.userAgentType == n
                ));

            }
            byte[] uaKey = "ext:bh_uat".getBytes("UTF-8");
            w.addSelect(uaKey, uaKey,
                    false, false, -1, Config.userAgentType,
                    uActDo, contentRight
            );

            w.addText(labels[45]);
            Vector proxyStates = new Vector(5);
            String[] portStates = new String[]{
                labels[44],
                new StringBuffer().append(labels[46]).append(1).toString()
            };
            n = 0;
            while (n < 2) {
                proxyStates.addElement(Slot7.option(
                        portStates[n],
                        String.valueOf(n), Config.proxyMode == n
                ));

                n++;
            }
            byte[] proxyKey = "ext:pxy".getBytes("UTF-8");
            w.addSelect(proxyKey, proxyKey,
                    false, false, -1, Config.proxyMode,
                    proxyStates, contentRight
            );

            if (isAccessAllowed()) {
                w.addText(labels[15]);
                String[] upDownStates = new String[]{"100K", "300K", "600K", "1M"};
                // an out-of-range stored value falls back to the second entry
                int param = Config.downloadSize % upDownStates.length == Config.downloadSize ? Config.downloadSize : 1;
                Vector upDownChoices = new Vector(upDownStates.length);
                n = 0;
                while (n < upDownStates.length) {
                    upDownChoices.addElement(Slot7.option(
                            upDownStates[n],
                            String.valueOf(n), param == n
                    ));

                    n++;
                }
                byte[] downKey = "ext:bs_down_size".getBytes("UTF-8");
                w.addSelect(downKey, downKey,
                        false, false, -1, (byte) param,
                        upDownChoices, contentRight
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
                rowStates.addElement(Slot7.option(
                        labels[n + 19],
                        String.valueOf(n), Config.wapPreference == n
                ));

                n++;
            }
            byte[] wapKey = "ext:bs_wap_pre".getBytes("UTF-8");
            w.addSelect(wapKey, wapKey,
                    false, false, -1, Config.wapPreference,
                    rowStates, contentRight
            );

            w.addText(labels[47]);
            Vector stateColors = new Vector(2);
            n = 0;
            while (n < 2) {
                stateColors.addElement(Slot7.option(
                        labels[n + 48],
                        String.valueOf(n), Config.popNews == n
                ));

                n++;
            }
            byte[] newsKey = "ext:bs_pop_news".getBytes("UTF-8");
            w.addSelect(newsKey, newsKey, false, false, -1, Config.popNews,
                    stateColors, contentRight);

            if (isBacklightSupported()) {
                w.addText(labels[39]);
                int i2 = backlightLevels.length;
                Vector levels = new Vector(i2);
                // A negative stored index falls back to the last level. A level of -1 is shown as
                // labels[44] instead of a number.
                if (Config.backlightIndex < 0) {
                    Config.backlightIndex = (byte) (backlightLevels.length - 1);
                }
                n = 0;
                while (n < i2) {
                    String t = backlightLevels[n] == -1
                            ? labels[44]
                            : new StringBuffer().append("")
                            .append(backlightLevels[n])
                            .toString();

                    levels.addElement(Slot7.option(t, String.valueOf(n), Config.backlightIndex == n));
                    n++;
                }
                byte[] lightKey = "ext:bs_backlight".getBytes("UTF-8");
                w.addSelect(lightKey, lightKey, false, false, -1, Config.backlightIndex,
                        levels, contentRight);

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
        refreshView();
    }

    /**
     * Builds a choice page from row.entries, taking the label from element 0 of each entry.
     * modes[0] == 1 selects multi-choice.
     */
    final void showHistory(Row row) {
        try {
            DocumentPainter doc = new DocumentPainter(this, (byte) 9);
            ArrayUtil state = new ArrayUtil();
            doc.setContent(state);
            forwardToCurrent(doc);

            Row row1 = row;
            ArrayUtil state1;
            state1 = state;
            try {
                state1.mode = 4;
                state1.flags |= 8;

                Slot7 w;
                w = Slot7.create(state1);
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
                doc.selectItem(state, state.items[state.selectedIndex]);
            }
        } catch (Exception e) {

        }
        refreshView();
    }

    private final void setFontSize(int size) {
        Config.fontSize = (byte) size;
        Config.apply();
        saveAllSettings();
        refreshView();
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
        refreshView();
    }

    /**
     * Does nothing while the page is busy. The key menu is built on first use and kept in
     * bookmarkMenu.
     */
    private final void showKeyMenu(DocumentPainter current) {
        DocumentPainter dp = current;
        if (dp.isBusy()) {
            return;
        }
        // the numeric key menu is built once and reused
        if (bookmarkMenu == null) {
            Game game = this;
            if (game.bookmarkMenu != null) {
                game.bookmarkMenu = null;
            }
            game.bookmarkMenu = new MenuPanel(
                    12, -125,
                    game
            );
            for (int i = 0; i <= 9; i++) {
                String label = new StringBuffer().append(
                        i).append("").toString();

                // Digit i gets id -(i + 1001). For example, key 3 gets -1004. "*" and "#" follow
                // as -1011 and -1012.
                int u = i + 1001;

                game.bookmarkMenu.addItem(
                        Bytes.concat3(label, ".",
                                WebClient.browseLabels[i]
                        ), -u, (byte) 0, null
                );
            }

            String label2 = "*.";

            label2 = new StringBuffer().append(
                    label2).append(
                    WebClient.browseLabels[10]).toString();

            game.bookmarkMenu.addItem(label2, -1011, (byte) 0, null);
            String label3 = "#.";
            label3 = new StringBuffer().append(
                    label3).append(
                    WebClient.browseLabels[11]).toString();
            game.bookmarkMenu.addItem(label3, -1012, (byte) 0, null);
        }

        String k = "1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd";
        // The panel is centered on the width of the sample label k in font counter, and placed 5
        // px above fontSizes[0].
        int x = (contentRight - Bytes.textWidth(counter, k)) / 2;
        int y = fontSizes[0] - 5;
        dp.showPanelAt(null, bookmarkMenu, x, y);
        refreshView();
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
            doc.setContent(state);

            refreshView();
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

            Slot7 w;
            w = Slot7.create(s);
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

    public final void reloadPage2() {
        openNewPage(2);
    }

    /**
     * Opens a popup form of type 7 over doc. An attach failure is ignored and the form is still
     * built. The form posts to fileName with the edited name in "dwfn" and the save directory in
     * the hidden field "dwurl".
     */
    private void showDownloadForm(DocumentPainter doc, byte[] body, byte[] fileNameBytes, String fileName, boolean wasModified) {
        DocumentPainter doc1 = new DocumentPainter(this);
        ArrayUtil data;

        data = new ArrayUtil();
        data.popup = true;
        data.setType(7);
        doc1.setContent(data);
        try {
            doc.attach(doc1);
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
            Slot7 w;
            w = Slot7.create(shortName1);
            w.begin(512, 0);
            w.startBlock();
            w.addTextBytes(title);
            w.addText(WebClient.fileLabels[24]);
            byte[] r = Bytes.toBytes("dwfn");
            w.addInput(r, shortNameBytes, r, 1, -1, 1024, 0, -1, false);
            w.addText(WebClient.fileLabels[26]);
            int r1 = w.beginForm(Bytes.toBytes(shortName), null, null, (byte) 1, (byte) 0);
            byte[] id = Bytes.toBytes("dwurl");
            w.addHidden(id, r1, id, Bytes.toBytes(
                    SessionInfo.saveDirectory == "/"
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
        doc1.setHandler(null, backItem);

        refreshView();
    }

}
