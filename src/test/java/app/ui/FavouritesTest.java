package app.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The favourites page (Переход, Избранное) and its menu: 1 open, 2 add, 3 delete, 4 delete all, 5 up, 6 down, 7 send, 8 fetch. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FavouritesTest {
   @BeforeClass
   public static void start() throws Exception {
      Browser.start();
   }

   @AfterClass
   public static void stop() {
      Browser.stopGateway();
   }

   /** Each test starts the browser afresh (Стоп, Старт) with no favourites. */
   @Before
   public void open() throws Exception {
      Browser.restart();
      // The favourites survive a restart (job1 relies on that), so they are cleared here as well.
      Favorites.resetAll();
   }

   /** Opens the favourites page over the page on show: the titles of its rows. */
   private static List<String> favourites() throws Exception {
      Browser.menu(1, 2);
      Browser.waitLoaded();
      return rows();
   }

   private static List<String> rows() {
      ArrayUtil page = Browser.page();
      List<String> rows = new ArrayList<String>();
      for(int i = 0; i < page.count; ++i) {
         // Only items of kind -120 are counted as rows. The other items of the page are skipped.
         if(page.kinds[i] == -120) {
            // page.order maps an item's index to its row in page.rows.
            rows.add(((Row)page.rows.elementAt(page.order[i])).text);
         }
      }
      return rows;
   }

   /** Opens the page, the favourites over it, adds the page and goes back to it (Назад). */
   private static void add(String page) throws Exception {
      Browser.go(Browser.site(page));
      favourites();
      Browser.menu(2);
      // On the favourites page the right soft key goes back (Назад) to the page that was just
      // added. The wait makes the next add start from a loaded page.
      Browser.key(Browser.RIGHT_SOFT);
      Browser.waitLoaded();
   }

   /** Picks the menu entry, then answers its question with OK (right soft key) or Отмена (left). */
   private static void ask(int place, boolean ok) throws Exception {
      Browser.menu(place);
      Browser.key(ok ? Browser.RIGHT_SOFT : Browser.LEFT_SOFT);
      Browser.waitLoaded();
   }

   @Test
   public void job1AnAddedPageIsKeptAfterStopAndStartAndOpensFromTheFavourites() throws Exception {
      add("index.html");
      Browser.restart();
      assertEquals(Arrays.asList("Test site"), favourites());
      Browser.key(Browser.DOWN);
      Browser.key(Browser.FIRE);
      Browser.waitLoaded();
      assertEquals(Browser.site("index.html"), Browser.page().url);
   }

   @Test
   public void job2DeleteOneAndAllAfterTheirQuestionCancelKeepsThem() throws Exception {
      add("index.html");
      add("page2.html");
      add("form.html");
      favourites();
      // DOWN focuses the first row, and delete acts on the focused row.
      Browser.key(Browser.DOWN);
      ask(3, false);
      assertEquals(Arrays.asList("Test site", "Second page", "Forms"), rows());
      ask(3, true);
      assertEquals(Arrays.asList("Second page", "Forms"), rows());
      ask(4, false);
      assertEquals(Arrays.asList("Second page", "Forms"), rows());
      ask(4, true);
      assertEquals(Arrays.asList(), rows());
   }

   @Test
   public void job3MoveDownAndUpOnlyWhereTheMenuOffersIt() throws Exception {
      add("index.html");
      add("page2.html");
      favourites();
      Browser.key(Browser.DOWN);
      Browser.menu(6);
      assertEquals(Arrays.asList("Second page", "Test site"), rows());
      // On the last row, a second move down changes nothing.
      Browser.menu(6);
      assertEquals(Arrays.asList("Second page", "Test site"), rows());
      Browser.key(Browser.RIGHT_SOFT);
      Browser.menu(5);
      assertEquals(Arrays.asList("Test site", "Second page"), rows());
   }

   @Test
   public void job4SentFavouritesComeBackFromTheGatewayAfterDeletingThem() throws Exception {
      add("index.html");
      add("page2.html");
      favourites();
      ask(7, true);
      favourites();
      ask(4, true);
      assertEquals(Arrays.asList(), rows());
      // Fetching brings back both entries in the order they were sent.
      ask(8, true);
      assertEquals(Arrays.asList("Test site", "Second page"), favourites());
   }
}
