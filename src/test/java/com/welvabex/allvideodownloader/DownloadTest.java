/*
 * Drives downloads end to end under Robolectric against a local HttpServer. Each test maps paths
 * to bodies in served, opens a link in DownloadsActivity, and pumps the main looper until the
 * service's videos are done. Bodies that start with "slow" are sent in two halves, with the second
 * half held back by the slowRest latch, so a test can watch a download stop at 50 percent. The
 * service is created before each test, which sets DownloadService.service, and destroyed after,
 * which clears it.
 */
package com.welvabex.allvideodownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import utils.Uscreen;
import utils.Video;

/** Resolving links against a local server, downloading, the downloads pages and the player. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Maps a request path to its response body; any path missing here is answered with 404 and no
     * body.
     */
    private final Map<String, String> served = new HashMap<>();
    /**
     * Counted down by the slow-download test and again in stop, so no server thread is left
     * waiting.
     */
    private final CountDownLatch slowRest = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<DownloadService> controller;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; url() reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads, so a request blocked on slowRest does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body for a 404. body.length() counts chars, which equals
            // bytes here because every body is ASCII.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null && body.startsWith("slow")) {
                    // For "slow video", 10 chars, the first 5 bytes go out, so the download sits
                    // at 50 percent until the latch opens.
                    out.write(body.substring(0, body.length() / 2).getBytes());
                    out.flush();
                    slowRest.await();
                    body = body.substring(body.length() / 2);
                }
                if (body != null) out.write(body.getBytes());
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        controller = Robolectric.buildService(DownloadService.class).create();
        // Uscreen.width is static, so it is zeroed here and no width from an earlier test carries
        // into open's size check.
        Uscreen.width = 0;
    }

    @After
    public void stop() {
        // Releasing the latch first lets any held slow response finish before the server stops.
        slowRest.countDown();
        server.stop(0);
        controller.destroy();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds. Each round runs the work posted to the
        // main looper before checking again.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    /** Opens the link in DownloadsActivity, which shows its loading panel at 60% of the screen. */
    private Dialog open(String path) {
        Intent intent = new Intent().putExtra("link", url(path));
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class, intent).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        // On a screen 480 pixels wide, the panel must be 288 pixels wide.
        assertEquals((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.6),
                loading.findViewById(R.id.bg).getLayoutParams().width);
        return loading;
    }

    private List<Video> resolve(String path, int videos) throws InterruptedException {
        Dialog loading = open(path);
        // Keeps the live list itself, so the wait sees videos that are added after this point.
        List<Video> held = DownloadService.service.videos;
        // Waits for exactly the expected count, all finished; a missing or extra video keeps it
        // waiting until waitFor fails.
        waitFor(() -> held.size() == videos && held.stream().allMatch(v -> v.done));
        assertFalse(loading.isShowing());
        return held;
    }

    private void fails(String path) throws InterruptedException {
        open(path);
        // A failure shows only as this toast, and nothing is added to the download list.
        waitFor(() -> "Faild to load video from link".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(DownloadService.service.videos.isEmpty());
    }

    private static String content(Video v) throws Exception {
        return new String(Files.readAllBytes(new File(v.file).toPath()));
    }

    /**
     * Builds a JSON answer shaped like an Instagram post: the type name, the caption edges, then
     * the fields for that media type passed in rest.
     */
    private static String post(String type, String caption, String rest) {
        return "{\"graphql\":{\"shortcode_media\":{\"__typename\":\"" + type + "\","
                + "\"edge_media_to_caption\":{\"edges\":[" + caption + "]}," + rest + "}}}";
    }

    private String node(String type, String path) {
        return "{\"node\":{\"__typename\":\"" + type + "\",\"video_url\":\"" + url(path)
                + "\",\"display_url\":\"" + url("/thumb.jpg") + "\"}}";
    }

    @Test
    public void instagramVideoIsDownloaded() throws Exception {
        // The activity fetches the link with "&__a=1" appended, so the answer is served under that
        // longer path.
        served.put("/instagram/p/1&__a=1", post("GraphVideo", "{\"node\":{\"text\":\"My first clip\"}}",
                "\"video_url\":\"" + url("/one.mp4") + "\",\"display_url\":\"" + url("/thumb.jpg") + "\""));
        served.put("/one.mp4", "first video bytes");
        Video v = resolve("/instagram/p/1", 1).get(0);
        assertEquals("first video bytes", content(v));
        // The caption becomes the file name, with the video's type as its extension.
        assertEquals("My first clip.mp4", new File(v.file).getName());
    }

    @Test
    public void sidecarVideosAreDownloadedAndImagesSkipped() throws Exception {
        served.put("/instagram/p/2&__a=1", post("GraphSidecar", "", "\"edge_sidecar_to_children\":{\"edges\":["
                + node("GraphVideo", "/a.mp4") + "," + node("GraphImage", "/thumb.jpg") + ","
                + node("GraphVideo", "/b.mp4") + "]}"));
        served.put("/a.mp4", "video a");
        served.put("/b.mp4", "video b");
        // Two of the three children are videos, so exactly two downloads are expected, in child
        // order; the image is skipped.
        List<Video> videos = resolve("/instagram/p/2", 2);
        assertEquals("video a", content(videos.get(0)));
        assertEquals("video b", content(videos.get(1)));
    }

    @Test
    public void facebookPagePrefersTheHdSource() throws Exception {
        // The page script holds both sources, and only the hd one should be downloaded.
        served.put("/facebook/watch", "<script>{sd_src:\"" + url("/sd.mp4") + "\",hd_src:\"" + url("/hd.mp4") + "\"}</script>");
        served.put("/hd.mp4", "hd video");
        served.put("/sd.mp4", "sd video");
        assertEquals("hd video", content(resolve("/facebook/watch", 1).get(0)));
    }

    @Test
    public void unusableAnswersShowTheFailure() throws Exception {
        // Valid JSON that lacks the graphql object the activity reads.
        served.put("/instagram/p/3&__a=1", "{\"data\":{}}");
        fails("/instagram/p/3");
        ShadowToast.reset();
        // With the server stopped, the Facebook link can't connect at all and fails the same way.
        server.stop(0);
        fails("/facebook/v");
    }

    private static ListView page(DownloadsActivity activity, int page) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments are found by their page argument rather than their position in the
            // fragment manager.
            if (fragment.getArguments().getInt("page") == page) return (ListView) fragment.getView();
        }
        throw new AssertionError("no page " + page);
    }

    private static String title(ListView list, int position) {
        // Builds a fresh row through the adapter, so it reflects the adapter's current items.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void pagesFollowADownloadAndAFinishedOnePlays() throws Exception {
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class,
                new Intent().putExtra("page", 1)).setup().get();
        // The page extra chooses which tab is shown first.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        ListView downloading = page(activity, 0), downloaded = page(activity, 1);
        assertEquals(0, downloaded.getCount());

        served.put("/slow.mp4", "slow video");
        // Only type, url, title and done are kept; done starts false, and the empty file is
        // replaced when download reserves one.
        Video v = new Video("0", "mp4", url("/slow.mp4"), "slow clip", "", "", false, "");
        DownloadService.service.download(v);
        // Half of "slow video" has arrived, so progress stays at 50 until the latch opens.
        waitFor(() -> v.progress == 50);
        assertEquals("slow clip", title(downloading, 0));
        assertEquals(50, ((ProgressBar) downloading.getAdapter().getView(0, null, downloading)
                .findViewById(R.id.progress)).getProgress());
        // The reserved file is on disk but listed as busy, so the finished page stays empty.
        assertEquals(0, downloaded.getCount());

        slowRest.countDown();
        waitFor(() -> v.done);
        // Once done, the video leaves the downloading page and its file shows on the finished page
        // under the reserved name.
        assertEquals(0, downloading.getCount());
        assertEquals("slow clip.mp4", title(downloaded, 0));
        // Tapping the file row starts the player with that file's path.
        downloaded.performItemClick(null, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(v.file, play.getStringExtra("file"));
        videoPlayer player = Robolectric.buildActivity(videoPlayer.class, play).setup().get();
        assertEquals(v.file, shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());
    }
}
