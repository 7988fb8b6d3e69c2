/*
 * Plays one video full screen, centred on black under the close bar, from either a local file path
 * or a URL given in the intent extras. onCreate reads the source, start position and loop flag
 * into fields and then builds the VideoView from them. Once the media is prepared, playback seeks
 * to the saved position, starts and shows the controller. On completion the video restarts if
 * looping is on.
 */
package com.melvarex.viewer.view.fullscreen;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.widget.CenteredChildLayout;

public class FullScreenFileVideoActivity extends AppCompatActivity {

    private VideoView videoView;
    private MediaController mediaController;
    private int position;
    private String videoFilePath, videoURL;
    private boolean repeated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        CenteredChildLayout videoPlayerLayout = new CenteredChildLayout(this);
        videoPlayerLayout.setBackgroundColor(Color.BLACK);

        // Let's retrieve full-screen extras
        Bundle intentExtras = getIntent().getExtras();

        // The path key is checked first, so if both keys are present only the path is read and
        // videoURL stays null.
        if (intentExtras.containsKey("file_video_path_key")) {
            videoFilePath = intentExtras.getString("file_video_path_key");
        } else if (intentExtras.containsKey("video_url_path_key")) {
            videoURL = intentExtras.getString("video_url_path_key");
        }
        // The position is in milliseconds because it is passed to seekTo; 0 starts from the
        // beginning.
        if (intentExtras.containsKey("playback_position_key")) {
            position = getIntent().getExtras().getInt("playback_position_key");
        } else {
            position = 0;
        }
        // The loop flag is read only when a URL key is present, so file-path playback keeps
        // repeated false.
        if (intentExtras.containsKey("video_url_path_key")) {
            repeated = intentExtras.getBoolean("video_is_repeated_key");
        }
        // This must run after the fields above are filled, because it picks the source from
        // videoURL and videoFilePath.
        initialiseVideoView();
        videoView.setKeepScreenOn(true);
        videoPlayerLayout.addView(videoView);
        FullScreenTemplateLayout rootLayout = new FullScreenTemplateLayout(this);
        rootLayout.setContentView(videoPlayerLayout);
        setContentView(rootLayout);
    }

    private void initialiseVideoView() {
        videoView = new VideoView(this);
        mediaController = new MediaController(this);
        // Set Media Controller On Prepared Listener
        videoView.setOnPreparedListener(OnPreparedListener);
        videoView.setOnCompletionListener(onCompletionListener);
        // A non-empty URL is used before the path; if both are empty, no source is set.
        if (!ReaderUtils.isEmptyString(videoURL))
            videoView.setVideoURI(Uri.parse(videoURL));
        else if (!ReaderUtils.isEmptyString(videoFilePath))
            videoView.setVideoPath(videoFilePath);

        // Set video controller
        videoView.setMediaController(mediaController);

        // Set anchor view for the video controller
        mediaController.setMediaPlayer(videoView);
        mediaController.setAnchorView(videoView);
    }

    /**
     * Runs after the source is prepared. Calling seekTo before start makes playback resume at the
     * passed position instead of at 0.
     */
    private final MediaPlayer.OnPreparedListener OnPreparedListener = mediaPlayer -> {
        // Resume from the passed playback position
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
        mediaController.show();
    };

    private final MediaPlayer.OnCompletionListener onCompletionListener = mediaPlayer -> {
        // Calling start() after completion plays the media again from its beginning.
        if (repeated) {
            mediaPlayer.start();
        }
    };

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

}
