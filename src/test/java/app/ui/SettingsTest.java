package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import DRAVINEX.Host;

/** The settings form (issue 14): each field takes effect on the phone or at the gateway. */
public class SettingsTest {
   /**
    * Browser.start runs once for the whole class, and the gateway it serves is stopped only after
    * the last test.
    */
   @BeforeClass
   public static void start() throws Exception {
      Browser.start();
   }

   @AfterClass
   public static void stop() {
      Browser.stopGateway();
   }

   /** Picks option i of the form's select of this name on its choice page. */
   private static void choose(String name, int i) throws Exception {
      // Fire on the named control opens its choice page, where the loop below moves the selection
      // one row at a time.
      Browser.control(name);
      Browser.key(Browser.FIRE);
      Browser.waitLoaded();
      // This ends only when row i is selected, so i must be a row that exists on the choice page.
      while(Browser.page().selected != i) {
         Browser.key(Browser.page().selected < i ? Browser.DOWN : -1);
      }
      // The second fire takes the selected row and goes back to the form.
      Browser.key(Browser.FIRE);
      Browser.waitLoaded();
   }

   private static String gatewayLog() throws Exception {
      // The whole log is read on each call. Offsets taken from one read stay valid in a later read
      // only while the log just grows.
      return new String(Files.readAllBytes(Paths.get("target/gateway.log")), "UTF-8");
   }

   @Test
   public void job1EachFieldTakesEffectAndIsKeptAfterExit() throws Exception {
      Browser.restart();
      Browser.menu(6, 1);
      Browser.waitLoaded();
      choose("ext:bs_data_size", 1);
      choose("ext:tsc", 0);
      // Full screen is toggled in place on the form, so it has no choice page to go through.
      Browser.control("ext:bs_full_screen");
      Browser.key(Browser.FIRE);
      choose("ext:bh_uat", 2);
      choose("ext:pxy", 1);
      choose("ext:bs_down_size", 1);
      choose("ext:bs_wap_pre", 1);
      choose("ext:bs_pop_news", 1);
      // The settings are left with the left soft key. The direct-connection check below needs
      // direct connection still allowed, so it comes before bh_dwap is fired.
      Browser.key(Browser.LEFT_SOFT);
      Browser.waitLoaded();
      // WAP sites "Напрямую" and direct connection allowed: a page asked for directly (ext:a:) reaches the site as from the phone
      assertTrue(Browser.text(Browser.go("ext:a:" + Browser.site("echo"))).contains("User-Agent: Java/"));
      Browser.menu(6, 1);
      Browser.waitLoaded();
      Browser.control("ext:bh_dwap");
      Browser.key(Browser.FIRE);
      Browser.key(Browser.LEFT_SOFT);
      Browser.waitLoaded();
      // This marks where the log ended before the exit, so the check below looks only at what the
      // gateway logged after the browser was opened again.
      int sent = gatewayLog().length();
      // Going out to the launcher and opening the browser again tests that each setting is kept
      // after exit.
      Browser.menu(8);
      Browser.key(Browser.RIGHT_SOFT);
      Host.waitFor("DRAVINEX МЕНЮ");
      Browser.open();

      assertFalse(Game.isTouch());
      assertFalse(Config.fullScreen);
      String text = Browser.text(Browser.go(Browser.site("long")));
      assertTrue(text, text.contains("[the rest of the page is cut]") && !text.contains("Line 2000 "));
      assertTrue(Browser.text(Browser.go(Browser.site("echo"))).contains("User-Agent: OPWV"));
      // The gateway logs the chosen rows by index: bh_uat 2, and row 1 of each of the other four.
      assertTrue(gatewayLog().substring(sent).contains("bh_uat=2, pxy=1, bs_down_size=1, bs_wap_pre=1, bs_pop_news=1"));
      // 400000 bytes is more than the 300K that bs_down_size choice 1 allows.
      assertTrue(Browser.text(Browser.go(Browser.site("sample.bin?size=400000"))).contains("download size set in the browser (300K)"));
      // direct connection off: it goes through the server
      assertTrue(Browser.text(Browser.go("ext:a:" + Browser.site("echo"))).contains("User-Agent: OPWV"));
   }

   /** The font index of the page's first text run with this text. */
   private static int font(ArrayUtil page, String text) {
      // Only kind 0 entries are text runs. Each one's record in data has, at offset 12, its index
      // into texts and, at offset 8, its font index.
      for(int i = 0; i < page.count; ++i) {
         int off = page.dataOffsets[i];
         if(page.kinds[i] == 0 && new String((char[])page.texts.elementAt(Bytes.readInt(page.data, off + 12))).startsWith(text)) {
            return Bytes.readInt(page.data, off + 8);
         }
      }
      // The first run whose text starts with this prefix wins. No such run fails the test.
      throw new AssertionError("no text " + text);
   }

   @Test
   public void job2TheFontSizeChangesTheTextOfAWebPage() throws Exception {
      Browser.restart();
      int medium = font(Browser.go(Browser.site("page2.html")), "A line");
      Browser.act(56);
      // Both sizes are compared with the same medium value, so each step is measured from medium,
      // not from the size before it.
      assertEquals(medium + 4, font(Browser.act(14), "A line"));
      Browser.act(58);
      assertEquals(medium - 4, font(Browser.act(14), "A line"));
      Browser.act(57);
   }

   @Test
   public void job3ViewModesMoveTheFocusByLinksOrByTheCursor() throws Exception {
      Browser.restart();
      ArrayUtil page = Browser.go(Browser.site("index.html"));
      Browser.focus("page2.html");
      int link = page.selected;
      Browser.act(73);
      // The cursor mode starts with the view at the top of the focused link.
      assertEquals(page.ys[link], page.posY);
      // the cursor steps a sixteenth of the view; the focus follows the link it stands on
      for(int n = 0; n < 10 && page.selected == link; ++n) {
         Browser.key(Browser.DOWN);
      }
      int form = page.selected;
      assertTrue(form > link && page.kinds[form] == 4 && page.posY >= page.ys[form] && page.posY <= page.ys[form] + page.heights[form]);
      Browser.act(72);
      Browser.focus("notes.txt");
      assertEquals(page.posY, Browser.page().posY);
   }

   @Test
   public void job3bTheCursorTakesTheNearestLinkToTheRightAndFollowsALinkOverSeveralLines() throws Exception {
      Browser.restart();
      ArrayUtil page = Browser.go(Browser.site("links.html"));
      Browser.focus("page2.html");
      int start = page.selected;
      Browser.act(73);
      for(int n = 0; n < 10 && page.selected == start; ++n) {
         Browser.key(Browser.RIGHT);
      }
      // links 1, 2 and 3 stand side by side after Start: a step right takes 1
      assertTrue(DocumentPainter.getLinkUrl(page, page.selected).endsWith("/index.html"));
      Browser.focus("notes.txt");
      int link = page.selected;
      // the link wraps: its middle lines lie between its first line and its last (at -heights)
      for(int n = 0; n < 20 && page.posY < -page.heights[link]; ++n) {
         Browser.key(Browser.DOWN);
         assertEquals(link, page.selected);
      }
      Browser.act(72);
   }
}
