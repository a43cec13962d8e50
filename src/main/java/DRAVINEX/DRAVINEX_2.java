/*
 * Hosts a menu of sub-applications inside one MIDlet. The constructor's loadSettings runs first:
 * it sets the shared display and alert, restores the string map and settings from the record
 * store, and then shows either an access-code form or the menu. The menu is built from numbered
 * application properties. Each entry is started on its own thread through run, and its icon
 * changes while it is running. commandAction routes every command by its priority number. That
 * covers settings, backlight gauges, backup and restore of all record stores to a file, editing
 * the persisted string map, and optional sleep-timer and RAM-cleaning threads.
 */
package DRAVINEX;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import lib.Canvas;
import lib.List;
import lib.MidControl;

public class DRAVINEX_2 extends MIDlet implements Runnable, CommandListener, ItemStateListener, MidControl {
   /**
    * One list shared by the save-path screen and the memory screen; prepareList swaps its commands
    * and title between the two.
    */
   private static List menuList;
   /**
    * Each command's priority doubles as its identifier: commandAction switches on getPriority, so
    * priorities must stay unique per action (clearOn/clearOff share 27 and sleepOn/sleepOff share
    * 25 because each pair is one toggle).
    */
   private static final Command clearRamCommand = new Command("Очистка RAM", Command.OK, 11);
   private static final Command clearOnCommand = new Command("Очистка (Вкл)", Command.OK, 27);
   private static final Command clearOffCommand = new Command("Очистка (Выкл)", Command.OK, 27);
   private static final Command backCommand = new Command("Назад", Command.BACK, 10);
   private static final Command sleepOnCommand = new Command("Сон (Вкл)", Command.OK, 25);
   private static final Command sleepOffCommand = new Command("Сон (Выкл)", Command.OK, 25);
   private static final Command backFromPathCommand = new Command("Назад", Command.BACK, 26);
   private static final Command saveCommand = new Command("Сохранить", Command.SCREEN, 21);
   private static final Command deleteCommand = new Command("Удалить", Command.SCREEN, 19);
   private static final Command editCommand = new Command("Изменить", Command.SCREEN, 20);
   private static final Command addNewCommand = new Command("Добавить новый", Command.SCREEN, 18);
   /**
    * Index of the map entry being edited in the save-path list, or -1 when the edit form adds a
    * new entry.
    */
   private int editIndex;
   private static Throwable lastError;
   /**
    * Screen to return to from the save-path list (priority 26).
    */
   private static Displayable previousDisplay;
   /**
    * Screen shown before the edit form; priority 22 writes the edited key back into it and 23
    * returns to it.
    */
   private static Displayable editReturnDisplay;
   private static Alert alert;
   /**
    * Time of the last alert shown, used to drop alerts that come within 1500 ms of the previous
    * one.
    */
   private static long lastAlertTime = 0L;
   /**
    * Backlight level on the 0..100 scale passed to DeviceControl.setLights.
    */
   private static int brightness = 30;
   private static Display display;
   /**
    * Screen to restore on resume; pause records the current screen here.
    */
   private static Displayable pausedDisplay;
   private static List mainMenu;
   public static int now;
   /**
    * Running instance per menu index, null when that entry is not started; sized to the menu
    * length in showMidletMenu.
    */
   private static lib.MIDlet[] runningMidlets;
   /**
    * Parsed entry descriptions by menu index; capacity 30, so at most 30 numbered properties can
    * be listed.
    */
   private static MidletInfo[] midletInfos = new MidletInfo[30];
   public static final PrintStream debugout = System.out;
   /**
    * Key-to-value string pairs persisted in the DRAVINEX_rms_urlmap store and edited from the
    * save-path screen.
    */
   public static final Hashtable map = new Hashtable();
   /**
    * Non-null while the sleep timer thread is running; the memory screen uses this to label the
    * toggle command.
    */
   private Thread sleepTimerThread;
   private Thread ramCleanThread;
   private static String accessCode;
   private static String backupPath;
   private static String backgroundImagePath = "file:///E:/DRAVINEX.png";
   /**
    * Milliseconds the sleep timer waits before destroying all running entries and exiting; the
    * settings form edits it in seconds.
    */
   private static long sleepTimeout = 300000L;
   /**
    * Milliseconds between System.gc calls in the RAM-cleaning thread; run only loops when this is
    * above zero.
    */
   private static long ramCleanInterval = 5000L;
   /**
    * Cleared while a start thread is being launched, so a second Start cannot begin another launch
    * until run finishes.
    */
   private boolean canStart = true;
   /**
    * Job selector read by run; it must be set before the new thread is started.
    */
   private static int pendingIndex;
   /**
    * Alpha ceiling (0..255) applied to every pixel of the background image.
    */
   private static int transparency = 100;

