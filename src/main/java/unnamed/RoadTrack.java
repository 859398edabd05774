/*
 * Keeps a race track as a polyline of 16-bit points, widened by a 20-bit shift into fixed point,
 * with the running distance at each point, and converts between distance along the track and world
 * position. Setup runs in order: loadSettings settles pointToPoint, loadLines builds the points
 * and distances everything else reads, loadSurfaces maps marker files onto track distances, and
 * findCrossings, pairCrossings and computeSteps turn curvature into per-segment signs and signed
 * step values. Lookups return shared scratch vectors, several of them static, which the next call
 * overwrites, so callers copy a result they must keep. findSegment and projectOntoSegment share a
 * one-segment cache of the last distance range found.
 */
package unnamed;

import java.util.Vector;

/**
 * Coordinates and distances here are longs with 20 fractional bits, so 1048576 is one unit and
 * 524288 is a half.
 */
public final class RoadTrack extends TileGrid {

  public RoadTrack(RaceWorld aConfig) {
    super(aConfig);
  }

  public long roadWidth;
  public long sideWidth;
  public long sideAngle;
  public long sideSlope = 0;
  public long sideAttenuation;
  public long sideAttenuationMin;
  public int defaultSurface;
  /**
   * Flat x, y, z triples, one per track point; point i occupies indices 3i to 3i+2.
   */
  public short[] lines;
  /**
   * lineDistances[i] is the running distance from point 0 to point i; consecutive entries bound a
   * segment for findSegment and interpolateAt.
   */
  public long[] lineDistances;
  /**
   * Static scratch returned by getPoint3 and shared by every instance; each call overwrites it,
   * which is why callers wrap it in new Vec3 before fetching a second point.
   */
  private static Vec3 tmpPoint = new Vec3();
  /**
   * Read by loadLines and projectOntoSegment, so loadSettings must set it before loadLines runs.
   */
  public boolean pointToPoint;
  public long totalLength;
  /**
   * Half of totalLength, the bound isAhead compares against.
   */
  public long halfLength;

  /**
   * Each optional key falls back to a fixed default when getInt reports ConfigFile.MISSING;
   * moveSpd and loc are copied without that check, and the sky texture loads only when skyfn is
   * present.
   */
  public final void loadSettings(Scene settings, ConfigFile config) {
    int zlock = 0;
    settings.moveSpeed = config.getInt("moveSpd");
    settings.location = config.getInt("loc");
    settings.srFactor = config.getInt("srfactor");
    if (settings.srFactor == ConfigFile.MISSING) {
      settings.srFactor = -128;
    }
    settings.srOffset = config.getInt("srOffse");
    if (settings.srOffset == ConfigFile.MISSING) {
      settings.srOffset = 20;
    }
    settings.srMax = config.getInt("srmax");
    if (settings.srMax == ConfigFile.MISSING) {
      settings.srMax = 48;
    }
    settings.srMin = config.getInt("srmin");
    if (settings.srMin == ConfigFile.MISSING) {
      settings.srMin = -48;
    }

    String skyFn;
    if ((skyFn = config.getString("skyfn")) != null) {
      Scene.loadSkyTexture("/" + skyFn + ".png");
    }

    settings.bgColor = config.getInt("bgcolor");
    if (settings.bgColor == ConfigFile.MISSING) {
      settings.bgColor = -1;
    }
    // Integer division happens before doubling, so a roadwidth of 130 gives (130 / 20) * 2 = 12.
    roadWidth = ((config.getLong("roadwidth") / 20) * 2);
    sideWidth = (config.getLong("sidewidth") / 20);
    sideAngle = config.getLong("sideangle");
    if (sideAngle == ConfigFile.MISSING) {
      sideAngle = 0;
    }
    // Taken after the MISSING check, so an absent angle yields tan(0).
    sideSlope = MathUtil.tan(sideAngle);

    sideAttenuation = config.getLong("sideatt");
    sideAttenuationMin = config.getLong("sideattmin");
    defaultSurface = config.getInt("defsur");
    if (defaultSurface == ConfigFile.MISSING) {
      defaultSurface = 0;
    }
    // An absent p2p leaves pointToPoint unchanged; any nonzero value turns it on.
    if ((zlock = config.getInt("p2p")) != ConfigFile.MISSING) {
      pointToPoint = (zlock != 0);
    }
    settings.scale = config.getInt("trackscale");
    if (settings.scale == ConfigFile.MISSING) {
      settings.scale = 100;
    }
    System.gc();
  }

