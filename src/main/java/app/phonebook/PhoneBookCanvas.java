/*
 * Holds the contacts in memory, draws them as a scrolling list, and turns keys and menu commands
 * into selection moves, calls, SMS and the edit form. selectedIndex is the highlighted entry and
 * topIndex the first drawn row; painting, key handling and saveEntry all share them. A command
 * sets mode just before ContactEditForm is built, and saveEntry reads it again when the form is
 * confirmed. Contacts are stored one ';'-separated string each in a record store named by
 * password, and are sorted by name only when loaded.
 */
package app.phonebook;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lib.Canvas;
import com.zalvafen.ui.RecordStorage;
import com.zalvafen.ui.ResultListener;

public final class PhoneBookCanvas extends Canvas implements CommandListener, ResultListener
{

	private PrivatePhoneBook midlet;
	public String password = "";
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private int lineHeight = font.getHeight() + 4;
	private Command exitCommand = new Command("Выход", Command.CANCEL, 0);
	private Command callCommand = new Command("Вызов", Command.OK, 0);
	private Command addCommand = new Command("Добавить", Command.ITEM, 2);
	private Command editCommand = new Command("Редактировать", Command.ITEM, 2);
	private Command deleteCommand = new Command("Удалить", Command.ITEM, 2);
	private Command smsCommand = new Command("SMS", Command.ITEM, 2);
	private Vector entries = new Vector();
	private int selectedIndex = -1;
	private int topIndex = -1;
	// 1 = add, 2 = edit, 3 = delete
	public int mode = 0;
	private String digitBuffer = "";
	/**
	 * Letters on keys 2 to 9, indexed by key digit. Keys 0 and 1 have none, so pressing them never
	 * moves the selection.
	 */
	private String cyrillicKeys[] =
	{
		"",
		"",
		"АБВГ",
		"ДЕЖЗ",
		"ИЙКЛ",
		"МНОП",
		"РСТУ",
		"ФХЦЧ",
		"ШЩЫЬ",
		"ЭЮЯ"
	};
	private String latinKeys[] =
	{
		"",
		"",
		"ABC",
		"DEF",
		"GHI",
		"JKL",
		"MNO",
		"PQRS",
		"TUV",
		"WXYZ"
	};

	public PhoneBookCanvas(PrivatePhoneBook midlet)
	{
		this.midlet = midlet;
		setFullScreenMode(false);
		addCommand(this.exitCommand);
		addCommand(this.callCommand);
		addCommand(this.addCommand);
		addCommand(this.editCommand);
		addCommand(this.deleteCommand);
		addCommand(this.smsCommand);
		setCommandListener(this);
		// Rows are at least 20 px high so the 16-pixel type icon, drawn 2 px below the row top,
		// fits inside its row.
		if (this.lineHeight < 20)
		{
			this.lineHeight = 20;
		}
		this.selectedIndex = 0;
		this.topIndex = 0;
	}

	private ContactEntry getEntry(int index)
	{
		return (ContactEntry)entries.elementAt(index);
	}

	private int getCount()
	{
		return entries.size();
	}

	public final void onPaint(Graphics g)
	{
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(font);
		if (getCount() > 0)
		{
			int y = 0;
			// Only whole rows that fit the height are drawn, starting at topIndex. With a 100 px
			// canvas and 20 px rows that is entries topIndex to topIndex + 4.
			int countOfLines = getHeight() / this.lineHeight;
			for (int i = this.topIndex; i < getCount(); ++i)
			{
				if (i >= this.topIndex + countOfLines)
				{
					break;
				}
				if (i == this.selectedIndex)
				{
					g.setColor(128, 255, 128);
					g.fillRect(0, y, getWidth(), this.lineHeight);
				}

				// Exceptions here, such as a null sprite after the images failed to load, are
				// swallowed so the row is still drawn without its icon.
				try
				{
					PrivatePhoneBook.typeSprite.setFrame(getEntry(i).type);
					PrivatePhoneBook.typeSprite.setRefPixelPosition(getWidth() - 18, y + 2);
					PrivatePhoneBook.typeSprite.paint(g);
				}
				catch (Exception e)
				{
				}

				// The clip keeps the name text out of the 18 px on the right used by the type
				// icon. It is reset to the full canvas after each row.
				g.setClip(2, y + 2, getWidth() - 18 - 4, this.lineHeight - 4);
				int textX = 0;
				g.drawImage(PrivatePhoneBook.manImage, 2, y + 2, 0);
				textX = 2 + PrivatePhoneBook.manImage.getWidth() + 2;
				g.setColor(0, 0, 255);
				g.drawString(getEntry(i).name, textX, y + 2, 0);
				g.setClip(0, 0, getWidth(), getHeight());
				y += this.lineHeight;
			}

		}
	}

