package lib;

import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;

/**
 * A program's display: each program keeps its own current screen, and only the program in front
 * reaches the real display.
 */
public class Display {
   public static MidControl mc;
   public static javax.microedition.lcdui.Display hostDisplay;
   /** Each running program and its Display. */
   public static Hashtable midlets = new Hashtable();
   /** The Display of the program in front, or null while the launcher is. */
   static Display front;
   final MIDlet midlet;
   private Displayable current;

   private Display(MIDlet midlet) {
      this.midlet = midlet;
   }

   /**
    * One Display per program, created on first request and kept in midlets.
    */
   public static Display getDisplay(MIDlet midlet) {
      Display display = (Display)midlets.get(midlet);
      if(display == null) {
         display = new Display(midlet);
         midlets.put(midlet, display);
      }

      return display;
   }

   public void setCurrent(Displayable next) {
      // The screen is stored even in the background, so showDisplay can bring it back later; a
      // null screen never reaches the host.
      this.current = next;
      if(front == this && next != null) {
         hostDisplay.setCurrent(next);
      }
   }

   public Displayable getCurrent() {
      return this.current;
   }

   public int numAlphaLevels() {
      return hostDisplay.numAlphaLevels();
   }
}
