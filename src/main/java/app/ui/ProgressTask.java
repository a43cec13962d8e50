package app.ui;

/**
 * A running transfer that reports its progress: FileBrowserScreen.copyFile stops copying once
 * isRunning() is false and shows its progress text through setStatus.
 */
public interface ProgressTask {
    /**
     * Checked before each chunk is copied; false stops the copy early.
     */
    boolean isRunning();

    /**
     * Takes the progress text to show.
     */
    void setStatus(String text);
}
