// Stand-in for Google Mobile Ads: the view that holds a native ad.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private NativeAd nativeAd;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds the ad to this view.
     */
    public void setNativeAd(NativeAd nativeAd) {
        // Only stored, unlike the SDK.
        this.nativeAd = nativeAd;
    }
}
