/*
 * Holds one phone book contact as public fields; the constructor fills all ten through update, so
 * an entry can be edited in place later without being replaced.
 */
package app.phonebook;

/**
 * One contact of the phone book.
 */
public final class ContactEntry
{
	public String name;
	public String number;
	// index of the frame in /type.png: 0 = work, 1 = home, 2 = main, 3 = mobile
	public int type;
	public int speedDial;
	public String homePhone;
	public String address;
	public String email;
	public String website;
	public String icq;
	public String note;

	public ContactEntry(String name, String number, int type, int speedDial, String homePhone, String address, String email, String website, String icq, String note)
	{
		update(name, number, type, speedDial, homePhone, address, email, website, icq, note);
	}

	/**
	 * Overwrites every field with the given values, nulls included, with no checks; a change of
	 * fields must be made here and in both signatures.
	 */
	public final void update(String name, String number, int type, int speedDial, String homePhone, String address, String email, String website, String icq, String note)
	{
		this.name = name;
		this.number = number;
		this.type = type;
		this.speedDial = speedDial;
		this.homePhone = homePhone;
		this.address = address;
		this.email = email;
		this.website = website;
		this.icq = icq;
		this.note = note;
	}
}
