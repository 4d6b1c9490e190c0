// Stand-in for Google Mobile Ads: a reward (the stand-in never grants one).
package com.google.android.gms.ads.rewarded;

/**
 * Has no getAmount or getType, unlike the SDK.
 */
public interface RewardItem {
}
