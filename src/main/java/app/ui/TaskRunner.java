/*
 * Runs one numbered action for its target on its own thread. run checks the target's type in a
 * fixed order and maps the action code to a single call. An unknown code or an unmatched type
 * returns without doing any work. Starting the thread keeps that call off the starting thread.
 */
package app.ui;

// Runs one task of its target on a separate thread.
public final class TaskRunner extends Thread
{
    private Object               target    = null;    // SessionInfo | FileBrowserScreen | Controller | Game

    /**
     * Picks the call within the target's branch; a code outside that branch's cases does nothing.
     */
    private int                  action    = 0;

    public TaskRunner(int action, Object target)
    {
        this.action = action;
        this.target = target;
    }

    // Executes the assigned task based on the target type and action code.
    public final void run()
    {
        // Only the first matching type runs, so a target matching more than one type takes this
        // earliest branch.
        if (this.target instanceof SessionInfo)
        {
            SessionInfo downloads = (SessionInfo) this.target;
            switch (this.action)
            {
                case 0:
                    downloads.runDownloads();
                    return;
                case 1:
                    downloads.saveList();
                    return;
                default:
                    return;
            }
        }
        else if (this.target instanceof FileBrowserScreen)
        {
            FileBrowserScreen browser = (FileBrowserScreen) this.target;
            switch (this.action)
            {
                case 0:
                    browser.paste();
                    return;
                case 1:
                    browser.confirmRename();
                    return;
                case 2:
                    browser.deleteSelected();
                    return;
                default:
                    return;
            }
        }
        else if (this.target instanceof Controller)
        {
            // This branch and the Game branch call static methods; the target only selects the
            // branch.
            switch (this.action)
            {
                case 0:
                    Controller.cancelAll();
                    return;
                case 1:
                    Controller.releaseCaches();
                    return;
                default:
                    return;
            }
        }
        else if (this.target instanceof Game)
        {
            switch (this.action)
            {
                case 0:
                    Game.runPrimary();
                    return;
                case 1:
                    Game.runSecondary();
                    return;
                default:
                    return;
            }
        }
    }
}
