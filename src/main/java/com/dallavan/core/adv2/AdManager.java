/*
 * Central coordinator, built once from the Application through Builder. It initializes the Mobile
 * Ads SDK, may create an AppOpenManager, and becomes the instance that getInstance() returns.
 * loadAds() lazily creates the interstitial controller, plus the rewarded and
 * rewarded-interstitial controllers when their unit ids were set, and starts their loads; the show
 * methods route to them. One lastShownTime is shared by interstitials and app-open ads (through
 * canShowInterstitial), so both keep a single interval. activeAdCount is raised by controllers
 * while a full-screen ad is on screen, so no second one is shown over it. As listener of the
 * controllers it creates, it forwards their events to an optional app listener.
 */
package com.dallavan.core.adv2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.concurrent.atomic.AtomicInteger;

public class AdManager implements AdController.AdListener {
    /**
     * Holds the first AdManager built; it is null before any build, and later builds do not
     * replace it.
     */
    private static AdManager instance = null;
    private AppOpenManager appOpenManager;

    private InterstitialAdController interstitialController;
    private RewardedAdController rewardedController;

    private RewardedInterstitialAdController rewardedInterstitialController;

    /**
     * Minimum gap between interstitial or app-open shows, in milliseconds. At 0, any positive
     * elapsed time passes the check.
     */
    private int interstitialIntervalMs = 0;
    /**
     * Wall-clock time in milliseconds of the last gate pass or dismissal. It starts at 0, so the
     * first interval check always passes.
     */
    private long lastShownTime = 0;

    private String bannerUnitId;
    private String nativeUnitId;
    private String interstitialUnitId;
    private String rewardedUnitId;
    private String rewardedInterstitialUnitId;
    private String splashUnitId;
    private String appOpenUnitId;

    private Context context;

    private AdController.AdListener listener;

    private boolean rewardedInterstitialEnabled;
    private boolean rewardedEnabled;

    /**
     * Number of full-screen ads currently on screen. Show paths require it to be 0 before showing.
     */
    private AtomicInteger activeAdCount = new AtomicInteger(0);

    public static void warmUp() {

    }

    public static AdManager getInstance() {
        return instance;
    }

    private static void onInitialized(InitializationStatus initializationStatus) {

    }

    private AdManager(Builder builder) {

        bannerUnitId = builder.bannerUnitId;
        nativeUnitId = builder.nativeUnitId;
        interstitialUnitId = builder.interstitialUnitId;
        rewardedUnitId = builder.rewardedUnitId;
        rewardedInterstitialUnitId = builder.rewardedInterstitialUnitId;
        splashUnitId = builder.splashUnitId;
        appOpenUnitId = builder.appOpenUnitId;
        context = builder.application;
        // For example, 30 seconds becomes 30000 ms.
        interstitialIntervalMs = builder.interstitialIntervalSeconds * 1000;
        rewardedEnabled = builder.rewardedEnabled;
        rewardedInterstitialEnabled = builder.rewardedInterstitialEnabled;

        // The completion callback does nothing, so nothing here waits for initialization before
        // loadAds.
        MobileAds.initialize(context, AdManager::onInitialized);

        MobileAds.k(builder.testMode);

        // appOpenManager stays null when app-open is disabled. showAppOpenAd then returns false
        // and setAppOpenCloseListener does nothing.
        if (builder.appOpenEnabled) {
            appOpenManager = new AppOpenManager(builder.application, appOpenUnitId, builder.appOpenOrientation);
            // The manager becomes the app-open listener, so those events reach the app listener
            // through the forwarding methods below.
            appOpenManager.setAdListener(this);
            appOpenManager.setAdManager(this);
        }

        // Only the first AdManager built becomes the shared instance.
        if (instance == null) {
            instance = this;
        }


    }

