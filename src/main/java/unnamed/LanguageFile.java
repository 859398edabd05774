// Indexed language strings from a UTF-8 .ltp text file: lines "index=text", arrays "index=a|b|c", alt strings "index!=text", '#' comments.
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Parsing happens only in the constructor, which fills two separate tables keyed by Integer index;
 * after that the getters only read them and return null for an index that was never defined.
 */
public final class LanguageFile {
   private final Hashtable strings = new Hashtable();
   private final Hashtable alts = new Hashtable();

   public LanguageFile(String path) {
      byte[] data = GameStorage.readBytes(path);
      // A null read leaves both tables empty, so every getter returns null.
      if(data == null) {
         return;
      }
      String text;
      // If the UTF-8 decoding throws, the bytes are decoded with the platform default encoding
      // instead.
      try {
         text = new String(data, "UTF-8");
      } catch (Exception e) {
         text = new String(data);
      }
      // Skips a leading byte-order mark so that it does not become part of the first key.
      int start = text.length() > 0 && text.charAt(0) == '\uFEFF' ? 1 : 0;
      while(start < text.length()) {
         int end = text.indexOf('\n', start);
         if(end < 0) {
            end = text.length();
         }
         String line = text.substring(start, end);
         start = end + 1;
         // Removes the carriage return from CRLF line endings before the key and text are split.
         if(line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
         }
         int eq = line.indexOf('=');
         // A line with no '=' or with '=' as its first character is skipped, as is a comment line.
         if(eq <= 0 || line.charAt(0) == '#') {
            continue;
         }
         // For example, "12!=Go" stores "Go" under 12 in the alt table. The text after the first
         // '=' is kept untrimmed and may itself contain '='.
         boolean alt = line.charAt(eq - 1) == '!';
         try {
            // A key that is not a number is dropped silently. If an index appears twice, the later
            // line replaces the earlier one.
            Integer key = new Integer(Integer.parseInt(line.substring(0, alt ? eq - 1 : eq).trim()));
            (alt ? alts : strings).put(key, line.substring(eq + 1));
         } catch (NumberFormatException e) {
         }
      }
   }

   public final String getString(int index) {
      return (String) strings.get(new Integer(index));
   }

   public final String getAltString(int index) {
      return (String) alts.get(new Integer(index));
   }

   public final String[] getStringArray(int index) {
      String s = getString(index);
      if(s == null) {
         return null;
      }
      Vector parts = new Vector();
      int start = 0;
      // For example, "a||b" gives {"a", "", "b"}. A string with no '|' gives a one-element array.
      for(int bar; (bar = s.indexOf('|', start)) >= 0; start = bar + 1) {
         parts.addElement(s.substring(start, bar));
      }
      parts.addElement(s.substring(start));
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }
}