  public final Vec3 getPoint3(int aIndex) {
    // A stored point (3, -1, 7) comes back as (3145728, -1048576, 7340032).
    tmpPoint.setComponents((long) lines[aIndex * 3 + 0] << 20, (long) lines[aIndex * 3 + 1] << 20, (long) lines[aIndex * 3 + 2] << 20);
    return tmpPoint;
  }

  public final long getPointX(int aIndex) {
    return (long) lines[aIndex * 3 + 0] << 20;
  }

  public final long getPointY(int aIndex) {
    return (long) lines[aIndex * 3 + 1] << 20;
  }

  public final long getPointZ(int aIndex) {
    return (long) lines[aIndex * 3 + 2] << 20;
  }

  private static int readInt(byte[] bytes, int offset) {
    // Little-endian: the byte at offset supplies the lowest eight bits.
    return (((bytes[offset + 0] & 0xff) << 0) | ((bytes[offset + 1] & 0xff) << 8) | ((bytes[offset + 2] & 0xff) << 16) | ((bytes[offset + 3] & 0xff) << 24));
  }

  private static int readShort(byte[] bytes, int offset) {
    // The cast sign-extends, so two bytes of 0xFF give -1 rather than 65535.
    return (short) (((bytes[offset + 0] & 0xff) << 0) | ((bytes[offset + 1] & 0xff) << 8));
  }

  /**
   * Adds into totalLength without resetting it, so totalLength is expected to be 0 on entry.
   */
  public final void loadLines(ConfigFile config) {
    short[] src = config.getShortArray("lines");
    lines = new short[src.length];
    // One distance per point; entry 0 is not assigned by the loop and stays 0.
    lineDistances = new long[src.length / 3];
    int segment = 0;
    for (int i = 0; i < src.length; i += 3) {
      lines[segment * 3 + 0] = src[i + 0];
      lines[segment * 3 + 1] = src[i + 1];
      lines[segment * 3 + 2] = src[i + 2];
      if (segment >= 1) {
        // Both points are copied because getPoint3 returns the shared tmpPoint, which the second
        // call would overwrite.
        long distance = new Vec3(getPoint3(segment - 1)).distanceTo(new Vec3(getPoint3(segment)));
        totalLength += distance;
        lineDistances[segment] = totalLength;
      }
      segment++;
    }
    // Needs at least one point; with a single point start and end coincide and the adjustment
    // below is zero.
    Vec3 start = new Vec3(getPoint3(0));
    Vec3 end = new Vec3(getPoint3((lines.length / 3) - 1));
    // The straight distance from the last point to the first is added for point-to-point tracks
    // and subtracted otherwise, before halfLength is derived.
    if (pointToPoint) {
      totalLength += start.distanceTo(end);
    } else {
      totalLength -= start.distanceTo(end);
    }
    halfLength = totalLength / 2;
  }

  public long[] surface1Positions = null;
  public byte[] surface1Levels = null;
  public long[] surface2Positions = null;
  public byte[] surface2Levels = null;
  public long[] lightLine1Positions = null;
  public byte[] lightLine1Levels = null;
  public long[] lightLine2Positions = null;
  public byte[] lightLine2Levels = null;
  public long[] showLinePositions = null;
  public byte[] showLineLevels = null;
  public long[] indicatorPositions = null;
  public byte[] indicatorLevels = null;
  private long[] tmpPositions;
  private byte[] tmpLevels;

  /**
   * Each loadSurface call leaves its result in tmpPositions and tmpLevels, which are copied to the
   * matching pair and cleared; an absent key or unreadable file leaves that pair null. Needs
   * loadLines first, since projection reads lineDistances.
   */
  public final void loadSurfaces(ConfigFile config) {
    loadSurface(config, "surface1");
    surface1Positions = tmpPositions;
    surface1Levels = tmpLevels;
    tmpPositions = null;
    tmpLevels = null;
    loadSurface(config, "surface2");
    surface2Positions = tmpPositions;
    surface2Levels = tmpLevels;
    tmpPositions = null;
    tmpLevels = null;
    loadSurface(config, "lightline1");
    lightLine1Positions = tmpPositions;
    lightLine1Levels = tmpLevels;
    tmpPositions = null;
    tmpLevels = null;
    loadSurface(config, "lightline2");
    lightLine2Positions = tmpPositions;
    lightLine2Levels = tmpLevels;
    tmpPositions = null;
    tmpLevels = null;
    loadSurface(config, "showline");
    showLinePositions = tmpPositions;
    showLineLevels = tmpLevels;
    tmpPositions = null;
    tmpLevels = null;
    loadSurface(config, "indicator");
    indicatorPositions = tmpPositions;
    indicatorLevels = tmpLevels;
    tmpPositions = null;
    tmpLevels = null;
  }

