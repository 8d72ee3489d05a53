/*
 * Robolectric tests of AdStorage's rules: wrapping of the token index, timing of token requests
 * and popups, one notification a period, and keeping an unverified installation token. setUp
 * points AdPlayState at a new activity, loads the config and records each listener callback in
 * events, so a test can assert which callbacks fired.
 */
package adplay.ir.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;

import ir.garnoRen.plugin.adPlayListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules under the ad jobs. The configured server can't be reached here, so every request fails.
 */
@RunWith(RobolectricTestRunner.class)
public class AdStorageRulesTest {
	Application app = RuntimeEnvironment.getApplication();
	Activity activity;
	List<String> events = new ArrayList<>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdPlayState.appContext = app;
		AdPlayState.activity = activity;
		AdPlayState.countryCode = "";
		// Each test starts from the stored config and then edits its keys directly.
		AdPlayState.config = AdStorage.loadConfig(app);
		AdPlayState.listener = new adPlayListener() {
			public void onVideoComplete() {
				events.add("video");
			}

			public void onInstallationComplete() {
				events.add("installed");
			}

			public void onAdFail() {
				events.add("fail");
			}

			public void onAdAvailable() {
				events.add("available");
			}
		};
	}

	/**
	 * Saves a token under id with the given contentType; every token names com.example.offered,
	 * the package that anUnansweredVerificationKeepsTheToken installs.
	 */
	private void token(String id, String type) throws Exception {
		AdStorage.saveToken(app, id, new JSONObject().put("tokenId", id).put("contentType", type).put("contentName", id)
				.put("contentUrl", "http://ads.example/" + id).put("forceDownload", false).put("packageIdentifier", "com.example.offered"));
	}

	@Test
	public void anIndexPastTheTokensWrapsToTheFirst() throws Exception {
		token("s1", "survey");
		token("s2", "survey");
		// With two tokens at indexes 0 and 1, index 2 is one past the end, so downloadNext must
		// wrap it back to 0.
		AdPlayState.config.put(ConfigKey.nextIndex.name(), 2);
		AdStorage.downloadNext(app);
		assertEquals(0, AdPlayState.config.getInt(ConfigKey.nextIndex.name()));
	}

	@Test
	public void tokensAreRequestedOnlyOnceTheRequestTimeHasCome() throws Exception {
		// nextTokenRequest is set one minute ahead, so refreshTokens must leave it unchanged,
		// which shows no request went out.
		long later = System.currentTimeMillis() + 60000;
		token("s1", "survey");
		AdPlayState.config.put(ConfigKey.nextTokenRequest.name(), later);
		AdStorage.refreshTokens(app);
		assertEquals(later, AdPlayState.config.getLong(ConfigKey.nextTokenRequest.name()));

		// A failed request is tried again after 10 seconds.
		AdPlayState.config.put(ConfigKey.nextTokenRequest.name(), 0);
		AdStorage.refreshTokens(app);
		long retry = AdPlayState.config.getLong(ConfigKey.nextTokenRequest.name()) - System.currentTimeMillis();
		// The retry is set to now plus 10000 ms; the lower bound allows for the time that passed
		// between the request and this check.
		assertTrue(retry > 9000 && retry <= 10000);
		// The failed request keeps the token already stored.
		assertEquals(1, AdStorage.loadTokens(app).size());
	}

	@Test
	public void tokensAreNotRequestedBeforeTheConfigIsLoaded() throws Exception {
		token("s1", "survey");
		// With a null config, refreshTokens must return without touching the stored tokens.
		AdPlayState.config = null;
		AdStorage.refreshTokens(app);
		assertEquals(1, AdStorage.loadTokens(app).size());
	}

	@Test
	public void noPopupBeforeItsTime() throws Exception {
		token("s1", "survey");
		AdPlayState.config.put(ConfigKey.nextPopup.name(), System.currentTimeMillis() + 60000);
		AdStorage.checkPopup(activity, false);
		// No activity starts while nextPopup lies ahead; once it is set to 0, the popup opens with
		// token s1 in its json extra.
		assertNull(shadowOf(activity).getNextStartedActivity());
		AdPlayState.config.put(ConfigKey.nextPopup.name(), 0);
		AdStorage.checkPopup(activity, false);
		assertEquals("s1", new JSONObject(shadowOf(activity).getNextStartedActivity().getStringExtra("json")).getString("tokenId"));
	}

	@Test
	public void oneNotificationAPeriod() throws Exception {
		AdStorage.saveNotification(app, "n1", new JSONObject().put("tokenId", "n1").put("title", "New levels"));
		AdStorage.sendNotification(app);
		// The second send in the same period posts nothing, so only one notification exists.
		AdStorage.sendNotification(app);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void anUnansweredVerificationKeepsTheToken() throws Exception {
		PackageInfo offered = new PackageInfo();
		offered.packageName = "com.example.offered";
		// Installing the offered package makes the installation token look fulfilled, but the
		// verification request fails, so the token stays and no callback fires.
		shadowOf(app.getPackageManager()).installPackage(offered);
		token("i1", "installation");
		AdStorage.processInstallations();
		assertEquals(1, AdStorage.loadTokens(app).size());
		assertTrue(events.isEmpty());
	}
}
