// Race world: loads track, cars and camera, runs the race (clock, countdown, laps, finish, order) and draws it with its HUD.
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Loading is spread over setProgress calls. Once the last stage has run, ready is set and render
 * steps and draws the race each frame; dispose clears ready and tears the scene down.
 */
public final class RaceWorld {
   public static BitmapTextRenderer defaultFont;
   /**
    * Set from saved data in loadCars; the constructor clears it except in menu previews.
    */
   public static DeltaCodec ghost;

   // read by the engine (Car, MovingUnit, RaceCamera, TileGrid)
   public Scene scene;
   public RoadTrack track;
   public TrackData course;
   public ContactManager contactManager;
   public Car playerCar;
   public Car[] cars;
   public Car[] rivals;
   public int rivalCount;
   public boolean drivable;
   public boolean heightClamp = true;
   public long lateralScale = 0x100000;
   public long startOffset;
   public long viewStart;
   public long viewEnd;
   public int countdown = COUNTDOWN_MS;
   public int pitStopState;
   public int baseSpeed = 100;
   public int speedPercent = 100;
   public long primaryBlend = 0x400000;
   public long secondaryBlend = 0x200000;

   // read by the canvas
   public int phase;
   public boolean closed;
   public boolean paused;
   public int playerIndex;
   public int playerTime;
   public int resultCount;
   public int spinFrames;

   private static final int COUNTDOWN_MS = 4200;
   /**
    * Loading stage i runs once the reported percent reaches STAGE_AT[i].
    */
   private static final int[] STAGE_AT = {5, 20, 40, 60, 80, 100};
   private static final String GHOST_KEY = "DAKAR_DATA";
   private RaceSession session;
   private SceneRenderer renderer;
   private RaceCamera camera;
   private Car ghostCar;
   private DeltaCodec recorder;
   /**
    * -1 means no saved ghost time yet, so any finish counts as a new best.
    */
   private int bestGhostTime = -1;
   private Vector props = new Vector();
   private int stage;
   private boolean ready;
   private int lapCount;
   private long finishOffset;
   private int[] carIds;
   private long[] lastPos;
   private int[] finishTimes;
   /**
    * 1-based finishing order, 0 while a car has not finished.
    */
   private int[] finishRank;
   private int finishedCount;
   private int raceTime;
   private int finishDelay;
   private int goTimer;
   private long lastTime;
   private long frameDt;
   /**
    * Reused between frames and grown to scene.rangeEnd + 1 when too small.
    */
   private ModelNode[] hiddenNodes = new ModelNode[0];

   public RaceWorld(RaceSession s) {
      session = s;
      scene = new Scene();
      renderer = new SceneRenderer();
      // The renderer is also published through the static Scene.renderer.
      Scene.renderer = renderer;
      course = new TrackData();
      course.index = s.trackIndex;
      course.preview = s.previewMode;
      contactManager = new ContactManager();
      if (!s.previewMode) ghost = null;
   }

   public final void setProgress(int percent) {
      // A jump in percent runs every skipped stage in order; for example, 0 then 45 loads stages
      // 0, 1 and 2 in one call. Later stages read fields set by earlier ones.
      while (stage < STAGE_AT.length && percent >= STAGE_AT[stage]) {
         loadStage(stage++);
      }
   }

