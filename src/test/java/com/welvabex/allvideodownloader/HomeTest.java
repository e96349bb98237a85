/*
 * Checks the home screen, WebsitesActivity, through its views under Robolectric. Site buttons and
 * typed addresses open MainActivity with a "website" extra; the download button opens
 * DownloadsActivity only for Facebook and Instagram links; and the page buttons choose a downloads
 * tab. It also covers paste from the clipboard, the switch that starts or stops DownloaderService
 * and saves its state through prefloader, the rating dialog on back, and the storage permission
 * request. Most tests go through home(), which grants storage first, so no permission request is
 * pending.
 */
package com.welvabex.allvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import utils.prefloader;

/**
 * Robolectric gives each test a fresh application, so saved preferences and toasts start empty in
 * every test.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /** The home screen, with storage already granted so that no permission request is pending. */
    private WebsitesActivity home() {
        // Granting before setup means the activity finds storage allowed when it is created and
        // requests nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(WebsitesActivity.class).setup().get();
    }

    private Intent next(WebsitesActivity home) {
        // Takes the next started activity off the shadow's queue, so each call sees one intent and
        // gets null once none is left.
        return shadowOf(home).getNextStartedActivity();
    }

    private void typeAndDownload(WebsitesActivity home, String link) {
        ((EditText) home.findViewById(R.id.websiteInput)).setText(link);
        home.findViewById(R.id.download).performClick();
    }

    @Test
    public void sitesOpenInTheInAppBrowser() {
        WebsitesActivity home = home();
        home.findViewById(R.id.fb).performClick();
        // The Facebook button opens the mobile site in the in-app browser.
        assertEquals("https://m.facebook.com", next(home).getStringExtra("website"));
        home.findViewById(R.id.vimeo).performClick();
        assertEquals("https://www.vimeo.com", next(home).getStringExtra("website"));

        EditText input = home.findViewById(R.id.websiteInput);
        input.setText("not a site");
        // A typed address is submitted through the keyboard's done action, not a button.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Invalide website!", ShadowToast.getTextOfLatestToast());
        // A rejected address shows a toast and starts nothing.
        assertNull(next(home));
        input.setText("example.com/page");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Intent site = next(home);
        assertEquals(MainActivity.class.getName(), site.getComponent().getClassName());

        MainActivity browser = Robolectric.buildActivity(MainActivity.class, site).setup().get();
        WebView webView = browser.findViewById(R.id.webView);
        assertEquals("https://example.com/page", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // An address that already names http keeps it rather than being switched to https.
        input.setText("http://example.com/page");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("http://example.com/page", next(home).getStringExtra("website"));
    }

    @Test
    public void pasteFillsTheBoxOrToasts() {
        WebsitesActivity home = home();
        home.findViewById(R.id.past).performClick();
        // With an empty clipboard, paste only shows a toast.
        assertEquals("nothing to past", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's text is copied into the input as it is.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://www.instagram.com/p/abc/"));
        home.findViewById(R.id.past).performClick();
        assertEquals("https://www.instagram.com/p/abc/",
                ((EditText) home.findViewById(R.id.websiteInput)).getText().toString());
    }

    @Test
    public void downloadOpensOnlyFacebookAndInstagramLinks() {
        WebsitesActivity home = home();
        typeAndDownload(home, "https://www.facebook.com/watch?v=1");
        Intent downloads = next(home);
        assertEquals(DownloadsActivity.class.getName(), downloads.getComponent().getClassName());
        assertEquals("https://www.facebook.com/watch?v=1", downloads.getStringExtra("link"));
        typeAndDownload(home, "https://www.instagram.com/p/abc/");
        assertEquals("https://www.instagram.com/p/abc/", next(home).getStringExtra("link"));
        // Any other host is refused with a toast, and no activity starts.
        typeAndDownload(home, "https://example.com/video");
        assertNull(next(home));
        assertEquals("link is not supported", ShadowToast.getTextOfLatestToast());
        // Reset so that the next check can't pass on the previous toast.
        ShadowToast.reset();
        // An empty link is refused the same way.
        typeAndDownload(home, "");
        assertNull(next(home));
        assertEquals("link is not supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageButtonsOpenTheDownloadsPages() {
        WebsitesActivity home = home();
        home.findViewById(R.id.p1).performClick();
        // The -1 default tells a missing extra apart from page 0.
        assertEquals(0, next(home).getIntExtra("page", -1));
        home.findViewById(R.id.p2).performClick();
        assertEquals(1, next(home).getIntExtra("page", -1));
        // The downloads button opens the same activity, and this test checks no page extra for it.
        home.findViewById(R.id.downloads).performClick();
        assertEquals(DownloadsActivity.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void switchStartsAndStopsTheWatcher() {
        WebsitesActivity home = home();
        // Creating the home screen starts DownloadService first.
        assertEquals(DownloadService.class.getName(),
                shadowOf(home).getNextStartedService().getComponent().getClassName());
        Switch s1 = home.findViewById(R.id.switch1);
        assertFalse(s1.isChecked());
        s1.setChecked(true);
        // Switching on starts DownloaderService and saves "1".
        assertEquals(DownloaderService.class.getName(),
                shadowOf(home).getNextStartedService().getComponent().getClassName());
        assertEquals(1, prefloader.LoadPref("switch1"));

        // A created watcher is needed so that switching off has a running service to stop.
        ServiceController<DownloaderService> watcher = Robolectric.buildService(DownloaderService.class).create();
        s1.setChecked(false);
        assertTrue(shadowOf(watcher.get()).isStoppedBySelf());
        // Switching off saves "0", which reads back as 0, the same value as a key never saved.
        assertEquals(0, prefloader.LoadPref("switch1"));
        watcher.destroy();

        // A saved "1" turns the switch on at the next start, which starts the watcher again.
        prefloader.SavePref("switch1", "1");
        WebsitesActivity again = home();
        assertTrue(((Switch) again.findViewById(R.id.switch1)).isChecked());
        // The first service started is DownloadService; it is skipped so that the next one is the
        // watcher.
        shadowOf(again).getNextStartedService();
        assertEquals(DownloaderService.class.getName(),
                shadowOf(again).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backAsksForARatingAndHighOnesOpenTheStore() {
        WebsitesActivity home = home();
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(3);
        // A rating of 3 only closes the dialog: it sets no never-ask flag and opens no store page.
        assertFalse(dialog.isShowing());
        assertEquals(0, prefloader.LoadPref("rateUsNever"));
        assertNull(next(home));

        home.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(4);
        // A rating of 4 sets rateUsNever and opens the store page for the app's package.
        assertEquals(1, prefloader.LoadPref("rateUsNever"));
        assertEquals("market://details?id=com.welvabex.allvideodownloader", next(home).getDataString());

        // The third back finishes the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /** Answers the pending storage request with a denial, as the system's permission screen does. */
    private static void deny(WebsitesActivity home) {
        // Builds the result the system's permission screen returns: permission names and results
        // in matching order.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED});
        // Sent through the requestPermissions channel of activity results, which the framework
        // routes to the activity's permission result callback.
        shadowOf(home).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_OK, answer);
    }

    @Test
    public void storagePermissionIsAskedUntilGranted() {
        // Built without home(), so storage is not granted and the activity requests it at start.
        WebsitesActivity home = Robolectric.buildActivity(WebsitesActivity.class).setup().get();
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(storage, asked.requestedPermissions[0]);
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        deny(home);
        // While the rationale flag is true, a denial leads to a new request.
        assertNotSame(asked, asked = shadowOf(home).getLastRequestedPermission());
        // Once denied for good, the request is not repeated.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(storage, false);
        deny(home);
        // The last request is still the old one, so no new request was made.
        assertSame(asked, shadowOf(home).getLastRequestedPermission());
        // A home screen with storage already granted makes no request at all.
        assertNull(shadowOf(home()).getLastRequestedPermission());
    }
}
