package DRAVINEX;

import javax.microedition.lcdui.Image;

import lib.Stack;

/**
 * One program of the suite, from its application property "name, icon, class" (the form of
 * MIDlet-n): its name and icon for the launcher's menu, and how to start it and clear it.
 */
public class MidletInfo {
   public static int iconwidth = 20;
   public static int iconheight = 20;
   public String name;
   public Image icon;
   private String iconPath;
   private String className;

   /**
    * Parses "name, icon, class". The property needs at least two commas, or a substring call
    * throws StringIndexOutOfBoundsException. Each part is trimmed, so " Chat , /c.png , app.Chat"
    * gives "Chat", "/c.png" and "app.Chat".
    */
   public static MidletInfo getInstance(String property) {
      MidletInfo info = new MidletInfo();
      int first = property.indexOf(',');
      int second = property.indexOf(',', first + 1);
      info.name = property.substring(0, first).trim();
      info.iconPath = property.substring(first + 1, second).trim();
      info.className = property.substring(second + 1).trim();
      info.updateIcon();
      return info;
   }

   /** A new instance of the program, with fresh statics. */
   public lib.MIDlet newInstance() throws Exception {
      Class program = Class.forName(this.className);
      // The statics are reset before the instance is made, so the program's constructor already
      // sees fresh values.
      Stack statics = this.statics();
      if(statics != null) {
         statics.cinitclones();
      }

      return (lib.MIDlet)program.newInstance();
   }

   /** The icon of a running program: a copy with a green dot in its lower right corner. */
   public static Image runningIcon(Image icon) {
      int width = icon == null ? iconwidth : icon.getWidth();
      int height = icon == null ? iconheight : icon.getHeight();
      int[] pixels = new int[width * height];
      if(icon != null) {
         icon.getRGB(pixels, 0, width, 0, 0, width, height);
      }

      // The dot radius is at least 2 pixels. A 20 x 20 icon gets 20 / 6 = 3, a dot inside the last
      // 6 rows and columns.
      int radius = Math.max(2, Math.min(width, height) / 6);
      for(int y = height - 2 * radius; y < height; ++y) {
         for(int x = width - 2 * radius; x < width; ++x) {
            // Doubled offsets from the dot centre to the pixel centre keep the circle test in
            // integers; they are compared with (2r)^2.
            int dx = 2 * (x - width + radius) + 1;
            int dy = 2 * (y - height + radius) + 1;
            // x or y is negative only when the icon is smaller than the dot's square; those
            // positions are skipped.
            if(y >= 0 && x >= 0 && dx * dx + dy * dy <= 4 * radius * radius) {
               pixels[y * width + x] = 0xFF00C000;
            }
         }
      }

      return Image.createRGBImage(pixels, width, height, true);
   }

   /** Loads the icon and scales it to iconwidth x iconheight. */
   public void updateIcon() {
      Image source;
      try {
         source = Image.createImage(this.iconPath);
      } catch (Exception e) {
         this.icon = null;
         return;
      }

      int width = source.getWidth();
      int height = source.getHeight();
      int[] pixels = new int[width * height];
      source.getRGB(pixels, 0, width, 0, 0, width, height);
      int[] scaled = new int[iconwidth * iconheight];
      for(int y = 0; y < iconheight; ++y) {
         for(int x = 0; x < iconwidth; ++x) {
            // Nearest-neighbour sampling. With a 40 x 40 source, target pixel (5, 5) takes source
            // pixel (10, 10).
            scaled[y * iconwidth + x] = pixels[y * height / iconheight * width + x * width / iconwidth];
         }
      }

      this.icon = Image.createRGBImage(scaled, iconwidth, iconheight, true);
   }

   /** Ends the program: its package's Static frees the statics of its classes. */
   public void destroy(lib.MIDlet midlet) {
      Stack statics = this.statics();
      if(statics != null) {
         statics.clears();
      }
   }

   private Stack statics() {
      try {
         // This is the Static class of the program's package: "app.Chat" gives "app.Static", and a
         // class without a package gives plain "Static". Any failure returns null, and the callers
         // then skip the statics.
         return (Stack)Class.forName(this.className.substring(0, this.className.lastIndexOf('.') + 1) + "Static").newInstance();
      } catch (Exception e) {
         return null;
      }
   }
}
