// Stand-in for Google Mobile Ads: what the blank full-screen ads (interstitial, rewarded,
// rewarded interstitial, app-open) share.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class BlankFullScreenAd {
    private FullScreenContentCallback callback;

    /**
     * Answers the load on the main looper with the blank ad.
     */
    protected static <AdT> void answer(AdLoadCallback<AdT> loadCallback, AdT ad) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(ad));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * Reports the ad shown and then dismissed, both on the main looper. No reward is earned.
     */
    protected void showBlank() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (callback != null) {
                callback.d();
            }
        });
        handler.post(() -> {
            if (callback != null) {
                callback.a();
            }
        });
    }
}
