/*
 * Plays a local or streamed video as an enrichment on a texture view. activate() adds a new
 * texture view and creates a new player and controller. The player is configured only once the
 * texture's surface becomes available, using a URL before a file path. The prepared listener
 * starts playback, passes the video's side ratio to the texture view and shows the controller when
 * the player is visible. The view claims all its touches: a single tap toggles the controller and
 * a double tap stops playback and reports the position to a listener. deactivate() hides the
 * controller and resets the player, and releaseResources() frees and clears both.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.widget.AspectRatioTextureView;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Enrichment view that plays a video on an {@link AspectRatioTextureView} with a {@link MediaPlayer}.
 */
public class FileVideoView extends BaseEnrichmentView implements MediaController.MediaPlayerControl, PausableMedia {

    /**
     * The video file path
     */
    private String videoFilePath;
    /**
     * When non-empty, this URL is used instead of videoFilePath.
     */
    private String videoURL;
    public boolean repeated;
    private MediaPlayer mediaPlayer;
    public boolean playerIsVisible;
    private MediaController mediaController;
    private AspectRatioTextureView aspectRatioTextureView;
    /**
     * Both setOnFileVideoViewEventListener and setOnDoubleTapEventListener write this same field.
     */
    private OnFileVideoViewEventListener onFileVideoViewEventListener;

    public FileVideoView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        super.dispatchTouchEvent(event);

        // Unlike the base, returning true keeps the rest of each gesture coming to this view.
        return true;
    }

    /* *****************************
     * PUBLIC
     * *****************************/

    @Override
    public void activate() {
        super.activate();

        // Each activation creates a fresh texture view, player and controller and adds the texture
        // view as a child.
        this.aspectRatioTextureView = new AspectRatioTextureView(getContext());
        // Player setup waits for onSurfaceTextureAvailable, since the player needs a Surface to
        // draw into.
        this.aspectRatioTextureView.setSurfaceTextureListener(this.surfaceTextureListener);
        this.mediaPlayer = new MediaPlayer();
        this.mediaController = new MediaController(getContext());
        this.addView(this.aspectRatioTextureView);

    }

    @Override
    public void deactivate() {
        super.deactivate();

        if (this.mediaController != null) {
            this.mediaController.hide();
        }

        if (this.mediaPlayer != null) {
            // reset returns the player to its idle state; a later activate creates a new player
            // anyway.
            this.mediaPlayer.reset();
        }
    }

    @Override
    boolean onDownOccurred() {
        // The base still posts the hide event, but the down is always reported as consumed.
        super.onDownOccurred();
        return true;
    }

    @Override
    void onSingleTapOccurred() {
        // When the player is not visible, taps never show or hide the controls.
        if (!this.playerIsVisible)
            return;

        if (this.mediaController.isShowing()) {
            this.mediaController.hide();
        } else {
            this.mediaController.show();
        }
    }

    @Override
    boolean onDoubleTapOccurred() {
        // The double tap is ignored when it has been disabled
        if (super.onDoubleTapOccurred()) {
            // The position is read after stop, so the listener gets the time, in milliseconds, at
            // which playback halted.
            if (this.onFileVideoViewEventListener != null) {
                this.mediaPlayer.stop();
                this.onFileVideoViewEventListener.onDoubleTapOccurredAtTime(this.getTag().toString(), this.mediaPlayer.getCurrentPosition());
            }
        }

        // Returns true even when double tap is disabled or no listener is set, so EnrichmentLayout
        // always counts it as consumed.
        return true;
    }

    public void setOnFileVideoViewEventListener(OnFileVideoViewEventListener onFileVideoViewEventListener) {
        this.onFileVideoViewEventListener = onFileVideoViewEventListener;
    }

    public void initMediaPlayerWithLocalPath(String videoFilePath, boolean repeated, boolean playerIsVisible) {

        this.videoFilePath = videoFilePath;
        this.repeated = repeated;
        this.playerIsVisible = playerIsVisible;
    }

    /**
     * Unlike the URL setter of AudioView, this one also stores the repeat and visibility flags.
     */
    public void initMediaPlayerWithURL(String URL, boolean repeated, boolean playerIsVisible) {

        this.videoURL = URL;
        this.repeated = repeated;
        this.playerIsVisible = playerIsVisible;
    }

    public void setOnDoubleTapEventListener(OnFileVideoViewEventListener onFileVideoViewEventListener) {
        this.onFileVideoViewEventListener = onFileVideoViewEventListener;
    }

    /* *****************************
     * MEDIA PLAYER
     * *****************************/

    @Override
    void releaseResources() {
        // Both fields are set to null after release, so later pauseMedia and deactivate calls skip
        // them.
        super.releaseResources();
        if (mediaController != null) {
            mediaController.hide();
            mediaController = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void pauseMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {

            // Wraps the texture in a Surface, which is what MediaPlayer accepts for video output.
            final Surface surface1 = new Surface(surface);

            try {

                mediaPlayer.setSurface(surface1);
                mediaPlayer.setOnPreparedListener(OnPreparedListener);
                mediaPlayer.setOnCompletionListener(onCompletionListener);

                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                // If both sources are empty, prepareAsync throws IllegalStateException, which the
                // second catch logs before resetting the player.
                if (!ReaderUtils.isEmptyString(videoURL)) {
                    mediaPlayer.setDataSource(getContext(), Uri.parse(videoURL));
                } else if (!TextUtils.isEmpty(videoFilePath)) {
                    FileInputStream inputStream = new FileInputStream(videoFilePath);
                    mediaPlayer.setDataSource(inputStream.getFD());
                    // The player keeps its own use of the descriptor after setDataSource, so the
                    // stream can be closed here.
                    inputStream.close();
                }
                mediaController.setMediaPlayer(FileVideoView.this);
                // Anchoring to the texture view places the controls over the video.
                mediaController.setAnchorView(aspectRatioTextureView);

                mediaPlayer.prepareAsync();


            } catch (IllegalArgumentException | SecurityException | IOException e) {
                // Argument, permission and I/O errors are only logged, leaving the player
                // unprepared.
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mediaPlayer.reset();
            }

        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true tells the TextureView that nothing more will be drawn into this
            // texture.
            surface.release();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    private final MediaPlayer.OnPreparedListener OnPreparedListener =
            mediaPlayer1 -> {

                mediaPlayer1.start();

                float surfaceWidth = mediaPlayer1.getVideoWidth();
                float surfaceHeight = mediaPlayer1.getVideoHeight();

                // A 1920×1080 video gives 1080/1920 = 0.5625; a width reported as 0 makes this
                // float division yield NaN or infinity rather than throw.
                float sideRatio = surfaceHeight / surfaceWidth;

                aspectRatioTextureView.setVideoSideRatio(sideRatio);

                // Controls appear automatically only for visible players; otherwise they stay
                // hidden.
                if (playerIsVisible) {
                    mediaController.show();
                }


            };

    /**
     * With repeated set, playback restarts from the end, looping until the view is deactivated.
     */
    private final MediaPlayer.OnCompletionListener onCompletionListener = mediaPlayer1 -> {
        if (repeated) {
            mediaPlayer1.start();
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
        // Seeking is reported as unavailable, so the controller shows no seek buttons.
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


    public interface OnFileVideoViewEventListener {

        /**
         * videoCurrentTime is the player position in milliseconds; anchorId is this view's tag.
         */
        void onDoubleTapOccurredAtTime(String anchorId, int videoCurrentTime);
    }
}
