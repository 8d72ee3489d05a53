/*
 * Holds one process-wide RTMQ client. initialize builds it with the API token and device key, then
 * starts it and connects it. Connection events are only logged, while broadcasts, unicasts and the
 * inbox are passed on to the given RtmqListener. getRtmq returns the current client, which is null
 * before initialize.
 */
package com.evsara.unityinapppurchase.rtmq;

import android.content.Context;
import android.util.Log;

import com.evsara.unityinapppurchase.PluginApp;

import ir.quavilin.rtmq.connector.EventExecutor;
import ir.quavilin.rtmq.connector.IRtmq;
import ir.quavilin.rtmq.connector.Rtmq;
import ir.quavilin.rtmq.connector.model.RtmqMessage;

import java.util.List;

/**
 * Creates the RTMQ client, starts it and connects; messages go on to the listener.
 */
public class RtmqConnector {

	private static IRtmq rtmq;

	public static void initialize(Context context, String apiToken, String deviceKey, final RtmqListener listener) {
		rtmq = new Rtmq(apiToken, deviceKey, new EventExecutor() {
			@Override
			public void onRtmqConnectedEvent() {
				Log.i(PluginApp.LOG_TAG, "RTMQ connected.");
			}

			@Override
			public void onRtmqConnectingFailedEvent(Exception exception) {
				Log.e(PluginApp.LOG_TAG, "RTMQ connecting failed: " + exception.getMessage());
			}

			@Override
			public void onRtmqDisconnectEvent(Throwable cause) {
				Log.i(PluginApp.LOG_TAG, "RTMQ disconnected: " + cause);
			}

			@Override
			public void onRtmqBroadcastEvent(RtmqMessage message) {
				listener.onRtmqBroadcastEvent(message);
			}

			@Override
			public void onRtmqUnicastEvent(RtmqMessage message) {
				listener.onRtmqUnicastEvent(message);
			}

			@Override
			public boolean onRtmqGotInboxEvent(List<RtmqMessage> inbox) {
				listener.onRtmqGotInboxEvent(inbox);
				// Always returns true, whatever the listener does with the inbox.
				return true;
			}
		});
		rtmq.start();
		rtmq.connect();
	}

	public static IRtmq getRtmq() {
		return rtmq;
	}
}
