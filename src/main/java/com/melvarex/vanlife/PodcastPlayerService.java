/*
 * Plays one streamed audio track at a time through MediaPlayer, mirrors it in a MediaSessionCompat
 * and a notification, and reports status to local broadcast listeners. Clients bind through
 * LocalBinder and pass a Bundle to executeCommand. The first command reads the track data, builds
 * the session and player once, and every command's action string is then routed through
 * handleIncomingCommand. Session controls, audio-focus changes, the becoming-noisy broadcast and
 * call-state changes all lead into the same pause, resume and stop helpers. While playing,
 * reportProgressTask reposts itself on a main-looper handler every second to publish the position,
 * and pausing or stopping removes it.
 */
package com.melvarex.vanlife;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaSessionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.PodcastNotificationManager;
import com.melvarex.utils.Log;
import com.melvarex.utils.Utils;

import java.io.IOException;

public class PodcastPlayerService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Action of the LocalBroadcastManager intents sent by publishMediaEvent; receivers read the
     * "status" extra, plus "media_length" for STATUS_STARTED and "media_position" for
     * STATUS_IN_PROGRESS.
     */
    public final static String PODCAST_SERVICE_EVENT = "podcast_service_event";
    /**
     * Key of the command Bundle holding the action string, which handleIncomingCommand compares
     * case-insensitively.
     */
    public final static String PODCAST_ACTION = "podcast_action";

    /**
     * Values sent as the "status" extra of each published event.
     */
    public final static int STATUS_STARTED = 1;
    public final static int STATUS_IN_PROGRESS = 2;
    public final static int STATUS_PAUSED = 3;
    public final static int STATUS_RESUMED = 4;
    public final static int STATUS_STOPPED = 5;

    /**
     * Millisecond intervals: TEN_SECONDS for rewind, THIRTY_SECONDS for forward, ONE_MINUTE to
     * turn positions into whole minutes and to spot minute boundaries.
     */
    public static final int TEN_SECONDS = 1000 * 10;
    public static final int THIRTY_SECONDS = 1000 * 30;
    public static final int ONE_MINUTE = 1000 * 60;

    /**
     * Filled from the latest command Bundle and read by updateMetaData, loadPodcastImage and
     * initMediaPlayer, so they must be set before those run; a missing key leaves null.
     */
    private String mediaTitle, mediaSubTitle, mediaURL, imageURL;
    /**
     * Stays null until a command arrives with a non-empty audio URL, and is replaced on
     * PLAY_NEW_AUDIO.
     */
    private MediaPlayer mediaPlayer;
    private MediaSessionCompat mediaSession;
    /**
     * Non-null once initMediaSession has started, which is how executeCommand runs its one-time
     * setup only once.
     */
    private MediaSessionManager mediaSessionManager;
    private AudioManager audioManager;
    private PodcastNotificationManager podcastNotificationManager;
    private PhoneStateListener phoneStateListener;

    /**
     * Position in ms saved when playback is paused and sought to by resumeMedia; it stays 0 if
     * nothing was ever paused.
     */
    private int resumePosition;
    /**
     * Set only when a transient focus loss paused playback, so that regaining focus resumes it
     * once and then clears the flag.
     */
    private boolean audioPauseTransient;

    private IBinder binder;
    private TelephonyManager telephonyManager;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new LocalBinder();
        // attach the broadcast receiver
        registerBecomingNoisyReceiver();
        // call state change listener
        setUpCallStateListener();
        podcastNotificationManager = new PodcastNotificationManager(getApplicationContext());
        // Progress polling is posted here, so reportProgressTask runs on the main thread.
        handler = HandlerCompat.createAsync(Looper.getMainLooper());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Entry point for bound clients. Track data is extracted first so setup uses it. A refused
     * focus request stops any current playback but does not return, so setup and command handling
     * still run.
     */
    public void executeCommand(Bundle bundle) {
        // extract data from bundle
        extractAudioDataFromBundle(bundle);
        // request audio focus
        if (!requestAudioFocus()) {
            stopMedia();
        }
        if (mediaSessionManager == null) {
            try {
                // Once initMediaSession has assigned mediaSessionManager, this setup is not
                // repeated even if a later step throws.
                initMediaSession();
                updateMetaData(null);
                loadPodcastImage();

                // With an empty URL no player is created; mediaPlayer stays null and the null
                // checks in the media helpers turn play, pause and stop into no-ops.
                if (!Utils.isEmptyString(mediaURL))
                    initMediaPlayer();

            } catch (Exception e) {
                // Failures are reported and swallowed, so the incoming command below is still
                // handled.
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }
        // Runs on every call, including the first one that just did the setup.
        handleIncomingCommand(bundle);
    }

    private void extractAudioDataFromBundle(Bundle bundle) {
        mediaTitle = bundle.getString("title");
        mediaSubTitle = bundle.getString("sub_title");
        mediaURL = bundle.getString("audio_url");
        imageURL = bundle.getString("image_url");
    }

    private void initMediaSession() {
        if (mediaSessionManager != null) return;

        mediaSessionManager = MediaSessionManager.getSessionManager(this);
        // The session is named from a string resource and made active at once; its callback routes
        // the transport controls used by handleIncomingCommand into the shared helpers, so those
        // paths also broadcast status.
        mediaSession = new MediaSessionCompat(getApplicationContext(), getString(R.string.audio_player_name));

        mediaSession.setActive(true);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                resumePlayer();
            }

            @Override
            public void onPause() {
                super.onPause();
                pausePlayer();
            }

            @Override
            public void onStop() {
                super.onStop();
                // stopMedia halts the player, then performWhenAudioStopped publishes STOPPED,
                // stops polling and cancels the notification.
                stopMedia();
                performWhenAudioStopped();
            }
        });
    }

    /**
     * Restarts progress polling and publishes RESUMED even when resumeMedia did nothing because
     * the player was null or already playing.
     */
    private void resumePlayer() {
        resumeMedia();
        handler.post(reportProgressTask);
        publishMediaEvent(STATUS_RESUMED, null);
    }

    /**
     * Shows the notification with a play button, publishes PAUSED and removes the pending progress
     * callback so polling stops.
     */
    private void pausePlayer() {
        pauseMedia();
        podcastNotificationManager.showPlayNotification();
        publishMediaEvent(STATUS_PAUSED, null);
        handler.removeCallbacks(reportProgressTask);
    }

    /**
     * Builds fresh metadata each time. It is called first with null so the title appears at once,
     * then again from the image listener with the loaded bitmap; without a bitmap the album-art
     * key is left out.
     */
    private void updateMetaData(Bitmap bitmap) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        if (bitmap != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
        }
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mediaTitle);
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mediaSubTitle);
        mediaSession.setMetadata(builder.build());
    }

    /**
     * A new player is made on each call, with this service as every listener. prepareAsync returns
     * at once and playback starts in onPrepared. If setDataSource throws, prepareAsync is skipped,
     * the player stays unprepared, and the session is still handed to the notification manager.
     */
    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();

        // Set up MediaPlayer event listeners
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);

        // Uses the same music stream that requestAudioFocus asks focus for.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // set the source of the media player
            mediaPlayer.setDataSource(mediaURL);
            // prepare media player in background
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }

        podcastNotificationManager.setSession(mediaSession);
    }

    // request audio focus when a command is received
    private boolean requestAudioFocus() {
        // audioManager is assigned here, and removeAudioFocus relies on it having been set by an
        // earlier command.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Request audio focus for playback
        int result = audioManager.requestAudioFocus(this,
                // Use the music stream
                AudioManager.STREAM_MUSIC,
                // Request permanent focus
                AudioManager.AUDIOFOCUS_GAIN);
        // Permanent focus is requested; only a granted result counts as success.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    // abandon audio focus
    private boolean removeAudioFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    /**
     * Common tail for every stop path: session stop, completion, permanent focus loss and
     * ACTION_STOP.
     */
    private void performWhenAudioStopped() {
        publishMediaEvent(STATUS_STOPPED, null);
        handler.removeCallbacks(reportProgressTask);
        podcastNotificationManager.cancelNotification();
    }

    /**
     * Loads the cover at 150dp square, bypassing Glide's memory and disk caches. submit() runs the
     * request without a view target, and only the listener uses the result. On failure the
     * metadata stays text-only, and returning false lets Glide continue its normal handling.
     */
    private void loadPodcastImage() {
        int size = Utils.convertDpToPx(this, 150);
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(imageURL)
                .listener(new RequestListener<Bitmap>() {
                              @Override
                              public boolean onLoadFailed(@Nullable GlideException glide, Object model, @NonNull Target<Bitmap> target, boolean isFirstResource) {
                                  return false;
                              }

                              @Override
                              public boolean onResourceReady(@NonNull Bitmap posterBitmap, @NonNull Object model, Target<Bitmap> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                                  updateMetaData(posterBitmap);
                                  return false;
                              }
                          }
                )
                .apply(new RequestOptions().override(size, size))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .submit();
    }

    /**
     * The parameter is the command Bundle. mediaSession is null only if setup failed before the
     * session was built, and then only ACTION_STOP is honoured.
     */
    private void handleIncomingCommand(Bundle intent) {
        String action = intent.getString(PODCAST_ACTION);
        if (mediaSession == null) {
            if (action.equalsIgnoreCase("com.melvarex.vanlife.audioplayer.ACTION_STOP")) {
                stopMedia();
                performWhenAudioStopped();
            }
            return;
        }

        // Play, pause and stop go through the session controller, so they reach the callback in
        // initMediaSession and its broadcasts.
        MediaControllerCompat.TransportControls transportControls = mediaSession.getController().getTransportControls();

        // Stops and releases the old player before building a new one from the Bundle's data, and
        // clears the old notification and cover so the new track starts with fresh metadata.
        if (action.equalsIgnoreCase("com.melvarex.vanlife.audioplayer.PLAY_NEW_AUDIO")) {
            extractAudioDataFromBundle(intent);
            stopMedia();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            podcastNotificationManager.cancelNotification();
            updateMetaData(null);
            loadPodcastImage();

            initMediaPlayer();

        } else {

            if (action.equalsIgnoreCase("com.melvarex.vanlife.audioplayer.ACTION_SET_SPEED")) {
                // change the audio speed
                changeAudioSpeed(intent, transportControls);
            } else if (action.equalsIgnoreCase("com.melvarex.vanlife.audioplayer.ACTION_REWIND")) {
                rewind();
            } else if (action.equalsIgnoreCase("com.melvarex.vanlife.audioplayer.ACTION_PLAY")) {
                transportControls.play();
            } else if (action.equalsIgnoreCase("com.melvarex.vanlife.audioplayer.ACTION_PAUSE")) {
                transportControls.pause();
            } else if (action.equalsIgnoreCase("com.melvarex.vanlife.audioplayer.ACTION_FORWARD")) {
                forward();
            } else if (action.equalsIgnoreCase("com.melvarex.vanlife.audioplayer.ACTION_STOP")) {
                // A playing player is stopped through the session callback; a paused or prepared
                // one is reset directly before the stop tail. With no player nothing happens and
                // no STOPPED event is sent.
                if (mediaPlayer != null) {
                    if (isMediaPlayerPlaying()) {
                        transportControls.stop();
                    } else {
                        mediaPlayer.reset();
                        performWhenAudioStopped();
                    }
                }
            } else if (action.equalsIgnoreCase("com.melvarex.vanlife.audioplayer.ACTION_SET_POSITION")) {
                // Position in ms; a missing key reads as 0, which seeks to the start.
                int playerPosition = intent.getInt("media_position");
                if (mediaPlayer != null) mediaPlayer.seekTo(playerPosition);
            }

        }
    }

    /**
     * On M and later the speed is set through PlaybackParams. Setting the params can start a
     * prepared player, so whether it was paused is captured first and it is paused again
     * afterwards. Older versions pass the speed to the session controls. A missing "audio_speed"
     * key reads as 0f.
     */
    private void changeAudioSpeed(Bundle intent, MediaControllerCompat.TransportControls transportControls) {
        if (mediaPlayer == null) return;

        float speed = intent.getFloat("audio_speed");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
            playbackParams.setSpeed(speed);
            boolean needPause = !isMediaPlayerPlaying();
            mediaPlayer.setPlaybackParams(playbackParams);
            if (needPause) {
                mediaPlayer.pause();
            }
        } else {
            transportControls.setPlaybackSpeed(speed);
        }
    }

    /**
     * Example: at 7000 ms, 7000 - 10000 = -3000, which is clamped to 0.
     */
    private void rewind() {
        // jump ten seconds back in the player
        int currentPosition = mediaPlayer.getCurrentPosition() - TEN_SECONDS;
        currentPosition = Math.max(currentPosition, 0);
        mediaPlayer.seekTo(currentPosition);
    }

    /**
     * getDuration gives -1 when the length is unknown, so forward does nothing then. Example: at
     * 590000 ms of 600000, 620000 is clamped to 600000.
     */
    private void forward() {
        // jump thirty seconds forward in the player
        if (mediaPlayer.getDuration() > -1) {
            int currentPosition = mediaPlayer.getCurrentPosition() + THIRTY_SECONDS;
            currentPosition = Math.min(currentPosition, mediaPlayer.getDuration());
            mediaPlayer.seekTo(currentPosition);
        }
    }

    /**
     * Any exception from the player, including a NullPointerException when mediaPlayer is null or
     * an IllegalStateException in a bad state, reads as not playing.
     */
    public boolean isMediaPlayerPlaying() {
        try {
            return mediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Acts only while playing; reset puts the player back in the idle state, so it needs a new
     * data source before it can play again. A paused player is left as it is.
     */
    private void stopMedia() {
        if (mediaPlayer == null) return;
        if (isMediaPlayerPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    /**
     * Records the paused position for resumeMedia.
     */
    private void pauseMedia() {
        if (mediaPlayer == null) return;
        if (isMediaPlayerPlaying()) {
            mediaPlayer.pause();
            resumePosition = mediaPlayer.getCurrentPosition();
        }
    }

    /**
     * Seeks to the saved position before starting, so playback continues where pauseMedia or a
     * transient focus loss left it.
     */
    private void resumeMedia() {
        if (mediaPlayer == null) return;
        if (!isMediaPlayerPlaying()) {
            mediaPlayer.seekTo(resumePosition);
            mediaPlayer.start();
        }
    }

    // broadcast a media status event locally
    private void publishMediaEvent(int status, Bundle bundle) {
        // Extras from the optional Bundle are merged next to "status".
        Intent intent = new Intent(PODCAST_SERVICE_EVENT);
        intent.putExtra("status", status);
        if (bundle != null) intent.putExtras(bundle);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Handle media completion events before media disposal
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The player is not released here, so it stays in its completed state.
        performWhenAudioStopped();
    }

    // Handle media error events
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only logs the error. Returning false makes MediaPlayer then call onCompletion, so errors
        // also end in performWhenAudioStopped.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                break;
        }
        return false;
    }

    // When the audio is ready
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from any player that is no longer the current one.
        if (mp != mediaPlayer) return;

        // Playback is about to start, so the notification offers pause.
        podcastNotificationManager.showPauseNotification();
        // prevent play if the audio is already played
        if (mediaPlayer != null && !isMediaPlayerPlaying()) {
            mediaPlayer.start();
        }

        Bundle bundle = new Bundle();
        // Track length in ms, or -1 when unknown, sent with STATUS_STARTED.
        int mediaLength = mediaPlayer.getDuration();
        bundle.putInt("media_length", mediaLength);
        publishMediaEvent(STATUS_STARTED, bundle);

        // Starts the once-a-second progress reports.
        handler.post(reportProgressTask);
    }

    // when the audio seek is complete
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Refreshes the elapsed-time text after every seek, from rewind, forward, set position or
        // resume.
        sendTimeElapsedNotification();
    }

    private void sendTimeElapsedNotification() {
        // Integer division to whole minutes: 125000 ms gives 2.
        int timeElapsed = mediaPlayer.getCurrentPosition() / ONE_MINUTE;
        int duration = mediaPlayer.getDuration() / ONE_MINUTE;
        podcastNotificationManager.setDescription(getString(R.string.time_elapsed, timeElapsed, duration));
        podcastNotificationManager.showPauseNotification();
    }

    /**
     * Self-rescheduling poll. currentPosition lives in this Runnable across runs, so an event is
     * published only when the position changes. Returning early when not playing ends the chain
     * without reposting, so resume and onPrepared must post it again.
     */
    private final Runnable reportProgressTask = new Runnable() {
        int currentPosition = -1;

        @Override
        public void run() {
            if (mediaPlayer == null || !isMediaPlayerPlaying()) return;

            int newPosition = mediaPlayer.getCurrentPosition();

            if (newPosition != currentPosition) {
                currentPosition = newPosition;
                Bundle bundle = new Bundle();
                bundle.putInt("media_position", currentPosition);
                publishMediaEvent(STATUS_IN_PROGRESS, bundle);

                // Refreshes the notification within the first second of each minute: 120400 %
                // 60000 = 400, which is under 1000.
                if (currentPosition % ONE_MINUTE < 1000) sendTimeElapsedNotification();
            }
            handler.postDelayed(this, 1000);
        }
    };

    // handle audio lost events
    // handle audio focus change
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Gains restore full volume and resume only playback that a transient loss paused. A
        // permanent loss stops playback, a transient loss pauses it, and ducking lowers the
        // volume.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                if (mediaPlayer != null) {
                    if (audioPauseTransient) {
                        resumePlayer();
                        audioPauseTransient = false;
                    }
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Focus is not asked for again until the next executeCommand.
                stopMedia();
                performWhenAudioStopped();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Pauses directly rather than through pausePlayer, so no PAUSED event or
                // notification change is sent; the progress task ends itself at its next tick
                // because the player is no longer playing.
                if (mediaPlayer != null && isMediaPlayerPlaying()) {
                    mediaPlayer.pause();
                    resumePosition = mediaPlayer.getCurrentPosition();
                    audioPauseTransient = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null) {
                    // Ducks to 10% volume until focus returns.
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    // pause when the audio output is about to become noisy (e.g. headphones unplugged)
    private void registerBecomingNoisyReceiver() {
        // Registered once in onCreate and unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, intentFilter);
    }

    /**
     * Goes through pausePlayer, which sends PAUSED and shows the play notification even when
     * nothing was playing.
     */
    private final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // pause audio on ACTION_AUDIO_BECOMING_NOISY
            pausePlayer();
        }
    };

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false marks the info event as not handled.
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    // Handle incoming phone calls
    private void setUpCallStateListener() {
        // Prevents registering a second listener. Without READ_PHONE_STATE no listener is set and
        // telephonyManager stays null, so calls do not pause playback.
        if (phoneStateListener != null)
            return;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return;

        // Get the telephony manager
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Ringing or an active call pauses playback through pausePlayer; returning to idle does
        // nothing, so playback does not resume after a call.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    // if at least one call exists or the phone is ringing pause the media player
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mediaPlayer != null && isMediaPlayerPlaying()) {
                            pausePlayer();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        break;
                }
            }
        };
        // Register the listener with the telephony manager
        // listen out for when the call state changes in order to pause the audio
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * The player is released and focus abandoned only if a player was created; the call listener
     * and noisy receiver are always detached.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            stopMedia();
            mediaPlayer.release();
            removeAudioFocus();
        }

        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        unregisterReceiver(becomingNoisyReceiver);
    }

    //Media binder
    public class LocalBinder extends Binder {
        /**
         * Returns the running instance so bound clients in the same process can call
         * executeCommand directly.
         */
        public PodcastPlayerService getService() {
            return PodcastPlayerService.this;
        }
    }
}