   private void loadStage(int which) {
      ConfigFile cfg = session.trackConfig;
      switch (which) {
      case 0: {
         track = new RoadTrack(this);
         // Saved before loadSettings so that previews can put the menu sky back.
         String skyKey = Scene.backgroundKey;
         Object skyData = Scene.backgroundData;
         track.loadSettings(scene, cfg);
         if (session.previewMode) {
            // menu previews keep the menu sky
            Scene.backgroundKey = skyKey;
            Scene.backgroundData = skyData;
         }
         // MISSING config values fall back to 100 percent scroll and a trail offset of 0.
         scene.scrollPercent = scene.moveSpeed == ConfigFile.MISSING ? 100 : scene.moveSpeed;
         scene.trailOffset = scene.location == ConfigFile.MISSING ? 0 : scene.location;
         track.loadLines(cfg);
         track.loadSurfaces(cfg);
         break;
      }
      case 1:
         track.loadLevel(session.levelConfig);
         if (track.startNode != null) {
            startOffset = track.projectOntoSegment(track.startNode.position.x, track.startNode.position.z, 0);
         }
         // raceParams[0] is the lap count, at least 1; point-to-point tracks are forced to one lap
         // below.
         lapCount = session.raceParams != null && session.raceParams.length > 0 ? session.raceParams[0] : 1;
         if (lapCount < 1) lapCount = 1;
         finishOffset = startOffset;
         if (track.pointToPoint) {
            lapCount = 1;
            if (track.endNode != null) {
               finishOffset = track.projectOntoSegment(track.endNode.position.x, track.endNode.position.z, 0);
            } else {
               // Without an end node, the finish is placed 20 units before the last line distance.
               finishOffset = track.lineDistances[track.lineDistances.length - 1] - (20L << 20);
            }
         }
         break;
      case 2:
         track.findCrossings();
         track.pairCrossings();
         track.computeSteps(track.roadWidth, false);
         break;
      case 3:
         loadCars();
         break;
      case 4:
         placeCars();
         break;
      default: {
         int n = cars.length;
         resultCount = n;
         lastPos = new long[n];
         finishTimes = new int[n];
         finishRank = new int[n];
         session.results = new int[n][2];
         // lastPos starts at the grid positions, so the first lap check compares against where
         // each car was placed.
         for (int i = 0; i < n; i++) {
            lastPos[i] = cars[i].trackPos;
            session.results[i][0] = carIds[i];
         }
         phase = 0;
         // Previews skip the countdown.
         countdown = session.previewMode ? 0 : COUNTDOWN_MS;
         drivable = false;
         lastTime = 0;
         ready = true;
         break;
      }
      }
   }

   private void loadCars() {
      String[] paths = session.carConfigPaths;
      int[] tv = session.raceParams;
      int n = paths.length;
      cars = new Car[n];
      carIds = new int[n];
      for (int i = 0; i < n; i++) {
         cars[i] = new Car(track, paths[i], course, null, i == 0 ? 0 : 1, this);
         carIds[i] = i;
         // Rival i reads its id, speed scale and lane scale from raceParams[2 + 3(i − 1)] onwards;
         // for example, rival 1 uses indices 2–4 and rival 2 uses 5–7. A missing triple keeps id i
         // and the default scales.
         int t = 2 + 3 * (i - 1);
         if (i > 0 && tv != null && t + 2 < tv.length) {
            carIds[i] = tv[t];
            cars[i].setSpeedScale(tv[t + 1]);
            cars[i].setLaneScale(tv[t + 2]);
         }
      }
      playerCar = cars[0];
      playerIndex = 0;
      rivalCount = n - 1;
      rivals = new Car[rivalCount];
      for (int i = 1; i < n; i++) {
         rivals[i - 1] = cars[i];
      }
      if (session.mode == 1 && !session.previewMode) {
         recorder = new DeltaCodec();
         // A ghost is stored as "bestTimeMs:hex" under a key per track. No colon, a bad number or
         // bad hex leaves no ghost, and the best time is only adopted once the ghost decodes.
         String saved = GameStorage.load(GHOST_KEY + session.trackIndex, null);
         int colon = saved == null ? -1 : saved.indexOf(':');
         if (colon > 0) {
            try {
               int best = Integer.parseInt(saved.substring(0, colon));
               ghost = new DeltaCodec(fromHex(saved.substring(colon + 1)));
               bestGhostTime = best;
               ghostCar = new Car(track, paths[0], course, null, 2, this);
            } catch (RuntimeException e) {
               ghost = null;
            }
         }
      }
   }

   private void placeCars() {
      int n = cars.length;
      boolean preview = session.previewMode;
      for (int i = 0; i < n; i++) {
         // the player starts from the last grid slot; menu previews put every car on slot 0
         int slot = preview ? 0 : (i == 0 ? n - 1 : i - 1);
         placeOnGrid(cars[i], slot, preview ? 1 : n);
      }
      if (ghostCar != null) {
         // The ghost shares the player's grid slot.
         placeOnGrid(ghostCar, n - 1, n);
      }
      Vec3 p = playerCar.position;
      camera = new RaceCamera(p.x, p.y, p.z, this);
      scene.camera = camera;
      aimCamera();
      // The camera is updated once in mode 3 and prevPos is copied from the result before the real
      // mode is set, so the first frame starts from that position.
      camera.mode = 3;
      camera.onUpdate(1);
      camera.prevPos.copyFrom(camera.position);
      camera.mode = preview ? 2 : 0;
      updateViewWindow();
   }

