// Stand-in for mobile-ffmpeg: the last run's output and the progress callback.
package com.arthenica.mobileffmpeg;

public class Config {
    static volatile String lastOutput = "";
    static volatile StatisticsCallback statisticsCallback;

    /**
     * Registers the callback that receives each progress line of the runs that follow.
     */
    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    /**
     * The whole output (stdout and stderr) of the last finished run.
     */
    public static String getLastCommandOutput() {
        return lastOutput;
    }
}