  /**
   * Expected layout: four skipped bytes, a little-endian int count, then count records of three
   * little-endian shorts x, level, z, six bytes each.
   */
  private void loadSurface(ConfigFile config, String key) {
    tmpPositions = null;
    tmpLevels = null;
    String file;
    if ((file = config.getString(key)) != null) {
      byte[] data;
      if ((data = GameStorage.readBytes("/" + file)) != null) {
        int offset = 0;
        offset += 4;
        int count = readInt(data, offset);
        offset += 4;
        int segment = 0;
        tmpPositions = new long[count];
        tmpLevels = new byte[count];
        for (int i = 0; i < count; i++) {
          long px = readShort(data, offset);
          offset += 2;
          long level = readShort(data, offset);
          offset += 2;
          long pz = readShort(data, offset);
          offset += 2;
          byte b1;
          // Level is divided by 100 and clamped to 0..20: 1234 gives 12, 2500 gives 25 then 20,
          // and -150 gives -1 then 0.
          if ((b1 = (byte) (level / 100)) < 0) {
            b1 = 0;
          }
          if (b1 > 20) {
            b1 = 20;
          }
          tmpLevels[i] = b1;
          // The segment found for one record seeds the search for the next, so records in track
          // order keep the local search short; the first starts at segment 0.
          segment = findNearestSegment(px << 20, pz << 20, segment);
          tmpPositions[i] = projectOntoSegment(px << 20, pz << 20, segment);
        }
      }
    }
  }

  /**
   * Walks from aLastIndex, which must be a valid index, to the entry at or below aPosition in a
   * sorted array; null gives -1. With {0, 100, 200}, aPosition 150 and aLastIndex 0 the forward
   * walk stops at 2 and steps back to 1; with aPosition 50 and aLastIndex 2 the backward walk
   * stops at 0.
   */
  public final int findIndex(long[] aPositions, long aPosition, int aLastIndex) {
    int i = -1;
    if (aPositions != null) {
      long s;
      i = aLastIndex;
      if (aPosition > (s = aPositions[i])) {
        while ((aPosition > s) && (i < aPositions.length - 1)) {
          s = aPositions[++i];
        }
        i = (i - 1) % aPositions.length;
      } else {
        while ((aPosition < s) && (i > 0)) {
          s = aPositions[--i];
        }
        i = (i) % aPositions.length;
      }
    }
    return i;
  }

  /**
   * -1 for a null array is distinct from every level 0..20 that loadSurface stores.
   */
  public final int levelAt(byte[] aLevels, int aIndex) {
    int level = -1;
    if (aLevels != null) {
      level = aLevels[aIndex];
    }
    return level;
  }

  /** @return true if track distance x is ahead of track distance z by less than half the track length */
  public final boolean isAhead(long x, long z) {
    long l6;
    // With totalLength 1000, x = 100 and z = 900 give (100 - 900 + 1000) % 1000 = 200, below 500,
    // so true; x = 900 and z = 100 give 800, so false.
    if ((l6 = ((x) - (z) + totalLength) % totalLength) < halfLength) {
      return true;
    }
    return false;
  }
  /**
   * Filled by findCrossings as start and end point indices in pairs, with one curvature value per
   * pair in crossingValues; pairCrossings consumes and nulls both.
   */
  private int[] zeroCrossings;
  private long[] crossingValues;

