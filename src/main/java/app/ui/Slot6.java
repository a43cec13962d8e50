package app.ui;

/**
 * Class id 6. Nothing uses it outside Static; it holds no state.
 */
public final class Slot6 {
    /**
     * Empty: with no static state there is nothing to create or free.
     */
    public static void cinitclone() {
    }

    public static void clears() {
    }
}
