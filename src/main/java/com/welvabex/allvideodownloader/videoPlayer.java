/*
 * Plays the file path given in the "file" intent extra in a VideoView, with a MediaController for
 * playback controls. Playback starts right after the view is set up.
 */
package com.welvabex.allvideodownloader;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

public class videoPlayer extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        Intent intent = getIntent();
        String file = "";
        try {
            // getStringExtra returns null rather than throwing when the extra is absent, so file
            // can end up null despite the empty default.
            file = intent.getStringExtra("file");
        } catch (Exception e) {

        }
        Log.e("tag1", "file " + file);
        loadBanner();
        VideoView videoView = findViewById(R.id.videoView);
        videoView.setVideoPath(file);
        MediaController mediaController = new MediaController(this);
        // Anchoring places the playback controls over the video view.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.start();
    }

    void loadBanner() {
    }

}