  /**
   * Records runs of interior points whose curvature radius has magnitude below 6291456000; larger
   * radii, including the value computeCurvature returns for parallel segments, count as straight.
   * Returns the number of crossing indices written.
   */
  public final int findCrossings() {
    int crossingIndex;
    int valueIndex;
    long lastCurv;
    int runLen;
    int k;
    long runSum;

    int[] crossings = new int[(lines.length / 3) * 2];
    long[] values = new long[lines.length / 3];
    crossingIndex = 0;
    valueIndex = 0;
    // Starting as if the previous point were straight makes a curved first point open a run
    // through the branch that sets runLen to 1, so the later division is not by zero.
    lastCurv = 6291456000L;
    runLen = 0;
    runSum = 0;
    for (k = 1; k < (lines.length / 3) - 1; k++) {
      long curv;
      if (Math.abs(curv = computeCurvature(new Vec3(getPoint3(k - 1)), new Vec3(getPoint3(k)), new Vec3(getPoint3(k + 1)))) >= 6291456000L) {
        // Straight after curved closes the run at k and records runSum / runLen as set when the
        // run opened.
        if (Math.abs(lastCurv) < 6291456000L) {
          crossings[crossingIndex++] = k;
          values[valueIndex++] = (runSum / runLen);
        }
      } else if (Math.abs(lastCurv) >= 6291456000L) {
        // Curved after straight opens a run at the previous point, k - 1.
        crossings[crossingIndex++] = k - 1;
        runSum = curv;
        runLen = 1;
      } else if ((lastCurv * curv) < 0) {
        crossings[crossingIndex++] = k;
        values[valueIndex++] = (runSum / runLen);
        curv = 6291456000L;
      }
      lastCurv = curv;
    }
    // Trims both buffers to the counts used; a run still open at the end leaves an unpaired start
    // with no value.
    zeroCrossings = new int[crossingIndex];
    for (k = 0; k < crossingIndex; k++) {
      zeroCrossings[k] = crossings[k];
    }
    crossingValues = new long[valueIndex];
    for (k = 0; k < valueIndex; k++) {
      crossingValues[k] = values[k];
    }
    crossings = null;
    values = null;
    System.gc();
    return crossingIndex;
  }

  /**
   * Requires findCrossings first and nulls its arrays afterwards, so it runs once per
   * findCrossings call. Adjacent runs that share an index and a curvature sign are merged by
   * marking the end of one and the start of the next as -1.
   */
  public final void pairCrossings() {
    for (int i = 0; i < (zeroCrossings.length / 2) - 1; i++) {
      int ei = zeroCrossings[i * 2 + 1];
      long le = crossingValues[i];
      int si = zeroCrossings[(i + 1) * 2 + 0];
      long lne = crossingValues[i + 1];
      // For pairs (4, 9) and (9, 15) with negative values, both 9s become -1 and the walk below
      // treats 4 to 15 as one run carrying the first pair's value.
      if ((ei == si) && ((le < 0) && (lne < 0) || ((le > 0) && (lne > 0)))) {
        zeroCrossings[i * 2 + 1] = -1;
        zeroCrossings[(i + 1) * 2 + 0] = -1;
      }
    }
    segmentSigns = new byte[lines.length / 3];
    for (int i = 0; i < segmentSigns.length; i++) {
      segmentSigns[i] = 0;
    }
    Vector vector = new Vector();
    for (int i = 0; i < zeroCrossings.length - 1;) {
      // Skipped -1 entries come in pairs, so i stays even at each start and i / 2 indexes that
      // run's value.
      long value = crossingValues[i / 2];
      int start = zeroCrossings[i++];
      int end = -1;
      while (end < 0) {
        end = zeroCrossings[i++];
      }
      // Segments start to end - 1 get -1 or 1 by the value's sign; a value of 0, or a segment
      // outside every run, stays 0.
      for (int j = start; j < end; j++) {
        if (value < 0) {
          segmentSigns[j] = -1;
        }
        if (value > 0) {
          segmentSigns[j] = 1;
        }
      }
      vector.addElement(new Integer(start));
      vector.addElement(new Integer(end));
    }
    zeroCrossings = null;
    crossingValues = null;

    System.gc();
  }
  public byte[] segmentSigns;

  /**
   * Places one step every 2097152000 of track distance from 0; with totalLength five times that
   * spacing, count is 6. With candidates true only stepPositions is filled and stepValues stays
   * zero; otherwise each value is height scaled by (randomInt(30) + 70) / 100 and the sign of the
   * segment under the step. Needs pairCrossings for segmentSigns.
   */
  public final void computeSteps(long stepWidth, boolean candidates) {
    long height;
    // A stepWidth of 4194304 gives (2097152 - 1048576) * 20 = 20971520.
    height = (((stepWidth / 2) - 1048576L) * 20);
    int count;
    count = (int) (totalLength / 2097152000L) + 1;
    stepPositions = new long[count];
    stepValues = new long[count];
    int segment = 0;
    for (int k = 0; k < count; k++) {
      long position;
      position = k * 2097152000L;
      stepPositions[k] = position;
      if (candidates) {
        continue;
      }
      // Lookup continues from the previous step's segment, so steps on sign-0 segments get value
      // 0.
      segment = findSegment(position, segment);
      byte sign;
      sign = segmentSigns[segment];
      long magnitude;
      magnitude = ((height * (MathUtil.randomInt(30) + 70)) / 100) * sign;
      long value;
      value = magnitude;
      stepValues[k] = value;
    }
  }
  public long[] stepPositions;
  public long[] stepValues;

