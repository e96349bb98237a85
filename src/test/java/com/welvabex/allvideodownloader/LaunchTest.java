/*
 * Follows the first screens under Robolectric: launch() starts the splash and lets Start.next run
 * the main looper until the splash opens the next screen. A first launch goes to PrivacyActivity
 * and saves the defaults firstTime 1 and switch1 -1. Pressing continue there saves p as 1 and
 * opens WebsitesActivity, after which a new launch goes straight to the home screen.
 */
package com.welvabex.allvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import utils.prefloader;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** Starts the splash and returns the screen it opens once the ad has failed to load. */
    private Intent launch() throws InterruptedException {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Start.next runs up to two minutes of looper time, which covers the ad's 60-second
        // time-out.
        return Start.next(splash);
    }

    @Test
    public void firstLaunchSetsDefaultsAndAsksForConsent() throws Exception {
        assertEquals(PrivacyActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(1, prefloader.LoadPref("firstTime"));
        assertEquals(-1, prefloader.LoadPref("switch1"));
    }

    @Test
    public void continueSavesConsentAndOpensHome() throws Exception {
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        privacy.findViewById(R.id.continueWithFb).performClick();
        assertEquals(1, prefloader.LoadPref("p"));
        assertEquals(WebsitesActivity.class.getName(),
                shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
        // With p saved, a new launch skips the privacy screen.
        assertEquals(WebsitesActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void privacyAndTermsOpenTheirLinks() {
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        privacy.findViewById(R.id.privacy).performClick();
        Intent browser = shadowOf(privacy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Each link opens as a VIEW intent whose data is the address in the matching string
        // resource.
        assertEquals(privacy.getString(R.string.privacyLink), browser.getDataString());
        privacy.findViewById(R.id.terms).performClick();
        assertEquals(privacy.getString(R.string.temrOfUse),
                shadowOf(privacy).getNextStartedActivity().getDataString());
    }
}
