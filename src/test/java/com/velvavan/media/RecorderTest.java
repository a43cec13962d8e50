/*
 * Tests the sound recorder opened from the host's launcher list, working its form only through
 * command labels and reading its state from two items: the gauge's label at index 0 and the text
 * field at index 1. Each test goes back to the launcher and starts a fresh RecorderForm.
 * Recordings are found by listing Host.FILES for Recording_*.amr files, oldest first, and some
 * tests delete that folder to make writes fail, recreating it in finally. Tests run in name order.
 */
package com.velvavan.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import DRAVINEX.Host;
import unnamed.RecorderForm;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecorderTest {
   /**
    * The launcher's list, taken once after the host starts; later tests assert that exit returns
    * to this same object.
    */
   private static List menu;
   private RecorderForm form;

   @BeforeClass
   public static void start() throws Exception {
      Host.start();
      menu = (List)Host.current();
   }

   /** Each test starts the recorder afresh from the launcher. */
   @Before
   public void open() throws Exception {
      Host.command(10, Host.current());
      Host.waitFor("DRAVINEX МЕНЮ");
      // Entry 1 is selected, commands 1 and 0 are sent to the list, and the form is awaited by its
      // class.
      menu.setSelectedIndex(1, true);
      Host.command(1, menu);
      Host.command(0, menu);
      this.form = (RecorderForm)Host.waitFor(RecorderForm.class);
   }

   private String status() {
      // The gauge's label carries the state: Stopped, Recording or Playing in these tests.
      return ((Gauge)this.form.get(0)).getLabel();
   }

   private String path() {
      // Holds the path or, after a failure, an error text; tests check only that it is non-empty
      // or contains Recording_.
      return ((TextField)this.form.get(1)).getString();
   }

   private static File[] recordings() {
      File[] files = Host.FILES.listFiles((dir, name) -> name.startsWith("Recording_") && name.endsWith(".amr"));
      // Sorted by modification time, oldest first.
      java.util.Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
      return files;
   }

   /** Records for about a second and stops: the newest recording. */
   private File record() throws Exception {
      // Old recordings are removed so the single file found after Стоп is this one.
      for(File old : recordings()) {
         old.delete();
      }
      Host.command("Запись", this.form);
      // About 1.2 s of sound; job3 expects more than 16000 bytes after the 44-byte header.
      Thread.sleep(1200);
      Host.command("Стоп", this.form);
      File[] files = recordings();
      assertEquals(1, files.length);
      return files[0];
   }

   @Test
   public void job1StartShowsTheFormWithItsGaugePathAndCommands() throws Exception {
      assertEquals("Sound Recorder", this.form.getTitle());
      assertEquals("Stopped", status());
      assertEquals(2, this.form.size());
      assertTrue(Host.labels(this.form).containsAll(java.util.Arrays.asList("Запись", "Выход")));
   }

   @Test
   public void job2RecordCreatesTheFileAndCountsTheTime() throws Exception {
      for(File old : recordings()) {
         old.delete();
      }
      Host.command("Запись", this.form);
      assertEquals(1, recordings().length);
      assertEquals("Recording", status());
      Thread.sleep(1500);
      // After 1.5 s the title must show the elapsed time as [0:1] or [0:2], allowing for timing
      // slack.
      assertTrue(this.form.getTitle(), this.form.getTitle().matches("Sound Recorder\\[0:[12]\\]"));
      Host.command("Стоп", this.form);
   }

   @Test
   public void job3StopSavesTheWavDataAndOffersPlayback() throws Exception {
      File file = record();
      DataInputStream in = new DataInputStream(new FileInputStream(file));
      // A canonical WAV header is 44 bytes, with RIFF at offset 0 and WAVE at offset 8.
      byte[] header = new byte[44];
      in.readFully(header);
      in.close();
      assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
      assertEquals("WAVE", new String(header, 8, 4, "US-ASCII"));
      assertTrue(file.length() > 44 + 16000);
      assertEquals("Stopped", status());
      assertTrue(Host.labels(this.form).contains("Воспр"));
   }

   @Test
   public void job3AStopRightAfterRecordStopsTheClock() throws Exception {
      Host.command("Запись", this.form);
      Host.command("Стоп", this.form);
      Thread.sleep(1200);
      String title = this.form.getTitle();
      Thread.sleep(1200);
      // Two readings 1.2 s apart must match, proving the clock stopped with the immediate Стоп.
      assertEquals(title, this.form.getTitle());
   }

   @Test
   public void job3BAFailedSaveShowsItsError() throws Exception {
      File root = Host.FILES;
      Host.command("Запись", this.form);
      // Removing the folder while recording makes the save at Стоп fail; the error must show in
      // the path field.
      for(File f : root.listFiles()) {
         f.delete();
      }
      root.delete();
      try {
         Host.command("Стоп", this.form);
         assertFalse(path().isEmpty());
      } finally {
         // Recreated so later tests can write.
         root.mkdirs();
      }
   }

   @Test
   public void job4AnUnplayableRecordingShowsTheErrorAndIsReleased() throws Exception {
      File file = record();
      // Overwrites the recording with bytes that are not sound, so playback must fail.
      java.io.FileOutputStream out = new java.io.FileOutputStream(file);
      out.write("no sound".getBytes());
      out.close();
      Host.command("Воспр", this.form);
      assertEquals("Stopped", status());
      assertFalse(path().isEmpty());
      // /proc/self/fd lists this process's open descriptors as links on Linux; none may resolve to
      // the recording, proving the failed player released it.
      for(File fd : new File("/proc/self/fd").listFiles()) {
         assertFalse(file.getCanonicalPath().equals(fd.getCanonicalPath()));
      }
   }

   @Test
   public void job4PlaybackEndsOnItsOwnOrStopsEarly() throws Exception {
      record();
      Host.command("Воспр", this.form);
      assertEquals("Playing", status());
      // The player's thread sets the status first, then the commands.
      for(int i = 0; i < 40 && (status().equals("Playing") || !Host.labels(this.form).contains("Воспр")); ++i) {
         Thread.sleep(100);
      }
      assertEquals("Stopped", status());
      assertTrue(Host.labels(this.form).contains("Воспр"));
      Host.command("Воспр", this.form);
      Host.command("Остановка", this.form);
      assertEquals("Stopped", status());
      assertFalse(Host.labels(this.form).contains("Остановка"));
   }

   @Test
   public void job5ExitDuringARecordingSavesItAndReturnsToTheLauncher() throws Exception {
      for(File old : recordings()) {
         old.delete();
      }
      Host.command("Запись", this.form);
      Thread.sleep(500);
      Host.command("Выход", this.form);
      // Exit must bring back the same launcher list object.
      assertSame(menu, Host.waitFor("DRAVINEX МЕНЮ"));
      assertTrue(recordings()[0].length() > 44);
      // No MIDlet is left registered after exit.
      assertTrue(lib.Display.midlets.isEmpty());
   }

   @Test
   public void job6AnUnwritableRecordingShowsTheErrorAndTheFormStaysUsable() throws Exception {
      File root = Host.FILES;
      for(File f : root.listFiles()) {
         f.delete();
      }
      root.delete();
      try {
         Host.command("Запись", this.form);
         // With the folder gone, Запись fails at once: the path field names the file, the status
         // stays Stopped and Запись is still offered.
         assertTrue(path(), path().contains("Recording_"));
         assertEquals("Stopped", status());
         assertTrue(Host.labels(this.form).contains("Запись"));
      } finally {
         root.mkdirs();
      }
      // With the folder back, a new recording starts normally.
      Host.command("Запись", this.form);
      assertEquals("Recording", status());
      Host.command("Стоп", this.form);
   }

   @Test
   public void job7ARecordingIsNamedWithItsZeroPaddedDateAndTime() throws Exception {
      java.util.Calendar now = java.util.Calendar.getInstance();
      String name = record().getName();
      // Fourteen digits: the zero-padded date followed by the time, checked against the date taken
      // just before recording.
      assertTrue(name, name.matches("Recording_\\d{14}\\.amr"));
      assertTrue(name, name.startsWith(String.format("Recording_%1$tY%1$tm%1$td", now)));
   }
}
