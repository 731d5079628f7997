package com.almevo.orangemewatch.video;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceView;

import com.almevo.orangemewatch.R;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Plays the URL of the "path" extra, an mp4 replay or an HLS live stream, from the moment the
 * screen opens until it goes away.
 */
public class ExoPlayerActivity extends AppCompatActivity {

    SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exoplayer);

        player = new SimpleExoPlayer.Builder(this).build();
        player.setVideoSurfaceView((SurfaceView) findViewById(R.id.player_surface));
        player.setMediaItem(MediaItem.fromUri(Uri.parse(getIntent().getStringExtra("path"))));
        player.setPlayWhenReady(true);
        player.prepare();
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
