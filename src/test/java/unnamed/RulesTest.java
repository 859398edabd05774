// Rules the jobs rest on: config and language files, the save string, records, championship points, music tracks, multi-tap,
// Q20 maths and vectors, text replacement and layout.
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every test shares one canvas booted once; tests that change shared state put it back themselves
 * or in restore().
 */
public class RulesTest {
   /**
    * ONE is 1.0 in Q20; PI is pi * 2^20 truncated to 3294198.
    */
   static final long ONE = 1L << 20, PI = 3294198L;
   static DakarGameCanvas c;
   /**
    * JUnit makes a new instance per test, so this reads the selected track before each test for
    * restore() to put back.
    */
   int track = DakarGameCanvas.selectedTrack;

   /** Starts the MIDlet (the emulator's device serves images and RMS), waits for its assets, then ends its loop. */
   static DakarGameCanvas boot() throws Exception {
      // The canvas's device provides images and RMS for the classes under test.
      DakarGameCanvas game = Midp.start();
      Midp.waitFor("the menu assets", 30000, () -> game.assetsReady && game.loadFinished);
      // Ending the loop and clearing keys leaves the canvas idle, so tests can call its methods
      // from this thread alone.
      Midp.stop();
      GameScreen.clearKeys();
      return game;
   }

   @BeforeClass
   public static void start() throws Exception {
      c = boot();
   }

   @After
   public void restore() {
      DakarGameCanvas.selectedTrack = track;
      GameScreen.clearKeys();
   }

   @Test
   public void configFileReadsShippedAndStreamedKeys() throws Exception {
      ConfigFile level = new ConfigFile("/d_1.level");
      // Values from the shipped d_1 files.
      assertEquals(2, level.getInt("nSources"));
      assertEquals("/d_1_road", level.getString("source0.3D"));
      assertArrayEquals(new int[] { 4000, 0, 3000 }, level.getIntArray("tile(0,0).object1.translation"));
      assertEquals(0xE0C890, new ConfigFile("/d_1.cfg").getInt("bgcolor"));
      ConfigFile car = new ConfigFile("/car_red.cfg");
      assertEquals(2726298L, car.getLong("wb"));                    // 2.6 in Q20, rounded
      // A plain number read as a long comes back in Q20: 8 becomes 8 << 20.
      assertEquals(8L << 20, car.getLong("acc"));
      assertArrayEquals(new long[] { 20L << 20, 30L << 20, 40L << 20, 50L << 20, 60L << 20 }, car.getLongArray("td"));
      assertArrayEquals(new String[] { "red", "yellow", "blue" }, car.getStringArray("colortable"));
      // Covers a BOM, CRLF, a '#' line, padding, a key with brackets, a value holding '=',
      // negatives, a fraction, hex, a list, Cyrillic and a short.
      String text = "\uFEFFfirst=1\r\n# skipped=2\n  a.b(3,4) = x = y  \nneg=-16\nfrac=-0.25\nhex=0x1F\n"
            + "list = 1, -2 ,0x3\nname=Гонка\nsh=-7";
      ConfigFile f = new ConfigFile(new ByteArrayInputStream(text.getBytes("UTF-8")));
      assertEquals(1, f.getInt("first"));
      // The line splits at its first '=' and both sides are trimmed.
      assertEquals("x = y", f.getString("a.b(3,4)"));
      // -911 is what the number getters return for a missing key, so the '#' line was not stored
      // under that key.
      assertEquals(-911, f.getInt("# skipped"));
      assertEquals(-16L << 20, f.getLong("neg"));
      // -0.25 in Q20 is -262144.
      assertEquals(-(ONE / 4), f.getLong("frac"));
      assertEquals(31, f.getInt("hex"));
      // List items are trimmed and may be hex: "0x3" gives 3.
      assertArrayEquals(new int[] { 1, -2, 3 }, f.getIntArray("list"));
      assertArrayEquals(new short[] { 1, -2, 3 }, f.getShortArray("list"));
      assertEquals("Гонка", f.getString("name"));
      assertEquals(-7, f.getShort("sh"));
      // Missing keys give -911 from every number getter and null from string and array getters.
      assertEquals(-911, f.getInt("none"));
      assertEquals(-911L, f.getLong("none"));
      assertEquals(-911, f.getShort("none"));
      assertNull(f.getString("none"));
      assertNull(f.getStringArray("none"));
      assertNull(f.getIntArray("none"));
      assertNull(f.getLongArray("none"));
      // A file that does not exist reads as empty rather than throwing.
      assertNull(new ConfigFile("/no_such_file.cfg").getString("first"));
   }

