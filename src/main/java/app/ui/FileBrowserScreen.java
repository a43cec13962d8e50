/*
 * Browses the file system through ConnectionBase in one of three modes (plain browsing, picking a
 * folder or picking a file) and renders each listing as a page item built with PageBuilder. The
 * constructor fixes the mode, start path, soft keys and menu, and apply draws currentPath into the
 * caller's item. Key presses, soft keys and menu picks flow through onKey, onAction and select;
 * navigateTo builds the next path and loadDirectory reloads it, falling back to the root listing
 * when a folder cannot be listed. Copy keeps path and name in instance fields, while paste, rename
 * and delete start a TaskRunner with an op code and finish in paste, confirmRename and
 * deleteSelected. currentPath is the shared state, and rememberPath copies it into the static
 * lastDirectory.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileBrowserScreen extends Skin {

	/**
	 * Operation codes handed to TaskRunner together with this screen.
	 */
	private static final byte OP_PASTE = 0;

	private static final byte OP_RENAME = 1;

	private static final byte OP_DELETE = 2;

	/**
	 * Row types stored in each entry; paintItem picks an icon from them, and FLS_PARENT_DIR marks
	 * the ".." row.
	 */
	private static final byte FLS_FILE = 0;

	private static final byte FLS_DIR = 1;

	private static final byte FLS_PARENT_DIR = 3;

	/**
	 * Screen modes, taken from the constructor's int argument.
	 */
	private static final byte MODE_BROWSE = 0;

	private static final byte MODE_PICK_FOLDER = 1;

	private static final byte MODE_PICK_FILE = 2;

	/**
	 * Menu item ids given to Dialog.addItem and dispatched in select.
	 */
	private static final byte MENU_ACTION_DELETE = 21;

	private static final byte MENU_ACTION_COPY = 23;

	private static final byte MENU_ACTION_PASTE = 3;

	private static final byte MENU_ACTION_RENAME = 24;

	private static final byte MENU_ACTION_PROPERTIES = 25;

	private static final byte MENU_CHOOSE_FOLDER = 100;

	private static final byte MENU_CHOOSE_FILE = 102;

	private static final byte MENU_CLEAR_CHOICE = 103;

	private static final byte MENU_BACK = 101;

	/**
	 * Soft keys shown only on the rename form: leftCommand submits it and backCommand returns to
	 * the listing.
	 */
	private Handler leftCommand = null;
	private Handler backCommand = null;
	/**
	 * Holds {newName, oldPath} between onAction starting the rename task and confirmRename reading
	 * it.
	 */
	private Object pendingArgs = null;
	/**
	 * Full path and bare name of the entry copied with the copy command; pasting needs a non-empty
	 * clipboardName.
	 */
	private String clipboardPath = null;
	private String clipboardName = null;
	/**
	 * Static, so it is shared by every instance. The static initializer sets it to "/" and
	 * clears() sets it to null.
	 */
	public static String lastDirectory;
	private byte mode = MODE_BROWSE;
	/**
	 * Set to 0 in the constructor, so every defaultRoot == 0 check in this class passes.
	 */
	private byte defaultRoot = 0;

	/**
	 * Root shortcuts built once per instance by loadRoots; slots can be null.
	 */
	private Label[] roots;

	static {
		Static.regClass(1);
		// Puts lastDirectory at "/" when the class loads.
		cinitclone();
	}

	/**
	 * The screen has no listing until apply is called. A mode outside 0 to 2 leaves currentPath at
	 * "/" with no bars or menu set here.
	 */
	public FileBrowserScreen(Game game, DocumentPainter documentPainter,
							 int mode, int currentFolder) {
		super(game, documentPainter);
		this.mode = (byte) mode;
		this.defaultRoot = 0;
		currentPath = "/";
		if (this.mode == MODE_BROWSE) {
			// The first row is the shared static lastDirectory; the pick modes start from
			// SessionInfo.saveDirectory (the download folder) instead.
			if (this.defaultRoot == 0) currentPath = lastDirectory;

			leftBar = new Handler(WebClient.menuLabels[0], (short) -1);
			rightBar = new Handler(WebClient.menuLabels[7], (short) -1);
			leftCommand = new Handler(WebClient.menuLabels[5], (short) -1);
			backCommand = new Handler(WebClient.menuLabels[1], (short) -1);
			// Browse-mode menu; in the pick modes buildMenu fills this field instead.
			this.menu = new Dialog(10, -121, this.host);
			this.menu.addItem(WebClient.fileLabels[4], MENU_ACTION_DELETE, null);
			this.menu.addItem(WebClient.fileLabels[5], MENU_ACTION_COPY, null);
			this.menu.addItem(WebClient.fileLabels[7], MENU_ACTION_RENAME, null);
			this.menu.addItem(WebClient.fileLabels[9], MENU_ACTION_PROPERTIES, null);
			this.menu.addItem(WebClient.fileLabels[6], MENU_ACTION_PASTE, null);
			this.menu.addItem(WebClient.fileLabels[20], MENU_BACK, null);
			// Goes through the local setBars so the left key is hidden when the start path is the
			// root.
			setBars(leftBar, rightBar);
		} else if (this.mode == MODE_PICK_FOLDER) {
			if (this.defaultRoot == 0) currentPath = SessionInfo.saveDirectory;

			leftBar = new Handler(WebClient.menuLabels[0], (short) -1);
			rightBar = new Handler(WebClient.menuLabels[7], (short) -1);

			buildMenu(MODE_PICK_FOLDER);
			setBars(leftBar, rightBar);
		} else if (this.mode == MODE_PICK_FILE) {
			currentPath = SessionInfo.saveDirectory;

			leftBar = new Handler(WebClient.menuLabels[0], (short) -1);
			rightBar = new Handler(WebClient.menuLabels[7], (short) -1);

			buildMenu(MODE_PICK_FILE);
			setBars(leftBar, rightBar);
		}
		// Roots are loaded after the path is chosen; loadDirectory shows them only when the
		// listing is the root.
		roots = loadRoots();
	}

	/**
	 * At the root the left soft key is dropped and only the right one is shown.
	 */
	public final void setBars(Handler left, Handler right) {
		if (isRoot()) {
			focus.setBars(null, right);
			return;
		}
		focus.setBars(left, right);
	}

	/**
	 * Renders currentPath into the given item; a null item makes loadDirectory create one.
	 */
	public final void apply(ArrayUtil item) {
		loadDirectory(item, currentPath);
	}

	private final boolean isRoot() {
		return "/".equals(currentPath);
	}

	/**
	 * Lists a path into a page item. A non-root path that throws or gives a null list falls back
	 * to listing the roots. currentPath changes only after a listing succeeds, so a failure keeps
	 * the old folder for rememberPath.
	 */
	private void loadDirectory(ArrayUtil item, String path) {
		String[] list = null;
		ConnectionBase conn = null;
		try {
			if (!"/".equals(path)) {
				conn = ConnectionBase.open(path, Connector.READ_WRITE);
				try {
					if (conn != null) list = conn.list();
				} catch (Exception e) {
					path = "/";
				} finally {
					if (list == null) path = "/";
				}
			}
			if ("/".equals(path)) {
				ConnectionBase rootConn = ConnectionBase.open(null, -1);
				list = rootConn != null ? rootConn.listRoots() : null;
			}
			if (list == null) {
				// Both listings failed: a permission message is shown when Game.isAccessAllowed()
				// is false, otherwise a generic error.
				if (!Game.isAccessAllowed()) {
					this.host.showMessage(WebClient.infoMessages[50] + WebClient.fileLabels[33]);
				} else {
					this.host.showError();
				}
				rememberPath();
				return;
			}

			currentPath = path;

			if (item == null) item = new ArrayUtil();
			// The id "ext:fls" is also the prefix of the rename and properties form ids.
			item.setId("ext:fls");
			item.layout = 4;
			item.options |= 8;
			PageBuilder b = PageBuilder.create(item);
			b.setSize(512, 2);
			b.setTitle(currentPath);
			b.endTitle();
			// A subfolder starts with a ".." row; the root starts with the non-null root
			// shortcuts, followed by the entries from listRoots.
			if (!isRoot()) {
				b.addLabel(createEntry("..", "..", FLS_PARENT_DIR));
			} else {
				for (int i = 0; i < roots.length; i++) {
					if (roots[i] != null) b.addLabel(roots[i]);
				}
			}
			// Focus starts on the first row.
			item.selected = 0;
			// directories in the first pass, files in the second
			for (int pass = 0; pass < 2; pass++) {
				for (int i = 0; list != null && i < list.length; i++) {
					String name = list[i];
					boolean isFile = !name.endsWith("/");
					if (isFile && pass == 0 || !isFile && pass == 1) {
						continue;
					}
					int slash = name.indexOf('/');
					// Skips names with a slash before the end, e.g. "a/b/"; "Music/" is kept and
					// becomes "Music" on the next line.
					if (slash >= 0 && slash < name.length() - 1) continue;

					if (!isFile) name = name.substring(0, name.length() - 1);

					b.addLabel(createEntry(name, name, isFile ? FLS_FILE : FLS_DIR));
				}
			}
			b.closeBody();
			b.finish();
			this.focus.addItem(item);
			setBars(leftBar, rightBar);
			return;
		} catch (Exception e) {
			rememberPath();
			String emsg = e.toString().toLowerCase();
			if (emsg.indexOf("securityexception") != -1) {
				this.host.showMessage(WebClient.infoMessages[50] + WebClient.fileLabels[33]);
			} else {
				this.host.showError();
			}
			return;
		} finally {
			try {
				// Closes the listing connection on every path out of the method, including the
				// early returns.
				if (conn != null && !conn.isClosed()) conn.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Routes soft-key presses. Any source not matched here is passed to focus.dispatchAction.
	 */
	public final void onAction(Handler source) {
		if (source == null) return;

		if (source == leftBar) {
			this.focus.ownView.open(this.focus);
			this.focus.requestRepaint();
		} else if (source == rightBar) {
			// The right key first closes an open view (state 1). Otherwise it goes up one folder,
			// or closes the screen when already at the root.
			if (this.focus.ownView != null && this.focus.ownView.state == 1) {
				this.focus.ownView.close();
				this.focus.requestRepaint();
			} else {
				if (!isRoot()) {
					navigateTo(null);
				} else {
					rememberPath();
					this.host.close();
				}
			}
		} else if (source == backCommand) {
			setBars(leftBar, rightBar);
			focus.navigateTo((byte) -1);
		} else if (source == leftCommand) {
			// Reads the submitted form. Only the rename form starts a task, but the listing is
			// reloaded for any form.
			ArrayUtil item = focus.getSelectedItem();
			Hashtable fields = Bytes.parseForm(item);

			if (item.id.equals("ext:fls-rename")) {
				String newName = (String) fields.get("n");
				String oldName = (String) fields.get("h");
				if (newName != null && oldName != null) {
					// Order is {new name "n", full old path "h"}, which confirmRename expects.
					pendingArgs = new String[]{newName, oldName};
					new TaskRunner(OP_RENAME, this).start();
				}
			}
			navigateTo("");
		} else if (source != null && focus != null) {
			focus.dispatchAction(source);
		}
	}

	/**
	 * Saves currentPath to the shared lastDirectory and releases focus; called on every exit and
	 * on listing failure.
	 */
	private final void rememberPath() {
		lastDirectory = currentPath;
		focus.release();
	}

	private boolean hasSelection() {
		if (focus.getSelectedItem().selected != -1) return true;

		return false;
	}

	/**
	 * currentPath ends with '/', so plain concatenation works, e.g. "/E:/Music/" + "a.mp3".
	 */
	private String getSelectedPath() {
		return currentPath + getSelectedName();
	}

	private String getSelectedName() {
		ArrayUtil item = focus.getSelectedItem();
		// selected is a display index; order maps it to the position in rows.
		short id = item.order[item.selected];
		return ((Row) item.rows.elementAt(id)).path;
	}

	/**
	 * Menu dispatcher. The delete, rename, properties and choose-file cases return early when
	 * nothing is selected or canModify() is false.
	 */
	public final void select(byte id) {
		switch (id) {
			// Id 1 acts like the select key 8.
			case 1:
				onKey(8);
				return;
			case MENU_ACTION_DELETE:
				if (!hasSelection()) return;
				if (!canModify()) return;

				// a false result means no confirmation is pending, so delete right away
				if (!this.focus.beginInput((byte) -121, id, null)) {
					new TaskRunner(OP_DELETE, this).start();
				}
				break;
			case MENU_CHOOSE_FOLDER:
				// Outside folder-pick mode this item only closes the screen.
				if (this.mode == MODE_PICK_FOLDER) {
					this.focus.parent.setLabel(this.currentPath);
					rememberPath();
					if (this.defaultRoot == 0) SessionInfo.saveDirectory = this.currentPath;
				}
				this.host.close();
				break;
			case MENU_BACK:
				rememberPath();
				this.host.close();
				break;
			case MENU_ACTION_COPY: {
				int flags = getSelectedFlags();
				boolean canCopy = false;
				if (flags == -1) canCopy = false;
				// Copying is allowed only when flag bit 1 of the selected row is clear; otherwise
				// an error is shown.
				if (!Bytes.hasFlag(flags, 1)) canCopy = true;
				if (canCopy) {
					clipboardPath = getSelectedPath();
					clipboardName = getSelectedName();
					this.host.showMessage(WebClient.fileLabels[17]);
				} else {
					this.host.showError();
				}
				break;
			}
			case MENU_ACTION_PASTE:
				// A paste with an empty clipboard only shows a message.
				if (!hasClipboard()) {
					this.host.showMessage(WebClient.fileLabels[18]);
					return;
				}
				new TaskRunner(OP_PASTE, this).start();
				break;
			case MENU_ACTION_RENAME:
				if (!hasSelection()) return;
				if (!canModify()) return;

				// Builds the rename form: input "n" starts with the current name, and hidden field
				// "h" carries the full path for onAction.
				ArrayUtil item = new ArrayUtil();
				try {
					item.setType(7);
					item.setId(new StringBuffer().append("ext:fls").append("-rename").toString());
					item.layout = 4;
					PageBuilder b = PageBuilder.create(item);
					b.setSize(512, 2);
					b.setTitle(WebClient.fileLabels[7]);
					b.endTitle();
					b.addText(getSelectedPath(), -1);
					b.newLine();
					byte[] nameKey = Bytes.toBytes("n");
					b.addInput(nameKey, Bytes.toBytes(getSelectedName()), nameKey, 4, 0, 512, 18, -1,
							false);
					byte[] pathKey = Bytes.toBytes("h");
					b.addHidden(pathKey, Bytes.toBytes(getSelectedPath()), -1, pathKey);
					b.closeBody();
					b.finish();
					this.focus.addItem(item);
					this.focus.setBars(leftCommand, backCommand);
				} catch (Exception e) {
				} finally {
					this.focus.requestRepaint();
				}
				break;
			case MENU_ACTION_PROPERTIES:
				if (!hasSelection()) return;
				if (!canModify()) return;

				// Builds a read-only properties page for the selection. Any failure skips adding
				// the page, but the connection is closed and a repaint is requested either way.
				item = new ArrayUtil();
				ConnectionBase file = null;
				try {
					item.setType(7);
					item.setId(new StringBuffer().append("ext:fls").append("-attribute").toString());
					item.layout = 4;
					PageBuilder b = PageBuilder.create(item);
					b.setSize(512, 0);
					b.setTitle(WebClient.fileLabels[9]);
					b.endTitle();
					b.setColor(1602765, true);
					b.addText(WebClient.fileLabels[16] + ':', -1);
					b.setBold(true);
					b.addText(getSelectedName(), -1);
					b.newLine();
					b.setColor(5215437, true);
					b.addText(WebClient.fileLabels[10] + ':', -1);
					b.setBold(true);
					b.addText(currentPath, -1);
					b.newLine();

					file = ConnectionBase.open(getSelectedPath(), Connector.READ_WRITE);

					b.setColor(6535423, true);
					b.addText(WebClient.fileLabels[11] + ':', -1);
					b.setBold(true);
					// Directories report directorySize, files fileSize, both cast to int for
					// formatting.
					b.addText(Bytes.formatSize((int) (file.isDirectory() ? file.directorySize() : file.fileSize())), -1);
					b.newParagraph();
					b.addText(WebClient.fileLabels[12] + ':', -1);
					b.addText(Bytes.formatDate(-1, 0, file.lastModified()), -1);
					b.newParagraph();
					b.addText(WebClient.fileLabels[13] + ':', -1);
					b.addText(file.canRead() ? "Да" : "Нет", -1);
					b.newLine();
					b.addText(WebClient.fileLabels[14] + ':', -1);
					b.addText(file.canWrite() ? "Да" : "Нет", -1);
					b.newLine();
					b.addText(WebClient.fileLabels[15] + ':', -1);
					b.addText(file.isHidden() ? "Да" : "Нет", -1);
					b.newLine();

					b.closeBody();
					b.finish();
					this.focus.addItem(item);
					this.focus.setBars(null, backCommand);
				} catch (Exception e) {
				} finally {
					try {
						if (file != null && !file.isClosed()) file.close();
					} catch (Exception e) {
					}
					this.focus.requestRepaint();
				}
				break;
			case MENU_CHOOSE_FILE:
				if (!hasSelection()) return;
				if (!canModify()) return;

				int flags = getSelectedFlags();
				// Only rows with a selection and flag bit 1 clear can be chosen.
				boolean canChoose = flags != -1 && !Bytes.hasFlag(flags, 1);

				if (!canChoose) return;

				if (this.mode == MODE_PICK_FILE) {
					if (this.host != null) {
						// Sets the target label to the full path and remembers the folder for the
						// next file pick.
						this.host.getTarget().setLabel(getSelectedPath());
						SessionInfo.saveDirectory = this.currentPath;
					}
					rememberPath();
				}
				this.host.close();
				break;
			case MENU_CLEAR_CHOICE:
				// Clears the chosen path but leaves the screen open, unlike the other choice
				// items.
				if (this.host != null) {
					this.host.getTarget().setLabel("");
				}
				rememberPath();
		}
	}

	/**
	 * Reloads the current folder whether or not the copy worked, then reports the outcome.
	 */
	public final void paste() {
		if (pasteClipboard()) {
			navigateTo("");
			this.host.showDone();
		} else {
			navigateTo("");
			this.host.showError();
		}
	}

	public final boolean hasClipboard() {
		if (clipboardName != null && clipboardName.length() > 0) return true;

		return false;
	}

	/**
	 * Streams one file into an output stream that the caller owns and closes. Reading stops at end
	 * of file or when progress stops running. Any Throwable is swallowed, so the caller gets no
	 * sign of failure.
	 */
	public final static void copyFile(String src, OutputStream out,
										  ProgressTask progress, int itemIndex, int
			totalItems) {
		ConnectionBase file = null;
		InputStream in = null;
		try {
			file = ConnectionBase.open(src, Connector.READ_WRITE);
			if (!file.isDirectory() && file.exists()) in = file.openInputStream();
			if (in != null) {
				byte[] b = new byte[10240];

				int copied = 0;
				StringBuffer status = new StringBuffer(WebClient.taskLabels[24]);

				int count;
				long lastStatus = 0;
				long total = file.fileSize();
				// Reads in 10240-byte chunks; the while condition also checks progress before each
				// write.
				while ((count = in.read(b)) != -1 && progress.isRunning()) {
					out.write(b, 0, count);

					copied += count;

					// lastStatus begins at 0, so the first chunk always updates the status, and after
					// that at most once a second.
					if (System.currentTimeMillis() - lastStatus > 1000L) {
						// Cuts the buffer back to the label prefix, so each update rebuilds the
						// counters, e.g. " [1/3] " for itemIndex 0 of 3, then copied/total.
						status.setLength(WebClient.taskLabels[24].length());
						if (totalItems > 1) {
							status.append(" [").append(itemIndex + 1).append('/').append(totalItems).append(
									"] ");
						}
						status.append(Bytes.formatSize(copied)).append('/').append(Bytes
								.formatSize(total));

						String guiMsg = status.toString();

						if (progress.isRunning()) progress.setStatus(guiMsg);
						lastStatus = System.currentTimeMillis();
					}
				}
				Bytes.collectGarbage();
			}
		} catch (Throwable e) {
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
			try {
				if (file != null && !file.isClosed()) file.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Copies the clipboard file into the current folder under its own name. It refuses when
	 * nothing is copied, at the root, or when the target is the source itself, e.g. clipboardPath
	 * "/E:/x/a.txt" with currentPath "/E:/x/".
	 */
	private final boolean pasteClipboard() {
		if (clipboardName == null || clipboardName.length() == 0 || isRoot() || clipboardPath.equals(currentPath + clipboardName)) return false;

		ConnectionBase dest = null;
		ConnectionBase src = null;

		InputStream in = null;
		OutputStream out = null;

		boolean success = false;
		try {
			// The copy goes under the clipboard name into the current directory; an existing
			// target is deleted first, so that no old bytes stay behind the copy.
			dest = ConnectionBase.open(currentPath + clipboardName, Connector.READ_WRITE);
			src = ConnectionBase.open(clipboardPath, Connector.READ_WRITE);
			if (dest.exists()) dest.delete();
			dest.create();

			in = src.openInputStream();
			out = dest.openOutputStream();

			int count = 0;
			byte[] b = new byte[1024];

			// Any read of 0 or fewer bytes ends the copy.
			while ((count = in.read(b, 0, b.length)) > 0) {
				out.write(b, 0, count);
			}

			// Closing here, before success is set, makes a failed close count as a failed paste;
			// the finally block closes again.
			in.close();
			out.close();
			success = true;
		} catch (Exception e) {
			success = false;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
			try {
				if (out != null) out.close();
			} catch (Exception e) {
			}
			try {
				if (src != null && !src.isClosed()) src.close();
			} catch (Exception e) {
			}
			try {
				if (dest != null && !dest.isClosed()) dest.close();
			} catch (Exception e) {
			}
		}
		return success;
	}

	public final void confirmRename() {
		// Expects pendingArgs set by onAction as {newName, oldPath}; args[1] is the full old
		// path taken from the hidden field "h".
		String[] args = (String[]) pendingArgs;
		String oldPath = args[1];
		String newName = args[0];

		// The current folder is reloaded either way so the listing shows the new name.
		if (renameFile(oldPath, newName)) {
			navigateTo("");
			this.host.showDone();
		} else {
			navigateTo("");
			this.host.showError();
		}
	}

	/**
	 * Returns false for an empty path or name and for any exception from open or rename.
	 */
	public static boolean renameFile(String path, String newName) {
		ConnectionBase file = null;
		try {
			boolean success = false;
			if (!Bytes.isNotEmpty(path) || !Bytes.isNotEmpty(newName)) return success;

			file = ConnectionBase.open(path, Connector.READ_WRITE);
			file.rename(newName);
			success = true;
			return success;
		} catch (Exception e) {
			boolean success = false;
			return success;
		} finally {
			try {
				if (file != null && !file.isClosed()) file.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Deletes whatever row is selected when this runs, then reloads the folder and reports.
	 */
	public final void deleteSelected() {
		if (deleteFile(getSelectedPath())) {
			navigateTo("");
			this.host.showDone();
		} else {
			navigateTo("");
			this.host.showError();
		}
	}

	/**
	 * Only an Exception makes the result false; a Throwable that is not an Exception is caught and
	 * true is returned.
	 */
	public static boolean deleteFile(String path) {
		ConnectionBase file = null;
		boolean deleted = true;
		try {
			file = ConnectionBase.open(path, Connector.READ_WRITE);
			file.delete();
		} catch (Exception e) {
			deleted = false;
		} catch (Throwable e) {
		} finally {
			try {
				if (file != null && !file.isClosed()) file.close();
			} catch (Exception e) {
			}
		}
		return deleted;
	}

	/**
	 * Keys go first to an open view, then to an open context panel, and only then to the list.
	 */
	public final void onKey(int keyCode) {
		if (focus.ownView != null && focus.ownView.state == 1) {
			focus.ownView.handleKey(keyCode);
			return;
		}

		if (this.focus.contextPanel != null &&
				this.focus.contextPanel.state == 1) {
			this.focus.contextPanel.handleKey(keyCode);
			return;
		}

		switch (keyCode) {
			// Deletes the selection, after the confirmation.
			case -8:
				select(MENU_ACTION_DELETE);
				return;
			case -7:
				onAction(focus.getRightBar());
				return;
			case -6:
				onAction(focus.getLeftBar());
				return;
			case 8:
			case 53:
				boolean handled = true;
				ArrayUtil item = focus.getSelectedItem();
				short id = item.selected;
				// Only rows whose kind is -121 are handled here; other rows fall through to
				// runCommand. With no selection (id < 0) the key is used up and nothing happens.
				if (id >= 0 && item.kinds[id] != -121) {
					handled = false;
				} else if (id >= 0) {
					byte type = item.subKinds[id];
					Row row = (Row) item.rows
							.elementAt(item.order[id]);

					// Type 1 rows are folders: flag bit 2 means go up a level, otherwise open the
					// row's path. Type 0 rows are files, which only do something in the two pick
					// modes.
					if (type == 1) {
						if (Bytes.hasFlag(row.flags[0], 2)) {
							navigateTo(null);
						} else {
							navigateTo(row.path);
						}
					} else if (type == 0) {
						if (this.mode == MODE_PICK_FOLDER) {
							select(MENU_CHOOSE_FOLDER);
						} else if (this.mode == MODE_PICK_FILE) {
							select(MENU_CHOOSE_FILE);
						}
					}
				}
				if (handled) return;
		}

		this.focus.runCommand(keyCode);
	}

	/**
	 * False with no selection or when flag bit 2 is set, the same bit that marks the go-up row in
	 * onKey.
	 */
	public final boolean canModify() {
		int flags = getSelectedFlags();
		if (flags == -1) return false;

		return !Bytes.hasFlag(flags, 2);
	}

	/**
	 * Returns -1 when nothing is selected, which callers treat as "not allowed".
	 */
	private final int getSelectedFlags() {
		ArrayUtil item = focus.getSelectedItem();
		short id = item.selected;
		if (id < 0) return -1;

		return ((Row) item.rows.
				elementAt(item.order[id])).flags[0];
	}

	/**
	 * A null name goes up a level (nothing happens at the root), "" reloads the current folder,
	 * and any other name goes into that subfolder, e.g. "/E:/" + "Music" gives "/E:/Music/".
	 */
	private void navigateTo(String name) {
		StringBuffer path = new StringBuffer(30);
		if (name == null) {
			if (isRoot()) return;

			path.append(parentPath(currentPath));
		} else {
			path.append(currentPath).append(name);
			if (!"".equals(name) && !name.endsWith("/")) path.append('/');

		}
		loadDirectory(null, path.toString());
		this.focus.requestRepaint();
	}

	/**
	 * Keeps everything up to and including the second-to-last slash, e.g. "/E:/Music/": the slash
	 * at 9 is counted, then the slash at 3 gives "/E:/"; for "/E:/" the slash at 0 gives "/".
	 * navigateTo never passes the root.
	 */
	private static String parentPath(String path) {
		String parent = path;
		int cnt = 0;
		for (int i = path.length() - 1; i >= 0; i--) {
			if (path.charAt(i) != '/') continue;
			if (cnt == 1) {
				cnt = i;
				break;
			}
			++cnt;
		}
		if (cnt >= 0) {
			parent = parent.substring(0, cnt + 1);
		}
		return parent;
	}

	/**
	 * Draws one list row: an optional focus bar, an icon chosen by type, then the name clipped to
	 * the width.
	 */
	public final static void paintItem(CanvasPainter g, ArrayUtil item, int i,
									   int focusColor,
									   Game game) {
		Row row = (Row) item.rows.elementAt(item.order[i]);

		boolean isFocused = i == item.selected;
		short x = item.xs[i];
		int y = item.ys[i];
		int h = item.heights[i];
		// Centers a 15-pixel-high icon, e.g. h 25 puts it at y + 5.
		int textY = y + (h - 15 >> 1);
		if (isFocused) {
			g.pushState();
			g.setColor(focusColor);
			// The bar starts 15 pixels (8 + 5 + 2) to the right of x so the icon stays uncovered;
			// the text uses the same offset and width.
			g.fillRect((x + 8 + 5) + 2, y, item.widths[i] - 8 - 5 - 2, h, true);
			g.popState();
		}
		Image icon = null;
		// Folders use icon 23 when flag bit 2 is set and 22 otherwise, and files use 24; any other
		// type gets no icon.
		if (row.type == FLS_DIR) {
			if (Bytes.hasFlag(row.flags[0], 2)) {
				icon = game.getListIcon(23);
			} else {
				icon = game.getListIcon(22);
			}
		} else if (row.type == FLS_FILE) {
			icon = game.getListIcon(24);
		}
		g.drawImage(icon, x, textY, Graphics.TOP | Graphics.LEFT);
		if (isFocused) {
			g.setColor(16777215);
		} else {
			g.setColor(1869550);
		}
		String name = null;
		try {
			name = Bytes.decodeText(row.text);
		} catch (IOException e) {
		}
		int fit = Bytes.fitLength(name, item.widths[i] - 8 - 5 - 2,
				item.font);

		// A name that does not fit is cut to the fitting length and ".." is added.
		if (fit != name.length()) {
			name = name.substring(0, fit);

			name = Bytes.concat(name, "..");
		}
		g.setFont(Bytes.getFont(item.font));
		g.drawAlignedOpt(name, x + 8 + 5 + 2, y, item.widths[i] - 8 - 5 - 2, h, 1, 2,
				true);
	}

	/**
	 * Fills the menu for the two pick modes; any other mode gets an empty menu.
	 */
	private final void buildMenu(int mode) {
		this.menu = new Dialog(10, -121, this.host);
		if (mode == MODE_PICK_FOLDER) {
			this.menu.addItem(WebClient.fileLabels[19], MENU_CHOOSE_FOLDER,
					null);
			this.menu.addItem(WebClient.fileLabels[20], MENU_BACK, null);
		} else if (mode == MODE_PICK_FILE) {
			this.menu.addItem(WebClient.fileLabels[21], MENU_CHOOSE_FILE,
					null);
			this.menu.addItem(WebClient.fileLabels[46], MENU_CLEAR_CHOICE,
					null);
			this.menu.addItem(WebClient.fileLabels[20], MENU_BACK, null);
		}
	}

	/**
	 * Builds up to five root shortcuts. On platform 0, and on platform 3 except variant 1, they
	 * come from the fileconn.dir system properties. Platform 3 variant 1 uses three fixed paths,
	 * and any other platform has no shortcuts.
	 */
	private static Label[] loadRoots() {
		Label[] roots = new Label[5];
		String[] names = new String[5];
		String[] paths = new String[5];
		if (Bytes.platform == 0 || (Bytes.platform == 3 && Bytes.platformVariant != 1)) {
			names[0] = Bytes.getProperty("fileconn.dir.graphics.name");
			paths[0] = Bytes.getProperty("fileconn.dir.graphics");
			names[1] = Bytes.getProperty("fileconn.dir.music.name");
			paths[1] = Bytes.getProperty("fileconn.dir.music");
			names[2] = Bytes.getProperty("fileconn.dir.tones.name");
			paths[2] = Bytes.getProperty("fileconn.dir.tones");
			names[3] = Bytes.getProperty("fileconn.dir.photos.name");
			paths[3] = Bytes.getProperty("fileconn.dir.photos");
			names[4] = Bytes.getProperty("fileconn.dir.videos.name");
			paths[4] = Bytes.getProperty("fileconn.dir.videos");

			String prefix = "file://";
			try {
				for (int i = 0; i < names.length; i++) {
					names[i] = lastSegment(names[i]);

					// A name that is null, or whose first character has a code of 256 or less, is
					// replaced by the matching label 41 + i.
					if (names[i] == null || (names[i] != null && names[i].charAt(0) <= 256)) {
						names[i] = WebClient.fileLabels[41 + i];
					}
				}
				// strip the "file://" prefix together with the following slash
				int skipPrefix = prefix.length();
				for (int i = 0; i < paths.length; i++) {
					if (paths[i] == null || !paths[i].startsWith(prefix)) continue;
					paths[i] = paths[i].substring(skipPrefix + 1);
				}
			} catch (Exception e) {
			}
		} else if (Bytes.platform == 3 && Bytes.platformVariant == 1) {
			names[0] = WebClient.fileLabels[41];
			paths[0] = "Nand/picture/";
			names[1] = WebClient.fileLabels[42];
			paths[1] = "Nand/music/";
			names[2] = WebClient.fileLabels[45];
			paths[2] = "Nand/video/";
		}
		// createEntry returns null for a null path, so the array can hold gaps; loadDirectory skips
		// null entries.
		for (int i = 0; i < names.length; i++)
			roots[i] = createEntry(names[i], paths[i], FLS_DIR);

		return roots;
	}

	/**
	 * Returns null for a null path, which leaves a gap in roots.
	 */
	private static Label createEntry(String name, String path, byte type) {
		if (path == null) return null;

		Label entry = new Label();
		entry.path = path;
		entry.title = name;
		entry.type = type;
		return entry;
	}

	private static String lastSegment(String path) {
		if (path != null && path.length() > 1) {
			String last = path;
			try {
				if (last.endsWith("/")) {
					last = last.substring(0, last.length() - 1);
				}
				int slash = last.lastIndexOf('/');
				if (slash >= 0 && slash < last.length()) {
					last = last.substring(slash + 1);
				}
			} catch (Exception e) {
			}
			return last;
		}
		return path;
	}

	public static void cinitclone() {
		lastDirectory = "/";
	}

	/**
	 * Sets the shared lastDirectory to null; a later browse-mode screen then starts from that null
	 * path.
	 */
	public static void clears() {
		lastDirectory = null;
	}
}
