package com.melvarex.vanlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.google.android.material.slider.Slider;
import com.melvarex.actions.UIActionManager;
import com.melvarex.actions.UIActionParser;
import com.melvarex.controllers.RssTest;
import com.melvarex.helpers.PodcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stub.backend.StubBackend;

/** The podcast player: an audio item of the RSS tab in the mini-player, with its media notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PodcastTest.LinkedPlayer.class, PodcastTest.LinkedSession.class, PodcastTest.LinkedController.class, PodcastTest.LinkedControls.class})
public class PodcastTest {

    @Rule
    public final TestRule backend = AppRun.stubBackend();

    private static final String AUDIO_URL = StubBackend.BASE_URL + "/rss/audio/podcast-12.mp3";

    /** The device's media decoder for the stub's MP3: 90 s, ready 200 ms after prepare. */
    @Before
    public void mediaDecoder() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO_URL), new ShadowMediaPlayer.MediaInfo(90_000, 200));
    }

    private static List<Notification> notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Robolectric's clock: the audio plays for this long. */
    private static void play(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The opaque colour drawn at the centre of {@code view}, or fails where nothing is drawn there. */
    private static int shownColour(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int colour = bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
        assertEquals(255, Color.alpha(colour));
        return colour;
    }

    @Test
    public void audioItemPlaysInTheMiniPlayer() {
        AppCompatActivity main = RssTest.openRssTab();
        View player = main.findViewById(R.id.audio_player_view);
        PodcastManager podcast = PodcastManager.getPodcastManager();

        RssTest.item(RssTest.list(main), 2).findViewById(R.id.play_image_view).performClick();
        assertTrue(AppRun.idleUntil(podcast::isAudioPlaying, 10));
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals("Podcast 12: winter stories", notifications(main).get(0).extras.getString(NotificationCompat.EXTRA_TITLE));
        // A band under the list, above the tabs: the slider on top of the background band, the controls in the band
        View content = main.findViewById(R.id.main_fragment_container);
        View tabs = main.findViewById(R.id.bottom_navigation);
        View band = player.findViewById(R.id.background_view);
        View playButton = player.findViewById(R.id.play_image_view);
        assertTrue(content.getHeight() > 2 * player.getHeight());
        assertEquals(content.getBottom(), player.getTop());
        assertTrue(tabs.getHeight() > 0 && tabs.getBottom() <= ((View) tabs.getParent()).getHeight());
        assertEquals(0, player.findViewById(R.id.slider).getTop());
        assertTrue(band.getTop() > 0 && band.getBottom() == player.getHeight());
        assertTrue(playButton.getTop() > band.getTop() && playButton.getBottom() < band.getBottom());
        // Each control shows in a colour of its own, and the play button's pause and play states differ
        Set<Integer> colours = new HashSet<>();
        for (int id : new int[] {R.id.rewind_image_view, R.id.play_image_view, R.id.forward_image_view, R.id.close_image_view}) {
            colours.add(shownColour(player.findViewById(id)));
        }

        play(5);
        player.findViewById(R.id.forward_image_view).performClick();
        play(1);
        assertEquals(5_000 + 30_000 + 1_000, podcast.getPositionInAudio(), 100);
        player.findViewById(R.id.rewind_image_view).performClick();
        play(1);
        assertEquals(36_000 - 10_000 + 1_000, podcast.getPositionInAudio(), 100);

        player.findViewById(R.id.pace_text_view).performClick();
        assertEquals("x1.25", ((TextView) player.findViewById(R.id.pace_text_view)).getText().toString());
        assertEquals(1.25f, LinkedPlayer.speed, 0);

        Slider slider = player.findViewById(R.id.slider);
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slider.getWidth() * 3 / 4f, slider.getHeight() / 2f, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, slider.getWidth() * 3 / 4f, slider.getHeight() / 2f, 0));
        int seekedTo = Math.round(slider.getValue());
        assertTrue(seekedTo > 60_000);
        play(1);
        assertEquals(seekedTo + 1_000, podcast.getPositionInAudio(), 1_000);

        player.findViewById(R.id.play_image_view).performClick();
        assertTrue(AppRun.idleUntil(() -> !podcast.isAudioPlaying(), 5));
        colours.add(shownColour(playButton));
        assertEquals(5, colours.size());
        player.findViewById(R.id.play_image_view).performClick();
        assertTrue(AppRun.idleUntil(podcast::isAudioPlaying, 5));

        player.findViewById(R.id.close_image_view).performClick();
        assertTrue(AppRun.idleUntil(() -> player.getVisibility() == View.GONE, 5));
        assertTrue(notifications(main).isEmpty());

        UIActionManager.performUIAction(main, UIActionParser.parseUIAction("mozzo://open_audio_player?title=Winter stories||url=" + AUDIO_URL));
        assertTrue(AppRun.idleUntil(podcast::isAudioPlaying, 10));
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals("Winter stories", notifications(main).get(0).extras.getString(NotificationCompat.EXTRA_TITLE));
    }

    /** The device's decoder keeps the playback speed it is given. */
    @Implements(MediaPlayer.class)
    public static class LinkedPlayer extends ShadowMediaPlayer {
        static float speed = 1f;
        PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() { return params; }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
            speed = params.getSpeed();
        }
    }

    /** The device's media-session service: a session's controllers read the metadata it sets, their play/pause/stop reach its callback. */
    @Implements(MediaSession.class)
    public static class LinkedSession extends ShadowMediaSession {
        static final Map<MediaSession.Token, LinkedSession> SESSIONS = new IdentityHashMap<>();
        @RealObject MediaSession session;
        MediaMetadata metadata;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            SESSIONS.put(session.getSessionToken(), this);
        }
    }

    @Implements(MediaController.class)
    public static class LinkedController extends ShadowMediaController {
        @RealObject MediaController controller;

        @Implementation
        protected MediaMetadata getMetadata() {
            return LinkedSession.SESSIONS.get(controller.getSessionToken()).metadata;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class LinkedControls {
        @RealObject MediaController.TransportControls controls;

        @Implementation
        protected void play() { dispatch("dispatchPlay"); }

        @Implementation
        protected void pause() { dispatch("dispatchPause"); }

        @Implementation
        protected void stop() { dispatch("dispatchStop"); }

        private void dispatch(String method) {
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            RemoteUserInfo caller = new RemoteUserInfo(controller.getPackageName(), Process.myPid(), Process.myUid());
            ReflectionHelpers.callInstanceMethod(LinkedSession.SESSIONS.get(controller.getSessionToken()).session, method,
                    ClassParameter.from(RemoteUserInfo.class, caller));
        }
    }
}
