/*
 * Holds the game's car, track and championship tables together with the player's progress in one
 * shared instance created on first use. getInstance reads a version string once, then either
 * restores state from the stored save, when that save begins with the same version, or builds it
 * from the bundled config file through loadConfig. serialize writes every field as tokens
 * separated by '~', version first, and deserialize reads them back in the same order through a
 * shared cursor, so the two methods must list fields identically. Array sizes come from the count
 * fields, which must be set before the allocate helpers and resetDefaults run.
 */
package unnamed;

public final class GameConfig {

    // --- singleton ---
    private static GameConfig instance = null;
    /**
     * Read once per run from the VERSION key, with "UNKNOWN" used when the key is absent or
     * reading the file throws; serialize writes it as the first token and startsWithVersion
     * compares saves against it.
     */
    private static String version;

    // --- static config data ---
    public int carCount;
    public String[] carNames;
    public int[] carSkills;
    public int[] carTopSpeeds;
    public int[] carAccelerations;
    public int[] carSteerwheels;
    public int[] carGrips;

    public int trackCount;
    public int recordCount;
    public String[] trackIds;
    public int[] trackDistances;
    public int[] stageUnlocked;
    public int[] trackCycleNums;
    public int[] quickRallyCarNums;
    /**
     * One row per track, each of its own length as given by the config or by the row-length token
     * in saved data.
     */
    public int[][] quickRallyCarSkills;

    public int championshipTrackNum;
    public String[] championshipTrackNames;
    public int[] passConditionPos;
    public int[] passConditionTime;
    public int[] championshipCarNums;
    public int[][] championshipCarSkills;

    // --- mutable game state ---
    public String playerName;
    public int championshipStage;
    public int savedCar;
    public int savedVariant;
    public int vibrationFlag;
    public String languageCode;
    /**
     * Sized championshipTrackNum rows by recordCount columns in resetDefaults; deserialize then
     * replaces each row with one of the saved length.
     */
    public int[][] bestTimes;
    public int championshipTime;
    public int championshipIntroSeen;
    public int quickRaceHelpSeen;
    public int timeTrialHelpSeen;
    public int championshipRank;

    /**
     * Cursor into the token array shared by the read helpers; each read advances it, and
     * deserialize sets it back to 0 when done.
     */
    private int readIndex = 0;

    private GameConfig() {}

    /**
     * Returns (or creates) the singleton instance.
     * Also loads the VERSION and restores from saved state if available.
     */
    public static final GameConfig getInstance() {
        // The version must be known before a save is checked, because startsWithVersion matches
        // against it.
        if (version == null) {
            try {
                ConfigFile vf = new ConfigFile("/VERSION.cfg");
                version = vf.getString("VERSION");
                if (version == null)
                    version = "UNKNOWN";
            } catch (Exception e) {
                version = "UNKNOWN";
            }
        }
        if (instance == null) {
            instance = new GameConfig();
            String saved = GameStorage.load("DAKAR_DATA", null);
            // A save whose text does not begin with the current version is dropped, so its layout
            // is never parsed, and the instance is built from the bundled config instead.
            if (saved != null && !instance.startsWithVersion(saved))
                saved = null;
            if (saved == null)
                instance.loadConfig("/gameconfig1.cfg");
            else
                instance.deserialize(saved);
        }
        return instance;
    }

    public final boolean startsWithVersion(String data) {
        // True only when the version text sits at index 0; with version "1.2", data "1.2~3~..."
        // passes and "1.3~..." fails.
        return data.indexOf(version) == 0;
    }

    // ---- allocation helpers ----

    private void allocateCarArrays() {
        // Fresh arrays replace old ones, so values from an earlier load are not kept; carCount
        // must already hold the wanted size.
        carNames = new String[carCount];
        carSkills = new int[carCount];
        carTopSpeeds = new int[carCount];
        carAccelerations = new int[carCount];
        carSteerwheels = new int[carCount];
        carGrips = new int[carCount];
    }

    private void allocateTrackArrays() {
        trackIds = new String[trackCount];
        trackDistances = new int[trackCount];
        stageUnlocked = new int[trackCount];
        trackCycleNums = new int[trackCount];
        quickRallyCarNums = new int[trackCount];
        // Only the outer array is created here; rows are filled later by getIntArray or
        // readIntMatrix.
        quickRallyCarSkills = new int[trackCount][];
    }

    private void allocateChampionshipArrays() {
        championshipTrackNames = new String[championshipTrackNum];
        passConditionPos = new int[championshipTrackNum];
        passConditionTime = new int[championshipTrackNum];
        championshipCarNums = new int[championshipTrackNum];
        championshipCarSkills = new int[championshipTrackNum][];
    }

