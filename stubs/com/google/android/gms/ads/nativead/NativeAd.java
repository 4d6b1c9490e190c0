// Stand-in for Google Mobile Ads: a blank native ad.
package com.google.android.gms.ads.nativead;

public class NativeAd {
}