  /// <summary>
  /// Compute local curvature radius for 3 consecutive points on the track.
  /// </summary>
  /// <param name="a1">First point</param>
  /// <param name="a2">Second point</param>
  /// <param name="a3">Third point</param>
  private long computeCurvature(Vec3 a1, Vec3 a2, Vec3 a3) {
    // Works in the x-z plane: the perpendicular bisectors of m0-m1 and m1-m2 meet at the centre of
    // the circle through the three points, and that centre's distance from m0 is the radius
    // returned.
    Vector2 m0 = new Vector2(a1.x, a1.z);
    Vector2 m1 = new Vector2(a2.x, a2.z);
    Vector2 m2 = new Vector2(a3.x, a3.z);
    Vector2 d1 = new Vector2(m1);
    d1.subtract(m0);
    Vector2 half1 = new Vector2(m0);
    half1.add(m1);
    // Multiplying the sum by one half gives the midpoint.
    half1.multiply(524288L);
    Vector2 midPoint1 = new Vector2(half1);
    Vector2 midPoint1Out = new Vector2(half1);
    // Offsetting the midpoint by the segment's perpendicular gives a second point on the first
    // bisector.
    midPoint1Out.add(d1.perpendicular());
    Vector2 d2 = new Vector2(m2);
    d2.subtract(m1);
    Vector2 half2 = new Vector2(m1);
    half2.add(m2);
    half2.multiply(524288L);
    Vector2 midPoint2 = new Vector2(half2);
    Vector2 midPoint2Out = new Vector2(half2);
    midPoint2Out.add(d2.perpendicular());
    // bisector direction of the first segment and offset between the two midpoints
    Vector2 AP = new Vector2(midPoint1Out);
    AP.subtract(midPoint1);
    Vector2 od = new Vector2(midPoint2);
    od.subtract(midPoint1);
    // D aliases d2, so normalizing d2 also normalizes D.
    Vector2 D = d2;
    d2.normalize();
    // Points P on the second bisector satisfy (P - midPoint2) . D = 0; putting P = midPoint1 + k *
    // AP gives k = (od . D) / (AP . D).
    long denom = AP.dot(D);
    long num = od.dot(D);
    // Parallel bisectors, as for collinear points, yield a radius above findCrossings' straight
    // threshold.
    if (denom == 0) {
      return 62914560000L;
    }
    // Shifting num by 20 keeps k in the coordinates' fixed-point scale.
    long k = (num << 20) / denom;
    Vector2 K = new Vector2(AP);
    K.multiply(k);
    K.add(midPoint1);
    K.subtract(m0);
    long v = K.length();
    // The sign of k tells which side of the first segment the centre lies on, so bends the other
    // way get the opposite sign.
    if (k > 0) {
      v = -v;
    }
    return v;
  }
  /**
   * Per-instance scratch: tmpVecA for upNormal, tmpVecB for segmentDirection and segmentDelta,
   * tmpVecC keeping segmentDelta's start point.
   */
  private Vec3 tmpVecA;
  private Vec3 tmpVecB;
  public Vec3 tmpVecC;

  {
    tmpVecA = new Vec3();
    tmpVecB = new Vec3();
    tmpVecC = new Vec3();
  }

  public final Vec3 upNormal(Vec3 aPoint) {
    // (-z, 0, x) is horizontal and perpendicular to aPoint's x-z part; it is crossed with aPoint,
    // overwriting tmpVecA each call.
    tmpVecA.x = -aPoint.z;
    tmpVecA.y = 0;
    tmpVecA.z = aPoint.x;
    return tmpVecA.cross(aPoint);
  }

  public final Vec3 segmentDirectionAt(long aTrackDistance, int aLast) {
    return segmentDirection(findSegment(aTrackDistance, aLast));
  }

