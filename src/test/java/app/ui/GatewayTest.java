/*
 * Drives the browser against the test gateway and its site and checks the page model (ArrayUtil)
 * that each action leaves on show. The tests cover typed addresses, links, back, forward and
 * reload, anchors, tabs, form fields sent by GET and POST, and the limits of the text box. They
 * also cover cookies sent back and cleared, fetch errors and a stopped gateway, and pictures shown
 * or left out by the image setting. The class starts the browser once, restarts it before each
 * test and stops the gateway at the end; a test that stops the gateway starts it again in a
 * finally block, so later tests still reach the site. Fetch counts from the gateway show whether
 * an action fetched a page again or reused it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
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
 * The jobN names set the run order, and jobNb runs after jobN when the rest of the name begins
 * with a capital letter.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GatewayTest {
   /**
    * Some tests change fields of this Game (textBoxSize) and put them back before they end.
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

   private static String url(int tab) {
      // This gives the address of the item selected in the tab at this index of game.pages, so a
      // tab opened in the background can be checked without switching to it.
      return ((DocumentPainter)Browser.game().pages.elementAt(tab)).getSelectedItem().url;
   }

   private static int tab() throws Exception {
      // markedIndex is private, so it is read by reflection as a boxed Integer; it is the index of
      // the tab in use.
      return ((Integer)Host.field(Browser.game(), "markedIndex")).intValue();
   }

   /** Types this text into the focused text field's box. */
   private static void type(String text) throws Exception {
      // FIRE on the focused field opens its TextBox. Waiting for the Game again after OK makes
      // sure the text is applied before the next step.
      Browser.key(Browser.FIRE);
      TextBox box = (TextBox)Host.waitFor(TextBox.class);
      box.setString(text);
      Host.command("OK", box);
      Host.waitFor(Game.class);
   }

   @Test
   public void job1AddressTypedInTheUrlBoxShowsThePageWithItsTextAndLinks() throws Exception {
      ArrayUtil page = Browser.go(Browser.site("index.html"));
      assertEquals(Browser.site("index.html"), page.url);
      assertEquals("Test site", page.title);
      // The Cyrillic line checks that the page text arrives decoded, with its punctuation intact.
      assertTrue(Browser.text(page).contains("Кириллица: привет, мир — «тест»."));
      assertTrue(Browser.links(page).containsAll(Arrays.asList(Browser.site("page2.html"), Browser.site("form.html"))));
   }

   @Test
   public void job2LinkBackForwardReloadAndTheProgressWhileAPageLoads() throws Exception {
      Browser.go(Browser.site("index.html"));
      assertEquals("Second page", Browser.follow("page2.html").title);
      assertEquals(Browser.site("page2.html"), Browser.page().url);
      // Act codes come from the Страница sub-menu: 12 goes back and 11 goes forward, as the page
      // titles show.
      assertEquals("Test site", Browser.act(12).title);
      assertEquals("Second page", Browser.act(11).title);
      // The fetch count before the reload shows that act 14 fetched page2 again (count plus one)
      // instead of reusing the copy it held.
      int fetched = Browser.fetches(Browser.site("page2.html"));
      assertEquals("Second page", Browser.act(14).title);
      assertEquals(fetched + 1, Browser.fetches(Browser.site("page2.html")));
      // This grabs the canvas before the slow page is asked for; after 300 ms the page must still
      // be loading and the frame must differ from the idle one.
      int[] idle = Browser.frame();
      Host.command("OK", Browser.urlBox(Browser.slowSite()));
      Host.waitFor(Game.class);
      Thread.sleep(300);
      assertTrue(this.game.getCurrentPage().isLoading());
      assertFalse("nothing on the canvas shows that a page is loading", Arrays.equals(idle, Browser.frame()));
      Browser.waitLoaded();
      assertEquals("Slow", Browser.page().title);
   }

   /** A link to an anchor of the page on show loads the page again; an anchor alone, with no tab named, keeps the page. */
   @Test
   public void job2bAnchorLinksToThePageOnShow() throws Exception {
      Browser.go(Browser.site("index.html"));
      int fetched = Browser.fetches(Browser.site("index.html"));
      // A link to an anchor of the same page still fetches the page once more.
      assertEquals("Test site", Browser.follow("index.html#top").title);
      assertEquals(fetched + 1, Browser.fetches(Browser.site("index.html")));
      ArrayUtil page = Browser.page();
      // An anchor alone, with tab -1, must leave the very same page object on show and fetch
      // nothing.
      this.game.navigate(null, "#top", null, 0, null, 0, -1);
      Browser.waitLoaded();
      assertSame(page, Browser.page());
   }

   @Test
   public void job3TabsOpenSwitchAndClose() throws Exception {
      Browser.go(Browser.site("page2.html"));
      // Act 23 adds a tab with the start page and shows it, giving two tabs.
      Browser.act(23);
      assertEquals(2, this.game.pages.size());
      assertEquals("ext:startpage", Browser.game().getCurrentPage().getCurrentItem().url);
      // Act 22 switches back to the tab with page2.
      Browser.act(22);
      assertEquals(Browser.site("page2.html"), Browser.page().url);
      Browser.focus("index.html");
      // Act 28 opens the focused link in a third tab while the marked tab stays 0; url(2) shows
      // index.html loaded there.
      Browser.act(28);
      assertEquals(3, this.game.pages.size());
      assertEquals(0, tab());
      assertEquals(Browser.site("index.html"), url(2));
      // Act 29 adds a fourth tab and switches to it (marked 3); act 21 then marks tab 0 again.
      Browser.act(29);
      assertEquals(4, this.game.pages.size());
      assertEquals(3, tab());
      assertEquals("Test site", Browser.page().title);
      Browser.act(21);
      assertEquals(0, tab());
      // Act 24 closes one tab, leaving three with the start page on show; act 25 leaves a single
      // tab.
      Browser.act(24);
      assertEquals(3, this.game.pages.size());
      assertEquals("ext:startpage", Browser.game().getCurrentPage().getCurrentItem().url);
      Browser.act(25);
      assertEquals(1, this.game.pages.size());
      assertEquals("ext:startpage", Browser.game().getCurrentPage().getCurrentItem().url);
   }

   @Test
   public void job4FormFieldsAreFilledAndSentWithGetAndPost() throws Exception {
      Browser.go(Browser.site("form.html"));
      Browser.control("name");
      // A non-ASCII name checks that typed text survives the form encoding.
      type("Zoë");
      // FIRE on the "ads" checkbox turns it on; the "go" button then sends the form by GET.
      Browser.control("ads");
      Browser.key(Browser.FIRE);
      Browser.control("go");
      Browser.key(Browser.FIRE);
      Browser.waitLoaded();
      String echo = Browser.text(Browser.page());
      // The echo page lists the method and each field as "name = value|"; colour = g comes from
      // the form without being touched.
      assertTrue(echo, echo.contains("Method: |GET|"));
      assertTrue(echo, echo.contains("name = Zoë|"));
      assertTrue(echo, echo.contains("ads = on|"));
      assertTrue(echo, echo.contains("colour = g|"));
      // Act 12 goes back to the form so that its other button can send it by POST with a
      // urlencoded body.
      Browser.act(12);
      Browser.control("name");
      type("Вася");
      Browser.control("send");
      Browser.key(Browser.FIRE);
      Browser.waitLoaded();
      echo = Browser.text(Browser.page());
      assertTrue(echo, echo.contains("Method: |POST|"));
      assertTrue(echo, echo.contains("Content-Type: application/x-www-form-urlencoded"));
      assertTrue(echo, echo.contains("name = Вася|"));
      assertTrue(echo, echo.contains("pick = c|"));
      // Loading the form again gives fresh fields; firing "news" once must leave news = yes out of
      // what is sent.
      Browser.go(Browser.site("form.html"));
      Browser.control("news");
      Browser.key(Browser.FIRE);
      Browser.control("go");
      Browser.key(Browser.FIRE);
      Browser.waitLoaded();
      echo = Browser.text(Browser.page());
      assertFalse(echo, echo.contains("news = yes|"));
   }

   /** The text box a field opens takes what it can of the field's text. */
   @Test
   public void job4bATextBoxKeepsTheDigitsOfANumericFieldAndCutsATextLongerThanTheBox() throws Exception {
      ArrayUtil page = Browser.go(Browser.site("form.html"));
      Browser.control("name");
      // The focused row is found through order[selected], the same mapping that rows() and
      // pictures() use.
      Row row = (Row)page.rows.elementAt(page.order[page.selected]);
      // a field that a server marks numeric (constraint 2) with a text that is no number
      row.attributes[7] = 2;
      row.text = "12 34";
      Browser.key(Browser.FIRE);
      TextBox box = (TextBox)Host.waitFor(TextBox.class);
      // The numeric box keeps only the digits: "12 34" becomes "1234".
      assertEquals("1234", box.getString());
      Host.command("OK", box);
      Host.waitFor(Game.class);
      // a textarea (4096) on a phone whose text boxes take 2048 characters (platform 4)
      Browser.control("note");
      row = (Row)page.rows.elementAt(page.order[page.selected]);
      // This is a 3000-character text of 'a', longer than the box size set next.
      row.text = new String(new char[3000]).replace('\0', 'a');
      this.game.textBoxSize = 2048;
      try {
         Browser.key(Browser.FIRE);
         // The box takes the first 2048 characters.
         assertEquals(2048, ((TextBox)Host.waitFor(TextBox.class)).getString().length());
      } finally {
         // The size is put back even if the wait fails, so later tests get boxes that take 65000
         // characters.
         this.game.textBoxSize = 65000;
      }
   }

   @Test
   public void job5CookiesAreSentBackAndClearDataDeletesThem() throws Exception {
      // The gateway's setcookie address sets the cookies, and its cookies address echoes the
      // Cookie header it received.
      Browser.go(Browser.site("setcookie"));
      String cookies = Browser.text(Browser.go(Browser.site("cookies")));
      assertTrue(cookies, cookies.contains("colour = green|") && cookies.contains("visits = 1|"));
      // Action 34 (under Инструменты) shows the Очистить данные list; only the Cookies row is
      // selected, so nothing else is cleared.
      this.game.handleAction((byte)34);
      List choices = (List)Host.waitFor("Очистить данные");
      for(int i = 0; i < choices.size(); ++i) {
         choices.setSelectedIndex(i, choices.getString(i).equals("Cookies"));
      }
      Host.command("OK", choices);
      Browser.waitLoaded();
      cookies = Browser.text(Browser.go(Browser.site("cookies")));
      // After clearing, the request carries no Cookie header at all.
      assertTrue(cookies, cookies.contains("Cookie header: null"));
   }

   /** Flags and attributes of a Set-Cookie header are no cookies; a domain cookie reaches the domain and its subdomains; a top-level domain is refused. */
   @Test
   public void job5CookieAttributesStayOutAndDomainCookiesReachTheirHosts() {
      CookieJar jar = new CookieJar();
      java.util.Vector received = new java.util.Vector();
      // Path, Secure, HttpOnly and SameSite are attributes; only a=1 becomes a cookie.
      received.addElement(CookieJar.parseSetCookie("a=1; Path=/; Secure; HttpOnly; SameSite=Lax", "www.example.com"));
      received.addElement(CookieJar.parseSetCookie("b=2; Domain=example.com", "www.example.com"));
      // A Domain with a leading dot works the same as one without, and it can be set from the
      // domain's own host.
      received.addElement(CookieJar.parseSetCookie("c=3; Domain=.example.com", "example.com"));
      jar.storeCookies(received);
      // All three cookies are sent in the order they were stored, joined by ';' with no spaces.
      assertEquals("a=1;b=2;c=3", jar.getCookies("www.example.com", "/"));
      assertEquals("b=2;c=3", jar.getCookies("example.com", "/"));
      // A bare top-level domain is refused, so parseSetCookie gives null instead of a cookie.
      assertEquals(null, CookieJar.parseSetCookie("d=4; Domain=.com", "www.example.com"));
   }

   @Test
   public void job6UnfetchableAddressAndStoppedGatewayShowTheErrorAndTheBrowserGoesOn() throws Exception {
      ArrayUtil page = Browser.go("http://no-such-host.invalid/");
      // An unknown host gives an error page in the tab instead of an exception.
      assertEquals("Error", page.title);
      assertTrue(Browser.text(page).contains("Unknown host: no-such-host.invalid"));
      Browser.go(Browser.site("page2.html"));
      Browser.stopGateway();
      try {
         Browser.focus("index.html");
         Browser.key(Browser.FIRE);
         // With the gateway stopped, following a link shows an Alert. Afterwards the Game is back
         // on screen and the page from before is still shown.
         Alert alert = (Alert)Host.waitFor(Alert.class);
         assertTrue(alert.getString(), alert.getString().contains("Connection refused"));
         Browser.waitLoaded();
         assertSame(this.game, Host.current());
         assertEquals("Second page", Browser.page().title);
      } finally {
         Browser.startGateway();
      }
      // Once the gateway is back, the browser loads pages again as before.
      assertEquals("Test site", Browser.go(Browser.site("index.html")).title);
   }

   /** The page's images: "width x height" of each that came with its picture, "box" for each shown as its alt box. */
   private static java.util.List<String> pictures(ArrayUtil page) {
      java.util.List<String> shown = new java.util.ArrayList<String>();
      for(int i = 0; i < page.count; ++i) {
         // Only items that Bytes.isImageKind accepts count; an item without picture bytes is shown
         // as its alt box.
         if(Bytes.isImageKind(page.kinds[i], page.subKinds[i])) {
            shown.add(DocumentPainter.itemBytes(page, i) != null ? page.widths[i] + "x" + page.heights[i] : "box");
         }
      }
      return shown;
   }

   /** Two pictures of the test site's index, the second inside a link; then the setting "Не показывать" (settings form, the 4th choice). */
   @Test
   public void job7PicturesShowOnAPageAndTheImageSettingNotShownLeavesThemOut() throws Exception {
      assertEquals(Arrays.asList("48x32", "48x32"), pictures(Browser.go(Browser.site("index.html"))));
      // The fetch count of image.png before the setting changes shows that no picture is fetched
      // once images are turned off.
      int fetched = Browser.fetches(Browser.site("image.png"));
      // Settings form: focus the image setting, open its choices, step three rows down to the
      // fourth choice, pick it, and save with the left soft key.
      Browser.menu(6, 1);
      Browser.waitLoaded();
      Browser.control("ext:bs_image");
      Browser.key(Browser.FIRE);
      Browser.waitLoaded();
      for(int i = 0; i < 3; ++i) {
         Browser.key(Browser.DOWN);
      }
      Browser.key(Browser.FIRE);
      Browser.key(Browser.LEFT_SOFT);
      Browser.waitLoaded();
      assertEquals(Arrays.asList("box", "box"), pictures(Browser.go(Browser.site("index.html"))));
      assertEquals(fetched, Browser.fetches(Browser.site("image.png")));
      // Entry 6 of Настройки, answered with the right soft key, puts the settings back, as job13
      // also shows; here imageMode returns to 0.
      Browser.menu(6, 6);
      Browser.key(Browser.RIGHT_SOFT);
      Browser.waitLoaded();
      assertEquals(0, Config.imageMode);
   }
}
