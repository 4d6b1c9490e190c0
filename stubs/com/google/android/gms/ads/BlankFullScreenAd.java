// Stand-in for Google Mobile Ads: what the blank full-screen ads (interstitial, rewarded,
// rewarded interstitial, app-open) share.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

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
     * Reports the ad shown and then dismissed, both on the main looper. No reward is earned. While
     * the app is not in the foreground it reports a failure to show instead.
     */
    protected void showBlank() {
        Handler handler = new Handler(Looper.getMainLooper());
        if (!ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            handler.post(() -> {
                if (callback != null) {
                    callback.onAdFailedToShowFullScreenContent(new AdError(0, "app not in the foreground"));
                }
            });
            return;
        }
        handler.post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
        });
        // Dismissed at once; a real ad waits for the user to close it.
        handler.post(() -> {
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
