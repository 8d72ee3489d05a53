package adplay.ir.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Opens the store page of the offered package, where the user installs it.
 */
final class ProcessInstallationRunnable implements Runnable {
	final JSONObject token;
	final Context context;

	ProcessInstallationRunnable(JSONObject token, Context context) {
		this.token = token;
		this.context = context;
	}

	@Override
	public void run() {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + token.optString("packageIdentifier")));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
