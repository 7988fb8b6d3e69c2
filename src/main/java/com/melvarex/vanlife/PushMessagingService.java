/*
 * Handles Firebase messaging: refreshed push tokens go out on the default EventBus, and each
 * incoming message becomes a system notification that opens MainActivity. Title, body and image
 * come from the message's notification payload, and an optional "action" from its data payload is
 * added as intent extras. Without an image URL the notification is shown at once. Otherwise it is
 * shown from the Glide callback after the download succeeds or fails.
 */
package com.melvarex.vanlife;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.events.PushTokenRefreshedEvent;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;

public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String refreshedToken) {
        // Subscribers to PushTokenRefreshedEvent take care of using the new token.
        EventBus.getDefault().post(new PushTokenRefreshedEvent(refreshedToken));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Empty defaults leave the title and body blank for data-only messages.
        String title = "";
        String message = "";
        String imageURL = "";

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();
            Uri imageURI = remoteMessage.getNotification().getImageUrl();
            if (imageURI != null)
                imageURL = imageURI.toString();
        }
        // Reads "action" only when the data payload has entries; otherwise the action is empty.
        String action = remoteMessage.getData().size() > 0 ? remoteMessage.getData().get("action") : "";
        showNotification(title, message, imageURL, action);
    }

    private void showNotification(String title, String body, String imageURL, String action) {
        // Uptime in ms mod 1000, plus 1, gives an id from 1 to 1000; 123456789 ms gives 790. It is
        // both the notification id and the PendingIntent request code, so two messages with the
        // same value replace each other.
        int id = (int) (SystemClock.elapsedRealtime() % 1000) + 1;

        Intent intent = new Intent(this, MainActivity.class);
        // Extras are added only for a non-empty action.
        if (!Utils.isEmptyString(action)) {
            intent.putExtra("intent_category", "com.melvarex.vanlife.category.ACTION");
            intent.putExtra("action", action);
        }

        // CLEAR_TOP reuses an existing MainActivity on the task's back stack; FLAG_ONE_SHOT lets
        // the PendingIntent fire only once.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                id, intent, PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.firebase_notification_channel_id);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        notificationBuilder.setTicker(title);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);

        // Without an image, the launcher icon is the large icon and the body is shown expanded as
        // big text.
        if (Utils.isEmptyString(imageURL)) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            buildAndDisplayNotification(id, notificationBuilder);
        } else {
            // The notification is built once the image request ends. A null bitmap falls back to
            // big text, and bigLargeIcon(null) hides the large icon in the expanded picture view.
            loadBitmapFromUrl(imageURL, bitmap -> {
                notificationBuilder.setLargeIcon(bitmap);
                if (bitmap != null)
                    notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null));
                else
                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
                buildAndDisplayNotification(id, notificationBuilder);
            });
        }
    }

    /**
     * Loads a square image half the screen width on each side, bypassing Glide's caches. A failure
     * is passed to ImageRequestListener and then reported to the callback as null, so the callback
     * runs on success and on failure alone.
     */
    public void loadBitmapFromUrl(String url, ImageLoaderCallback callback) {
        int size = Resources.getSystem().getDisplayMetrics().widthPixels / 2;
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(url)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<Bitmap> target, boolean isFirstResource) {
                        new ImageRequestListener(getBaseContext()).onLoadFailed(e, model, null, isFirstResource);
                        callback.onBitmapLoaded(null);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(@NonNull Bitmap resource, @NonNull Object model, Target<Bitmap> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                        callback.onBitmapLoaded(resource);
                        return false;
                    }
                })
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(new RequestOptions().override(size, size))
                .submit();
    }

    private void buildAndDisplayNotification(int id, NotificationCompat.Builder notificationBuilder) {
        // Posting with the same id replaces an earlier notification.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getBaseContext().getApplicationContext());
        notificationManagerCompat.notify(id, notificationBuilder.build());
    }

    /**
     * Receives the loaded bitmap, or null when loading failed.
     */
    private interface ImageLoaderCallback {

        void onBitmapLoaded(Bitmap posterBitmap);
    }
}
