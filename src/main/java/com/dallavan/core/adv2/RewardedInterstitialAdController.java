/*
 * Rewarded-interstitial format. Unlike the rewarded controller, it attaches the full-screen
 * callback when the ad loads rather than when it is shown. That callback reports to no listener:
 * only rewards reach the listener, and load failures are only logged. load() is overridden to skip
 * the ads-off check. A dismissal drops the ad, lowers the active count and reloads; a failed show
 * only drops the ad, and the next showAd starts the load.
 */
package com.dallavan.core.adv2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

public class RewardedInterstitialAdController extends AdController {

    private static final String TAG = "g";

    private RewardedInterstitialAd rewardedInterstitialAd = null;

    protected RewardedInterstitialAdController(Builder builder) {
        super(builder.context, builder.unitId, builder.listener);
    }

    @Override
    protected boolean doShow() {
        return false;
    }

    private void handleReward(RewardItem rewardItem) {
        if (listener != null) {
            listener.onUserEarnedReward();
        }
    }

    @Override
    protected void loadAd() {
        Log.d(TAG, "Loading RewardedInterstitialAd ad");
        RewardedInterstitialAd.load(this.context, this.adUnitId,
                createAdRequest(), new RewardedInterstitialAdLoadCallback() {

                    @Override
                    public void onAdLoaded(@NonNull RewardedInterstitialAd ad) {
                        // The super call receives the field's previous value, because it runs
                        // before the assignment below.
                        super.onAdLoaded(rewardedInterstitialAd);
                        rewardedInterstitialAd = ad;
                        isLoading.set(false);
                        // Attached again on each load, since each load delivers a new ad object.
                        rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                adManager.decrementActiveAdCount();
                                rewardedInterstitialAd = null;
                                load();
                            }

                            // No reload here; the next showAd call finds the field null and starts
                            // one.
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                rewardedInterstitialAd = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                adManager.incrementActiveAdCount();
                            }
                        });
                        Log.d(TAG, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        isLoading.set(false);
                        Log.e(TAG, "onAdFailedToLoad");
                    }
                });
    }

    @Override
    public void load() {
        // Only a load already running stops this; the ads-off switch is not checked.
        if (isLoading.get()) return;
        isLoading.set(true);
        loadAd();
    }


    public void clear() {
        if (rewardedInterstitialAd != null) {
            rewardedInterstitialAd = null;
        }
    }

    /**
     * Unlike the interstitial path, this does not check the active-ad count before showing. The
     * new listener takes effect for rewards from this show. It returns true once the show is
     * requested.
     */
    public boolean showAd(Activity activity, AdController.AdListener listener) {
        Log.d(TAG, "showing BRewardedInterstitialAd");
        this.listener = listener;
        if (rewardedInterstitialAd != null) {
            rewardedInterstitialAd.show(activity,
                    this::handleReward);
            return true;
        } else {
            this.load();
        }
        return false;
    }

    public static class Builder {
        private String unitId;
        private AdController.AdListener listener;
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public RewardedInterstitialAdController build() {
            return new RewardedInterstitialAdController(this);
        }

        public Builder setListener(AdController.AdListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setUnitId(String unitId) {
            this.unitId = unitId;

            return this;
        }
    }
}
