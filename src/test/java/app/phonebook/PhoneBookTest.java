/*
 * Exercises the phone book through the launcher's menu. Each test stops the program, starts it
 * again and types a password, and the password chooses which stored contact list loads (job5).
 * Output sent to System.out is captured so that tests can check what calling and SMS wrote. Tests
 * share the launcher and its stores, and several use a password of their own so their contacts
 * stay apart from those of "secret".
 */
package app.phonebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.zalvafen.ui.InputForm;
import com.zalvafen.ui.RecordStorage;
import com.zalvafen.ui.SplashCanvas;

import DRAVINEX.Host;

/**
 * Name order puts job1bA… after job1Start… because 'S' (0x53) sorts before 'b' (0x62).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneBookTest {
   /**
    * Autoflush and UTF-8 let the Cyrillic SMS text be compared at once with toString("UTF-8").
    */
   private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
   private static List menu;
   private PhoneBookCanvas book;

   @BeforeClass
   public static void start() throws Exception {
      // Output is redirected before the launcher starts, so all program output lands in the
      // buffer.
      System.setOut(new PrintStream(console, true, "UTF-8"));
      Host.start();
      menu = (List)Host.current();
   }

   /** Each test opens the phone book afresh with the password "secret". */
   @Before
   public void open() throws Exception {
      this.book = open("secret");
   }

   private static PhoneBookCanvas open(String password) throws Exception {
      // Unlike LauncherTest.openPhoneBook, command 1 is sent even when the phone book is not
      // running. The password goes into the prompt's first field.
      Host.command(10, Host.current());
      Host.waitFor("DRAVINEX МЕНЮ");
      menu.setSelectedIndex(0, true);
      Host.command(1, menu);
      Host.command(0, menu);
      InputForm prompt = (InputForm)Host.waitFor(InputForm.class);
      ((TextField)prompt.get(0)).setString(password);
      Host.command("Ok", prompt);
      return (PhoneBookCanvas)Host.waitFor(PhoneBookCanvas.class);
   }

   private Vector entries() throws Exception {
      // These are the in-memory ContactEntry objects in their current order, read reflectively.
      return (Vector)Host.field(this.book, "entries");
   }

   private int selected() throws Exception {
      return ((Integer)Host.field(this.book, "selectedIndex")).intValue();
   }

   private void add(String name, String number, String speedDial) throws Exception {
      // The same label opens the edit form on the canvas and confirms it on the form. The helper
      // returns once the canvas shows again.
      Host.command("Добавить", this.book);
      ContactEditForm form = (ContactEditForm)Host.waitFor(ContactEditForm.class);
      form.nameField.setString(name);
      form.numberField.setString(number);
      form.speedDialField.setString(speedDial);
      Host.command("Добавить", form);
      Host.waitFor(PhoneBookCanvas.class);
   }

   private String[] names() throws Exception {
      String[] names = new String[entries().size()];
      for(int i = 0; i < names.length; ++i) {
         names[i] = ((ContactEntry)entries().elementAt(i)).name;
      }
      return names;
   }

   /** Ends the phone book from the launcher (Стоп) and opens it again with this password. */
   private void reopen(String password) throws Exception {
      this.book = open(password);
   }

   @Test
   public void job1StartShowsTheSplashThenThePasswordPromptAndCancelQuits() throws Exception {
      Host.command(10, this.book);
      Host.command(1, menu);
      Host.command(0, menu);
      SplashCanvas splash = (SplashCanvas)Host.waitFor(SplashCanvas.class);
      assertEquals("Private Phone Book", splash.topLines[0]);
      // Key 5 leaves the splash for the password prompt, and Отмена quits the program entirely.
      Host.key(Canvas.KEY_NUM5, 0);
      InputForm prompt = (InputForm)Host.waitFor(InputForm.class);
      assertEquals("Password", prompt.getTitle());
      Host.command("Отмена", prompt);
      assertSame(menu, Host.waitFor("DRAVINEX МЕНЮ"));
      assertTrue(lib.Display.midlets.isEmpty());
   }

   @Test
   public void job1bAnInputFormTakesTheUrlFlagWithThePhoneFlag() throws Exception {
      PrivatePhoneBook midlet = (PrivatePhoneBook)Host.field(this.book, "midlet");
      // The constraint value 0x90 is passed as it stands, and the field's constraints must read
      // back as exactly TextField.PHONENUMBER.
      InputForm form = new InputForm(0, midlet.display, this.book, "Номер", "", 0x90, true);
      assertEquals(TextField.PHONENUMBER, ((TextField)form.get(0)).getConstraints());
      Host.command("Ok", form);
   }

   @Test
   public void job2AddedContactsAreSortedByNameOnTheNextLoad() throws Exception {
      add("Ольга", "222", "0");
      add("Анна", "111", "0");
      // New contacts stay in the order they were added until the next load sorts them by name.
      assertArrayEquals(new String[]{"Ольга", "Анна"}, names());
      reopen("secret");
      assertArrayEquals(new String[]{"Анна", "Ольга"}, names());
   }

   @Test
   public void job2bAClearedSpeedDialAddsAndSavesTheContact() throws Exception {
      add("Жанна", "888", "");
      // An empty speed dial is stored as 0.
      ContactEntry added = (ContactEntry)entries().elementAt(selected());
      assertEquals("Жанна", added.name);
      assertEquals(0, added.speedDial);
      Host.command("Редактировать", this.book);
      ContactEditForm form = (ContactEditForm)Host.waitFor(ContactEditForm.class);
      form.numberField.setString("889");
      form.speedDialField.setString("");
      Host.command("Сохранить", form);
      // added is the same object as before the edit, so saving changes the contact in place.
      assertEquals("889", added.number);
   }

   @Test
   public void job3EditFillsTheFormAndSaveChangesTheContact() throws Exception {
      add("Борис", "333", "0");
      Host.command("Редактировать", this.book);
      ContactEditForm form = (ContactEditForm)Host.waitFor(ContactEditForm.class);
      assertEquals("Борис", form.nameField.getString());
      form.numberField.setString("334");
      Host.command("Сохранить", form);
      assertEquals("334", ((ContactEntry)entries().elementAt(selected())).number);
   }

   @Test
   public void job4DeleteRemovesTheSelectedContact() throws Exception {
      int before = entries().size();
      add("Вера", "444", "0");
      // Удалить on the canvas opens the form for the selected contact, and Удалить on the form
      // removes it.
      Host.command("Удалить", this.book);
      ContactEditForm form = (ContactEditForm)Host.waitFor(ContactEditForm.class);
      assertEquals("Вера", form.nameField.getString());
      Host.command("Удалить", form);
      assertEquals(before, entries().size());
   }

   @Test
   public void job4bDeletingTheLastContactAtTheTopShowsTheOneBefore() throws Exception {
      // A fresh password keeps this list to just these two contacts.
      reopen("delete");
      add("Аня", "1", "0");
      add("Яна", "2", "5");
      Host.key(Canvas.KEY_NUM5, 0);
      // Key 5 followed by # jumps to the contact with speed dial 5, which is Яна at index 1.
      Host.key(Canvas.KEY_POUND, 0);
      assertEquals(1, selected());
      Host.command("Удалить", this.book);
      Host.command("Удалить", Host.waitFor(ContactEditForm.class));
      // After the last entry is deleted, both the selection and the top line move back to 0.
      assertEquals(0, selected());
      assertEquals(0, ((Integer)Host.field(this.book, "topIndex")).intValue());
   }

   @Test
   public void job5ContactsAreSavedOnExitAndKeptPerPassword() throws Exception {
      add("Глеб", "555", "0");
      // Выход saves the contacts and ends the program.
      Host.command("Выход", this.book);
      Host.waitFor("DRAVINEX МЕНЮ");
      reopen("secret");
      assertTrue(java.util.Arrays.asList(names()).contains("Глеб"));
      reopen("other");
      assertEquals(0, entries().size());
      // The empty password keeps a list of its own, like any other password.
      reopen("");
      add("Пустой", "1", "0");
      reopen("");
      assertArrayEquals(new String[]{"Пустой"}, names());
   }

   @Test
   public void job5bAFailedSaveKeepsTheStoredStringsAndNoStoreIsLeftOpen() throws Exception {
      RecordStorage storage = new RecordStorage("strings");
      storage.saveStrings(new String[]{"a"});
      // A save that contains null fails and leaves the earlier ["a"] in the store.
      storage.saveStrings(new String[]{"b", null});
      assertArrayEquals(new String[]{"a"}, storage.loadStrings());
      storage.saveStrings(new String[]{null});
      // deleteRecordStore throws while a store is open, so these deletes also check that nothing
      // was left open.
      RecordStore.deleteRecordStore("strings");
      RecordStore.openRecordStore("strings", true).closeRecordStore();
      // A store with no record loads as null.
      assertNull(storage.loadStrings());
      RecordStore.deleteRecordStore("strings");
   }

   @Test
   public void job6KeysMoveJumpByLetterAndBySpeedDial() throws Exception {
      reopen("keys");
      add("Дима", "1", "7");
      add("Bob", "2", "12");
      add("Ян", "3", "0");
      reopen("keys");
      // Latin "Bob" sorts before the Cyrillic names.
      assertArrayEquals(new String[]{"Bob", "Дима", "Ян"}, names());
      int down = this.book.getKeyCode(Canvas.DOWN);
      int up = this.book.getKeyCode(Canvas.UP);
      Host.key(up, 0);
      // Up from 0 wraps to the last index (2), and down from the last wraps back to 0.
      assertEquals(2, selected());
      Host.key(down, 0);
      assertEquals(0, selected());
      // A digit jumps by letter: 3 lands on Дима and 2 on Bob.
      Host.key(Canvas.KEY_NUM3, 0);
      assertEquals(1, selected());
      Host.key(Canvas.KEY_NUM2, 0);
      assertEquals(0, selected());
      Host.key(Canvas.KEY_POUND, 0);
      Host.key(Canvas.KEY_NUM7, 0);
      // #, 7, # jumps to speed dial 7 (Дима), and 1, 2, # to speed dial 12 (Bob).
      Host.key(Canvas.KEY_POUND, 0);
      assertEquals(1, selected());
      Host.key(Canvas.KEY_NUM1, 0);
      Host.key(Canvas.KEY_NUM2, 0);
      Host.key(Canvas.KEY_POUND, 0);
      assertEquals(0, selected());
   }

   @Test
   public void job7CallDialsTheSelectedNumber() throws Exception {
      reopen("call");
      add("Зоя", "777", "0");
      Host.command("Вызов", this.book);
      // Вызов prints the tel: request with the selected number.
      assertTrue(console.toString("UTF-8").contains("try platformRequest: tel:777"));
   }

   @Test
   public void job8SmsIsSentThroughTheSmsCentreAndAFailureShowsTheError() throws Exception {
      reopen("sms");
      add("Лев", "+7123", "0");
      Host.command("SMS", this.book);
      Form form = (Form)Host.waitFor("Отправка SMS");
      // The form opens with the selected contact's number already filled in.
      assertEquals("+7123", ((TextField)form.get(0)).getString());
      ((TextField)form.get(1)).setString("привет");
      Host.command("Послать", form);
      Host.waitFor(PhoneBookCanvas.class);
      assertTrue(console.toString("UTF-8").contains("SMS to +7123: привет"));
      Host.command("SMS", this.book);
      form = (Form)Host.waitFor("Отправка SMS");
      ((TextField)form.get(0)).setString("");
      // An empty number makes sending fail, and the error appears in an InputForm whose first item
      // begins with "Ошибка:".
      Host.command("Послать", form);
      Displayable error = Host.waitFor(InputForm.class);
      assertTrue(((StringItem)((Form)error).get(0)).getText().startsWith("Ошибка:"));
   }

   @Test
   public void job9TemplatesAreEditedInsertedAndKept() throws Exception {
      Host.command("SMS", this.book);
      Form sms = (Form)Host.waitFor("Отправка SMS");
      Host.command("Шаблоны", sms);
      List templates = (List)Host.waitFor("Шаблоны");
      Host.command("Добавить", templates);
      // Добавить asks for text in a form titled Новый and appends it to the list.
      InputForm input = (InputForm)Host.waitFor("Новый");
      ((TextField)input.get(0)).setString("Перезвоню");
      Host.command("Ok", input);
      Host.waitFor("Шаблоны");
      templates.setSelectedIndex(templates.size() - 1, true);
      Host.command("Редактировать", templates);
      input = (InputForm)Host.waitFor("Изменить");
      ((TextField)input.get(0)).setString("Перезвоню позже");
      Host.command("Ok", input);
      Host.waitFor("Шаблоны");
      // Вставить puts the selected template into the message field and returns to the same SMS
      // form.
      Host.command("Вставить", templates);
      assertSame(sms, Host.waitFor("Отправка SMS"));
      assertEquals("Перезвоню позже", ((TextField)sms.get(1)).getString());
      Host.command("Шаблоны", sms);
      templates = (List)Host.waitFor("Шаблоны", templates);
      assertEquals("Перезвоню позже", templates.getString(templates.size() - 1));
      int count = templates.size();
      templates.setSelectedIndex(count - 1, true);
      Host.command("Удалить", templates);
      // Deleting asks for confirmation in a form titled Удалить, and Ok removes one entry.
      Host.command("Ok", Host.waitFor("Удалить"));
      Host.waitFor("Шаблоны");
      assertEquals(count - 1, templates.size());
   }
}