	public final void onKeyPressed(int keyCode)
	{
		try
		{
			// getGameAction throws for key codes that are not valid, and such presses are ignored.
			getGameAction(keyCode);
		}
		catch (Exception e)
		{
			return;
		}
		int rows = getHeight() / this.lineHeight;
		if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9))
		{
			// Digits build up digitBuffer for '#'. Each digit also jumps to the first entry whose
			// upper-cased first letter is on that key, trying Cyrillic letters before Latin.
			// Pressing 6 with no Cyrillic match selects the first name starting with M, N or O and
			// makes it the top row.
			this.digitBuffer += "" + (keyCode - KEY_NUM0);
			String letters = this.cyrillicKeys[(keyCode - KEY_NUM0)];
			boolean found = false;
			for (int i = 0; i < getCount(); ++i)
			{
				if (getEntry(i).name.length() > 0 && letters.indexOf(getEntry(i).name.toUpperCase().substring(0, 1)) != -1)
				{
					found = true;
					this.selectedIndex = i;
					this.topIndex = i;
					break;
				}
			}
			if (!found)
			{
				letters = this.latinKeys[(keyCode - KEY_NUM0)];
				for (int i = 0; i < getCount(); ++i)
				{
					if (getEntry(i).name.length() > 0 && letters.indexOf(getEntry(i).name.toUpperCase().substring(0, 1)) != -1)
					{
						this.selectedIndex = i;
						this.topIndex = i;
						break;
					}
				}
			}
			repaint();
			return;
		}
		// '#' jumps to the entry whose speed dial matches the typed digits
		if (keyCode == KEY_POUND)
		{
			// If the buffer does not parse, typedSpeedDial stays 0 and the first entry with speed
			// dial 0 is chosen. Typing 2, 5 then '#' looks for 25.
			int typedSpeedDial = 0;
			try
			{
				typedSpeedDial = Integer.parseInt(this.digitBuffer);
			}
			catch (Exception e)
			{
			}
			for (int i = 0; i < getCount(); ++i)
			{
				if (getEntry(i).speedDial == typedSpeedDial)
				{
					this.selectedIndex = i;
					this.topIndex = i;
					break;
				}
			}
			this.digitBuffer = "";
			repaint();
			return;
		}
		if (getGameAction(keyCode) == DOWN)
		{
			// Moving past the last entry wraps to the first and scrolls to the top. Otherwise the
			// view scrolls by one row once the selection leaves the bottom visible row.
			++this.selectedIndex;
			if (this.selectedIndex >= getCount())
			{
				this.selectedIndex = 0;
				this.topIndex = 0;
			}
			else if (this.selectedIndex >= this.topIndex + rows)
			{
				++this.topIndex;
			}
			repaint();
		}
		else if (getGameAction(keyCode) == UP)
		{
			// Moving above the first entry wraps to the last one and places it on the bottom row:
			// 10 entries and 4 rows give topIndex 6. With fewer entries than rows, topIndex is
			// clamped to 0.
			--this.selectedIndex;
			if (this.selectedIndex < 0)
			{
				this.selectedIndex = getCount() - 1;
				this.topIndex = getCount() - rows;
				if (this.topIndex < 0)
				{
					this.topIndex = 0;
				}
			}
			else if (this.selectedIndex < this.topIndex)
			{
				--this.topIndex;
			}
			repaint();
		}
	}

	public final void commandAction(Command c, Displayable s)
	{
		if (c == this.smsCommand)
		{
			openSmsForm();
		}
		else if (c == this.exitCommand)
		{
			this.midlet.quit();
		}
		else if (c == this.callCommand)
		{
			if (getCount() > 0)
			{
				this.midlet.callNumber(getEntry(this.selectedIndex).number);
			}
		}
		else if (c == this.addCommand)
		{
			// mode must be set before the form is built, because the form's constructor reads it
			// to label the OK command.
			this.mode = 1;
			this.midlet.display.setCurrent(new ContactEditForm(this));
		}
		else if (c == this.editCommand)
		{
			this.mode = 2;
			if (getCount() > 0)
			{
				ContactEntry entry = getEntry(this.selectedIndex);
				ContactEditForm form = new ContactEditForm(this);
				form.fill(entry.name, entry.number, entry.type, entry.speedDial, entry.homePhone, entry.address, entry.email, entry.website, entry.icq, entry.note);
				this.midlet.display.setCurrent(form);
			}
		}
		else if (c == this.deleteCommand)
		{
			this.mode = 3;
			if (getCount() > 0)
			{
				ContactEntry entry = getEntry(this.selectedIndex);
				ContactEditForm form = new ContactEditForm(this);
				form.fill(entry.name, entry.number, entry.type, entry.speedDial, entry.homePhone, entry.address, entry.email, entry.website, entry.icq, entry.note);
				this.midlet.display.setCurrent(form);
			}
		}
	}

	public final void showPhoneBook()
	{
		this.midlet.display.setCurrent(this);
	}

	/**
	 * Applies the confirmed form according to mode, using the selectedIndex from when the form was
	 * opened, then returns to the list.
	 */
	public final void saveEntry(ContactEditForm editForm)
	{
		this.midlet.display.setCurrent(this);
		ContactEntry entry = null;
		// a cleared speed-dial field means no speed dial
		int speedDial = 0;
		try
		{
			speedDial = Integer.parseInt(editForm.speedDialField.getString());
		}
		catch (Exception e)
		{
		}
		switch (this.mode)
		{
			case 1:
				entry = new ContactEntry(editForm.nameField.getString(), editForm.numberField.getString(), editForm.typeChoice.getSelectedIndex(), speedDial, editForm.homePhoneField.getString(), editForm.addressField.getString(), editForm.emailField.getString(), editForm.websiteField.getString(), editForm.icqField.getString(), editForm.noteField.getString());
				entries.addElement(entry);
				// New entries go to the end unsorted and become selected.
				selectedIndex = getCount() - 1;
				break;
			case 2:
				entry = getEntry(selectedIndex);
				entry.update(editForm.nameField.getString(), editForm.numberField.getString(), editForm.typeChoice.getSelectedIndex(), speedDial, editForm.homePhoneField.getString(), editForm.addressField.getString(), editForm.emailField.getString(), editForm.websiteField.getString(), editForm.icqField.getString(), editForm.noteField.getString());
				break;
			case 3:
				entries.removeElementAt(selectedIndex);
				// The selection is clamped to the new last entry. Removing entry 2 of 3 selects
				// entry 1 and lowers a topIndex of 2 to 1. Emptying the list gives selectedIndex
				// -1 and topIndex 0.
				if (selectedIndex > getCount() - 1)
				{
					selectedIndex = (getCount() - 1);
					if (topIndex > selectedIndex)
					{
						topIndex = Math.max(selectedIndex, 0);
					}
				}
				break;
		}
		repaint();
	}

	public final void saveToStore()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// the record store is named by the password
		RecordStorage rs = new RecordStorage(this.password);
		String[] recArray = new String[getCount()];
		// Записываем строковые значения в поток данных                   
		for (int i = 0; i < getCount(); i++)
		{
			// Each contact becomes ten ';'-separated fields in the order getField reads them. A
			// ';' inside a text field becomes a space, so the split stays at ten: name "A;B",
			// number "123", type 1 and speed dial 0 start "A B;123;1;0;".
			String recString = getEntry(i).name.replace(';', ' ') + ";" + getEntry(i).number.replace(';', ' ') + ";" + getEntry(i).
						type + ";" + getEntry(i).speedDial + ";" + getEntry(i).homePhone.replace(';', ' ') + ";" + getEntry(i).address.replace(';',
							' ') + ";" + getEntry(i).email.replace(';', ' ') + ";" + getEntry(i).website.replace(';', ' ') +
						";" + getEntry(i).icq.replace(';', ' ') + ";" + getEntry(i).note.replace(';', ' ');
			recArray[i] = recString;

			try
			{
				dos.writeUTF(recString);
			}
			catch (Exception e)
			{
			}
		}
		rs.saveStrings(recArray);

		try
		{
			baos.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Replaces the in-memory list with the store's contents, then sorts by name and selects the
	 * first entry. A record whose type or speed dial is not an integer throws, which ends loading
	 * at that record and skips the sort, the selection reset and the repaint.
	 */
	public final void loadFromStore()
	{
		try
		{
			ContactEntry entry = null;
			entries.removeAllElements();
			RecordStorage rs = new RecordStorage(this.password);
			String[] recArray = rs.loadStrings();

			if (recArray != null)
			{
				for (int i = 0; i < recArray.length; i++)
				{
					String recString = recArray[i];
					entry = new ContactEntry(getField(recString, 1), getField(recString, 2), Integer.parseInt(getField(recString, 3)), Integer.parseInt(getField(recString, 4)), getField(recString, 5), getField(recString, 6), getField(recString, 7), getField(recString, 8), getField(recString, 9), getField(recString, 10));
					entries.addElement(entry);
				}
			}
				sortEntries();
				this.selectedIndex = 0;
				this.topIndex = 0;
			repaint();
		}
		catch (Exception e)
		{
		}
	}

	// Returns the 1-based field of a ';'-separated record
	private static String getField(String recString, int fieldNumber)
	{
		String result = null;
		// Each pass drops the text before the first ';' together with the separator until the
		// requested field comes first, so field 3 of "a;b;c;d" is "c". Once no ';' is left,
		// substring(0) keeps the last field, so any higher field number also returns it.
		while (true)
		{
			result = null;
			int idx = recString.indexOf(';');
			if (idx >= 0)
			{
				result = recString.substring(0, idx);
			}
			else
			{
				result = recString;
			}
			if (fieldNumber == 1)
			{
				return result;
			}
			recString = recString.substring(idx + 1);
			fieldNumber--;
		}
	}

	public final void onResult(int dialogID, int status, String text)
	{
		this.midlet.display.setCurrent(this);
	}

	// Sorts the keys and moves the vector's elements along with them
	private static void quickSort(String keys[], Vector items, int left, int right)
	{
		int lo = left;
		int hi = right;
		// Partitions around the middle key. lo and hi move inward past keys already on the correct
		// side, swap each out-of-place pair, and both sides are sorted recursively once lo and hi
		// cross. keys and items must have equal length, and compareTo orders by character code, so
		// upper-case Latin names sort before lower-case ones.
		String mid = keys[((left + right) / 2)];
		String key;
		Object item;
		while (true)
		{
			while (keys[lo].compareTo(mid) < 0)
			{
				++lo;
			}
			while (keys[hi].compareTo(mid) > 0)
			{
				--hi;
			}

			if (lo <= hi)
			{
				key = keys[lo];
				keys[lo] = keys[hi];
				keys[hi] = key;
				item = items.elementAt(lo);
				items.setElementAt(items.elementAt(hi), lo);
				items.setElementAt(item, hi);
				++lo;
				--hi;
			}
			if (lo >= hi)
			{
				if (hi > left)
				{
					quickSort(keys, items, left, hi);
				}
				if (lo < right)
				{
					quickSort(keys, items, lo, right);
				}
				return;
			}
		}
	}

	private void sortEntries()
	{
		// The count check is needed because quickSort reads a key even when right is -1.
		if (getCount() > 0)
		{
			String[] titles = new String[getCount()];
			for (int i = 0; i < getCount(); i++)
			{
				titles[i] = "" + getEntry(i).name;
			}
			quickSort(titles, entries, 0, titles.length - 1);
		}
	}

	private void openSmsForm()
	{
		if (getCount() > 0)
		{
			// The SMS form shows itself from its constructor, with the highlighted number filled
			// in, or with an empty number when there are no contacts.
			new SmsSendForm(midlet, getEntry(selectedIndex).number);
		}
		else
		{
			new SmsSendForm(midlet, "");
		}
	}
}
