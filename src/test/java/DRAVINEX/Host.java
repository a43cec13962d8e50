package DRAVINEX;

import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the suite the way the host does, headless, once per test class, and drives it. */
public final class Host {
   /**
    * Files the suite writes under E: are looked for here.
    */
   public static final File FILES = new File(System.getProperty("user.home"), ".microemulator/filesystem/E:");
   public static DRAVINEX_2 launcher;

   private Host() {
   }

   public static DRAVINEX_2 start() throws Exception {
      return start("src/main/jad/DRAVINEX.jad");
   }

   /** Starts the suite with the properties of this descriptor. */
   public static DRAVINEX_2 start(String jad) throws Exception {
      // Started once; later calls, even with another descriptor, return the running launcher.
      if(launcher == null) {
         FILES.mkdirs();
         Headless.main(new String[]{"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", jad, "DRAVINEX.DRAVINEX_2"});
         launcher = (DRAVINEX_2)MIDletBridge.getCurrentMIDlet();
         waitFor(List.class);
      }

      return launcher;
   }

   public static Displayable current() {
      return Display.getDisplay(launcher).getCurrent();
   }

   /** Waits until the real display shows a screen of this class, and returns it. */
   public static Displayable waitFor(Class type) throws InterruptedException {
      // Polls for about 5 s: 100 tries, 50 ms apart.
      for(int i = 0; i < 100; ++i) {
         Displayable d = current();
         if(type.isInstance(d)) {
            return d;
         }
         Thread.sleep(50);
      }
      throw new AssertionError("no " + type.getName() + " on the display, but " + current() + " " + lastError());
   }

   /** The launcher's last error, for a failing wait. */
   private static Object lastError() {
      try {
         Throwable error = (Throwable)field(DRAVINEX_2.class, "lastError");
         if(error != null) {
            error.printStackTrace();
         }
         return error;
      } catch (Exception e) {
         return e;
      }
   }

   /** Waits until the real display shows a screen with this title, and returns it. */
   public static Displayable waitFor(String title) throws InterruptedException {
      return waitFor(title, null);
   }

   /** Waits until the real display shows another screen than this one, with this title. */
   public static Displayable waitFor(String title, Displayable other) throws InterruptedException {
      // other lets a test wait for a new screen that has the same title as the one it is on.
      for(int i = 0; i < 100; ++i) {
         Displayable d = current();
         if(d != null && d != other && title.equals(d.getTitle())) {
            return d;
         }
         Thread.sleep(50);
      }
      throw new AssertionError("no " + title + " on the display, but " + current());
   }

   /** Fires a launcher command, which it tells apart by priority. */
   public static void command(int priority, Displayable on) {
      // The label is empty: the launcher tells its commands apart only by priority.
      launcher.commandAction(new Command("", Command.SCREEN, priority), on);
   }

   /** The labels of the displayable's commands. */
   public static java.util.List<String> labels(Displayable on) throws Exception {
      java.util.List<String> labels = new java.util.ArrayList<String>();
      for(Command command : commands(on)) {
         labels.add(command.getLabel());
      }
      return labels;
   }

   private static Command[] commands(Displayable on) throws Exception {
      // Reflection reads the commands the displayable keeps privately.
      java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
      commands.setAccessible(true);
      return (Command[])((java.util.Vector)commands.invoke(on)).toArray(new Command[0]);
   }

   /** Fires the command with this label on the displayable, as its soft key would. */
   public static void command(String label, Displayable on) throws Exception {
      for(Command command : commands(on)) {
         if(command.getLabel().equals(label)) {
            MIDletBridge.getMIDletAccess(launcher).getDisplayAccess().commandAction(command, on);
            return;
         }
      }
      throw new AssertionError("no command " + label + " on " + on);
   }

   /** Waits for a file that a key or a command writes. */
   public static File waitForFile(String prefix) throws InterruptedException {
      for(int i = 0; i < 100; ++i) {
         File[] files = FILES.listFiles((dir, name) -> name.startsWith(prefix));
         // A non-empty file may still be being written; the extra 200 ms lets it finish.
         if(files.length > 0 && files[0].length() > 0) {
            Thread.sleep(200);
            return files[0];
         }
         Thread.sleep(50);
      }
      throw new AssertionError("no file " + prefix);
   }

   public static void key(int keyCode, long holdMillis) throws InterruptedException {
      // A hold at least as long as the canvas's waittime or shottime turns the key into minimise
      // or screenshot, e.g. 600 ms for the menu key.
      MIDletBridge.getMIDletAccess(launcher).getDisplayAccess().keyPressed(keyCode);
      if(holdMillis > 0) {
         Thread.sleep(holdMillis);
      }
      MIDletBridge.getMIDletAccess(launcher).getDisplayAccess().keyReleased(keyCode);
      sync();
   }

   /** Waits until the display has handled the events queued so far. */
   public static void sync() throws InterruptedException {
      final Object done = new Object();
      // The lock is taken before queueing, so the callback cannot notify before wait has started
      // and released it.
      synchronized(done) {
         Display.getDisplay(launcher).callSerially(() -> {
            synchronized(done) {
               done.notify();
            }
         });
         // Returns after 5 s even if the callback has not run.
         done.wait(5000);
      }
   }

   public static Object field(Object owner, String name) throws Exception {
      // A Class owner means a static member of that class; any other object, an instance member of
      // its class.
      java.lang.reflect.Field f = (owner instanceof Class ? (Class)owner : owner.getClass()).getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner instanceof Class ? null : owner);
   }

   public static Object call(Object owner, String name) throws Exception {
      java.lang.reflect.Method m = (owner instanceof Class ? (Class)owner : owner.getClass()).getDeclaredMethod(name);
      m.setAccessible(true);
      return m.invoke(owner instanceof Class ? null : owner);
   }
}
