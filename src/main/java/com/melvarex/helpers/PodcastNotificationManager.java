/*
 * Builds and posts the single media-style notification for podcast playback, wrapping a Context so
 * resources and strings come from it. Callers set the media session and an optional description,
 * then call `showPlayNotification` or `showPauseNotification`, or `cancelNotification`. Both show
 * methods refill one shared builder from the session's current metadata, replace its actions and
 * post under a fixed id, so each post replaces the previous notification. Each action opens
 * `MainActivity` with a player action string and a podcast category extra.
 */
package com.melvarex.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.MainActivity;
import com.melvarex.vanlife.R;

public class PodcastNotificationManager extends ContextWrapper {
    private static final int NOTIFICATION_ID = 810;
    /**
     * Field initializers run after `super(base)` in the constructor, so `getBaseContext` already
     * returns the wrapped context here.
     */
    private final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getBaseContext());
    /**
     * The builder is reused for every post, which is why each show method clears its actions
     * before adding new ones.
     */
    private final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext(), this.getString(R.string.audio_notification_channel_id));

    /**
     * Until this is set, `setUpNotificationBuilder` only applies the icon, time and visibility,
     * with no title, text or media style.
     */
    private MediaSessionCompat mediaSession;
    private String description;

    public PodcastNotificationManager(Context base) {
        super(base);
    }

    public PodcastNotificationManager setSession(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        return this;
    }

    public PodcastNotificationManager setDescription(String description) {
        this.description = description;
        return this;
    }

    private void setUpNotificationBuilder() {
        notificationBuilder.setSmallIcon(R.drawable.ic_podcast);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Without a session there is no metadata to read, so the notification keeps only the basic
        // fields set above.
        if (mediaSession == null) {
            return;
        }
        final MediaControllerCompat mediaController = mediaSession.getController();
        // Assumes the session already has metadata set, because its description supplies the
        // title, subtitle and artwork.
        final MediaDescriptionCompat mediaDescriptionCompat = mediaController.getMetadata().getDescription();

        // Compact view shows actions 0 and 1, which are the play or pause button followed by the
        // close button added by each show method.
        notificationBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1));

        notificationBuilder.setContentTitle(mediaDescriptionCompat.getTitle());
        notificationBuilder.setContentText(mediaDescriptionCompat.getSubtitle());
        notificationBuilder.setContentIntent(mediaController.getSessionActivity());

        // Falls back to the launcher icon when the media description has no bitmap.
        if (mediaDescriptionCompat.getIconBitmap() == null) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        } else {
            notificationBuilder.setLargeIcon(mediaDescriptionCompat.getIconBitmap());
        }
        if (!Utils.isEmptyString(description)) {
            notificationBuilder.setSubText(description);
        }
    }

    public void showPlayNotification() {
        setUpNotificationBuilder();

        // A paused player posts a non-ongoing notification that the user can swipe away.
        notificationBuilder.setOngoing(false);
        // Without this clear, every repost would append more buttons to the reused builder.
        notificationBuilder.mActions.clear();
        // Play.
        Intent intent = getNotificationIntent();
        intent.setAction("com.melvarex.vanlife.audioplayer.ACTION_PLAY");
        // All three PendingIntents share the request code and target activity but differ by
        // action, so the system keeps them as separate intents. `FLAG_ONE_SHOT` lets each be used
        // only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_play, getString(R.string.play), pendingIntent));

        addClosePlayerAction();

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    public void showPauseNotification() {
        setUpNotificationBuilder();
        // Ongoing while playing, so the notification cannot be swiped away during playback.
        notificationBuilder.setOngoing(true);

        notificationBuilder.mActions.clear();
        // Pause.
        Intent intent = getNotificationIntent();
        intent.setAction("com.melvarex.vanlife.audioplayer.ACTION_PAUSE");
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_pause, getString(R.string.pause), pendingIntent));

        addClosePlayerAction();

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void addClosePlayerAction() {
        // Close audio player.
        Intent intent = getNotificationIntent();
        intent.setAction("com.melvarex.vanlife.audioplayer.ACTION_STOP");
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.addAction(new NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.close), pendingIntent));
    }

    private Intent getNotificationIntent() {
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.putExtra("intent_category", "com.melvarex.vanlife.category.PODCAST");
        // With `CLEAR_TOP` and `SINGLE_TOP`, an existing `MainActivity` at the top receives the
        // intent through `onNewIntent` instead of a new instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public void cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
