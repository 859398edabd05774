// The race world on the shipped track d_1: laps, finish and results table; a crowded tile and many collisions; the time-trial
// ghost and its codec.
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every test shares the one canvas booted by RulesTest.boot and an off-screen 240x320 Graphics;
 * each test builds its own RaceWorld and renders it from the test thread, and end() clears the
 * static ghost and the canvas's race references so nothing carries into the next test.
 */
public class RaceTest {
   /**
    * A key-state mask handed to RaceWorld.render as the held keys, not a key code like Midp.UP
    * (-1) that goes to keyPressed.
    */
   static final int UP = 0x1000;
   static DakarGameCanvas c;
   static Graphics g;
   /**
    * The session built by the latest race() call; lapsFinishAndResultsTable reads its results
    * table after the finish.
    */
   RaceSession menu;

   @BeforeClass
   public static void start() throws Exception {
      // boot ends the game loop once assets are loaded, so only these tests drive the race world.
      c = RulesTest.boot();
      g = Image.createImage(240, 320).getGraphics();
   }

   @After
   public void end() {
      // The ghost is static, so without clearing it a later race could replay a run left by an
      // earlier test.
      RaceWorld.ghost = null;
      c.raceSession = null;
      c.raceRunner = null;
   }

   /** A race on d_1 built as DakarGameCanvas.prepareRace does; params: laps, 0, then id, level, rand per opponent. */
   RaceWorld race(int mode, int... params) {
      return race(new ConfigFile("/d_1.level"), mode, params);
   }

   RaceWorld race(ConfigFile level, int mode, int... params) {
      // One car for the player plus one per opponent triple: race(0, 1, 0, 1, 10, 2, 2, 3, 2, 3,
      // 4, 2) has 11 params, (11 - 2) / 3 + 1 = 4 cars.
      String[] cars = new String[(params.length - 2) / 3 + 1];
      Arrays.fill(cars, "/car_red.cfg");
      menu = new RaceSession(level, new ConfigFile("/d_1.cfg"), cars, params);
      menu.mode = mode;
      RaceWorld r = new RaceWorld(menu);
      // Loads the world in 21 steps, 0, 5, ... 100.
      for (int p = 0; p <= 100; p += 5) {
         r.setProgress(p);
      }
      return r;
   }

   /**
    * One game frame with the given keys held; the sleep makes each frame span at least 3 ms of
    * wall time.
    */
   static void frame(RaceWorld r, int keys) {
      r.render(g, keys);
      Midp.sleep(3);
   }

   @Test
   public void lapsFinishAndResultsTable() {
      // One lap; opponents with ids 1, 2 and 3, each followed by its level and rand value.
      RaceWorld r = race(0, 1, 0, 1, 10, 2, 2, 3, 2, 3, 4, 2);
      int n = r.cars.length;
      int[] lap = new int[n];
      for (int i = 0; i < n; i++) {
         lap[i] = r.cars[i].lap;
      }
      assertArrayEquals("every car starts behind the line", new int[] { -1, -1, -1, -1 }, lap);
      int first = -1;
      long end = System.currentTimeMillis() + 30000;
      // Runs frames until some car has finished, failing after 30 s of wall time.
      while (first < 0) {
         assertTrue("no AI car finished its lap in 30 s", System.currentTimeMillis() < end);
         frame(r, UP);
         for (int i = 0; i < n; i++) {
            Car car = r.cars[i];
            assertTrue("laps count one by one: " + lap[i] + " -> " + car.lap, Math.abs(car.lap - lap[i]) <= 1);
            lap[i] = car.lap;
            if (car.finished) {
               // With a one-lap race a car can finish only once its lap count reaches 1.
               assertEquals("finished on its last lap", 1, car.lap);
               first = i;
            }
         }
      }
      // Car index 0 is the player, so an AI car finished first.
      assertNotEquals(0, first);
      assertFalse(r.playerCar.finished);
      assertEquals("the race goes on until the player finishes", 0, r.phase);
      // Finishing by hand ends the player's race at the current time, which is read on the next
      // line.
      r.playerCar.forceFinish = true;                                  // the debug finish (canvas key '*')
      r.finishLap();
      assertTrue(r.playerCar.finished);
      int time = r.playerTime;
      end = System.currentTimeMillis() + 5000;
      while (r.phase != 5) {
         assertTrue("the finish banner (phase 5)", System.currentTimeMillis() < end);
         frame(r, 0);
      }
      // Leaving the finish banner moves to phase 2 and fills the session's results table.
      r.stopAfterFinish();
      assertEquals(2, r.phase);
      // Each row is { car id, time }; the player's id is 0.
      int[][] rows = menu.results;
      assertEquals(n, rows.length);
      assertEquals(n, r.resultCount);
      int[] ids = new int[n];
      int player = -1;
      for (int i = 0; i < n; i++) {
         ids[i] = rows[i][0];
         assertTrue("sorted by time: " + Arrays.deepToString(rows), i == 0 || rows[i - 1][1] <= rows[i][1]);
         if (rows[i][0] == 0) {
            player = i;
         }
      }
      // After sorting, ids 0..3 show each car appears exactly once.
      Arrays.sort(ids);
      assertArrayEquals(new int[] { 0, 1, 2, 3 }, ids);
      // first is a car index compared with an id, which holds because here car i has id i.
      assertEquals("the first finisher leads", first, rows[0][0]);
      assertEquals(time, rows[player][1]);
      c.raceSession = menu;                                            // the canvas reads the player's place from it
      c.raceRunner = r;
      c.readPlayerResult();
      // position is 1-based: row index 0 is first place.
      assertEquals(player + 1, c.position);
      assertEquals(time, c.elapsedTime);
      r.dispose();
   }

