/*
 * Keeps one program-wide list of registered class ids and turns an id into a call of that class's
 * static cinitclone or clears. Classes add their id through regClass, as CanvasPainter's static
 * block does with 3.
 */
package app.ui;

import java.util.Vector;

import lib.Stack;

// Static.java — runs and clears the static initialization of registered classes by class id.
public final class Static extends Stack {
  /**
   * Hands the class-wide id list to the superclass; as a static field it already exists when any
   * instance is built.
   */
  public Static() { super(staticvector); }

  /**
   * Ids are kept in registration order, and duplicates are not filtered out.
   */
  private static Vector staticvector = new Vector();
  /** Registers a class id */
  public static void regClass(int classid) {
    // The id is boxed because a Vector holds only objects.
    staticvector.addElement(new Integer(classid));
  }

  /** init fields of a class */
  public final void cinitclones(int classid) {
    // Ids 0 to 15 each select one class; any other id does nothing.
    switch (classid) {
      case 0: Controller.cinitclone(); break;
      case 1: FileBrowserScreen.cinitclone(); break;
      case 2: Slot2.cinitclone(); break;
      case 3: CanvasPainter.cinitclone(); break;
      case 4: Config.cinitclone(); break;
      case 5: Game.cinitclone(); break;
      case 6: Slot6.cinitclone(); break;
      case 7: PageBuilder.cinitclone(); break;
      case 8: BrowserCanvas.cinitclone(); break;
      case 9: DocumentPainter.cinitclone(); break;
      case 10: Bytes.cinitclone(); break;
      case 11: Favorites.cinitclone(); break;
      case 12: PacketReader.cinitclone(); break;
      case 13: SessionInfo.cinitclone(); break;
      case 14: WebClient.cinitclone(); break;
      case 15: Dialog.cinitclone(); break;
    }
  }

  /** set fields to null and zero(0) */
  public final void clears(int classid) {
    // Uses the same id-to-class table as cinitclones, so a new class needs the same number in both
    // switches.
    switch (classid) {
      case 0: Controller.clears(); break;
      case 1: FileBrowserScreen.clears(); break;
      case 2: Slot2.clears(); break;
      case 3: CanvasPainter.clears(); break;
      case 4: Config.clears(); break;
      case 5: Game.clears(); break;
      case 6: Slot6.clears(); break;
      case 7: PageBuilder.clears(); break;
      case 8: BrowserCanvas.clears(); break;
      case 9: DocumentPainter.clears(); break;
      case 10: Bytes.clears(); break;
      case 11: Favorites.clears(); break;
      case 12: PacketReader.clears(); break;
      case 13: SessionInfo.clears(); break;
      case 14: WebClient.clears(); break;
      case 15: Dialog.clears(); break;
    }
  }
}
