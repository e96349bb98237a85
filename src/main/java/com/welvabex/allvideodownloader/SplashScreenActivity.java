/*
 * Splash launch screen that seeds first-run preferences, starts AppsFlyer tracking with IMEI and
 * Android ID collection turned off, and requests an AdMob interstitial. The ad listener drives
 * navigation: a loaded ad is shown at once, and closing it or a load failure calls nextAc. nextAc
 * picks the next screen from the "p" preference that PrivacyActivity writes.
 */
package com.welvabex.allvideodownloader;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import utils.prefloader;

public class SplashScreenActivity extends AppCompatActivity {
    private InterstitialAd mInterstitialAd;

    /**
     * Navigation waits on this listener. The splash stays up until the ad either fails or is shown
     * and then closed by the user.
     */
    void loadInter() {
        Log.e("tag1", "load inter");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_inter_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                nextAc();
                Log.e("tag", "ads closed");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                nextAc();
                Log.e("tag", "ads faild " + i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mInterstitialAd.show();
                Log.e("tag", "ads loaded");
            }
        });
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * A "p" value of 0 means consent has not been stored, so PrivacyActivity opens. Any other
     * value goes to WebsitesActivity. Both branches finish the splash, so back cannot return to
     * it.
     */
    private void nextAc() {
        if (prefloader.LoadPref("p") == 0) {
            startActivity(new Intent(SplashScreenActivity.this, PrivacyActivity.class));
            SplashScreenActivity.this.finish();
        } else {
            Intent intent = new Intent(SplashScreenActivity.this, WebsitesActivity.class);
            startActivity(intent);
            SplashScreenActivity.this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("tag1", "on create");
        // On first run "switch1" is seeded with -1. WebsitesActivity treats -1 like 1 and starts
        // DownloaderService, so its switch begins in the on state.
        if (prefloader.LoadPref("firstTime") == 0) {
            prefloader.SavePref("firstTime", "1");
            prefloader.SavePref("switch1", "-1");
        }
        // The ad is requested before the layout is set. Its callbacks arrive later on the main
        // thread, after onCreate has finished.
        loadInter();
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().setCollectAndroidID(false);
        AppsFlyerLib.getInstance().startTracking(getApplication(), "YOUR_APPSFLYER_DEV_KEY");
        setContentView(R.layout.splash_screen);
    }


}
