/*
 * Runs the plugin end to end in one Robolectric test, acting only as the game: System.out is teed
 * into a buffer so await can spot the messages the game would receive, while the push, ad and
 * billing servers run on loopback. The steps run in a fixed order, because each relies on state
 * the one before leaves. That state includes the ANDROID_ID set before the lazy application
 * starts, UnityPlayer.currentActivity set before any plugin call, and the connected helper that
 * the billing calls use. The finally block destroys the RTMQ client, stops both servers and
 * restores System.out.
 */
import static org.robolectric.Shadows.shadowOf;
import static standin.BillingStandIn.product;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.evsara.unityinapppurchase.IabActivity;
import com.evsara.unityinapppurchase.IabNotificationAlarmService;
import com.evsara.unityinapppurchase.IabPlugin;
import com.evsara.unityinapppurchase.rtmq.RtmqConnector;
import com.unity3d.player.UnityPlayer;

import ir.garnoRen.Unity.UniyInterface;
import ir.garnoRen.plugin.adPlayActivity;
import ir.quavilin.iranapps.billing.helper.model.AppStore;
import ir.quavilin.rtmq.connector.model.ConnectivityState;
import ir.quavilin.rtmq.connector.model.RtmqMessage;
import ir.quavilin.rtmq.connector.model.RtmqMessageLevel;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.AdServer;
import standin.BillingStandIn;
import standin.PathMediaStore;
import standin.PushServer;

/**
 * The start: plays Unity's part, and no more, with Android as the host under Robolectric. The
 * push replacement and its broker, the ad server stand-in and the billing stand-in run on
 * loopback. Lines "UnitySendMessage ..." are what the game receives; lines "# ..." say what the
 * game or the user does.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartExample {
	/**
	 * Holds everything written to System.out since the last await, which clears it so that each
	 * wait only looks at output produced after the previous one.
	 */
	final ByteArrayOutputStream received = new ByteArrayOutputStream();

	void say(String line) {
		System.out.println("# " + line);
	}

	/** Runs the UI thread until the game has received a message for method. */
	void await(String method) throws InterruptedException {
		// Looks for "." + method + " " in the captured text, so a method name that merely starts
		// another name does not match. It gives up after 1000 rounds of idling the main looper and
		// sleeping 10 ms, roughly 10 seconds, and the test then goes on silently.
		for (int i = 0; i < 1000 && !received.toString().contains("." + method + " "); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The buffer is cleared on a match and on a timeout alike.
		received.reset();
	}

	@Test
	public void start() throws Exception {
		PrintStream console = System.out;
		// Each byte goes both to the real console and into received, and the stream autoflushes,
		// so what the game receives is visible at once to await.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				received.write(b);
			}
		}, true));
		PushServer push = new PushServer(Collections.singleton("rtmq-demo-token"));
		// The inbox message is stored under "device-1" before the server starts, so it is already
		// waiting when this device first connects.
		push.storeInbox("device-1", new RtmqMessage(1, RtmqMessageLevel.NORMAL, "{\"title\":\"Welcome\",\"message\":\"A gift waits\"}"));
		push.start();
		AdServer ads = new AdServer("stubs/ad-catalogue.json");
		ads.start();
		BillingStandIn store = new BillingStandIn(product("coins", "100 coins", "1000"));
		try {
			say("the device has an ANDROID_ID and a network; the app starts and connects to the push server");
			// The ID must be set before getApplication, because with LazyApplication ON the app,
			// and so its push connection, is only created on that call.
			Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "device-1");
			Application app = RuntimeEnvironment.getApplication();
			store.register(app);
			ads.writeConfig(app);
			// Waits up to 100 × 100 ms, about 10 seconds, for the RTMQ client to report CONNECTED.
			for (int i = 0; i < 100 && RtmqConnector.getRtmq().getConnectivityState() != ConnectivityState.CONNECTED; i++) {
				Thread.sleep(100);
			}
			say("the inbox came while the game was not running: notifications " + shadowOf(
					(android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

			say("the game starts");
			Activity game = Robolectric.buildActivity(Activity.class).setup().get();
			// IabPlugin starts activities, schedules alarms and reads contacts through this field,
			// and isGameRunning checks it, so it is set before any plugin call.
			UnityPlayer.currentActivity = game;
			push.publishBroadcast(new RtmqMessage(2, RtmqMessageLevel.IMPORTANT, "{\"title\":\"Event\",\"message\":\"Double coins today\"}"));
			await("OnRtmqPush");

			say("UniyInterface.init, then showAdIfAvailable(false) until an ad opens");
			// The content provider for the MediaStore authority is registered before
			// UniyInterface.init.
			Robolectric.setupContentProvider(PathMediaStore.class, MediaStore.AUTHORITY);
			UniyInterface.init(game, "app-1", "dev-1");
			Intent ad = null;
			// Tries up to 3 calls to showAdIfAvailable, polling each for 50 × 100 ms, so about 15
			// seconds in all, until the game activity has started a new activity.
			for (int i = 0; i < 3 && ad == null; i++) {
				UniyInterface.showAdIfAvailable(false);
				for (int j = 0; j < 50 && ad == null; j++) {
					Thread.sleep(100);
					shadowOf(Looper.getMainLooper()).idle();
					ad = shadowOf(game).getNextStartedActivity();
				}
			}
			Robolectric.buildActivity(adPlayActivity.class, ad).setup();
			// PositiveButtonListener puts "video" for a video token and "web" for anything else,
			// so the else branch handles surveys.
			if (ad.getStringExtra("type").equals("video")) {
				say("the video plays to its end");
				// Calls the completion listener the ad installed on the VideoView directly, in
				// place of the video actually reaching its end.
				shadowOf(adPlayActivity.me.videoView).getOnCompletionListener().onCompletion(null);
			} else {
				say("the survey page's Done button");
				Object page = shadowOf(adPlayActivity.me.webView).getJavascriptInterface("adPlay");
				// The page's JavaScript interface is called by reflection, the way the page's Done
				// button would call launchContent("survey").
				page.getClass().getMethod("launchContent", String.class).invoke(page, "survey");
			}
			await("onVideoComplete");

			say("IabPlugin: connect, buy (the store answers unpaid), purchases, product details, contacts");
			IabPlugin plugin = IabPlugin.getInstance();
			plugin.connect(AppStore.IRANAPPS.getCode());
			await("OnConnectionResult");
			plugin.buyProduct("coins", "level-3", true);
			// buyProduct has the game activity start IabActivity. The started intent is taken here
			// and the activity is built from it, so that the store can answer that activity.
			IabActivity buying = Robolectric.buildActivity(IabActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
			store.answer(buying);
			await("OnBuyResult");
			// A null continuation token asks for the first page of purchases.
			plugin.getPurchases(null);
			await("OnGetPurchasesResult");
			plugin.getProductDetails(new String[] {"coins"});
			await("OnGetSkuResult");
			plugin.getContacts();
			await("OnContacts");

			say("a local notification in a minute; the alarm fires");
			plugin.scheduleNotification(1, 60000, "Energy", "Your energy is full");
			AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
			// Unwraps the PendingIntent of the alarm just set to get its service intent, so the
			// service can run now instead of a minute later.
			Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
			Robolectric.buildService(IabNotificationAlarmService.class, alarm).create().startCommand(0, 1);
			say("notifications " + shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		} finally {
			// The RTMQ client is destroyed before the push server stops, and System.out is
			// restored last so that the teardown output is still captured.
			RtmqConnector.getRtmq().destroy();
			push.stop();
			ads.stop();
			System.setOut(console);
		}
	}
}
