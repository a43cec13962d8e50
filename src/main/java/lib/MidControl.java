package lib;

/**
 * What the programs running inside the launcher ask of it: the launcher implements this and
 * sets itself as {@link Display#mc}.
 */
public interface MidControl {
   void destroy(MIDlet midlet);

   void pause();

   void resume();

   /**
    * source is the object whose work failed, e.g. the Canvas saving a screenshot.
    */
   void showError(Throwable error, Object source);
}
