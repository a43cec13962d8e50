package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Page loader: one thread per loading page (a Runnable, since Thread.stop is final in Java SE).
 * Game.navigate/openPage create it and hand it to the page's DocumentPainter as its loader. It
 * posts a request to the gateway (Game.serverUrl) and shows the page of the answer. ext: pages
 * never get here: Game builds them itself.
 *
 * Request: the 16-byte header of Game.buildRequest, then Bytes.compress of the PacketCodec
 * encoding of the request tree (buildPageRequest); the cache refresh (fetch modes 61/62) posts
 * Game.buildRequest() to the entry's URL instead. Answer: one PacketCodec-encoded tree, not
 * compressed, shaped by answerTemplate.
 *
 * The statics hold the hosts registered for fetch mode 1 and the load counter; both are saved in
 * the session record (writeTo/readState), and so are the addresses of the open tabs (writeTabs).
 */
public final class Controller implements Runnable, PacketListener {
    /** Registered host keys (ext:as:/ext:es:) -> Integer fetch mode. */
    static Hashtable hosts;
    /** Loads started since the last clearing of the browsing data. */
    static int loadCount;
    /** Loaders not yet finished, for cancelAll. */
    static Vector running;
    /** Read buffer, freed by releaseCaches. */
    static byte[] buffer;
    /** Addresses of the tabs read from the session record, until reopenTabs opens them. */
    static Vector tabs;

    static {
        Static.regClass(0);
        cinitclone();
    }

    private Game game;
    private DocumentPainter painter;
    /** The page being loaded. */
    ArrayUtil item;
    /** The page shown while loading; DocumentPainter marks its cell. */
    ArrayUtil activeItem;
    private String url;
    private int linkMode;
    /** Form or command fields, names and values. */
    private String[] keys;
    private String[] values;
    /** Slots of the current page (Bytes.fillSlots), names and values. */
    private String[] slotKeys;
    private String[] slotValues;
    /** {referrer, enctype, accept-charset}. */
    private String[] target;
    private int fetchMode;
    /** 2 = prefetch of a link (the page is not shown), 5 = cache refresh, 6 = network check. */
    private int flags;
    String postData;
    FormSession session;
    private volatile boolean cancelled;
    private volatile boolean busy;
    /** Set by step(1): the caller already shows the page. */
    private boolean shown;
    /** Set when the answer's page has been read. */
    private boolean parsed;
    private HttpConnection connection;

    public Controller(Game game, DocumentPainter painter, ArrayUtil item, String url, String[] keys, String[] values,
            String[] target, int fetchMode, ArrayUtil current) {
        this(game, painter, item, url, 0, keys, values, null, null, target, fetchMode, current, 0);
    }

    public Controller(Game game, DocumentPainter painter, ArrayUtil item, String url, int linkMode, String[] keys,
            String[] values, String[] slotKeys, String[] slotValues, String[] target, int fetchMode, ArrayUtil current,
            int flags) {
        this.game = game;
        this.painter = painter;
        this.item = item;
        this.activeItem = current;
        this.url = url;
        this.linkMode = linkMode;
        this.keys = keys;
        this.values = values;
        this.slotKeys = slotKeys;
        this.slotValues = slotValues;
        this.target = target;
        this.fetchMode = fetchMode;
        this.flags = flags;
        this.busy = true;
    }

    /** Runs the load on a thread of its own. */
    public final void start() {
        new Thread(this).start();
    }

    public final void run() {
        Vector list = running;
        if (list != null) list.addElement(this);
        loadCount++;
        try {
            progress(1);
            byte[] answer;
            if (this.fetchMode == 61 || this.fetchMode == 62) {
                answer = post(this.url, this.game.buildRequest());
            } else {
                answer = post(Game.serverUrl, buildPageRequest());
            }
            if (!this.cancelled) {
                progress(50);
                receive(answer);
            }
        } catch (Throwable t) {
            // Prefetches and cache refreshes fail silently. The network check's alert returns to
            // the canvas: its ProgressScreen closes only while it is on screen.
            if (!this.cancelled && this.flags == 6) {
                Bytes.showAlert(WebClient.instance.display, t.toString(), this.game);
            } else if (!this.cancelled && this.flags != 2 && this.flags != 5) {
                this.game.showMessage(t.toString());
            }
        } finally {
            this.busy = false;
            closeConnection();
            if (list != null) list.removeElement(this);
            if (this.painter.loader == this) {
                this.painter.setLoader(null);
                this.painter.setMode(0);
            }
            if (this.flags == 6) progress(99);
        }
    }

