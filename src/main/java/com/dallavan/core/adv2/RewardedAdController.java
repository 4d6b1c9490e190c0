/*
 * Rewarded format. It loads one RewardedAd and shows it through showAd, with a listener for each
 * call that replaces the Builder's listener. It forwards reward-earned events through handleReward
 * and reloads after dismissal. The overridden load() drops the ads-off check, so rewarded ads load
 * even when ads are switched off. adManager's active count rises when the ad is shown and falls
 * when it is dismissed.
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
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardedAdController extends AdController {

    private static final String TAG = "e";
    private RewardedAd rewardedAd;

    protected RewardedAdController(Builder builder) {
        super(builder.context, builder.unitId, builder.listener);
    }

    @Override
    protected boolean doShow() {
        return false;
    }

    /**
     * The RewardItem's amount and type are not passed on; the listener only learns that a reward
     * was earned.
     */
    private void handleReward(RewardItem rewardItem) {
        Log.d(TAG, "onUserEarnedReward");
        if (listener != null) {
            listener.onUserEarnedReward();
        }
    }

    @Override
    protected void loadAd() {
        Log.d(TAG, "Loading rewarded ad");
        RewardedAd.load(this.context, this.adUnitId,
                createAdRequest(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        super.onAdLoaded(ad);
                        Log.d(TAG, "onRewardedAdLoaded");

                        rewardedAd = ad;
                        isLoading.set(false);

                        if (listener != null)
                            listener.onAdLoaded(RewardedAdController.this);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.d(TAG, "onRewardedAdFailedToLoad");
                        rewardedAd = null;
                        isLoading.set(false);
                        if (listener != null)
                            listener.onAdFailedToLoad(RewardedAdController.this, loadAdError.getCode());
                    }
                });
    }

    /**
     * Unlike the base load(), this does not check the ads-off switch; only a load already running
     * stops it.
     */
    @Override
    public void load() {
        if (isLoading.get()) return;
        isLoading.set(true);
        loadAd();
    }


    public void clear() {
        if (rewardedAd != null) {
            rewardedAd = null;
        }

    }

    public boolean showAd(Activity activity, AdListener listener) {
        Log.d(TAG, "showing rewarded ad");
        // The listener is replaced before the availability check, so even when this returns false,
        // the events of the load it starts go to this listener.
        this.listener = listener;
        if (rewardedAd != null) {
            // A new callback is attached on each call, before show().
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    Log.d(TAG, "onRewardedAdFailedToShow");
                    if (RewardedAdController.this.listener != null)
                        RewardedAdController.this.listener.onAdFailedToShow(adError.getMessage());
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    Log.d(TAG, "onRewardedAdClosed");
                    adManager.decrementActiveAdCount();
                    // Drops the shown ad and starts a reload before reporting dismissal, so a show
                    // asked for before that load finishes only waits for it.
                    rewardedAd = null;
                    load();
                    if (RewardedAdController.this.listener != null)
                        RewardedAdController.this.listener.onAdDismissed(RewardedAdController.this);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    adManager.incrementActiveAdCount();
                }
            });
            // Returns true as soon as the show is requested. A failed show is reported later,
            // through onAdFailedToShow.
            rewardedAd.show(activity,
                    this::handleReward);
            return true;
        } else {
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

        public RewardedAdController build() {
            return new RewardedAdController(this);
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
