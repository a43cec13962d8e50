/*
 * Composes and sends one text message. Constructing the form records the screen that was current
 * and shows the form at once. Send starts a new thread running run, which opens an sms: connection
 * to the typed number, sends the text and returns to the recorded screen. A failure instead opens
 * an error dialog, and its result brings this form back. TemplateListForm fills in the text
 * through setText.
 */
package app.phonebook;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import lib.Connector;
import lib.Display;
import lib.Form;
import lib.MIDlet;
import com.zalvafen.ui.InputForm;
import com.zalvafen.ui.ResultListener;

public final class SmsSendForm extends Form implements Runnable, CommandListener, ResultListener
{

	public Display display;
	private Displayable previousScreen;
	private Command exitCommand = new Command("Выход", Command.CANCEL, 0);
	private Command sendCommand = new Command("Послать", Command.OK, 0);
	private Command templatesCommand = new Command("Шаблоны", Command.ITEM, 1);
	private TextField phoneField = new TextField("Номер телефона:", "", 32, TextField.PHONENUMBER);
	private TextField textField = new TextField("Текст:", "", 160, TextField.ANY);
	private Thread sendThread;

	public SmsSendForm(MIDlet midlet, String phoneNumber)
	{
		super("Отправка SMS");
		this.display = Display.getDisplay(midlet);
		// The screen current at construction is where Exit and a successful send return.
		this.previousScreen = this.display.getCurrent();
		this.addCommand(this.exitCommand);
		this.addCommand(this.sendCommand);
		this.addCommand(this.templatesCommand);
		this.setCommandListener(this);
		this.append(this.phoneField);
		this.append(this.textField);
		this.phoneField.setString(phoneNumber);
		this.display.setCurrent(this);
	}

	public final void commandAction(Command c, Displayable s)
	{
		if (c == this.templatesCommand)
		{
			new TemplateListForm(this);

		}
		else if (c == this.exitCommand)
		{
			// a send still going shows the previous screen, or its error, when it ends
			if (this.sendThread != null && this.sendThread.isAlive())
			{
				return;
			}
			this.display.setCurrent(this.previousScreen);
		}
		else if (c == this.sendCommand)
		{
			// Sending runs on its own thread so the blocking connection work stays off the command
			// callback. Each press starts another thread.
			this.sendThread = new Thread(this);
			this.sendThread.start();
		}
	}

	public final void run()
	{
		try
		{
			MessageConnection connection = (MessageConnection)Connector.open("sms://" + this.phoneField.getString());
			try
			{
				TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
				message.setPayloadText(this.textField.getString());
				connection.send(message);
			}
			finally
			{
				// The connection is closed whether or not send succeeds, and an exception from
				// send still reaches the outer handler.
				connection.close();
			}
			this.display.setCurrent(this.previousScreen);
		}
		catch (Exception ex)
		{
			new InputForm(0, this.display, this, "Отправка SMS", "Ошибка:" + ex.getMessage(), 0, false);
		}
	}

	public final void onResult(int dialogID, int status, String text)
	{
		this.display.setCurrent(this);
	}

	public final void setText(String text)
	{
		this.textField.setString(text);
	}
}
