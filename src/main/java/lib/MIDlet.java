package lib;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * The base of every program the launcher runs inside itself, in place of the MIDP MIDlet: the
 * launcher creates it, calls {@link #start()} and ends it through {@link Display#mc}.
 */
public abstract class MIDlet {
   /** The launcher's own MIDlet, which reaches the host. */
   public static javax.microedition.midlet.MIDlet mid;
   /** The program last put in the background by the minimise key. */
   static MIDlet paused;
   private boolean destroyed;

   protected abstract void startApp();

   protected abstract void pauseApp();

   protected abstract void destroyApp(boolean unconditional);

   /** Runs the program: it is in front while it starts. */
   public void start() {
      // Set before startApp so that setCurrent calls made while starting reach the real display.
      Display.front = Display.getDisplay(this);
      this.startApp();
   }

   /** Brings a running program's current screen to the front. */
   public void showDisplay() {
      Display display = Display.getDisplay(this);
      Display.front = display;
      // A program paused by the minimise key gets resume and then startApp again; any other just
      // has its last screen shown.
      if(paused == this) {
         paused = null;
         Display.mc.resume();
         this.startApp();
      } else {
         Display.hostDisplay.setCurrent(display.getCurrent());
      }
   }

   /** Puts the program in front in the background and shows the launcher. */
   static void pauseFront() {
      Display display = Display.front;
      if(display != null) {
         paused = display.midlet;
         paused.pauseApp();
         paused.notifyPaused();
      }
   }

   public final void notifyPaused() {
      if(Display.front == Display.getDisplay(this)) {
         Display.front = null;
         Display.mc.pause();
      }
   }

   /** Ends the program: it saves its state in destroyApp, then the launcher lets it go. */
   public final void notifyDestroyed() {
      // A second call does nothing, so destroyApp runs at most once.
      if(this.destroyed) {
         return;
      }
      this.destroyed = true;
      // The finally tells the launcher even when destroyApp throws, and drops front and paused so
      // no later call reaches this program.
      try {
         this.destroyApp(true);
      } finally {
         if(Display.front == Display.getDisplay(this)) {
            Display.front = null;
         }
         if(paused == this) {
            paused = null;
         }
         Display.mc.destroy(this);
      }
   }

   public final String getAppProperty(String key) {
      return mid.getAppProperty(key);
   }

   public final boolean platformRequest(String url) throws ConnectionNotFoundException {
      return mid.platformRequest(url);
   }
}
