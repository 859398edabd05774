// The player's jobs, played in order on one headless MIDlet through its keys.
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Midp.*;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.IntStream;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.junit.runners.MethodSorters;

/**
 * The jobs run by name and build on each other. j02 switches to Russian, j07 wipes the records,
 * j08 leaves championship progress, and j12 relaunches to check all of it. Renaming a job moves it
 * in that chain.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
   // main menu items
   static final int QUICK = 0, TRIAL = 1, CHAMP = 2, OPTIONS = 3, ABOUT = 4, HELP = 5, MORE = 6;
   /**
    * This is static because one MIDlet and its state carry from job to job. start() replaces it on
    * every relaunch.
    */
   static DakarGameCanvas c;
   static boolean failed;
   static String broken;
   static boolean bannerPassed;                        // what the last finish banner said: "Stage passed!" or not
   @Rule
   public TestName name = new TestName();
   @Rule
   public TestWatcher watcher = new TestWatcher() {
      protected void failed(Throwable e, Description d) {
         failed = true;
      }
   };

   @BeforeClass
   public static void boot() throws Exception {
      wipe();                                          // a first run, whatever ran in this JVM before
      c = start();
   }

   /** Every job after start-up begins on the main menu; after a failure the MIDlet is launched again. */
   @Before
   public void onMainMenu() throws Exception {
      if (name.getMethodName().matches("j01_.*|j12_.*")) {
         return;                                       // these two launch the MIDlet themselves
      }
      // Once a relaunch has failed, every later job stops here with that first message rather than
      // timing out on its own.
      assertNull("the game could not be brought back to the main menu", broken);
      errors.clear();
      messages.clear();
      // mainState 1 with screenState 5 is the main menu. Anything else means the last job did not
      // end there.
      if (failed || canvas() == null || c.mainState != 1 || c.screenState != 5) {
         failed = false;
         try {
            c = start();
            toMainMenu();
         } catch (Throwable e) {
            broken = e.getMessage();
            throw e;
         }
      }
   }

   /** Plays start-up (language, sound prompt, logos, splash) to the main menu with its assets loaded. */
   static void toMainMenu() {
      waitFor("the main menu", 40000, () -> {
         // The value is -1 outside the menus, so nothing is tapped while the boot spinner runs.
         int s = c.mainState == 1 ? c.screenState : -1;
         if (s == 0 || s == 1 || s == 2) {
            // Screen 1 is the sound prompt, where the right softkey turns sound off as in j01.
            // Screens 0 and 2 take the left softkey.
            tap(s == 1 ? RSK : LSK);
         }
         // Reaching screen 5 is not enough, because items can only be chosen once the menu assets
         // have loaded.
         return s == 5 && c.assetsReady && c.loadFinished;
      });
   }

   @Test
   public void j01_startUpReachesMainMenu() {
      waitFor("the boot spinner to finish", 10000, () -> c.mainState == 1);
      screen(0);                                       // first run: language list
      assertArrayEquals(new String[] { "en", "ru" }, LocalizedText.languageCodes);
      go(LSK, 1);                                      // English -> loading spinner (37) -> sound prompt
      assertEquals("English", LocalizedText.languageNames[0]);
      go(RSK, 3);                                      // sound off -> publisher logo
      assertFalse(MidiPlayer.soundEnabled);
      // The 8 s wait leaves a margin over each 5 s logo.
      screen(4, 8000);                                 // 5 s each
      screen(2, 8000);                                 // developer logo, then the splash
      go(FIRE, 5);
      waitFor("the menu assets", 15000, () -> c.assetsReady && c.loadFinished);
      assertEquals(7, LocalizedText.mainMenu.length);  // the shipped JAD turns More Games on
   }

   @Test
   public void j02_languageIsChosenOnFirstRunAndChangedInOptions() throws Exception {
      assertEquals("en", saved().languageCode);               // the first-run choice was saved
      // Captured in English so the text and the font can be compared after the switch.
      String english = LocalizedText.optionsMenu[2];
      BitmapTextRenderer englishFont = c.textRenderer;
      item(OPTIONS, 6);
      // Two Downs reach the language item, index 2 of the options menu.
      tap(DOWN, DOWN);
      go(LSK, 22);
      assertEquals(0, c.selectedIndex);                // the current language is preselected
      // Down from English picks Russian, the second entry in languageCodes.
      tap(DOWN);
      go(LSK, 6);                                      // spinner (37), back to Options
      assertEquals("ru", c.gameData.languageCode);
      assertEquals("ru", saved().languageCode);
      assertNotEquals(english, LocalizedText.optionsMenu[2]);
      assertTrue("Russian text: " + LocalizedText.optionsMenu[2], LocalizedText.optionsMenu[2].matches(".*[\u0400-\u04ff].*"));
      assertNotSame("the Russian font replaces the Latin one", englishFont, c.textRenderer);
      assertTrue(c.textRenderer.measure(LocalizedText.optionsMenu[2]) > 0);
      go(RSK, 5);
   }

   @Test
   public void j03_helpTopicsScroll() {
      item(HELP, 18);
      tap(RIGHT);                                      // next topic
      assertEquals(1, c.selectedIndex);
      // The loop is bounded by the topic count. It stops on the first topic whose flags carry bit
      // 2, which the assertion below reads as able to scroll down.
      for (int i = 0; i < LocalizedText.helpTopics.length && (BitmapTextRenderer.getScrollFlags(c.textEntryIndex) & 2) == 0; i++) {
         tap(RIGHT);                                   // find a topic longer than the screen
      }
      // This must be exactly 2: bit 1 is expected only after scrolling, as the check after Down
      // shows.
      assertEquals("a help text that can scroll down", 2, BitmapTextRenderer.getScrollFlags(c.textEntryIndex));
      tap(DOWN);
      assertTrue("scrolled down", BitmapTextRenderer.getEntry(c.textEntryIndex)[12] > 0);
      assertEquals(1, BitmapTextRenderer.getScrollFlags(c.textEntryIndex) & 1);
      go(RSK, 5);
   }

   @Test
   public void j04_aboutShowsTheJadVersion() throws Exception {
      String version = null;
      for (String line : Files.readAllLines(JAD.toPath())) {
         if (line.startsWith("MIDlet-Version:")) {
            // 15 is the length of "MIDlet-Version:". A later matching line overrides an earlier
            // one.
            version = line.substring(15).trim();
         }
      }
      item(ABOUT, 19);
      frames(3);
      assertEquals(version, c.versionText);
      assertNotNull(LocalizedText.versionLabel);
      assertNotNull("the About text is laid out (Russian: system-font TextRenderer)", TextRenderer.getEntry(c.textEntryIndex));
      go(RSK, 5);
   }

   @Test
   public void j05_quickRaceToResultAndMenu() throws Exception {
      item(QUICK, 17);                                 // first-time help
      go(LSK, 13);
      assertEquals(1, saved().quickRaceHelpSeen);             // help seen, saved
      // The random pick must land on another track before the wait below can succeed.
      int track = DakarGameCanvas.selectedTrack;
      tap(DOWN);
      tap(LSK);                                        // "new race": random track, car and model
      waitFor("a random new race", 3000, () -> DakarGameCanvas.selectedTrack != track);
      screen(13);
      // Up returns to the item that starts the race.
      tap(UP);
      tap(LSK);
      raceToResult(false);
      assertTrue(c.raceRunner.cars.length > 1);
      tap('5');                                        // quick-race result: position, best time, time
      waitFor("the quick race result", 3000, () -> c.showingResult);
      assertTrue(c.position >= 1 && c.position <= c.raceRunner.cars.length);
      assertTrue(c.elapsedTime > 0);
      assertRecorded(c.elapsedTime, c.gameData.bestTimes[DakarGameCanvas.selectedTrack]);
      go('5', 29);                                     // again / new race / main menu
      tap(DOWN, DOWN);
      tap(LSK);
      backOnMainMenu();
   }

   @Test
   public void j06_timeTrialRecordsBestTime() throws Exception {
      item(TRIAL, 26);                                 // first-time help
      go(LSK, 8);                                      // car and colour
      int car = DakarGameCanvas.selectedCar;
      tap(RIGHT);
      // Right cycles through three cars and wraps from the last to the first.
      assertEquals((car + 1) % 3, DakarGameCanvas.selectedCar);
      go(LSK, 9);                                      // track
      tap(RIGHT);
      // Right from the first track selects track 1.
      assertEquals(1, DakarGameCanvas.selectedTrack);
      go('0', 12);                                     // best times of this track
      go(RSK, 9);
      tap(LSK);
      raceToResult(false);
      assertEquals("alone on the track", 1, c.raceRunner.cars.length);
      tap('5');
      waitFor("the time trial result", 3000, () -> c.showingResult);
      int track = DakarGameCanvas.selectedTrack;
      assertTrue(c.elapsedTime > 0);
      assertRecorded(c.elapsedTime, c.gameData.bestTimes[track]);
      assertRecorded(c.elapsedTime, saved().bestTimes[track]);
      go('5', 30);                                     // again / main menu
      tap(DOWN);
      tap(LSK);
      backOnMainMenu();
   }

   @Test
   public void j07_optionsSoundVibrationReset() throws Exception {
      item(OPTIONS, 6);
      go(LSK, 20);                                     // sound: off is selected
      assertEquals(1, c.selectedIndex);
      tap(UP);                                         // "on" plays the preview
      go(LSK, 6);
      assertTrue(MidiPlayer.soundEnabled);
      go(LSK, 20);
      tap(DOWN);
      go(LSK, 6);
      assertFalse(MidiPlayer.soundEnabled);
      tap(DOWN);
      go(LSK, 21);                                     // vibration: on is selected
      assertEquals(0, c.selectedIndex);
      tap(DOWN);
      go(LSK, 6);
      assertFalse(GameScreen.vibrationEnabled);
      // The saved flag is 1 while vibration is off.
      assertEquals(1, saved().vibrationFlag);
      // The reset must clear both this in-memory record and the stored ghost, which is written in
      // the "time:" form that RaceWorld saves.
      c.gameData.bestTimes[0][0] = 61000;              // a record (also j05/j06's) and a ghost to wipe
      GameStorage.save("DAKAR_DATA0", "61000:00");
      // Three Downs move from vibration to the reset item.
      tap(DOWN, DOWN, DOWN);
      go(LSK, 35);
      go(LSK, 5);                                      // confirmed
      GameConfig s = saved();
      for (int[] track : s.bestTimes) {
         assertArrayEquals(new int[track.length], track);
      }
      assertEquals(0, s.quickRaceHelpSeen);                   // quick race help shows again
      assertEquals(1, s.vibrationFlag);                // settings stay
      assertEquals("ru", s.languageCode);
      assertNull(GameStorage.load("DAKAR_DATA0", null));
   }

   @Test
   public void j08_championshipStage() throws Exception {
      item(CHAMP, 23);                                 // intro
      go(LSK, 24);                                     // name entry, multi-tap
      // Multi-tap: two presses of 2 give B only once the letter is committed, so each step waits
      // for it.
      tap('2', '2');
      waitFor("the letter to be committed", 2000, () -> c.gameData.playerName.equals("B"));
      tap('3');
      waitFor("the second letter", 2000, () -> c.gameData.playerName.equals("BD"));
      tap(STAR);                                       // delete
      waitFor("the deletion", 2000, () -> c.gameData.playerName.equals("B"));
      go(LSK, 8);                                      // car
      assertEquals("B", saved().playerName);
      // Left changes the car, so the saved choice below is checked against a value that moved.
      tap(LEFT);
      int car = DakarGameCanvas.selectedCar;
      go(LSK, 15);                                     // stage map
      assertEquals(car, saved().savedCar);
      assertEquals(0, c.gameData.championshipStage);
      tap(LSK);
      raceToResult(true);                              // fourth, behind the three AI cars: outside the top 3
      assertFalse("the finish banner says Stage failed", bannerPassed);
      tap('5');
      waitFor("the stage result", 3000, () -> c.showingResult);
      assertEquals(4, c.position);
      go('5', 34);                                     // failed: restart / main menu
      tap(LSK);                                        // restart
      raceToResult(false);
      assertTrue("the finish banner says Stage passed!", bannerPassed);
      tap('5');
      waitFor("the stage result", 3000, () -> c.showingResult);
      assertEquals(1, c.position);
      go('5', 15);                                     // passed: the map shows the next stage
      assertEquals(1, c.gameData.championshipStage);
      assertEquals(1, c.gameData.stageUnlocked[0]);
      GameConfig s = saved();
      assertEquals(1, s.championshipStage);
      // After one stage, the total championship time equals that stage's time.
      assertEquals(c.elapsedTime, s.championshipTime);     // total championship time
      tap(RSK);
      backOnMainMenu();
   }

   @Test
   public void j09_raceDrivesAgainstAiToTheFinish() throws Exception {
      if (c.gameData.quickRaceHelpSeen == 0) {
         item(QUICK, 17);                              // the reset (j07) made the help new again
         go(LSK, 13);
      } else {
         item(QUICK, 13);
      }
      tap(LSK);
      // startCountdown lies between 0 and 110 while loading, is 110 at "press any key", and is at
      // least 200 once the race is on.
      waitFor("the loading bar", 5000, () -> c.mainState == 2 && c.startCountdown > 0 && c.startCountdown < 110);
      waitFor("press any key", 15000, () -> c.startCountdown == 110);
      tap(FIRE);
      RaceWorld race = c.raceRunner;
      waitFor("the race", 3000, () -> c.startCountdown >= 200 && race.phase == 0);
      assertFalse("countdown first", race.drivable);
      assertTrue("AI opponents", race.cars.length > 1);
      // Start distances, used to prove that the player and at least one AI car both move.
      long[] start = new long[race.cars.length];
      for (int i = 0; i < start.length; i++) {
         start[i] = race.cars[i].getTrackDistance();
      }
      waitFor("the countdown", 8000, () -> race.drivable);
      press(UP, 1500);                                 // accelerate
      assertTrue("the player moved", race.playerCar.getTrackDistance() > start[0]);
      boolean aiMoved = false;
      for (int i = 0; i < start.length; i++) {
         aiMoved |= race.cars[i] != race.playerCar && race.cars[i].getTrackDistance() != start[i];
      }
      assertTrue("an AI car moved", aiMoved);
      press(STAR, 50);                                 // debug key: finish now
      assertTrue(race.playerCar.finished);
      waitFor("the finish banner", 5000, () -> race.phase == 5);
      tap(FIRE);
      waitFor("the results", 3000, () -> race.phase == 2);
      assertEquals(race.cars.length, race.resultCount);       // one results row per car
      tap('5');
      go('5', 29);
      tap(DOWN, DOWN);
      tap(LSK);
      backOnMainMenu();
   }

   @Test
   public void j10_pauseMenu() {
      item(QUICK, 13);
      tap(LSK);
      waitFor("press any key", 15000, () -> c.mainState == 2 && c.startCountdown == 110);
      tap(FIRE);
      waitFor("the countdown to end", 8000, () -> c.startCountdown >= 200 && c.raceRunner.drivable);
      go(RSK, 11);                                     // Back pauses
      // The race clock at the pause. The help screen must leave it unchanged.
      int time = c.raceRunner.playerTime;
      tap(UP);                                         // help (last item)
      go(LSK, 18);
      go(RSK, 11);
      assertEquals(time, c.raceRunner.playerTime);         // the race stands still
      tap(LSK);                                        // resume
      waitFor("racing again", 3000, () -> c.mainState == 2 && !c.raceRunner.paused);
      waitFor("the clock", 3000, () -> c.raceRunner.playerTime > time);
      // hideNotify on its own must pause the race and show the pause menu.
      c.hideNotify();                                  // a call comes in
      screen(11);
      assertTrue(c.raceRunner.paused);
      c.showNotify();
      assertFalse(GameScreen.hidden);
      tap(DOWN, DOWN, DOWN);                           // options: sound and vibration only
      go(LSK, 6);
      assertEquals(2, c.pauseOptionsItems.length);
      go(RSK, 11);
      tap(DOWN);                                       // restart
      go(LSK, 27);
      tap(LSK);
      waitFor("the restarted race", 15000, () -> c.mainState == 2 && c.startCountdown == 110);
      tap(FIRE);
      waitFor("the race", 3000, () -> c.startCountdown >= 200 && c.raceRunner.phase == 0);
      go(RSK, 11);
      tap(DOWN, DOWN);                                 // main menu
      go(LSK, 27);
      go(RSK, 11);                                     // no
      tap(DOWN, DOWN);
      go(LSK, 27);
      tap(LSK);                                        // yes
      backOnMainMenu();
      // Quitting to the menu drops the race world.
      assertNull(c.raceRunner);
   }

   @Test
   public void j11_exitEndsTheMidlet() throws Exception {
      javax.microedition.midlet.MIDlet midlet = GameScreen.midlet;
      waitFor("the menu assets", 15000, () -> c.assetsReady && c.loadFinished);
      // On the main menu the right softkey asks to exit.
      go(RSK, 27);                                     // exit?
      go(RSK, 5);                                      // no
      go(RSK, 27);
      tap(LSK);                                        // yes
      // Both the canvas loop and the MIDlet must be gone. j12 then relaunches on the same RMS.
      waitFor("the game loop to end", 3000, () -> !running());
      waitFor("the MIDlet to be destroyed", 3000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
   }

   @Test
   public void j12_saveSurvivesRestart() throws Exception {
      GameConfig before = c.gameData;
      c = start();                                     // a new launch on the same RMS
      waitFor("start-up", 20000, () -> c.mainState == 1);
      // Screen 1 is the sound prompt, so the language list was skipped.
      assertEquals("the saved language skips the language list", 1, c.screenState);
      GameConfig after = c.gameData;
      assertNotSame(before, after);
      assertEquals("ru", after.languageCode);
      assertTrue(LocalizedText.mainMenu[0].matches(".*[\u0400-\u04ff].*"));
      assertEquals(1, after.vibrationFlag);
      assertFalse(GameScreen.vibrationEnabled);
      assertEquals("B", after.playerName);             // championship progress
      assertEquals(1, after.championshipStage);
      assertEquals(before.championshipTime, after.championshipTime);
      assertEquals(1, after.quickRaceHelpSeen);               // quick race help seen
      // j07 wiped every record, so any record here comes from j09.
      assertTrue("a record (j09) " + Arrays.deepToString(after.bestTimes), Arrays.stream(after.bestTimes).flatMapToInt(IntStream::of).anyMatch(t -> t > 0));
      assertTrue(Arrays.deepEquals(before.bestTimes, after.bestTimes));
      toMainMenu();
   }

   @Test
   public void j13_moreGamesOpensTheBuyUrl() throws Exception {
      item(MORE, 7);
      tap(RIGHT);                                      // second product
      tap(LSK);                                        // buy -> "open the browser?"
      tap(LSK);                                        // yes
      waitFor("platformRequest", 3000, () -> messages.toString().contains("http://localhost/buy/nfssh"));
      // platformRequest ends the MIDlet. As this is the last job, stop() waits for its loop to
      // end.
      waitFor("the MIDlet to be destroyed", 3000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GameScreen.midlet);
      stop();
   }

   /** Chooses a main menu item with Up/Down and OK, and waits for the screen it opens. */
   static void item(int index, int screen) {
      c = screen(5);
      waitFor("the menu assets", 15000, () -> c.assetsReady && c.loadFinished);
      tap(STAR);                                       // arms the canvas's debug key (used by raceToResult)
      // Bounded by the menu length, so a menu that ignores Down fails the assertion instead of
      // looping forever.
      for (int i = 0; i < LocalizedText.mainMenu.length && c.selectedIndex != index; i++) {
         tap(DOWN);
      }
      assertEquals("the main menu answers Down; " + state(), index, c.selectedIndex);
      go(LSK, screen);
   }

   /** Back on the main menu after a race: it reloads its backdrop and answers keys again. */
   static void backOnMainMenu() {
      c = screen(5);
      waitFor("the menu assets", 15000, () -> c.assetsReady && c.loadFinished);
      int i = c.selectedIndex;
      // Down wraps from the last item to the first.
      tap(DOWN);
      assertEquals("the main menu answers Down; " + state(), (i + 1) % LocalizedText.mainMenu.length, c.selectedIndex);
   }

   /** Loading, "press any key", the countdown, a short drive, the debug finish (after the AI cars'), the banner, the results table. */
   static void raceToResult(boolean aiFirst) {
      waitFor("press any key", 15000, () -> c.mainState == 2 && c.startCountdown == 110);
      tap(FIRE);
      waitFor("the countdown to end", 8000, () -> c.startCountdown >= 200 && c.raceRunner.drivable);
      press(UP, 300);
      RaceWorld race = c.raceRunner;
      for (Car car : race.cars) {
         // With aiFirst, every AI car is forced to finish. Otherwise no car is.
         car.forceFinish = aiFirst && car != race.playerCar;
      }
      // Waits until exactly the forced cars have finished, with the player never among them.
      waitFor("the AI cars to finish", 3000, () -> Arrays.stream(race.cars).allMatch(car -> car.finished == car.forceFinish));
      press(STAR, 50);                                 // DakarGameCanvas:449, armed on the main menu
      waitFor("the finish banner", 5000, () -> c.raceRunner.phase == 5);
      // Two frames let the canvas read the player's place before the pass rule is applied to it.
      frames(2);
      bannerPassed = c.meetsPassCondition(c.elapsedTime, c.position);   // the banner's rule, on the place the canvas read for it
      tap(FIRE);
      waitFor("the results", 3000, () -> c.raceRunner.phase == 2);
   }

   static void assertRecorded(int time, int[] bestTimes) {
      assertTrue(time + " among the best times " + Arrays.toString(bestTimes), IntStream.of(bestTimes).anyMatch(t -> t == time));
   }

   /** The save as a new launch would read it: a fresh GameConfig from RMS DAKAR_DATA. */
   static GameConfig saved() throws Exception {
      // Clearing the singleton makes getInstance read RMS again. The finally puts the live object
      // back so the running game keeps its state.
      java.lang.reflect.Field f = field(GameConfig.class, "instance");
      Object live = f.get(null);
      f.set(null, null);
      try {
         return GameConfig.getInstance();
      } finally {
         f.set(null, live);
      }
   }
}
