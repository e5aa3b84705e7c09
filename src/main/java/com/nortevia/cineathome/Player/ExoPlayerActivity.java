/*
 * Plays the one URL passed as the "url" extra in a VideoView with a standard MediaController, and
 * finishes when playback completes or fails. Callers build the intent with getStartIntent. onPause
 * stores the position and onResume seeks back to it, while onDestroy stops playback.
 */
package com.nortevia.cineathome.Player;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.nortevia.cineathome.R;

/**
 * Own player: plays a URL (the local streaming link or a film URL) in the framework VideoView,
 * and closes when the video ends or cannot be played.
 */
public class ExoPlayerActivity extends AppCompatActivity {

    private static final String EXTRA_URL = "url";

    private VideoView videoView;
    /**
     * Milliseconds from getCurrentPosition. It stays 0 until the first pause, so the first
     * onResume neither seeks nor calls start a second time.
     */
    private int position = 0;

    public static Intent getStartIntent(Context context, String url) {
        Intent intent = new Intent(context, ExoPlayerActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        videoView = findViewById(R.id.video_view);

        String url = getIntent().getStringExtra(EXTRA_URL);
        // The text "null" is rejected too, since that is the form a null object takes once it is
        // turned into a string.
        if (url == null || url.isEmpty() || url.equals("null")) {
            Toast.makeText(this, "Error, no hay vídeo para reproducir.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(ExoPlayerActivity.this, "Error al reproducir el vídeo.", Toast.LENGTH_LONG).show();
                finish();
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own and the completion listener is not called as well.
                return true;
            }
        });
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            // The position is kept only in this field and not in a Bundle, so it is lost if the
            // activity is recreated.
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null && position > 0) {
            videoView.seekTo(position);
            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            // Releases the media player before the activity is destroyed.
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
}
