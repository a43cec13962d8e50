package lib;

import java.util.Vector;

/**
 * The base of each program's Static class: it holds the ids of the program's classes with static
 * state, and gives them fresh statics or frees them.
 */
public abstract class Stack {
   private final Vector ids;

   /**
    * ids holds the class ids as Integer objects.
    */
   public Stack(Vector ids) {
      this.ids = ids;
   }

   public abstract void cinitclones(int id);

   public abstract void clears(int id);

   /** Gives every registered class fresh statics. */
   public final void cinitclones() {
      // Called in the order of ids; a non-Integer element throws ClassCastException.
      for(int i = 0; i < this.ids.size(); ++i) {
         this.cinitclones(((Integer)this.ids.elementAt(i)).intValue());
      }
   }

   /** Frees the statics of every registered class. */
   public final void clears() {
      // Freed in the same order as cinitclones creates.
      for(int i = 0; i < this.ids.size(); ++i) {
         this.clears(((Integer)this.ids.elementAt(i)).intValue());
      }
   }
}
