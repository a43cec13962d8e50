package app.ui;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The download manager: the handler of the downloads tab (Game.openDownloadsPage) and the saver of
 * downloaded files. Each download is a DownloadTask in {@link #store}; a TaskRunner thread runs the
 * waiting ones one after another (runDownloads) and writes each to its file in the save folder.
 */
public class SessionInfo extends Skin {
    /** Folder downloads are saved in; "/" until the user picks one (saves go to the first root then). Saved in the session record. */
    public static String saveDirectory;
    /** The downloads, oldest first (Vector of DownloadTask). */
    public Object store;
    /** The download being fetched, or null. */
    private DownloadTask current;
    /** Index of the chosen row of the list. */
    private int selected;

    // DownloadTask.status of a download
    static final byte WAITING = -1;
    static final byte STOPPED = 0;
    static final byte RUNNING = 1;
    static final byte FAILED = 2;
    static final byte DONE = 3;

    static {
        // Registration and the reset of saveDirectory to "/" run once, when the class is first
        // loaded.
        Static.regClass(13);
        cinitclone();
    }

    /** A saver only (Game.startDownload). */
    public SessionInfo(Game host) {
        // With no window, update returns at once, so changes to the list are never drawn.
        this(host, null);
    }

    public SessionInfo(Game host, DocumentPainter focus) {
        super(host, focus);
        this.store = new Vector();
        // The item ids 10 to 13 come back through select.
        this.menu = new Dialog(6, -122, host);
        this.menu.addItem(WebClient.fileLabels[1], (byte) 10, null);
        this.menu.addItem(WebClient.fileLabels[2], (byte) 11, null);
        this.menu.addItem(WebClient.fileLabels[4], (byte) 12, null);
        this.menu.addItem(WebClient.fileLabels[47], (byte) 13, null);
        this.leftBar = host.defaultLeftBar;
    }

    /** Lists the downloads on the page; the left bar opens the menu. */
    public void apply(ArrayUtil page) {
        Vector list = (Vector) this.store;
        if (this.focus != null) {
            this.focus.setBars(this.leftBar, this.rightBar);
        }
        page.setUrl("ext:downloads");
        try {
            PageBuilder b = PageBuilder.create(page);
            b.setSize(512, 0);
            b.setTitle(WebClient.fileLabels[32]);
            b.endTitle();
            for (int i = 0; i < list.size(); i++) {
                DownloadTask task = (DownloadTask) list.elementAt(i);
                // "> " marks the chosen row.
                b.addText((i == this.selected ? "> " : "") + task.name + "  " + stateText(task), -1);
                b.newLine();
            }
            b.closeBody();
            b.finish();
        } catch (Exception e) {
        }
    }

    /** Status text of a download: its state, and the bytes received while it runs. */
    private static String stateText(DownloadTask task) {
        switch (task.status) {
            case RUNNING:
                return WebClient.infoMessages[62] + " " + Bytes.formatSize(task.offset);
            case DONE:
                return WebClient.fileLabels[22];
            case FAILED:
                return WebClient.infoMessages[70];
            case STOPPED:
                return WebClient.fileLabels[40];
            default:
                return WebClient.fileLabels[8];
        }
    }

    /** Rebuilds the list page when it is shown. */
    private void update() {
        if (this.focus == null) {
            return;
        }
        try {
            ArrayUtil page = new ArrayUtil();
            this.apply(page);
            this.focus.addItem(page);
            this.focus.requestRepaint();
        } catch (Exception e) {
        }
    }

    /** Up and down choose a row, fire opens the menu; other keys go to the window. */
    public void onKey(int keyCode) {
        Vector list = (Vector) this.store;
        // While the menu is open it takes every key.
        if (this.menu.state == 1) {
            this.menu.handleKey(keyCode);
            this.focus.requestRepaint();
        } else if ((keyCode == 1 || keyCode == 50) && this.selected > 0) {
            this.selected--;
            this.update();
        } else if ((keyCode == 6 || keyCode == 56) && this.selected < list.size() - 1) {
            this.selected++;
            this.update();
        } else if (keyCode == 8 || keyCode == 53) {
            this.activate();
        } else {
            super.onKey(keyCode);
        }
    }

    /**
     * State of the chosen download for the menu (Dialog mode -122): -2 none, -1 waiting,
     * 0 stopped, 1 running, 2 failed, 3 done.
     */
    public byte getState() {
        Vector list = (Vector) this.store;
        if (this.selected < 0 || this.selected >= list.size()) {
            return -2;
        }
        return ((DownloadTask) list.elementAt(this.selected)).status;
    }

    /** Menu items: 10 start, 11 stop, 12 delete, 13 delete all. */
    public void select(byte id) {
        Vector list = (Vector) this.store;
        // -2 means nothing is chosen; the single-row items then do nothing, but delete all still
        // runs.
        DownloadTask task = this.getState() == -2 ? null : (DownloadTask) list.elementAt(this.selected);
        switch (id) {
            case 10:
                if (task != null) {
                    // If a runner is already working, it picks this task up on its next pass;
                    // otherwise start launches one.
                    task.status = WAITING;
                    this.start();
                }
                break;
            case 11:
                if (task != null && task.status != DONE) {
                    // A finished download keeps its done state.
                    task.status = STOPPED;
                }
                break;
            case 12:
                if (task != null) {
                    // Marked stopped before removal so a fetch in progress stops at its next
                    // chunk.
                    task.status = STOPPED;
                    list.removeElement(task);
                }
                break;
            case 13:
                for (int i = 0; i < list.size(); i++) {
                    ((DownloadTask) list.elementAt(i)).status = STOPPED;
                }
                list.removeAllElements();
                break;
        }
        // After a removal the choice moves to the last row; an empty list gives -1, which getState
        // reads as nothing chosen.
        if (this.selected >= list.size()) {
            this.selected = list.size() - 1;
        }
        this.update();
    }

    /**
     * Queues the file of a link record (LinkInfo.build: [0] its URL, [3] the file name) for the
     * folder dir. Throws Exception("exist") when that file is already there.
     */
    public void saveFiles(String[] link, String dir) throws Exception {
        dir = folder(dir);
        DownloadTask task = new DownloadTask();
        task.url = link[0];
        // The name from the link record is used when present and not empty; otherwise one is
        // generated from the URL.
        task.name = link.length > 3 && Bytes.isNotEmpty(link[3]) ? link[3] : ConnectionBase.generatedName(link[0]);
        try {
            // The RuntimeException's message is carried into a checked Exception so the caller can
            // show it.
            task.path = dir + ConnectionBase.uniqueFileName(dir, task.name, false, false, null);
        } catch (RuntimeException e) {
            // A file of that name is already there: Game tells the user so.
            throw new Exception(e.getMessage());
        }
        task.status = WAITING;
        ((Vector) this.store).addElement(task);
        // The new download becomes the chosen row.
        this.selected = ((Vector) this.store).size() - 1;
        this.start();
    }

    /** Writes data to the file name in the folder dir (a saved image). */
    public void saveAs(String dir, String name, byte[] data) {
        dir = folder(dir);
        try {
            String path = dir + ConnectionBase.uniqueFileName(dir, name, false, true, null);
            ConnectionBase file = ConnectionBase.open(path, Connector.READ_WRITE);
            try {
                if (!file.exists()) {
                    file.create();
                }
                OutputStream out = file.openOutputStream();
                out.write(data);
                out.close();
            } finally {
                file.close();
            }
            this.host.showDone();
        } catch (Exception e) {
            this.host.showError();
        }
    }

    /** The folder a save goes to: dir, or the first file root while no folder is chosen ("/", no root). */
    private static String folder(String dir) {
        try {
            // "/" means no folder was chosen. If there is no root, or listing fails, "/" is
            // returned unchanged.
            return "/".equals(dir) ? ConnectionBase.open(null, -1).listRoots()[0] : dir;
        } catch (Exception e) {
            return dir;
        }
    }

    /**
     * This uses the same lock as the pick in runDownloads. A queued task is either found by the
     * running loop or starts a new runner, so only one runner fetches at a time.
     */
    private synchronized void start() {
        if (this.current == null) {
            new TaskRunner(0, this).start();
        }
    }

    /** Fetches the waiting downloads one after another. */
    public void runDownloads() {
        while (true) {
            DownloadTask task = null;
            synchronized (this) {
                Vector list = (Vector) this.store;
                // The first waiting task is taken, oldest first.
                for (int i = 0; i < list.size() && task == null; i++) {
                    if (((DownloadTask) list.elementAt(i)).status == WAITING) {
                        task = (DownloadTask) list.elementAt(i);
                    }
                }
                // current is cleared under the lock before the loop ends, so a later start
                // launches a new runner.
                this.current = task;
                if (task == null) {
                    return;
                }
                // The task is set to running while the lock is held, so no other runner can take
                // the same task.
                task.status = RUNNING;
            }
            this.update();
            // A fetch that returns false stays stopped if the user stopped it; any other failure
            // becomes failed.
            task.status = this.fetch(task) ? DONE : task.status == STOPPED ? STOPPED : FAILED;
            this.update();
        }
    }

    /** Saves the download list now. */
    public void saveList() {
        flush(this.store, false);
    }

    /** Copies the URL of the task into its file; false when stopped or failed. */
    private boolean fetch(DownloadTask task) {
        HttpConnection http = null;
        InputStream in = null;
        ConnectionBase file = null;
        OutputStream out = null;
        try {
            http = (HttpConnection) lib.Connector.open(task.url.indexOf("://") == -1 ? "http://" + task.url : task.url);
            // getLength gives -1 when the server sends no length.
            task.length = (int) http.getLength();
            in = http.openInputStream();
            file = ConnectionBase.open(task.path, Connector.READ_WRITE);
            if (!file.exists()) {
                file.create();
            }
            out = file.openOutputStream();
            byte[] buffer = new byte[1024];
            // The count restarts at zero, so a restarted download reports from the start.
            task.offset = 0;
            int n;
            long shown = 0;
            while ((n = in.read(buffer)) != -1) {
                // Stop is checked once per chunk of up to 1024 bytes.
                if (task.status == STOPPED) {
                    return false;
                }
                out.write(buffer, 0, n);
                task.offset += n;
                // The list shows the bytes so far, at most once a second.
                if (System.currentTimeMillis() - shown > 1000L) {
                    this.update();
                    shown = System.currentTimeMillis();
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Streams are closed in reverse order of opening, each in its own try, so one failure
            // does not skip the rest.
            try { if (out != null) out.close(); } catch (Exception e) {}
            try { if (file != null) file.close(); } catch (Exception e) {}
            try { if (in != null) in.close(); } catch (Exception e) {}
            try { if (http != null) http.close(); } catch (Exception e) {}
        }
    }

    /** Closing the downloads tab stops the downloads. */
    public void close() {
        Vector list = (Vector) this.store;
        for (int i = 0; i < list.size(); i++) {
            DownloadTask task = (DownloadTask) list.elementAt(i);
            // Done and failed downloads keep their state.
            if (task.status == WAITING || task.status == RUNNING) {
                task.status = STOPPED;
            }
        }
    }

    /**
     * Keeps the download list over a pause or an exit (Game.flushSaveData). The list lives only as
     * long as the program runs, so there is nothing to write.
     */
    public static void flush(Object store, boolean tail) {
    }

    /** The list page shows its rows as text, so no row of kind -122/-123 is painted here. */
    public void paintItem(byte kind, CanvasPainter g, ArrayUtil page, int row) {
    }

    /** Colours of the bars for theme 0 (light) or 1 (dark). */
    public static void applyTheme(int theme) {
        // Any value other than 1 gives the light theme.
        Theme.style = theme == 1 ? 1 : 0;
    }

    public static void cinitclone() {
        // The value for no folder chosen, which folder() maps to the first root.
        saveDirectory = "/";
    }

    public static void clears() {
        saveDirectory = null;
    }
}