   private void placeOnGrid(Car car, int slot, int slots) {
      long gap = 160L << 20;
      // Two cars per row: even slots sit at −5 road widths and odd slots at +5, while a single
      // slot is centred.
      int rows = (slots + 1) / 2;
      long lat = slots == 1 ? 0 : ((slot & 1) == 0 ? -5 : 5) * track.roadWidth;
      // On loops the front row is 60 units behind the start offset and each further row 160 units
      // back. On point-to-point tracks row r stands (rows − r) × 160 units ahead of the start
      // offset.
      long base = startOffset - (60L << 20);
      if (track.pointToPoint) base = startOffset + rows * gap;
      long d = wrap(base - (slot / 2) * gap);
      // On loops, cars begin behind the line at lap -1, so their first crossing brings them to lap
      // 0.
      car.lap = track.pointToPoint ? 0 : -1;
      int seg = track.findSegment(d, 0);
      Vec3 v = track.shiftAcrossTrack(d, lat, seg);
      PhysicsBody body = new PhysicsBody();
      body.setPosition(v.x, v.y, v.z);
      // The body is turned toward the point 100 units further along at the same lateral offset, so
      // it faces down the road.
      long d2 = wrap(d + (100L << 20));
      v = track.shiftAcrossTrack(d2, lat, track.findSegment(d2, seg));
      body.lookAt(v.x, v.y, v.z);
      car.placeAt(body);
   }

   private void aimCamera() {
      if (session.previewMode) {
         camera.setScaledState(playerCar, 0, 10L << 20, 0, 1);
         camera.setScaledState(playerCar, 110L << 20, 35L << 20, 60L << 20, 0);
      } else {
         camera.setScaledState(playerCar, 100L << 20, 0, 0, 1);
         camera.setScaledState(playerCar, -120L << 20, 50L << 20, 0, 0);
      }
   }

   private long wrap(long d) {
      long len = track.totalLength;
      // Keeps negative distances in [0, len); with len 1000, -60 gives 940. A non-positive length
      // leaves d unchanged.
      return len <= 0 ? d : ((d % len) + len) % len;
   }

   public final void register(PhysicsBody body) {
      props.addElement(body);
   }

   public final void setSpeed(int speed) {
      speedPercent = speed;
   }

   public final void setCar(int color) {
      if (playerCar == null) return;
      for (int i = 0; i < playerCar.wheelModels.length; i++) {
         ModelNode m = playerCar.wheelModels[i];
         if (m == null || m.skins.length == 0) continue;
         // The colour index is clamped to the skins each wheel model has.
         int c = Math.max(0, Math.min(color, m.skins.length - 1));
         // a released texture is applied later by SceneRenderer, once the canvas has reloaded it
         if (m.skins[c] != null && m.skins[c].loader != null) {
            m.setSkinIndex(c);
         } else {
            m.skinIndex = c;
         }
      }
   }

   // ---- per frame ----

   public final void render(Graphics g, int keys) {
      if (!ready) return;
      long now = System.currentTimeMillis();
      long gap = now - lastTime;
      int ms = 0;
      // The first frame, a pause, a clock running backwards or a gap over 500 ms restart timing
      // with a zero step, so nothing moves. Other gaps are clamped to 100 ms.
      if (paused || lastTime == 0 || gap < 0 || gap > 500) {
         lastTime = now;
      } else if (gap > 0) {
         ms = (int) Math.min(gap, 100);
         lastTime = now;
      }
      // Converts to Q20 seconds; 50 ms gives 50 × 1048576 / 1000 = 52428.
      frameDt = ms * 0x100000L / 1000;
      if (spinFrames > 0) spinFrames--;
      // Zero-length frames skip the simulation but still draw.
      if (ms > 0) step(ms, frameDt, keys);
      draw(g);
      if (!session.previewMode && phase == 0) drawHud(g);
   }

