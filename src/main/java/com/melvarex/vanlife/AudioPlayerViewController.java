/*
 * Binds an AudioPlayerView to a PodcastManager in both directions. User actions on the view arrive
 * through one callback object registered in the constructor and become manager calls: seek, speed
 * change, rewind, play or pause, and stop. Playback changes flow back through handlePodcastEvent,
 * which updates the view for each podcast state. setUpAudioPlayerView rebuilds the whole view from
 * the manager's current state in one pass. The controller keeps no playback state of its own and
 * reads the manager for every decision.
 */
package com.melvarex.vanlife;

import android.content.ContextWrapper;

import com.melvarex.events.PodcastEvent;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.model.PodcastParams;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.AudioPlayerView;

/**
 * Wraps the view's context so that getString can resolve resources such as the empty_time
 * placeholder.
 */
public class AudioPlayerViewController extends ContextWrapper {
    /**
     * The callbacks reach the outer fields through AudioPlayerViewController.this. They are
     * registered on the view only after both fields are assigned, so they never see them unset.
     */
    private final AudioPlayerView.AudioPlayerViewCallback audioPlayerViewCallback;
    private final AudioPlayerView audioPlayerView;
    private final PodcastManager podcastManager;

    public AudioPlayerViewController(PodcastManager podcastManager, AudioPlayerView view) {
        super(view.getContext());
        this.audioPlayerViewCallback = new AudioPlayerView.AudioPlayerViewCallback() {
            @Override
            public void onSliderValueChanged(int value) {
                // Seeks the manager and updates the time label at once instead of waiting for the
                // next RUNNING event. The value is a position in milliseconds, the same unit that
                // progress uses.
                AudioPlayerViewController.this.podcastManager.setFetchedPosition(value);
                AudioPlayerViewController.this.audioPlayerView.setTime(Utils.milliSecondsToHourString(value));
            }

            @Override
            public void onPaceButtonClicked() {
                // Advances to the speed after the current one, then reads the speed back from the
                // manager so the pace display matches what the manager holds. Any speed other than
                // FAST or MEDIUM shows the normal pace.
                PodcastParams.AudioSpeed audioSpeed = AudioPlayerViewController.this.podcastManager.getAudioSpeed();
                AudioPlayerViewController.this.podcastManager.setAudioSpeed(audioSpeed.next());
                if (AudioPlayerViewController.this.podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.FAST) {
                    AudioPlayerViewController.this.audioPlayerView.setPaceFast();
                } else if (AudioPlayerViewController.this.podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.MEDIUM) {
                    AudioPlayerViewController.this.audioPlayerView.setPaceMedium();
                } else {
                    AudioPlayerViewController.this.audioPlayerView.setPaceNormal();
                }
            }

            @Override
            public void onRewindButtonClicked() {
                AudioPlayerViewController.this.podcastManager.rewind();
            }

            @Override
            public void onPlayButtonClicked() {
                // Toggles on the manager's playing flag. The view's playing or paused look is not
                // changed here but in handlePodcastEvent.
                if (AudioPlayerViewController.this.podcastManager.isAudioPlaying()) {
                    AudioPlayerViewController.this.podcastManager.pauseAudio();
                } else {
                    AudioPlayerViewController.this.podcastManager.playAudio();
                }
            }

            @Override
            public void onForwardButtonClicked() {
                AudioPlayerViewController.this.podcastManager.forward();
            }

            @Override
            public void onCloseButtonClicked() {
                AudioPlayerViewController.this.podcastManager.stopAudio();
            }
        };
        this.audioPlayerView = view;
        this.podcastManager = podcastManager;
        view.setAudioPlayerViewCallback(this.audioPlayerViewCallback);
        // Slider labels receive a float position in milliseconds, which is truncated to long
        // before formatting.
        view.setSliderLabelFormatter(f -> Utils.milliSecondsToHourString((long) f));
    }

