/*
 * Loads and shows one interstitial at a time. load() from the base class starts
 * InterstitialAd.load; the callbacks store or clear the ad, reset isLoading and report to the
 * listener, which is AdManager when it builds this controller. showAd shows only when no other
 * full-screen ad is counted active. Otherwise, or with no ad loaded, it calls load() and returns
 * false. After a dismissal it reports and loads the next ad, and loadLock serializes the listener
 * calls made from the load and dismissal callbacks.
 */
package com.dallavan.core.adv2;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialAdController extends AdController {

    /**
     * Null until a load succeeds, and cleared again when the ad is shown, when a load fails, or by
     * clear().
     */
    private InterstitialAd interstitialAd;
    private final Object loadLock = new Object();

    protected InterstitialAdController(Builder builder) {
        super(builder.context, builder.unitId, builder.listener);

    }

    @Override
    protected void loadAd() {
        InterstitialAd.load(this.context, this.adUnitId, createAdRequest(),new InterstitialAdLoadCallback(){
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                interstitialAd = null;
                isLoading.set(false);
                synchronized (loadLock) {
                    if (listener != null) {
                        listener.onAdFailedToLoad(InterstitialAdController.this, loadAdError.getCode());
                    }
                }
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                super.onAdLoaded(ad);
                interstitialAd = ad;
                isLoading.set(false);
                synchronized (loadLock) {
                    if (listener != null) {
                        listener.onAdLoaded(InterstitialAdController.this);
                    }
                }
            }
        });
    }

    /**
     * Drops the held ad but does not cancel a load in progress, whose result will set the field
     * again.
     */
    protected void clear() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }

    }

    /**
     * Interstitials are shown through showAd; tryShow on this class reaches this and returns
     * false.
     */
    @Override
    protected boolean doShow() {
        return false;
    }

    public boolean showAd(Activity activity) {
        if (interstitialAd != null) {
            // A new callback is attached on each call, before show().
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    // Undoes the count taken when show() returned, as no dismissal will follow.
                    adManager.decrementActiveAdCount();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    // Nulled as soon as the ad is on screen, so a repeated showAd cannot show it
                    // again.
                    interstitialAd = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    // Cleared so the load() below is not skipped.
                    isLoading.set(false);
                    adManager.decrementActiveAdCount();
                    synchronized (loadLock) {
                        if (listener != null) {
                            listener.onAdDismissed(InterstitialAdController.this);
                        }
                        load();
                    }
                }
            });
            // The count is raised right after show() returns, before onAdShowedFullScreenContent,
            // so a second showAd made in between already sees the ad as active.
            if (adManager.getActiveAdCount() == 0) {
                interstitialAd.show(activity);
                adManager.incrementActiveAdCount();
                return true;
            }
            // Another ad is active. The held ad is kept, but if no load is running, load() starts
            // one whose result replaces it.
            this.load();
        }else {
            this.load();
        }
        return false;
    }

    public static class Builder {
        private String unitId;
        private AdListener listener;

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public InterstitialAdController build() {
            return new InterstitialAdController(this);
        }

        public Builder setListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setUnitId(String unitId) {
            this.unitId = unitId;
            return this;
        }
    }
}
