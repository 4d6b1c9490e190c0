/*
 * Loads and shows an app-open ad when the app comes back to the foreground. It registers for
 * activity callbacks to track the current activity, and as a process lifecycle observer, so each
 * app-wide ON_START calls showAdIfAvailable with that activity. A loaded ad is usable for up to 4
 * hours; a missing or stale ad triggers a load instead of a show. Showing also needs the AdManager
 * gates: no other full-screen ad active, the interval elapsed, ads not switched off, and this
 * instance not disabled. After a dismissal or a failed show, the ad is dropped, a reload starts
 * and the close listener fires.
 */
package com.dallavan.core.adv2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    private static final String TAG = AppOpenManager.class.getSimpleName();
    private AdController.AdListener listener;

    public interface OnCloseListener {
        void onClose();
    }

    private OnCloseListener closeListener;

    /**
     * Static, so it is shared by every instance. Set when the ad appears and cleared on dismissal.
     */
    public static boolean isShowingAd = false;

    private AppOpenAd appOpenAd = null;
    private final AppOpenAd.AppOpenAdLoadCallback loadCallback;

    private final Application application;
    private Activity currentActivity;

    private final String adUnitId;
    private final int orientation;

    /**
     * Time in milliseconds of the last successful load; stays 0 until then. isAdAvailable checks
     * for an ad before using it.
     */
    private long loadTime = 0;



    /**
     * Used without a null check in the show path, so it must be set before the first show;
     * AdManager sets it right after construction.
     */
    private AdManager adManager;


    private final AtomicBoolean isDisabled = new AtomicBoolean(false);

    protected AppOpenManager(Application application, String adId, int orientation) {
        this.orientation = orientation;
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);
        this.adUnitId = adId;
        // One callback object is reused for every load request.
        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull AppOpenAd ad) {
                super.onAdLoaded(ad);
                appOpenAd = ad;
                loadTime = (new Date()).getTime();
                if (listener != null)
                    listener.onAdLoaded(AppOpenManager.this);
                Log.d(TAG, "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                if (listener != null)
                    listener.onAdFailedToLoad(AppOpenManager.this, loadAdError.getCode());
                Log.d(TAG, "onAdFailedToLoad");
            }
        };
        // ProcessLifecycleOwner's ON_START fires when the app as a whole enters the foreground,
        // not once per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public AppOpenManager(Application application, String adId) {
        this(application, adId, 1);
    }

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * The int-by-long product is computed as a long. For example, hours=4 gives 14,400,000 ms, so
     * an ad loaded 3 h 59 min ago still counts.
     */
    private boolean wasLoadedWithinHours(long hours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        int numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * hours));
    }

    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadedWithinHours(4);
    }



    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared when any activity is destroyed, not only the current one. A later onStart then
        // passes null, and the show gate refuses it.
        currentActivity = null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable(currentActivity);
    }

    /**
     * A fresh ad is kept; a stale one is replaced by the new load's result.
     */
    public void loadAd() {
        if (isAdAvailable()) {
            return;
        }
        AppOpenAd.load(application, adUnitId,
                createAdRequest(), orientation, loadCallback);
        Log.d(TAG, "loadAd");
    }

    /**
     * No method here clears the flag, so disabling lasts for this instance's lifetime.
     */
    public void disable() {
        isDisabled.set(true);
    }


    public void setAdListener(AdController.AdListener listener) {
        this.listener = listener;
    }

    public void setAdManager(AdManager adManager) {
        this.adManager = adManager;
    }

    public void setCloseListener(OnCloseListener closeListener){
        this.closeListener = closeListener;
    }

    /**
     * Shows the ad if one isn't already showing.
     */
    public boolean showAdIfAvailable(Activity activity) {
        if (!isShowingAd && isAdAvailable()) {
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // The failed ad is dropped and replaced, and the caller told it closed.
                            appOpenAd = null;
                            loadAd();
                            if (closeListener != null){
                                closeListener.onClose();
                            }
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            if (listener != null)
                                listener.onAdDismissed(AppOpenManager.this);

                            // Pairs with the increment in onAdShowedFullScreenContent.
                            adManager.decrementActiveAdCount();

                            appOpenAd = null;
                            isShowingAd = false;
                            loadAd();
                            if (closeListener != null){
                                closeListener.onClose();
                            }
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                            adManager.incrementActiveAdCount();
                            if (listener != null)
                                listener.onAdShown(AppOpenManager.this);
                        }
                    };

            // The conditions short-circuit in order. canShowInterstitial runs only when no ad is
            // active, and it restarts the shared interval as soon as it passes, even if the later
            // checks (ads off, disabled, null activity) then refuse the show.
            if (adManager.getActiveAdCount() == 0 &&
                    adManager.canShowInterstitial()  &&
                    !AdManager.isAdsDisabled(this.application) &&
                    !this.isDisabled.get() && activity != null) {
                appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
                appOpenAd.show(activity);
                return true;
            }

        } else {
            // Reached when an ad is already showing or none is available.
            loadAd();
        }
        return false;
    }


}
