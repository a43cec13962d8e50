package app.ui;

import javax.microedition.lcdui.Command;

import lib.List;

/**
 * A choice list of Game. Choosing an entry of an implicit or exclusive list counts as its first
 * command (Game.commandAction).
 */
public class ChoiceForm extends List {
    /** Choice.IMPLICIT 3, EXCLUSIVE 1 or MULTIPLE 2. */
    public int listType;
    /** The first command added. */
    public Command selectCommand;

    public ChoiceForm(String title, int listType) {
        super(title, listType);
        this.listType = listType;
    }

    public void addCommand(Command command) {
        super.addCommand(command);
        if (this.selectCommand == null) {
            this.selectCommand = command;
        }
    }
}
