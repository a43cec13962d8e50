package app.ui;

import javax.microedition.lcdui.Command;

/**
 * A soft-key or menu command. The canvas paints its label on a soft bar and hands it to the page
 * when the key is pressed; on an lcdui screen it is an ordinary Command, told apart by its code.
 */
public class Handler extends Command {
    /** Action code: -1 none; 12 goes back (Game.handleAction); 600-900 are lcdui screen commands. */
    public short code;

    /** A screen command of priority 1. */
    public Handler(String label, short code) {
        // Shorthand for a Command.SCREEN command of priority 1.
        this(label, code, Command.SCREEN, 1);
    }

    public Handler(String label, short code, int commandType, int priority) {
        super(label, commandType, priority);
        // The code travels with the Command, so the page or screen acts on the code, not on the
        // label.
        this.code = code;
    }
}
