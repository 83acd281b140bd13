/*
 * Builds a VideoView in code as the whole content, points it at the raw tutorial resource through
 * an android.resource URI, and finishes from the completion callback, so the caller's screen
 * returns when playback ends.
 */
package com.elvalia.clonelib;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the tutorial clip and closes when it ends.
 */
public class VideoPlayerActivity extends Activity {
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tutorial));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                finish();
            }
        });
        // start may come before preparation; VideoView begins playing once prepared.
        videoView.start();
    }
}
