/*
 * Carries Unity's calls to the billing helper, to alarms, to notifications and to contacts, and
 * sends each outcome back to the game through UnitySendMessage. Billing calls other than login and
 * buying go through the helper that connect creates, so connect must come first. Login and buying
 * instead start IabActivity from UnityPlayer.currentActivity. The store code chosen in connect is
 * stamped on every result. A static counter gives each notification its own id, and a count of
 * resumed activities, kept once followActivities registers the lifecycle callbacks, tells whether
 * the game is in the foreground.
 */
package com.evsara.unityinapppurchase;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.evsara.unityinapppurchase.result.IabBuyResult;
import com.evsara.unityinapppurchase.result.IabConnectionResult;
import com.evsara.unityinapppurchase.result.IabConsumeResult;
import com.evsara.unityinapppurchase.result.IabGetPurchasesResult;
import com.evsara.unityinapppurchase.result.IabGetSkuResult;
import com.evsara.unityinapppurchase.result.IabLoginResult;
import com.evsara.unityinapppurchase.result.push.BasePush;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import ir.quavilin.iranapps.billing.helper.interfaces.ConsumeListener;
import ir.quavilin.iranapps.billing.helper.model.AppStore;
import ir.quavilin.iranapps.billing.helper.model.Product;
import ir.quavilin.iranapps.billing.helper.model.PurchaseData;
import ir.quavilin.iranapps.billing.helper.model.PurchaseItem;
import ir.quavilin.iranapps.billing.helper.util.InAppError;
import ir.quavilin.iranapps.billing.helper.util.InAppHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The singleton Unity calls. Each result reaches the game object UNITY_OBJECT as the JSON of a
 * result class. It also follows the app's activities, to know whether the game is in the
 * foreground and to hand a tapped push notification to the game.
 */
public class IabPlugin implements InAppHelper.InAppHelperListener, Application.ActivityLifecycleCallbacks {

	/**
	 * The name of the Unity game object that receives every message sent from here.
	 */
	public static final String UNITY_OBJECT = "IabPlugin";
	/**
	 * The launch intent extra that carries a push's JSON from a tapped notification to
	 * onActivityResumed.
	 */
	public static final String EXTRA_RTMQ_PUSH = "RTMQ_PUSH";
	private static final String NOTIFICATION_CHANNEL = "iab_plugin";

	private static IabPlugin instance;
	private static Gson gson;
	/**
	 * Incremented before use, so the first notification gets id 1. It is shared by every
	 * notification that showNotification posts.
	 */
	private static int notificationId;

	/**
	 * Stays at this default store until connect picks another; code() reads it for every result.
	 */
	private AppStore appStore = AppStore.IRANAPPS;
	/**
	 * Null until connect, so consumeProduct, getPurchases and getProductDetails need connect to
	 * have run first.
	 */
	private InAppHelper helper;
	/**
	 * The number of this app's activities that are currently resumed, kept by the lifecycle
	 * callbacks below.
	 */
	private int resumedActivities;

	/**
	 * Creates the single instance on the first call and returns it from then on.
	 */
	public static IabPlugin getInstance() {
		if (instance == null)
			instance = new IabPlugin();
		return instance;
	}

	/**
	 * One Gson instance is shared by sendToGame and BasePush.toString.
	 */
	public static Gson getGson() {
		if (gson == null)
			gson = new Gson();
		return gson;
	}

	public AppStore getAppStore() {
		return appStore;
	}