    /**
     * Safe to call repeatedly: each controller is created once until destroyAds nulls it, and
     * AppOpenManager.loadAd skips while a fresh ad is held. The interstitial controller is always
     * created, even when no interstitial unit id was set.
     */
    public void loadAds() {
        if (appOpenManager != null)
            appOpenManager.loadAd();

        if (interstitialController == null) {
            interstitialController = new InterstitialAdController.Builder(context)
                    .setUnitId(interstitialUnitId)
                    .setListener(this)
                    .build();
            interstitialController.setAdManager(this);
            interstitialController.load();
        }
        // rewardedEnabled is true only if setRewardedUnitId was called on the Builder.
        if (rewardedEnabled && rewardedController == null) {
            rewardedController = new RewardedAdController.Builder(context)
                    .setListener(this)
                    .setUnitId(rewardedUnitId)
                    .build();
            rewardedController.setAdManager(this);
            rewardedController.load();

        }
        if (rewardedInterstitialEnabled && rewardedInterstitialController == null) {
            rewardedInterstitialController = new RewardedInterstitialAdController.Builder(context)
                    .setListener(this)
                    .setUnitId(rewardedInterstitialUnitId)
                    .build();
            rewardedInterstitialController.setAdManager(this);
            rewardedInterstitialController.load();
        }
    }

    public boolean showAppOpenAd(Activity activity) {
        return this.appOpenManager != null && this.appOpenManager.showAdIfAvailable(activity);
    }


    public static class Builder {
        private String bannerUnitId;
        private String nativeUnitId;
        private String interstitialUnitId;
        private String rewardedUnitId;
        private String splashUnitId;
        private String appOpenUnitId;
        private int appOpenOrientation = 1;
        private int interstitialIntervalSeconds = 0;
        private boolean appOpenEnabled = false;
        private boolean rewardedInterstitialEnabled = false;
        /**
         * The enable flags for the rewarded formats are set only by the matching unit-id setters.
         */
        private boolean rewardedEnabled = false;
        private String rewardedInterstitialUnitId;

        private boolean testMode = false;
        private Application application;

        public Builder(Application application) {
            this.application = application;

        }

        public AdManager build() {
            return new AdManager(this);
        }

        public Builder setAppOpenEnabled(boolean appOpenEnabled) {
            this.appOpenEnabled = appOpenEnabled;
            return this;
        }

        public Builder setTestMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }


        public Builder setInterstitialIntervalSeconds(int seconds) {
            this.interstitialIntervalSeconds = seconds;
            return this;
        }


        public Builder setBannerUnitId(String bannerUnitId) {
            this.bannerUnitId = bannerUnitId;
            return this;
        }

        public Builder setNativeUnitId(String nativeUnitId) {
            this.nativeUnitId = nativeUnitId;
            return this;
        }

        public Builder setInterstitialUnitId(String interstitialUnitId) {
            this.interstitialUnitId = interstitialUnitId;
            return this;
        }


        public Builder setSplashUnitId(String splashUnitId) {
            this.splashUnitId = splashUnitId;
            return this;
        }

        public Builder setAppOpenUnitId(String appOpenUnitId) {
            this.appOpenUnitId = appOpenUnitId;
            return this;
        }

        public Builder setAppOpenOrientation(int orientation) {
            this.appOpenOrientation = orientation;
            return this;
        }

        /**
         * Setting the unit id also enables the format, so there is no separate enable switch.
         */
        public Builder setRewardedUnitId(String rewardedId) {
            this.rewardedEnabled = true;
            this.rewardedUnitId = rewardedId;
            return this;
        }