   @Test
   public void languageFilesHaveStringsArraysAndAlts() {
      LanguageFile en = new LanguageFile("/en.ltp"), ru = new LanguageFile("/ru.ltp");
      assertEquals("English", en.getString(0));
      assertEquals("Quick race", en.getString(7));
      assertEquals("Русский", ru.getString(0));
      // Alt strings live beside the normal ones under the same index; 7 has a normal string but no
      // alt.
      assertEquals("Please turn your phone back to portrait mode.", en.getAltString(97));
      assertNotNull(ru.getAltString(97));
      assertNull(en.getString(1));
      assertNull(en.getAltString(7));
      assertNull(en.getStringArray(1000));
      LanguageFile list = new LanguageFile("/language.ltp");
      assertArrayEquals(new String[] { "English", "Русский" }, list.getStringArray(0));
      assertArrayEquals(new String[] { "en", "ru" }, list.getStringArray(1));
      // Ids 0..299 must be defined in both languages or in neither.
      for (int i = 0; i < 300; i++) {
         assertEquals("string " + i + " in both languages", en.getString(i) == null, ru.getString(i) == null);
      }
   }

   @Test
   public void saveRoundTripKeepsProgressRecordsAndSettings() throws Exception {
      // Keeps the live config and the stored save so the finally block can restore both.
      Field f = Midp.field(GameConfig.class, "instance");
      Object live = f.get(null);
      String before = GameStorage.load("DAKAR_DATA", null);
      try {
         GameStorage.delete("DAKAR_DATA");
         // Clearing the singleton makes the next getInstance read DAKAR_DATA again.
         f.set(null, null);
         GameConfig g = GameConfig.getInstance();                     // no save: the shipped defaults
         assertEquals("", g.playerName);
         g.playerName = "Ann Lee";
         // Five record slots per track; 0 marks an empty slot.
         g.bestTimes[2] = new int[] { 61000, 62500, 0, 0, 0 };
         g.stageUnlocked[1] = 1;
         g.languageCode = "ru";
         g.vibrationFlag = 1;
         g.championshipTime = 123456;
         g.championshipRank = 42;
         String save = g.serialize();
         GameStorage.save("DAKAR_DATA", save);
         f.set(null, null);
         GameConfig r = GameConfig.getInstance();
         // Equal save strings after reload show every serialized field came back.
         assertEquals("every field", save, r.serialize());
         assertEquals("Ann Lee", r.playerName);
         assertArrayEquals(new int[] { 61000, 62500, 0, 0, 0 }, r.bestTimes[2]);
         assertEquals(1, r.stageUnlocked[1]);
         assertEquals("ru", r.languageCode);
         assertEquals(1, r.vibrationFlag);
         assertEquals(123456, r.championshipTime);
         // An empty name must come back as "", not null or a placeholder.
         r.playerName = "";
         r.deserialize(r.serialize());
         assertEquals("an empty name", "", r.playerName);
         assertEquals(42, r.championshipRank);
         // Swaps the part before '~' for "0.0.1" and keeps the rest; getInstance then falls back
         // to defaults.
         GameStorage.save("DAKAR_DATA", "0.0.1" + save.substring(save.indexOf('~')));
         f.set(null, null);
         assertEquals("another version's save is dropped", "", GameConfig.getInstance().playerName);
      } finally {
         f.set(null, live);
         if (before == null) {
            GameStorage.delete("DAKAR_DATA");
         } else {
            GameStorage.save("DAKAR_DATA", before);
         }
      }
   }

