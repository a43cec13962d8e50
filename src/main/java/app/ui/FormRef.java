package app.ui;

/** Slot 3 of a choice-page entry (Row.options): the form row the entry belongs to. */
public final class FormRef {
    /** Index of that row in the form's rows. */
    public int index;
}
