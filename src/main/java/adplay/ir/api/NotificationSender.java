/*
 * Builds and posts one notification from a token's JSON fields. On API 26 and later it creates the
 * adPlay channel first, because there a builder needs a channel id.
 */
package adplay.ir.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import adplay.ir.api.compat.SdkVersion;

import org.json.JSONObject;

/**
 * Posts a notification token: its title and message; a tap opens its contentUrl.
 */
public class NotificationSender {
	static final String CHANNEL = "adPlay";

	public static void send(Context context, JSONObject token) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (SdkVersion.get() >= 26) {
			// Creating the channel on every send does no harm, since Android keeps an existing
			// channel with the same id.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(token.optString("contentUrl")));
		builder.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(token.optString("title"))
				.setContentText(token.optString("message"))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		// The notification id is the hash of tokenId, so sending the same token again replaces its
		// notification instead of adding a second one. Two tokens whose ids hash alike would also
		// share one notification.
		manager.notify(token.optString("tokenId").hashCode(), builder.build());
	}
}