   private List prepareList(String title) {
      // The list is created once and reused; on later calls it is emptied and stripped of the
      // commands that the previous screen added.
      if(menuList == null) {
         menuList = new List(title, List.IMPLICIT);
         menuList.setCommandListener(this);
      } else {
         String currentTitle = menuList.getTitle();
         menuList.deleteAll();
         // The title left from the previous use tells which command set to remove, so the new
         // screen starts with no leftover commands.
         if(currentTitle == "Путь сохранения") {
            menuList.removeCommand(addNewCommand);
            menuList.removeCommand(editCommand);
            menuList.removeCommand(deleteCommand);
            menuList.removeCommand(saveCommand);
            menuList.removeCommand(backFromPathCommand);
         } else {
            menuList.removeCommand(clearRamCommand);
            menuList.removeCommand(clearOnCommand);
            menuList.removeCommand(clearOffCommand);
            menuList.removeCommand(backCommand);
            menuList.removeCommand(sleepOnCommand);
            menuList.removeCommand(sleepOffCommand);
         }

         menuList.setTitle(title);
      }

      return menuList;
   }

   private void showSavePaths() {
      // Saved so the back command (priority 26) can return to the settings form that opened this
      // list.
      previousDisplay = display.getCurrent();
      List list = this.prepareList("Путь сохранения");
      list.addCommand(addNewCommand);
      list.addCommand(editCommand);
      // Selecting a row triggers editCommand, so selecting an entry opens it for editing.
      list.setSelectCommand(editCommand);
      list.addCommand(deleteCommand);
      list.addCommand(saveCommand);
      list.addCommand(backFromPathCommand);
      Enumeration keys = map.keys();

      while(keys.hasMoreElements()) {
         list.append((String)keys.nextElement(), null);
      }

      list.setCommandListener(this);
      display.setCurrent(list);
   }

   private void showMemoryInfo() {
      List list = this.prepareList("Память телефона");
      list.addCommand(clearRamCommand);
      // The label reflects whether the cleaner thread exists, so the same priority-27 command
      // turns it on or off.
      list.addCommand(ramCleanThread == null?clearOnCommand:clearOffCommand);
      list.addCommand(backCommand);
      list.addCommand(sleepTimerThread == null?sleepOnCommand:sleepOffCommand);
      list.setFitPolicy(List.TEXT_WRAP_ON);
      Runtime runtime = Runtime.getRuntime();
      // Figures are in kilobytes; for example, 2097152 bytes total shows as "RAM:2048 k".
      list.append("RAM:" + runtime.totalMemory() / 1024L + " k", null);
      list.append("Свободно RAM:" + runtime.freeMemory() / 1024L + " k", null);
      list.append("Темы:" + Thread.activeCount(), null);
      if(pausedDisplay != null) {
         list.append("Дисплей : ", null);
         list.append(pausedDisplay.toString(), null);
      }

      if(lastError != null) {
         list.append("Исключение : ", null);
         list.append(lastError.toString(), null);
      }

      display.setCurrent(list);
   }

   private void showEditForm(String key, String value) {
      // The current screen is expected to be the save-path list; priority 22 later casts it to
      // List to update the edited row.
      editReturnDisplay = display.getCurrent();
      Form form = new Form("Изменить");
      form.append(new TextField("По умолчанию", key, 512, TextField.ANY));
      form.append(new TextField("Новый:", value, 512, TextField.ANY));
      form.setCommandListener(this);
      form.addCommand(new Command("Принять", Command.OK, 22));
      form.addCommand(new Command("Отмена", Command.BACK, 23));
      display.setCurrent(form);
   }