	private static void sendToGame(String method, Object result) {
		UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, getGson().toJson(result));
	}

	/**
	 * Reads appStore when the callback fires, not when the request was made, so after a later
	 * connect to another store the result carries the new code.
	 */
	private int code() {
		return appStore.getCode();
	}

	// Called by Unity

	/**
	 * Binds the billing service of the store with this code; the outcome is an IabConnectionResult.
	 */
	public void connect(int appStoreCode) {
		appStore = AppStore.getByCode(appStoreCode);
		// When connect is called again, the previous helper gets onActivityDestroy before the new
		// one is built.
		if (helper != null)
			helper.onActivityDestroy();
		// This plugin is the helper's listener, so the outcome arrives later through
		// onConnectedToIABService or onCantConnectToIABService.
		helper = new InAppHelper(UnityPlayer.currentActivity, appStore, this);
	}

	public void login() {
		startIabActivity(new Intent().putExtra(IabActivity.BUNDLE_KEY_OPERATION, IabActivity.OPERATION_LOGIN));
	}

	public void buyProduct(String productId, String developerPayload, boolean consumable) {
		startIabActivity(new Intent().putExtra(IabActivity.BUNDLE_KEY_OPERATION, IabActivity.OPERATION_BUY)
				.putExtra(IabActivity.BUNDLE_KEY_PRODUCT_ID, productId)
				.putExtra(IabActivity.BUNDLE_KEY_DEVELOPER_PAYLOAD, developerPayload)
				.putExtra(IabActivity.BUNDLE_KEY_CONSUMABLE, consumable));
	}

	private void startIabActivity(Intent intent) {
		// Needs UnityPlayer.currentActivity to be set; since the start comes from an activity, no
		// NEW_TASK flag is added.
		UnityPlayer.currentActivity.startActivity(intent.setClass(UnityPlayer.currentActivity, IabActivity.class));
	}

	public void consumeProduct(String purchaseToken) {
		// Each of the three outcomes is sent to OnConsumeResult, told apart by the result's
		// factory method.
		helper.consumeProduct(purchaseToken, new ConsumeListener() {
			@Override
			public void onConsumeSucceed() {
				sendToGame("OnConsumeResult", IabConsumeResult.createSuccess(code()));
			}

			@Override
			public void onItemNotOwned() {
				sendToGame("OnConsumeResult", IabConsumeResult.createNotOwned(code()));
			}

			@Override
			public void onConsumeFailed(InAppError error) {
				sendToGame("OnConsumeResult", IabConsumeResult.createFailed(code(), error));
			}
		});
	}

	/**
	 * Pass null for the first page, then the continuation token of the page before.
	 */
	public void getPurchases(String continuationToken) {
		// The result carries the helper's continuation token, which the game passes back to ask
		// for the next page.
		helper.getPurchases(continuationToken, new InAppHelper.PurchasesListener() {
			@Override
			public void onPurchases(ArrayList<PurchaseData> purchases, String continuationToken) {
				sendToGame("OnGetPurchasesResult", IabGetPurchasesResult.createSuccess(code(), purchases, continuationToken));
			}

			@Override
			public void onPurchasesFailed(InAppError error) {
				sendToGame("OnGetPurchasesResult", IabGetPurchasesResult.createFailed(code(), error));
			}
		});
	}

	public void getProductDetails(String[] productIds) {
		// The ids are copied into an ArrayList because that is the type the helper takes.
		helper.getProductDetails(new ArrayList<>(Arrays.asList(productIds)), new InAppHelper.ProductsListener() {
			@Override
			public void onProducts(ArrayList<Product> products) {
				sendToGame("OnGetSkuResult", IabGetSkuResult.createSuccess(code(), products));
			}

			@Override
			public void onProductsFailed(InAppError error) {
				sendToGame("OnGetSkuResult", IabGetSkuResult.createFailed(code(), error));
			}
		});
	}

	/**
	 * Shows a notification after delayMillis; a later call with the same id replaces it.
	 */
	public void scheduleNotification(int id, long delayMillis, String title, String message) {
		Context context = UnityPlayer.currentActivity;
		Intent intent = new Intent(context, IabNotificationAlarmService.class)
				.putExtra(IabNotificationAlarmService.TYPE, IabNotificationAlarmService.TYPE_NOTIFICATION)
				.putExtra(IabNotificationAlarmService.EXTRA_NOTIFICATION_TITLE, title)
				.putExtra(IabNotificationAlarmService.EXTRA_NOTIFICATION_MESSAGE, message);
		// The id is the request code, and PendingIntent equality ignores extras, so the same id
		// yields the same PendingIntent. FLAG_UPDATE_CURRENT then swaps in the new title and
		// message, and AlarmManager.set replaces the earlier alarm.
		PendingIntent pendingIntent = PendingIntent.getService(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// This is wall-clock time. For example, a delay of 60000 ms fires about a minute after the
		// call, but set is inexact on API 19 and later, so it may fire somewhat later.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pendingIntent);
	}

	public void getContacts() {
		// The contacts go out as the JSON string PhoneContact builds, not through Gson.
		UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnContacts",
				PhoneContact.toJson(PhoneContact.getContacts(UnityPlayer.currentActivity)));
	}

	// Billing outcomes

	@Override
	public void onConnectedToIABService() {
		sendToGame("OnConnectionResult", IabConnectionResult.createSuccess(code()));
	}

	@Override
	public void onCantConnectToIABService(InAppError error) {
		sendToGame("OnConnectionResult", IabConnectionResult.createFailed(code(), error));
	}

	@Override
	public void onConnectionLost() {
		sendToGame("OnConnectionResult", IabConnectionResult.createConnectionLost(code()));
	}

	public void onLoginSucceed() {
		sendToGame("OnLoginResult", IabLoginResult.createSuccess(code()));
	}

	public void onLoginFailed(InAppError error) {
		sendToGame("OnLoginResult", IabLoginResult.createFailed(code(), error));
	}

	public void onBuyProductSucceed(PurchaseItem item) {
		sendToGame("OnBuyResult", IabBuyResult.createSuccess(code(), item));
	}

	public void onBuyProductFailed(InAppError error) {
		sendToGame("OnBuyResult", IabBuyResult.createFailed(code(), error));
	}

	// Notifications and pushes

	public static void makeNotificationInternal(Context context, String title, String message) {
		// Tapping this notification only opens the app's launcher activity.
		showNotification(context, title, message, launchIntent(context));
	}

	/**
	 * Tapping it opens the game, which then gets the push through onClickedRtmqNotification.
	 */
	public static void makeRtmqNotification(Context context, BasePush push) {
		showNotification(context, push.getTitle(), push.getMessage(),
				launchIntent(context).putExtra(EXTRA_RTMQ_PUSH, push.toString()));
	}

	private static Intent launchIntent(Context context) {
		// The intent is limited to this app's package. NEW_TASK is added because the context may
		// be a service or the application rather than an activity.
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	private static void showNotification(Context context, String title, String message, Intent intent) {
		// A fresh id per notification serves as both the notification id and the PendingIntent
		// request code. Without it, a later notification would replace the earlier one, and
		// FLAG_UPDATE_CURRENT would overwrite the earlier tap's push extra.
		int id = ++notificationId;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, NOTIFICATION_CHANNEL,
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		manager.notify(id, builder.build());
	}

	public void onClickedRtmqNotification(String push) {
		// The push JSON is passed on exactly as it came, without Gson.
		UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnRtmqPush", push);
	}

	public boolean isGameRunning() {
		return UnityPlayer.currentActivity != null && !UnityPlayer.currentActivity.isFinishing();
	}

	public boolean isGameInBackground() {
		// Only meaningful after followActivities; until then the count is 0 and the game always
		// looks to be in the background.
		return resumedActivities == 0;
	}

	// The app's activities

	/**
	 * Called by PluginApp at the app's start, when none of its activities is resumed yet.
	 */
	void followActivities(Application app) {
		// The count starts from zero, which assumes no activity is resumed yet.
		resumedActivities = 0;
		app.registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		resumedActivities++;
		// The extra is removed once it has been handled, so a later resume of the same activity
		// does not send the push to the game again.
		String push = activity.getIntent().getStringExtra(EXTRA_RTMQ_PUSH);
		if (push != null) {
			activity.getIntent().removeExtra(EXTRA_RTMQ_PUSH);
			onClickedRtmqNotification(push);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// When activity A opens B, A pauses before B resumes, so the count briefly goes from 1 to
		// 0 to 1 and the game shows as in the background for that short gap.
		resumedActivities--;
	}

	/**
	 * These callbacks are empty; only the resume and pause events matter here.
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
