/*
 * Bound service that waits for the app's task to be removed from recents, then releases the shared
 * GenericMagDataHolder resources and stops itself.
 */
package com.melvarex.vanlife;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class OnClearFromRecentService extends Service
{
	public class LocalBinder extends Binder {
		public OnClearFromRecentService getService() {
			return OnClearFromRecentService.this;
		}
	}

	private IBinder binder;

	@Override
	public void onCreate()
	{
		super.onCreate();
		binder = new LocalBinder();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		if (genericMagDataHolder != null) {
			genericMagDataHolder.cleanupResources();
		}

		stopSelf();
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_NOT_STICKY means the system does not recreate it after killing it.
		return START_NOT_STICKY;
	}
}
