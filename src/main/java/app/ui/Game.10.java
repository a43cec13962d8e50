package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public final class Game extends BaseScreen implements CommandListener {

   private static byte dotFrame;
   private static byte softKeyRight;
   private static byte scrollUp;
   private static byte hideState;
   private static byte layoutFlag;
   private static Timer animTimer;
   private static int[] overlayBounds;
   private static char[][] keywordTable;
   public static String searchText;
   public static String homeUrl2;
   private Vector hiddenEntries;
   Command okCommand;
   public static byte clientType;
   public static boolean busy;
   public static int counter2;
   private static boolean checkPending;
   public static ArrayUtil activePage;
   public static Vector history;
   private static Vector bookmarks;
   private static Vector bookmarkUrls;
   private static Vector bookmarks2;
   public static Label lastPacket;
   public static String pendingUrl;
   public static String currentTitle;
   private static long lastTime;
   public static String currentUrl;
   public static boolean mainChannelFlag;
   public static long lastCheckTime;
   private static long lastCheckTime2;
   private static boolean initialized;
   private static Hashtable imageCache2;
   public static long lastPaintTime;
   public static boolean enabled;
   public static int loadCount;
   public static int smsCount;
   private static String searchEndpoint;
   public static String defaultUrl;
   public static long lastUpdate;
   public static int screenWidth;
   public static int screenHeight;
   public static int contentRight;
   public static int bodyHeight;
   public static int bodyTop;
   public static byte colorDepth;
   public static int[] leftOffsets;
   public static int[] bitmapSizes;
   public static int[] fontSizes;
   public static int pageWidth;
   public static int pageHeight;
   public static int pageCount;
   public static int maxPages;
   public static int pageIndex;
   public static String carrier;
   public static String imsi;
   public static String language;
   public static String country;
   public static String operator;
   public static String platform;
   public static byte accessLevel;
   public static String model;
   public static short displayFlags;
   public static String userName;
   public static int formatVersion;
   public static String queryPrefix;
   public static String dataSuffix;
   public static String appVersionTag;
   public static String region;
   public static String channel;
   public static String buildTag;
   public static boolean debugMode;
   public static byte errorCount;
   public static String clientVersion;
   private static byte maxHistory;
   public static String startPageUrl;
   public static String startSearchUrl;
   private static String nullUrl;
   private int currentIndex = -1;
   public byte viewMode = 0;
   /**
    * Builds the request as an uncompressed 16-byte header followed by the compressed request body.
    * Any Throwable, including a failed compression or combine, yields null rather than an
    * exception, so callers must check for null.
    */
   public final byte[] buildRequest() {
      try {
         ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
         DataOutputStream headerOut;
         (headerOut = new DataOutputStream(headerBytes)).writeByte(91);
         headerOut.writeBoolean(false);
         headerOut.writeBoolean(true);
         headerOut.writeByte(198);
         // Twelve zero bytes pad the header to 16 bytes: one byte, two booleans, one byte and this
         // padding. writeByte keeps only the low 8 bits of 91 and 198.
         headerOut.write(new byte[12]);
         byte[] header = headerBytes.toByteArray();
         headerBytes.close();
         headerOut.close();
         ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
         DataOutputStream bodyOut = new DataOutputStream(bodyBytes);
         Label request = null;

         try {
            Game self = this;
            Label root = new Label();
            Label deviceInfo = buildDeviceInfo((byte)1);
            Label networkInfo = buildNetworkInfo((byte)1);
            Label limit = newElement(5, (byte)1, (byte)1, new Integer(Settings.defaultLimit));
            Label locationInfo = buildLocationInfo(7);
            Label flag = newElement(9, (byte)1, (byte)1, new Integer(1));
            Label search = null;
            Label homeUrl = null;
            Label hidden = null;
            if(Bytes.hasText(searchText)) {
               search = newElement(3, (byte)1, (byte)12, searchText);
            }

            // Hidden entries go out with one request only. The vector is emptied after
            // buildItemList has copied each pair into new labels, so the request keeps its data
            // after the clear.
            if(self.hiddenEntries != null && self.hiddenEntries.size() > 0) {
               hidden = buildItemList(4, self.hiddenEntries);
               self.hiddenEntries.removeAllElements();
            }

            if(Bytes.hasText(homeUrl2)) {
               homeUrl = newElement(10, (byte)1, (byte)12, homeUrl2);
            }

            Vector extras;
            (extras = new Vector(1)).addElement(new Object[]{"net_type", String.valueOf(DeviceInfo.netType)});
            Label extraInfo = buildItemList(6, extras);
            extras.removeAllElements();
            root.valueType = 14;
            // Slots are written by position, so their order is part of the message. search, hidden
            // and homeUrl stay null when there is nothing to send. locationInfo is null when no
            // media URL is set.
            root.value = new Object[]{deviceInfo, networkInfo, search, hidden, limit, extraInfo, locationInfo, flag, homeUrl};
            request = root;
            // If the write throws, the IOException is swallowed and whatever reached bodyBytes is
            // still compressed and returned.
            PacketCodec.write(bodyOut, request);
         } catch (IOException e) {
            ;
         } finally {
            // Runs whether or not the write succeeded. request is still null if building failed
            // before the root was assigned.
            Bytes.recycle(request);
         }

         // Only the body is compressed; the header stays readable as written.
         byte[] body = Bytes.compress(bodyBytes.toByteArray());
         bodyBytes.close();
         bodyOut.close();
         return Bytes.combine(header, body);
      } catch (Throwable e) {
         return null;
      }
   }

   MenuEntry cmdBack = new MenuEntry(WebClient.menuLabels[0], (short)-1);
   MenuEntry backCommandItem = new MenuEntry(WebClient.menuLabels[1], (short)-1);
   MenuEntry cmdRefresh = new MenuEntry(WebClient.menuLabels[2], (short)-1);
   MenuEntry cmdStop = new MenuEntry(WebClient.menuLabels[1], (short)-1);
   MenuEntry aboutItem = new MenuEntry(WebClient.menuLabels[1], (short)-1);
   private Command exitCommand2;
   private QueueWorker eventThread;
   private char[] charBuffer;
   public static int[] backlightLevels;

   private static Label buildDeviceInfo(byte kind) {
      Label imsiField = newElement(1, (byte)2, (byte)12, imsi);
      Label platformField = newElement(2, (byte)2, (byte)12, platform);
      Label versionField = newElement(3, (byte)2, (byte)12, clientVersion);
      Label field4 = newElement(4, (byte)2, (byte)12, "400");
      Label field5 = newElement(5, (byte)2, (byte)12, "91");
      Label field6 = newElement(6, (byte)2, (byte)12, "09122816");
      Label urlField = newElement(7, (byte)2, (byte)12, currentUrl);
      // The three fixed strings are sent unchanged on every call. kind is the only part the caller
      // chooses, 1 for the main request and 2 for the others.
      return newElement(1, kind, (byte)14, new Object[]{imsiField, platformField, versionField, field4, field5, field6, urlField});
   }

   private static Label buildNetworkInfo(byte kind) {
      int setting = -1;

      try {
         // setting stays -1 when parsing fails, and is then sent as the string "-1".
         setting = Settings.parseValue(Settings.numberSettings[2]);
      } catch (Exception e) {
         ;
      }

      Label userField = newElement(1, (byte)1, (byte)12, userName);
      Label modelField = newElement(2, (byte)1, (byte)12, model);
      Label widthField = newElement(3, (byte)1, (byte)1, new Integer(screenWidth));
      Label heightField = newElement(4, (byte)1, (byte)1, new Integer(screenHeight));
      Label emptyField = newElement(5, (byte)1, (byte)12, null);
      Label placeholderField = newElement(6, (byte)1, (byte)12, Bytes.placeholder);
      Label settingField = newElement(7, (byte)1, (byte)12, String.valueOf(setting));
      return newElement(2, kind, (byte)14, new Object[]{userField, modelField, widthField, heightField, emptyField, placeholderField, settingField});
   }

   /**
    * Returns null when no media URL is set, so the caller's slot becomes null. Otherwise the group
    * always has four slots, and type, width and height stay null when their source is empty or
    * unparsable.
    */
   private static Label buildLocationInfo(int tag) {
      Label result = null;
      if(Bytes.hasText(Bytes.mediaUrl)) {
         Label typeField = null;
         Label widthField = null;
         Label heightField = null;
         Label urlField = newElement(1, (byte)2, (byte)12, Bytes.mediaUrl);
         if(Bytes.hasText(Bytes.mediaType)) {
            typeField = newElement(2, (byte)2, (byte)12, Bytes.mediaType);
         }

         if(Bytes.hasText(Bytes.mediaWidth)) {
            try {
               int parsed;
               // The width string is read as base 16, so "1E0" gives 480. A negative result is
               // sent as 0. A string that does not parse drops the field instead of failing the
               // whole group.
               if((parsed = Integer.parseInt(Bytes.mediaWidth, 16)) < 0) {
                  parsed = 0;
               }

               widthField = newElement(3, (byte)2, (byte)1, new Integer(parsed));
            } catch (Exception e) {
               ;
            }
         }

         if(Bytes.hasText(Bytes.mediaHeight)) {
            try {
               int parsed;
               if((parsed = Integer.parseInt(Bytes.mediaHeight, 16)) < 0) {
                  parsed = 0;
               }

               heightField = newElement(4, (byte)1, (byte)1, new Integer(parsed));
            } catch (Exception e) {
               ;
            }
         }

         result = newElement(tag, (byte)1, (byte)14, new Object[]{urlField, typeField, widthField, heightField});
      }

      return result;
   }

   /**
    * Returns the first of a chain linked through next, or null when items is empty. Each element
    * must be an Object[] with at least two entries, key then value. items is not modified here.
    */
   private static Label buildItemList(int tag, Vector items) {
      Label tail = null;
      Label head = null;
      int size = items.size();

      for(int index = 0; index < size; ++index) {
         Label item = new Label();
         // The first item becomes both head and tail. Later items are appended below, so the chain
         // keeps the vector's order.
         if(tail == null) {
            tail = item;
            head = item;
         }

         item.tag = (byte)tag;
         item.kind = 3;
         item.valueType = 14;
         Object[] pair = (Object[])items.elementAt(index);
         Label keyField = newElement(1, (byte)2, (byte)12, pair[0]);
         Label valueField = newElement(2, (byte)2, (byte)12, pair[1]);
         item.value = new Object[]{keyField, valueField};
         if(index > 0) {
            tail.next = item;
            tail = item;
         }
      }

      return head;
   }

   public static Label buildAckPacket() {
      Label root = new Label();
      Label field1 = newElement(1, (byte)2, (byte)12, null);
      Label field2 = newElement(2, (byte)2, (byte)13, null);
      Label field3 = newElement(3, (byte)1, (byte)1, null);
      Label field4 = newElement(4, (byte)1, (byte)1, null);
      Label header = newElement(1, (byte)2, (byte)13, null);
      Label group = newElement(2, (byte)3, (byte)14, new Object[]{field1, field2, field3, field4});
      root.valueType = 14;
      root.value = new Object[]{header, group};
      return root;
   }

   /**
    * All values are null, so this tree only lays out tags, kinds and value types and carries no
    * data. buildAckPacket, buildShortReport, buildAuthRequest and buildPingRequest follow the same
    * pattern.
    */
   public static Label buildFullReport() {
      Label root = new Label();
      Label entry;
      (entry = new Label()).tag = 1;
      entry.kind = 3;
      entry.valueType = 14;
      Label entry1 = newElement(1, (byte)2, (byte)12, null);
      Label entry2 = newElement(2, (byte)2, (byte)12, null);
      Label entry3 = newElement(3, (byte)2, (byte)1, null);
      Label entry4 = newElement(4, (byte)2, (byte)1, null);
      Label entry5 = newElement(5, (byte)2, (byte)1, null);
      Label entry6 = newElement(6, (byte)2, (byte)1, null);
      Label entry7 = newElement(7, (byte)1, (byte)12, null);
      Label entry8 = newElement(8, (byte)1, (byte)13, null);
      entry.value = new Object[]{entry1, entry2, entry3, entry4, entry5, entry6, entry7, entry8};
      Label entryGroup = entry;
      Label field2 = newElement(2, (byte)1, (byte)12, null);
      Label field3 = newElement(3, (byte)1, (byte)12, null);
      Label field4 = newElement(4, (byte)1, (byte)12, null);
      Label field5 = newElement(5, (byte)1, (byte)12, null);
      Label field6 = newElement(6, (byte)1, (byte)12, null);
      Label field7 = newElement(7, (byte)1, (byte)1, null);
      Label extra;
      (extra = new Label()).tag = 8;
      extra.kind = 1;
      extra.valueType = 14;
      Label extra1 = newElement(1, (byte)2, (byte)12, null);
      Label extra2 = newElement(2, (byte)1, (byte)12, null);
      Label extra3 = newElement(3, (byte)1, (byte)12, null);
      extra.value = new Object[]{extra1, extra2, extra3};
      Label extraGroup = extra;
      root.valueType = 14;
      root.value = new Object[]{entryGroup, field2, field3, field4, field5, field6, field7, extraGroup};
      return root;
   }

   public static Label buildShortReport() {
      Label root = new Label();
      Label entry;
      (entry = new Label()).tag = 1;
      entry.kind = 3;
      entry.valueType = 14;
      Label field1 = newElement(1, (byte)2, (byte)12, null);
      Label field2 = newElement(2, (byte)2, (byte)12, null);
      Label field3 = newElement(3, (byte)1, (byte)1, null);
      entry.value = new Object[]{field1, field2, field3};
      Label entryGroup = entry;
      root.valueType = 14;
      root.value = new Object[]{entryGroup};
      return root;
   }

   // value types used here: 1 = Integer, 12 = String, 13 = byte[], 14 = nested elements
   private static Label newElement(int tag, byte kind, byte valueType, Object value) {
      Label element;
      (element = new Label()).tag = (byte)tag;
      element.kind = kind;
      element.valueType = valueType;
      element.value = value;
      return element;
   }

   private static Label buildAuthRequest() {
      Label root = new Label();
      Label field1 = newElement(1, (byte)2, (byte)12, null);
      Label field2 = newElement(2, (byte)2, (byte)12, null);
      Label field3 = newElement(3, (byte)2, (byte)13, null);
      Label group = newElement(1, (byte)3, (byte)14, new Object[]{field1, field2, field3});
      root.valueType = 14;
      root.value = new Object[]{group};
      return root;
   }

   private void dispatchPacket(ArrayUtil page, Label packet) {
      // Mode 1 always takes the no-listener path.
      this.sendPacket(page, packet, null, 1);
   }

   /**
    * packet element 0 must hold the raw bytes as a byte[], and element 1 is passed to the codec's
    * handle. Any nonzero mode sets page.mode to 2. The listener is used only when mode is 0; every
    * other mode decodes in codec mode 2 without it.
    */
   public final void sendPacket(ArrayUtil page, Label packet, PacketListener listener, int mode) {
      if(page != null && packet != null) {
         if(mode != 0) {
            page.mode = 2;
         }

         // The page status is set before decoding starts, so it is already in place while the
         // codec runs.
         page.status = 20005;
         Label payload = PacketCodec.elementAt(packet, 0);
         Label response = PacketCodec.elementAt(packet, 1);
         boolean withListener = mode == 0 && listener != null;

         try {
            byte[] data = (byte[])payload.value;
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            PacketReader reader = new PacketReader(input);
            DataInputStream dataInput = new DataInputStream(input);
            PacketCodec codec;
            if(withListener) {
               codec = new PacketCodec(this, this.getActivePage(), page, dataInput, reader, 1, listener);
            } else {
               codec = new PacketCodec(this, this.getActivePage(), page, dataInput, reader, 2, null);
            }

            codec.handle(response, null);
            codec.run();
            codec.finish();
         } catch (IOException e) {
            ;
         }

      }
   }

   public static Label buildUploadRequest(String name, byte type, byte[] data) {
      Label deviceInfo = buildDeviceInfo((byte)2);
      Label networkInfo = buildNetworkInfo((byte)2);
      byte[] content = data;
      Label nameField = newElement(1, (byte)2, (byte)12, name);
      // The count is fixed at 1, matching the single data field.
      Label countField = newElement(2, (byte)2, (byte)1, new Integer(1));
      Label dataField = newElement(3, (byte)2, (byte)13, content);
      Label upload = newElement(3, (byte)2, (byte)14, new Object[]{nameField, countField, dataField});
      Label root;
      (root = new Label()).valueType = 14;
      root.value = new Object[]{deviceInfo, networkInfo, upload};
      return root;
   }

   public static Label buildSignedPacket(byte[] data) {
      Label imsiField = newElement(1, (byte)2, (byte)12, imsi);
      // The current time in milliseconds is sent as a decimal string, not as an Integer, because a
      // long does not fit the Integer value type.
      Label timeField = newElement(2, (byte)2, (byte)12, String.valueOf(System.currentTimeMillis()));
      Label field3 = newElement(3, (byte)2, (byte)1, new Integer(0));
      Label field4 = newElement(4, (byte)2, (byte)1, new Integer(1));
      Label dataField = newElement(5, (byte)2, (byte)13, data);
      Label root;
      (root = new Label()).valueType = 14;
      root.value = new Object[]{imsiField, timeField, field3, field4, dataField};
      return root;
   }

   /**
    * values must hold at least four entries, and values[1], when set, must be an Integer. The
    * group kind is always 3.
    */
   private static Label buildGroup(int tag, byte kind, Object[] values) {
      Label group = new Label();
      Label field1 = newElement(1, (byte)2, (byte)12, values[0]);
      Label field2 = newElement(2, (byte)2, (byte)1, values[1]);
      Label field3 = newElement(3, (byte)2, (byte)12, values[2]);
      Label field4 = newElement(4, (byte)2, (byte)12, values[3]);
      group.tag = (byte)tag;
      group.kind = 3;
      group.valueType = 14;
      group.value = new Object[]{field1, field2, field3, field4};
      return group;
   }

   /**
    * A null or empty table still yields one group, marked not present, so the slot stays filled.
    * Otherwise there is one group per key, in the table's enumeration order, which Hashtable does
    * not fix.
    */
   private static Label buildHashtableList(int tag, Hashtable counters) {
      if(counters != null && !counters.isEmpty()) {
         Hashtable table = counters;
         int groupTag = tag;
         if(table != null && !table.isEmpty()) {
            Enumeration keys = table.keys();
            Label head;
            Label tail = head = null;

            while(keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
               int[] counts = (int[])table.get(key);
               Label group;
               // buildGroup always returns a group, so every key is appended. Each value must be
               // an int[] of at least two entries. The count sent is moved into [1] and [0] is
               // reset, so the caller's table counts again from zero after each report; for
               // example {7, 3} becomes {0, 7}.
               if((group = buildGroup(groupTag, (byte)3, new Object[]{key, new Integer(counts[0]), null, null})) != null) {
                  counts[1] = counts[0];
                  counts[0] = 0;
                  if(tail == null) {
                     tail = group;
                     head = group;
                  } else {
                     tail.next = group;
                     tail = group;
                  }
               }
            }

            return head;
         } else {
            return null;
         }
      } else {
         Label empty;
         (empty = buildGroup(tag, (byte)3, new Object[4])).present = false;
         return empty;
      }
   }

   /**
    * Both counter tables are reset by buildHashtableList, and items is emptied after its pairs are
    * copied. Calling this has side effects on all three arguments.
    */
   public static Label buildFullRequest(Hashtable firstCounters, Hashtable secondCounters, Vector items) {
      Label deviceInfo = buildDeviceInfo((byte)2);
      Label networkInfo = buildNetworkInfo((byte)2);
      Label locationInfo = buildLocationInfo(3);
      Label homeUrl = null;
      if(Bytes.hasText(homeUrl2)) {
         homeUrl = newElement(4, (byte)1, (byte)12, homeUrl2);
      }

      Label firstList = buildHashtableList(5, firstCounters);
      Label secondList = buildHashtableList(6, secondCounters);
      Label itemList = null;
      if(items != null && items.size() > 0) {
         itemList = buildItemList(8, items);
         items.removeAllElements();
      }

      Label root;
      (root = new Label()).valueType = 14;
      root.value = new Object[]{deviceInfo, networkInfo, locationInfo, homeUrl, firstList, secondList, itemList};
      return root;
   }

   public static Label buildStatusRequest(byte status) {
      Label deviceInfo = buildDeviceInfo((byte)2);
      Label networkInfo = buildNetworkInfo((byte)2);
      Label statusField = newElement(3, (byte)2, (byte)1, new Integer(status));
      Label field4 = newElement(4, (byte)2, (byte)1, new Integer(0));
      Label root;
      (root = new Label()).valueType = 14;
      root.value = new Object[]{deviceInfo, networkInfo, statusField, field4};
      return root;
   }

   public static Label buildPingRequest() {
      Label field1 = newElement(1, (byte)2, (byte)1, null);
      Label field2 = newElement(2, (byte)2, (byte)12, null);
      Label field3 = newElement(3, (byte)2, (byte)1, null);
      Label field4 = newElement(4, (byte)2, (byte)12, null);
      Label field5 = newElement(5, (byte)2, (byte)12, null);
      Label root;
      (root = new Label()).valueType = 14;
      root.value = new Object[]{field1, field2, field3, field4, field5};
      return root;
   }

   /**
    * Puts every static back to its starting value. It must run before any builder here, since the
    * vectors, screen arrays and URL strings are created only by this method. userName is not set
    * here.
    */
   public static void cinitclone() {
      clientType = 9;
      busy = false;
      counter2 = 16514047;
      checkPending = false;
      activePage = null;
      history = new Vector(8);
      bookmarks = new Vector(10);
      bookmarkUrls = new Vector(10);
      bookmarks2 = new Vector(6);
      pendingUrl = "";
      currentTitle = "";
      lastTime = 0L;
      currentUrl = null;
      mainChannelFlag = false;
      lastCheckTime = 0L;
      lastCheckTime2 = 0L;
      initialized = false;
      lastPaintTime = 0L;
      enabled = true;
      int[] values;
      (values = new int[21])[0] = 5;
      values[1] = 10;
      values[2] = 15;
      values[3] = 20;
      values[4] = 25;
      values[5] = 30;
      values[6] = 35;
      values[7] = 40;
      values[8] = 45;
      values[9] = 50;
      values[10] = 55;
      values[11] = 60;
      values[12] = 65;
      values[13] = 70;
      values[14] = 75;
      values[15] = 80;
      values[16] = 85;
      values[17] = 90;
      values[18] = 95;
      values[19] = 100;
      values[20] = -1;
      backlightLevels = values;
      loadCount = 0;
      smsCount = 0;
      dotFrame = 0;
      softKeyRight = 2;
      scrollUp = 4;
      hideState = 8;
      layoutFlag = 0;
      animTimer = null;
      overlayBounds = new int[4];
      keywordTable = null;
      searchText = "";
      homeUrl2 = "";
      lastPacket = null;
      searchEndpoint = "stats.example/query.php";
      defaultUrl = "";
      lastUpdate = 0L;
      screenWidth = 0;
      screenHeight = 0;
      contentRight = 0;
      bodyHeight = 0;
      bodyTop = 0;
      colorDepth = 0;
      (values = new int[2])[0] = 0;
      values[1] = 0;
      leftOffsets = values;
      (values = new int[2])[0] = 0;
      values[1] = 0;
      bitmapSizes = values;
      (values = new int[2])[0] = 0;
      values[1] = 0;
      fontSizes = values;
      pageWidth = 0;
      pageHeight = 0;
      pageCount = 0;
      maxPages = 0;
      pageIndex = 0;
      carrier = "";
      imsi = "";
      language = "";
      country = "";
      operator = "";
      platform = "java";
      accessLevel = -1;
      // The model is copied from DeviceInfo.defaultLabels, so that class must be initialized
      // first.
      model = DeviceInfo.defaultLabels[1];
      displayFlags = 0;
      formatVersion = 0;
      queryPrefix = "";
      dataSuffix = "?dataver=pb";
      appVersionTag = "";
      region = "";
      channel = "";
      buildTag = "";
      debugMode = false;
      errorCount = 0;
      clientVersion = "7.0.0.41";
      maxHistory = 20;
      startPageUrl = "startpage";
      startSearchUrl = "startpage_search";
      nullUrl = "null";
      startPageUrl = "http://command/command=" + startPageUrl;
      startSearchUrl = "http://command/command=" + startSearchUrl;
      nullUrl = "http://command/command=" + nullUrl;
   }

   /**
    * Nulls or zeroes every static, including the vectors and strings the builders read. cinitclone
    * must run again before the next request is built. Instance fields such as hiddenEntries are
    * left untouched.
    */
   public static void clears() {
      clientType = 0;
      busy = false;
      counter2 = 0;
      checkPending = false;
      activePage = null;
      history = null;
      bookmarks = null;
      bookmarkUrls = null;
      bookmarks2 = null;
      pendingUrl = null;
      currentTitle = null;
      lastTime = 0L;
      currentUrl = null;
      mainChannelFlag = false;
      lastCheckTime = 0L;
      lastCheckTime2 = 0L;
      initialized = false;
      imageCache2 = null;
      lastPaintTime = 0L;
      enabled = false;
      backlightLevels = null;
      loadCount = 0;
      smsCount = 0;
      dotFrame = 0;
      softKeyRight = 0;
      scrollUp = 0;
      hideState = 0;
      layoutFlag = 0;
      animTimer = null;
      overlayBounds = null;
      keywordTable = null;
      searchText = null;
      homeUrl2 = null;
      lastPacket = null;
      searchEndpoint = null;
      defaultUrl = null;
      lastUpdate = 0L;
      screenWidth = 0;
      screenHeight = 0;
      contentRight = 0;
      bodyHeight = 0;
      bodyTop = 0;
      colorDepth = 0;
      leftOffsets = null;
      bitmapSizes = null;
      fontSizes = null;
      pageWidth = 0;
      pageHeight = 0;
      pageCount = 0;
      maxPages = 0;
      pageIndex = 0;
      carrier = null;
      imsi = null;
      language = null;
      country = null;
      operator = null;
      platform = null;
      accessLevel = 0;
      model = null;
      displayFlags = 0;
      userName = null;
      formatVersion = 0;
      queryPrefix = null;
      dataSuffix = null;
      appVersionTag = null;
      region = null;
      channel = null;
      buildTag = null;
      debugMode = false;
      errorCount = 0;
      clientVersion = null;
      maxHistory = 0;
      startPageUrl = null;
      startSearchUrl = null;
      nullUrl = null;
   }
}