    /** Posts body to url (http:// is added when missing) through lib.Connector; returns the answer body. */
    private byte[] post(String url, byte[] body) throws IOException {
        if (url == null || url.length() == 0 || body == null) throw new IOException("no gateway");
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
        String host = hostOf(url);
        HttpConnection c = (HttpConnection) lib.Connector.open(url);
        this.connection = c;
        if (this.cancelled) throw new IOException();
        c.setRequestMethod(HttpConnection.POST);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        c.setRequestProperty("Content-Length", String.valueOf(body.length));
        this.game.cookies.sendCookies(host, "/", c);
        progress(2);
        OutputStream out = c.openOutputStream();
        out.write(body);
        out.close();
        int code = c.getResponseCode();
        this.game.cookies.receiveCookies(host, c);
        if (code != HttpConnection.HTTP_OK) throw new IOException("HTTP " + code);
        progress(3);
        InputStream in = c.openInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buf = buffer;
        if (buf == null) buf = buffer = new byte[1024];
        int n;
        while (!this.cancelled && (n = in.read(buf)) != -1) {
            answer.write(buf, 0, n);
        }
        in.close();
        return answer.toByteArray();
    }

    /**
     * Request tree: 1 url S, 2 fetch mode I, 3 link mode I, 4 referrer S, 5 enctype S, 6 charset S,
     * 7 repeated fields {1 name S, 2 value S}, 8 repeated slots {1 name S, 2 value S}, 9 post data S,
     * 10 flags I, 11 repeated settings the gateway applies {1 name S, 2 value S} (named as the
     * settings form names them), 12 repeated files of the form {1 field name S, 2 file name S, 3 bytes B}.
     * Absent values are left out.
     */
    private byte[] buildPageRequest() throws IOException {
        String[] t = this.target != null ? this.target : new String[3];
        Label root = new Label();
        root.valueType = 14;
        root.value = new Object[]{
            node(1, 1, 12, this.url),
            node(2, 2, 1, new Integer(this.fetchMode)),
            node(3, 1, 1, new Integer(this.linkMode)),
            node(4, 1, 12, t[0]),
            node(5, 1, 12, t[1]),
            node(6, 1, 12, t[2]),
            pairs(7, this.keys, this.values),
            pairs(8, this.slotKeys, this.slotValues),
            node(9, 1, 12, this.postData),
            node(10, 1, 1, new Integer(this.flags)),
            pairs(11, new String[]{"bs_font", "bs_data_size", "bh_uat", "pxy", "bs_down_size", "bs_wap_pre", "bs_pop_news", "bs_image"},
                new String[]{"" + Config.fontSize, "" + Config.dataSize, "" + Config.userAgentType, "" + Config.proxyMode,
                    "" + Config.downloadSize, "" + Config.wapPreference, "" + Config.popNews, "" + Config.imageMode}),
            files(12)};
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        PacketCodec.write(new DataOutputStream(body), root);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        out.writeByte(91);
        out.writeBoolean(false);
        out.writeBoolean(true);
        out.writeByte(198);
        out.write(new byte[12]);
        return Bytes.combine(header.toByteArray(), Bytes.compress(body.toByteArray()));
    }

    private static Label node(int tag, int kind, int valueType, Object value) {
        Label l = new Label();
        l.tag = (byte) tag;
        l.kind = (byte) kind;
        l.valueType = (byte) valueType;
        l.value = value;
        return l;
    }

    /** A repeated {1 name, 2 value} chain, or null when there are no names. */
    private static Label pairs(int tag, String[] names, String[] vals) {
        Label head = null;
        Label tail = null;
        for (int i = 0; names != null && i < names.length; i++) {
            Label pair = node(tag, 3, 14, new Object[]{
                node(1, 2, 12, names[i]),
                node(2, 1, 12, vals != null && i < vals.length ? vals[i] : null)});
            if (head == null) head = pair; else tail.next = pair;
            tail = pair;
        }
        return head;
    }

    /**
     * The chosen files of the form (session) as a repeated {1 field name, 2 file name, 3 bytes}
     * chain, or null; each is copied by FileBrowserScreen.copyFile while the session shows
     * the progress.
     */
    private Label files(int tag) {
        Label head = null;
        Label tail = null;
        Vector rows = this.session == null ? null : this.session.files;
        for (int i = 0; rows != null && i < rows.size(); i++) {
            Row row = (Row) rows.elementAt(i);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            FileBrowserScreen.copyFile(row.text, data, this.session, i, rows.size());
            Label file = node(tag, 3, 14, new Object[]{
                node(1, 2, 12, Bytes.toText(row.name)),
                node(2, 2, 12, row.text.substring(row.text.lastIndexOf('/') + 1)),
                node(3, 2, 13, data.toByteArray())});
            if (head == null) head = file; else tail.next = file;
            tail = file;
        }
        return head;
    }

