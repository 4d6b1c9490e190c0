// Stand-in for Google Mobile Ads: a blank interstitial ad.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.BlankFullScreenAd;

public class InterstitialAd extends BlankFullScreenAd {
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        // Unlike Google's load, this never fails.
        answer(loadCallback, new InterstitialAd());
    }

    public void show(Activity activity) {
        showBlank();
    }
}
