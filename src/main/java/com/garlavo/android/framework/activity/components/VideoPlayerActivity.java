/*
 * Plays one video, whose URL comes from the launch intent, in a VideoView with a media controller.
 * A loading panel is shown until the player is prepared, and the activity closes itself when
 * playback completes. It finishes at once if the application has not initialized or the URL is
 * null or empty. Back is handled on key-up: the view is swapped for the loading panel with a
 * closing message, then after 200 ms playback stops and the activity finishes.
 */
package com.garlavo.android.framework.activity.components;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.garlavo.android.R;
import com.garlavo.android.common.extra.Extras;
import com.garlavo.android.framework.K;
import com.garlavo.android.framework.activity.BaseApplication;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private VideoView mVideoView;
    private MediaController mc;
    private View loadingPanel;
    private TextView loadingText;
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The application object must be a BaseApplication, or this cast throws.
        final BaseApplication baseApplication = (BaseApplication)getApplication();
        if (!baseApplication.hasInitialized()) {
            finish();
        } else {
            setContentView(R.layout.videoplayer);

            final String url = getIntent().getStringExtra(Extras.key(K.VIDEO.URL));
            if (url != null && !url.equalsIgnoreCase("")) {

                mVideoView = (VideoView)findViewById(R.id.surface_view);

                loadingPanel = findViewById(R.id.VideoPlayer_LoadingPanel);
                loadingText = (TextView)findViewById(R.id.VideoPlayer_LoadingText);

                mVideoView.setVideoURI(Uri.parse(url));
                // The false argument leaves out the fast-forward and rewind buttons.
                mc = new MediaController(this, false);

                mVideoView.setMediaController(mc);
                mVideoView.setOnCompletionListener(this);
                mVideoView.setOnPreparedListener(this);
                // Called before preparation finishes; VideoView keeps the request and starts once
                // the media is ready, and onPrepared then hides the loading panel.
                mVideoView.start();

            } else {
                finish();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming the down event keeps the default back handling from finishing the activity
            // at once, so closing happens only in onKeyUp.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            loadingText.setText("Closing... Please Wait...");
            mVideoView.setVisibility(View.GONE);
            loadingPanel.setVisibility(View.VISIBLE);
            // Stopping playback and finishing are deferred by 200 ms on the main-thread handler,
            // after the switch to the closing panel has been requested.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (mVideoView != null) {
                        mVideoView.stopPlayback();
                    }
                    finish();
                }
            }, 200);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Preparation means the video can show, so the loading panel is removed.
        loadingPanel.setVisibility(View.GONE);
    }

}
