package lib;

/** A list of a program run by the launcher. */
public class List extends javax.microedition.lcdui.List {
   /**
    * Only passes title and type on to the lcdui List.
    */
   public List(String title, int listType) {
      super(title, listType);
   }
}
