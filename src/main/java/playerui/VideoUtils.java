/*
 * Static helpers for the player UI covering colors, clock-style time text, screen width and theme
 * lookups. Each theme lookup builds a one-attribute TypedArray, reads index 0 with a fallback and
 * recycles the array in a finally block.
 */
package playerui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.annotation.AttrRes;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideoUtils {
    /**
     * Scales the existing alpha by ratio and rounds while keeping RGB; alpha 200 with ratio 0.5
     * gives 100.
     */
    public static int withAlpha(int color, float ratio) {
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(alpha, r, g, b);
    }

    /**
     * say_negative only prepends a minus sign; the digits always come from millis as given.
     */
    public static String formatTime(long millis, boolean say_negative) {
        long h = TimeUnit.MILLISECONDS.toHours(millis);
        long m = TimeUnit.MILLISECONDS.toMinutes(millis);
        long s = TimeUnit.MILLISECONDS.toSeconds(millis);

        // Hours show only for a full hour or more: 3,725,000 ms gives h=1, m=62, s=3725, printed
        // 01:02:05; below an hour minutes are not wrapped, e.g. 59:59.
        if (h > 0) {
            return String.format(Locale.getDefault(), "%s%02d:%02d:%02d",
                    say_negative ? "-" : "",
                    h,
                    m - TimeUnit.HOURS.toMinutes(h),
                    s - TimeUnit.MINUTES.toSeconds(m));
        } else {
            return String.format(Locale.getDefault(), "%s%02d:%02d",
                    say_negative ? "-" : "",
                    m,
                    s - TimeUnit.MINUTES.toSeconds(m));
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isDarkColor(int color) {
        // Weights RGB by luma factors 0.299, 0.587 and 0.114; darkness of 0.5 or more counts as
        // dark, so black gives 1.0 and white gives 0.0.
        double darkness = 1.0 - (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114) / 255.0d;
        if (darkness < 0.5d) {
            return false;
        }
        return true;
    }

    public static int getThemeColorOrDefault(Context context, @AttrRes final int resid, final int defaultColor) {
        final TypedArray a = context.getTheme()
                .obtainStyledAttributes(new int[]{ resid });
        // The finally block recycles the TypedArray even when getColor throws.
        try {
            return a.getColor(0, defaultColor);
        }
        finally {
            a.recycle();
        }
    }

    public static int getThemeColor(Context context, @AttrRes final int resid) {
        return getThemeColorOrDefault(context, resid, Color.TRANSPARENT);
    }

    public static Drawable getThemeDrawable(Context context, @AttrRes final int resid) {
        return getThemeDrawableOrDefault(context, resid, null);
    }

    private static Drawable getThemeDrawableOrDefault(Context context, @AttrRes final int resid,
                                                      Drawable defaultVal) {
        final TypedArray a = context.getTheme()
                .obtainStyledAttributes(new int[]{ resid });
        try {
            Drawable draw = a.getDrawable(0);
            return draw != null ? draw : defaultVal;
        }
        finally {
            a.recycle();
        }
    }
}
