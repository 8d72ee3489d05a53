/*
 * Handles a started intent that asks for a notification and then stops itself straight away.
 * onStartCommand reads the TYPE extra. Only TYPE_NOTIFICATION leads to
 * IabPlugin.makeNotificationInternal with the title and message extras; other types do nothing.
 */
package com.evsara.unityinapppurchase;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class IabNotificationAlarmService extends Service {

	public static final String TYPE = "TYPE";
	public static final String TYPE_NOTIFICATION = "NOTIFICATION";

	public static final String EXTRA_NOTIFICATION_ICON = "NOTIFICATION_ICON";
	public static final String EXTRA_NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
	public static final String EXTRA_NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String type = bundle.getString(TYPE);
				handleAlarm(type, bundle);
			}
		}
		// Stopping after every command and returning START_NOT_STICKY means the system does not
		// restart the service to redeliver an intent after it is killed.
		stopSelf();
		return START_NOT_STICKY;
	}

	private void handleAlarm(String type, Bundle bundle) {
		if (type.equals(TYPE_NOTIFICATION)) {
			makeNotification(bundle);
		}
	}

	private void makeNotification(Bundle bundle) {
		IabPlugin.makeNotificationInternal(this,
				bundle.getString(EXTRA_NOTIFICATION_TITLE),
				bundle.getString(EXTRA_NOTIFICATION_MESSAGE));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