   private void step(int ms, long dt, int keys) {
      boolean preview = session.previewMode;
      if (!preview) {
         if (countdown > 0) {
            countdown -= ms;
            if (countdown <= 0) {
               countdown = 0;
               // "GO!" shows for 1000 ms after the countdown ends, and the race clock runs only
               // from then on.
               goTimer = 1000;
            }
         } else {
            raceTime += ms;
            if (goTimer > 0) goTimer -= ms;
         }
         drivable = countdown == 0;
      }
      course.keys = preview ? 0 : keys;
      int n = cars.length;
      if (!preview) {
         // Order matters: all cars move, then contacts are computed, then each car resolves its
         // collisions. The ghost moves but takes no part in collisions.
         for (int i = 0; i < n; i++) {
            cars[i].update(dt);
         }
         if (ghostCar != null) ghostCar.update(dt);
         contactManager.computeCollisions();
         for (int i = 0; i < n; i++) {
            cars[i].checkCollision(dt);
         }
      }
      for (int i = 0; i < n; i++) {
         Car c = cars[i];
         c.updateVisibility(camera, dt);
         // In previews only the player car is active.
         if (preview) c.active = c == playerCar;
         c.finishStep(dt, false);
      }
      if (ghostCar != null) {
         ghostCar.updateVisibility(camera, dt);
         if (ghostCar.replayEnded) ghostCar.active = false;
         ghostCar.finishStep(dt, false);
      }
      if (!preview) {
         // Recorded after this step's physics, so each frame holds the positions just computed.
         if (recorder != null) recorder.recordFrame(dt, playerCar);
         updateLaps(ms);
         linkCars();
      }
      // camera
      if (camera.bodyAtEnd != playerCar) aimCamera();
      // While spinFrames runs, the camera steps three times as fast.
      camera.onUpdate(spinFrames > 0 ? dt * 3 : dt);
      camera.settle();
      updateViewWindow();
      // scripted props
      for (int i = 0; i < props.size(); i++) {
         PhysicsBody b = (PhysicsBody) props.elementAt(i);
         b.checkActive(camera, 4000L << 20);
         b.onUpdate(dt);
      }
   }

   private void updateLaps(int ms) {
      int n = cars.length;
      long half = track.halfLength;
      for (int i = 0; i < n; i++) {
         Car c = cars[i];
         long p = c.trackPos;
         long q = lastPos[i];
         if (track.pointToPoint) {
            // On point-to-point tracks a lap counts only when a car passes finishOffset forwards.
            if (q < finishOffset && p >= finishOffset) c.lap++;
         } else if (half > 0) {
            // offsets from the line in (-L/2, L/2], moved by this frame's short step
            long len = track.totalLength;
            // Length 1000, half 500, finish at 0, car from 990 to 10: a = 990 − 1000 = −10 and
            // step = 20, so b = 10. a goes from negative to non-negative and the lap rises;
            // driving back over the line lowers it.
            long a = wrap(q - finishOffset);
            if (a > half) a -= len;
            long step = wrap(p - q);
            if (step > half) step -= len;
            long b = a + step;
            if (a < 0 && b >= 0) c.lap++;
            if (a >= 0 && b < 0) c.lap--;
         }
         lastPos[i] = p;
         // A car finishes once its lap count reaches lapCount or it is forced, but never during
         // the countdown.
         if (!c.finished && countdown == 0 && (c.lap >= lapCount || c.forceFinish)) finishCar(i);
      }
      if (!playerCar.finished) {
         playerTime = raceTime;
      } else if (phase == 0) {
         // Results are filled 2000 ms after the player finishes; the phase 0 test makes this
         // happen once.
         finishDelay -= ms;
         if (finishDelay <= 0) {
            fillResults();                  // the finish banner and the results read the finish order
            phase = 5;
         }
      }
   }

   private void finishCar(int i) {
      Car c = cars[i];
      c.finished = true;
      finishTimes[i] = raceTime;
      finishRank[i] = ++finishedCount;
      if (c != playerCar) return;
      playerTime = raceTime;
      finishDelay = 2000;
      c.controlMode = 1;
      if (recorder != null) {
         recorder.finish();
         // Only an unforced finish faster than the stored best replaces the saved ghost.
         if (!c.forceFinish && (bestGhostTime < 0 || raceTime < bestGhostTime)) {
            GameStorage.save(GHOST_KEY + session.trackIndex, raceTime + ":" + toHex(recorder.toByteArray()));
            bestGhostTime = raceTime;
         }
      }
   }

   private void linkCars() {
      int n = cars.length;
      Car[] order = new Car[n];
      long[] dist = new long[n];
      for (int i = 0; i < n; i++) {
         long d = cars[i].getTrackDistance();
         int j = i;
         // Insertion sort by track distance, furthest first; the strict comparison keeps the lower
         // index first on ties. Each car is then linked to its neighbours in race order.
         while (j > 0 && dist[j - 1] < d) {
            dist[j] = dist[j - 1];
            order[j] = order[j - 1];
            j--;
         }
         dist[j] = d;
         order[j] = cars[i];
      }
      for (int r = 0; r < n; r++) {
         order[r].carAhead = r > 0 ? order[r - 1] : null;
         order[r].carBehind = r + 1 < n ? order[r + 1] : null;
      }
   }

