package com.dallavan.core;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

/**
 * Binds native ads into their row views and offers the "more apps" store search.
 */
public class MoreAppsHelper {

    /**
     * Hands the ad to its view. The lists all pass false for showMedia and their ad rows hold no
     * media view, so the flag selects nothing here.
     */
    public static void populateNativeAdView(NativeAd nativeAd, NativeAdView adView, boolean showMedia) {
        adView.setNativeAd(nativeAd);
    }

    /**
     * Show the dialog under the tag "more_apps"; each call adds a new dialog fragment.
     */
    public static void show(FragmentManager fragmentManager) {
        new MoreAppsDialog().show(fragmentManager, MoreAppsDialog.TAG);
    }

    /**
     * Opens the store app's search for this package name, or the store's web search when no store
     * app handles it.
     */
    private static void openStoreSearch(Context context) {
        Uri uri = Uri.parse("market://search?q=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // The store opens in a task of its own and leaves no history entry, so Back from it
        // returns here.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // The web search is the fallback for devices without a store app. This second start is
            // not caught, so a device that also has no browser throws here.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/search?q="
                            + context.getPackageName())));
        }
    }

    public static class MoreAppsDialog extends DialogFragment {
        static final String TAG = "more_apps";

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.more_apps)
                    .setMessage(R.string.more_apps_message)
                    .setPositiveButton(R.string.ok, (dialog, which) -> openStoreSearch(requireContext()))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}
