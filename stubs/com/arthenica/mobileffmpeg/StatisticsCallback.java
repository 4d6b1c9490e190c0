// Stand-in for mobile-ffmpeg: the callback that takes each progress report.
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
