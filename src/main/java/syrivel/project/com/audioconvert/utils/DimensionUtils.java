package syrivel.project.com.audioconvert.utils;

import android.content.Context;

/**
 * Converts density-independent pixels to screen pixels.
 */
public class DimensionUtils {

    /**
     * Rounds to the nearest pixel, so 10dp at density 1.5 gives 15.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
