package app.ui;

import java.util.Vector;

/**
 * One form control of a page (element kind 12), one form (the record a control's group points
 * to), or one file-browser entry (element kind -121). A page keeps its rows in ArrayUtil.rows; an
 * element reaches its row through ArrayUtil.order. The page stream writes rows field by field
 * (PageBuilder.writeRow, ArrayUtil.readRow).
 */
public final class Row {
    /** 12 for a control, 0 for a form record; file-browser entries: 0 file, 1 directory. */
    public byte type;
    /** Control subtype, the same value as the element's subkind. */
    public byte subtype;
    /** Index in ArrayUtil.rows of the form this control belongs to, -1 for none. */
    public int group = -1;
    public int id;

    /** Control name. */
    public byte[] name;
    /**
     * Current text of a text field, textarea or hidden field (the form sends it), the name of a
     * list row or file, a button's text when it has no label.
     */
    public String text;
    /**
     * When set, a button shows this rather than text, since text is only a button's text when it
     * has no label.
     */
    public String label;
    /** Initial text bytes (a checkbox's value); reset copies them back into text. */
    public byte[] initialText;
    /** Checked state of a checkbox or radio button. */
    public boolean checked;

    /** Options of a select or list row, Object[]{String label, Boolean selected, String value}. */
    public Vector options;
    /** Selected option per slot: [0] the index (single) or 1/0 per option (multiple). */
    public byte[] selection;
    /** Selection at build time, restored by a reset button. */
    public byte[] defaultValue;
    /** [0] == 1: multiple choice. */
    public byte[] modes;
    public int index;
    public int defaultIndex;

    /** [2..3] maximum length (big-endian), [4..7] TextBox constraints. */
    public byte[] attributes;
    public boolean disabled;
    public boolean notify;
    public boolean readOnly;
    public boolean secret;
    public boolean special;
    /** Choosing an option submits the form at once. */
    public boolean submitOnChange;

    /** [0] link mode (form) or bit 2 = parent directory (file browser), [1] hidden-field flags, [2] input kind. */
    public byte[] flags;
    /** Form record: action, enctype and charset bytes. */
    public Vector parts;
    /** Form record: the names the action's $ placeholders take. */
    public Vector keys;
    /** Value bytes a form reference reads (Game.applyFormValues). */
    public Vector data;
    /** File-browser entry path. */
    public String path;

    /**
     * Every field starts at zero, false or null, except group, which starts at -1 so a new row
     * belongs to no form.
     */
    public Row() {
    }
}
