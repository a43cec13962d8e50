package app.ui;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import DRAVINEX.Host;

/** The browser's steps shared by its tests: the stand-in gateway, Старт, keys, pages. */
final class Browser {
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;
   static final int DOWN = -2;
   static final int RIGHT = -4;
   static final int FIRE = -5;
   static int port;
   static List menu;
   private static Process gateway;

   private Browser() {
   }

   /** Starts the stand-in gateway on a free loopback port, and the launcher with a descriptor that names it. */
   static List start() throws Exception {
      // Port 0 lets the system pick a free port; the socket is closed at once so the gateway can
      // bind it.
      try(ServerSocket free = new ServerSocket(0)) {
         port = free.getLocalPort();
      }
      // Cleared so fetches() counts only this run's requests; the gateway appends to it.
      new File("target/gateway.log").delete();
      // Ends the gateway process even when the tests stop without calling stopGateway.
      Runtime.getRuntime().addShutdownHook(new Thread(Browser::stopGateway));
      startGateway();
      File jad = new File("target/browser.jad");
      try(FileWriter out = new FileWriter(jad)) {
         out.write(new String(Files.readAllBytes(Paths.get("src/main/jad/DRAVINEX.jad")), "UTF-8"));
         // The copied descriptor gets a gateway line naming the chosen port.
         out.write("gateway: http://127.0.0.1:" + port + "/\n");
      }
      Host.start(jad.getPath());
      menu = (List)Host.current();
      return menu;
   }

   /** The gateway runs as a process of its own, so that a test can stop it. */
   static void startGateway() throws Exception {
      String java = System.getProperty("java.home") + "/bin/java";
      // Output and errors are appended to one log, so a restarted gateway keeps the earlier lines
      // for fetches().
      gateway = new ProcessBuilder(java, "-cp", "target/classes", "gateway.Gateway", String.valueOf(port))
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/gateway.log"))).start();
      // Up to 100 tries 50 ms apart, about 5 s, until the gateway accepts a connection.
      for(int i = 0; i < 100; ++i) {
         try(Socket probe = new Socket("127.0.0.1", port)) {
            return;
         } catch (java.io.IOException e) {
            Thread.sleep(50);
         }
      }
      throw new AssertionError("no gateway on " + port);
   }

   static void stopGateway() {
      if(gateway != null) {
         gateway.destroy();
         try {
            // Waiting for the process to end lets a restart bind the same port; an interrupted
            // wait is ignored and the field is cleared anyway.
            gateway.waitFor();
         } catch (InterruptedException e) {
         }
         gateway = null;
      }
   }

   static String site(String page) {
      return "http://127.0.0.1:" + port + "/site/" + page;
   }

   /** Старт on the browser (program 2): the canvas once the start-up is done. */
   static Game open() throws Exception {
      Host.command(10, Host.current());
      Host.waitFor("DRAVINEX МЕНЮ");
      menu.setSelectedIndex(2, true);
      Host.command(0, menu);
      Game game = (Game)Host.waitFor(Game.class);
      waitLoaded();
      return game;
   }

   /** Стоп on the browser, then Старт. */
   static Game restart() throws Exception {
      Host.command(10, Host.current());
      Host.waitFor("DRAVINEX МЕНЮ");
      menu.setSelectedIndex(2, true);
      Host.command(1, menu);
      return open();
   }

   static Game game() {
      return WebClient.core;
   }

   /** The page on show in the current tab. */
   static ArrayUtil page() {
      return game().getCurrentPage().getSelectedItem();
   }

   /** Every text run of the page, one after another. */
   static String text(ArrayUtil page) {
      StringBuilder text = new StringBuilder();
      // Null texts give an empty string; each run is followed by '|'.
      for(int i = 0; page.texts != null && i < page.texts.size(); ++i) {
         text.append((char[])page.texts.elementAt(i)).append('|');
      }
      return text.toString();
   }

   /** The URLs of the page's links, in page order. */
   static java.util.List<String> links(ArrayUtil page) {
      java.util.List<String> links = new java.util.ArrayList<String>();
      for(int i = 0; i < page.count; ++i) {
         // Only kind 4 entries are taken, the same kind focus() stops on.
         if(page.kinds[i] == 4) {
            links.add(DocumentPainter.getLinkUrl(page, i));
         }
      }
      return links;
   }

   static void key(int keyCode) throws Exception {
      Host.key(keyCode, 0);
      // The pause and the sync let the key's effect show before the next step.
      Thread.sleep(60);
      Host.sync();
   }