   private void updateViewWindow() {
      long len = track.totalLength;
      // On a 2000-unit track, back = min(400, 250) = 250 and front = min(5000, 1000 − 250 − 1) =
      // 749. The window runs from 250 behind to 749 ahead of the camera's segment start.
      long back = Math.min(400L << 20, len / 8);
      long front = Math.min(5000L << 20, len / 2 - back - 0x100000);
      viewEnd = wrap(camera.segStart - back);
      viewStart = wrap(camera.segStart + front);
   }

   private int playerPosition() {
      int p = indexOf(playerCar);
      // Position is 1 plus the cars ahead. A finished car is ahead of an unfinished player, or of
      // a finished player if it finished earlier. An unfinished car is ahead only while the player
      // is unfinished and it is further along.
      int pos = 1;
      for (int i = 0; i < cars.length; i++) {
         Car o = cars[i];
         if (i == p) continue;
         if (o.finished) {
            if (!playerCar.finished || finishRank[i] < finishRank[p]) pos++;
         } else if (!playerCar.finished && o.getTrackDistance() > playerCar.getTrackDistance()) {
            pos++;
         }
      }
      return pos;
   }

   private int indexOf(Car c) {
      for (int i = 0; i < cars.length; i++) {
         if (cars[i] == c) return i;
      }
      // A car not in the list maps to index 0.
      return 0;
   }

   // ---- drawing ----

   private void draw(Graphics g) {
      // A background colour of -1 means none is set, so a fixed fallback is used.
      g.setColor(scene.bgColor == -1 ? 0x203848 : scene.bgColor);
      g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
      scene.frameTime = frameDt;
      if (track.tileSize > 0) {
         // Tiles within 2500 units of the camera in x and z are drawn.
         long r = 2500L << 20;
         Vec3 c = camera.position;
         track.render(scene, g, c.x - r, c.z - r, c.x + r, c.z + r);
      }
      // the canvas releases textures between races (ResourceCache.releaseUnused): skip nodes whose skin is gone
      int hidden = 0;
      // Nodes whose skin is gone are made invisible only for this render and restored after it, so
      // the scene state is unchanged.
      if (hiddenNodes.length <= scene.rangeEnd) hiddenNodes = new ModelNode[scene.rangeEnd + 1];
      for (int i = scene.rangeEnd; i >= 0; i--) {
         ModelNode m = scene.nodes[i];
         if (m.visible && (m.skins.length == 0 || m.skins[m.skinIndex] == null || m.skins[m.skinIndex].loader == null)) {
            m.visible = false;
            hiddenNodes[hidden++] = m;
         }
      }
      renderer.render(g, scene);
      while (hidden > 0) {
         hiddenNodes[--hidden].visible = true;
      }
   }

   private void drawHud(Graphics g) {
      int w = g.getClipWidth();
      int h = g.getClipHeight();
      int x0 = g.getClipX();
      int y0 = g.getClipY();
      String lap = LocalizedText.lapText != null ? LocalizedText.lapText : "LAP";
      String time = LocalizedText.timeLabel != null ? LocalizedText.timeLabel : "TIME";
      // Laps start at -1, so before the first crossing the shown lap is clamped up to 1, and on
      // the last lap it is capped at lapCount.
      int shownLap = Math.max(1, Math.min(lapCount, playerCar.lap + 1));
      drawText(g, x0 + 4, y0 + 4, time + " " + session.formatTime(playerTime), 0x802);
      drawText(g, x0 + 4, y0 + 24, playerPosition() + "/" + cars.length, 0x802);
      if (!track.pointToPoint) {
         drawText(g, x0 + w - 4, y0 + 4, lap + " " + shownLap + "/" + lapCount, 0x804);
      }
      // Multiplies the Q20 speed by 3.6 and drops the fraction; 10.0 gives 36.
      int kmh = (int) ((Math.abs(playerCar.speed) * 36 / 10) >> 20);
      drawText(g, x0 + w - 4, y0 + h - 4, kmh + " km/h", 0x1004);
      if (countdown > 0) {
         // Rounds up to whole seconds and caps at 3: 4200 gives 3, 2001 gives 3 and 1000 gives 1.
         drawText(g, x0 + w / 2, y0 + h / 2, "" + Math.min(3, (countdown + 999) / 1000), 0x401);
      } else if (goTimer > 0) {
         drawText(g, x0 + w / 2, y0 + h / 2, "GO!", 0x401);
      }
   }