  // segment direction without shifting to position
  public final Vec3 segmentDirection(int aSegment) {
    // The last point wraps to point 0.
    int segment2 = (aSegment + 1) % (lines.length / 3);
    {
      // Copying first matters: the second getPoint3 overwrites the shared tmpPoint.
      tmpVecB.copyFrom(getPoint3(segment2));
      tmpVecB.subtract(getPoint3(aSegment));
    }
    return tmpVecB;
  }

  // movement direction (with position)
  public final Vec3 segmentDelta(long aTrackDistance, int aLastSegment, long aTrackDistanceDelta) {
    // aLastSegment is used as-is, so it must contain aTrackDistance; the returned tmpInterp is
    // overwritten by positionOnTrack, hence the copy into tmpVecC and the saved components.
    Vec3 start = interpolateAt(aTrackDistance, aLastSegment);
    {
        tmpVecC.copyFrom(start);
        long startX = start.x;
        long startY = start.y;
        long startZ = start.z;
        // The end point goes through findSegment, so it may fall in a later segment.
        Vec3 end = positionOnTrack(aTrackDistance + aTrackDistanceDelta, aLastSegment);
        {
          long endX = end.x;
          long endY = end.y;
          long endZ = end.z;
          {
            tmpVecB.x = endX - startX;
            tmpVecB.y = endY - startY;
            tmpVecB.z = endZ - startZ;
          }
        }
      }
    return tmpVecB;
  }
  private int lastSegment = 0;
  private int cachedSegment;
  private long cachedStart;
  private long cachedEnd;

  /**
   * Wraps distance by totalLength and, unless it lies in the cached range, walks lineDistances
   * from last. With {0, 10, 25, 40}, distance 30 and last 0 it advances to 1, then 2, and stops at
   * 2, the highest segment the forward walk allows. The cache starts empty because both bounds
   * begin at 0.
   */
  public final int findSegment(long distance, int last) {
    int segment;
    segment = last;
    long distanceWrapped;
    if ((distanceWrapped = ((distance) + totalLength) % totalLength) >= cachedStart && distanceWrapped < cachedEnd) {
      return cachedSegment;
    }
    // Clamps the start so segment + 1 stays a valid point.
    if ((lines.length / 3) - 1 <= segment) {
      segment = (lines.length / 3) - 2;
    }
    if (segment < 0) {
      segment = 0;
    }
    long value;
    if ((value = lineDistances[segment]) <= distanceWrapped) {
      boolean flag;
      do {
        if (segment >= lineDistances.length - 2) {
          break;
        }
        if ((flag = (distanceWrapped > lineDistances[segment + 1]))) {
          segment++;
        }
      } while (flag);
    } else {
      // Walking back, a segment whose start lies at most one unit past the distance is kept.
      while ((value - 1048576L > distanceWrapped) && (segment > 0)) {
        value = lineDistances[--segment];
      }
    }
    cachedSegment = segment;
    {
      cachedStart = lineDistances[segment];
      cachedEnd = lineDistances[segment + 1];
    }
    return segment;
  }

  public final Vec3 positionOnTrack(long aTrackDistance, int aLastSegment) {
    // Records the segment in lastSegment and returns the shared static tmpInterp.
    lastSegment = findSegment(aTrackDistance, aLastSegment);
    Vec3 result = interpolateAt(aTrackDistance, lastSegment);
    return result;
  }

  public final Vec3 interpolateAt(long aTrackDistance, int aSegment) {
    lastSegment = aSegment;
    // Wrapping keeps distances past the end, or down to -totalLength, on the loop.
    aTrackDistance = ((aTrackDistance) + totalLength) % totalLength;
    long segLen = lineDistances[lastSegment + 1] - lineDistances[lastSegment];
    aTrackDistance -= lineDistances[lastSegment];
    // Covered fraction in fixed point: a segment from 10 to 30 with distance 15 gives 5 / 20,
    // 262144, a quarter of the way; segLen must be nonzero.
    long lerpFactor = ((aTrackDistance) << 20) / (segLen);
    return lerpPoint(lastSegment, lerpFactor);
  }

  public final long lateralDistance(long aX, long aZ, int aSegment) {
    // Signed distance from the line through the segment's two points, not clamped to its ends as
    // segmentDistance is.
    long d = signedDistance(aX, aZ, getPointX(aSegment), getPointZ(aSegment), getPointX(aSegment + 1), getPointZ(aSegment + 1));
    return d;
  }

