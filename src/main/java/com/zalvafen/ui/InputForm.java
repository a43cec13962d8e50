package com.zalvafen.ui;

import app.phonebook.Static;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

/**
 * The form allows you to get a text input from the user. You have to implement the
 * {@link ResultListener} interface to receive the text and which button was pressed.
 */
public final class InputForm extends Form implements CommandListener {

	/**
	 * Sets the maximum number of characters you accept (the input field will limit).
	 */
	public static int maxLength;
	/* The OK button */
	private Command okCommand = new Command("Ok", Command.OK, 0);
	/* The CANCEL button */
	private Command cancelCommand = new Command("Отмена", Command.CANCEL, 1);
	/* The input text field */
	private TextField textField;
	/* The result listener */
	private ResultListener listener;
	/* The previous screen */
	private Displayable previousScreen;
	/* The display object */
	private Display display;
	/* The supplied ID */
	private int callbackId;

	static {
		// The class is registered before the default limit is set, so maxLength is 255 for any
		// form built after loading, unless it is changed.
		Static.regClass(1);
		cinitclone();
	}

	/**
	 * <p>Creates a new InputForm with the following flags:<br>
	 * 0x00 - Only OK button<br>
	 * 0x01 - Only Cancel button<br>
	 * 0x02 - Both OK and Cancel button<br></p>
	 * <p>Possible factors: (Add together the corresponding numbers)<br>
	 * 0 or 1 or 2 - Button flags<br>
	 * 0x10 - Phone number input<br>
	 * 0x20 - Numeric input<br>
	 * 0x40 - Password<br>
	 * 0x80 - URL input<br></p>
	 *
	 * @param callbackId The ID which you want this form to remember. It helps you when
	 * two forms call onto the same Callback object. The <code>onResult</code> will
	 * be called with the same ID back you supplied.
	 *
	 * @param display A reference to the display object
	 *
	 * @param listener The call-back object
	 *
	 * @param title Title of the form
	 *
	 * @param message The initial text of the input field. You could supply a hint here
	 * for the user to understand better.
	 *
	 * @param flags Look above
	 *
	 * @param input Whether an input field is shown; otherwise the message is shown as plain text
	 */
	public InputForm(int callbackId, Display display, ResultListener listener, 
			String title, String message, int flags, boolean input) {
		super(title);
		this.callbackId = callbackId;
		this.display = display;
		this.listener = listener;
		
		if (input) {
			int constraints = TextField.ANY;
			// The phone-number flag replaces ANY instead of being OR-ed into it; the numeric,
			// password and URL flags are OR-ed onto whatever came before, the URL flag only where
			// no phone-number or numeric flag has set the input type.
			if ((flags & 0x10) != 0) constraints = TextField.PHONENUMBER;
			if ((flags & 0x20) != 0) constraints |= TextField.NUMERIC;
			if ((flags & 0x40) != 0) constraints |= TextField.PASSWORD;
			if ((flags & 0x80) != 0 && (constraints & TextField.CONSTRAINT_MASK) == TextField.ANY) constraints |= TextField.URL;

			// maxLength is read at construction, so a later change affects only new forms; if
			// clears() has set it to zero, the field may reject it.
			textField = new TextField(null, message, maxLength, constraints);
			append(textField);
		} else {
			textField = null;
			append(message);
		}
		
		// Only the low nibble picks the buttons; values 0x03 to 0x0f add no command, which leaves
		// the form with no way to close.
		switch (flags & 0x0f) {
		case 0x00:
			addCommand(okCommand);
			break;
		case 0x01:
			addCommand(cancelCommand);
			break;
		case 0x02:
			addCommand(cancelCommand);
			addCommand(okCommand);
		}
		
		setCommandListener(this);
		
		// set the input form
		previousScreen = display.getCurrent();
		display.setCurrent(this);
	}

	/**
	 * The previous screen is restored before the listener runs, so a listener that shows another
	 * screen is not overwritten.
	 */
	public final void commandAction(Command c, Displayable d) {
		// show the previous screen again
		display.setCurrent(previousScreen);
		
		// Without an input field, the listener gets an empty string rather than null.
		String message = textField != null ? textField.getString() : "";
		
		if (c == okCommand) {
			// The code reports 1 for OK and 2 for Cancel.
			listener.onResult(callbackId, 0x01, message);
		} else if (c == cancelCommand) {
			listener.onResult(callbackId, 0x02, message);
		}
	}

	public static void cinitclone() {
		maxLength = 255;
	}

	public static void clears() {
		maxLength = 0;
	}
}
