package com.dallavan.core.adv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import syrivel.project.com.audioconvert.host.MediaHost;
import syrivel.project.com.audioconvert.view.activity.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The ads library on the blank-ad stand-in (job 12): the app's AdManager (MyApplication's setup:
 * app-open on, 20 s interval) over MainActivity, and the other controllers built as a caller would.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private AdManager ads;
    private ActivityController<MainActivity> controller;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ads = AdManager.getInstance();
        ads.setAdListener(recorder(events));
        MediaHost.install(app, tmp.getRoot());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // Events from the start-up loads are dropped, so each test counts only its own.
        events.clear();
    }

    @Test
    public void interstitialWaitsForTheIntervalUnlessOverridden() {
        // no interstitial is loaded at start: the first show only loads it
        assertFalse(ads.showInterstitialAd(activity));
        idle();
        assertTrue(events.toString(), events.contains("loaded InterstitialAdController"));

        // the first show needs no wait; the blank ad is on screen until the looper runs
        assertTrue(ads.showInterstitialAd(activity));
        assertEquals(1, ads.getActiveAdCount());
        events.clear();
        idle();
        assertEquals(0, ads.getActiveAdCount());
        // The order matters: the dismissal is reported before its replacement loads.
        assertEquals("[dismissed InterstitialAdController, loaded InterstitialAdController]", events.toString());

        // the dismissal restarts the 20 s interval; the override skips it
        assertFalse(ads.showInterstitialAd(activity));
        assertTrue(ads.showInterstitialAdWithOverride(activity, true));
        idle();
        assertFalse(ads.showInterstitialAd(activity));
        passInterval(19);
        assertFalse(ads.showInterstitialAd(activity));
        passInterval(21);
        assertTrue(ads.showInterstitialAd(activity));
        idle();

        // destroyed controllers are made again by the next show, which only loads
        ads.destroyAds();
        passInterval(21);
        assertFalse(ads.showInterstitialAd(activity));
        idle();
        assertTrue(ads.showInterstitialAd(activity));
        idle();

        // a show while the app is in the background fails, and the ad no longer blocks later ones
        controller.pause().stop();
        // One second lets the process stop take effect before the show, since it comes 700 ms
        // after the activity stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The call still reports true. The failure shows only in the active count dropping to 0.
        assertTrue(ads.showInterstitialAdWithOverride(activity, true));
        idle();
        assertEquals(0, ads.getActiveAdCount());
        controller.restart().resume();
        idle();
        assertTrue(ads.showInterstitialAdWithOverride(activity, true));
        idle();
    }

    @Test
    public void appOpenAdRules() {
        // This private field is read by name, so renaming it in AdManager breaks this test.
        AppOpenManager appOpen = ReflectionHelpers.getField(ads, "appOpenManager");
        List<String> closed = new ArrayList<>();
        ads.setAppOpenCloseListener(() -> closed.add("closed"));

        // not while another full-screen ad is on screen, nor within the interval after it
        ads.loadAds();
        idle();
        assertTrue(ads.showInterstitialAd(activity));
        // Refused while the interstitial is on screen. After its dismissal, the restarted interval
        // still refuses it.
        assertFalse(ads.showAppOpenAd(activity));
        idle();
        assertFalse(ads.showAppOpenAd(activity));

        // not while ads are disabled
        AdManager.disableAds(app);
        passInterval(21);
        assertFalse(ads.showAppOpenAd(activity));
        AdManager.enableAds(app);

        // shown once the interval has passed; while it is on screen neither ad shows
        passInterval(21);
        events.clear();
        assertTrue(ads.showAppOpenAd(activity));
        // Only one task runs here. The show happens, but its dismissal stays queued, so the ad is
        // still on screen for the checks below.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(AppOpenManager.isShowingAd);
        // The interval is passed here, so the refusals that follow can only come from the ad on
        // screen.
        passInterval(21);
        assertFalse(ads.showAppOpenAd(activity));
        assertFalse(ads.showInterstitialAd(activity));
        idle();
        assertFalse(AppOpenManager.isShowingAd);
        assertEquals("[closed]", closed.toString());
        assertEquals(0, ads.getActiveAdCount());
        assertTrue(events.toString(), events.contains("shown AppOpenManager"));
        assertTrue(events.toString(), events.contains("dismissed AppOpenManager"));
        // dismissed, it is replaced by a fresh one
        assertTrue(events.toString(), events.contains("loaded AppOpenManager"));
        assertTrue(appOpen.isAdAvailable());

        // an ad loaded more than 4 hours ago is stale: it is not shown but loaded anew
        ReflectionHelpers.setField(appOpen, "loadTime", System.currentTimeMillis() - 4 * 3600_000L - 1000);
        passInterval(21);
        assertFalse(ads.showAppOpenAd(activity));
        idle();
        assertTrue(appOpen.isAdAvailable());
        passInterval(21);
        assertTrue(ads.showAppOpenAd(activity));
        idle();

        // shown while the app is in the background it fails: closed, and loaded anew
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        passInterval(21);
        closed.clear();
        events.clear();
        assertTrue(ads.showAppOpenAd(activity));
        idle();
        assertEquals("[closed]", closed.toString());
        // Only the reload is reported. An ad that failed to show produces no shown or dismissed
        // event.
        assertEquals("[loaded AppOpenManager]", events.toString());
    }

    @Test
    public void appOpenAdShowsWhenTheAppComesBack() {
        // the first start loaded it
        assertTrue(((AppOpenManager) ReflectionHelpers.getField(ads, "appOpenManager")).isAdAvailable());
        // back after the interval: shown, then dismissed, and a new one loaded
        passInterval(21);
        toBackgroundAndBack();
        assertEquals("[shown AppOpenManager, dismissed AppOpenManager, loaded AppOpenManager]", events.toString());
        // back again inside the interval, or with ads disabled: nothing
        toBackgroundAndBack();
        AdManager.disableAds(app);
        passInterval(21);
        toBackgroundAndBack();
        // This is still the three events of the first return. The dismissal restarted the
        // interval, and after that ads are disabled.
        assertEquals(3, events.size());
        // one built while the app is on screen loads its ad at once
        List<String> mine = new ArrayList<>();
        // The listener is set after build yet still hears the load, because the load completes on
        // the main looper.
        new AdManager.Builder(app).setAppOpenEnabled(true).setAppOpenUnitId("ao").build()
                .setAdListener(recorder(mine));
        idle();
        assertEquals("[loaded AppOpenManager]", mine.toString());
    }

    @Test
    public void rewardedBannerAndDisabledAds() {
        List<String> mine = new ArrayList<>();
        AdManager rewarded = new AdManager.Builder(app).setInterstitialUnitId("i")
                .setRewardedUnitId("r").setRewardedInterstitialUnitId("ri").build();
        rewarded.setAdListener(recorder(events));
        assertFalse(rewarded.showRewardedAd(activity, recorder(mine)));
        rewarded.loadAds();
        idle();

        // without app-open ads there is none to show or close
        assertFalse(rewarded.showAppOpenAd(activity));
        rewarded.setAppOpenCloseListener(() -> mine.add("closed"));

        // the blank rewarded ad earns nothing; its events go to the caller's listener; asked again
        // before the next one loads, the spent ad is not shown again
        assertTrue(rewarded.showRewardedAd(activity, recorder(mine)));
        // Two single steps instead of idle(), so the replacement is not yet loaded when the third
        // request comes.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(rewarded.showRewardedAd(activity, recorder(mine)));
        idle();
        // There is no "reward" entry because the blank ad earns nothing. The dismissal and the
        // reload reach the listener passed to the show.
        assertEquals("[dismissed RewardedAdController, loaded RewardedAdController]", mine.toString());
        assertEquals(0, rewarded.getActiveAdCount());

        // a rewarded interstitial is loaded again once dismissed; the blank one earns nothing either
        mine.clear();
        for (int i = 0; i < 2; i++) {
            assertTrue(rewarded.showRewardedInterstitialAd(activity, recorder(mine)));
            idle();
        }
        // Neither a reward nor any load or dismiss event reached the caller's listener.
        assertEquals("[]", mine.toString());
        assertEquals(0, rewarded.getActiveAdCount());
        // without its unit id a type is off
        assertFalse(ads.showRewardedAd(activity, recorder(mine)));
        assertFalse(ads.showRewardedInterstitialAd(activity, recorder(mine)));

        // the banner stays hidden until its ad loads
        FrameLayout box = new FrameLayout(activity);
        BannerAdController banner = new BannerAdController.Builder(activity).setUnitId("b")
                .setAdSize(BannerAdController.getAdaptiveSize(activity)).setContainer(box)
                .setListener(recorder(mine)).build();
        // Child 0 is the ad view that the builder put in the container.
        View adView = box.getChildAt(0);
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(View.GONE, adView.getVisibility());

        // with ads disabled nothing loads, so neither the banner nor a new interstitial shows
        AdManager.disableAds(app);
        assertTrue(AdManager.isAdsDisabled(app));
        banner.load();
        // Built after disabling, so this manager never loads an interstitial.
        AdManager later = new AdManager.Builder(app).setInterstitialUnitId("i").build();
        assertFalse(later.showInterstitialAd(activity));
        idle();
        assertFalse(later.showInterstitialAd(activity));
        assertEquals(View.GONE, box.getVisibility());
        assertFalse(banner.tryShow());

        AdManager.enableAds(app);
        banner.load();
        idle();
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals("[loaded BannerAdController]", mine.toString());
        banner.hide();
        assertEquals(View.GONE, adView.getVisibility());
        // After hide(), the loaded ad can be shown again without loading.
        assertTrue(banner.tryShow());
        assertEquals(View.VISIBLE, adView.getVisibility());
    }

    /** Makes the last interstitial (or its dismissal) seconds old. */
    private void passInterval(int seconds) {
        // Moves lastShownTime back on the wall clock instead of waiting. 21 gives 21,000 ms, which
        // is past the 20 s interval, while 19 stays inside it. The long literal keeps the product
        // in long arithmetic.
        ReflectionHelpers.setField(ads, "lastShownTime", System.currentTimeMillis() - seconds * 1000L);
    }

    /** MainActivity stopped (the process stops 700 ms later) and started again. */
    private void toBackgroundAndBack() {
        controller.pause().stop();
        // One second covers the 700 ms after which the process counts as stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.restart().resume();
        idle();
    }

    /**
     * idle() runs only the tasks already due. Work posted with a delay needs idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records each event as "what ControllerClass". */
    private static AdController.AdListener recorder(List<String> out) {
        return new AdController.AdListener() {
            @Override
            public void onUserEarnedReward() {
                out.add("reward");
            }

            @Override
            public void onAdLoaded(Object ad) {
                // Event strings carry the controller's simple class name, so renaming a controller
                // changes what the assertions expect.
                out.add("loaded " + ad.getClass().getSimpleName());
            }

            @Override
            public void onAdDismissed(Object ad) {
                out.add("dismissed " + ad.getClass().getSimpleName());
            }

            @Override
            public void onAdShown(Object ad) {
                out.add("shown " + ad.getClass().getSimpleName());
            }

            @Override
            public void onAdFailedToLoad(Object ad, int error) {
                out.add("failed " + ad.getClass().getSimpleName());
            }

            @Override
            public void onAdFailedToShow(String error) {
                // No ad object is passed here, so the entry names no controller.
                out.add("failed to show");
            }
        };
    }
}