  public final Vec3 shiftAlongTrack(long aTrackDistance, long aDistanceSigned, int aLastSegment) {
    Vector2 ae1;
    // directionAt yields the segment's x-z perpendicular, so the offset is sideways; the Vector2's
    // y feeds z, and the result is the shared tmpInterp.
    Vector2 _tmp_visc0001 = directionAt(aTrackDistance, aLastSegment);
    ae1 = _tmp_visc0001;
    Vec3 i2;
    Vec3 _tmp_visc0002 = positionOnTrack(aTrackDistance, aLastSegment);
    i2 = _tmp_visc0002;

    (ae1).setLength(aDistanceSigned);
    (i2).x += (ae1).x;
    (i2).z += (ae1).y;
    return i2;
  }

  /**
   * Uses aLastSegment without a findSegment lookup, so it must already contain aTrackDistance.
   */
  public final Vec3 shiftAcrossTrack(long aTrackDistance, long aDistanceSigned, int aLastSegment) {
    Vector2 ae1;
    Vector2 _tmp_opr_dur = segmentNormal2D(aLastSegment);
    ae1 = _tmp_opr_dur;
    Vec3 i2 = interpolateAt(aTrackDistance, aLastSegment);
    (ae1).setLength(aDistanceSigned);
    i2.x += (ae1).x;
    i2.z += ae1.y;
    return i2;
  }

  /**
   * Climbs forward from aLast while each next segment is closer, wrapping to 0, then backward from
   * aLast - 1 against the best distance found, wrapping to the last segment; aLast returns
   * unchanged if no neighbour is closer. A point farther from the segment's middle than half its
   * length plus 2097152000 triggers a full scan instead.
   */
  private int findNearestSegment(long aX, long aZ, int aLast) {
    int start;
    boolean found;
    start = aLast;
    long thold = (lineDistances[start + 1] - lineDistances[start]) / 2;
    tmpDelta.set(((getPointX(start + 1) + getPointX(start)) / 2) - aX, ((getPointZ(start + 1) + getPointZ(start)) / 2) - aZ);
    if (tmpDelta.length() > thold + 2097152000L) {
      return searchNearestSegment(aX, aZ);
    }
    long dist1 = segmentDistance(aX, aZ, getPointX(start), getPointZ(start), getPointX(start + 1), getPointZ(start + 1));
    try {
      int segment = start + 1;
      do {
        if (segment >= (lines.length / 3) - 1) {
          segment = 0;
        }
        long dist2 = segmentDistance(aX, aZ, getPointX(segment), getPointZ(segment), getPointX(segment + 1), getPointZ(segment + 1));
        found = dist2 < dist1;
        if (found) {
          dist1 = dist2;
          aLast = segment++;
        }
      } while (found);
      segment = start - 1;
      do {
        if (segment < 0) {
          segment = (lines.length / 3) - 2;
        }
        long dist2 = segmentDistance(aX, aZ, getPointX(segment), getPointZ(segment), getPointX(segment + 1), getPointZ(segment + 1));
        found = dist2 < dist1;
        if (found) {
          dist1 = dist2;
          aLast = segment--;
        }
      } while (found);
    } catch (Exception e) {
      // will be index out of bounds for small tracks but should ignore
    }
    return aLast;
  }

  /**
   * Returns -1 when there are fewer than two points or no segment beats the starting bound.
   */
  private int searchNearestSegment(long aX, long aZ) {
    int last = -1;
    long minimal = 214748364800L;
    int i = 0;
    for (i = 0; i < (lines.length / 3) - 1; i++) {
      long d;
      if ((d = segmentDistance(aX, aZ, getPointX(i), getPointZ(i), getPointX(i + 1), getPointZ(i + 1))) < minimal) {
        last = i;
        minimal = d;
      }
    }
    return last;
  }
  private static Vector2 tmpOffset = new Vector2();
  private Vector2 tmpDirection = new Vector2();
  private static Vector2 tmpDelta = new Vector2();
  private static Vec3 tmpInterp = new Vec3();

  private Vec3 lerpPoint(int segment, long factor) {
    // factor 0 lands on point segment and 1048576 on segment + 1; y is interpolated too, so the
    // result follows the track's height.
    tmpInterp.x = getPointX(segment) + (((getPointX(segment + 1) - getPointX(segment)) * factor) >> 20);
    tmpInterp.y = getPointY(segment) + (((getPointY(segment + 1) - getPointY(segment)) * factor) >> 20);
    tmpInterp.z = getPointZ(segment) + (((getPointZ(segment + 1) - getPointZ(segment)) * factor) >> 20);
    return tmpInterp;
  }