   @Test
   public void bestTimesAreInsertedInOrder() {
      DakarGameCanvas.selectedTrack = 1;
      // clone is shallow: saved keeps the original row objects so arraycopy can put them back.
      int[][] times = c.gameData.bestTimes, saved = times.clone();
      // Track 1 starts empty; track 2 is filled with 9s to show inserts touch only the selected
      // track.
      times[1] = new int[5];
      times[2] = new int[] { 9, 9, 9, 9, 9 };
      // 0 is ignored; an equal 4000 goes after the existing one; with all five slots full, 6000
      // and a second 5000 drop out; 2000 pushes 5000 out.
      int[] inserts = { 0, 5000, 3000, 4000, 4000, 1000, 6000, 5000, 2000 };
      int[][] after = { {}, { 5000 }, { 3000, 5000 }, { 3000, 4000, 5000 }, { 3000, 4000, 4000, 5000 },
            { 1000, 3000, 4000, 4000, 5000 }, { 1000, 3000, 4000, 4000, 5000 }, { 1000, 3000, 4000, 4000, 5000 },
            { 1000, 2000, 3000, 4000, 4000 } };
      for (int i = 0; i < inserts.length; i++) {
         c.insertBestTime(inserts[i]);
         // copyOf pads with zeros, the empty-slot value.
         assertArrayEquals("after " + inserts[i], Arrays.copyOf(after[i], 5), times[1]);
      }
      assertEquals(-1, c.findBestTimeSlot(4000));                        // a tie with the last record makes none
      // Slots are 0-based: 1500 goes after 1000 at index 1.
      assertEquals(1, c.findBestTimeSlot(1500));
      assertArrayEquals("other tracks untouched", new int[] { 9, 9, 9, 9, 9 }, times[2]);
      System.arraycopy(saved, 0, times, 0, times.length);
   }

   @Test
   public void championshipPassConditionsAndPoints() {
      GameConfig g = c.gameData;
      // Copies of the limits and rank to restore at the end.
      int[] posLimit = g.passConditionPos.clone(), timeLimit = g.passConditionTime.clone();
      int rank = g.championshipRank;
      DakarGameCanvas.selectedTrack = 3;
      g.passConditionPos[3] = 2;
      g.passConditionTime[3] = 0;                                     // 0: no time limit
      // Position 2 meets a limit of 2 whatever the time; position 3 does not.
      assertTrue(c.meetsPassCondition(999999, 2));
      assertFalse(c.meetsPassCondition(1000, 3));
      g.passConditionTime[3] = 60;                                    // seconds
      // Times are in ms and the limit in seconds: 60000 ms passes a 60 s limit, 60001 fails.
      assertTrue(c.meetsPassCondition(60000, 1));
      assertFalse(c.meetsPassCondition(60001, 1));
      DakarGameCanvas.selectedTrack = 0;                              // early stages: fixed points
      int[] points = new int[6];
      for (int pos = 1; pos <= 5; pos++) {
         points[pos] = c.rankPointsFor(pos);
      }
      // Index 0 is unused; fifth place earns nothing.
      assertArrayEquals(new int[] { 0, 27, 18, 12, 5, 0 }, points);
      DakarGameCanvas.selectedTrack = g.championshipTrackNum - 1;     // late stages: random within bounds
      int[][] range = { {}, { 15, 28 }, { 9, 19 }, { 1, 13 }, { -10, 6 }, { 0, 0 } };
      // 300 draws give each position 60 chances to leave its range.
      for (int i = 0; i < 300; i++) {
         int pos = 1 + i % 5, p = c.rankPointsFor(pos);
         assertTrue(pos + ": " + p, p >= range[pos][0] && p <= range[pos][1]);
      }
      g.championshipRank = 169;                                             // rank 169 = none yet; points lower it
      c.rankPoints = 27;
      // 169 - 27 = 142.
      assertEquals(142, c.applyRankPoints(1));
      g.championshipRank = 20;
      // With rank 20, applyRankPoints(2) returns 2, the stage position, not a lowered rank.
      assertEquals("at the top the stage position is the rank", 2, c.applyRankPoints(2));
      g.championshipRank = 165;
      c.rankPoints = -10;
      // 165 - (-10) = 175 is capped at 169, and the capped value is stored in the config.
      assertEquals(169, c.applyRankPoints(4));
      assertEquals(169, g.championshipRank);
      // Puts the pass limits, rank and points back.
      g.passConditionPos = posLimit;
      g.passConditionTime = timeLimit;
      g.championshipRank = rank;
      c.rankPoints = 0;
   }

