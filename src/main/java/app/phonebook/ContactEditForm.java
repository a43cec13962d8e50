/*
 * Shows one contact's ten inputs so PhoneBookCanvas can add, edit or delete that contact. The
 * constructor reads the canvas's mode, so the caller must set mode before building the form. That
 * mode picks the OK label here, and saveEntry reads the same mode later to decide what OK does.
 * For edit and delete the canvas calls fill after construction. OK hands the whole form back to
 * saveEntry, which reads the public fields directly, and Cancel only shows the list again.
 */
package app.phonebook;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Form;

public final class ContactEditForm extends Form implements CommandListener
{
    private PhoneBookCanvas phoneBook;

    private Command cancelCommand = new Command("Отмена", Command.CANCEL, 0);
    private Command okCommand;
    
    public TextField nameField = new TextField("Имя:", "", 255, TextField.ANY);
    public TextField numberField = new TextField("Номер:", "", 15, TextField.PHONENUMBER);
    /**
     * The selected index is stored as the contact's type and later used as the frame number of the
     * type sprite, so the order of these four options must match the sprite's frames.
     */
    public ChoiceGroup typeChoice = new ChoiceGroup("Тип:", ChoiceGroup.EXCLUSIVE, new String[]
    {
        "рабочий",
        "домашний",
        "основной",
        "мобильный"
    }, null);
    public TextField speedDialField = new TextField("Быстрый набор:", "0", 2, TextField.NUMERIC);
    public TextField homePhoneField = new TextField("Домашний телефон:", "", 15, TextField.PHONENUMBER);
    public TextField addressField = new TextField("Адрес:", "", 255, TextField.ANY);
    public TextField emailField = new TextField("e-mail:", "", 255, TextField.EMAILADDR);
    public TextField websiteField = new TextField("www-сайт:", "", 255, TextField.URL);
    public TextField icqField = new TextField("icq:", "", 15, TextField.PHONENUMBER);
    public TextField noteField = new TextField("Примечание:", "", 255, TextField.ANY);

    public ContactEditForm(PhoneBookCanvas phoneBook)
    {
        super("Инф. о записи");
        this.phoneBook = phoneBook;
        // 1 = add, 2 = edit, 3 = delete
        switch (phoneBook.mode)
        {
            case 1:
                okCommand = new Command("Добавить", Command.OK, 0);
                break;

            case 2:
                okCommand = new Command("Сохранить", Command.OK, 0);
                break;

            case 3:
                okCommand = new Command("Удалить", Command.OK, 0);
                break;
        }
        append(this.nameField);
        append(this.numberField);
        append(this.typeChoice);
        append(this.speedDialField);
        append(this.homePhoneField);
        append(this.addressField);
        append(this.emailField);
        append(this.websiteField);
        append(this.icqField);
        append(this.noteField);
        addCommand(this.cancelCommand);
        addCommand(this.okCommand);
        setCommandListener(this);
    }

    /**
     * Copies a stored contact into the inputs. type must be 0 to 3 to match the four options. Each
     * string must fit its field's size and constraint, because TextField.setString rejects longer
     * or invalid text with IllegalArgumentException. speedDial is turned into text, so 7 becomes
     * "7".
     */
    public final void fill(String name, String number, int type, int speedDial, String homePhone, String address, String email, String website, String icq, String note)
    {
        this.nameField.setString(name);
        this.numberField.setString(number);
        this.typeChoice.setSelectedIndex(type, true);
        this.speedDialField.setString("" + speedDial);
        this.homePhoneField.setString(homePhone);
        this.addressField.setString(address);
        this.emailField.setString(email);
        this.websiteField.setString(website);
        this.icqField.setString(icq);
        this.noteField.setString(note);
    }

    public final void commandAction(Command c, Displayable s)
    {
        if (c == this.cancelCommand)
        {
            this.phoneBook.showPhoneBook();
        }
        else if (c == this.okCommand)
        {
            this.phoneBook.saveEntry(this);
        }
    }
}
