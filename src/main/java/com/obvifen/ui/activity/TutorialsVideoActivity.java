/*
 * Plays a tutorial video from the URI in the "videoUrl" extra, starting as soon as the screen is
 * created. A MediaController gives the user seek and pause controls. Playback is paused when the
 * screen leaves the foreground and stopped when it is destroyed.
 */
package com.obvifen.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvifen.R;

/**
 * 播放教程视频，地址来自"videoUrl"
 */
public class TutorialsVideoActivity extends BaseActivity {
    public static final String TAG = "TutorialsVideoActivity";

    private VideoView videoView;
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);

        tv_title_name.setText(R.string.set_tutorial);
        // The back arrow simply closes the player.
        iv_left.setOnClickListener(view -> finish());
        iv_right.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorials_video);
        initTitleBar();

        String videoUrl = getIntent().getStringExtra("videoUrl");
        Log.i(TAG, "videoUrl=" + videoUrl);
        videoView = findViewById(R.id.video_view);
        // The controller attaches its play, pause and seek bar to the video view.
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(videoUrl));
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume is not overridden, so playback does not restart by itself when the user
        // returns; it is resumed from the controller.
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopPlayback releases the player held by the view once the screen is gone.
        videoView.stopPlayback();
    }
}
