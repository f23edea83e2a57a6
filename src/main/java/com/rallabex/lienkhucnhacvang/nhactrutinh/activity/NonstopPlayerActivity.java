/*
 * Plays one video by looking up its stream address on a worker thread and handing that address to
 * a VideoView on the UI thread. A progress view stays up until the player reports prepared, or
 * until the lookup returns no address, in which case a toast says the video was not found. The
 * song in the background is paused first, and video playback is stopped when the screen is
 * destroyed.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.service.PlaybackService;

import unnamed.ActivityWindowUtils;
import unnamed.YouTubeUrls;

/**
 * Plays the video whose id comes as EXTRA_UID, from the stream server's address for it. The
 * song's audio is paused while the video plays.
 */
public class NonstopPlayerActivity extends BaseMusicActivity {

    private VideoView videoView;
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nonstop_player);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        videoView = findViewById(R.id.video_view);
        progressView = findViewById(R.id.progress);
        videoView.setMediaController(new MediaController(this));
        // The spinner hides only once the VideoView has buffered enough to start, not at the
        // moment the URI is set.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressView.setVisibility(View.GONE);
            }
        });

        // Sent before the lookup so the song's audio never plays over the video.
        PlaybackService.sendPauseCommand(this);

        final String videoId = getIntent().getStringExtra(Intent.EXTRA_UID);
        // The stream lookup is a network call, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String streamUrl = YouTubeUrls.getStreamUrl(NonstopPlayerActivity.this,
                        YouTubeUrls.getBaseUrl(NonstopPlayerActivity.this), videoId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The lookup can finish after the user has left; in that case the views
                        // are not touched and no toast is shown.
                        if (ActivityWindowUtils.isFinishedOrDestroyed(NonstopPlayerActivity.this)) {
                            return;
                        }
                        // An empty or null address, for example from a failed lookup, ends here
                        // with the spinner hidden and the video never started.
                        if (TextUtils.isEmpty(streamUrl)) {
                            progressView.setVisibility(View.GONE);
                            Toast.makeText(NonstopPlayerActivity.this, R.string.toast_video_not_found, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        videoView.setVideoURI(Uri.parse(streamUrl));
                        videoView.start();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        videoView.stopPlayback();
        super.onDestroy();
    }
}
