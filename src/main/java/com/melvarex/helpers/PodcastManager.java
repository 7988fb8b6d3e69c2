/*
 * Connects the UI to the podcast playback service and relays the service's status back as EventBus
 * events. A retained fragment binds the service and listens for local broadcasts named
 * "podcast_service_event". Commands travel to the service as Bundles whose "podcast_action" key
 * names the action. Status broadcasts update the cached position, duration and loading flag, then
 * each posts a `PodcastEvent`. Callers reach the fragment through a static instance that
 * `onCreate` overwrites with whichever instance the system actually creates.
 */
package com.melvarex.helpers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.events.PodcastEvent;
import com.melvarex.model.PodcastParams;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.PodcastPlayerService;
import com.melvarex.vanlife.R;

import org.greenrobot.eventbus.EventBus;

public class PodcastManager extends Fragment {
    /**
     * Set lazily by `getPodcastManager` and replaced by `onCreate`, so after attachment the static
     * always points at the live fragment.
     */
    private static PodcastManager podcastManager;

    private GenericMagDataHolder genericMagDataHolder;
    private PodcastPlayerService playerService;
    private boolean serviceBound;
    private PodcastParams podcastParams;
    private int positionInAudio;
    private int audioDuration;
    private boolean isLoading;
    /**
     * Holds at most one play request made before the service connected. A second `playAudio` call
     * before connection replaces the first.
     */
    private Bundle pendingArgs;

    public static PodcastManager getPodcastManager() {
        if (podcastManager == null) {
            podcastManager = new PodcastManager();
        }
        return podcastManager;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Makes the fragment the framework created and retained become the shared instance, even
        // if `getPodcastManager` built a different one earlier.
        podcastManager = this;

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        // Uses the application-wide data holder as the Context, so registration and binding are
        // not tied to an activity. `onDestroy` undoes both.
        LocalBroadcastManager.getInstance(genericMagDataHolder).registerReceiver(mediaEventReceiver, new IntentFilter("podcast_service_event"));
        Intent playerIntent = new Intent(genericMagDataHolder, PodcastPlayerService.class);
        // `BIND_AUTO_CREATE` starts the service if needed. `playerService` stays null until
        // `onServiceConnected`, so commands sent before then are either queued or dropped.
        genericMagDataHolder.bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // An empty params object lets `getAudioId` and `getAudioSpeed` answer before anything has
        // played.
        podcastParams = PodcastParams.newBuilder().build();
    }