    private void resetDefaults() {
        playerName = "";
        championshipStage = 0;
        savedCar = 0;
        savedVariant = 0;
        vibrationFlag = 0;
        languageCode = "empty";
        // Depends on championshipTrackNum and recordCount, so callers set those counts before this
        // runs.
        bestTimes = new int[championshipTrackNum][recordCount];
        championshipTime = 0;
        championshipIntroSeen = 0;
        quickRaceHelpSeen = 0;
        timeTrialHelpSeen = 0;
        championshipRank = 169;
    }

    // ---- serialization helpers (write side) ----

    public final void appendStrings(StringBuffer sb, String[] arr) {
        // A null array adds no tokens.
        if (arr != null) {
            for (int i = 0; i < arr.length; i++)
                sb.append(arr[i] + '~');
        }
    }

    public final void appendInts(StringBuffer sb, int[] arr) {
        if (arr != null) {
            // The empty string forces string concatenation; without it the int and the char '~'
            // would be added together as numbers.
            for (int i = 0; i < arr.length; i++)
                sb.append(arr[i] + "" + '~');
        }
    }

    public final void appendIntMatrix(StringBuffer sb, int[][] mat) {
        if (mat != null) {
            for (int i = 0; i < mat.length; i++) {
                // Each row is written as its length followed by its values, so rows {3,5} and {7}
                // give "2~3~5~1~7~", which lets readIntMatrix rebuild rows of differing lengths.
                sb.append(mat[i].length + "" + '~');
                for (int j = 0; j < mat[i].length; j++)
                    sb.append(mat[i][j] + "" + '~');
            }
        }
    }

    // ---- serialize current state to a tilde-delimited string ----

    public final String serialize() {
        StringBuffer sb = new StringBuffer();
        // Written first so getInstance can match a save against the running version.
        sb.append(version + '~');
        sb.append(carCount + "" + '~');
        appendStrings(sb, carNames);
        appendInts(sb, carSkills);
        appendInts(sb, carTopSpeeds);
        appendInts(sb, carAccelerations);
        appendInts(sb, carSteerwheels);
        appendInts(sb, carGrips);
        sb.append(trackCount + "" + '~');
        sb.append(recordCount + "" + '~');
        appendStrings(sb, trackIds);
        appendInts(sb, trackDistances);
        appendInts(sb, stageUnlocked);
        appendInts(sb, trackCycleNums);
        appendInts(sb, quickRallyCarNums);
        appendIntMatrix(sb, quickRallyCarSkills);
        sb.append(championshipTrackNum + "" + '~');
        appendStrings(sb, championshipTrackNames);
        appendInts(sb, passConditionPos);
        appendInts(sb, passConditionTime);
        appendInts(sb, championshipCarNums);
        appendIntMatrix(sb, championshipCarSkills);
        // An empty name becomes one space and spaces become '*', so the name token is never empty
        // and holds no spaces; deserialize reverses both steps.
        String name = playerName;
        if (name.equals(""))
            name = " ";
        name = name.replace(' ', '*');
        sb.append(name + '~');
        sb.append(championshipStage + "" + '~');
        sb.append(savedCar + "" + '~');
        sb.append(savedVariant + "" + '~');
        sb.append(vibrationFlag + "" + '~');
        sb.append(languageCode + '~');
        appendIntMatrix(sb, bestTimes);
        sb.append(championshipTime + "" + '~');
        sb.append(championshipIntroSeen + "" + '~');
        sb.append(quickRaceHelpSeen + "" + '~');
        sb.append(timeTrialHelpSeen + "" + '~');
        // The last value has no trailing '~'.
        sb.append(championshipRank + "");
        return sb.toString();
    }

    // ---- deserialization helpers (read side) ----

    public final void readInts(int[] arr, String[] tokens) {
        if (arr != null) {
            for (int i = 0; i < arr.length; i++)
                arr[i] = Integer.parseInt(tokens[readIndex++]);
        }
    }

    public final void readIntMatrix(int[][] mat, String[] tokens) {
        if (mat != null) {
            for (int i = 0; i < mat.length; i++) {
                // The row-length token is read first and decides how many value tokens follow; the
                // number of rows comes from the outer array.
                mat[i] = new int[Integer.parseInt(tokens[readIndex++])];
                for (int j = 0; j < mat[i].length; j++)
                    mat[i][j] = Integer.parseInt(tokens[readIndex++]);
            }
        }
    }

    public final void readStrings(String[] arr, String[] tokens) {
        if (arr != null) {
            for (int i = 0; i < arr.length; i++)
                arr[i] = tokens[readIndex++];
        }
    }

    // ---- deserialize from tilde-delimited string ----

