package app.ui;

import java.util.TimerTask;

/** Timer step of the popup bubble: action 0 starts hiding it (Game.showPopup schedules it). */
public final class RefreshTask extends TimerTask {
    private final int action;
    private final Game game;

    public RefreshTask(int action, Game game) {
        this.action = action;
        this.game = game;
    }

    public final void run() {
        // Only action 0 does anything; a task made with any other action leaves the popup as it
        // is.
        if (this.action == 0) {
            this.game.collapsePopup();
        }
    }
}