    /**
     * Answer tree: 1 page stream B and 2 repeated resources {1 name S, 2 bytes B, 3 I, 4 I}, as
     * Game.buildAckPacket; 3 repeated cache entries {1 name S, 2 value S, 3 url S, 4 ttl I,
     * 5 content B}; 4 the page URL S (when it differs from the one asked for).
     */
    static Label answerTemplate() {
        Label root = Game.buildAckPacket();
        Object[] ack = (Object[]) root.value;
        Label entry = node(3, 3, 14, new Object[]{
            node(1, 2, 12, null), node(2, 1, 12, null), node(3, 1, 12, null), node(4, 1, 1, null),
            node(5, 1, 13, null)});
        root.value = new Object[]{ack[0], ack[1], entry, node(4, 1, 12, null)};
        return root;
    }

    /**
     * Stores the answer's cache entries, then reads its page (pageParsed shows it). After a cache
     * refresh the start page is built again from the new entries.
     */
    private void receive(byte[] answer) throws IOException {
        Label tree = PacketCodec.read(new DataInputStream(new ByteArrayInputStream(answer)), answerTemplate());
        Hashtable cache = this.game.cacheEntries;
        long now = System.currentTimeMillis();
        for (Label record = PacketCodec.child(tree, 2); record != null && cache != null; record = record.next) {
            Label name = PacketCodec.child(record, 0);
            if (name == null) continue;
            Label entry = new Label();
            entry.name = (String) name.value;
            Label field = PacketCodec.child(record, 1);
            entry.value = field == null ? "null" : field.value;
            field = PacketCodec.child(record, 2);
            entry.attributes = new Object[]{field == null ? Game.serverUrl : field.value, new Long(now)};
            field = PacketCodec.child(record, 3);
            entry.lifetime = field == null ? 86400 : ((Integer) field.value).intValue();
            field = PacketCodec.child(record, 4);
            entry.content = field == null ? null : (byte[]) field.value;
            cache.put(entry.name, entry);
        }
        if (this.fetchMode == 61 || this.fetchMode == 62) {
            // A cache refresh brings cache entries only.
            if (PacketCodec.child(tree, 2) != null && !this.cancelled) {
                this.game.reloadData(true);
                this.game.refresh();
            }
            return;
        }
        Label page = PacketCodec.child(tree, 0);
        if (page == null || this.cancelled) return;
        Label finalUrl = PacketCodec.child(tree, 3);
        if (finalUrl != null) this.url = (String) finalUrl.value;
        if (this.url != null) {
            // Game.openPage reloads a page from link.url.
            this.item.setUrl(this.url);
            this.item.link = this.item;
        }
        this.game.sendPacket(this.item, tree, this, 0);
        // sendPacket drops a read error; the page was then not shown.
        if (!this.parsed && !this.cancelled) throw new IOException("page");
    }

    /**
     * Shows the page read: added to the painter, unless it is a prefetch or already there (shown
     * by the caller, or a reload into the page on screen).
     */
    public final void pageParsed(ArrayUtil page) {
        this.parsed = true;
        if (this.cancelled) return;
        // The answer of u:bsd is the favourites the gateway keeps: they replace the local ones.
        if (this.values != null && "downloadFavo".equals(this.values[0])) {
            Favorites.fill(page, this.painter);
            this.game.refreshFavorites(false);
        }
        if (!this.shown && !this.painter.items.contains(page)) {
            if (this.flags == 2) return;
            this.painter.addItem(page);
            Game.addHistoryEntry(page, this.url);
        }
        this.painter.refreshBars();
        this.painter.requestRepaint();
    }

    /** Reports to the screen Game reports to: the start-up screen, later the network check's. */
    private static void progress(int state) {
        WebClient client = WebClient.instance;
        ProgressScreen screen = client == null ? null : client.screen;
        if (screen != null) screen.setState(state);
    }

    private void closeConnection() {
        HttpConnection c = this.connection;
        this.connection = null;
        try {
            if (c != null) c.close();
        } catch (Exception e) {
        }
    }

    // ── control ──────────────────────────────────────────────────────────────

    /** Stops the load: the transfer is closed and the answer is dropped. */
    public final void stop() {
        this.cancelled = true;
        closeConnection();
    }