    /**
     * Rebuilds the view from the manager for a view shown after audio has already begun loading or
     * playing; when neither is true, nothing is changed. A duration of zero or less shows the
     * empty_time placeholder. If the manager reports loading and playing at once, the loading
     * branch wins and the slider stays disabled.
     */
    public void setUpAudioPlayerView() {
        if (this.podcastManager.isAudioLoading() || this.podcastManager.isAudioPlaying()) {
            setAudioPlayerViewVisible(true);
            this.audioPlayerView.setDurationTimestamp(this.podcastManager.getAudioDuration());
            this.audioPlayerView.setDurationText(this.podcastManager.getAudioDuration() > 0 ? Utils.milliSecondsToHourString(this.podcastManager.getAudioDuration()) : getString(R.string.empty_time));
            this.audioPlayerView.setProgress(this.podcastManager.getPositionInAudio());
            if (this.podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.NORMAL) {
                this.audioPlayerView.setPaceNormal();
            } else if (this.podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.MEDIUM) {
                this.audioPlayerView.setPaceMedium();
            } else {
                this.audioPlayerView.setPaceFast();
            }
            if (this.podcastManager.isAudioLoading()) {
                this.audioPlayerView.setProgressVisible(true);
                this.audioPlayerView.setSliderEnabled(false);
            } else if (this.podcastManager.isAudioPlaying()) {
                this.audioPlayerView.setProgressVisible(false);
                this.audioPlayerView.setSliderEnabled(true);
                this.audioPlayerView.setPlaying();
                this.audioPlayerView.setTime(Utils.milliSecondsToHourString(this.podcastManager.getPositionInAudio()));
            }
        }
    }

    private void setAudioPlayerViewVisible(boolean visible) {
        if (visible) {
            this.audioPlayerView.showViewAnimated();
        } else {
            this.audioPlayerView.hideViewAnimated();
        }
    }

    /**
     * Applies one podcast state to the view. Each case returns right after its updates, and states
     * not listed are ignored.
     */
    public void handlePodcastEvent(PodcastEvent podcastEvent) {
        switch (podcastEvent.getPodcastState()) {
            case LOADING:
                // The player is cleared only while the manager confirms loading. It is then shown
                // with the progress indicator on and the slider off until STARTED or RESUMED
                // enables it.
                if (this.podcastManager.isAudioLoading()) {
                    this.audioPlayerView.resetPlayerView();
                }
                setAudioPlayerViewVisible(true);
                this.audioPlayerView.setProgressVisible(true);
                this.audioPlayerView.setSliderEnabled(false);
                return;
            case STARTED:
                // A newly started track begins at zero, so the time is set without asking the
                // manager. Unlike setUpAudioPlayerView, a duration of zero or less is formatted as
                // it is rather than replaced by empty_time.
                this.audioPlayerView.setTime(Utils.milliSecondsToHourString(0L));
                this.audioPlayerView.setDurationTimestamp(this.podcastManager.getAudioDuration());
                this.audioPlayerView.setDurationText(Utils.milliSecondsToHourString(this.podcastManager.getAudioDuration()));
                this.audioPlayerView.setProgressVisible(false);
                this.audioPlayerView.setSliderEnabled(true);
                this.audioPlayerView.setPlaying();
                return;
            case RUNNING:
                // During playback, both the label and the slider take the manager's current
                // position in milliseconds.
                this.audioPlayerView.setTime(Utils.milliSecondsToHourString(this.podcastManager.getPositionInAudio()));
                this.audioPlayerView.setProgress(this.podcastManager.getPositionInAudio());
                return;
            case RESUMED:
                this.audioPlayerView.setProgressVisible(false);
                this.audioPlayerView.setSliderEnabled(true);
                this.audioPlayerView.setPlaying();
                return;
            case PAUSED:
                this.audioPlayerView.setPaused();
                return;
            case STOPPED:
                // Clears the view before the hide animation, so a later show starts from the reset
                // state.
                this.audioPlayerView.resetPlayerView();
                setAudioPlayerViewVisible(false);
                return;
            default:
                return;
        }
    }
}
