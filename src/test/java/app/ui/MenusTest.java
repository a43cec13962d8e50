/*
 * Checks the browser's menu actions and the pages they open: favourites, history, recent
 * addresses, search, the clipboard and copy modes, find in page, page info, SMS and calls,
 * settings, clearing data, update and network checks, key shortcuts, rotation, and what an exit
 * keeps. For the whole class, standard output goes both to an in-memory buffer and to the real
 * console, so tests can read what the emulated phone prints for SMS, calls and the backlight.
 * Helpers fire screen commands straight through MicroEmulator's display access and find a command
 * on a screen by its action code. Other helpers step the focus to the next text field or send
 * button. Tests run in name order, each from a restarted browser.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import DRAVINEX.Host;

/**
 * Two-digit job numbers keep the order right past job09; jobNb runs after jobN when the rest of
 * the name begins with a capital letter.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
   /**
    * Nothing resets this buffer, so a test finds in it everything printed since the class started,
    * including output from earlier tests.
    */
   private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
   private Game game;

   @BeforeClass
   public static void start() throws Exception {
      PrintStream out = System.out;
      // Each byte goes to the buffer and also to the real console. The stream encodes in UTF-8, so
      // console.toString("UTF-8") reads Cyrillic text back unchanged.
      System.setOut(new PrintStream(new java.io.OutputStream() {
         public void write(int b) {
            console.write(b);
            out.write(b);
         }
      }, true, "UTF-8"));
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

   private static Vector clipboard() throws Exception {
      // clipboardTexts is a private static field of Game, read by reflection; tests change the
      // returned Vector directly.
      return (Vector)Host.field(Game.class, "clipboardTexts");
   }

   /** Fires the screen command of this action code, as its soft key would. */
   private static void fire(int code, Displayable on) throws Exception {
      fire(command(on, code), on);
   }

   /** Fires the browser's command held in this field of Game. */
   private static void fire(String field, Displayable on) throws Exception {
      // Commands such as okCommand or scaleOkCommand are fields of the Game, so no action code is
      // needed.
      fire((Command)Host.field(Browser.game(), field), on);
   }

   private static void fire(Command command, Displayable on) throws Exception {
      // This calls commandAction on the display access, the same path a soft key press takes, and
      // then runs Host.sync before the test goes on.
      MIDletBridge.getMIDletAccess(Host.launcher).getDisplayAccess().commandAction(command, on);
      Host.sync();
   }

   private static Command command(Displayable on, int code) throws Exception {
      // getCommands is reached by reflection with setAccessible.
      java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
      commands.setAccessible(true);
      for(Object c : (Vector)commands.invoke(on)) {
         // Only Handler commands carry an action code; the first one that matches wins, and if
         // none does, the AssertionError names the code and the screen.
         if(c instanceof Handler && ((Handler)c).code == code) {
            return (Command)c;
         }
      }
      throw new AssertionError("no command " + code + " on " + on);
   }

   /** Fires the focused form field, types this text in its box and presses OK. */
   private static void type(String text) throws Exception {
      Browser.key(Browser.FIRE);
      TextBox box = (TextBox)Host.waitFor(TextBox.class);
      box.setString(text);
      fire("okCommand", box);
      Host.waitFor(Game.class);
   }

   /** Moves the focus down to the next text field of the page. */
   private static void nextInput() throws Exception {
      // At most 30 DOWN presses. DOWN comes first, so a field that already has the focus is
      // skipped, which lets two calls fill the number and then the text.
      for(int n = 0; n < 30; ++n) {
         Browser.key(Browser.DOWN);
         ArrayUtil page = Browser.page();
         int s = page.selected;
         // subKind 4 is left out here; with kind 12 it is the button that send looks for.
         if(s >= 0 && Bytes.isInputKind(page.kinds[s], page.subKinds[s]) && page.subKinds[s] != 4) {
            return;
         }
      }
      throw new AssertionError("no text field on " + Browser.page().url);
   }

   private static void send() throws Exception {
      for(int n = 0; n < 30; ++n) {
         ArrayUtil page = Browser.page();
         // The check comes before DOWN, so a button that already has the focus is fired at once.
         if(page.selected >= 0 && page.kinds[page.selected] == 12 && page.subKinds[page.selected] == 4) {
            Browser.key(Browser.FIRE);
            Browser.waitLoaded();
            return;
         }
         Browser.key(Browser.DOWN);
      }
      throw new AssertionError("no button on " + Browser.page().url);
   }

   @Test
   public void job01FavouritesPageOpensAndAfterNazadTheStartPageComesBack() throws Exception {
      Browser.go(Browser.site("page2.html"));
      Browser.menu(1, 2);
      Browser.waitLoaded();
      // The favourites page is an ordinary page whose handler is Favorites; the right soft key
      // leaves it, and Переход entry 1 shows the start page.
      assertTrue(Browser.page().handler instanceof Favorites);
      Browser.key(Browser.RIGHT_SOFT);
      Browser.waitLoaded();
      Browser.menu(1, 1);
      Browser.waitLoaded();
      assertEquals("ext:startpage", Browser.game().getCurrentPage().getCurrentItem().url);
   }

   @Test
   public void job02HistoryPageListsTheVisitedPagesNewestFirstAndOpensThem() throws Exception {
      Browser.go(Browser.site("index.html"));
      Browser.go(Browser.site("page2.html"));
      Browser.menu(1, 5);
      Browser.waitLoaded();
      ArrayUtil history = Browser.page();
      assertEquals("ext:lp:lp_history", history.url);
      java.util.List<String> links = Browser.links(history);
      // Newest first: page2, visited last, is the first link, and index comes after it.
      assertEquals(Browser.site("page2.html"), links.get(0));
      assertTrue(links.indexOf(Browser.site("index.html")) > 0);
      assertEquals("Test site", Browser.follow("index.html").title);
   }

   /** An entry with no page of its own takes its address and goes last. */
   @Test
   public void job02bHistoryEntryWithoutAPageTakesItsAddress() throws Exception {
      Game.addHistoryEntry(null, Browser.site("notes.txt"));
      // An entry added without a page keeps the given address as its url and goes to the end of
      // the history.
      assertEquals(Browser.site("notes.txt"), ((Label)Game.visitedPages.lastElement()).url);
   }

   @Test
   public void job03RecentUrlPutsTheAddressIntoTheUrlBox() throws Exception {
      Browser.go(Browser.site("page2.html"));
      Browser.act(1);
      // Act 1 opens the URL box, and its Недавние command lists the recent addresses.
      TextBox box = Browser.urlBox("");
      Host.command("Недавние", box);
      List recent = (List)Host.waitFor("Недавние");
      recent.setSelectedIndex(0, true);
      // Command 700 on the list puts the chosen address into the same URL box, which shows again.
      fire(700, recent);
      assertSame(box, Host.waitFor(TextBox.class));
      assertTrue(box.getString(), box.getString().endsWith("/site/page2.html"));
      Host.command("OK", box);
      Browser.waitLoaded();
      assertEquals(Browser.site("page2.html"), Browser.page().url);
   }

   /** The search bar of the start page (the gateway's server data): query, engine, Найти. */
   private static ArrayUtil search(String query, int engine) throws Exception {
      // The start page's keyword field opens the Поиск form: a TextField for the query at index 0
      // and a ChoiceGroup of engines at index 1.
      Browser.control("keyword");
      Browser.key(Browser.FIRE);
      Form form = (Form)Host.waitFor("Поиск");
      ((TextField)form.get(0)).setString(query);
      ((ChoiceGroup)form.get(1)).setSelectedIndex(engine, true);
      Host.command("Найти", form);
      Browser.waitLoaded();
      return Browser.page();
   }

   @Test
   public void job04SearchOpensTheEnginesResultPage() throws Exception {
      ArrayUtil found = search("second page", 0);
      // Engine 0 sends the query with '+' for each space to the site's search address.
      assertEquals(Browser.site("search?q=second+page"), found.url);
      assertTrue(Browser.text(found), Browser.text(found).contains("second page|"));
      assertTrue(Browser.links(found).contains(Browser.site("page2.html")));
      // The start page must be shown again before the second search, since the search bar lives
      // there.
      Browser.menu(1, 1);
      Browser.waitLoaded();
      String echo = Browser.text(search("Привет мир", 1));
      // Engine 1 makes the gateway echo the query, which arrives decoded, Cyrillic included.
      assertTrue(echo, echo.contains("q = Привет мир|"));
   }

   @Test
   public void job05CopyTheLinkTargetThenEditAndClearTheClipboard() throws Exception {
      Browser.go(Browser.site("index.html"));
      // Emptying the clipboard first makes element 0 this test's copy.
      clipboard().removeAllElements();
      Browser.focus("page2.html");
      // Choice 1 of Копировать copies the focused link's target.
      copy(1);
      Browser.waitLoaded();
      assertEquals(Browser.site("page2.html"), clipboard().elementAt(0));
      Browser.menu(4, 4);
      List clip = (List)Host.waitFor("Буфер обмена");
      clip.setSelectedIndex(0, true);
      // Codes on the clipboard list: 604 opens the chosen text for editing, and 605 on that box
      // saves it to the list and to the stored Vector. 602 asks whether to clear everything, and
      // clearAllOkCommand confirms.
      fire(604, clip);
      TextBox edit = (TextBox)Host.waitFor(TextBox.class);
      edit.setString("edited text");
      fire(605, edit);
      assertEquals("edited text", clip.getString(0));
      assertEquals("edited text", clipboard().elementAt(0));
      fire(602, clip);
      Alert question = (Alert)Host.waitFor(Alert.class);
      fire("clearAllOkCommand", question);
      Browser.waitLoaded();
      assertTrue(clipboard().isEmpty());
   }

   /** Копировать (menu 4-1) with the choice at this index (0 = the first). */
   private static void copy(int choice) throws Exception {
      Browser.menu(4, 1);
      // The choice is selected on the ChoiceForm before the OK command that acts on it.
      ChoiceForm copy = (ChoiceForm)Host.waitFor(ChoiceForm.class);
      copy.setSelectedIndex(choice, true);
      fire("copyMenuOkCommand", copy);
   }

   @Test
   public void job05bVisibleTextTakesTheWrappedLinesOnScreenAndFullTextKeepsTheWordsApart() throws Exception {
      Browser.go(Browser.site("page2.html"));
      // Choice 2 copies the visible text, lines wrapped as on screen; command 608 closes that box.
      copy(2);
      TextBox box = (TextBox)Host.waitFor(TextBox.class);
      assertTrue(box.getString(), box.getString().startsWith("Second page\nA line\nbroken in two, then a new paragraph.\nA long"));
      fire(608, box);
      Browser.waitLoaded();
      copy(3);
      box = (TextBox)Host.waitFor(TextBox.class);
      // Choice 3 copies the full text: table cells are joined by two spaces, preformatted lines
      // keep their indent, list items keep their numbers, and the last links share one line split
      // by " | ".
      assertTrue(box.getString(), box.getString().endsWith("twelve.\nA table\nName  Value\nalpha  1\nbeta  2\nPreformatted\n  x = 1\n  y = x + 2\n1. first\n2. second\nBack to the index | Forms"));
   }

   @Test
   public void job06FindInPageMovesTheFocusToTheLinkWithTheText() throws Exception {
      Browser.go(Browser.site("page2.html"));
      Browser.menu(4, 5);
      TextBox find = (TextBox)Host.waitFor(TextBox.class);
      find.setString("Forms");
      // Find in page moves the focus to the link whose text matches and scrolls the page down to
      // it.
      fire("findInPageCommand", find);
      Browser.waitLoaded();
      ArrayUtil page = Browser.page();
      assertTrue(DocumentPainter.getLinkUrl(page, page.selected).endsWith("form.html"));
      assertTrue(page.viewY > 0);
   }

   @Test
   public void job07PageInfoAndTheInfoPanelCopyTheAddress() throws Exception {
      Browser.go(Browser.site("index.html"));
      Browser.menu(4, 6);
      Browser.waitLoaded();
      // Page info opens as a page; its ext:cp: link copies the address into the clipboard. Entry 1
      // of Страница shows an info panel with the same link.
      assertEquals("ext:pg_attribute", Browser.page().url);
      Browser.follow("ext:cp:" + Browser.site("index.html"));
      assertEquals(Browser.site("index.html"), clipboard().elementAt(0));
      Browser.go(Browser.site("index.html"));
      clipboard().removeAllElements();
      Browser.menu(3, 1);
      Browser.waitLoaded();
      Browser.follow("ext:cp:" + Browser.site("index.html"));
      assertEquals(Browser.site("index.html"), clipboard().elementAt(0));
   }

   @Test
   public void job08SmsPageSendsTheTypedTextToTheNumber() throws Exception {
      Browser.menu(4, 2, 1);
      Browser.waitLoaded();
      assertEquals("ext:sms", Browser.page().url);
      // The first text field takes the number and the second the message; sending prints "SMS to
      // number: text" on the console.
      nextInput();
      type("5551234");
      nextInput();
      type("Hi from the browser");
      send();
      assertTrue(console.toString("UTF-8").contains("SMS to 5551234: Hi from the browser"));
   }

   @Test
   public void job08SmsLinkFillsTheNumberAndTheText() throws Exception {
      Browser.go(Browser.site("calls.html"));
      // An sms: link opens the SMS page with the number and the %20-decoded body already in place,
      // so it can be sent at once.
      Browser.follow("sms:5550002?body=Hello%20there");
      assertEquals("ext:sms", Browser.page().url);
      send();
      assertTrue(console.toString("UTF-8").contains("SMS to 5550002: Hello there"));
   }

   @Test
   public void job09CallLinksOfferTheirNumber() throws Exception {
      Browser.go(Browser.site("calls.html"));
      Browser.focus("tel:+4912345");
      Browser.key(Browser.FIRE);
      assertEquals("+4912345", ((TextBox)Host.waitFor("PHONE NUMBER")).getString());
      fire("dismissCommand", Host.current());
      Host.waitFor(Game.class);
      Browser.focus("wtai://wp/mc;5550001");
      Browser.key(Browser.FIRE);
      assertEquals("5550001", ((TextBox)Host.waitFor("PHONE NUMBER")).getString());
   }

   @Test
   public void job09CallDialsTheTypedNumber() throws Exception {
      Browser.menu(4, 2, 2);
      TextBox number = (TextBox)Host.waitFor("PHONE NUMBER");
      number.setString("12345");
      // Command 800 dials the number in the box and returns to the same Game.
      fire(800, number);
      assertSame(this.game, Host.waitFor(Game.class));
      // The host hands the request to a thread of its own, which prints it.
      for (int i = 0; i < 50 && !console.toString("UTF-8").contains("tel:12345"); i++) {
         Thread.sleep(100);
      }
      assertTrue(console.toString("UTF-8").contains("tel:12345"));
   }

   /** Exit (the last entry, then OK), and Старт again. */
   private static void exitAndStart() throws Exception {
      // Entry 8 is exit, and the right soft key confirms it before the launcher shows again.
      Browser.menu(8);
      Browser.key(Browser.RIGHT_SOFT);
      Host.waitFor("DRAVINEX МЕНЮ");
      Browser.open();
   }

   @Test
   public void job13SettingsApplyAndAreKeptAfterExitTheSizeBoxRefuses29() throws Exception {
      // The setting's value at the start lets the test check both the toggle and the reset.
      boolean smooth = Config.smoothRoll;
      Browser.menu(6, 1);
      Browser.waitLoaded();
      Browser.control("ext:bs_smooth_roll");
      Browser.key(Browser.FIRE);
      Browser.key(Browser.LEFT_SOFT);
      Browser.waitLoaded();
      assertEquals(!smooth, Config.smoothRoll);
      Browser.menu(6, 2);
      TextBox size = (TextBox)Host.waitFor(TextBox.class);
      assertEquals("100", size.getString());
      // 29 is refused with an Alert, so the scale stays 100; 150 is then taken and kept after an
      // exit.
      size.setString("29");
      fire("scaleOkCommand", size);
      Host.waitFor(Alert.class);
      assertEquals(100, Config.scalePercent);
      Browser.waitLoaded();
      Browser.menu(6, 2);
      size = (TextBox)Host.waitFor(TextBox.class);
      size.setString("150");
      fire("scaleOkCommand", size);
      Browser.waitLoaded();
      assertEquals(150, Config.scalePercent);
      exitAndStart();
      assertEquals(150, Config.scalePercent);
      assertEquals(!smooth, Config.smoothRoll);
      // Resetting the settings brings back a scale of 100 and the first smoothRoll value, and the
      // reset also outlasts an exit.
      Browser.menu(6, 6);
      Browser.key(Browser.RIGHT_SOFT);
      Browser.waitLoaded();
      assertEquals(100, Config.scalePercent);
      assertEquals(smooth, Config.smoothRoll);
      exitAndStart();
      assertEquals(100, Config.scalePercent);
   }

   /** Flashing the backlight at 50% (on a phone whose backlight the browser controls) dims it to the lowest level in between. */
   @Test
   public void job13bBacklightFlashDimsTheLightInBetween() throws Exception {
      // The old flags and light level are put back in finally, so later tests see them unchanged.
      short flags = Game.displayFlags;
      int level = Config.lightLevel;
      // Bit 8 of displayFlags is set for the flash; the console must then show the three backlight
      // lines in this order.
      Game.displayFlags |= 8;
      Config.lightLevel = 9;
      try {
         Game.blinkLights();
      } finally {
         Game.displayFlags = flags;
         Config.lightLevel = level;
      }
      assertTrue(console.toString("UTF-8").contains("backlight 0: 50%\nbacklight 0: 5%\nbacklight 0: 50%"));
   }

   @Test
   public void job14ClearDataEmptiesTheHistory() throws Exception {
      Browser.go(Browser.site("page2.html"));
      assertTrue(Game.visitedPages.size() > 0);
      Browser.menu(4, 3);
      List choices = (List)Host.waitFor("Очистить данные");
      for(int i = 0; i < choices.size(); ++i) {
         // Only the История посещений row is selected, so only the history is cleared.
         choices.setSelectedIndex(i, choices.getString(i).equals("История посещений"));
      }
      Host.command("OK", choices);
      Browser.waitLoaded();
      assertEquals(0, Game.visitedPages.size());
   }

   @Test
   public void job15UpdateCheckAsksTheGatewayAndNetworkCheckReturnsToThePage() throws Exception {
      Browser.menu(7, 1);
      Browser.waitLoaded();
      // The update check opens a page with address "t:cp:" and title Update. The network check
      // shows the ProgressScreen and then the same Game again.
      assertEquals("t:cp:", Browser.page().url);
      assertEquals("Update", Browser.page().title);
      Browser.menu(7, 2);
      Host.waitFor(ProgressScreen.class);
      assertSame(this.game, Host.waitFor(Game.class));
   }

   @Test
   public void job16NumericPanelKeysOpenTheUrlBoxAndTheMainMenu() throws Exception {
      // '#' and then '0' opens the URL box; '#' pressed twice opens the main menu (state 1).
      Browser.key('#');
      Browser.key('0');
      TextBox box = (TextBox)Host.waitFor(TextBox.class);
      assertEquals("URL", box.getTitle());
      Host.command("Отмена", box);
      Host.waitFor(Game.class);
      Browser.key('#');
      Browser.key('#');
      assertEquals(1, this.game.commandHandler.state);
   }

   @Test
   public void job16RotatedScreenTurnsTheArrowsAndADragScrollsThePage() throws Exception {
      ArrayUtil page = Browser.go(Browser.site("page2.html"));
      // Entry 7 of Настройки turns the screen: DOWN no longer scrolls (targetY stays 0), RIGHT
      // does, and a second turn puts it back.
      Browser.menu(6, 7);
      Browser.key(Browser.DOWN);
      assertEquals(0, page.targetY);
      Browser.key(Browser.RIGHT);
      assertTrue(page.targetY > 0);
      Browser.menu(6, 7);
      int turned = page.targetY;
      DisplayAccess display = MIDletBridge.getMIDletAccess(Host.launcher).getDisplayAccess();
      // Dragging up from y 150 to y 60 must scroll the page further down.
      display.pointerPressed(100, 150);
      display.pointerDragged(100, 100);
      display.pointerDragged(100, 60);
      display.pointerReleased(100, 60);
      Host.sync();
      assertTrue(page.targetY > turned);
   }

   @Test
   public void job17ExitKeepsTheClipboardAndTheHistory() throws Exception {
      Browser.go(Browser.site("page2.html"));
      // An ext:cp: address copies the text after the prefix into the clipboard.
      Browser.go("ext:cp:clip-i8");
      assertEquals("clip-i8", clipboard().elementAt(0));
      exitAndStart();
      assertEquals("clip-i8", clipboard().elementAt(0));
      assertEquals(Browser.site("page2.html"), ((Label)Game.visitedPages.lastElement()).url);
   }

   @Test
   public void job17bExitKeepsTheOpenTabsWithTheirPages() throws Exception {
      Browser.go(Browser.site("index.html"));
      // Вкладки entry 1, code 23, adds a tab, and page2 loads in it.
      Browser.menu(2, 1);
      Browser.go(Browser.site("page2.html"));
      assertEquals(2, Browser.game().pages.size());
      exitAndStart();
      assertEquals("ext:startpage", Browser.game().getCurrentPage().getCurrentItem().url);
      // After an exit and start, the start page shows first and the two saved tabs come back at
      // indices 1 and 2.
      assertEquals(3, Browser.game().pages.size());
      assertEquals("Test site", tab(1).title);
      assertEquals(Browser.site("page2.html"), tab(2).url);
      assertEquals("Second page", tab(2).title);
   }

   private static ArrayUtil tab(int index) {
      // This gives the item selected in the tab at this index of game.pages.
      return ((DocumentPainter)Browser.game().pages.elementAt(index)).getSelectedItem();
   }
}
