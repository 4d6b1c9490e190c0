// Stand-in for Google Mobile Ads: a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Adaptive banner size for the given width in dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Height fixed at 50; the library's varies by device.
        return new AdSize(width, 50);
    }

    /**
     * Banner size for the given width in dp.
     */
    public static AdSize b(Context context, int width) {
        return new AdSize(width, 50);
    }
}
