package app.ui;

/** Time constants. */
public final class Clock {
    /** How long a row's stamp stays current against Game.now (Dialog's edit entry). */
    public static final int stampLifetime = 300;

    private Clock() {
    }
}