        public Builder setRewardedInterstitialUnitId(String rewardedInterstitialUnitId) {
            this.rewardedInterstitialEnabled = true;
            this.rewardedInterstitialUnitId = rewardedInterstitialUnitId;
            return this;
        }

    }


    public void setAdListener(AdController.AdListener listener) {
        this.listener = listener;
    }

    public boolean showInterstitialAd(Activity activity) {
        synchronized (this) {
            return this.showInterstitialAdWithOverride(activity, false);
        }
    }

    /**
     * With no controller yet, it triggers loadAds and returns false, so the caller has to try
     * again later. override skips the interval but still restarts it. For example, with a 30000 ms
     * interval and a last show at t=100000, a call at t=120000 fails (20000 is not over 30000) and
     * one at t=131000 passes. lastShownTime is stamped before showAd, so the interval restarts
     * even if no ad was loaded.
     */
    public boolean showInterstitialAdWithOverride(Activity activity, boolean override) {
        synchronized (this) {
            if (interstitialController == null) {
                loadAds();
                return false;
            }
            if (override) {
                lastShownTime = System.currentTimeMillis();
                return interstitialController.showAd(activity);
            }
            if (System.currentTimeMillis() - lastShownTime > interstitialIntervalMs) {
                lastShownTime = System.currentTimeMillis();
                return interstitialController.showAd(activity);
            }
            return false;
        }
    }

    public static void disableAds(Context context) {
        AdController.setAdsDisabled(context);
    }

    public static void enableAds(Context context) {
        AdController.setAdsEnabled(context);
    }

    public static boolean isAdsDisabled(Context context) {
        return AdController.isAdsDisabled(context);
    }

    public void setAppOpenCloseListener(AppOpenManager.OnCloseListener listener){
        if (this.appOpenManager != null)
            this.appOpenManager.setCloseListener(listener);
    }

    /**
     * Returns false when rewarded was not enabled or loadAds has not run yet. The listener given
     * here replaces the controller's listener, so later events from that controller go to the
     * caller, not to this manager.
     */
    public boolean showRewardedAd(Activity activity, AdController.AdListener listener) {
        if (rewardedController != null)
            return rewardedController.showAd(activity, listener);
        return false;
    }

    public boolean showRewardedInterstitialAd(Activity activity, AdController.AdListener listener) {
        if (rewardedInterstitialController != null)
            return rewardedInterstitialController.showAd(activity, listener);
        return false;
    }

    /**
     * clear() drops each loaded ad, and nulling the fields makes the next loadAds create fresh
     * controllers. The app-open manager is left as it is.
     */
    public void destroyAds() {
        if (interstitialController != null) {
            interstitialController.clear();
            interstitialController = null;
        }
        if (rewardedController != null) {
            rewardedController.clear();
            rewardedController = null;
        }
        if (rewardedInterstitialController != null) {
            rewardedInterstitialController.clear();
            rewardedInterstitialController = null;
        }
    }

    /**
     * Uses the interval passed in rather than the configured one, and shows through tryShow
     * (ads-off switch, then doShow) instead of showAd.
     */
    public boolean showInterstitialIfIntervalElapsed(int intervalSeconds) {
        synchronized (this) {
            if (interstitialController == null) {
                loadAds();
                return false;
            }
            if (System.currentTimeMillis() - lastShownTime > intervalSeconds * 1000) {
                lastShownTime = System.currentTimeMillis();
                return interstitialController.tryShow();
            }
            return false;
        }
    }

    public void incrementActiveAdCount() {
        activeAdCount.set(activeAdCount.get() + 1);
    }

    public void decrementActiveAdCount() {
        activeAdCount.set(activeAdCount.get() - 1);
    }

    public int getActiveAdCount() {
       return activeAdCount.get();
    }

    // Also restarts the interval when it returns true.
    public boolean canShowInterstitial() {
        // AppOpenManager calls this as a show gate, so an app-open ad and an interstitial share
        // one interval.
        synchronized (this) {
            if (System.currentTimeMillis() - lastShownTime > interstitialIntervalMs) {
                lastShownTime = System.currentTimeMillis();
                return true;
            }
            return false;
        }
    }

    public InterstitialAdController getInterstitialController() {
        return interstitialController;
    }

    @Override
    public void onAdLoaded(Object ad) {
        if (listener != null) {
            listener.onAdLoaded(ad);
        }
    }

    /**
     * Called for interstitial and app-open dismissals. Restamping here makes the interval count
     * from when the user closed the ad, not from when it was shown.
     */
    @Override
    public void onAdDismissed(Object ad) {
        if (listener != null) {
            listener.onAdDismissed(ad);
        }
        lastShownTime = System.currentTimeMillis();
    }

    @Override
    public void onAdShown(Object ad) {
        if (listener != null) {
            listener.onAdShown(ad);
        }
    }

    @Override
    public void onAdFailedToLoad(Object ad, int error) {
        if (listener != null) {
            listener.onAdFailedToLoad(ad, error);
        }

    }

    @Override
    public void onAdFailedToShow(String error) {
        if (listener != null) {
            listener.onAdFailedToShow(error);
        }
    }

    @Override
    public void onUserEarnedReward() {
        if (listener != null) {
            listener.onUserEarnedReward();
        }
    }
}
