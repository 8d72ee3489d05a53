/*
 * Tests the push path from app start to the game. Setup starts a PushServer that accepts only
 * "rtmq-demo-token", stores an inbox message for device-1 and sets ANDROID_ID to that id. With
 * lazy application loading, the application is created at the test's first getApplication call,
 * after this setup has run. With no game activity, pushes become notifications. With a running
 * activity, they reach the game as OnRtmqPush. Tapping a notification opens the game with that
 * push.
 */
package com.evsara.unityinapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import com.evsara.unityinapppurchase.rtmq.RtmqConnector;
import com.unity3d.player.UnityPlayer;

import ir.quavilin.rtmq.connector.model.ConnectivityState;
import ir.quavilin.rtmq.connector.model.RtmqMessage;
import ir.quavilin.rtmq.connector.model.RtmqMessageLevel;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.PushServer;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushTest {
	PushServer server = new PushServer(Collections.singleton("rtmq-demo-token"));
	Game game = new Game();

	@Before
	public void startDevice() throws Exception {
		server.start();
		// Line breaks make the payload go base64.
		server.storeInbox("device-1", new RtmqMessage(1, RtmqMessageLevel.URGENT, "{\"title\":\"Sale\",\n\"message\":\"Half price\"}"));
		Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "device-1");
	}

	@After
	public void stop() throws Exception {
		UnityPlayer.currentActivity = null;
		// The client is a static singleton, so destroying it lets the next test start from a new
		// connection.
		RtmqConnector.getRtmq().destroy();
		server.stop();
		game.close();
	}

	private List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	@Test
	public void appStartConnectsAndPushesReachTheGameOrTheNotificationArea() throws Exception {
		// The first getApplication call creates the application under lazy loading, which begins
		// connecting.
		RuntimeEnvironment.getApplication();
		Game.waitFor(() -> RtmqConnector.getRtmq().getConnectivityState() == ConnectivityState.CONNECTED);
		// The game is not running: the inbox became a notification.
		assertEquals(1, notifications().size());
		assertEquals("Sale", shadowOf(notifications().get(0)).getContentTitle());

		ActivityController<Activity> gameActivity = Robolectric.buildActivity(Activity.class).setup();
		UnityPlayer.currentActivity = gameActivity.get();
		server.publishBroadcast(new RtmqMessage(2, RtmqMessageLevel.IMPORTANT, "{\"title\":\"Hi\",\"message\":\"Play now\"}"));
		// The game gets the payload with "level" appended: IMPORTANT arrives as 1, and NORMAL
		// arrives as 0 below.
		assertEquals("{\"title\":\"Hi\",\"message\":\"Play now\",\"level\":1}", game.await(IabPlugin.UNITY_OBJECT, "OnRtmqPush"));

		// Once the activity is paused and stopped, the next broadcast goes to the notification
		// area even though currentActivity is still set.
		gameActivity.pause().stop();
		server.publishBroadcast(new RtmqMessage(3, RtmqMessageLevel.NORMAL, "{\"title\":\"Back\",\"message\":\"Come back\"}"));
		Game.waitFor(() -> notifications().size() == 2);
		// Tapping it opens the game with the push, which reaches the game.
		Notification tapped = notifications().get(1);
		// Building an activity from the notification's saved intent plays the tap.
		Robolectric.buildActivity(Activity.class, shadowOf(tapped.contentIntent).getSavedIntent()).setup();
		assertEquals("{\"title\":\"Back\",\"message\":\"Come back\",\"level\":0}", game.await(IabPlugin.UNITY_OBJECT, "OnRtmqPush"));

		// A message built from only Long.MIN_VALUE leads the client to DISCONNECTED, which the
		// wait below checks.
		server.publishBroadcast(new RtmqMessage(Long.MIN_VALUE));
		Game.waitFor(() -> RtmqConnector.getRtmq().getConnectivityState() == ConnectivityState.DISCONNECTED);
	}
}
