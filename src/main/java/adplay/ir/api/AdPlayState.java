package adplay.ir.api;

import android.app.Activity;
import android.content.Context;

import ir.garnoRen.plugin.adPlayListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's state, set by adPlay.init.
 */
public class AdPlayState {
	public static Context appContext;
	public static Activity activity;
	public static adPlayListener listener;
	public static JSONObject config;
	/**
	 * Never null; empty until the server info names the country.
	 */
	public static String countryCode = "";
	public static JSONObject ipInfo;
	public static boolean autoDownload = true;
	public static boolean autoShow = true;
	public static String platform = "android";
	public static String appId;
	public static String devId;
	public static boolean testMode;

	/**
	 * An ad is ready when a video or survey token is stored and its content is downloaded.
	 */
	public static boolean shouldShowPopup() {
		if (appContext == null) {
			return false;
		}
		ArrayList<String> downloaded = new ArrayList<String>();
		for (File file : ContentFiles.getContentFiles(appContext)) {
			downloaded.add(file.getName());
		}
		for (JSONObject token : AdStorage.loadTokens(appContext)) {
			String type = token.optString("contentType");
			if ((type.equals("video") || type.equals("survey"))
					&& downloaded.contains(token.optString("contentName"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts the view and removes the token and its downloaded file.
	 */
	public static void markCompleted(JSONObject token) {
		try {
			config.put(ConfigKey.totalView.name(), config.getInt(ConfigKey.totalView.name()) + 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AdStorage.deleteToken(appContext, token);
		new File(AdStorage.getStorageDir(appContext, "content"), token.optString("contentName")).delete();
		AdStorage.saveConfig(appContext);
	}

	public static void onInstallationConfirmed(JSONObject token) {
		listener.onInstallationComplete();
	}

	public static void onInstallationFailed() {
		listener.onAdFail();
	}
}