  public final Vector2 directionAt(long aTrackDistance, int aLastSegment) {
    // Returns a perpendicular to the found segment, not its travel direction.
    int segment = findSegment(aTrackDistance, aLastSegment);
    return segmentNormal2D(segment);
  }

  public final Vector2 segmentNormal2D(int aSegment) {
    int i2;
    int i3 = aSegment;
    if ((i3 + 1) < (lines.length / 3)) {
      i2 = i3 + 1;
    } else {
      i2 = 0;
    }
    {
      // Direction to the next point, wrapping to point 0, turned by perpendicular(); the shared
      // tmpDirection is overwritten each call.
      tmpDirection.set(getPointX(i2) - getPointX(i3), getPointZ(i2) - getPointZ(i3));
      tmpDirection.copyFrom(tmpDirection.perpendicular());
      return tmpDirection;
    }
  }
  private static Vector2 tmpSegA = new Vector2();
  private static Vector2 tmpSegB = new Vector2();

  public final long segmentDistance(long aX, long aZ, long x1, long y1, long x2, long y2) {
    // The offset's projection onto the unit direction picks the case: before the start gives the
    // distance to the first end, beyond length l the distance to the second, otherwise the
    // perpendicular distance. l is read before normalize changes tmpSegA.
    tmpSegA.set(x2 - x1, y2 - y1);
    tmpSegB.set(aX - x1, aZ - y1);
    long l = tmpSegA.length();
    tmpSegA.normalize();
    long distance;
    if ((distance = tmpSegA.dot(tmpSegB)) < 0) {
      return tmpSegB.length();
    } else if (distance > l) {
      tmpSegB.set(aX - x2, aZ - y2);
      return tmpSegB.length();
    }
    return Math.abs(signedDistance(aX, aZ, x1, y1, x2, y2));
  }

  public final long signedDistance(long aX, long aZ, long aX1, long aZ1, long aX2, long aZ2) {
    // The cross of the unit direction with the offset is the offset's perpendicular component, its
    // sign giving the side of the line.
    tmpSegA.set(aX2 - aX1, aZ2 - aZ1);
    tmpSegB.set(aX - aX1, aZ - aZ1);
    tmpSegA.normalize();
    return -tmpSegA.cross(tmpSegB);
  }

  /**
   * Maps a world x-z point to a track distance: nearest segment, then the offset's projection onto
   * it added to that segment's start distance.
   */
  public final long projectOntoSegment(long aX, long aZ, int aLast) {
    long dx;
    long dz;
    long segLen;
    long invSegLen;
    int segment;
    int i2;
    i2 = aLast;
    segment = findNearestSegment(aX, aZ, i2);

    // update cache
    cachedSegment = segment;
    {
      cachedStart = lineDistances[segment];
      cachedEnd = lineDistances[segment + 1];
    }

    dx = getPointX(segment + 1) - getPointX(segment);
    dz = getPointZ(segment + 1) - getPointZ(segment);
    tmpOffset.set(aX - getPointX(segment), aZ - getPointZ(segment));
    // A zero-length segment yields its end distance instead of dividing by zero.
    if ((segLen = lineDistances[segment + 1] - lineDistances[segment]) == 0) {
      return lineDistances[segment + 1];
    }
    // 2^40 / segLen is 1 / segLen in fixed point, so d1 is the offset dotted with the segment
    // vector over segLen: dx = 30, dz = 40, segLen 50 and offset (3, 4) give (90 + 160) / 50 = 5,
    // so a segment starting at 100 yields 105.
    invSegLen = 1099511627776L / segLen;
    {
      long distance;
      distance = tmpOffset.length();
      if (distance == 0) {
        return lineDistances[segment];
      }
      long d1;
      d1 = (((dx * invSegLen) >> 20) * tmpOffset.x) >> 20;
      d1 += (((dz * invSegLen) >> 20) * tmpOffset.y) >> 20;
      // Point-to-point results are not wrapped, so a projection before the start or past the end
      // falls outside 0..totalLength; loop results are wrapped into it.
      if (pointToPoint) {
        long result;
        result = lineDistances[segment] + d1;
        return result;
      } else {
        long result;
        result = (lineDistances[segment] + d1 + totalLength) % totalLength;
        return result;
      }
    }
  }
}
