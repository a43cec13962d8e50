/*
 * Lets the user pick, add, change and delete SMS text templates kept in one fixed record store
 * shared by all contacts. The constructor loads the stored list and shows itself. Choosing a
 * template copies it into the owning SmsSendForm and returns there. Add, edit and delete open an
 * input dialog tagged 1, 2 or 3, and onResult applies the change only when status is 1. The list
 * is written back only when leaving through Insert or Exit.
 */
package app.phonebook;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import lib.List;
import com.zalvafen.ui.InputForm;
import com.zalvafen.ui.RecordStorage;
import com.zalvafen.ui.ResultListener;

public final class TemplateListForm extends List implements CommandListener, ResultListener
{
    private SmsSendForm owner;
    private Command exitCommand = new Command("Выход", Command.CANCEL, 0);
    private Command insertCommand = new Command("Вставить", Command.OK, 0);
    private Command addCommand = new Command("Добавить", Command.ITEM, 1);
    private Command editCommand = new Command("Редактировать", Command.ITEM, 1);
    private Command deleteCommand = new Command("Удалить", Command.ITEM, 1);

    public TemplateListForm(SmsSendForm owner)
    {
        super("Шаблоны", Choice.IMPLICIT);
        this.owner = owner;
        loadTemplates();
        this.addCommand(this.exitCommand);
        this.addCommand(this.addCommand);
        this.addCommand(this.editCommand);
        this.addCommand(this.deleteCommand);
        this.addCommand(this.insertCommand);
        // Making insert the select command means choosing an item in this implicit list inserts
        // it.
        this.setSelectCommand(this.insertCommand);
        this.setCommandListener(this);
        owner.display.setCurrent(this);
    }

    public final void commandAction(Command c, Displayable s)
    {
        int index = getSelectedIndex();
        if (c == this.insertCommand)
        {
            // On an empty list nothing happens and the list stays shown.
            if (index != -1)
            {
                saveTemplates();
                this.owner.setText(this.getString(index));
                this.owner.display.setCurrent(this.owner);
            }
        }
        else
        {
            if (c == this.exitCommand)
            {
                saveTemplates();
                owner.display.setCurrent(owner);
            }
            else if (c == this.addCommand)
            {
                // Add opens an empty dialog. Edit and delete open it with the selected text, and
                // do nothing when no item is selected.
                new InputForm(1, this.owner.display, this, "Новый", "", 2, true);
            }
            else if (c == this.editCommand)
            {
                if (index != -1)
                {
                    new InputForm(2, this.owner.display, this, "Изменить", this.getString(index), 2, true);
                }
            }
            else if (c == this.deleteCommand)
            {
                if (index != -1)
                {
                    new InputForm(3, this.owner.display, this, "Удалить", this.getString(index), 2, true);
                }
            }
        }
    }

    public final void onResult(int dialogID, int status, String text)
    {
        if (status == 1)
        {
            // dialog 1 = add, 2 = edit, 3 = delete
            switch (dialogID)
            {
                case 1:
                    this.append(text, null);
                    break;

                case 2:
                    // Edit and delete act on the item selected when the result arrives.
                    this.set(this.getSelectedIndex(), text, null);
                    break;

                case 3:
                    this.delete(this.getSelectedIndex());
                    break;
            }
        }
    }

    /**
     * Writes every item to the template store in list order.
     */
    private void saveTemplates()
    {
        RecordStorage rs = new RecordStorage("PPBTEMPLATES");
        String[] recArray = new String[size()];
        for (int i = 0; i < size(); i++)
        {
            recArray[i] = getString(i);
        }
        rs.saveStrings(recArray);
    }

    private void loadTemplates()
    {
        RecordStorage rs = new RecordStorage("PPBTEMPLATES");

        String[] recArray = rs.loadStrings();

        // The list is cleared before filling, and a null array from the store leaves it empty.
        deleteAll();
        if (recArray != null)
        {
            for (int i = 0; i < recArray.length; i++)
            {
                append(recArray[i], null);
            }
        }
    }
}
