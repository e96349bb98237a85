/*
 * Screen that shows a tabbed pager of downloads and, when it receives a "link" extra, resolves
 * that link to a video and queues it for download. handelIntent runs on create and on each new
 * intent. processLink chooses Facebook or Instagram by substring, shows a blocking loading dialog
 * and starts an Ion HTTP request. Instagram responses are parsed as JSON for the video url,
 * thumbnail and caption, while Facebook pages are searched as text for hd_src and sd_src values.
 * Each video found becomes a Video handed to DownloadService, which is started first when no
 * instance exists.
 */
package com.welvabex.allvideodownloader;

import Adapter.PagerAdapter;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.Locale;

import utils.Uscreen;
import utils.Video;

public class DownloadsActivity extends AppCompatActivity {
    Dialog loading;
    ViewPager pager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloads_activity);
        pager = findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        SmartTabLayout viewPagerTab = findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(pager);
        // The "page" extra selects the starting tab. With no extras, getExtras() returns null, the
        // exception is swallowed and tab 0 stays selected.
        try {
            Bundle extras = getIntent().getExtras();
            int page = extras.getInt("page", 0);
            pager.setCurrentItem(page);
        } catch (Exception e) {

        }
        handelIntent(getIntent());
    }
    /**
     * Any failure, including a missing extras bundle, is ignored, so a plain launch just shows the
     * tabs.
     */
    private void handelIntent(Intent intent) {

        try {
            Log.e("tag10", "geting link from extra");
            String link = intent.getExtras().getString("link");
            Log.e("tag10", "link found " + link);
            // Null or empty links are skipped.
            if (link != null && link.isEmpty() == false) {
                processLink(link);
            }
        } catch (Exception e) {

        }

        
    }

    private void processLink(String link) {
        Log.e("tag10", "processing link " + link);

        // Facebook is checked first, so a link containing both words is handled as Facebook.
        if (link.contains("facebook")) {
            showLoadingDialog();
            processFbLink(link);
        } else if (link.contains("instagram")) {

            // Adds the JSON flag only once, because links from DownloaderService already carry it.
            if (link.contains("__a=1") == false) {
                link += "&__a=1";
            }

            showLoadingDialog();
            processInstaLink(link);
        }

    }
    private void processInstaLink(final String link) {
        Log.e("tag3", "processing link " + link);

        Log.e("tag1", "insta link " + link);
        // The WebView cookies for instagram.com are attached only when the request host is
        // instagram.com or one of its subdomains, so the session is not sent to other hosts that
        // merely contain the word.
        final String cookie = isInstagramHost(link)
                ? android.webkit.CookieManager.getInstance().getCookie("https://www.instagram.com")
                : null;
        Log.e("tag1", "insta cookies = " + cookie);
        // The User-Agent names an Instagram iPhone client, and noCache requests a fresh response
        // each time.
        Builders.Any.B request = Ion.with(this)
                .load(link)
                .noCache().addHeader("accept-encoding", "gzip, deflate, br")
                .addHeader("x-ig-capabilities", "3w==")
                .addHeader("Accept-Language", "en-GB,en-US;q=0.8,en;q=0.6")
                .addHeader("User-Agent", "Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+")
                .addHeader("Accept", "*/*")
                .addHeader("Referer", "https://www.instagram.com/")
                .addHeader("authority", "i.instagram.com/");
        if (cookie != null) {
            request = request.addHeader("Cookie", cookie);
        }
        // hideLoading runs first in the callback, so the dialog closes whatever the outcome.
        request.asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        hideLoading();
                        if (e == null) {
                            Log.e("tag1", "link loaded " + result);
                            try {
                                // Expects graphql.shortcode_media with a caption edge list, a
                                // __typename, and either video_url or sidecar children. Any
                                // missing key throws and is reported through faild().
                                JSONObject object = new JSONObject(result);
                                object = object.getJSONObject("graphql");
                                object = object.getJSONObject("shortcode_media");

                                JSONObject caption = object.getJSONObject("edge_media_to_caption");
                                JSONArray edges = caption.getJSONArray("edges");
                                int size = edges.length();
                                String captionText = "";
                                // A post without a caption keeps an empty title.
                                if (size > 0) {
                                    captionText = edges.getJSONObject(0).getJSONObject("node").getString("text");
                                }
                                String type = object.getString("__typename");

                                // A single video post carries video_url directly. A sidecar post
                                // is scanned and each GraphVideo child is queued separately, with
                                // image children skipped. A post that matches neither branch
                                // queues nothing and shows no toast.
                                if (object.has("video_url")) {
                                    String url = object.getString("video_url");
                                    String th = object.getString("display_url");
                                    addInstaVideo(url, th, captionText, link);
                                } else if (type == "GraphSidecar" || type.equals("GraphSidecar")) {

                                    JSONArray childs = object.getJSONObject("edge_sidecar_to_children").getJSONArray("edges");
                                    for (int i = 0; i < childs.length(); i++) {


                                        if (childs.getJSONObject(i).getJSONObject("node").getString("__typename").equals("GraphVideo")) {
                                            String url = childs.getJSONObject(i).getJSONObject("node").getString("video_url");
                                            String th = childs.getJSONObject(i).getJSONObject("node").getString("display_url");

                                            addInstaVideo(url, th, captionText, link);

                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                Log.e("tag1", "exception while parsing insta result " + ex.getMessage());
                                ex.printStackTrace();
                                faild();
                            }

                        } else {
                            Log.e("tag1", "something went wrong");
                            faild();
                        }
                    }

                });
    }


    private static boolean isInstagramHost(String link) {
        try {
            String host = new URL(link).getHost().toLowerCase(Locale.ROOT);
            return host.equals("instagram.com") || host.endsWith(".instagram.com");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fetches the Facebook page with a desktop Chrome User-Agent, following redirects, and scrapes
     * the result with parseReseult.
     */
    public void processFbLink(final String link) {

        Log.e("tag3", "processing link " + link);


        // The m.facebook.com cookie is only logged and is not attached to the request.
        Log.e("tag", "cookie " + android.webkit.CookieManager.getInstance().getCookie("https://m.facebook.com"));
        Ion.with(App.c())
                .load(link)
                .followRedirect(true)
                .noCache()
                .addHeader("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")

                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {

                        if (e == null) {
                            // Both branches only log; when parseReseult returns true, the download
                            // has already been queued inside it.
                            boolean done = parseReseult(result);
                            if (done) {
                                Log.e("tag10", "data parsed getting size");

                            } else {
                                Log.e("tag10", "data not parsed try facebookExtractor");

                            }
                        } else {
                            Log.e("tag10", "could not get data " + e.getMessage());
                            e.printStackTrace();
                            faild();
                        }
                        // The dialog is hidden after handling, on success and failure alike.
                        hideLoading();
                    }
                });
    }
    private boolean parseReseult(final String result) {

        Log.e("tag1", "result : " + result);
        boolean done = false;

        String hd_src = "";
        if (result.indexOf("hd_src:\"") != -1) {
            hd_src = result.substring(result.indexOf("hd_src:\"") + "hd_src:\"".length(), result.length());
            // The first double quote marks the end of the value.
            hd_src = hd_src.substring(0, hd_src.indexOf("\""));
            Log.e("tag1", "hd src found " + hd_src);
        }
        String sd_src = "";
        if (result.indexOf("sd_src:") != -1) {
            sd_src = result.substring(result.indexOf("sd_src:") + "sd_src:\"".length(), result.length());
            sd_src = sd_src.substring(0, sd_src.indexOf("\""));
            Log.e("tag1", "sd src found " + sd_src);
        }

        if (sd_src.isEmpty() && hd_src.isEmpty()) {
            Log.e("tag1", "no src found shit");
            done = false;
        } else if (sd_src.length() > 0 || hd_src.length() > 0) {
            // The SD value is used only when no HD value was found.
            if (!hd_src.isEmpty()) {

                addFacebookLink(hd_src);
            } else if (!sd_src.isEmpty()) {
                addFacebookLink(sd_src);

            }
            done = true;
        }
        return done;
    }
    private void addFacebookLink(String url) {
        Log.e("tag10", "add insta video " + url);
        // Passes the current time in milliseconds in the position where addInstaVideo passes the
        // caption.
        final Video v = new Video("0", "mp4", url, "" + System.currentTimeMillis(), "facebook.com", "facebook.com", false, "");
        // When DownloadService is not running it is started, and the Video is handed over after a
        // 1.5 s timer so that the service has time to be created.
        if (DownloadService.service != null) {
            DownloadService.service.download(v);
        } else {
            Intent serv = new Intent(this, DownloadService.class);
            startService(serv);


            // onTick does nothing; only onFinish, after 1500 ms, acts.
            new CountDownTimer(1500, 500) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    DownloadService.service.download(v);
                }
            }.start();

        }
    }

    /**
     * Runs when an existing instance is brought to the front, for example by the REORDER_TO_FRONT
     * launch from DownloaderService, so a new link is processed without recreating the screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handelIntent(intent);
    }

    void addInstaVideo(String url, String th, String title, String link) {

        // The caption is cut to its first 35 characters before it becomes the title; a
        // 50-character caption keeps characters 0 to 34.
        if (title.length() > 35) {
            title = title.substring(0, 35);
        }

        Log.e("tag10", "add insta video " + title + "        " + url);
        // The source post link is stored alongside the video url.
        final Video v = new Video("0", "mp4", url, title, link, "instagram.com", false, "");
        if (DownloadService.service != null) {
            DownloadService.service.download(v);
        } else {
            Intent serv = new Intent(this, DownloadService.class);
            startService(serv);


            new CountDownTimer(1500, 500) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    DownloadService.service.download(v);
                }
            }.start();

        }


    }


    /**
     * The dialog is non-cancelable, so only hideLoading closes it.
     */
    void showLoadingDialog() {

        loading = new Dialog(this);
        loading.setContentView(R.layout.loading);
        loading.setCancelable(false);
        loading.show();
        // The dialog background is set to 60% of Uscreen.width, read after Uscreen.Init(this); a
        // width of 1080 gives 648.
        Uscreen.Init(this);

        ViewGroup.LayoutParams params = loading.findViewById(R.id.bg).getLayoutParams();
        params.width = (int) (Uscreen.width * 0.6);
    }

    /**
     * Errors from dismiss are swallowed and the reference is always cleared, so a second call does
     * nothing.
     */
    void hideLoading() {
        try {
            if (loading != null) {
                loading.dismiss();
            }
        } catch (Exception e) {

        }
        loading = null;
    }
    /**
     * Shown on network errors and on Instagram JSON that does not have the expected shape.
     */
    private void faild() {
        Toast.makeText(this, "Faild to load video from link", Toast.LENGTH_SHORT).show();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
