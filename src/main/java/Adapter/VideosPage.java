/*
 * Lists videos for one pager page: page 0 shows the service's unfinished downloads with progress
 * bars, and page 1 shows the files in the download folder, leaving out any that are still being
 * written. The page number travels in the fragment arguments set by of(). refresh rebuilds the
 * whole list each time DownloadService.changes fires. The observer is registered when the view is
 * created and removed when it is destroyed. Tapping a file row starts videoPlayer with that file's
 * path.
 */
package Adapter;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welvabex.allvideodownloader.DownloadService;
import com.welvabex.allvideodownloader.R;
import com.welvabex.allvideodownloader.videoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.Video;

/**
 * A page of DownloadsActivity. Page 0 lists the videos DownloadService is downloading, with their
 * progress; page 1 the finished files in its folder, so they stay listed after a restart, and
 * tapping one plays it. Both follow DownloadService.changes while shown.
 */
public class VideosPage extends Fragment {
    private int page;
    private ArrayAdapter<Object> adapter;
    /**
     * Kept in a field so that onDestroyView unregisters the same instance that onCreateView
     * registered.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
        }
    };

    static VideosPage of(int page) {
        VideosPage fragment = new VideosPage();
        Bundle args = new Bundle();
        // Stored in the arguments rather than a field, so the page number survives when the
        // framework recreates the fragment.
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        page = getArguments().getInt("page");
        ListView list = new ListView(getContext());
        adapter = new ArrayAdapter<Object>(getContext(), R.layout.download_item, R.id.title) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Object item = getItem(position);
                TextView title = view.findViewById(R.id.title);
                ProgressBar bar = view.findViewById(R.id.progress);
                // Items are either Video or File, never both on one page: Videos are added only
                // when page is 0, and files only when page is 1.
                if (item instanceof Video) {
                    title.setText(((Video) item).title);
                    bar.setProgress(((Video) item).progress);
                } else {
                    title.setText(((File) item).getName());
                    bar.setVisibility(View.GONE);
                }
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = adapter.getItem(position);
                // Only file rows react; tapping a download in progress does nothing.
                if (item instanceof File) {
                    Intent intent = new Intent(getContext(), videoPlayer.class);
                    intent.putExtra("file", ((File) item).getPath());
                    startActivity(intent);
                }
            }
        });
        // Registered here and removed in onDestroyView, so a page refreshes only while its view
        // exists.
        DownloadService.changes.registerObserver(observer);
        refresh();
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DownloadService.changes.unregisterObserver(observer);
    }

    private void refresh() {
        adapter.clear();
        // busy is filled on both pages because page 1 needs it: a download's file already exists
        // on disk from the moment download reserves its name, so it has to be hidden until done.
        List<String> busy = new ArrayList<>();
        if (DownloadService.service != null) {
            for (Video v : DownloadService.service.videos) {
                if (!v.done) {
                    busy.add(v.file);
                    if (page == 0) adapter.add(v);
                }
            }
        }
        // listFiles returns null when the folder does not exist yet or can't be listed. Page 0
        // skips the folder listing entirely.
        File[] files = page == 1 ? DownloadService.folder().listFiles() : null;
        if (files != null) {
            // File compares whole paths, so within one folder this sorts by name; for example
            // clip.mp4 comes before clip_1.mp4, because '.' sorts before '_'.
            Arrays.sort(files);
            for (File file : files) {
                if (!busy.contains(file.getPath())) adapter.add(file);
            }
        }
    }
}
