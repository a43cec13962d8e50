package lib;

/** A text box of a program run by the launcher. */
public class TextBox extends javax.microedition.lcdui.TextBox {
   /**
    * Only passes its arguments on to the lcdui TextBox.
    */
   public TextBox(String title, String text, int maxSize, int constraints) {
      super(title, text, maxSize, constraints);
   }
}