   @Test
   public void musicSwitchesToTheTrackAskedFor() throws Exception {
      // The private static field holding the current player, read to compare instances.
      Field player = Midp.field(MidiPlayer.class, "player");
      // Forces sound on for the test; the finally block releases the player and turns sound off
      // again.
      MidiPlayer.soundEnabled = true;
      try {
         MidiPlayer.play(0, true);                                     // the menu tune
         Object menu = player.get(null);
         assertNotNull(menu);
         MidiPlayer.play(0, true);
         // Asking for the tune already playing keeps the same player.
         assertSame("the same tune goes on", menu, player.get(null));
         MidiPlayer.play(1, true);                                     // a race tune
         assertNotSame("the race tune replaces the menu tune", menu, player.get(null));
      } finally {
         MidiPlayer.release();
         MidiPlayer.soundEnabled = false;
      }
   }

   @Test
   public void multiTapNameEntry() throws Exception {
      Graphics gr = Image.createImage(240, 320).getGraphics();
      String name = c.gameData.playerName;
      try {
         c.gameData.playerName = "";
         // Two quick presses of 2 cycle to B without committing it.
         type(gr, "22");
         assertEquals("not committed while the key may be pressed again", "", c.gameData.playerName);
         settle(gr);
         assertEquals("B", c.gameData.playerName);
         type(gr, "2");
         settle(gr);
         // After A is committed, '#' adds a space and four presses of 7 give S.
         type(gr, "#");
         type(gr, "7777");
         settle(gr);
         assertEquals("BA S", c.gameData.playerName);
         type(gr, "22222222");                                     // 8 presses on 7 letters wrap to the first
         settle(gr);
         assertEquals("BA SA", c.gameData.playerName);
         // '*' deletes the last letter at once, without waiting for the delay.
         type(gr, "*");
         assertEquals("BA S", c.gameData.playerName);
         c.gameData.playerName = "ABCDEFGH";                            // at most 8 letters
         // With 8 letters already, the ninth is dropped.
         type(gr, "3");
         settle(gr);
         assertEquals("ABCDEFGH", c.gameData.playerName);
         type(gr, "*");
         assertEquals("ABCDEFG", c.gameData.playerName);
      } finally {
         c.gameData.playerName = name;
      }
   }

   /** Each key pressed and released on its own frame of the name screen. */
   static void type(Graphics gr, String keys) {
      for (char k : keys.toCharArray()) {
         // The char doubles as the key code; drawNameInput handles input while drawing, and
         // clearing keys after release starts each press clean.
         c.keyPressed(k);
         c.drawNameInput(gr, 40, 120, 160, 20);
         c.keyReleased(k);
         GameScreen.clearKeys();
      }
   }

   /** Frames with no key past the commit delay (450 ms). */
   static void settle(Graphics gr) throws InterruptedException {
      // 470 ms passes the 450 ms delay, then two frames are drawn with no key.
      Thread.sleep(470);
      c.drawNameInput(gr, 40, 120, 160, 20);
      c.drawNameInput(gr, 40, 120, 160, 20);
   }

