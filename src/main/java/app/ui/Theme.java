package app.ui;

/** The colour scheme Game paints its bars in: 0 = light (blue), 1 = dark. */
public final class Theme {
    /** Set with the theme (SessionInfo.applyTheme); reset by PageBuilder.cinitclone/clears. */
    public static int style;

    /**
     * Only the static field is used; the class is never instantiated.
     */
    private Theme() {
    }
}
