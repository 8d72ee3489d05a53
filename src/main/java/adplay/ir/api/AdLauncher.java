/*
 * Static entry points that act on the ad currently open in adPlayActivity. Each one reads either
 * the stored tokens or the json extra of adPlayActivity.me's intent, then posts a runnable to that
 * activity's UI thread. The runnable plays a video, reports completion, processes an installation,
 * dismisses the ad or shows content. Most of these methods return at once when
 * AdPlayState.appContext is null.
 */
package adplay.ir.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import ir.garnoRen.plugin.adPlayActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdLauncher {

	/**
	 * Looks up the MediaStore row whose DATA column equals the file's absolute path and builds its
	 * content URI from the row's _ID. When no row exists but the file does, it inserts one and
	 * returns the insert URI. Otherwise it returns null.
	 */
	public static Uri getVideoUri(Context context, File videoFile) {
		Uri mediaUri = null;
		String filePath = videoFile.getAbsolutePath();
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media._ID },
				MediaStore.Video.Media.DATA + "=? ",
				new String[] { filePath }, null);

		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor
					.getColumnIndex(MediaStore.MediaColumns._ID));
			Uri baseUri = Uri.parse("content://media/external/video/media");
			mediaUri = Uri.withAppendedPath(baseUri, "" + id);
		} else {
			if (videoFile.exists()) {
				ContentValues values = new ContentValues();

				values.put(MediaStore.Video.Media.DATA, filePath);

				mediaUri = context.getContentResolver().insert(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		return mediaUri;
	}

	public static void playDownloadedVideo() {
		if (AdPlayState.appContext == null) {
			return;
		}
		File target = null;
		JSONObject jsonObject;
		Uri videoUri;
		try {
			// Finds the downloaded file whose name equals the contentName in the activity's json
			// extra. A parse failure or no match ends the method without playing anything.
			File[] files = ContentFiles.getContentFiles(adPlayActivity.me);
			jsonObject = new JSONObject(adPlayActivity.me.getIntent()
					.getStringExtra("json"));
			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().equals(
						jsonObject.getString("contentName"))) {
					target = files[i];
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (target == null) {
			return;
		}

		videoUri = getVideoUri(adPlayActivity.me, target);
		adPlayActivity.me.runOnUiThread(new ViewVideoRunnable(videoUri));

	}

	/**
	 * Hands the json extra and the contentType to CompletionRunnable, which marks the content
	 * completed, fires the matching listener callback and finishes the activity.
	 */
	public static void launchContent(String contentType) {
		if (AdPlayState.appContext == null) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(adPlayActivity.me.getIntent()
					.getStringExtra("json"));
			adPlayActivity.me.runOnUiThread(new CompletionRunnable(contentType,
					jsonObject));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void handleInstallation(String identifier) {
		if (AdPlayState.appContext == null) {
			return;
		}
		ArrayList<JSONObject> queue = AdStorage.loadTokens(adPlayActivity.me);
		if (queue == null) {
			return;
		}
		// A matching installation token goes on only if the server check returns true while the
		// package is still not installed. It then goes to handleInstallationResult, which posts
		// ProcessInstallationRunnable. If no token gets that far, the loop ends in
		// onInstallationFailed.
		for (int i = 0; i < queue.size(); i++) {
			try {
				if (queue.get(i)
						.get("contentType")
						.equals("installation")
						&& queue.get(i)
								.get("packageIdentifier")
								.equals(identifier)) {
					JSONObject result = ApiResponseParser.verifyInstallation(queue
							.get(i));
					if (result != null) {
						if (result.getBoolean("result")) {
							if (!PackageChecker.isInstalled(identifier, AdPlayState.appContext)) {
								AdStorage.handleInstallationResult(adPlayActivity.me,
										queue.get(i));
								return;
							}
						}
					}
						
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		AdPlayState.onInstallationFailed();
	}

	public static void dismissAd() {
		adPlayActivity.me.runOnUiThread(new DismissRunnable());
	}

	public static void showContent() {
		if (AdPlayState.appContext == null) {
			return;
		}
		ArrayList<JSONObject> queue = AdStorage.loadTokens(adPlayActivity.me);
		if (queue == null) {
			return;
		}
		JSONObject target = null;
		// Picks the stored token whose contentName equals that of CurrentContent.content. When
		// none matches, ShowContentRunnable receives null.
		for (int i = 0; i < queue.size(); i++) {
			try {
				if (queue.get(i).get("contentName")
						.equals(CurrentContent.content
								.getString("contentName"))) {
					target = queue.get(i);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adPlayActivity.me.runOnUiThread(new ShowContentRunnable(target));
	}

}
