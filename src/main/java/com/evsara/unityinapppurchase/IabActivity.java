/*
 * Hosts a single billing operation, either a purchase or a login, on behalf of IabPlugin and
 * closes itself once there is an outcome. onCreate reads the operation from the launch intent and
 * builds an InAppHelper for the store that IabPlugin reports. The helper then calls back
 * onConnectedToIABService, which starts the purchase or the login. Each success or failure arrives
 * through a listener method, which forwards the result to the IabPlugin singleton and calls
 * finish. The helper receives store results only because onActivityResult passes them on.
 */
package com.evsara.unityinapppurchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ir.quavilin.iranapps.billing.helper.interfaces.BuyProductListener;
import ir.quavilin.iranapps.billing.helper.interfaces.LoginListener;
import ir.quavilin.iranapps.billing.helper.model.AppStore;
import ir.quavilin.iranapps.billing.helper.model.PurchaseItem;
import ir.quavilin.iranapps.billing.helper.util.InAppError;
import ir.quavilin.iranapps.billing.helper.util.InAppHelper;

public class IabActivity extends Activity implements InAppHelper.InAppHelperListener, BuyProductListener, LoginListener {

	public static final String BUNDLE_KEY_OPERATION = "IAB_OPERATION";
	public static final String OPERATION_LOGIN = "OPERATION_LOGIN";
	public static final String OPERATION_BUY = "OPERATION_BUY";

	InAppHelper helper;
	/**
	 * Any value other than OPERATION_BUY, including a missing extra, is handled as a login.
	 */
	String operation;

	public static final String BUNDLE_KEY_PRODUCT_ID = "PRODUCT_ID";
	public static final String BUNDLE_KEY_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BUNDLE_KEY_CONSUMABLE = "CONSUMABLE";
	/**
	 * The product fields are read only for a purchase; for a login they stay null or false.
	 */
	String productId;
	String developerPayload;
	boolean consumable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		operation = getIntent().getExtras().getString(BUNDLE_KEY_OPERATION);

		if (OPERATION_BUY.equals(operation)) {
			productId = getIntent().getExtras().getString(BUNDLE_KEY_PRODUCT_ID);
			developerPayload = getIntent().getExtras().getString(BUNDLE_KEY_DEVELOPER_PAYLOAD);
			consumable = getIntent().getExtras().getBoolean(BUNDLE_KEY_CONSUMABLE);
		}

		helper = new InAppHelper(this,
				IabPlugin.getInstance().getAppStore(), this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		helper.onActivityDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding lets the helper complete a purchase or login flow that the store finishes in
		// another activity.
		helper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConnectedToIABService() {
		if (OPERATION_BUY.equals(operation)) {
			helper.buyProduct(productId, developerPayload, consumable, this);
		} else {
			// Logins are supported only with the IRANAPPS store; with any other store this
			// callback throws.
			if (IabPlugin.getInstance().getAppStore() == AppStore.IRANAPPS) {
				helper.loginUser(this);
			} else {
				throw new RuntimeException("Operation not supported in app store " + IabPlugin.getInstance().getAppStore());
			}
		}
	}

	@Override
	public void onCantConnectToIABService(InAppError error) {
		failedOperationOnServiceConnection(error);
	}

	@Override
	public void onConnectionLost() {
		// A dropped connection is reported with the same error as a failed connect, so IabPlugin
		// sees one failure code for both cases.
		failedOperationOnServiceConnection(InAppError.LOCAL_CANT_CONNECT_TO_IAB_SERVICE);
	}

	private void failedOperationOnServiceConnection(InAppError error) {
		if (OPERATION_BUY.equals(operation)) {
			onBuyProductFailed(error);
		} else {
			if (IabPlugin.getInstance().getAppStore() == AppStore.IRANAPPS) {
				onLoginFailed(error);
			} else {
				throw new RuntimeException("Operation not supported in app store " + IabPlugin.getInstance().getAppStore());
			}
		}
		finish();
	}

	@Override
	public void onLoginSucceed() {
		IabPlugin.getInstance().onLoginSucceed();
		finish();
	}

	@Override
	public void onLoginFailed(InAppError error) {
		IabPlugin.getInstance().onLoginFailed(error);
		finish();
	}

	@Override
	public void onBuyProductSucceed(PurchaseItem item) {
		IabPlugin.getInstance().onBuyProductSucceed(item);
		finish();
	}

	@Override
	public void onBuyProductFailed(InAppError error) {
		IabPlugin.getInstance().onBuyProductFailed(error);
		finish();
	}

}
