/*
 * Keeps a shared vector of registered class ids, passed to the Stack base, and maps id 0 to
 * PrivatePhoneBook and id 1 to InputForm for the cinitclone and clears calls; other ids do
 * nothing.
 */
package app.phonebook;

import java.util.Vector;

import lib.Stack;
import com.zalvafen.ui.InputForm;

public final class Static extends Stack {
	private static Vector staticvector = new Vector();
	
	public Static() {
		super(staticvector);
	}

	public static void regClass(int id) {
		staticvector.addElement(new Integer(id));
	}
	
	public final void cinitclones(int id) {
		switch (id) {
			case 0:
				PrivatePhoneBook.cinitclone();
				return;
			case 1:
				InputForm.cinitclone();
				return;
		}
	}

	public final void clears(int id) {
		switch (id) {
			case 0:
				PrivatePhoneBook.clears();
				return;
			case 1:
				InputForm.clears();
				return;
		}
	}
}
