/*
 * Runs every download: download picks and reserves a file in the shared folder, records the Video
 * in videos, and streams its URL into that file through Ion. The static service field points at
 * the running instance, set in onCreate and cleared in onDestroy; the pages read videos through
 * it. Changes are announced on the static changes observable when a video is added, when its
 * whole-percent progress moves, and when it completes or fails.
 */
package com.welvabex.allvideodownloader;

import android.app.Service;
import android.content.Intent;
import android.database.DataSetObservable;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import utils.Video;

/**
 * Downloads the videos that DownloadsActivity finds into folder(). The static field holds the live
 * instance, null after onDestroy; changes tells the downloads pages when a video is added, moves
 * on by a percent, or ends.
 */
public class DownloadService extends Service {
    public static DownloadService service;
    public static final DataSetObservable changes = new DataSetObservable();
    public final List<Video> videos = new ArrayList<>();

    /**
     * Built anew on each call and possibly not yet on disk; download creates it with mkdirs, and
     * VideosPage copes with a null listing.
     */
    public static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VideoDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        service = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void download(final Video v) {
        File dir = folder();
        dir.mkdirs();
        // Every character except letters, digits, space, underscore and hyphen becomes an
        // underscore, so "clip/1?" gives "clip_1_". trim then drops outer spaces.
        String name = v.title.replaceAll("[^\\p{L}\\p{N} _-]", "_").trim();
        // An empty title, or one made only of spaces, trims to empty and gets a fallback name.
        if (name.isEmpty()) {
            name = "video";
        }
        File file = new File(dir, name + "." + v.type);
        try {
            // createNewFile reserves the name, so two videos with one title get two files.
            for (int i = 1; !file.createNewFile(); i++) {
                // Numbering starts at 1, so a second "clip.mp4" becomes "clip_1.mp4" and a third
                // "clip_2.mp4".
                file = new File(dir, name + "_" + i + "." + v.type);
            }
        } catch (IOException e) {
            Toast.makeText(this, "Faild to save video", Toast.LENGTH_SHORT).show();
            return;
        }
        // The path is set before the video is listed, so the finished page can match busy paths
        // against the folder listing.
        v.file = file.getPath();
        videos.add(v);
        changes.notifyChanged();
        Ion.with(App.c())
                .load(v.url)
                .progressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // Whole percent: 5 of 10 bytes gives 50. An unknown total of 0 or less
                        // gives 0. The product is a long, so large files don't overflow before the
                        // division.
                        int progress = total > 0 ? (int) (100 * downloaded / total) : 0;
                        // Notifying only when the whole percent moves caps refreshes at about one
                        // hundred per download.
                        if (progress != v.progress) {
                            v.progress = progress;
                            changes.notifyChanged();
                        }
                    }
                })
                .write(file)
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        if (e == null) {
                            v.progress = 100;
                            v.done = true;
                        } else {
                            // A failed download loses both its reserved file and its list entry,
                            // so neither page shows it.
                            new File(v.file).delete();
                            videos.remove(v);
                            Toast.makeText(DownloadService.this, "Faild to download " + v.title, Toast.LENGTH_SHORT).show();
                        }
                        changes.notifyChanged();
                    }
                });
    }
}
