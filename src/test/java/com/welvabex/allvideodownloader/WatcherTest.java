/*
 * Robolectric tests for DownloaderService, which runs in the foreground and watches the clipboard.
 * When a copied Instagram or Facebook link appears, it rewrites the link and starts
 * DownloadsActivity with it. Each test reads those launches through opened(), and the service is
 * torn down after every test.
 */
package com.welvabex.allvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WatcherTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a freshly created service that
     * destroy() later tears down.
     */
    private final ServiceController<DownloaderService> controller =
            Robolectric.buildService(DownloaderService.class).create();
    private final DownloaderService watcher = controller.get();

    @After
    public void destroy() {
        controller.destroy();
    }

    /**
     * Takes the next started activity from the application shadow, which removes it from the
     * queue. This way each call sees only launches made since the previous call, and null means
     * nothing was started.
     */
    private String opened() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        assertEquals(DownloadsActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("link");
    }

    @Test
    public void copiedLinksOpenTheDownloadsScreen() {
        Notification notification = shadowOf(watcher).getLastForegroundNotification();
        assertEquals(R.layout.tooltip_notification_layout, notification.contentView.getLayoutId());
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        ClipboardManager clipboard = (ClipboardManager) watcher.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://www.instagram.com/p/abc/"));
        // Instagram links gain the "&__a=1" suffix.
        assertEquals("https://www.instagram.com/p/abc/&__a=1", opened());
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://m.facebook.com/watch/?v=123"));
        assertEquals("https://www.facebook.com/watch/?v=123", opened());
        clipboard.setPrimaryClip(ClipData.newPlainText("", "just some text"));
        // Non-link text and an empty clipboard start nothing.
        assertNull(opened());
        clipboard.clearPrimaryClip();
        assertNull(opened());

        // finish() must both stop the service and drop its foreground state.
        watcher.finish();
        assertTrue(shadowOf(watcher).isStoppedBySelf());
        assertTrue(shadowOf(watcher).isForegroundStopped());
    }

    @Test
    public void linksAreNormalisedByHost() {
        watcher.checkClipBoard("http://instagram.com/reel/x/");
        assertEquals("https://www.instagram.com/reel/x/&__a=1", opened());
        watcher.checkClipBoard("http://web.facebook.com/v/1");
        assertEquals("https://www.web.facebook.com/v/1", opened());
        // Matching goes by host, so a path that only names the sites is ignored.
        watcher.checkClipBoard("https://example.com/instagram/facebook");
        assertNull(opened());
        // Text without a scheme is not treated as a link.
        watcher.checkClipBoard("instagram.com/p/abc/");
        assertNull(opened());
    }
}
