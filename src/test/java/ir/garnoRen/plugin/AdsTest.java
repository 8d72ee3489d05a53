/*
 * Tests the ad SDK through UniyInterface against an AdServer on loopback that answers from
 * stubs/ad-catalogue.json. Setup starts the server, writes the SDK config with ipApi pointing at
 * it, resets the static country code, turns on content auto-download and makes a fresh activity
 * the current game activity. Each test calls the interface and then settle(), so background jobs
 * and their main-thread posts have finished. Results are read from stored tokens, config and
 * content files, started intents, dialogs, notifications and the game's messages through Game.
 * next() picks the token to show by writing its index to nextIndex in the shared config.
 */
package ir.garnoRen.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import adplay.ir.api.AdPlayState;
import adplay.ir.api.AdStorage;
import adplay.ir.api.ConfigKey;
import adplay.ir.api.ContentFiles;

import com.unity3d.player.UnityPlayer;

import ir.garnoRen.Unity.UniyInterface;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AdServer;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	Application app = RuntimeEnvironment.getApplication();
	AdServer server;
	Game game = new Game();
	Activity gameActivity;

	@Before
	public void startGame() throws Exception {
		server = new AdServer("stubs/ad-catalogue.json");
		server.start();
		server.writeConfig(app);
		// countryCode is static, so it is emptied here and each test sees only what its own init
		// fetched.
		AdPlayState.countryCode = "";
		// Auto-download is static too, so it is set on before every test, and tests that need it
		// off turn it off themselves.
		UniyInterface.setAutoDownlaodContents(true);
		gameActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = gameActivity;
	}

	@After
	public void stop() {
		server.stop();
		game.close();
	}

	/** Waits for the SDK's background jobs, then runs what they posted to the UI thread. */
	static void settle() throws Exception {
		// get() blocks until an empty task on the SDK worker has run, which passes the jobs queued
		// before it when the worker runs tasks in order; idling the main looper then runs what
		// those jobs posted.
		adPlay.worker.submit(() -> { }).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void init() throws Exception {
		UniyInterface.init(gameActivity, "app-1", "dev-1");
		settle();
	}

	/** Points nextIndex at the stored token of this type. */
	private JSONObject next(String contentType) throws Exception {
		// Stored tokens are scanned in order and the first of the type wins; if no token matches,
		// the AssertionError names the type.
		ArrayList<JSONObject> tokens = AdStorage.loadTokens(app);
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getString("contentType").equals(contentType)) {
				AdPlayState.config.put(ConfigKey.nextIndex.name(), i);
				return tokens.get(i);
			}
		}
		throw new AssertionError(contentType);
	}

	/**
	 * Shows the chosen ad without a dialog and builds the ad activity from the intent it started:
	 * video tokens ask for type "video", and every other type asks for "web".
	 */
	private ActivityController<adPlayActivity> openAd(String contentType) throws Exception {
		next(contentType);
		UniyInterface.showAdIfAvailable(false);
		settle();
		Intent started = shadowOf(gameActivity).getNextStartedActivity();
		assertEquals(contentType.equals("video") ? "video" : "web", started.getStringExtra("type"));
		return Robolectric.buildActivity(adPlayActivity.class, started).setup();
	}

	private static Object script(String method, Object... args) throws Exception {
		// The page's bridge is the JavaScript interface named "adPlay" on the ad WebView, so these
		// calls act as the page's script would.
		Object bridge = shadowOf(adPlayActivity.me.webView).getJavascriptInterface("adPlay");
		// Every bridge method here takes only Strings, so each parameter type is String.class.
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		return bridge.getClass().getMethod(method, types).invoke(bridge, args);
	}

	@Test
	public void initFetchesTokensNotificationsAndContent() throws Exception {
		// Test mode adds test=true to the content request.
		UniyInterface.setTestMode(true);
		init();
		assertEquals("IR", AdPlayState.countryCode);
		assertEquals(3, AdStorage.loadTokens(app).size());
		assertEquals(1, ContentFiles.getContentFiles(app).length);
		// The second request logged is the content request, carrying the app and device ids given
		// to init; on failure the message shows that request.
		assertTrue(server.getRequests().get(1), server.getRequests().get(1).startsWith("/content?appId=app-1&devId=dev-1&test=true"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("New levels", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle());
		// The next token request is scheduled more than an hour (3600000 ms) ahead.
		assertTrue(AdStorage.loadConfig(app).getLong(ConfigKey.nextTokenRequest.name()) > System.currentTimeMillis() + 3600000);
	}

	@Test
	public void initWithAutoDownloadOffDownloadsNothing() throws Exception {
		UniyInterface.setAutoDownlaodContents(false);
		init();
		assertEquals(3, AdStorage.loadTokens(app).size());
		assertEquals(0, ContentFiles.getContentFiles(app).length);
	}

	@Test
	public void videoPlaysAndItsEndCompletesTheAd() throws Exception {
		Robolectric.setupContentProvider(standin.PathMediaStore.class, MediaStore.AUTHORITY);
		init();
		JSONObject video = next("video");
		ActivityController<adPlayActivity> ad = openAd("video");
		// Opened again, the video keeps its content URI.
		String uri = shadowOf(ad.get().videoView).getVideoURIString();
		assertEquals(uri, shadowOf(ad.recreate().get().videoView).getVideoURIString());
		// Calling the completion listener plays the end of the video.
		shadowOf(ad.get().videoView).getOnCompletionListener().onCompletion(null);
		assertEquals("", game.await("adPlay", "onVideoComplete"));
		assertTrue(ad.get().isFinishing());
		// Completing the ad removes its token (3 left 2), deletes video1.mp4 and counts one view
		// in totalView.
		assertEquals(2, AdStorage.loadTokens(app).size());
		assertTrue(!java.util.Arrays.toString(ContentFiles.getContentFiles(app)).contains("video1.mp4"));
		assertEquals(1, AdStorage.loadConfig(app).getInt(ConfigKey.totalView.name()));
		// The tokenId is matched with its closing quote, so a longer id that starts with it does
		// not count as a hit.
		assertTrue(AdStorage.loadTokens(app).toString(), !AdStorage.loadTokens(app).toString().contains(video.getString("tokenId") + "\""));
	}

	@Test
	public void surveyPageReachesTheSdk() throws Exception {
		init();
		JSONObject survey = next("survey");
		openAd("survey");
		WebView page = adPlayActivity.me.webView;
		// A survey first loads the local survey1.html; showContent then loads the token's
		// contentUrl.
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("adPlaycontent/survey1.html"));
		script("showContent");
		assertEquals(survey.getString("contentUrl"), shadowOf(page).getLastLoadedUrl());

		// The market intent is started from the application context, so it is read from the
		// application's shadow.
		script("handleInstallation", "com.example.offered");
		assertEquals("market://details?id=com.example.offered", shadowOf(app).getNextStartedActivity().getDataString());
		// For the survey, launchContent reports onVideoComplete to the game.
		script("launchContent", "survey");
		assertEquals("", game.await("adPlay", "onVideoComplete"));
		script("dismissAd");
		assertTrue(adPlayActivity.me.isFinishing());
	}

	@Test
	public void installedOfferIsConfirmedAndAnUnknownOneRefused() throws Exception {
		init();
		PackageInfo offered = new PackageInfo();
		offered.packageName = "com.example.offered";
		shadowOf(app.getPackageManager()).installPackage(offered);
		// x9 names the installed package, but the server's verify answers true only for
		// installation tokens in its catalogue, so x9 is refused.
		AdStorage.saveToken(app, "x9", new JSONObject("{\"tokenId\":\"x9\",\"contentType\":\"installation\",\"packageIdentifier\":\"com.example.offered\"}"));
		init();
		assertEquals("", game.await("adPlay", "onInstallationComplete"));
		assertEquals("", game.await("adPlay", "onAdFail"));
		// Both answers remove their token.
		assertEquals(2, AdStorage.loadTokens(app).size());
	}

	@Test
	public void dialogOpensTheAdOrPutsItOffByLaterPeriod() throws Exception {
		init();
		JSONObject video = next("video");
		// With true, a dialog comes before the ad.
		UniyInterface.showAdIfAvailable(true);
		settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Watch a short video?", shadowOf(dialog).getMessage());
		// OK starts the ad activity with the token's JSON as the "json" extra.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(gameActivity).getNextStartedActivity();
		assertEquals(video.toString(), started.getStringExtra("json"));
		// OK saves the index and the popup time that the dialog moved.
		assertEquals(AdPlayState.config.toString(), AdStorage.loadConfig(app).toString());

		// Setting nextPopup to 0 makes the dialog due again.
		AdPlayState.config.put(ConfigKey.nextPopup.name(), 0);
		UniyInterface.showAdIfAvailable(true);
		settle();
		// The neutral button puts the ad off, and the check allows 10000000 ms up to three hours
		// (10800000 ms) from the moment the config is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		long later = AdStorage.loadConfig(app).getLong(ConfigKey.nextPopup.name()) - System.currentTimeMillis();
		assertTrue(later > 10000000 && later <= 10800000);
	}

	@Test
	public void autoJobTellsTheGameAnAdIsReadyAndShowsItUnlessTurnedOff() throws Exception {
		init();
		next("video");
		// With the auto dialogue off, the job only tells the game that an ad is available.
		UniyInterface.setAutoDialogueDisplay(false);
		UniyInterface.doAutoRequestAndShowJob();
		settle();
		assertEquals("", game.await("adPlay", "onAdAvailable"));
		assertTrue(UniyInterface.checkAdAvailibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		UniyInterface.setAutoDialogueDisplay(true);
		UniyInterface.doAutoRequestAndShowJob();
		settle();
		assertEquals("Watch a short video?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void noNetworkOrNoTokensFailTheAd() throws Exception {
		UniyInterface.setAutoDownlaodContents(false);
		// With the server stopped, init gets no tokens, so the show below fails.
		server.stop();
		init();
		UniyInterface.showAdIfAvailable(false);
		settle();
		assertEquals("", game.await("adPlay", "onAdFail"));

		// A null active network makes the SDK see no network, so even the dialog path fails.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		UniyInterface.showAdIfAvailable(true);
		settle();
		assertEquals("", game.await("adPlay", "onAdFail"));
		server.start();
	}
}
