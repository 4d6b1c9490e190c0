/*
 * Stores itself in a static field in onCreate so that code without a Context can reach the
 * application, and sets up ads at startup with a 20-second interstitial interval. getAppContext
 * and getInstance return null until onCreate has run.
 */
package syrivel.project.com.audioconvert.utils;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.dallavan.core.adv2.AdManager;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

public class MyApplication extends Application {

  private static MyApplication instance;

  public static Context getAppContext() {
    return MyApplication.instance;
  }

  public static String getTreeUri() {
    PreferenceStore storagePrefs =
        PreferenceStore.getInstance(MyApplication.getAppContext());
    // Reads the saved tree URI under the key treeUri, and gives null when none has been stored.
    return storagePrefs.get("treeUri",String.class,null);
  }

  public static MyApplication getInstance() {
    return instance;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    MultiDex.install(base);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    new AdManager.Builder(this)
            .setAppOpenEnabled(true)
            .setBannerUnitId(getString(R.string.admob_banner_id))
            .setInterstitialUnitId(getString(R.string.admob_full_id))
            .setAppOpenUnitId(getString(R.string.admob_app_open_id))
            .setInterstitialIntervalSeconds(20)
            .build();
  }
}