   private static void saveUrlMap() {
      try {
         RecordStore store = RecordStore.openRecordStore("DRAVINEX_rms_urlmap", true);
         // Writes the serialized map when it has entries or when the store has no record yet; only
         // an empty map over an existing record takes the path below, which blanks record 1.
         if(!map.isEmpty() || store.getNumRecords() <= 0) {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            Enumeration keys = map.keys();

            byte[] data;
            while(keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
               // Each entry is stored as two UTF strings, key then value; loadSettings reads pairs
               // back until the stream runs out.
               dataOut.writeUTF(key);
               dataOut.writeUTF((String)map.get(key));
            }

            dataOut.flush();
            dataOut.close();
            data = bytesOut.toByteArray();
            // The map always lives in record 1: it is overwritten if present and added otherwise,
            // and the first added record in a new store gets id 1.
            if(store.getNumRecords() > 0) {
               store.setRecord(1, data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
            return;
         }

         store.setRecord(1, new byte[0], 0, 0);
         store.closeRecordStore();
      } catch (Exception e) {
         lib.Display.mc.showError(e, lib.Display.mc);
      }

   }

   /**
    * Assumes the item at index is a TextField; the indices follow the order in which items were
    * appended to the form.
    */
   private static String getFieldText(Form form, int index) {
      return ((TextField)form.get(index)).getString();
   }

   /**
    * Returns fallback for any parse failure, including empty or non-numeric text.
    */
   private static int parseIntOr(String text, int fallback) {
      try {
         return Integer.parseInt(text);
      } catch (Exception e) {
         return fallback;
      }
   }

   private static long parseLongOr(String text, long fallback) {
      try {
         return Long.parseLong(text);
      } catch (Exception e) {
         return fallback;
      }
   }

   private void showMidletMenu() {
      mainMenu = new List("DRAVINEX МЕНЮ", List.IMPLICIT);
      if(backupPath == null) {
         backupPath = "file:///E:/" + this.getAppProperty("MIDlet-Name") + ".db";
      }

      String property;
      // Reads properties "0", "1", "2", … and stops at the first missing number, so the entries
      // must be numbered without gaps.
      for(int i = 0; (property = this.getAppProperty(String.valueOf(i))) != null; ++i) {
         MidletInfo info = MidletInfo.getInstance(property);
         midletInfos[i] = info;
         mainMenu.append(info.name, info.icon);
      }

      // One slot per listed entry, so a menu index also indexes runningMidlets and midletInfos.
      runningMidlets = new lib.MIDlet[mainMenu.size()];
      // Each of these priorities is matched in commandAction: 0 start, 1 stop, 5 minimize, 8
      // backlight, 4 memory screen, 3 settings, 2 exit.
      mainMenu.addCommand(new Command("Старт", Command.SCREEN, 0));
      mainMenu.addCommand(new Command("Стоп", Command.SCREEN, 1));
      mainMenu.addCommand(new Command("Свернуть", Command.SCREEN, 5));
      mainMenu.addCommand(new Command("Подсветка", Command.SCREEN, 8));
      mainMenu.addCommand(new Command("Доп. настройки", Command.SCREEN, 4));
      mainMenu.addCommand(new Command("Настройки", Command.SCREEN, 3));
      mainMenu.addCommand(new Command("Выход", Command.EXIT, 2));
      mainMenu.setCommandListener(this);
      display.setCurrent(mainMenu);
      if(backgroundImagePath != null) {
         loadBackgroundImage();
      }

   }

   // pendingIndex selects the job: >= 0 starts that midlet, -1 runs the sleep timer, -2 the RAM cleaner
   public void run() {
      if(pendingIndex >= 0) {
         try {
            // pendingIndex is a static that commandAction set before starting this thread; it is
            // read once here.
            MidletInfo info = midletInfos[pendingIndex];
            lib.MIDlet midlet = info.newInstance();
            if(midlet != null) {
               runningMidlets[pendingIndex] = midlet;
               // Marks the entry as running in the menu before starting it.
               mainMenu.set(pendingIndex, info.name, MidletInfo.runningIcon(info.icon));
               midlet.start();
            }
         } catch (Throwable e) {
            this.showError(e, this);
         }

         // Re-enables the Start command whether the launch succeeded or failed.
         this.canStart = true;
      } else if(pendingIndex == -1) {
         try {
            // An interrupt from turning the timer off (priority 25) throws here, which skips the
            // shutdown below.
            Thread.sleep(sleepTimeout);

            for(int i = 0; i < runningMidlets.length; ++i) {
               if(runningMidlets[i] != null) {
                  try {
                     // Errors from individual entries are ignored, so every running entry is asked
                     // to stop before this MIDlet exits.
                     runningMidlets[i].notifyDestroyed();
                  } catch (Throwable e) {
                     ;
                  }
               }
            }

            this.notifyDestroyed();
         } catch (Exception e) {
            ;
         }
      } else if(ramCleanInterval > 0L) {
         do {
            try {
               // Interrupting this thread (priority 27) throws out of sleep and breaks the loop,
               // ending the thread.
               Thread.sleep(ramCleanInterval);
               System.gc();
            } catch (Exception e) {
               break;
            }
         } while(true);
      }

   }

   public void showError(Throwable error, Object source) {
      // Kept for display on the memory screen.
      lastError = error;
      this.showError(source + ": " + error.toString());
   }

   public static void showError(String message) {
      // Alerts closer than 1500 ms to the previous one are dropped; for example, a second error
      // 800 ms after the first shows nothing.
      if(System.currentTimeMillis() - lastAlertTime > 1500L) {
         lastAlertTime = System.currentTimeMillis();
         alert.setTimeout(Alert.FOREVER);
         alert.setString(message);
         // An alert cannot be followed by another alert, so when an alert is already current the
         // menu becomes the screen to show after this one.
         display.setCurrent(alert, display.getCurrent() instanceof Alert?mainMenu:display.getCurrent());
      }

   }

   // Each record store is written as its name, then (id, length, bytes) entries ended by a zero id
   private static void backupRecords() {
      FileConnection connection = null;

      try {
         // Reuses the file by truncating it to zero length; if truncating fails, the file is
         // created.
         connection = (FileConnection)Connector.open(backupPath, Connector.WRITE);

         try {
            connection.truncate(0L);
         } catch (Exception e) {
            connection.create();
         }
      } catch (Throwable e) {
         lib.Display.mc.showError(e, lib.Display.mc);
      }

      DataOutputStream out;
      try {
         // Once the file is open, every record store is written to the single data stream.
         out = connection.openDataOutputStream();
      } catch (Exception e) {
         lib.Display.mc.showError(e, lib.Display.mc);
         try {
            connection.close();
         } catch (Exception closeError) {
            ;
         }
         return;
      }

      try {
         try {
            String[] names = RecordStore.listRecordStores();
            if(names.length > 0) {
               for(int i = 0; i < names.length; ++i) {
                  String name = names[i];
                  out.writeUTF(name);
                  RecordStore store = RecordStore.openRecordStore(name, false);
                  try {
                     RecordEnumeration records = store.enumerateRecords(null, null, false);

                     // Each record is written as its id, then a length and the bytes, or a length
                     // of 0 for an empty record; restoreBackup relies on that pairing.
                     while(records.hasNextElement()) {
                        int id = records.nextRecordId();
                        byte[] record = store.getRecord(id);
                        out.writeInt(id);
                        if(record != null && record.length > 0) {
                           out.writeInt(record.length);
                           out.write(record);
                           out.flush();
                        } else {
                           out.writeInt(0);
                        }
                     }

                     // A zero id ends this store's records, because real record ids start at 1.
                     out.writeInt(0);
                  } finally {
                     store.closeRecordStore();
                  }
               }
            }

            // Reached even when there are no record stores, in which case the file is left empty.
            showError("Backup создан");
         } catch (Throwable e) {
            lib.Display.mc.showError(e, lib.Display.mc);
         }
      } finally {
         try {
            out.flush();
            out.close();
            connection.close();
         } catch (Exception e) {
            ;
         }

      }
   }

   private static void restoreBackup() {
      byte[] data;
      // The whole backup file is read into memory; a null result means the file could not be read.
      if((data = readFile(backupPath)) != null) {
         try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            byte[] empty = new byte[0];

            String name;
            while(true) {
               try {
                  // Running out of data while reading the next store name ends the restore loop.
                  name = in.readUTF();
               } catch (Exception e) {
                  in.close();
                  break;
               }

               // Stores are created when missing, so a restore can repopulate a device that lacks
               // them.
               RecordStore store = RecordStore.openRecordStore(name, true);
               try {
                  int id;
                  while((id = in.readInt()) > 0) {
                     int length = in.readInt();

                     // Record ids are assigned in sequence, so empty records are added until the
                     // wanted id exists. For example, with next id 1 and backup id 3, records 1, 2
                     // and 3 are added, and setRecord then fills record 3.
                     while(store.getNextRecordID() <= id) {
                        store.addRecord(empty, 0, 0);
                     }

                     // A length of 0 leaves the padded empty record in place.
                     if(length > 0) {
                        byte[] record = new byte[length];
                        in.readFully(record);
                        store.setRecord(id, record, 0, record.length);
                     }
                  }
               } finally {
                  store.closeRecordStore();
               }
            }

            showError("Backup импортирован");
         } catch (Throwable e) {
            lib.Display.mc.showError(e, lib.Display.mc);
         }

      } else {
         showError("Backup не импортирован");
      }
   }

   private static byte[] readFile(String path) {
      FileConnection connection;
      try {
         connection = (FileConnection)Connector.open(path, Connector.READ);
      } catch (Throwable e) {
         lib.Display.mc.showError(e, lib.Display.mc);
         return null;
      }

      InputStream stream = null;
      try {
         stream = connection.openInputStream();
         int remaining;
         // The buffer is sized from fileSize, so files larger than Integer.MAX_VALUE do not fit.
         byte[] data = new byte[remaining = (int)connection.fileSize()];

         int total;
         // Repeats reads, each at offset total - remaining, until the buffer is full; for example,
         // a 1000-byte file read as 600 + 400 ends with remaining 0.
         for(total = remaining; remaining > 0; remaining -= stream.read(data, total - remaining, remaining)) {
            ;
         }

         return data;
      } catch (Exception e) {
         return null;
      } finally {
         try {
            if(stream != null) {
               stream.close();
            }

            connection.close();
         } catch (Exception e) {
            ;
         }
      }
   }

   public void itemStateChanged(Item item) {
      try {
         Form form = (Form)display.getCurrent();
         Gauge gauge;
         // The two gauges on the backlight form are told apart by range: the one with max 100 sets
         // brightness directly, and the one with max 10 is scaled by 10.
         if((gauge = (Gauge)item).getMaxValue() > 10) {
            brightness = gauge.getValue();
            ((Gauge)form.get(1)).setValue(brightness / 10);
         } else {
            // For example, coarse value 7 gives brightness 70, and the fine gauge is moved to 70.
            brightness = gauge.getValue() * 10;
            ((Gauge)form.get(0)).setValue(brightness);
         }

         // Any failure, including a missing gauge or an unsupported light call, is ignored.
         DeviceControl.setLights(0, brightness);
      } catch (Throwable e) {
         ;
      }

   }

   private static void loadBackgroundImage() {
      // The old image references are dropped and collected before the new one is decoded, so both
      // are not held at once.
      Canvas.buff = null;
      Canvas.background = null;
      System.gc();
      if(backgroundImagePath != null && backgroundImagePath.length() > 0) {
         Image image = null;
         // A path starting with "/" is loaded as an application resource; any other path is read
         // through the file connection.
         if(!backgroundImagePath.startsWith("/")) {
            byte[] bytes = readFile(backgroundImagePath);
            if(bytes == null) {
               return;
            }

            try {
               image = Image.createImage(bytes, 0, bytes.length);
            } catch (Throwable e) {
               ;
            }
         } else {
            try {
               image = Image.createImage(backgroundImagePath);
            } catch (Throwable e) {
               ;
            }
         }

         if(image != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = new int[width * height];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            // Keeps each pixel's RGB and ANDs its alpha with transparency; with transparency 100
            // (0x64), an opaque pixel's alpha 0xFF becomes 0x64.
            int mask = transparency << 24 | 16777215;

            for(int i = pixels.length - 1; i >= 0; --i) {
               pixels[i] &= mask;
            }

            // The processed image is stored with alpha enabled as the canvas background.
            Canvas.background = Image.createRGBImage(pixels, width, height, true);
            System.gc();
         }
      }

   }

   public void destroy(lib.MIDlet midlet) {
      // Returns to the menu first, then unregisters the instance and clears its slot.
      display.setCurrent(mainMenu);
      lib.Display.midlets.remove(midlet);

      int i;
      // Finds the slot by object identity.
      for(i = 0; i < runningMidlets.length && midlet != runningMidlets[i]; ++i) {
         ;
      }

      runningMidlets[i] = null;
      MidletInfo info = midletInfos[i];
      // Restores the non-running icon for that entry.
      mainMenu.set(i, info.name, info.icon);
      // Resume will then show the menu rather than a screen of the destroyed entry.
      pausedDisplay = mainMenu;
      info.destroy(midlet);
      System.gc();
   }

   public void pause() {
      // A null current screen, as after minimizing, keeps the previously saved screen.
      if(display.getCurrent() != null) {
         pausedDisplay = display.getCurrent();
      }

      display.setCurrent(mainMenu);
   }

   public void resume() {
      display.setCurrent(pausedDisplay);
   }

   public DRAVINEX_2() {
      // Must run before anything else, because it sets the display, the alert and the lib static
      // references that every other method uses.
      this.loadSettings();

      try {
         // Applies the saved brightness; devices without this light API throw, and that is
         // ignored.
         DeviceControl.setLights(0, brightness);
      } catch (Throwable e) {
         ;
      }

   }

   public void startApp() {
      // Re-sets the current screen so it is shown again when the application is resumed.
      display.setCurrent(display.getCurrent());
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
   }

   public void commandAction(Command command, Displayable displayable) {
      int selected = 0;
      // Read before the switch; several cases check that the command came from mainMenu before
      // using this index.
      if(mainMenu != null) {
         selected = mainMenu.getSelectedIndex();
      }

      Form form;
      switch(command.getPriority()) {
      case 0:
         if(displayable == mainMenu && selected >= 0 && selected < runningMidlets.length) {
            // If the entry is already running, its screen is brought forward; otherwise one start
            // thread is launched, and canStart blocks repeats until run clears it.
            if(runningMidlets[selected] != null) {
               runningMidlets[selected].showDisplay();
            } else if(this.canStart) {
               // Set before the thread starts, because run reads it to pick the job.
               pendingIndex = selected;
               this.canStart = false;
               (new Thread(this)).start();
            }
         }
         break;
      case 1:
         if(displayable == mainMenu && selected >= 0 && selected < runningMidlets.length && runningMidlets[selected] != null) {
            try {
               // A stop is requested only for a running entry; its slot is cleared later through
               // destroy.
               runningMidlets[selected].notifyDestroyed();
            } catch (Exception e) {
               this.showError(e, this);
            }
         }
         break;
      case 2:
         for(int i = 0; i < runningMidlets.length; ++i) {
            if(runningMidlets[i] != null) {
               try {
                  runningMidlets[i].notifyDestroyed();
               } catch (Throwable e) {
                  ;
               }
            }
         }

         this.notifyDestroyed();
         break;
      case 3:
         Form settingsForm = new Form("Настройки");
         settingsForm.addCommand(new Command("Назад", Command.BACK, 10));
         settingsForm.addCommand(new Command("Сохранить", Command.OK, 9));
         // Field order here fixes the indices read back by priority 9 (0 menukey through 12
         // savepath); adding or reordering fields means updating both places.
         settingsForm.append(new TextField("Код кнопки свертывания:", String.valueOf(Canvas.menukey), 10, TextField.NUMERIC));
         settingsForm.append(new TextField("Время ожидания:", String.valueOf(Canvas.waittime), 10, TextField.NUMERIC));
         // Shown in seconds; priority 9 converts the value back to milliseconds.
         settingsForm.append(new TextField("Таймер сна:", String.valueOf(sleepTimeout / 1000L), 12, TextField.NUMERIC));
         settingsForm.append(new TextField("Размер иконки (ширина* высота):", MidletInfo.iconwidth + "*" + MidletInfo.iconheight, 12, TextField.ANY));
         settingsForm.append(new TextField("Интервал очистки RAM : ", String.valueOf(ramCleanInterval), 12, TextField.NUMERIC));
         settingsForm.append(new TextField("Прозрачность (1-255):", String.valueOf(transparency), 3, TextField.NUMERIC));
         settingsForm.append(new TextField("Путь к фоновой картинке:", String.valueOf(backgroundImagePath), 256, TextField.ANY));
         settingsForm.append(new TextField("Путь к Backup:", backupPath, 256, TextField.ANY));
         settingsForm.append(new TextField("Код доступа:", accessCode == null ? "" : accessCode, 20, TextField.PASSWORD));
         settingsForm.append(new TextField("Код кнопки скриншоттера:", String.valueOf(Canvas.shotkey), 10, TextField.NUMERIC));
         settingsForm.append(new TextField("Время скриншота:", String.valueOf(Canvas.shottime), 10, TextField.NUMERIC));
         settingsForm.append(new TextField("Степень сжатия: ", String.valueOf(Canvas.savelevel), 10, TextField.NUMERIC));
         settingsForm.append(new TextField("Сохранить", Canvas.savepath, 200, TextField.ANY));
         settingsForm.addCommand(new Command("Backup", Command.OK, 6));
         settingsForm.addCommand(new Command("Импорт Backup", Command.OK, 7));
         settingsForm.addCommand(new Command("Путь сохранения", Command.OK, 17));
         settingsForm.setCommandListener(this);
         display.setCurrent(settingsForm);
         break;
      case 4:
         this.showMemoryInfo();
         break;
      case 5:
         // Clearing the screen and calling notifyPaused sends the application to the background.
         display.setCurrent(null);
         this.notifyPaused();
         break;
      case 6:
         backupRecords();
         break;
      case 7:
         restoreBackup();
         break;
      case 8:
         Form lightForm = new Form("Регулировка");
         lightForm.setCommandListener(this);
         // The fine (0..100) and coarse (0..10) gauges both drive brightness and are kept in sync
         // by itemStateChanged.
         lightForm.append(new Gauge("Яркость", true, 100, brightness));
         lightForm.append(new Gauge("Яркость", true, 10, brightness / 10));
         lightForm.setItemStateListener(this);
         lightForm.addCommand(new Command("Назад", Command.BACK, 10));
         lightForm.addCommand(new Command("Сохранить", Command.OK, 24));
         display.setCurrent(lightForm);
         break;
      case 9:
         form = (Form)displayable;
         Canvas.menukey = parseIntOr(getFieldText(form, 0), Canvas.KEY_STAR);
         Canvas.waittime = parseLongOr(getFieldText(form, 1), 500L);
         // Appending "000" turns seconds into milliseconds, for example "120" into 120000; an
         // empty field gives "000", which parses to 0.
         sleepTimeout = parseLongOr(getFieldText(form, 2) + "000", 300000L);
         String iconSize;
         int starIndex;
         // Parses "width*height"; for example, "32*24" gives width 32 and height 24. The width
         // part must be non-empty (star index above 0), otherwise both sizes stay unchanged.
         if((starIndex = (iconSize = getFieldText(form, 3)).indexOf('*')) > 0) {
            MidletInfo.iconwidth = parseIntOr(iconSize.substring(0, starIndex++), 20);
            MidletInfo.iconheight = parseIntOr(iconSize.substring(starIndex), 20);

            for(int i = 0; i < runningMidlets.length; ++i) {
               MidletInfo info;
               (info = midletInfos[i]).updateIcon();
               // Rebuilt icons keep the running mark for entries that are started.
               mainMenu.set(i, info.name, runningMidlets[i] == null?info.icon:MidletInfo.runningIcon(info.icon));
            }
         }

         String oldImagePath = backgroundImagePath;
         int oldTransparency = transparency;
         ramCleanInterval = parseLongOr(getFieldText(form, 4), 5000L);
         transparency = parseIntOr(getFieldText(form, 5), 100);
         backgroundImagePath = getFieldText(form, 6);
         backupPath = getFieldText(form, 7);
         accessCode = getFieldText(form, 8);
         Canvas.shotkey = parseIntOr(getFieldText(form, 9), -10);
         Canvas.shottime = parseIntOr(getFieldText(form, 10), 200);
         Canvas.savelevel = parseIntOr(getFieldText(form, 11), 1);
         Canvas.savepath = getFieldText(form, 12);
         // saveSettings also switches the display back to the menu.
         saveSettings();
         form.deleteAll();
         // The image is reloaded only when the path changed and is longer than one character, or
         // when the transparency changed.
         if(backgroundImagePath != null && backgroundImagePath.length() > 1 && !backgroundImagePath.equals(oldImagePath) || oldTransparency != transparency) {
            loadBackgroundImage();
         }
         break;
      case 10:
         // Shared back action (priority 10) from settings, memory and light screens; it clears the
         // stored return screens and shows the menu.
         editReturnDisplay = null;
         previousDisplay = null;
         display.setCurrent(mainMenu);
         break;
      case 11:
         System.gc();
         this.showMemoryInfo();
         break;
      case 12:
         form = (Form)displayable;
         // Compares the entered text with the saved access code; a match opens the menu.
         if(getFieldText(form, 0).equals(accessCode)) {
            form.deleteAll();
            this.showMidletMenu();
         } else {
            showError("Неверный пароль");
         }
         break;
      case 13:
         this.notifyDestroyed();
         break;
      case 14:
      case 15:
      case 16:
      default:
         break;
      case 17:
         this.showSavePaths();
         break;
      case 18:
         this.editIndex = -1;
         this.showEditForm("", "");
         break;
      case 19:
         // Removes the selected key from the map and its row from the list; the map is not
         // persisted until Save (priority 21).
         List pathList = (List)displayable;

         try {
            map.remove(pathList.getString(pathList.getSelectedIndex()));
            pathList.delete(pathList.getSelectedIndex());
         } catch (Exception e) {
            ;
         }
         break;
      case 20:
         List selectedList = (List)displayable;

         try {
            this.editIndex = selectedList.getSelectedIndex();
            // The list row text is the map key, so the value is looked up by that text.
            this.showEditForm(selectedList.getString(this.editIndex), (String)map.get(selectedList.getString(this.editIndex)));
         } catch (Exception e) {
            ;
         }
         break;
      case 21:
         saveUrlMap();
         break;
      case 22:
         form = (Form)displayable;
         List returnList = (List)editReturnDisplay;
         String key = ((TextField)form.get(0)).getString();
         String value = ((TextField)form.get(1)).getString();
         if(this.editIndex >= 0) {
            // When editing, the old key is removed before the new pair is put, so renaming a key
            // leaves no stale entry.
            map.remove(returnList.getString(this.editIndex));
            returnList.set(this.editIndex, key, null);
         } else {
            returnList.append(key, null);
         }

         map.put(key, value);
      // Priority 22 falls through to here, so accepting an edit also returns to the list.
      case 23:
         display.setCurrent(editReturnDisplay);
         break;
      case 24:
         // Persists all settings, including the brightness set on the light form.
         saveSettings();
         break;
      case 25:
         // Toggle: a running timer is interrupted and forgotten, otherwise a new timer thread is
         // started with job -1.
         if(this.sleepTimerThread != null) {
            this.sleepTimerThread.interrupt();
            this.sleepTimerThread = null;
         } else {
            pendingIndex = -1;
            this.sleepTimerThread = new Thread(this);
            this.sleepTimerThread.start();
         }

         this.showMemoryInfo();
         break;
      case 26:
         // Returns to the settings form saved by showSavePaths.
         display.setCurrent(previousDisplay);
         break;
      case 27:
         // Toggle for the RAM cleaner, using job -2 in run.
         if(this.ramCleanThread != null) {
            this.ramCleanThread.interrupt();
            this.ramCleanThread = null;
         } else {
            pendingIndex = -2;
            this.ramCleanThread = new Thread(this);
            this.ramCleanThread.start();
         }

         this.showMemoryInfo();
      }

   }

   private static void saveSettings() {
      try {
         RecordStore store = RecordStore.openRecordStore("DRAVINEX_rms_setting", true);
         ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytesOut);
         // Field order and widths must match loadSettings exactly: waittime and shottime are
         // stored as int, and savelevel is stored as a single byte.
         out.writeInt(Canvas.menukey);
         out.writeInt((int)Canvas.waittime);
         out.writeUTF(accessCode == null ? "" : accessCode);
         out.writeUTF(backupPath);
         out.writeShort(brightness);
         out.writeLong(sleepTimeout);
         out.writeUTF(backgroundImagePath);
         out.writeShort(transparency);
         out.writeShort(MidletInfo.iconwidth);
         out.writeShort(MidletInfo.iconheight);
         out.writeLong(ramCleanInterval);
         out.writeInt(Canvas.shotkey);
         out.writeInt((int)Canvas.shottime);
         out.writeByte(Canvas.savelevel);
         out.writeUTF(Canvas.savepath);
         out.close();
         byte[] data = bytesOut.toByteArray();
         // Settings occupy record 1 only, as with the map store.
         if(store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         lib.Display.mc.showError(e, lib.Display.mc);
      }

      display.setCurrent(mainMenu);
   }

   private void loadSettings() {
      // These statics are set before anything else, so the lib classes and showError can reach the
      // host and display.
      lib.Display.mc = this;
      lib.MIDlet.mid = this;
      display = Display.getDisplay(this);
      lib.Display.hostDisplay = display;
      alert = new Alert("Подсказки", "", null, AlertType.INFO);

      try {
         RecordStore store = RecordStore.openRecordStore("DRAVINEX_rms_urlmap", false);
         if(store.getNumRecords() > 0) {
            byte[] record;
            if((record = store.getRecord(1)) != null) {
               DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

               try {
                  while(true) {
                     // Reads key/value pairs until the stream ends; that exception ends the loop
                     // normally.
                     map.put(in.readUTF(), in.readUTF());
                  }
               } catch (Exception e) {
                  in.close();
               }
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
         // Reached when the map store does not exist yet; the map then starts with one default
         // pair.
         map.put("sms://106*", "sms://10086");
      }

      try {
         RecordStore store;
         // Opening without create throws when the store is missing, and the catch below then shows
         // the menu with default settings.
         if((store = RecordStore.openRecordStore("DRAVINEX_rms_setting", false)).getNumRecords() > 0) {
            byte[] record;
            if((record = store.getRecord(1)) == null) {
               this.showMidletMenu();
               store.closeRecordStore();
               return;
            }

            DataInputStream in;
            // Reads fields in the same order and with the same widths as saveSettings writes them.
            Canvas.menukey = (in = new DataInputStream(new ByteArrayInputStream(record))).readInt();
            Canvas.waittime = in.readInt();
            accessCode = in.readUTF();
            backupPath = in.readUTF();
            brightness = in.readShort();
            sleepTimeout = in.readLong();
            backgroundImagePath = in.readUTF();
            transparency = in.readShort();
            MidletInfo.iconwidth = in.readShort();
            MidletInfo.iconheight = in.readShort();
            ramCleanInterval = in.readLong();
            Canvas.shotkey = in.readInt();
            Canvas.shottime = in.readInt();
            Canvas.savelevel = in.readByte();
            Canvas.savepath = in.readUTF();
            in.close();
            Form passwordForm;
            // A non-empty access code shows the password form; its accept command (priority 12)
            // opens the menu only on a match.
            if(accessCode.length() > 0) {
               (passwordForm = new Form("Пароль")).append(new TextField("Код доступа:", "", 20, TextField.ANY));
               passwordForm.setCommandListener(this);
               passwordForm.addCommand(new Command("Принять", Command.OK, 12));
               passwordForm.addCommand(new Command("Выход", Command.EXIT, 13));
               display.setCurrent(passwordForm);
            } else {
               this.showMidletMenu();
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
         // Any read failure, including a record shorter than the expected layout, falls back to
         // the menu with whatever values were read so far.
         this.showMidletMenu();
      }

   }
}
