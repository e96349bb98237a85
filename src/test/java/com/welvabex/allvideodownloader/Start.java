package com.welvabex.allvideodownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start (README): Robolectric is its host. Launches the launcher activity that the
 * manifest declares, lets the main looper's clock run so each screen goes on by itself, launches
 * each activity that the app starts in turn, and prints which screen is showing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null && intent.getComponent() != null) {
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Robolectric.buildActivity(screen, intent).setup();
            System.out.println("Showing: " + screen.getSimpleName());
            intent = next(app);
        }
    }

    /**
     * Lets the main looper's clock run, up to two minutes, until the context starts an activity,
     * and returns its intent. The ad SDK posts its 60 s time-out from a background thread.
     */
    static Intent next(ContextWrapper context) throws InterruptedException {
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Intent intent = shadowOf(context).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(100);
        }
        return null;
    }
}
