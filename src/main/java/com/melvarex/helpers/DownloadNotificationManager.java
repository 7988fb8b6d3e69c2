/*
 * Shows and updates one system notification for downloads. It reuses a single NotificationCompat
 * builder and a single id across calls. The constructor fixes the id, channel, colour, large icon
 * and tap intent. Each show method then rewrites the title, text, icon, progress bar and buttons
 * for its state (running, finished or pending) and reposts under the same id, so each call
 * replaces the previous notification. cancelNotification removes whatever is showing.
 */
package com.melvarex.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.melvarex.vanlife.MainActivity;
import com.melvarex.vanlife.R;

import java.util.Locale;

public class DownloadNotificationManager extends ContextWrapper
{
	//Constants
	private static final String NOTIFICATION_ID_PREF_NAME = "notificationId_pref";

	//Variables
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Created once in setUpNotificationBuilder and shared by every show method, so any setting a
	 * method does not overwrite carries over from the previous call.
	 */
	private NotificationManagerCompat notificationManager;
	/**
	 * Used both as the notification id and as the request code of every PendingIntent built here.
	 */
	private int notificationId;
	/**
	 * Field initializers run after super(base) in the constructor, so getBaseContext() already
	 * returns the wrapped context here.
	 */
	private final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

	public DownloadNotificationManager(Context base)
	{
		super(base);
		setUpNotificationBuilder();
	}