   @Test
   public void fixedPointMaths() {
      // Results must lie within 4 Q20 units (about 4e-6) of the exact value.
      assertNear(ONE / 2, MathUtil.sin(PI / 6));
      assertNear(ONE / 2, MathUtil.cos(PI / 3));
      assertNear(-ONE, MathUtil.sin(-PI / 2));
      // 200 pi + pi/2 reduces to pi/2.
      assertNear(ONE, MathUtil.sin(100 * 2 * PI + PI / 2));            // any angle
      assertNear(ONE, MathUtil.tan(PI / 4));                   // tangent
      assertEquals(0L, MathUtil.atan2(0, 0));
      // y comes first: atan2(5, -5) is in the second quadrant, 3 pi/4.
      assertNear(PI / 4, MathUtil.atan2(ONE, ONE));
      assertNear(3 * PI / 4, MathUtil.atan2(5, -5));
      assertNear(-PI / 2, MathUtil.atan2(-ONE, 0));
      assertNear(PI, MathUtil.atan2(0, -ONE));
      // Just below the negative x axis the result stays within 8 units above -pi.
      long nearPi = MathUtil.atan2(-1, -ONE);
      assertTrue("(-pi, pi]: " + nearPi, nearPi > -PI && nearPi < -PI + 8);
      // Seven angles from pi/8 to 7 pi/8.
      for (long a = PI / 8; a < PI * 15 / 16; a += PI / 8) {
         assertNear(a, MathUtil.acos(MathUtil.cos(a)));              // arc cosine
      }
      // Inputs outside [-1, 1] are clamped: 2 gives 0, -3 gives pi.
      assertEquals(0L, MathUtil.acos(2 * ONE));                       // clamped
      assertNear(PI, MathUtil.acos(-3 * ONE));
      assertEquals(2L << 20, MathUtil.sqrt(4L << 40));                 // Q40 in, Q20 out
      // Whole-number inputs give the floor of the root: sqrt(15) = 3, and negatives give 0.
      assertEquals(3L, MathUtil.sqrt(15));
      assertEquals(4L, MathUtil.sqrt(16));
      assertEquals(3037000499L, MathUtil.sqrt(Long.MAX_VALUE));
      assertEquals(0L, MathUtil.sqrt(-4));
      // multiply gives (a * b) >> 20: 3.0 * 2.5 = 7.5, which is 15 << 19.
      assertEquals(15L << 19, MathUtil.multiply(3L << 20, 5L << 19));  // 3 * 2.5
      assertEquals(-3L << 20, MathUtil.multiply(-3L << 19, 2L << 20));
      // -1 * 1 shifted right 20 gives -1, not 0.
      assertEquals(-1L, MathUtil.multiply(-1, 1));                     // floor, as >> 20
      // 2^20 times 2^10 in Q20 is 2^50, though the raw product 2^70 does not fit a long.
      assertEquals(1L << 50, MathUtil.multiply(1L << 40, 1L << 30));   // a*b overflows a long
      assertEquals(-(3L << 39), MathUtil.multiply(-(1L << 40), 3L << 19));
      // The bound is inclusive, and a bound of zero or less gives 0.
      assertEquals(0, MathUtil.randomInt(0));
      assertEquals(0, MathUtil.randomInt(-5));
      boolean[] seen = new boolean[4];
      // 400 draws in [0, 3] must hit all four values.
      for (int i = 0; i < 400; i++) {
         int r = MathUtil.randomInt(3);
         assertTrue("in [0, 3]: " + r, r >= 0 && r <= 3);
         seen[r] = true;
      }
      assertArrayEquals("the bound is reachable", new boolean[] { true, true, true, true }, seen);
      Vector2 v = new Vector2(3 * ONE, 2 * ONE);
      // rotate takes (cos, sin): (-1, 0) negates both parts exactly.
      v.rotate(-ONE, 0);                                                // a half turn
      assertEquals(-3 * ONE, v.x);
      assertEquals(-2 * ONE, v.y);
      // The normal (0, 5) need not be unit length.
      Vector2 bounce = new Vector2(ONE, -2 * ONE).reflect(new Vector2(0, 5 * ONE));
      assertNear(ONE, bounce.x);                                        // off a floor: y turns, x stays
      assertNear(2 * ONE, bounce.y);
   }