    public final void deserialize(String data) {
        String[] tokens = StringUtil.split(data, '~');
        // Skips the version token, which getInstance has already checked.
        readIndex++;
        // These first calls use the counts the instance holds on entry; each group is allocated
        // again once its count is read from the data.
        allocateCarArrays();
        allocateTrackArrays();
        allocateChampionshipArrays();
        resetDefaults();
        // Every read below must match serialize's write order token for token; one missing or
        // extra token shifts all later fields.
        carCount = Integer.parseInt(tokens[readIndex++]);
        allocateCarArrays();
        readStrings(carNames, tokens);
        readInts(carSkills, tokens);
        readInts(carTopSpeeds, tokens);
        readInts(carAccelerations, tokens);
        readInts(carSteerwheels, tokens);
        readInts(carGrips, tokens);
        trackCount = Integer.parseInt(tokens[readIndex++]);
        recordCount = Integer.parseInt(tokens[readIndex++]);
        allocateTrackArrays();
        readStrings(trackIds, tokens);
        readInts(trackDistances, tokens);
        readInts(stageUnlocked, tokens);
        readInts(trackCycleNums, tokens);
        readInts(quickRallyCarNums, tokens);
        readIntMatrix(quickRallyCarSkills, tokens);
        championshipTrackNum = Integer.parseInt(tokens[readIndex++]);
        allocateChampionshipArrays();
        readStrings(championshipTrackNames, tokens);
        readInts(passConditionPos, tokens);
        readInts(passConditionTime, tokens);
        readInts(championshipCarNums, tokens);
        readIntMatrix(championshipCarSkills, tokens);
        // Run again now that recordCount and championshipTrackNum come from the save, so bestTimes
        // has the saved number of rows before readIntMatrix fills it.
        resetDefaults();
        playerName = tokens[readIndex++];
        // Undoes the name encoding from serialize: '*' back to space, then a lone space back to an
        // empty name.
        playerName = playerName.replace('*', ' ');
        if (playerName.equals(" "))
            playerName = "";
        championshipStage = Integer.parseInt(tokens[readIndex++]);
        savedCar = Integer.parseInt(tokens[readIndex++]);
        savedVariant = Integer.parseInt(tokens[readIndex++]);
        vibrationFlag = Integer.parseInt(tokens[readIndex++]);
        languageCode = tokens[readIndex++];
        readIntMatrix(bestTimes, tokens);
        championshipTime = Integer.parseInt(tokens[readIndex++]);
        championshipIntroSeen = Integer.parseInt(tokens[readIndex++]);
        quickRaceHelpSeen = Integer.parseInt(tokens[readIndex++]);
        timeTrialHelpSeen = Integer.parseInt(tokens[readIndex++]);
        championshipRank = Integer.parseInt(tokens[readIndex++]);
        // Resetting the cursor lets a later call start from the first token.
        readIndex = 0;
    }

    // ---- load config from .cfg file ----

    public final void loadConfig(String path) {
        String d = null;
        ConfigFile config = new ConfigFile(path);
        carCount = config.getInt("car.number");
        trackCount = config.getInt("track.number");
        recordCount = config.getInt("track.best_time_num");
        championshipTrackNum = config.getInt("championship.track_num");
        // Allocation and defaults need all four counts, so they are read first.
        allocateCarArrays();
        allocateTrackArrays();
        allocateChampionshipArrays();
        resetDefaults();
        String prefix = "car.";
        for (int i = 0; i < carCount; i++) {
            // Keys are built per index, so car 2's grip is read from "car.car2.grip".
            carNames[i] = config.getString(prefix + "car" + i + ".name");
            carSkills[i] = config.getInt(prefix + "car" + i + ".skill");
            carTopSpeeds[i] = config.getInt(prefix + "car" + i + ".topspeed");
            carAccelerations[i] = config.getInt(prefix + "car" + i + ".acceleration");
            carSteerwheels[i] = config.getInt(prefix + "car" + i + ".steerwheel");
            carGrips[i] = config.getInt(prefix + "car" + i + ".grip");
        }
        prefix = "track.";
        for (int i = 0; i < trackCount; i++) {
            trackIds[i] = config.getString(prefix + "track" + i + ".name");
            trackDistances[i] = config.getInt(prefix + "track" + i + ".distance");
            stageUnlocked[i] = config.getInt(prefix + "track" + i + ".status");
            trackCycleNums[i] = config.getInt(prefix + "track" + i + ".cyclenum");
            quickRallyCarNums[i] = config.getInt(prefix + "track" + i + ".quick_rally_car_num");
            // Each track's row comes straight from the config, so row lengths may differ between
            // tracks.
            quickRallyCarSkills[i] = config.getIntArray(prefix + "track" + i + ".quick_rally_car_skill");
        }
        prefix = "championship.";
        // Read again under the same key; the array getters below then replace the arrays allocated
        // above, except championshipCarSkills, whose rows are set one per stage in the loop.
        championshipTrackNum = config.getInt(prefix + "track_num");
        championshipTrackNames = config.getStringArray(prefix + "trackname");
        passConditionPos = config.getIntArray(prefix + "pass_condition_pos");
        passConditionTime = config.getIntArray(prefix + "pass_condition_time");
        championshipCarNums = config.getIntArray(prefix + "carnum");
        for (int i = 0; i < championshipTrackNum; i++)
            championshipCarSkills[i] = config.getIntArray(prefix + "carskill" + i);
    }
}
