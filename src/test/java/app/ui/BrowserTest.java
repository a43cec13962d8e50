/*
 * Drives the browser from start to exit the way a user would, with JUnit. The launcher list comes
 * from Browser.start once for the class, each test gets a fresh Game from Browser.restart, and the
 * gateway is stopped when the class ends. The tests check the start screens, the full menu tree
 * and the panels' commands, the help and about pages, what an exit saves and what a start
 * restores, and the minimise and stop paths. The helpers render a Dialog's menu ring into one
 * string of entry codes and read the soft-key labels of the page on show.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import DRAVINEX.Host;

/**
 * NAME_ASCENDING makes the jobN prefixes set the run order; "job4Exit…" sorts before "job4b…"
 * because 'E' comes before 'b'.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest {
   /**
    * The launcher list is shared by every test, which fire its commands and compare it with the
    * screen that shows after an exit.
    */
   private static List menu;
   /**
    * job1 and job4 replace this with the Game that shows after their own start.
    */
   private Game game;

   @BeforeClass
   public static void start() throws Exception {
      menu = Browser.start();
   }

   @AfterClass
   public static void stop() {
      Browser.stopGateway();
   }

   /** Each test starts the browser afresh (Стоп, Старт). */
   @Before
   public void open() throws Exception {
      this.game = Browser.restart();
   }

   /** The built menu under this node: the code of each entry, the text and entries of each sub-menu. */
   private static String tree(Label node) {
      StringBuilder text = new StringBuilder();
      // The children form a ring through next, so the loop ends when it comes back to firstChild;
      // a node with no children would throw NullPointerException here.
      Label child = node.firstChild;
      do {
         // A space goes only between items, never before the first.
         text.append(text.length() == 0 ? "" : " ");
         // A leaf gives its type code and a sub-menu gives its text with its subtree in brackets,
         // e.g. "Связь[41 81]".
         text.append(child.firstChild == null ? String.valueOf(child.type) : child.text + "[" + tree(child) + "]");
         child = child.next;
      } while(child != node.firstChild);
      return text.toString();
   }

   private static String codes(Dialog panel) throws Exception {
      // The root label is a private field, read by reflection.
      return tree((Label)Host.field(panel, "root"));
   }

   private static String left() {
      return Browser.game().getCurrentPage().getLeftBar().getLabel();
   }

   private static String right() {
      Handler bar = Browser.game().getCurrentPage().getRightBar();
      // A page may have no right soft key, and then this gives null, as job1 expects.
      return bar == null ? null : bar.getLabel();
   }

   @Test
   public void job1StartShowsTheProgressScreenThenTheStartPageWithItsSoftKeys() throws Exception {
      // job5 uses the same pair of commands and then finds WebClient.core null, so here the
      // browser is stopped before the start under test.
      Host.command(10, this.game);
      Host.command(1, menu);
      // A first start (no start data stored) without the gateway: the ProgressScreen stays up while
      // the browser asks for its start data, then its own start page shows.
      javax.microedition.rms.RecordStore.deleteRecordStore("uib_cache");
      // With the gateway down, the browser can't fetch its start data, so it falls back to its own
      // start page.
      Browser.stopGateway();
      try {
         Host.command(0, menu);
         Host.waitFor(ProgressScreen.class);
         this.game = (Game)Host.waitFor(Game.class);
         Browser.waitLoaded();
      } finally {
         // The gateway comes back even if the waits fail, so later tests can still reach the site.
         Browser.startGateway();
      }
      assertSame(WebClient.core, this.game);
      assertEquals("ext:startpage", Browser.page().url);
      assertTrue(Browser.links(Browser.page()).contains("ext:lp:lp_help"));
      assertEquals("Меню", left());
      assertNull(right());
   }

   @Test
   public void job2MenuEntriesReachTheirActionsAndThePanelsShowTheirCommands() throws Exception {
      // Positions in this string are what Browser.menu and the number keys pick, e.g. menu(7, 3)
      // is code 7 under Помощь.
      assertEquals("Переход[1 4 2 5 8] Вкладки[23 28 21 22 24 25] Страница[13 11 12 14 102]"
            + " Инструменты[30 Связь[41 81] 34 38 35 33 63] Загрузки и файлы[45 44 47 36 61 48]"
            + " Настройки[-100 -104 Цветовая схема[68 67] Навигация[72 73] Размер шрифта[56 57 58] 52 37]"
            + " Помощь[54 39 7 69] -127", codes(this.game.commandHandler));
      assertEquals("23 24 30 13 33 63", codes(this.game.inputPanel));
      assertEquals("28 24 30 47 13 33 5 63", codes(this.game.textPanel));
      assertEquals("28 24 36 61 13 33 63", codes(this.game.defaultPanel));
      // Opening the menu sets the handler's state to 1 and turns the right soft key into Отмена.
      Browser.menu();
      assertEquals(1, this.game.commandHandler.state);
      assertEquals("Отмена", right());
      // Keys 1 and then 3 pick sub-menu Переход and its third entry, code 2, which shows the URL
      // text box.
      Browser.key(Canvas.KEY_NUM1);
      Browser.key(Canvas.KEY_NUM3);
      TextBox box = (TextBox)Host.waitFor(TextBox.class);
      assertEquals("URL", box.getTitle());
      Host.command("Отмена", box);
      Host.waitFor(Game.class);
      Browser.focus("ext:lp:lp_help");
      // Entry 5 of Страница, code 102, with a link focused makes textPanel the page's
      // contextPanel; the right soft key then closes it to state 0.
      Browser.menu(3, 5);
      assertSame(this.game.textPanel, Host.field(this.game.getCurrentPage(), "contextPanel"));
      assertEquals(1, this.game.textPanel.state);
      Browser.key(Browser.RIGHT_SOFT);
      assertEquals(0, this.game.textPanel.state);
   }

   @Test
   public void job3HelpAndAboutOpenAsPagesInTheTabAndScroll() throws Exception {
      Browser.menu(7, 3);
      Browser.waitLoaded();
      ArrayUtil help = Browser.page();
      assertEquals("ext:lp:lp_help", help.url);
      assertEquals("Справка", help.title);
      // Help opens as a page inside a tab held in game.pages, not as a separate screen.
      assertTrue(this.game.pages.contains(this.game.getCurrentPage()));
      Browser.key(Browser.DOWN);
      Browser.key(Browser.DOWN);
      // Two DOWN presses must scroll the page, and RIGHT must scroll it further.
      int down = help.viewY;
      assertTrue(down > 0);
      Browser.key(Browser.RIGHT);
      assertTrue(help.viewY > down);
      Browser.menu(7, 4);
      Browser.waitLoaded();
      ArrayUtil about = Browser.page();
      assertEquals("ext:lp:lp_about", about.url);
      for(int i = 0; i < 4; ++i) {
         Browser.key(Browser.DOWN);
      }
      assertTrue(about.viewY > 0);
   }

   @Test
   public void job4ExitSavesTheSessionAndStartRestoresIt() throws Exception {
      Browser.go(Browser.site("page2.html"));
      // Entry 8 is the last one, code -127; the right soft key confirms the exit.
      Browser.menu(8);
      Browser.key(Browser.RIGHT_SOFT);
      assertSame(menu, Host.waitFor("DRAVINEX МЕНЮ"));
      assertNull(WebClient.core);
      this.game = Browser.open();
      Host.command("Недавние", Browser.urlBox(""));
      List recent = (List)Host.waitFor("Недавние");
      // The recent list shows the address without its first seven characters.
      assertEquals(Browser.site("page2.html").substring(7), recent.getString(0));
      // This keeps the history vector of the running session so that it can be compared with the
      // one the next start builds.
      Vector visited = Game.visitedPages;
      Host.command(10, recent);
      Host.command(1, menu);
      // The stop clears the static history. The next start must build a new Game and a new vector
      // with the same number of entries, which shows the history was restored rather than kept in
      // memory.
      assertNull(Game.visitedPages);
      assertNotSame(this.game, Browser.open());
      assertNotNull(Game.visitedPages);
      assertNotSame(visited, Game.visitedPages);
      assertEquals(visited.size(), Game.visitedPages.size());
   }

   /** A start-page route that no entry has gives -1 and changes no entry. */
   @Test
   public void job4bReplacingTheScreenOfAnUnknownRouteGivesMinusOne() throws Exception {
      assertEquals(-1, this.game.replaceItemScreen("no such route", new ArrayUtil()));
   }

   @Test
   public void job5MinimiseKeyReturnsToTheLauncherAndStopEndsTheBrowser() throws Exception {
      ArrayUtil page = Browser.page();
      // Holding the menu key 100 longer than lib.Canvas.waittime counts as a long press; the
      // browser goes to the background while WebClient.core still holds the same Game.
      Host.key(lib.Canvas.menukey, lib.Canvas.waittime + 100);
      assertSame(menu, Host.waitFor("DRAVINEX МЕНЮ"));
      assertSame(this.game, WebClient.core);
      Host.command(0, menu);
      assertSame(this.game, Host.waitFor(Game.class));
      // Command 0 brings back the same Game with the same page object, not a reloaded one.
      assertSame(page, Browser.page());
      Host.command(10, this.game);
      Host.command(1, menu);
      assertNull(WebClient.core);
      // After the stop, no MIDlet is left in lib.Display.midlets.
      assertTrue(lib.Display.midlets.isEmpty());
   }
}
