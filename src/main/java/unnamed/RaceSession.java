/*
 * Holds the level, track and car configuration for one race and formats race times as text.
 */
package unnamed;

public final class RaceSession {

    // flags
    public boolean previewMode = false;

    // config
    public static final String[][] menuItems = {
        { "Resume Race" },
        { "Restart Race" },
        { "Sound", "OFF", "ON" },
        { "Abort Race" },
        { "Exit To Main menu" },
        { "Exit Game" }
    };

    // state
    public int[] raceParams;
    public int[][] results;
    public ConfigFile levelConfig;
    public ConfigFile trackConfig;
    public String[] carConfigPaths;
    public int mode = -1;
    public int trackIndex = 0;
    public int carIndex;

    public RaceSession(ConfigFile levelConfig, ConfigFile trackConfig, String[] carConfigPaths, int[] raceParams) {
        String[] confirmItems = { "Are you sure?", "No", "Yes" };
        this.levelConfig = levelConfig;
        this.trackConfig = trackConfig;
        this.carConfigPaths = carConfigPaths;
        this.raceParams = raceParams;
    }

    /**
     * Takes milliseconds and returns minutes, seconds and hundredths as mm:ss:cc; 125430 is 125
     * seconds, giving minutes 2, seconds 5 and hundredths 43, so "02:05:43".
     */
    public final String formatTime(int time) {
        String m = twoDigits(time / 1000 / 60);
        String s = twoDigits(time / 1000 % 60);
        String centis = twoDigits(time / 10 % 100);
        return new StringBuffer().append(m).append(":").append(s).append(":").append(centis).toString();
    }

    private String twoDigits(int n) {
        // Negative values print without a sign, and values of 100 or more print all their digits.
        if (n < 0)
            n = -n;
        if (n < 10)
            return new StringBuffer().append("0").append(n).toString();
        return new StringBuffer().append("").append(n).toString();
    }
}
