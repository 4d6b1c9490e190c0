// Stand-in for Google Mobile Ads: a blank rewarded interstitial ad that earns no reward.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.BlankFullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedInterstitialAd extends BlankFullScreenAd {
    public static void load(Context context, String adUnitId, AdRequest request,
                            RewardedInterstitialAdLoadCallback loadCallback) {
        answer(loadCallback, new RewardedInterstitialAd());
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        // Never calls rewardListener, unlike the SDK.
        showBlank();
    }
}