   @Test(timeout = 10000)
   public void textReplaceAndLetterWrap() {
      assertEquals("a-b-c", StringUtil.replaceAll("a b c", " ", "-"));
      assertEquals("the replacement is not searched again", "xxy xxy", StringUtil.replaceAll("xy xy", "x", "xx"));
      // An empty pattern leaves the text unchanged; the 10 s timeout ends the test if a call never
      // returns.
      assertEquals("abc", StringUtil.replaceAll("abc", "", "-"));
      TextRenderer r = new TextRenderer(0, javax.microedition.lcdui.Font.getDefaultFont());
      r.letterWrap = true;                                                // breaks anywhere, not only at spaces
      String text = "abcdefghijklmnopqrstuvwxyz";
      // The wrap width is four 'm' widths, so the 26 letters need several lines.
      short[][] lines = r.buildLayout(text, 4 * r.font.charWidth('m'), 100);
      assertTrue("wrapped: " + lines[0][2], lines[0][2] > 2);
      StringBuffer laid = new StringBuffer();
      // Row 0 is a header; later rows hold characters from index 2, joined here to rebuild the
      // text.
      for (int i = 1; i < lines.length; i++) {
         for (int j = 2; j < lines[i].length; j++) {
            laid.append((char) lines[i][j]);
         }
      }
      assertEquals("no letter lost at a break", text, laid.toString());
   }

   @Test
   public void transformsPreMultiply() {
      assertVec(new Matrix(), 3 * ONE / 2, -2 * ONE, 3 * ONE, 3 * ONE / 2, -2 * ONE, 3 * ONE);
      Matrix t = new Matrix();
      // Turning about z by pi/2 maps the x axis onto y.
      t.rotateZ(PI / 2);
      assertVec(t, ONE, 0, 0, 0, ONE, 0);                              // right-handed about z
      // The result is Rx after Rz, so x goes to y and then y goes to z.
      t.rotateX(PI / 2);                                                // this = Rx x Rz: z first, then x
      assertVec(t, ONE, 0, 0, 0, 0, ONE);
      Matrix move = new Matrix();
      move.set(new long[] { ONE, 0, 0, 5 * ONE, 0, ONE, 0, 0, 0, 0, ONE, 0 });
      t.reset();
      t.rotateZ(PI / 2);
      // Rotates x onto y, then moves 5 along x: (5, 1, 0).
      t.append(move);                                                   // this = move x Rz
      assertVec(t, ONE, 0, 0, 5 * ONE, ONE, 0);
      // Rows (0,-1,0,10), (1,0,0,20), (0,0,1,30): (1, 2, 3) gives (-2 + 10, 1 + 20, 3 + 30).
      t.set(new long[] { 0, -ONE, 0, 10 * ONE, ONE, 0, 0, 20 * ONE, 0, 0, ONE, 30 * ONE });   // row-major, + t
      assertVec(t, ONE, 2 * ONE, 3 * ONE, 8 * ONE, 21 * ONE, 33 * ONE);
      t.reset();
      t.rotateY(PI / 6 + PI / 2);                                       // a -z facing mesh turns to heading pi/6
      // 908093 is cos(pi/6) in Q20, about 0.866.
      assertVec(t, 0, 0, -ONE, 908093, 0, ONE / 2);
      t.reset();
      // An axis of (0, 0, 3) behaves like rotateZ.
      t.rotateAxis(PI / 2, 0, 0, 3 * ONE);                              // the axis is normalised
      assertVec(t, ONE, 0, 0, 0, ONE, 0);
      t.reset();
      t.mirror();
      // mirror negates x only.
      assertVec(t, ONE, 2 * ONE, 3 * ONE, -ONE, 2 * ONE, 3 * ONE);
   }

   /**
    * Each component may be off by up to 16 Q20 units.
    */
   static void assertVec(Matrix t, long x, long y, long z, long ex, long ey, long ez) {
      Vec3 v = new Vec3(x, y, z);
      t.transform(v);
      String s = "(" + v.x + ", " + v.y + ", " + v.z + ")";
      assertTrue(s, Math.abs(v.x - ex) <= 16 && Math.abs(v.y - ey) <= 16 && Math.abs(v.z - ez) <= 16);
   }

   static void assertNear(long expected, long actual) {
      // Allows 4 Q20 units of error either way.
      assertTrue(actual + " ~ " + expected, Math.abs(actual - expected) <= 4);
   }
}
