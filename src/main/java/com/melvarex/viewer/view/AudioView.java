/*
 * Plays an audio file or an audio stream as an enrichment, starting each time the view is
 * activated. The init methods only store the source and flags. activate() runs the base activation
 * and then builds a new MediaPlayer and MediaController, with a URL taking precedence over a local
 * path. Playback starts from the prepared listener and repeats from the completion listener when
 * requested. deactivate() pauses and resets the player, releaseResources() frees it, and the
 * MediaPlayerControl methods let the controller drive the current player.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.MediaController;

import com.melvarex.viewer.utils.ReaderUtils;

import java.io.FileInputStream;

/**
 * Enrichment view that plays an audio file or an audio stream with a {@link MediaPlayer}.
 */
public class AudioView extends BaseEnrichmentView implements MediaController.MediaPlayerControl, PausableMedia {

    /**
     *The audio file path
     */
    private String audioFilePath;
    /**
     * Stream address; when non-empty, prepareAudioStream uses it and ignores audioFilePath.
     */
    private String audioURL;

    /**
     * Read by the completion listener: true restarts playback each time the end is reached, so the
     * audio loops until deactivated.
     */
    public boolean repeated;
    private MediaPlayer mediaPlayer;
    public boolean playerIsVisible;
    private MediaController mediaController;

    public AudioView(Context context) {
        super(context);
    }

    /* *****************************
     * PUBLIC
     * *****************************/

    public void initMediaPlayerWithLocalPath(String audioFilePath, boolean repeated, boolean playerIsVisible) {

        this.audioFilePath = audioFilePath;
        this.repeated = repeated;
        this.playerIsVisible = playerIsVisible;
    }

    /**
     * Stores only the URL; repeated and playerIsVisible keep whatever values they already had,
     * false unless set elsewhere.
     */
    public void initMediaPlayerWithURL(String URL) {

        this.audioURL = URL;
    }

    @Override
    public void activate() {
        super.activate();

        // A new player is built on every activation, so playback always begins from the start
        // rather than resuming.
        prepareAudioStream();
    }

    /* *****************************
     * MEDIA PLAYER
     * *****************************/

    private void prepareAudioStream() {


        try {

            // Player and controller are assigned together here, which releaseResources relies on
            // when it hides the controller whenever a player exists.
            mediaPlayer = new MediaPlayer();
            mediaController = new MediaController(getContext());

            mediaPlayer.setOnPreparedListener(OnPreparedListener);
            mediaPlayer.setOnCompletionListener(onCompletionListener);

            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            // If both sources are empty, no data source is set and prepareAsync throws
            // IllegalStateException, which the catch below only logs.
            if (!TextUtils.isEmpty(audioURL)) {
                mediaPlayer.setDataSource(getContext(), Uri.parse(audioURL));
            } else if (!ReaderUtils.isEmptyString(audioFilePath)) {
                FileInputStream inputStream = new FileInputStream(audioFilePath);
                mediaPlayer.setDataSource(inputStream.getFD());
                // MediaPlayer keeps its own use of the descriptor once setDataSource returns, so
                // the stream can be closed immediately.
                inputStream.close();
            }
            // The controller calls back into this view's MediaPlayerControl methods, which forward
            // to mediaPlayer.
            mediaController.setMediaPlayer(this);
            mediaController.setAnchorView(this);
            // Preparation runs asynchronously; playback starts only when OnPreparedListener fires.
            mediaPlayer.prepareAsync();


        } catch (Exception e) {
            // Any setup failure is only logged, leaving the view visible with no sound.
            e.printStackTrace();
        }

    }

    @Override
    public void deactivate() {
        super.deactivate();

        if (mediaPlayer != null) {
            mediaPlayer.pause();
            // reset returns the player to its idle state; the next activate replaces this player
            // anyway.
            mediaPlayer.reset();
        }

    }

    @Override
    void releaseResources() {
        super.releaseResources();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            mediaController.hide();
        }
    }

    public void pauseMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public boolean isLayoutMaskable() {
        // Audio enrichments are reported as not maskable, unlike the base default.
        return false;
    }

    //Listeners
    private final MediaPlayer.OnPreparedListener OnPreparedListener =
            mediaPlayer -> mediaPlayer.start();

    private final MediaPlayer.OnCompletionListener onCompletionListener = mediaPlayer -> {
        if (repeated) {
            mediaPlayer.start();
        }
    };

    @Override
    public int getCurrentPosition() {
        // These control methods read mediaPlayer directly and are meant to be called while a
        // player exists.
        return this.mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return this.mediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return this.mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        this.mediaPlayer.pause();
    }

    @Override
    public void seekTo(int position) {
        this.mediaPlayer.seekTo(position);
    }

    @Override
    public void start() {
        this.mediaPlayer.start();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        // Seeking is reported as unavailable in both directions, so the controller offers no seek
        // controls.
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getBufferPercentage() {
        // No buffering progress or audio session is exposed; both report 0.
        return 0;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
