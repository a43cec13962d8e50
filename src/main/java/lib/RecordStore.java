package lib;

import javax.microedition.rms.RecordStoreException;

/** Record stores of the programs run by the launcher, kept in the launcher's suite. */
public final class RecordStore {
   private RecordStore() {
   }

   /**
    * The name is passed on unchanged, so programs using one name share a store.
    */
   public static javax.microedition.rms.RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
      return javax.microedition.rms.RecordStore.openRecordStore(name, create);
   }
}
