// Jar resources (bytes, images, streams) and RMS persistence (one record store per key).
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameStorage {

   public static final InputStream openResource(String path) {
      try {
         // Paths without a leading '/' are made absolute, so they resolve from the jar root rather
         // than from this class's package. An empty path ends in the catch and gives null.
         return GameStorage.class.getResourceAsStream(path.charAt(0) == '/' ? path : "/" + path);
      } catch (Exception e) {
         return null;
      }
   }

   public static final boolean exists(String path) {
      InputStream in = openResource(path);
      if(in == null) {
         return false;
      }
      close(in);
      return true;
   }

   /**
    * Returns the whole resource, or null when it is missing or a read fails; the stream is closed
    * in every case.
    */
   public static final byte[] readBytes(String path) {
      InputStream in = openResource(path);
      if(in == null) {
         return null;
      }
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         int n;
         while((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
         }
         return out.toByteArray();
      } catch (Exception e) {
         return null;
      } finally {
         close(in);
      }
   }

   /**
    * Any failure, errors included, gives null.
    */
   public static final Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * Each key is a record store of its own, holding one value in record 1. An existing store is
    * overwritten in place, while a new one gets its first record. Failures are silently dropped.
    */
   public static final void save(String key, String value) {
      RecordStore store = null;
      try {
         byte[] data = value.getBytes("UTF-8");
         store = RecordStore.openRecordStore(key, true);
         if(store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
      } catch (Exception e) {
      } finally {
         close(store);
      }
   }

   public static final void delete(String key) {
      try {
         RecordStore.deleteRecordStore(key);
      } catch (Exception e) {
      }
   }

   /**
    * A missing store or an unreadable record returns def, while a record with no data returns the
    * empty string.
    */
   public static final String load(String key, String def) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(key, false);
         byte[] data = store.getRecord(1);
         return data == null ? "" : new String(data, "UTF-8");
      } catch (Exception e) {
         return def;
      } finally {
         close(store);
      }
   }

   private static void close(InputStream in) {
      try {
         in.close();
      } catch (Exception e) {
      }
   }

   private static void close(RecordStore store) {
      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }
}
