// Test harness: runs unnamed.DakarMIDlet in-process under MicroEmulator's Headless and plays keys on its canvas.
package unnamed;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

final class Midp {
   // key codes as the phone sends them
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, STAR = 42;
   static final File JAD = new File("src/main/jad/dakar.jad");   // the shipped JAD (target/dakar.jad is written only at package)
   static final List<String> messages = new Vector<String>();    // emulator messages: platformRequest URLs, errors
   static final List<String> errors = new Vector<String>();      // exceptions printed by the emulator, with the game frame
   private static Common emulator;
   private static DakarGameCanvas launched;                      // the canvas of the latest launch

   /** Starts the MIDlet like a fresh launch: the first call boots Headless, later calls relaunch it on the same RMS. */
   static DakarGameCanvas start() throws Exception {
      if (emulator == null) {
         // Installed before Headless boots, so every exception it prints reaches ErrorLog.
         System.setErr(new PrintStream(new ErrorLog(System.err), true));
         Message.addListener((level, title, text, e) -> messages.add(title + ": " + text + (e == null ? "" : " " + e)));
         // RMS in memory lasts as long as the JVM, so a relaunch sees earlier saves until wipe()
         // runs.
         Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320",
               "unnamed.DakarMIDlet", "--propertiesjad", JAD.getAbsolutePath() });
         emulator = (Common) field(Common.class, "instance").get(null);
      } else {
         stop();
         field(GameConfig.class, "instance").set(null, null); // a new process would read DAKAR_DATA again
         // Cleared so that canvas() cannot return the previous launch's canvas while the new one
         // starts.
         GameScreen.midlet = null;
         emulator.initMIDlet(true);
      }
      waitFor("the canvas on the display", 5000, () -> canvas() != null);
      return launched = canvas();
   }

   /** Makes the next start() a first run: ends a MIDlet another test class may have launched and deletes every record store. */
   static void wipe() throws Exception {
      if (emulator != null) {
         stop();
         String[] stores = RecordStore.listRecordStores();
         for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
         }
      }
   }

   /** Ends the canvas loop (GameScreen.stop) and waits until its thread has finished and notified the emulator. */
   static void stop() throws Exception {
      if (launched != null && running()) {
         launched.stop();
      }
      // idle() requires the frame counter to stay unchanged over 150 ms, so no frame is still
      // being drawn.
      waitFor("the game loop to end", 3000, () -> !running() && idle());
   }

   static boolean running() {
      try {
         return field(GameScreen.class, "running").getBoolean(null);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   private static boolean idle() {
      int f = GameScreen.frameCount;
      sleep(150);
      return f == GameScreen.frameCount;
   }

   /** The game canvas on the display, or null when the MIDlet is not running (never started, or destroyed). */
   static DakarGameCanvas canvas() {
      try {
         Object d = Display.getDisplay(GameScreen.midlet).getCurrent();
         return d instanceof DakarGameCanvas ? (DakarGameCanvas) d : null;
      } catch (RuntimeException destroyed) {
         return null;
      }
   }

   /** Presses a key once the screen has settled, holds it at least holdMs and until the game read it, then releases it. */
   static void press(int code, int holdMs) {
      DakarGameCanvas c = canvas();
      // Six frames let the screen change from the previous key finish first.
      frames(6);
      c.keyPressed(code);
      long end = System.currentTimeMillis() + holdMs;
      int f = GameScreen.frameCount;
      // After holdMs, the key stays down only while key states are still set, and at most until
      // three frames have run since the press.
      while (System.currentTimeMillis() < end || (c.getKeyStates() != 0 && GameScreen.frameCount < f + 3)) {
         sleep(5);
      }
      c.keyReleased(code);
      // Two frames so the release is seen before the next key.
      frames(2);
   }

   static void tap(int... codes) {
      for (int code : codes) {
         press(code, 0);
      }
   }

   /** Taps a key and waits for the menu screen it leads to. */
   static DakarGameCanvas go(int code, int screen) {
      tap(code);
      return screen(screen);
   }

   static DakarGameCanvas screen(int screen) {
      return screen(screen, 5000);
   }

   static DakarGameCanvas screen(int screen, long ms) {
      waitFor("screenState " + screen, ms, () -> canvas() != null && canvas().mainState == 1 && canvas().screenState == screen);
      return canvas();
   }

   static void frames(int n) {
      int end = GameScreen.frameCount + n;
      // The wait also ends when the canvas is gone, so waiting for frames across an exit does not
      // time out.
      waitFor(n + " frames", 5000, () -> GameScreen.frameCount >= end || canvas() == null);
   }

   static void waitFor(String what, long ms, BooleanSupplier ok) {
      long end = System.currentTimeMillis() + ms;
      while (!ok.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + "; " + state());
         }
         sleep(10);
      }
   }

   static String state() {
      DakarGameCanvas c = canvas();
      if (c == null) {
         return "no game canvas on the display; messages " + messages + "; errors " + errors;
      }
      return "mainState " + c.mainState + ", screenState " + c.screenState + ", startCountdown " + c.startCountdown
            + ", race phase " + (c.raceRunner == null ? "-" : "" + c.raceRunner.phase) + ", messages " + messages + ", errors " + errors;
   }

   /** Passes stderr through and keeps each distinct exception (paint errors the EventDispatcher prints) with its first game frame. */
   private static final class ErrorLog extends OutputStream {
      private final PrintStream out;
      private final StringBuilder line = new StringBuilder();
      private String exception;

      ErrorLog(PrintStream out) {
         this.out = out;
      }

      public void write(int b) {
         out.write(b);
         if (b != '\n') {
            // Bytes are gathered until a newline ends the line.
            line.append((char) b);
            return;
         }
         String s = line.toString().trim();
         line.setLength(0);
         // A line naming an exception starts a new candidate entry.
         if (s.matches("[\\w.$]+(Exception|Error)(: .*)?")) {
            exception = s;
         } else if (s.matches("at (javax.sound|javax.microedition.media|com.sun.media).*")) {
            exception = null;                          // no sound device here: MIDI errors are expected
         } else if (exception != null && s.startsWith("at unnamed.")) {
            String e = exception + " " + s;
            if (!errors.contains(e) && errors.size() < 10) {
               errors.add(e);
            }
            exception = null;
         }
      }
   }

   static Field field(Class<?> type, String name) throws Exception {
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }
}