    /**
     * The intent's action is forwarded verbatim as "podcast_action", so it must be one of the
     * player action strings, such as those `PodcastNotificationManager` puts on its intents.
     */
    public void handlePodcastIntent(Intent intent) {
        executePlayerCommand(intent.getAction());
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PodcastPlayerService.LocalBinder binder = (PodcastPlayerService.LocalBinder) service;
            playerService = binder.getService();
            serviceBound = true;
            // Only a `playAudio(PodcastParams)` request is replayed here. Pause, speed and
            // position commands issued before connection are not kept.
            if (pendingArgs != null) {
                playerService.executeCommand(pendingArgs);
                pendingArgs = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private final BroadcastReceiver mediaEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status codes sent by the player service.
            switch (intent.getIntExtra("status", 0)) {
                // A broadcast without a "status" extra reads 0, and 0 or any other unlisted code
                // matches no case, so it is ignored.
                case 1:
                    // Duration comes only with the started status and stays at its last value
                    // until the next start.
                    audioDuration = intent.getExtras().getInt("media_length", 0);
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.STARTED, false);
                    break;
                case 5:
                    // A stop resets the position so `getPositionInAudio` reports 0 until the next
                    // running update.
                    positionInAudio = 0;
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.STOPPED, false);
                    break;
                case 3:
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.PAUSED, false);
                    break;
                case 2:
                    // Running updates carry the current playback position, so `positionInAudio` is
                    // only as fresh as the latest running broadcast.
                    positionInAudio = intent.getExtras().getInt("media_position", 0);
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.RUNNING, false);
                    break;
                case 4:
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.RESUMED, false);
                    break;
            }
        }
    };

    public void playAudio(PodcastParams podcastParams) {
        this.podcastParams = podcastParams;

        Bundle args = new Bundle();
        args.putString("podcast_action", "com.melvarex.vanlife.audioplayer.PLAY_NEW_AUDIO");
        // An empty title falls back to the app name, so the service always receives a non-empty
        // title.
        args.putString("title", Utils.isEmptyString(podcastParams.getTitle()) ? getString(R.string.app_name) : podcastParams.getTitle());
        args.putString("sub_title", podcastParams.getSubtitle());
        args.putString("audio_url", podcastParams.getAudioURL());
        args.putString("image_url", podcastParams.getImageUrl());
        // When the service is not connected yet, the Bundle waits in `pendingArgs` and is sent
        // from `onServiceConnected`.
        if (playerService != null)
            playerService.executeCommand(args);
        else
            pendingArgs = args;

        // This is the only place the loading flag is set to true. The next status broadcast from
        // the service clears it again.
        sendPlayerStatusNotification(PodcastEvent.PodcastState.LOADING, true);
    }

    public void playAudio() {
        executePlayerCommand("com.melvarex.vanlife.audioplayer.ACTION_PLAY");

        // Resumes the current item, so it posts `LOADING` but leaves `isAudioLoading` false.
        sendPlayerStatusNotification(PodcastEvent.PodcastState.LOADING, false);
    }

    public boolean isAudioLoading() {
        return isLoading;
    }

    public boolean isAudioPlaying() {
        // The bound check comes first, so the service is not queried before a connection has been
        // made.
        return serviceBound && playerService.isMediaPlayerPlaying();
    }

    public String getAudioId() {
        return podcastParams.getId();
    }

    public long getAudioDuration() {
        return audioDuration;
    }

    public PodcastParams.AudioSpeed getAudioSpeed() {
        return podcastParams.getAudioSpeed();
    }

    public void setAudioSpeed(PodcastParams.AudioSpeed speed) {
        podcastParams.setAudioSpeed(speed);

        Bundle args = new Bundle();
        // Maps the enum to a playback rate: `FAST` gives 1.5, `MEDIUM` gives 1.25, and anything
        // else gives 1.0.
        args.putFloat("audio_speed", speed == PodcastParams.AudioSpeed.FAST ? 1.5F : speed == PodcastParams.AudioSpeed.MEDIUM ? 1.25F : 1.0F);
        args.putString("podcast_action", "com.melvarex.vanlife.audioplayer.ACTION_SET_SPEED");
        // The speed is still stored in `podcastParams` when the service is absent, but no rate
        // command is sent.
        if (playerService != null)
            playerService.executeCommand(args);
    }

    public void pauseAudio() {
        executePlayerCommand("com.melvarex.vanlife.audioplayer.ACTION_PAUSE");
    }

    public void rewind() {
        // Skipping is only sent while the service reports playback, so it has no effect when
        // paused or stopped.
        if (isAudioPlaying()) {
            executePlayerCommand("com.melvarex.vanlife.audioplayer.ACTION_REWIND");
        }
    }

    public void forward() {
        if (isAudioPlaying()) {
            executePlayerCommand("com.melvarex.vanlife.audioplayer.ACTION_FORWARD");
        }
    }

    public void stopAudio() {
        positionInAudio = 0;
        executePlayerCommand("com.melvarex.vanlife.audioplayer.ACTION_STOP");
    }

    private void executePlayerCommand(String action) {
        Bundle args = new Bundle();
        args.putString("podcast_action", action);
        // Without a connected service the command is silently dropped rather than queued.
        if (playerService != null)
            playerService.executeCommand(args);
    }

    public void setFetchedPosition(int fetchedPositionInQueue) {
        Bundle args = new Bundle();
        args.putInt("media_position", fetchedPositionInQueue);
        args.putString("podcast_action", "com.melvarex.vanlife.audioplayer.ACTION_SET_POSITION");
        if (playerService != null)
            playerService.executeCommand(args);
    }

    public int getPositionInAudio() {
        return positionInAudio;
    }

    private void sendPlayerStatusNotification(PodcastEvent.PodcastState podcastState, boolean isLoading) {
        // Every status post overwrites the loading flag, which is how a started, running or
        // stopped broadcast ends the loading state.
        this.isLoading = isLoading;
        EventBus.getDefault().post(new PodcastEvent(podcastState));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(genericMagDataHolder).unregisterReceiver(mediaEventReceiver);
        // Unbinding only when bound prevents `unbindService` from throwing for a connection that
        // never completed or was already released.
        if (serviceBound) {
            genericMagDataHolder.unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }
}
