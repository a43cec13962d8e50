package app.ui;

import java.util.Vector;

/**
 * A form submission that sends local files (the file fields chosen with the file picker). Game
 * hands it to the Controller that sends the form; that Controller copies the files
 * (FileBrowserScreen.copyFile) while this session reports the progress.
 */
public final class FormSession implements ProgressTask {
    private final Game game;
    /** The Controller sending the form. */
    public Controller controller;
    /** The file fields of the form (Row, kind 12 subtype 6, 61 or 62); Row.text is the file's path. */
    public Vector files = new Vector();

    public FormSession(Game game, ArrayUtil form) {
        this.game = game;
        // A null form or one without rows gives an empty list, and isValid is then false.
        Vector rows = form == null ? null : form.rows;
        for (int i = 0; rows != null && i < rows.size(); i++) {
            Row row = (Row) rows.elementAt(i);
            // Only file fields with a chosen path are kept, so isValid means there is at least one
            // real file to send.
            if (row != null && row.type == 12 && (row.subtype == 6 || row.subtype == 61 || row.subtype == 62)
                    && !Bytes.isBlank(row.text)) {
                this.files.addElement(row);
            }
        }
    }

    /** True when the form has a file to send. */
    public boolean isValid() {
        return this.files.size() > 0;
    }

    public boolean isRunning() {
        // False until the Controller is assigned, and again once it is no longer active.
        return this.controller != null && this.controller.isActive();
    }

    public void setStatus(String text) {
        this.game.showPopup(text);
    }
}
