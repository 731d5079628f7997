package com.almevo.orangemewatch.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.almevo.utils.RxIoHelper;

import io.reactivex.Single;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * One row of a video list. It starts as a placeholder, with a null title, until the server's
 * descriptor fills it.
 */
public class Video {
    public String token;
    public String title;
    public String pathName;
    public String creator;
    /**
     * Epoch milliseconds.
     */
    public long date_start;
    public Integer videoID;
    public Integer views;
    public boolean live;
    public ArrayList<String> groups;
    public Bitmap thumbnail;
    /**
     * The thumbnail download, null until one is started.
     */
    public Single<Bitmap> mTask;

    private final VideoAdapter adapter;
    private final RxIoHelper rxIoHelper = new RxIoHelper();

    public Video(VideoAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Downloads and decodes the image off the main thread, then has the adapter redraw the list.
     */
    public void startDownloadThumbnail(final String url) {
        mTask = Single.fromCallable(() -> {
            try (InputStream in = new URL(url).openStream()) {
                return BitmapFactory.decodeStream(in);
            }
        });
        rxIoHelper.call(mTask, bitmap -> {
            thumbnail = bitmap;
            adapter.notifyDataSetChanged();
        }, Throwable::printStackTrace);
    }

    public void stopDownload() {
        rxIoHelper.clear();
    }
}
