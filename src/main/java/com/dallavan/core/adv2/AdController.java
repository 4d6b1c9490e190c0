/*
 * Base for the full-screen and banner ad controllers. It holds the context, unit id and listener
 * each subclass uses, plus an app-wide ads-off switch stored in private SharedPreferences, so the
 * switch survives restarts and is read fresh on every call. Callers use load(), which returns
 * early when ads are off or a load is already running; otherwise it sets isLoading and hands off
 * to the subclass's loadAd(). tryShow() checks the same switch before calling doShow().
 */
package com.dallavan.core.adv2;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdRequest;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AdController {
    private static final String PREFS_NAME = "com.ad_base.prefs";
    private static final String DISABLE_AD_KEY = "com.ad_base.prefs.disable_ad";

    private AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Set by load() before loadAd(). Subclasses clear it from their load callbacks; until one
     * does, every later load() returns without loading.
     */
    protected AtomicBoolean isLoading = new AtomicBoolean(false);

    /**
     * Assigned after construction through setAdManager. Subclasses use it in their show callbacks
     * to count on-screen ads, so it must be set before any show.
     */
    protected AdManager adManager;

    protected String adUnitId;
    protected Context context;
    protected AdListener listener;

    protected AdController(Context context, String id, AdListener listener) {
        this.context = context;
        this.adUnitId = id;
        this.listener = listener;
    }

    /**
     * apply() writes to disk in the background but updates the in-memory preferences at once, so
     * isAdsDisabled sees the new value on its next call.
     */
    protected static void setAdsDisabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(DISABLE_AD_KEY, true);
        editor.apply();
    }

    protected static void setAdsEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(DISABLE_AD_KEY, false);
        editor.apply();
    }

    /**
     * A null context, or a key that was never written, both read as "ads enabled".
     */
    protected static boolean isAdsDisabled(Context context) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getBoolean(DISABLE_AD_KEY, false);
        }
        return false;
    }

    protected AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    protected abstract void loadAd();

    protected abstract boolean doShow();

    public void load() {
        if (isAdsDisabled(this.context))
            return;
        if (isLoading.get())
            return;
        isLoading.set(true);
        loadAd();
    }

    public void destroy() {
        this.destroyed.set(true);
    }

    public void setAdManager(AdManager adManager) {
        this.adManager = adManager;
    }

    public boolean tryShow() {
        if (isAdsDisabled(this.context))
            return false;

        return this.doShow();
    }


    /**
     * The implementations in these files pass the reporting controller or manager as ad, not the
     * SDK ad object.
     */
    public interface AdListener {
        void onUserEarnedReward();

        void onAdLoaded(Object ad);

        void onAdDismissed(Object ad);

        void onAdShown(Object ad);

        void onAdFailedToLoad(Object ad, int error);

        void onAdFailedToShow(String error);
    }

}