   @Test
   public void crowdedTileAndManyCollisionsAreAllHandled() throws Exception {
      // Starts from the shipped level text and appends keys from object2 up, leaving the file's
      // object1 in place.
      StringBuffer level = new StringBuffer(new String(GameStorage.readBytes("/d_1.level"), "UTF-8"));
      for (int j = 2; j < 140; j++) {
         level.append("\ntile(0,0).object" + j + ".tile=source0");           // 140 objects in the one tile
      }
      // Player only; the two frames pass as long as loading and rendering the crowded tile do not
      // throw.
      RaceWorld r = race(new ConfigFile(new ByteArrayInputStream(level.toString().getBytes("UTF-8"))), 0, 1, 0);
      frame(r, UP);
      frame(r, UP);
      r.dispose();
      long one = 1L << 20;
      ContactManager contacts = new ContactManager();
      SweptBounds[] body = new SweptBounds[64];
      for (int i = 0; i < body.length; i++) {                          // 32 pairs, each a car running into a standing one
         // Pairs share a row (i / 2), and rows are 100 m apart, so each pair can only hit itself:
         // i = 6 and 7 sit at y = 300 m.
         long y = i / 2 * 100 * one;
         body[i] = new SweptBounds(2 * one, 2 * one, 2 * one);
         body[i].setPosition(new Vector2(i % 2 * 5 * one, y), 0);
         // Even bodies sweep from x = 0 to 4 m; odd bodies stay at 5 m, inside the reach of a 2 m
         // box ending at 4 m.
         body[i].setPosition(new Vector2((4 + i % 2) * one, y), 0);
         contacts.add(body[i]);
      }
      contacts.computeCollisions();
      for (int i = 0; i < body.length; i++) {
         // Both the moving body and the standing one must get a contact.
         assertNotNull("a contact for body " + i, contacts.findEventFor(body[i]));
      }
   }

