// UTF-8 "key=value" configuration file; numbers missing -> -911, strings/arrays missing -> null, longs in Q20.
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Values are kept as trimmed strings under trimmed keys and parsed on every get. Absence is
 * signalled by MISSING or null, so a value written as -911 cannot be told apart from a missing
 * key.
 */
public final class ConfigFile {
   static final int MISSING = -911;
   private final Hashtable entries = new Hashtable();

   public ConfigFile(String path) {
      // A missing resource gives an empty file, because the stream constructor returns at once on
      // null.
      this(GameStorage.openResource(path));
   }

   public ConfigFile(InputStream in) {
      if(in == null) {
         return;
      }
      StringBuffer line = new StringBuffer();
      try {
         InputStreamReader reader = new InputStreamReader(in, "UTF-8");
         char[] buffer = new char[1024];
         int n;
         while((n = reader.read(buffer, 0, buffer.length)) >= 0) {
            for(int i = 0; i < n; ++i) {
               char c = buffer[i];
               // '\n' and '\r' both end a line, so CRLF yields an extra empty line that addLine
               // ignores. A byte order mark is dropped wherever it appears.
               if(c == '\n' || c == '\r') {
                  addLine(line.toString());
                  line.setLength(0);
               } else if(c != '\uFEFF') {
                  line.append(c);
               }
            }
         }
      } catch (Exception e) {
      } finally {
         try {
            in.close();
         } catch (Exception e) {
         }
      }
      addLine(line.toString());
   }

   private void addLine(String line) {
      int eq;
      // Blank lines, '#' comments, lines without '=' and lines starting with '=' are skipped. The
      // first '=' splits key from value, and a repeated key keeps its last value.
      if((line = line.trim()).length() == 0 || line.charAt(0) == '#' || (eq = line.indexOf('=')) <= 0) {
         return;
      }
      entries.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
   }

   public final String getString(String key) {
      String value = (String)entries.get(key);
      // A value in double quotes is unquoted only when it splits into exactly one quoted part;
      // otherwise the raw text, quotes included, is returned.
      if(value != null && value.length() > 1 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
         String[] quoted = StringUtil.splitQuoted(value);
         if(quoted.length == 1) {
            return quoted[0];
         }
      }
      return value;
   }

   public final int getInt(String key) {
      String value = (String)entries.get(key);
      return value == null ? MISSING : parseInt(value);
   }

   public final short getShort(String key) {
      // Truncates to 16 bits; MISSING stays -911.
      return (short)getInt(key);
   }

   public final long getLong(String key) {
      String value = (String)entries.get(key);
      return value == null ? MISSING : parseLong(value);
   }

   public final String[] getStringArray(String key) {
      String value = (String)entries.get(key);
      if(value == null) {
         return null;
      }
      // A leading quote selects quoted splitting, otherwise commas separate the parts; an empty
      // value gives an empty array.
      String[] parts = value.length() > 0 && value.charAt(0) == '"' ? StringUtil.splitQuoted(value) : StringUtil.split(value, ',');
      return parts == null || value.length() == 0 ? new String[0] : parts;
   }

   public final int[] getIntArray(String key) {
      String[] parts = getStringArray(key);
      if(parts == null) {
         return null;
      }
      int[] result = new int[parts.length];
      for(int i = 0; i < parts.length; ++i) {
         result[i] = parseInt(parts[i]);
      }
      return result;
   }

   public final short[] getShortArray(String key) {
      int[] values = getIntArray(key);
      if(values == null) {
         return null;
      }
      short[] result = new short[values.length];
      for(int i = 0; i < values.length; ++i) {
         result[i] = (short)values[i];
      }
      return result;
   }

   public final long[] getLongArray(String key) {
      String[] parts = getStringArray(key);
      if(parts == null) {
         return null;
      }
      long[] result = new long[parts.length];
      for(int i = 0; i < parts.length; ++i) {
         result[i] = parseLong(parts[i]);
      }
      return result;
   }

   // decimal or 0x hex, optionally negative; -911 if malformed
   private static int parseInt(String text) {
      text = text.trim();
      if(text.startsWith("-")) {
         // Passing -MISSING as the fallback makes a malformed negative come back as MISSING after
         // the negation; for example, "-x" gives -(911).
         return -StringUtil.parseIntOr(text.substring(1).trim(), -MISSING);
      }
      return StringUtil.parseIntOr(text, MISSING);
   }

   // decimal with optional fraction -> Q20, rounded to nearest; -911 if malformed
   private static long parseLong(String text) {
      text = text.trim();
      boolean negative = text.startsWith("-");
      if(negative || text.startsWith("+")) {
         text = text.substring(1);
      }
      int dot = text.indexOf('.');
      String whole = dot < 0 ? text : text.substring(0, dot);
      String fraction = dot < 0 ? "" : text.substring(dot + 1);
      // An empty number (such as "." or "-"), any non-digit, or more than 12 integer digits gives
      // MISSING.
      if(whole.length() + fraction.length() == 0 || !digits(whole) || !digits(fraction) || whole.length() > 12) {
         return MISSING;
      }
      if(fraction.length() > 12) {
         fraction = fraction.substring(0, 12);
      }
      // For "1.5": 1 << 20 = 1048576 plus ((5 << 20) + 5) / 10 = 524288 gives 1572864. Fraction
      // digits beyond 12 are cut before scaling.
      long result = whole.length() == 0 ? 0L : Long.parseLong(whole) << 20;
      if(fraction.length() > 0) {
         long scale = 1L;
         for(int i = 0; i < fraction.length(); ++i) {
            scale *= 10L;
         }
         result += ((Long.parseLong(fraction) << 20) + scale / 2L) / scale;
      }
      return negative ? -result : result;
   }

   private static boolean digits(String text) {
      for(int i = 0; i < text.length(); ++i) {
         if(text.charAt(i) < '0' || text.charAt(i) > '9') {
            return false;
         }
      }
      return true;
   }
}
