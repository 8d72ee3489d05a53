/*
 * Sets up the application: it tracks activities for IabPlugin and connects to the RTMQ push
 * service at startup. onCreate initializes RtmqConnector, with itself as listener, only when both
 * the rtmq_token manifest meta-data and the device's Android ID are present. Broadcast messages
 * and each inbox message go through processRtmqMessage. That method decodes the payload, parses it
 * as a BasePush and copies the message level onto it. It then either hands the push to a
 * foreground game or shows it as a notification. Unicast messages are dropped.
 */
package com.evsara.unityinapppurchase;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import com.evsara.unityinapppurchase.result.push.BasePush;
import com.evsara.unityinapppurchase.rtmq.RtmqConnector;
import com.evsara.unityinapppurchase.rtmq.RtmqListener;

import ir.quavilin.rtmq.connector.model.RtmqMessage;
import ir.quavilin.rtmq.connector.model.RtmqMessagePayloadFormat;

import java.util.List;

public class PluginApp extends Application implements RtmqListener {

	public static final String LOG_TAG = "UnityIAP_RTMQ";
	public static final String META_DATA_RTMQ_API_TOKEN = "rtmq_token";

	@Override
	public void onCreate() {
		super.onCreate();
		IabPlugin.getInstance().followActivities(this);

		String token = getStringFromManifest(META_DATA_RTMQ_API_TOKEN);
		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (token != null && androidId != null) {
			RtmqConnector.initialize(this, token, androidId, this);
		} else {
			Log.e(LOG_TAG, "RTMQ Token and Android ID is null.");
		}
	}

	/**
	 * Reads a string value from the application's manifest meta-data.
	 * */
	@Nullable
	private String getStringFromManifest(String whatToGet) {
		// Returns null when the package lookup fails, when the application has no meta-data, or
		// when the key is absent.
		try {
			Bundle manifestData = getManifestData();
			return manifestData == null ? null : manifestData.getString(whatToGet);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Nullable
	private Bundle getManifestData() throws PackageManager.NameNotFoundException {
		final ApplicationInfo ai = getPackageManager().getApplicationInfo(
				getPackageName(), PackageManager.GET_META_DATA);
		return ai != null && ai.metaData != null ? ai.metaData : null;
	}

	private void processRtmqMessage(RtmqMessage message) {
		try {
			// A notification is shown when the game is in the background or not running at all;
			// only a foreground game receives the push directly as a string.
			if (IabPlugin.getInstance().isGameRunning()) {
				if (IabPlugin.getInstance().isGameInBackground()) {
					BasePush push = IabPlugin.getGson()
							.fromJson(getPayloadFromRtmqMessage(message), BasePush.class);
					push.setLevel(message.getLevel().getLevel());
					IabPlugin.makeRtmqNotification(this, push);
				} else {
					IabPlugin.getInstance()
							.onClickedRtmqNotification(
									extractBasePushString(message));
				}
			} else {
				BasePush push = IabPlugin.getGson().fromJson(getPayloadFromRtmqMessage(message), BasePush.class);
				push.setLevel(message.getLevel().getLevel());
				IabPlugin.makeRtmqNotification(this, push);
			}
		} catch (Exception e) {
			// Any failure, such as a payload that is not valid BasePush JSON, is logged and that
			// message is dropped. Because each message is caught on its own, one bad inbox entry
			// does not stop the rest.
			Log.e(LOG_TAG, "Exception happened while serving push messages to game or notification Area");
		}
	}

	@Override
	public void onRtmqBroadcastEvent(RtmqMessage message) {
		processRtmqMessage(message);
	}

	@Override
	public void onRtmqUnicastEvent(RtmqMessage rtmqMessage) {
		// unicast messages are ignored
	}

	@Override
	public void onRtmqGotInboxEvent(List<RtmqMessage> inbox) {
		for (RtmqMessage message : inbox) {
			processRtmqMessage(message);
		}
	}

	private String getPayloadFromRtmqMessage(RtmqMessage rtmqMessage) {
		String thePayload;
		if (rtmqMessage.getPayloadFormat() == RtmqMessagePayloadFormat.BASE64) {
			// Base64 payloads are decoded to bytes and turned into a string with the platform
			// default charset; payloads in other formats are used as given.
			thePayload = new String(Base64.decode(rtmqMessage
					.getUndecodedPayload(), Base64.DEFAULT));
		} else {
			thePayload = rtmqMessage.getUndecodedPayload();
		}
		return thePayload;
	}

	private String extractBasePushString(RtmqMessage message) {
		String basePushString = getPayloadFromRtmqMessage(message);
		BasePush basePush = IabPlugin.getGson().fromJson(basePushString, BasePush.class);
		// Parsing and re-serializing lets the message level be added to the string that the game
		// receives.
		basePush.setLevel(message.getLevel().getLevel());
		return basePush.toString();
	}
}