   @Test
   public void timeTrialSavesAndReplaysTheGhost() throws Exception {
      // Keeps the stored time-trial record so the finally block can put it back.
      String before = GameStorage.load("DAKAR_DATA0", null);
      GameStorage.delete("DAKAR_DATA0");
      try {
         // Mode 1 with one lap and the player only; with the record deleted there is nothing to
         // replay.
         RaceWorld a = race(1, 1, 0);
         assertNull("no saved run yet", RaceWorld.ghost);
         List<long[]> path = new ArrayList<long[]>();
         // Records race time and position every frame for the first 5000 ms.
         while (a.playerTime < 5000) {
            frame(a, UP);
            Vec3 p = a.playerCar.pos;
            path.add(new long[] { a.playerTime, p.x, p.y, p.z });
         }
         a.playerCar.lap = 1;                                          // its one lap is done (a real lap takes ~30 s)
         frame(a, UP);
         assertTrue(a.playerCar.finished);
         String saved = GameStorage.load("DAKAR_DATA0", null);
         assertNotNull("the run is saved", saved);
         // The record starts with the finishing time followed by ':'.
         assertTrue(saved, saved.startsWith(a.playerTime + ":"));
         a.dispose();
         RaceWorld b = race(1, 1, 0);
         assertNotNull("the next run replays it", RaceWorld.ghost);
         Car ghost = null;
         // The ghost is the one non-null Car field other than the player's car; if several match,
         // the last one wins.
         for (Field f : RaceWorld.class.getDeclaredFields()) {
            f.setAccessible(true);
            if (f.getType() == Car.class && f.get(b) != b.playerCar && f.get(b) != null) {
               ghost = (Car) f.get(b);
            }
         }
         assertNotNull("a ghost car", ghost);
         // Stops 600 ms before the recording ends.
         long worst = 0, last = path.get(path.size() - 1)[0] - 600;
         int k = 0, worstAt = 0;
         while (b.playerTime < last) {
            frame(b, 0);
            // k moves to the latest recorded sample at or before the replay's time.
            while (k + 1 < path.size() && path.get(k + 1)[0] <= b.playerTime) {
               k++;
            }
            long[] q = path.get(k);
            // Distance in x and z summed; height is ignored.
            long off = Math.abs(ghost.pos.x - q[1]) + Math.abs(ghost.pos.z - q[3]);
            if (off > worst) {
               worst = off;
               worstAt = b.playerTime;
            }
         }
         long moved = Math.abs(path.get(k)[1] - path.get(0)[1]) + Math.abs(path.get(k)[3] - path.get(0)[3]);
         // Over 20 m of travel shows the ghost actually moved along a path, so the 6 m bound below
         // is meaningful.
         assertTrue("the ghost drives: " + (moved >> 20) + " m", moved > 20L << 20);
         assertTrue("the ghost follows the run; " + (worst >> 20) + " m off at " + worstAt + " ms", worst < 6L << 20);
         b.dispose();
      } finally {
         if (before == null) {
            GameStorage.delete("DAKAR_DATA0");
         } else {
            GameStorage.save("DAKAR_DATA0", before);
         }
      }
   }

   @Test
   public void ghostStaysPutWhileTheCarStandsStill() {
      // Mode 0, player only; the race just supplies a Car to record.
      RaceWorld r = race(0, 1, 0);
      Car car = r.playerCar;                                           // DeltaCodec reads pos and heading only
      // 1/50 s in Q20: 1048576 / 50 = 20971.
      long dt = (1L << 20) / 50;
      int steps = 610;                                                 // 12.2 s: countdown, drive, stand 3 s, drive
      long[] x = new long[steps];
      DeltaCodec rec = new DeltaCodec();
      long at = 100L << 20;
      car.heading = 0;
      for (int i = 0; i < steps; i++) {
         // Stands for frames 0..209 (4.2 s), drives 210..359 (3 s), stands 360..509 (3 s), then
         // drives 510..609.
         boolean moving = i >= 210 && i < 360 || i >= 510;
         // 30 * dt advances 0.6 m per 20 ms frame.
         at += moving ? 30 * dt : 0;                                   // 30 m/s
         x[i] = at;
         car.pos.setComponents(at, 0, 3000L << 20);                   // beyond 2047 m: Q20 needs a long
         rec.recordFrame(dt, car);
      }
      // Replays the recording from its bytes, starting from the same point as the recording.
      DeltaCodec play = new DeltaCodec(rec.toByteArray());
      car.pos.setComponents(100L << 20, 0, 3000L << 20);
      long prev = 0;
      for (int i = 0; i < steps; i++) {
         play.interpolate(dt, car);
         long px = car.pos.x;
         String at_ = "at " + (i + 1) * 20 + " ms the ghost is at " + (px >> 20) + " m, the car at " + (x[i] >> 20) + " m";
         // x must never decrease, must stay within 13 m of the recording, and z must stay at 3000
         // m.
         assertTrue("it never goes back: " + at_, px >= prev);
         assertTrue("it stays near the recording: " + at_, Math.abs(px - x[i]) < 13L << 20);
         assertEquals("at " + (i + 1) * 20 + " ms", 3000L, car.pos.z >> 20);
         prev = px;
      }
      r.dispose();
   }
}
