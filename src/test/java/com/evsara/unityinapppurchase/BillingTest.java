/*
 * Tests IabPlugin end to end against a BillingStandIn store registered with the app, which offers
 * four products. Game collects what the plugin sends to the Unity object, so each test can await
 * one message by method name. Buy and login start an IabActivity from the game activity, and
 * runIabActivity opens it so the store can answer on it. The tests cover connection outcomes,
 * buying and consuming, paging of purchases, product details, a scheduled notification and the
 * mapping of error codes.
 */
package com.evsara.unityinapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.BillingStandIn.product;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.unity3d.player.UnityPlayer;

import ir.quavilin.iranapps.billing.helper.model.AppStore;
import ir.quavilin.iranapps.billing.helper.util.InAppError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.BillingStandIn;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Every result goes to this Unity object, and await matches on it together with the method
	 * name.
	 */
	static final String OBJ = IabPlugin.UNITY_OBJECT;
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Four products, each with a title and a price; which of them count as paid is set per test
	 * with markPaid.
	 */
	BillingStandIn store = new BillingStandIn(product("coins", "100 coins", "1000"), product("sword", "Sword", "5000"),
			product("shield", "Shield", "3000"), product("helmet", "Helmet", "2000"));
	Game game = new Game();
	IabPlugin plugin = IabPlugin.getInstance();
	Activity gameActivity;

	@Before
	public void startGame() {
		// The store is registered first, and currentActivity is set so the plugin starts its
		// screens from gameActivity, where runIabActivity looks for them.
		store.register(app);
		gameActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = gameActivity;
	}

	@After
	public void stop() {
		UnityPlayer.currentActivity = null;
		game.close();
	}

	/** Opens the IabActivity the plugin started, and lets the store answer on it. */
	private Activity runIabActivity() {
		Intent started = shadowOf(gameActivity).getNextStartedActivity();
		ActivityController<IabActivity> controller = Robolectric.buildActivity(IabActivity.class, started).setup();
		// An IabActivity that finishes during its own setup, as when the service can't be bound,
		// gets no answer from the store.
		if (!controller.get().isFinishing()) {
			store.answer(controller.get());
		}
		return controller.get();
	}

	private String buy(String productId, boolean consumable) throws Exception {
		plugin.buyProduct(productId, "payload", consumable);
		Activity iab = runIabActivity();
		// The buy result must reach the game, and the IabActivity must be finishing once it has
		// answered.
		String result = game.await(OBJ, "OnBuyResult");
		assertTrue(iab.isFinishing());
		return result;
	}

	@Test
	public void connectsAndReportsEachOutcome() throws Exception {
		// Connecting three times gives three success reports; status 0 means connected, and
		// iab_provider_code 1 is IRANAPPS.
		for (int i = 0; i < 3; i++) {
			plugin.connect(AppStore.IRANAPPS.getCode());
			assertEquals("{\"status\":0,\"iab_provider_code\":1}", game.await(OBJ, "OnConnectionResult"));
		}
		// The service dies: each connection still bound hears it, and the game hears it once.
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			connection.onServiceDisconnected(new ComponentName("store", "billing"));
		}
		// Status 2 means the connection was lost.
		assertEquals("{\"status\":2,\"iab_provider_code\":1}", game.await(OBJ, "OnConnectionResult"));

		// With billing unsupported the bind still works, but the support check fails with status 1
		// and RESPONSE_BILLING_UNAVAILABLE.
		store.setBillingSupported(false);
		plugin.connect(AppStore.IRANAPPS.getCode());
		assertEquals("{\"status\":1,\"error\":\"RESPONSE_BILLING_UNAVAILABLE\",\"iab_provider_code\":1}", game.await(OBJ, "OnConnectionResult"));

		// An unbindable action makes the bind fail, which gives LOCAL_CANT_CONNECT_TO_IAB_SERVICE.
		shadowOf(app).declareActionUnbindable(AppStore.IRANAPPS.getBindAction());
		plugin.connect(AppStore.IRANAPPS.getCode());
		assertEquals("{\"status\":1,\"error\":\"LOCAL_CANT_CONNECT_TO_IAB_SERVICE\",\"iab_provider_code\":1}", game.await(OBJ, "OnConnectionResult"));
		// Without the service nothing can be consumed.
		plugin.consumeProduct("token-1");
		// Consume reports status 3 together with the error name.
		assertEquals("{\"status\":3,\"iab_provider_code\":1,\"error\":\"LOCAL_HELPER_NOT_CONNECTED_TO_SERVICE\"}", game.await(OBJ, "OnConsumeResult"));
	}

	@Test
	public void logsIn() throws Exception {
		plugin.login();
		Activity iab = runIabActivity();
		assertEquals("{\"success\":true,\"iab_provider_code\":1}", game.await(OBJ, "OnLoginResult"));
		assertTrue(iab.isFinishing());
	}

	@Test
	public void buyIsGrantedOnlyWhenPaidAndAConsumableIsConsumedFirst() throws Exception {
		// Before markPaid, the store cancels the buy, which is reported as RESPONSE_USER_CANCELED.
		assertEquals("{\"success\":false,\"iab_provider_code\":1,\"error\":\"RESPONSE_USER_CANCELED\"}", buy("coins", true));

		store.markPaid("coins");
		String bought = buy("coins", true);
		// Paid and consumable, so the result carries order-1, token-1 and consumed true, because
		// success waits for the consume.
		assertTrue(bought, bought.startsWith("{\"success\":true,\"iab_provider_code\":1,\"item\":{\"data\":{\"orderId\":\"order-1\""));
		assertTrue(bought, bought.contains("\"developerPayload\":\"payload\",\"purchaseToken\":\"token-1\"},\"signature\":\"unsigned\",\"consumed\":true}"));

		// Consumed, so the store no longer owns it.
		plugin.connect(AppStore.IRANAPPS.getCode());
		game.await(OBJ, "OnConnectionResult");
		plugin.consumeProduct("token-1");
		// For a consume, status 2 means the item is not owned.
		assertEquals("{\"status\":2,\"iab_provider_code\":1}", game.await(OBJ, "OnConsumeResult"));

		store.markPaid("sword");
		// A non-consumable comes back with consumed false and stays owned, so buying it again
		// fails with RESPONSE_ITEM_ALREADY_OWNED.
		assertTrue(buy("sword", false).contains("\"consumed\":false"));
		assertEquals("{\"success\":false,\"iab_provider_code\":1,\"error\":\"RESPONSE_ITEM_ALREADY_OWNED\"}", buy("sword", false));
		plugin.consumeProduct("token-2");
		// The sword's token-2 is still owned, so it consumes with status 1.
		assertEquals("{\"status\":1,\"iab_provider_code\":1}", game.await(OBJ, "OnConsumeResult"));
	}

	@Test
	public void twoBuysOpenAtOnceAreEachAnsweredByTheirOwnScreen() throws Exception {
		store.markPaid("shield");
		// Both buy screens are started before either is answered; each IabActivity answers its own
		// request, so the unpaid sword and the paid shield report separately and in order.
		plugin.buyProduct("sword", "payload", false);
		Intent swordStarted = shadowOf(gameActivity).getNextStartedActivity();
		plugin.buyProduct("shield", "payload", false);
		Intent shieldStarted = shadowOf(gameActivity).getNextStartedActivity();
		Activity sword = Robolectric.buildActivity(IabActivity.class, swordStarted).setup().get();
		Activity shield = Robolectric.buildActivity(IabActivity.class, shieldStarted).setup().get();
		store.answer(sword);
		assertEquals("{\"success\":false,\"iab_provider_code\":1,\"error\":\"RESPONSE_USER_CANCELED\"}", game.await(OBJ, "OnBuyResult"));
		store.answer(shield);
		String bought = game.await(OBJ, "OnBuyResult");
		assertTrue(bought, bought.contains("\"productId\":\"shield\""));
	}

	@Test
	public void buyFailsWhenTheServiceCantBeReached() throws Exception {
		shadowOf(app).declareActionUnbindable(AppStore.IRANAPPS.getBindAction());
		// When the service can't be bound, the buy fails with the connection error instead of
		// opening a store screen.
		assertEquals("{\"success\":false,\"iab_provider_code\":1,\"error\":\"LOCAL_CANT_CONNECT_TO_IAB_SERVICE\"}", buy("coins", false));
	}

	@Test
	public void readsPurchasesPageByPageAndProductDetails() throws Exception {
		// Three paid non-consumables are bought, so three purchases are owned.
		for (String item : new String[] {"sword", "shield", "helmet"}) {
			store.markPaid(item);
			buy(item, false);
		}
		plugin.connect(AppStore.IRANAPPS.getCode());
		game.await(OBJ, "OnConnectionResult");
		plugin.getPurchases(null);
		String first = game.await(OBJ, "OnGetPurchasesResult");
		// The first page holds two items and ends with continuation token 2; passing that token
		// back gives the third item and no token.
		assertTrue(first, first.contains("\"productId\":\"sword\"") && first.contains("\"productId\":\"shield\"")
				&& first.endsWith("\"continuation_token\":\"2\"}"));
		plugin.getPurchases("2");
		String second = game.await(OBJ, "OnGetPurchasesResult");
		assertTrue(second, second.contains("\"productId\":\"helmet\"") && !second.contains("continuation_token"));

		// Only coins comes back, and the unknown id adds nothing to the list.
		plugin.getProductDetails(new String[] {"coins", "unknown"});
		assertEquals("{\"iab_provider_code\":1,\"success\":true,\"products\":[{\"productId\":\"coins\",\"type\":\"inapp\","
				+ "\"price\":\"1000\",\"title\":\"100 coins\"}]}", game.await(OBJ, "OnGetSkuResult"));
	}

	@Test
	public void scheduledNotificationIsPostedWhenTheAlarmFires() {
		plugin.scheduleNotification(7, 60000, "Energy", "Your energy is full");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		// The alarm's saved Intent is delivered to IabNotificationAlarmService by hand, and the
		// service must post a notification with the given text.
		Robolectric.buildService(IabNotificationAlarmService.class, alarm).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Your energy is full", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
	}

	@Test
	public void responseCodesMapToErrors() {
		// Code 8 maps to its own error, while an undefined code such as 99 falls back to
		// RESPONSE_ERROR.
		assertEquals(InAppError.RESPONSE_ITEM_NOT_OWNED, InAppError.getError(8));
		assertEquals(InAppError.RESPONSE_ERROR, InAppError.getError(99));
	}
}