	private void setUpNotificationBuilder()
	{
		notificationManager = NotificationManagerCompat.from(getBaseContext());
		// Must run before the PendingIntent below, which uses notificationId as its request code.
		generateNotificationId();
		notificationBuilder = new NotificationCompat.Builder(getBaseContext(), getString(R.string.download_notification_channel_id));
		notificationBuilder.setColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
		notificationBuilder.setColorized(false);
		notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
		notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
		// Tapping the notification body opens MainActivity through an intent with no action;
		// FLAG_ONE_SHOT lets this PendingIntent be sent only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				getBaseContext(),
				notificationId,
				getNotificationIntent(),
				PendingIntent.FLAG_ONE_SHOT);
		notificationBuilder.setContentIntent(pendingIntent);
	}

	private void generateNotificationId()
	{
		// 99 is the default when nothing is stored, so an id is generated on first use and the
		// stored one is reused on later runs.
		notificationId = appPrefs.getInt(NOTIFICATION_ID_PREF_NAME, 99);
		if (notificationId == 99)
		{
			// elapsedRealtime() % 1000 lies in 0..999, giving ids from 26 to 1025; for example
			// 4321 ms gives 321 + 26 = 347.
			notificationId = (int) (SystemClock.elapsedRealtime() % 1000) + 25 + 1;
			appPrefs.edit().putInt(NOTIFICATION_ID_PREF_NAME, notificationId).apply();
		}
	}

	/**
	 * Called repeatedly while a download runs; totalDownloadCount both picks the plural form of
	 * the title and fills its format argument.
	 */
	public void showDownloadProgressNotification(String currentIssueId, String title, int percent, int totalDownloadCount)
	{
		/*-- content title --*/
		String content = getResources().getQuantityString(R.plurals.download_active, totalDownloadCount, totalDownloadCount);
		notificationBuilder.setContentTitle(content);
		notificationBuilder.setTicker(content);
		/*-- content text --*/
		String text = String.format(Locale.getDefault(), "%d%% : %s", percent, title);
		notificationBuilder.setContentText(text);
		/*-- set notification time --*/
		notificationBuilder.setWhen(System.currentTimeMillis());
		/*-- set progress bar --*/
		notificationBuilder.setProgress(100,
				percent,
				false);
		/*-- set notification icon --*/
		notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
		/*-- set notification permanent and not cancelable --*/
		notificationBuilder.setOngoing(true);
		/*-- Create stop intent --*/
		Intent stopIntent = getNotificationIntent();
		stopIntent.putExtra("contentId", currentIssueId);
		stopIntent.setAction("com.melvarex.vanlife.action.STOP_DOWNLOAD");
		/*-- Create cancel intent --*/
		Intent cancelIntent = getNotificationIntent();
		cancelIntent.putExtra("contentId", currentIssueId);
		cancelIntent.setAction("com.melvarex.vanlife.action.CANCEL_DOWNLOAD");
		// The builder is reused and addAction appends, so old buttons are removed first or they
		// would pile up on each update.
		notificationBuilder.mActions.clear();
		// Cancel and pause share the request code yet resolve to separate PendingIntents because
		// their actions differ; FLAG_UPDATE_CURRENT refreshes the contentId extra on each call.
		notificationBuilder.addAction(
				new NotificationCompat.Action(
						R.drawable.ic_cancel_notification,
						getString(R.string.cancel),
						PendingIntent.getActivity(
								getBaseContext(),
								notificationId,
								cancelIntent,
								PendingIntent.FLAG_UPDATE_CURRENT
						)
				)
		);
		notificationBuilder.addAction(
				new NotificationCompat.Action(
						R.drawable.ic_stop,
						getString(R.string.pause),
						PendingIntent.getActivity(
								getBaseContext(),
								notificationId,
								stopIntent,
								PendingIntent.FLAG_UPDATE_CURRENT
						)
				)
		);
		/*-- build notification --*/
		notificationManager.notify(
				notificationId,
				notificationBuilder.build()
		);
	}

	public void showDownloadCompleteNotification(String currentIssueId, String title)
	{
		// A zero maximum and zero progress remove the bar left by the progress state.
		notificationBuilder.setProgress(0, 0, false);
		notificationBuilder.setSmallIcon(R.drawable.ic_check_notification);
		notificationBuilder.setContentTitle(getString(R.string.app_name));
		notificationBuilder.setTicker(getString(R.string.app_name));
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setContentText(title);
		// Unlike the progress state, this one can be dismissed, and a tap on it removes it.
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setOngoing(false);
		notificationBuilder.mActions.clear();
		Intent intent = getNotificationIntent();
		intent.putExtra("contentId", currentIssueId);
		intent.setAction("com.melvarex.vanlife.action.READ");
		notificationBuilder.addAction(
				new NotificationCompat.Action(
						R.drawable.ic_play,
						getString(R.string.read),
						PendingIntent.getActivity(
								getBaseContext(),
								notificationId,
								intent,
								PendingIntent.FLAG_UPDATE_CURRENT
						)
				)
		);
		// Asks for a light in the primary colour, on for 500 ms and off for 2000 ms, where the
		// device supports it.
		notificationBuilder.setLights(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary), 500, 2000);
		notificationManager.notify(
				notificationId,
				notificationBuilder.build()
		);
	}

	public void showDownloadPendingNotification(final int pendingDownloadCount)
	{
		notificationBuilder.setContentTitle(getString(R.string.app_name));
		notificationBuilder.setTicker(getString(R.string.app_name));
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setProgress(0, 0, false);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setOngoing(false);
		notificationBuilder.setSmallIcon(R.drawable.ic_stop);
		notificationBuilder.mActions.clear();
		Intent intent = getNotificationIntent();
		intent.setAction("com.melvarex.vanlife.action.RESUME_DOWNLOAD");
		notificationBuilder.addAction(
				new NotificationCompat.Action(
						R.drawable.ic_download_notification,
						getString(R.string.download),
						PendingIntent.getActivity(
								getBaseContext(),
								notificationId,
								intent,
								PendingIntent.FLAG_UPDATE_CURRENT
						)
				)
		);
		String text = getResources().getQuantityString(R.plurals.download_pending, pendingDownloadCount);
		notificationBuilder.setContentText(text);
		notificationManager.notify(
				notificationId,
				notificationBuilder.build()
		);
	}

	/**
	 * Returns a fresh intent on each call so callers can set their own action and extras;
	 * CLEAR_TOP with SINGLE_TOP delivers it to an existing MainActivity at the top of the task
	 * instead of stacking a new one.
	 */
	private Intent getNotificationIntent()
	{
		Intent intent = new Intent(getBaseContext(), MainActivity.class);
		intent.putExtra("intent_category", "com.melvarex.vanlife.category.DOWNLOAD");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	public void cancelNotification()
	{
		// Uses the same id as the show methods, so it removes whichever state is currently
		// displayed.
		notificationManager.cancel(notificationId);
	}
}
