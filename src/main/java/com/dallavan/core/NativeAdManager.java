package com.dallavan.core;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the native ads shown in the lists' ad rows. The list is shared, so adapters that took it
 * earlier see ads added later; it stays empty until something adds to it.
 */
public class NativeAdManager {
    private static NativeAdManager instance;

    private final List<NativeAd> nativeAds = new ArrayList<>();

    /**
     * Synchronized so that two threads asking at once still share one instance.
     */
    public static synchronized NativeAdManager getInstance() {
        if (instance == null) instance = new NativeAdManager();
        return instance;
    }

    /**
     * Returns the live list itself, not a copy, so whatever is added reaches every holder.
     */
    public List<NativeAd> getNativeAds() {
        return nativeAds;
    }
}
