/*
 * Drives the browser's tools end to end: image zoom and save, downloads, the folder and file
 * pickers, multipart uploads and the file manager. Each test gets a freshly restarted browser,
 * moves the focus with simulated key presses and checks the resulting page, the gateway log in
 * target/gateway.log or the files under Host.FILES. The helpers step the focus a bounded number of
 * times and throw an AssertionError when their target never turns up. Tests run in name order, and
 * forgetFolders resets the pickers' remembered folders after each one.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import DRAVINEX.Host;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ToolsTest {
   /**
    * The game returned by the latest restart; tests compare its current page before and after a
    * picker to prove they came back to the same form object.
    */
   private Game game;

   @BeforeClass
   public static void start() throws Exception {
      Browser.start();
   }

   @AfterClass
   public static void stop() {
      Browser.stopGateway();
   }

   /** Each test starts the browser afresh (Стоп, Старт) on its start page. */
   @Before
   public void open() throws Exception {
      this.game = Browser.restart();
   }

   /** The pickers keep their folders in the session record; the next test starts from the root again. */
   @After
   public void forgetFolders() {
      FileBrowserScreen.lastDirectory = "/";
      SessionInfo.saveDirectory = "/";
   }

   private static String gatewayLog() throws Exception {
      // Reads the whole log on each call, as UTF-8; tests search it for the parameters the gateway
      // received, or take a substring from a length saved earlier.
      return new String(Files.readAllBytes(Paths.get("target/gateway.log")), "UTF-8");
   }

   /** Moves the focus down to the first image of the page. */
   private static void focusImage() throws Exception {
      // At most 40 presses of DOWN; the check runs before each press, so an image that already has
      // the focus is kept without moving.
      for(int n = 0; n < 40; ++n) {
         ArrayUtil page = Browser.page();
         // A negative selected means nothing has the focus, so it is tested before kinds and
         // subKinds are indexed.
         if(page.selected >= 0 && Bytes.isImageKind(page.kinds[page.selected], page.subKinds[page.selected])) {
            return;
         }
         Browser.key(Browser.DOWN);
      }
      throw new AssertionError("no image on " + Browser.page().url);
   }

   /** Moves the focus down to the form's button (past its text, folder and file fields) and fires it. */
   private static void submit() throws Exception {
      for(int n = 0; n < 20; ++n) {
         ArrayUtil page = Browser.page();
         int s = page.selected;
         // Only kind 12 counts, and input kinds and sub-kinds -121 and 6 are stepped past instead
         // of fired; the loop gives up after 20 presses.
         if(s >= 0 && page.kinds[s] == 12 && !Bytes.isInputKind(page.kinds[s], page.subKinds[s]) && page.subKinds[s] != -121 && page.subKinds[s] != 6) {
            Browser.key(Browser.FIRE);
            // Waits for the page the button loads, so the caller reads the reply rather than the
            // form.
            Browser.waitLoaded();
            return;
         }
         Browser.key(Browser.DOWN);
      }
      throw new AssertionError("no button on " + Browser.page().url);
   }

   /** The file manager's row under the focus. */
   private static String row() {
      ArrayUtil page = Browser.page();
      // order maps the focused element to its entry in rows; with no focus it returns null, which
      // focusRow's name.equals treats as no match.
      return page.selected < 0 ? null : ((Row)page.rows.elementAt(page.order[page.selected])).path;
   }

   private static void focusRow(String name) throws Exception {
      // Up to 30 presses of DOWN; the assertEquals after the loop reports the row actually reached
      // when the name was never found.
      for(int n = 0; n < 30 && !name.equals(row()); ++n) {
         Browser.key(Browser.DOWN);
      }
      assertEquals(name, row());
   }

   /** Opens the file manager (menu 5-2) and the root E: in it, and moves the focus to this row. */
   private static void fileManagerRow(String name) throws Exception {
      Browser.menu(5, 2);
      Browser.waitLoaded();
      // The file manager first lists roots, so E: is a row that must be opened before its files
      // appear.
      openRow("E:");
      focusRow(name);
   }

   /** Focuses this row and opens it. */
   private static void openRow(String name) throws Exception {
      focusRow(name);
      Browser.key(Browser.FIRE);
      Browser.waitLoaded();
   }

   /** Moves the focus up or down to the link whose URL starts with this, and fires it. */
   private static void fireLink(String start) throws Exception {
      // Searches downward for 20 steps, then upward with key -1 for 20 more, so a link above the
      // current focus is found too.
      for(int key : new int[]{Browser.DOWN, -1}) {
         for(int n = 0; n < 20; ++n) {
            ArrayUtil page = Browser.page();
            // String.valueOf keeps a null URL from throwing; it becomes the text "null", which
            // matches no prefix used here.
            if(page.selected >= 0 && String.valueOf(DocumentPainter.getLinkUrl(page, page.selected)).startsWith(start)) {
               Browser.key(Browser.FIRE);
               // Waits up to 3 s (30 × 100 ms) for Browser.page() to stop returning the page the
               // link was fired on, then waits for the new page to load.
               for(int i = 0; i < 30 && Browser.page() == page; ++i) {
                  Thread.sleep(100);
               }
               Browser.waitLoaded();
               return;
            }
            Browser.key(key);
         }
      }
      throw new AssertionError("no link to " + start + " on " + Browser.page().url + " " + Browser.links(Browser.page()));
   }

   @Test
   public void job10ZoomOnAFocusedImageAsksTheGatewayForItBigger() throws Exception {
      zoom();
      // The gateway logs the full-image request; zoom=3 is what it records for the second choice
      // of the zoom form.
      assertTrue(gatewayLog().contains("fullimg url=" + Browser.site("image.png") + ", zoom=3"));
      assertTrue(Browser.page().images.size() > 0);
   }

   /** Save image (menu 5-5) on the first picture of the test site's index, no folder chosen: the file lies in the first root, where the file manager lists it. */
   @Test
   public void job10SaveImageOfAPagePictureWritesItWhereTheFileManagerListsIt() throws Exception {
      File saved = new File(Host.FILES, "image.png");
      // Deleted first so the length check below sees only a file written by this test.
      saved.delete();
      Browser.go(Browser.site("index.html"));
      focusImage();
      Browser.menu(5, 5);
      Browser.waitLoaded();
      // Menu 5-5 must bring up a form whose action is ext:ds; submit fires its button with no
      // folder chosen.
      assertEquals("ext:ds", Browser.page().action);
      submit();
      assertTrue(waitForLength(saved, 1) > 0);
      java.awt.image.BufferedImage picture = javax.imageio.ImageIO.read(saved);
      assertEquals(48, picture.getWidth());
      // Alpha is masked off so only the RGB value of pixel (1,1) is compared.
      assertEquals(0x3366CC, picture.getRGB(1, 1) & 0xFFFFFF);
      Browser.key(Browser.RIGHT_SOFT);
      // The saved file must appear as a row under E: in the file manager; focusRow's assertion
      // fails otherwise.
      fileManagerRow("image.png");
      saved.delete();
   }

   /** Zooms the first image of the test site's index to 300 % (menu 5-4, the second choice, OK). */
   private static void zoom() throws Exception {
      Browser.go(Browser.site("index.html"));
      focusImage();
      Browser.menu(5, 4);
      ChoiceForm zoom = (ChoiceForm)Host.waitFor(ChoiceForm.class);
      // Index 1 is the second choice, 300 %.
      zoom.setSelectedIndex(1, true);
      Command ok = null;
      // getCommands is not reachable from here, so it is called through reflection with access
      // forced.
      java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
      commands.setAccessible(true);
      for(Object c : (java.util.Vector)commands.invoke(zoom)) {
         // Starts with the first command and replaces it with each command labelled OK, so ok ends
         // as the last OK command, or the first command when none is labelled OK.
         ok = ok == null || "OK".equals(((Command)c).getLabel()) ? (Command)c : ok;
      }
      // The command is delivered straight to the display access of the running MIDlet, then the
      // zoomed page is awaited.
      MIDletBridge.getMIDletAccess(Host.launcher).getDisplayAccess().commandAction(ok, zoom);
      Browser.waitLoaded();
   }

   /** Download (menu 5-3) on the test site's sample.bin, then "Скачать этим браузером" on its options page: the download form. */
   private static void openDownloadForm() throws Exception {
      Browser.go(Browser.site("index.html"));
      Browser.focus("sample.bin");
      Browser.menu(5, 3);
      // Polls up to 6 s for the gateway's page about sample.bin, recognised by its title, before
      // waiting for it to load.
      for(int n = 0; n < 60 && !"sample.bin".equals(Browser.page().title); ++n) {
         Thread.sleep(100);
      }
      Browser.waitLoaded();
      assertEquals("sample.bin", Browser.page().title);
      chooseThisBrowser();
   }

   /** "Download" on the gateway's page of a file, then "Скачать этим браузером": the download form. */
   private static void chooseThisBrowser() throws Exception {
      // fireLink finds links by URL prefix; the first must open the page titled Загрузка файла,
      // the second the download form.
      fireLink("ext:uc_dw:");
      assertEquals("Загрузка файла", Browser.page().title);
      fireLink("ext:dwbyucweb:");
   }

   /** Waits up to 6 s for the file to reach this length; its length then. */
   private static long waitForLength(File file, long length) throws InterruptedException {
      // Up to 60 polls of 100 ms; it returns early once the length is reached, otherwise whatever
      // length the file has after 6 s, so callers can assert the exact size.
      for(int n = 0; n < 60 && file.length() < length; ++n) {
         Thread.sleep(100);
      }
      return file.length();
   }

   @Test
   public void job11DownloadWithThisBrowserSavesTheFileAndShowsTheDownloadsTab() throws Exception {
      File saved = new File(Host.FILES, "sample.bin");
      saved.delete();
      openDownloadForm();
      submit();
      assertEquals(1024, waitForLength(saved, 1024));
      // After submit the browser must show the downloads tab.
      assertEquals("ext:downloads", Browser.page().url);
      saved.delete();
   }

   /** Answers each request with 30000 bytes: 21000 over three seconds, the rest once rest is counted down. */
   private static void serveSlowly(ServerSocket server, CountDownLatch rest) {
      // Accepts until the socket is closed; accept then throws, the catch swallows it and the loop
      // test ends.
      while(!server.isClosed()) {
         try {
            Socket s = server.accept();
            // Each connection gets its own thread so a response held on the latch does not block
            // the next accept.
            new Thread(() -> {
               try(Socket c = s) {
                  java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream(), "US-ASCII"));
                  // Skips the request headers up to the blank line; a connection that closes first
                  // makes readLine return null, and the exception ends the thread through the
                  // catch.
                  while(in.readLine().length() > 0) {
                  }
                  c.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n"
                        + "Content-Length: 30000\r\n\r\n").getBytes("US-ASCII"));
                  for(int i = 0; i < 30; ++i) {
                     c.getOutputStream().write(new byte[700]);
                     // Each chunk is flushed at once so the browser sees the bytes arrive
                     // gradually rather than all at the end.
                     c.getOutputStream().flush();
                     Thread.sleep(100);
                  }
                  // Holds back the last 9000 bytes until the latch is counted down or 10 s pass;
                  // 21000 + 9000 gives the 30000 declared in Content-Length.
                  rest.await(10, TimeUnit.SECONDS);
                  c.getOutputStream().write(new byte[9000]);
               } catch (Exception e) {
               }
            }).start();
         } catch (Exception e) {
         }
      }
   }

   @Test
   public void job11TheDownloadsTabShowsTheBytesSoFarWhileADownloadRuns() throws Exception {
      // Port 0 takes any free port, backlog 4, bound to loopback; the browser is sent there
      // directly instead of to the test site.
      ServerSocket server = new ServerSocket(0, 4, java.net.InetAddress.getByName("127.0.0.1"));
      CountDownLatch rest = new CountDownLatch(1);
      new Thread(() -> serveSlowly(server, rest)).start();
      File saved = new File(Host.FILES, "big.bin");
      saved.delete();
      try {
         Browser.go("http://127.0.0.1:" + server.getLocalPort() + "/big.bin");
         chooseThisBrowser();
         submit();
         // With 21000 bytes on disk the server is waiting on the latch, so the download is known
         // to be midway.
         waitForLength(saved, 21000);
         // Gives the downloads tab time to redraw its count.
         Thread.sleep(300);
         String text = Browser.text(Browser.page());
         // Captures the whole kilobytes shown; 21000 bytes would show as 20.5 KB, giving 20, and
         // at least 5 proves a partial count is displayed.
         java.util.regex.Matcher shown = java.util.regex.Pattern.compile("big\\.bin  Загрузка файла (\\d+)\\.\\d KB").matcher(text);
         assertTrue(text, shown.find() && Integer.parseInt(shown.group(1)) >= 5);
         rest.countDown();
         assertEquals(30000, waitForLength(saved, 30000));
         // Polls up to 3 s for the entry to switch to Готово once the last bytes arrive.
         for(int n = 0; n < 30 && !Browser.text(Browser.page()).contains("big.bin  Готово"); ++n) {
            Thread.sleep(100);
         }
         assertTrue(Browser.text(Browser.page()), Browser.text(Browser.page()).contains("big.bin  Готово"));
      } finally {
         // Counted down again so the server thread is freed even when an assertion failed; a latch
         // already at zero ignores the extra call.
         rest.countDown();
         server.close();
         saved.delete();
      }
   }

   /** The text of the focused form field. */
   private static String field() {
      ArrayUtil page = Browser.page();
      // Needs a focused element; selected is used without a check.
      return ((Row)page.rows.elementAt(page.order[page.selected])).text;
   }

   @Test
   public void job12DownloadIntoAFolderChosenWithTheFolderPicker() throws Exception {
      File folder = new File(Host.FILES, "picked");
      File saved = new File(folder, "sample.bin");
      folder.mkdirs();
      saved.delete();
      openDownloadForm();
      // Kept to check that the picker hands back this same page object after a folder is picked.
      DocumentPainter form = this.game.getCurrentPage();
      Browser.control("dwurl");
      // Before any folder is picked, the dwurl field shows the prompt Выберите папку.
      assertEquals("Выберите папку", field());
      Browser.key(Browser.FIRE);
      Browser.waitLoaded();
      focusRow("E:");
      Browser.key(Browser.FIRE);
      Browser.waitLoaded();
      focusRow("picked");
      Browser.key(Browser.FIRE);
      Browser.waitLoaded();
      // Menu 1 is pressed with picked focused; afterwards the form must be current again with the
      // folder path in its field.
      Browser.menu(1);
      Browser.waitLoaded();
      assertSame(form, this.game.getCurrentPage());
      assertTrue(field(), field().endsWith("E:/picked/"));
      submit();
      assertEquals(1024, waitForLength(saved, 1024));
      saved.delete();
   }

   @Test
   public void job12FileChosenInTheFilePickerLandsInTheFormField() throws Exception {
      // Written under Host.FILES, which the picker lists as the root E:, so the field must end in
      // E:/upload.txt.
      Files.write(new File(Host.FILES, "upload.txt").toPath(), "to send".getBytes("UTF-8"));
      Browser.go(Browser.site("form.html"));
      DocumentPainter form = this.game.getCurrentPage();
      chooseFile("upload.txt");
      assertSame(form, this.game.getCurrentPage());
      assertTrue(field(), field().endsWith("E:/upload.txt"));
      new File(Host.FILES, "upload.txt").delete();
   }

   @Test
   public void job12FileManagerParentRowShowsItsLabel() throws Exception {
      File folder = new File(Host.FILES, "up");
      folder.mkdirs();
      Files.write(new File(folder, "only.txt").toPath(), "x".getBytes("UTF-8"));
      fileManagerRow("up");
      openRow("up");
      // Moving the focus onto the only file leaves the parent row without the focus, the state the
      // pixel check relies on.
      focusRow("only.txt");
      // Only the ".." row is drawn in the colour of a row without the focus.
      int label = 0;
      // Counts frame pixels of exactly this RGB value with alpha masked off; any such pixel
      // passes.
      for(int pixel : Browser.frame()) {
         label += (pixel & 0xFFFFFF) == 1869550 ? 1 : 0;
      }
      assertTrue(String.valueOf(label), label > 0);
      new File(folder, "only.txt").delete();
      folder.delete();
   }

   /** A closed file handle says so, and the file manager's roots of the platform 3 variant 1 phone are its Nand folders. */
   @Test
   public void job12ClosedFileHandleIsClosedAndNandRootsAreListed() throws Exception {
      // Opened with mode 1 and closed only to check that isClosed reports it afterwards.
      ConnectionBase file = ConnectionBase.open("E:/", 1);
      file.close();
      assertTrue(file.isClosed());
      // The static platform fields are saved and restored in finally so later tests see the real
      // values even if the assertion fails.
      int platform = Bytes.platform;
      int variant = Bytes.platformVariant;
      Bytes.platform = 3;
      Bytes.platformVariant = 1;
      try {
         // Invoked on a null target, so loadRoots is static; reflection with forced access reaches
         // it.
         java.lang.reflect.Method roots = FileBrowserScreen.class.getDeclaredMethod("loadRoots");
         roots.setAccessible(true);
         assertEquals("Nand/picture/", ((Label[])roots.invoke(null))[0].path);
      } finally {
         Bytes.platform = platform;
         Bytes.platformVariant = variant;
      }
   }

   /** Fires on the form's file field doc and chooses this file of the root E: in the file picker. */
   private static void chooseFile(String name) throws Exception {
      Browser.control("doc");
      Browser.key(Browser.FIRE);
      Browser.waitLoaded();
      focusRow("E:");
      Browser.key(Browser.FIRE);
      Browser.waitLoaded();
      focusRow(name);
      Browser.key(Browser.FIRE);
      Browser.waitLoaded();
   }

   @Test
   public void upload1FileChosenInAMultipartFormIsSentWithTheForm() throws Exception {
      Files.write(new File(Host.FILES, "upload.txt").toPath(), "to send".getBytes("UTF-8"));
      Browser.go(Browser.site("upload"));
      chooseFile("upload.txt");
      submit();
      String text = Browser.text(Browser.page());
      // The reply must list the text field and the file with its size: "to send" is 7 bytes in
      // UTF-8.
      assertTrue(text, text.contains("note = hello") && text.contains("doc: file upload.txt, 7 bytes"));
      new File(Host.FILES, "upload.txt").delete();
   }

   @Test
   public void upload2MultipartFormWithoutAFileSendsItsTextAlone() throws Exception {
      Browser.go(Browser.site("upload"));
      submit();
      String text = Browser.text(Browser.page());
      // With no file chosen no doc part may appear in the reply, while the text field is still
      // received.
      assertTrue(text, text.contains("Received") && text.contains("note = hello") && !text.contains("doc:"));
   }

   @Test
   public void job12FileManagerDeleteKeyAsksFirstAndOkDeletes() throws Exception {
      Files.write(new File(Host.FILES, "gone.txt").toPath(), "delete me".getBytes("UTF-8"));
      fileManagerRow("gone.txt");
      DocumentPainter manager = this.game.getCurrentPage();
      // Key -8 alone must not delete: 300 ms later the manager is still current and the file still
      // exists.
      Browser.key(-8);
      Thread.sleep(300);
      assertSame(manager, this.game.getCurrentPage());
      assertTrue(new File(Host.FILES, "gone.txt").exists());
      // RIGHT_SOFT is the confirmation here; Host.sync lets the deletion finish before the file is
      // checked.
      Browser.key(Browser.RIGHT_SOFT);
      Thread.sleep(500);
      Host.sync();
      assertFalse(new File(Host.FILES, "gone.txt").exists());
      assertSame(manager, this.game.getCurrentPage());
   }
}
