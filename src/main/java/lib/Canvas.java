package lib;

import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas of a program run by the launcher. The program paints in onPaint and takes keys in
 * onKeyPressed/onKeyReleased; the launcher's background image is drawn over it, the minimise key
 * held for waittime ms puts the program in the background, and the screenshot key held for
 * shottime ms saves the canvas as a PNG file under savepath.
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas {
   /** The frame the program paints into. */
   public static Image buff;
   /** The launcher's background image, already translucent. */
   public static Image background;
   public static int menukey = KEY_STAR;
   public static long waittime = 500L;
   public static int shotkey = -10;
   public static long shottime = 200L;
   /** How hard a screenshot is compressed: 0 stores it, higher values search harder. */
   public static int savelevel = 1;
   public static String savepath = "file:///E:/";
   private int heldKey;
   private long pressTime;

   protected abstract void onPaint(Graphics g);

   protected void onKeyPressed(int keyCode) {
   }

   protected void onKeyReleased(int keyCode) {
   }

   protected void paint(Graphics g) {
      int width = this.getWidth();
      int height = this.getHeight();
      // The frame is recreated whenever the canvas size changes, so it always matches the screen
      // pixel for pixel.
      if(buff == null || buff.getWidth() != width || buff.getHeight() != height) {
         buff = Image.createImage(width, height);
      }

      Graphics frame = buff.getGraphics();
      // With the clip copied, onPaint may skip everything outside the repainted area; the rest of
      // buff keeps the previous frame.
      frame.setClip(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
      this.onPaint(frame);
      g.drawImage(buff, 0, 0, Graphics.TOP | Graphics.LEFT);
      // Drawn after the frame, so the launcher's image lies on top of the program.
      if(background != null) {
         g.drawImage(background, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
      }
   }

   protected void keyPressed(int keyCode) {
      this.heldKey = keyCode;
      this.pressTime = System.currentTimeMillis();
      // The minimise and screenshot keys reach the program only on release, since their meaning
      // depends on how long they were held.
      if(keyCode != menukey && keyCode != shotkey) {
         this.onKeyPressed(keyCode);
      }
   }

   /** A key pressed before this canvas was shown is not released on it. */
   protected void keyReleased(int keyCode) {
      // Only the last pressed key counts: pressing a second key makes the release of the first one
      // ignored.
      if(keyCode != this.heldKey) {
         return;
      }

      this.heldKey = 0;
      if(keyCode == menukey || keyCode == shotkey) {
         long held = System.currentTimeMillis() - this.pressTime;
         if(keyCode == menukey && held >= waittime) {
            MIDlet.pauseFront();
            return;
         }

         if(keyCode == shotkey && held >= shottime) {
            this.saveScreen();
            return;
         }

         // A short press, e.g. the menu key released after 200 ms with waittime 500, reaches the
         // program as a press followed by a release.
         this.onKeyPressed(keyCode);
      }

      this.onKeyReleased(keyCode);
   }

   private void saveScreen() {
      if(buff == null) {
         this.repaint();
         this.serviceRepaints();
      }

      try {
         // The timestamp in the name keeps successive screenshots from overwriting each other.
         FileConnection file = (FileConnection)Connector.open(savepath + "screen" + System.currentTimeMillis() + ".png");
         try {
            file.create();
            OutputStream out = file.openOutputStream();
            out.write(PngEncoder.encode(buff, savelevel));
            out.close();
         } finally {
            file.close();
         }
      } catch (Throwable e) {
         Display.mc.showError(e, this);
      }
   }
}
