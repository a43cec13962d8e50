package lib;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connection;

import DRAVINEX.DRAVINEX_2;

/**
 * Opens the programs' connections after the launcher's path map ("Путь сохранения"): a key equal
 * to the URL, or a key ending in '*' whose part before the '*' starts the URL, puts the key's value
 * in its place.
 */
public final class Connector {
   private Connector() {
   }

   public static Connection open(String url) throws IOException {
      return javax.microedition.io.Connector.open(map(url));
   }

   public static Connection open(String url, int mode) throws IOException {
      return javax.microedition.io.Connector.open(map(url), mode);
   }

   static String map(String url) {
      Enumeration keys = DRAVINEX_2.map.keys();
      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         if(key.equals(url)) {
            return (String)DRAVINEX_2.map.get(key);
         }

         if(key.endsWith("*") && url.startsWith(key.substring(0, key.length() - 1))) {
            return (String)DRAVINEX_2.map.get(key) + url.substring(key.length() - 1);
         }
      }

      return url;
   }
}