   // anchors as BitmapTextRenderer: 1 centre, 2 left, 4 right; 0x400 middle, 0x800 top, 0x1000 bottom
   private static void drawText(Graphics g, int x, int y, String s, int anchor) {
      if (defaultFont != null) {
         defaultFont.drawText(g, x, y, s, anchor);
         return;
      }
      Font f = Font.getFont(0, 1, 8);
      g.setFont(f);
      g.setColor(0xFFFFFF);
      // Maps the anchor flags to Graphics anchors; middle (0x400) has no Graphics equivalent for
      // text, so y is raised by half the font height instead.
      int a = (anchor & 1) != 0 ? Graphics.HCENTER : (anchor & 4) != 0 ? Graphics.RIGHT : Graphics.LEFT;
      if ((anchor & 0x1000) != 0) {
         a |= Graphics.BOTTOM;
      } else {
         if ((anchor & 0x400) != 0) y -= f.getHeight() / 2;
         a |= Graphics.TOP;
      }
      g.drawString(s, x, y, a);
   }

   // ---- race end ----

   public final void finishLap() {
      // Forces the player's finish at the current race time.
      if (ready && !playerCar.finished) finishCar(indexOf(playerCar));
   }

   public final void stopAfterFinish() {
      // Only phase 5 moves on to 2.
      if (phase == 5) phase = 2;
   }

   // results table: rows {carId, timeMs} in finishing order; unfinished cars get an estimate
   public final void fillResults() {
      int n = cars.length;
      // Race distance: start to finish on point-to-point tracks, otherwise laps × track length.
      long total = track.pointToPoint ? (finishOffset - startOffset) : lapCount * track.totalLength;
      int[] time = new int[n];
      int[] rank = new int[n];
      int[] order = new int[n];
      for (int i = 0; i < n; i++) {
         rank[i] = n + 1;
         if (cars[i].finished) {
            time[i] = finishTimes[i];
            rank[i] = finishRank[i];
         } else {
            long covered = cars[i].getTrackDistance() * 20;
            long left = Math.max(0, total - covered);
            // Unfinished cars are extrapolated at their average pace; at raceTime 60000 with half
            // the distance covered, the estimate is 120000. A car barely started gets a minute
            // added per lap.
            long est = covered > total / 50 ? raceTime + left * raceTime / covered : raceTime + 60000L * lapCount;
            // Clamped so an unfinished car always ranks after the current race time, and below
            // 5999999.
            time[i] = (int) Math.max(raceTime + 1, Math.min(est, 5999999L));
         }
         int j = i;
         // Insertion sort by time, ties broken by finishing rank; unfinished cars carry rank n +
         // 1.
         while (j > 0 && (time[order[j - 1]] > time[i] || (time[order[j - 1]] == time[i] && rank[order[j - 1]] > rank[i]))) {
            order[j] = order[j - 1];
            j--;
         }
         order[j] = i;
      }
      int[][] rows = new int[n][2];
      for (int r = 0; r < n; r++) {
         rows[r][0] = carIds[order[r]];
         rows[r][1] = time[order[r]];
      }
      session.results = rows;
      resultCount = n;
   }

   public final void dispose() {
      ready = false;
      if (cars != null) {
         for (int i = 0; i < cars.length; i++) {
            if (cars[i] != null) cars[i].removeModels();
         }
      }
      if (ghostCar != null) ghostCar.removeModels();
      contactManager.clear();
      Effect.killAll();
      Effect.clearActive();
      scene.removeAll();
      props.removeAllElements();
      ghost = null;
      recorder = null;
   }

   // ---- ghost string <-> bytes ----

   private static String toHex(byte[] b) {
      StringBuffer sb = new StringBuffer(b.length * 2);
      for (int i = 0; i < b.length; i++) {
         // Two lowercase hex digits per byte, high nibble first; the masks remove sign extension.
         sb.append("0123456789abcdef".charAt((b[i] >> 4) & 15));
         sb.append("0123456789abcdef".charAt(b[i] & 15));
      }
      return sb.toString();
   }

   private static byte[] fromHex(String s) {
      // A trailing odd character is ignored; a non-hex pair throws NumberFormatException.
      byte[] b = new byte[s.length() / 2];
      for (int i = 0; i < b.length; i++) {
         b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
      }
      return b;
   }
}
