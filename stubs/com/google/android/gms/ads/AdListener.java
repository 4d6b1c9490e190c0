// Stand-in for Google Mobile Ads: the events of a banner AdView.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    /**
     * The ad was loaded.
     */
    public void onAdLoaded() {
    }
}
