/*
 * Banner format. It builds an AdView of the given size inside a container supplied by the caller.
 * Both stay hidden until the first load succeeds, and then both are made visible. load() from the
 * base class reaches loadAd; tryShow and hide toggle only the AdView's visibility, not the
 * container's.
 */
package com.dallavan.core.adv2;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class BannerAdController extends AdController {

    private final ViewGroup container;
    private final AdView adView;

    /**
     * Converts the screen width from pixels to dp for the adaptive size request. For example, 1080
     * px at density 2.75 gives 392 dp.
     */
    public static AdSize getAdaptiveSize(Activity context) {

        Display display = context.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize
                .getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    public static AdSize getFixedSize(Context context) {
        return AdSize.b(context, 320);
    }

    @Override
    protected void loadAd() {
        this.adView.loadAd(this.createAdRequest());
    }

    @Override
    protected boolean doShow() {
        this.adView.setVisibility(View.VISIBLE);
        return true;
    }

    public void hide() {
        this.adView.setVisibility(View.GONE);
    }

    /**
     * The Builder must supply a container and an ad size; a null container throws
     * NullPointerException at addView.
     */
    private BannerAdController(Builder builder) {
        super(builder.context, builder.unitId, builder.listener);
        container = builder.container;
        adView = new AdView(this.context);
        adView.setAdSize(builder.adSize);
        adView.setAdUnitId(this.adUnitId);


        // The view fills the container's width and is centered horizontally. FrameLayout params
        // are used whatever ViewGroup the container is.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        adView.setLayoutParams(params);
        container.addView(adView);

        // Hidden until an ad arrives, so no empty banner space shows.
        container.setVisibility(View.GONE);
        adView.setVisibility(View.GONE);

        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                if (listener != null) {
                    listener.onAdFailedToLoad(BannerAdController.this, adError.getCode());
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Both views are shown because the constructor hid both.
                adView.setVisibility(View.VISIBLE);
                container.setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.onAdLoaded(BannerAdController.this);
                }
            }
        });
    }

    public static class Builder {
        private String unitId;
        private AdListener listener;
        private AdSize adSize;
        private ViewGroup container;

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public BannerAdController build() {
            return new BannerAdController(this);
        }

        public Builder setListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setUnitId(String unitId) {
            this.unitId = unitId;
            return this;
        }

        public Builder setAdSize(AdSize adSize) {
            this.adSize = adSize;
            return this;
        }

        public Builder setContainer(ViewGroup container) {
            this.container = container;
            return this;
        }


    }


}
