/*
 * Drives the launcher from end to end through the Host helper. The launcher starts once for the
 * whole class, its menu list is kept, and each test begins by returning to that menu. The tests
 * share that one launcher, its record stores and the static Canvas settings. Several tests
 * therefore set the settings they change back before they end. Private state such as running
 * programs, icons and threads is read reflectively through Host.field.
 */
package DRAVINEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;

import app.phonebook.PhoneBookCanvas;
import com.zalvafen.ui.InputForm;
import com.zalvafen.ui.SplashCanvas;
import lib.Canvas;

/**
 * Order matters because state carries from test to test; for example job09Backup… runs before
 * job09Failed… since 'B' sorts before 'F'.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherTest {
   /**
    * Both fields are shared by every test; restart and job06 replace menu when the launcher builds
    * a new list.
    */
   private static DRAVINEX_2 launcher;
   private static List menu;

   @BeforeClass
   public static void start() throws Exception {
      launcher = Host.start();
      menu = (List)Host.current();
   }

   @Before
   public void backToMenu() throws Exception {
      // The test expects command 10 on whatever screen the last test left to lead back to the
      // menu. assertSame also checks that this is the same List object and not a rebuilt one.
      Host.command(10, Host.current());
      assertSame(menu, Host.waitFor("DRAVINEX МЕНЮ"));
   }

   private static lib.MIDlet running(int index) throws Exception {
      // A null slot means the program at that menu position is not running, as job03 asserts after
      // a stop.
      return ((lib.MIDlet[])Host.field(DRAVINEX_2.class, "runningMidlets"))[index];
   }

   private static MidletInfo info(int index) throws Exception {
      // The icon field of each entry is the plain icon, which the tests compare with the image the
      // menu shows.
      return ((MidletInfo[])Host.field(DRAVINEX_2.class, "midletInfos"))[index];
   }

   /** Starts the phone book afresh and opens its contact list, a program's canvas. */
   private static PhoneBookCanvas openPhoneBook() throws Exception {
      // If the phone book already runs, command 1 ends it first (job03 shows that it clears the
      // slot). Command 0 then starts a new instance, so the password prompt appears rather than
      // the old canvas.
      if(running(0) != null) {
         menu.setSelectedIndex(0, true);
         Host.command(1, menu);
      }
      menu.setSelectedIndex(0, true);
      Host.command(0, menu);
      // The prompt is confirmed with whatever text it already holds.
      Host.command("Ok", Host.waitFor(InputForm.class));
      return (PhoneBookCanvas)Host.waitFor(PhoneBookCanvas.class);
   }

   private static void settings(int field, String value) throws Exception {
      // Command 3 opens the settings form, the field index picks its text field, and command 9
      // saves and returns to the menu.
      Host.command(3, menu);
      Form form = (Form)Host.waitFor("Настройки", menu);
      ((TextField)form.get(field)).setString(value);
      Host.command(9, form);
      Host.waitFor("DRAVINEX МЕНЮ");
   }

   /** Reads the settings again as a new start does; the menu is made anew. */
   private static void restart() throws Exception {
      // Every running program is stopped first, so no program outlives the simulated start;
      // menu.size() gives the number of slots.
      for(int i = 0; i < menu.size(); ++i) {
         if(running(i) != null) {
            menu.setSelectedIndex(i, true);
            Host.command(1, menu);
         }
      }
      Host.call(launcher, "loadSettings");
      // With an empty access code the launcher builds a new menu at once, and the static field is
      // replaced with it. With a code set, a password form appears instead, and the caller waits
      // for it, as job06 does.
      if(((String)Host.field(DRAVINEX_2.class, "accessCode")).length() == 0) {
         menu = (List)Host.waitFor("DRAVINEX МЕНЮ", menu);
      }
   }

   private static DataInputStream record(String store) throws Exception {
      // Opening with false requires the store to exist already. Record 1 is read and the store is
      // closed before its bytes are parsed.
      RecordStore rs = RecordStore.openRecordStore(store, false);
      byte[] data = rs.getRecord(1);
      rs.closeRecordStore();
      return new DataInputStream(new ByteArrayInputStream(data));
   }

   @Test
   public void job01MenuListsTheProgramsWithIcons() {
      assertEquals("DRAVINEX МЕНЮ", menu.getTitle());
      assertEquals(3, menu.size());
      assertEquals("Private Phone Book", menu.getString(0));
      assertEquals("Sound Recorder", menu.getString(1));
      assertEquals("Web Browser", menu.getString(2));
      assertNotNull(menu.getImage(0));
      // The icons are 20 pixels wide under the size in force here; job05 sets "20*20" back at its
      // end.
      assertEquals(20, menu.getImage(0).getWidth());
   }

   @Test
   public void job02StartShowsTheProgramAndMarksItsIcon() throws Exception {
      PhoneBookCanvas canvas = openPhoneBook();
      // While a program runs, its menu entry shows an image other than the plain icon.
      assertNotSame(info(0).icon, menu.getImage(0));
      Host.command(10, canvas);
      // Starting a program that is already running brings back the same canvas instead of making a
      // new one.
      Host.command(0, menu);
      assertSame(canvas, Host.waitFor(PhoneBookCanvas.class));
   }

   @Test
   public void job03StopEndsTheProgramAndItsIconIsPlain() throws Exception {
      openPhoneBook();
      Host.command(10, Host.current());
      Host.command(1, menu);
      assertNull(running(0));
      assertSame(info(0).icon, menu.getImage(0));
      // An empty lib.Display.midlets shows that no program is left registered after the stop.
      assertTrue(lib.Display.midlets.isEmpty());
   }

   @Test
   public void job04MinimiseKeyReturnsToTheMenuAndTheProgramComesBack() throws Exception {
      PhoneBookCanvas canvas = openPhoneBook();
      // Holding the menu key longer than Canvas.waittime returns to the menu, while the short
      // press below leaves the canvas on show.
      Host.key(Canvas.menukey, Canvas.waittime + 100);
      assertSame(menu, Host.waitFor("DRAVINEX МЕНЮ"));
      Host.command(0, menu);
      assertSame(canvas, Host.waitFor(PhoneBookCanvas.class));
      Host.key(Canvas.menukey, 0);
      assertSame(canvas, Host.current());
      Host.command(5, menu);
   }

   @Test
   public void job05SettingsAreSavedAndAFaultyNumberFallsBack() throws Exception {
      Host.command(3, menu);
      Form form = (Form)Host.waitFor("Настройки", menu);
      ((TextField)form.get(0)).setString("35");
      ((TextField)form.get(1)).setString("");
      ((TextField)form.get(3)).setString("24*x");
      // Field 0 sets the menu key to 35, and the empty field 1 falls back to a wait time of 500.
      // Field 3 "24*x" keeps the good part, giving width 24, while the unreadable height falls
      // back to 20.
      Host.command(9, form);
      assertEquals(35, Canvas.menukey);
      assertEquals(500L, Canvas.waittime);
      assertEquals(24, menu.getImage(0).getWidth());
      assertEquals(20, menu.getImage(0).getHeight());
      // The menu key is the first int of the settings record.
      assertEquals(35, record("DRAVINEX_rms_setting").readInt());
      // The value in memory is overwritten, so only a reload from the store can bring 35 back.
      Canvas.menukey = 42;
      restart();
      assertEquals(35, Canvas.menukey);
      // The defaults are restored for the tests that follow; field 1 stays empty and so keeps 500.
      settings(0, "42");
      settings(3, "20*20");
   }

   @Test
   public void job06AccessCodeKeepsTheMenuClosed() throws Exception {
      // Field 8 holds the access code, so the restart below shows the Пароль form instead of the
      // menu.
      settings(8, "1234");
      settings(0, "42");
      restart();
      Form password = (Form)Host.waitFor("Пароль");
      ((TextField)password.get(0)).setString("9999");
      // A wrong code shows the alert, the password form stays usable, and the right code then
      // leads to a new menu.
      Host.command(12, password);
      Alert alert = (Alert)Host.waitFor(Alert.class);
      assertEquals("Неверный пароль", alert.getString());
      ((TextField)password.get(0)).setString("1234");
      Host.command(12, password);
      menu = (List)Host.waitFor("DRAVINEX МЕНЮ", menu);
      // Clearing the code lets later restarts go straight to the menu.
      settings(8, "");
   }

   @Test
   public void job07MemoryScreenTogglesTheCleanerAndTheSleepTimer() throws Exception {
      Host.command(4, menu);
      List memory = (List)Host.waitFor("Память телефона");
      assertTrue(memory.getString(0).startsWith("RAM:"));
      // Command 27 toggles the cleaner: the first press creates ramCleanThread and the second sets
      // it back to null.
      Host.command(27, memory);
      assertNotNull(Host.field(launcher, "ramCleanThread"));
      Host.command(27, memory);
      assertNull(Host.field(launcher, "ramCleanThread"));
      Host.command(25, memory);
      Thread timer = (Thread)Host.field(launcher, "sleepTimerThread");
      assertTrue(timer.isAlive());
      Host.command(25, memory);
      // The second command 25 stops the timer; join waits up to one second for its thread to end.
      timer.join(1000);
      assertFalse(timer.isAlive());
      Host.command(11, memory);
      Host.command(10, memory);
      assertSame(menu, Host.waitFor("DRAVINEX МЕНЮ"));
   }

   @Test
   public void job08BacklightGaugesStayInStepAndTheLevelIsKept() throws Exception {
      Host.command(8, menu);
      Form form = (Form)Host.waitFor("Регулировка");
      Gauge fine = (Gauge)form.get(0);
      Gauge coarse = (Gauge)form.get(1);
      fine.setValue(70);
      // Gauge.setValue from code does not notify the listener, so itemStateChanged is called by
      // hand. The two gauges follow a factor of ten: fine 70 gives coarse 7, and coarse 4 gives
      // fine 40.
      launcher.itemStateChanged(fine);
      assertEquals(7, coarse.getValue());
      coarse.setValue(4);
      launcher.itemStateChanged(coarse);
      assertEquals(40, fine.getValue());
      // Command 24 saves the level. The settings record holds two ints and two UTF strings before
      // it, and then the level as a short.
      Host.command(24, form);
      DataInputStream in = record("DRAVINEX_rms_setting");
      in.readInt();
      in.readInt();
      in.readUTF();
      in.readUTF();
      assertEquals(40, in.readShort());
   }

   @Test
   public void job09BackupWritesEveryRecordStoreAndImportReadsItBack() throws Exception {
      RecordStore store = RecordStore.openRecordStore("backup-probe", true);
      store.addRecord(new byte[]{1, 2, 3}, 0, 3);
      store.closeRecordStore();
      // Command 6 writes every record store, including the three-byte probe, into DRAVINEX.db.
      Host.command(6, menu);
      assertTrue(new File(Host.FILES, "DRAVINEX.db").length() > 0);
      store = RecordStore.openRecordStore("backup-probe", false);
      store.setRecord(1, new byte[]{9}, 0, 1);
      store.closeRecordStore();
      // Command 7 imports the backup over the changed store, so record 1 again has three bytes
      // instead of one.
      Host.command(7, menu);
      store = RecordStore.openRecordStore("backup-probe", false);
      assertEquals(3, store.getRecord(1).length);
      store.closeRecordStore();
   }

   @Test
   public void job09FailedBackupOrImportIsShownAndLeavesNothingOpen() throws Exception {
      // The number of open file connections is taken now, so that after both failures the same
      // count shows that nothing was left open.
      java.util.List files = (java.util.List)Host.field(ImplFactory.getCGFImplementation("file:///E:/"), "openConnection");
      int open = files.size();
      // The folder "none" is missing, so both backup and import fail.
      settings(7, "file:///E:/none/DRAVINEX.db");
      Host.command(6, menu);
      Thread.sleep(1500); // the launcher shows one alert in 1.5 s
      Host.command(7, menu);
      assertEquals("Backup не импортирован", ((Alert)Host.waitFor(Alert.class)).getString());
      assertEquals(open, files.size());
      // cut.db names a store, gives a record count of 1 and a length of 3, and then ends without
      // the bytes. The import creates "backup-cut" before the read fails, which is why the test
      // can delete it.
      DataOutputStream cut = new DataOutputStream(new FileOutputStream(new File(Host.FILES, "cut.db")));
      cut.writeUTF("backup-cut");
      cut.writeInt(1);
      cut.writeInt(3);
      cut.close();
      settings(7, "file:///E:/cut.db");
      Host.command(7, menu);
      RecordStore.deleteRecordStore("backup-cut");
      // The default backup path is restored for the tests that follow.
      settings(7, "file:///E:/DRAVINEX.db");
   }

   @Test
   public void job10PathMapIsEditedSavedAndUsedByConnections() throws Exception {
      new FileOutputStream(new File(Host.FILES, "mapped.txt")).close();
      Host.command(17, menu);
      List paths = (List)Host.waitFor("Путь сохранения");
      // Command 18 adds an entry, command 22 confirms it, and the new pattern appears as the last
      // line of the list; command 21 then saves the list.
      Host.command(18, paths);
      Form edit = (Form)Host.waitFor("Изменить");
      ((TextField)edit.get(0)).setString("file:///Q:/*");
      ((TextField)edit.get(1)).setString("file:///E:/");
      Host.command(22, edit);
      assertSame(paths, Host.waitFor("Путь сохранения"));
      assertEquals("file:///Q:/*", paths.getString(paths.size() - 1));
      Host.command(21, paths);
      // The static map is emptied, so the assertion after the restart proves that the map was
      // reloaded from the store.
      DRAVINEX_2.map.clear();
      restart();
      assertEquals("file:///E:/", DRAVINEX_2.map.get("file:///Q:/*"));
      // The Q: address resolves through the map to E:, where mapped.txt exists.
      FileConnection file = (FileConnection)lib.Connector.open("file:///Q:/mapped.txt");
      assertTrue(file.exists());
      file.close();
   }

   @Test
   public void job11BackgroundImageShowsOverProgramCanvases() throws Exception {
      BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
      for(int i = 0; i < 64; ++i) {
         red.setRGB(i % 8, i / 8, 0xFF0000);
      }
      // An 8×8 PNG that is fully red, set below as the background image together with the value
      // 128 in field 5.
      ImageIO.write(red, "png", new File(Host.FILES, "bg.png"));
      Host.command(3, menu);
      Form form = (Form)Host.waitFor("Настройки", menu);
      ((TextField)form.get(5)).setString("128");
      ((TextField)form.get(6)).setString("file:///E:/bg.png");
      Host.command(9, form);
      PhoneBookCanvas canvas = openPhoneBook();
      Image frame = Image.createImage(canvas.getWidth(), canvas.getHeight());
      MIDletBridge.getMIDletAccess(launcher).getDisplayAccess().paint(frame.getGraphics());
      int[] pixel = new int[1];
      frame.getRGB(pixel, 0, 1, canvas.getWidth() / 2, canvas.getHeight() / 2, 1, 1);
      assertEquals(0xFF, pixel[0] >> 16 & 0xFF);
      // The red channel stays full while blue lands near the middle, around 0x80. This shows the
      // image is mixed with what the canvas paints rather than covering it.
      assertTrue((pixel[0] & 0xFF) > 0x60 && (pixel[0] & 0xFF) < 0xA0);
      // Only the image path is cleared; field 5 keeps 128.
      settings(6, "");
   }

   @Test
   public void job12ScreenshotKeySavesThePngOfTheCanvas() throws Exception {
      PhoneBookCanvas canvas = openPhoneBook();
      // Holding the shot key longer than Canvas.shottime saves a PNG, which waitForFile finds by
      // the name "screen".
      Host.key(Canvas.shotkey, Canvas.shottime + 100);
      BufferedImage shot = ImageIO.read(Host.waitForFile("screen"));
      assertEquals(canvas.getWidth(), shot.getWidth());
      // The bottom-right pixel of the saved canvas must be white.
      assertEquals(0xFFFFFF, shot.getRGB(shot.getWidth() - 1, shot.getHeight() - 1) & 0xFFFFFF);
   }

   @Test
   public void job13ExitEndsEveryProgramAndTheLauncher() throws Exception {
      openPhoneBook();
      Host.command(10, Host.current());
      // Command 2 on the menu ends every program and then the launcher itself. This is the last
      // test in name order, so nothing runs after it.
      Host.command(2, menu);
      assertNull(running(0));
      assertTrue(lib.Display.midlets.isEmpty());
      assertNotSame(launcher, MIDletBridge.getCurrentMIDlet());
   }
}
