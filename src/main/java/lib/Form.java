package lib;

/** A form of a program run by the launcher. */
public class Form extends javax.microedition.lcdui.Form {
   /**
    * Only passes the title on to the lcdui Form.
    */
   public Form(String title) {
      super(title);
   }
}
