package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

import lib.Display;
import lib.TextBox;

public final class Game extends Slot8
    implements CommandListener {

    public              WebClient   webClient   = null;
    public              Display     display     = null;

                public  Vector      pages       = new Vector(4);
                public  DocumentPainter     currentPage = null;

                public  byte        pageState   = -1;
                private int         currentIndex = -1;
                public  int         counter = 0;
                public  int         cursorIndex = 0;
                public  byte        viewMode    = 0;

                public  static byte clientType;
                public  int imageLimit;
                public  static  boolean busy;
                public  int[]   colors = null;
                public  static  int     counter2;


                public  Dialog  lastEntry    = null;
                private Vector      historyList = null;
                public  byte[]      buffer  = null;
                public  byte choiceIndex    = -1;

    public  static Vector       history;
    private static Vector       bookmarks2;

    private static long         lastTime;

    public  Stack pageStack = new Stack();

    public  static String  currentUrl;
    private static boolean initialized;


    public              Hashtable cacheEntries = null;
    public short animFrame = 0;
    private boolean dirty = false;
    Handler cmdBack = new Handler(
        WebClient.menuLabels[0],
        (short) -1
    );
    Handler backCmd = new Handler(
        WebClient.menuLabels[5],
        (short) -1
    );
    Handler aboutItem  = new Handler(
        WebClient.menuLabels[1],
        (short) -1
    );
    private Command backCommand;

    Command cancelCommand,
            clearCommand,
            bookmarkCommand,
            backToMenuCmd;
    private Command backCommand2,
            backCommand3,
            backCommand4,
            exitCommand2;
    private int changeCount,
            caretPos;
    private static String defaultHost;
    public  static String defaultUrl,
                        region;
    public  static long lastUpdate;
    public  static int  formatVersion;
    public  static boolean debugMode;
    private static byte maxHistory;
    public  static String appVersion;

    public final void showMainMenu()
    {
        openNewPage(1);
    }

    private final void saveDownload(Item2 item)
    {
        DocumentPainter slot = getCurrentPage();
        String tag = slot.getSelectedItem().url;

        if(tag == "ext:dwsave")
        {
            try
            {
                Object obj = getActivePage().tag;
                String s1;

                pushPage(1);

                if(currentPage != null && obj instanceof String[])
                {
                    // When the item carries a dwfn parameter, that name overrides element 3 of the
                    // tag array before the files are saved.
                    if(item != null)
                    {
                        s1 = (String) Bytes.loadParams(item).get("dwfn");
                        obj = withFileName(s1, obj);

                    }

                    String[] as = (String[])obj;
                    SessionInfo pagedata = (SessionInfo) currentPage.child;
                    pagedata.saveFiles(as, SessionInfo.fileKind);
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

                getCurrentPage().showOptionsAt(labels, 1, 3);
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
     * 释放当前 DocumentPainter。
     */
    public final void releasePage()
    {
        Game _this = this;
        // The page is released first, and the view is refreshed before the active page's tag and
        // data are cleared.
        _this.getCurrentPage().release();

        _this.refreshView();

        if(_this.getActivePage() != null)
        {
            _this.getActivePage().tag = null;
            _this.getActivePage().data = null;
        }
        Bytes.reset();
    }

    private final void startDownload(Item2 item)
    {
        String dwfn = (String) Bytes.loadParams(item).get("dwfn");
        // The active page's data is saved under the file name from the item's dwfn parameter.
        new SessionInfo(this).saveAs(SessionInfo.fileKind, dwfn, getActivePage().data);
    }

    private final void showInputBox()
    {
        TextBox inputbox = new TextBox(WebClient.inputLabels[27], "", 512, 4);
        inputbox.addCommand(backCommand);
        inputbox.addCommand(backToMenuCmd);
        inputbox.addCommand(clearCommand);
        inputbox.addCommand(bookmarkCommand);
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
            if(runCommand(choosePanel) == 1 && Bytes.isMode == 0)
            {
                exitApp();
                return;
            }
            return;

        // In mode 1, Java files post event 49 with the whole array and other files open the save
        // dialog. In any other mode, event 60 is posted with the first element only. Unknown types
        // are ignored.
        case 2:
            String as1[] = tag;
            if(Config.mode == 1)
            {
                if(isJavaFile(as1[0]))
                {
                    postEvent((byte)49, (byte)-1, as1);
                    return;
                } else
                {
                    showSaveDialog(parent, as1);
                    return;
                }
            } else
            {
                postEvent((byte)60, (byte)-1, as1[0]);
                return;
            }
        }
    }

    private final void shareLink()
    {
        DocumentPainter panel = getCurrentPage();
        if(panel == null)
            return;
        Item2 item = panel.getSelectedItem();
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

        Vector<String> tagVector   = new Vector<String>();
        Vector<String> valueVector = new Vector<String>();
        tagVector.addElement("command");
        valueVector.addElement("saveto");
        tagVector.addElement("page_url");
        valueVector.addElement(item.url);

        Object[]    info = DocumentPainter.readCurrentRecord(item);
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
            String url2 = DocumentPainter.readString(item, item.selected);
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
        Item2 item = slot.getSelectedItem();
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
            if((url = DocumentPainter.readString(item, index)) == null || url.length() <= 4)
            {
                Object objs[] = DocumentPainter.readCurrentRecord(item);
                url = (String)objs[0];
            }
        } else
        {
            Object objs2[] = DocumentPainter.readCurrentRecord(item);
            url = (String)objs2[0];
            ((Byte)objs2[1]).byteValue();
        }
        if(url.startsWith("ext:"))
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
        if(currentPage == null)
        {
            currentPage = new DocumentPainter(this, (byte)8);
            Item2 item = new Item2();
            SessionInfo pagePanel = new SessionInfo(this, currentPage);

            ((Skin) pagePanel).apply(item);
            currentPage.setChild(pagePanel);
            currentPage.addItem(item);
        }
        // Mode 2 is refused with a message while the state is 0. Otherwise it continues as mode 0.
        if(mode == 2)
        {
            if(pageState == 0)
            {
                showUrl(WebClient.fileLabels[37], this);
                return;
            }
            mode = 0;
        }
        // Once the state is 0 it is never changed here. The page is added to the list at most
        // once.
        if(pageState != 0)
        {
            pageState = (byte)mode;
            if(pages.indexOf(currentPage) == -1)
                pages.addElement(currentPage);
        }
        // Mode 0 makes the last page in the list the current index.
        if(mode == 0)
            currentIndex = pages.size() - 1;
        refreshView();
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

        // 创建子面板，建立关连
        Item2 item =
            new Item2();
        FileBrowserScreen fbs =
            new FileBrowserScreen(
                    _this,
                    last,
                    hibernate,
                    0
            );
        fbs.apply(item);
        last.setChild(fbs);

        _this.refreshView();
    }

    private final void applyFormValues(Item2 item) {
        try
        {
            Vector rows = item.rows;
            // The chosen index is read from the picker item before the page is released. The form
            // item is then taken from whatever page is current afterwards.
            short choice = item.selected;

            getCurrentPage().release();

            Item2 pcurItem = getCurrentPage().getSelectedItem();
            short selected = pcurItem.selected;
            short index = pcurItem.cellIndex[selected];

            ItemData ita = (ItemData)pcurItem.rows.elementAt(index);
            int optionCount = ita.entries.size();
            int rowCount = rows.size();
            boolean multiple = ita.modes[0] == 1;

            // The checkbox array is sized by option count but filled by row count. If rows
            // outnumber options, the index error is swallowed here and no stored value changes.
            if(multiple)
            {
                // 多选：逐项取出各选项的选中状态
                boolean[] checked = new boolean[optionCount];
                for(int idx = 0; idx < rowCount; idx++)
                {
                    checked[idx] = (Boolean)((Object[])((ItemData)rows.elementAt(idx)).entries.elementAt(0))[1];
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
                openPageWith(null, pcurItem, Bytes.resolveUrl(pcurItem));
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
                    // 无内容时取所指向的另一个表单元素的值
                    ItemData targetElement;
                    if(record[3] != null && Bytes.isBlank(s1)
                            && (targetElement = (ItemData)pcurItem.rows.elementAt(((FormRef)record[3]).index)) != null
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

        refreshView();
    }

    private final void loadSettings(Item2 item)
    {
        if(item == null)
            return;
        Vector  rows    = item.rows;
        int     nRows   = rows.size();

        for(int rowIdx = 0; rowIdx < nRows; rowIdx++)
        {
            ItemData rowData = (ItemData)rows.elementAt(rowIdx);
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

    private final void exitApp()
    {
        // Set before saving so that a pause arriving during shutdown does not start a second save
        // through onPause.
        dirty = true;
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
            webClient.notifyDestroyed();
        }
        webClient = null;
    }

    /**
     * 未在退出过程中时保存进度
     */
    public final void onPause()
    {
        if(!dirty)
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
        // exactly this order. writeUTF throws on a null string, and that exception is swallowed
        // below, so a null directory, file kind, default URL or region means the session is never
        // stored.
        try {
                doOutp.writeByte(_this.choiceIndex);
                doOutp.writeInt (formatVersion);
                doOutp.writeLong(Config.timestampA);
                doOutp.writeLong(Config.timestampB);
                doOutp.writeLong(0L);
            doOutp.writeUTF(FileBrowserScreen.lastDirectory);
                doOutp.writeUTF (SessionInfo.fileKind);

                // Counts are written as single bytes, so only their low 8 bits reach the stream.
                // The same holds for the history and bookmark counts below.
                doOutp.writeByte(Config.flags.length);
                for(int nStatIndex = 0; nStatIndex < Config.flags.length; nStatIndex++)
                    doOutp.writeBoolean(Config.flags[nStatIndex]);

                doOutp.writeShort(Config.fontSize);

                int nHistSlot, nHistGot;
                nHistSlot = nHistGot =
            history.size();

                // 限额不足 512K 时只保存最后 5 条历史
                if(nHistGot >= 5 &&
            524288 > Config.limitFor(Config.limits[3]))
            nHistGot = 5;
            doOutp.writeByte(nHistGot);
            for(int nHistIndex = nHistSlot - nHistGot; nHistIndex < nHistSlot; nHistIndex++)
            {
                MenuItem menuItem = (MenuItem)history.elementAt(nHistIndex);
                doOutp.writeByte(menuItem.type);
                doOutp.writeUTF (menuItem.title);
                doOutp.writeUTF (menuItem.url);
            }

                doOutp.writeByte(bookmarks2.size());
                for(int nBMIndex = 0; nBMIndex < bookmarks2.size(); nBMIndex++)
                    doOutp.writeUTF((String)bookmarks2.elementAt(nBMIndex));

                Controller.writeTo(doOutp);

            writeEntries(_this.cacheEntries, doOutp);

            doOutp.writeUTF(Game.defaultUrl);
            doOutp.writeUTF(Game.region);
            doOutp.writeBoolean(Game.debugMode);
            doOutp.writeLong(Game.lastUpdate);
            Config.storeSession(
                baRawBytes.toByteArray(),
                isExit
            );
        }
        catch(Exception exception1) {}
        finally
        {
            // 对象释放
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
        if(currentPage != null)
            SessionInfo.flush(
                ((SessionInfo)currentPage.child).store,
                tail
            );
    }

    private static void openHelpPage(Item2 item)
    {
        try {
            // Failures while building the start page are ignored, leaving the item partly filled.
            item.setUrl("ext:startpage");
        item.kind = 2;
        Limits panel = Limits.create(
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

    public final void openMessagePage(Item2 item, String[] lines, int kind)
    {
        try
        {
            item.setKind(7);
            item.setUrl("ext:msg");
            item.kind = 0;
            item.mask = 1023;
        String[] labels = WebClient.infoMessages;
        Limits panel =
            Limits.createWith(item, true, 1);
        panel.setSize(512, 0);
        panel.open();
        // Colors must already be loaded. A missing table throws, and the exception is swallowed,
        // leaving the page unbuilt.
        int fg = colors[116];
        int bg = colors[117];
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
        String defval = String.valueOf(Config.fontSize);
        TextBox inputbox = new TextBox(WebClient.infoMessages[92], defval, 100, 2);
        inputbox.addCommand(backCommand3);
        inputbox.addCommand(backToMenuCmd);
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
            Config.fontSize = (short)size;
            Item2 item = getCurrentPage().getSelectedItem();
            String uc = "t:arf";
            // Example: size 120 gives the argument "120;" for the t:arf URL, which wraps the
            // current item URL.
            String uo = size + ";";
            String url = Bytes.format(uc, uo, item.url);
            item.setUrl(url);
            openItem(item);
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
            Item2 item = new Item2();

            item.setUrl("ext:sms");
            item.kind = 4;

            String[] labels = WebClient.infoMessages;
            Limits panel = Limits.create(item);

            panel.setSize(512, 0);
            panel.open();
            panel.title(labels[28]);

            int form0 = panel.beginForm(Bytes.encodeKey("ext:sms"), null, null, (byte)1, (byte)0);
            if (Bytes.isNotBlank((String) null)) {
                panel.text(null);
                panel.closeText();
                panel.newLine();
            }

            // 号码输入框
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
            // 短信内容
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

            // 发送按钮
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
            c3.setBars(cmdBack, null);
            refreshView();
        }
        catch(Exception exception)
        {
        }
    }

    private final void openPageFromData(Item2 item, String url)
    {
        try
        {
        byte[] data = Bytes.readResource(url, this);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        Slot12 bb = new Slot12(bais);
        PacketCodec protocol = new PacketCodec(
            this,
            getActivePage(),
            item,
            dis,
            bb
        );
        protocol.start((MenuItem)null, (Slot2)null);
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

    public static void addHistoryEntry(Item2 item, String fallback)
    {
        String url = (item == null) || (item.url == null) ? fallback : item.url;
        // Internal pages and command URLs never enter history, and neither do items of kind above
        // 1.
        if((item.kind > 1) || Bytes.isBlank(url) || url.startsWith("t:")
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
        MenuItem h = new MenuItem();
        // The title falls back to the URL when the item yields no text.
        h.title = Bytes.isBlank(title) ? (String) url : title;
        h.type = item.kind;
        h.url = url;
        // Every older entry with the same URL is removed, so each URL appears at most once.
        for(int i = history.size() - 1; i >= 0; i--)
        {
            MenuItem h2 = (MenuItem)history.elementAt(i);
            if((h2 != null) && (h2.url != null) && h2.url.equals(h.url))
                history.removeElementAt(i);
        }

        // The oldest entry sits at index 0 and is dropped once the list reaches maxHistory.
        if(history.size() < (int)maxHistory)
        {
            history.addElement(h);
            return;
        }

        history.removeElementAt(0);
        history.addElement(h);
    }

}
