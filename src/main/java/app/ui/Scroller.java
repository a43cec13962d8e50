package app.ui;

/** Scroll position kept across a screen rotation; Game resets it to 0 when it rotates. */
public final class Scroller {
    /** Reset by PageBuilder.cinitclone/clears (this class has no id of its own). */
    public static int position;

    /**
     * No instances; all its state is the static position.
     */
    private Scroller() {
    }
}