    /** True while the request is under way and not cancelled. */
    public final boolean isBusy() {
        return this.busy && !this.cancelled;
    }

    /** True until the thread has finished, cancelled or not. */
    public final boolean isActive() {
        return this.busy;
    }

    public final void setCancelled(boolean cancelled) {
        if (cancelled) stop(); else this.cancelled = false;
    }

    /**
     * Puts the page shown before the load back on screen. The new page is added only when
     * complete, so the old one is still there and only needs repainting; with reload it is loaded
     * again.
     */
    public final void restorePrevious(boolean reload) {
        this.painter.refreshBars();
        this.painter.requestRepaint();
        if (reload && this.activeItem != null) this.game.openPageNow(this.activeItem);
    }

    /**
     * Game.handleAnchorLink shows this loader's page itself: 1 = the page is on screen now (the
     * finished page is not added again), 2 = repaint it.
     */
    public final void step(int phase) {
        if (phase == 1) {
            this.shown = true;
        } else if (phase == 2) {
            this.painter.requestRepaint();
        }
    }

    public static void cancelAll() {
        Vector list = running;
        if (list == null) return;
        for (int i = list.size() - 1; i >= 0; i--) {
            ((Controller) list.elementAt(i)).stop();
        }
    }

    // ── registered hosts ─────────────────────────────────────────────────────

    public static void register(String key, int mode) {
        if (hosts != null && key != null) hosts.put(key.toLowerCase(), new Integer(mode));
    }

    /** The registration of url's host with that mode, or null. */
    public static Object lookup(String url, int mode) {
        if (hosts == null || url == null) return null;
        Object found = hosts.get(hostOf(url));
        return found != null && ((Integer) found).intValue() == mode ? found : null;
    }

    /** "http://a.b:80/x" -> "a.b". */
    private static String hostOf(String url) {
        int start = url.indexOf("://");
        start = start == -1 ? 0 : start + 3;
        int end = start;
        while (end < url.length() && "/:?#".indexOf(url.charAt(end)) == -1) end++;
        return url.substring(start, end).toLowerCase();
    }

    // ── session record ───────────────────────────────────────────────────────

    /**
     * Block 0: int n + n x (UTF host key, int mode) of the registered hosts; block 1: int
     * loadCount.
     */
    public static void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(hosts.size());
        for (Enumeration e = hosts.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            out.writeUTF(key);
            out.writeInt(((Integer) hosts.get(key)).intValue());
        }
        out.writeInt(loadCount);
    }

    /**
     * Block 2, at the end of the session record: byte n + n x UTF address of the page on show in
     * each tab but skip (the downloads tab); internal (ext:) pages are left out. No pages: n = 0.
     */
    public static void writeTabs(DataOutputStream out, Vector pages, DocumentPainter skip) throws IOException {
        Vector urls = new Vector();
        for (int i = 0; pages != null && i < pages.size(); i++) {
            ArrayUtil page = ((DocumentPainter) pages.elementAt(i)).getSelectedItem();
            if (pages.elementAt(i) != skip && page != null && TextUtil.isValidUrl(page.url) && !page.url.startsWith("ext:"))
                urls.addElement(page.url);
        }
        out.writeByte(urls.size());
        for (int i = 0; i < urls.size(); i++) out.writeUTF((String) urls.elementAt(i));
    }

    /** Reads blocks first..last of those writeTo (0, 1) and writeTabs (2) write. */
    public static void readState(DataInputStream in, int first, int last) throws IOException {
        if (first <= 0 && last >= 0) {
            hosts.clear();
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                hosts.put(key, new Integer(in.readInt()));
            }
        }
        if (first <= 1 && last >= 1) {
            loadCount = in.readInt();
        }
        if (first <= 2 && last >= 2) {
            tabs.removeAllElements();
            for (int n = in.readByte(); n > 0; n--) tabs.addElement(in.readUTF());
        }
    }

    /** The start opens the tabs read again behind its start page, as a link opened in a new tab. */
    public static void reopenTabs(Game game) {
        for (int i = 0; i < tabs.size(); i++) game.createPageFor((byte) 0, (String) tabs.elementAt(i), (byte) 0, (byte) 1);
        tabs.removeAllElements();
    }

    public static void releaseCaches() {
        buffer = null;
    }

    public static void cinitclone() {
        hosts = new Hashtable();
        loadCount = 0;
        running = new Vector(2);
        buffer = null;
        tabs = new Vector();
    }

    public static void clears() {
        hosts = null;
        loadCount = 0;
        running = null;
        buffer = null;
        tabs = null;
    }
}