   /** Waits until no page is loading and the canvas is back on the display. */
   static void waitLoaded() throws Exception {
      // The first pause gives a load just asked for the chance to begin before busy() is checked.
      Thread.sleep(100);
      // Up to 200 rounds of 50 ms, about 10 s; past that it goes on without failing.
      for(int i = 0; i < 200; ++i) {
         if(game() != null && Host.current() == game() && !busy()) {
            break;
         }
         Thread.sleep(50);
      }
      Thread.sleep(100);
      Host.sync();
   }

   static boolean busy() {
      // && binds before ||: busy while any Controller task runs or the current page has a loader.
      return Controller.running != null && Controller.running.size() > 0 || game().getCurrentPage().loader != null;
   }

   /** Opens the main menu with the left soft key and picks the entries at these places (1 = the first) with the digit keys. */
   static void menu(int... places) throws Exception {
      key(LEFT_SOFT);
      for(int place : places) {
         // Place 1 sends the key code of '1'; places above 9 map to no single digit key.
         key('0' + place);
      }
   }

   /** Opens the URL box through the menu (Переход, Ввести адрес) and types the address in it. */
   static TextBox urlBox(String url) throws Exception {
      menu(1, 3);
      TextBox box = (TextBox)Host.waitFor(TextBox.class);
      box.setString(url);
      return box;
   }

   /** Types the address into the URL box and presses its OK: the page once it is loaded. */
   static ArrayUtil go(String url) throws Exception {
      Host.command("OK", urlBox(url));
      waitLoaded();
      return page();
   }

   /** Runs the action of this code, as its menu entry does, and waits for its page. */
   static ArrayUtil act(int code) throws Exception {
      // The cast keeps the low byte, so codes above 127 turn negative.
      game().handleAction((byte)code);
      waitLoaded();
      return page();
   }

   /** How often the gateway has fetched this address. */
   static int fetches(String url) throws Exception {
      int n = 0;
      for(String line : Files.readAllLines(Paths.get("target/gateway.log"))) {
         // Counts log lines that begin with "GET ", this exact URL and " -> ".
         n += line.startsWith("GET " + url + " -> ") ? 1 : 0;
      }
      return n;
   }

   /** A site of its own that answers one request with a small page after a second and a half: its address. */
   static String slowSite() throws Exception {
      // Bound to loopback only; it answers one request and then closes.
      final ServerSocket server = new ServerSocket(0, 4, java.net.InetAddress.getByName("127.0.0.1"));
      Thread site = new Thread(() -> {
         try(Socket s = server.accept()) {
            // The delay gives a test time to act while the load is still pending.
            Thread.sleep(1500);
            s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n"
                  + "<html><head><title>Slow</title></head><body>slow page</body></html>").getBytes("UTF-8"));
            server.close();
         } catch (Exception e) {
         }
      });
      site.setDaemon(true);
      site.start();
      return "http://127.0.0.1:" + server.getLocalPort() + "/slow";
   }

   /** The pixels of the canvas as the display paints it now. */
   static int[] frame() throws Exception {
      Game game = game();
      Image image = Image.createImage(game.getWidth(), game.getHeight());
      org.microemu.MIDletBridge.getMIDletAccess(Host.launcher).getDisplayAccess().paint(image.getGraphics());
      int[] pixels = new int[game.getWidth() * game.getHeight()];
      image.getRGB(pixels, 0, game.getWidth(), 0, 0, game.getWidth(), game.getHeight());
      return pixels;
   }

   /** Moves the focus down to the form control of this name. */
   static void control(String name) throws Exception {
      // Up to 40 DOWN presses before failing; the control's name is read from the row that
      // page.order gives for the selection.
      for(int n = 0; n < 40; ++n) {
         ArrayUtil page = page();
         int s = page.selected;
         if(s >= 0 && page.kinds[s] == 12 && name.equals(Bytes.toText(((Row)page.rows.elementAt(page.order[s])).name))) {
            return;
         }
         key(DOWN);
      }
      throw new AssertionError("no control " + name + " on " + page().url);
   }

   /** Moves the focus down to the link whose URL ends with this, and fires it. */
   static ArrayUtil follow(String end) throws Exception {
      focus(end);
      key(FIRE);
      waitLoaded();
      return page();
   }

   static void focus(String end) throws Exception {
      for(int n = 0; n < 60; ++n) {
         ArrayUtil page = page();
         int s = page.selected;
         // String.valueOf turns a null URL into "null", so the check does not throw.
         if(s >= 0 && page.kinds[s] == 4 && String.valueOf(DocumentPainter.getLinkUrl(page, s)).endsWith(end)) {
            return;
         }
         key(DOWN);
      }
      throw new AssertionError("no link to " + end + " on " + page().url);
   }
}
