/*
 * Binds the store's billing service in the constructor, then runs the service's calls and reports
 * each result to a listener. The ServiceConnection sets inAppService once the service is up and
 * clears it when the service drops; buy, login, purchases and details fail with
 * LOCAL_HELPER_NOT_CONNECTED_TO_SERVICE while it is null. Buy and login open the store's screen
 * and finish in onActivityResult, which the host activity's result has to be passed to; the
 * pending listener fields carry state between those two steps. Purchases and product details are
 * read on new threads and delivered through runOnUiThread, and onActivityDestroy unbinds.
 */
package ir.quavilin.iranapps.billing.helper.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.gson.Gson;

import ir.quavilin.iranapps.billing.helper.interfaces.BuyProductListener;
import ir.quavilin.iranapps.billing.helper.interfaces.ConsumeListener;
import ir.quavilin.iranapps.billing.helper.interfaces.LoginListener;
import ir.quavilin.iranapps.billing.helper.model.AppStore;
import ir.quavilin.iranapps.billing.helper.model.IabService;
import ir.quavilin.iranapps.billing.helper.model.Product;
import ir.quavilin.iranapps.billing.helper.model.PurchaseData;
import ir.quavilin.iranapps.billing.helper.model.PurchaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the store's billing service (API v3) and runs its calls. Listeners hear each outcome on
 * the activity's UI thread.
 */
public class InAppHelper {

	/**
	 * Set from the activity in the constructor; because it is static, the most recently built
	 * helper decides the package name that every call sends.
	 */
	public static String PACKAGE_NAME;

	/**
	 * Billing API version sent with every service call and with the support check.
	 */
	static final int API_VERSION = 3;
	/**
	 * Item type sent with every call, so only in-app items are checked, bought, listed or
	 * described.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * REQUEST_CODE_BUY and REQUEST_CODE_LOGIN are how onActivityResult tells a buy result from a
	 * login result, so the two must differ.
	 */
	static final int REQUEST_CODE_BUY = 1001;
	static final int REQUEST_CODE_LOGIN = 1002;
	/**
	 * Turns the service's JSON strings into PurchaseData and Product by matching field names.
	 */
	private static final Gson GSON = new Gson();

	/**
	 * Hears the binding's outcome: connected once billing is supported, a failure if binding or
	 * the support check fails, and a lost connection when the service drops.
	 */
	public interface InAppHelperListener {
		void onConnectedToIABService();

		void onCantConnectToIABService(InAppError error);

		void onConnectionLost();
	}

	public interface PurchasesListener {
		void onPurchases(ArrayList<PurchaseData> purchases, String continuationToken);

		void onPurchasesFailed(InAppError error);
	}

	public interface ProductsListener {
		void onProducts(ArrayList<Product> products);

		void onProductsFailed(InAppError error);
	}

	private final Activity activity;
	private final InAppHelperListener listener;
	/**
	 * Set in onServiceConnected and cleared on disconnect or destroy; null means no call can reach
	 * the service.
	 */
	private IabService inAppService;
	/**
	 * Records whether bindService succeeded, so that onActivityDestroy unbinds only a connection
	 * that was actually bound.
	 */
	private boolean bound;
	/**
	 * Listener and consumable flag of the buy in flight; each buyProduct call overwrites them, so
	 * only the latest buy hears the REQUEST_CODE_BUY result.
	 */
	private BuyProductListener buyListener;
	private boolean consumable;
	private LoginListener loginListener;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Wraps the binder in the service interface, then asks whether in-app billing is
			// supported before reporting the helper as ready.
			inAppService = IabService.Stub.asInterface(binder);
			try {
				int responseCode = inAppService.isBillingSupported(API_VERSION, PACKAGE_NAME, ITEM_TYPE_INAPP);
				// 0 is RESPONSE_OK; any other code goes through InAppError.getError, so the
				// listener gets the matching error, or RESPONSE_ERROR for an unknown code.
				if (responseCode == 0) {
					listener.onConnectedToIABService();
				} else {
					listener.onCantConnectToIABService(InAppError.getError(responseCode));
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				listener.onCantConnectToIABService(InAppError.LOCAL_EXCEPTION);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After this, calls fail as not connected until onServiceConnected runs again.
			inAppService = null;
			listener.onConnectionLost();
		}
	};

	public InAppHelper(Activity activity, AppStore appStore, InAppHelperListener listener) {
		this.activity = activity;
		this.listener = listener;
		PACKAGE_NAME = activity.getPackageName();
		// Setting the package limits the bind to that one store's billing service.
		Intent intent = new Intent(appStore.getBindAction());
		intent.setPackage(appStore.getPackageName());
		try {
			// bindService can return false or throw SecurityException; both cases count as not
			// bound.
			bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		// This failure is reported synchronously, before the constructor returns.
		if (!bound) {
			listener.onCantConnectToIABService(InAppError.LOCAL_CANT_CONNECT_TO_IAB_SERVICE);
		}
	}

	/**
	 * Starts the store's buy flow; its result comes back through onActivityResult. A consumable
	 * item is consumed before success is reported.
	 */
	public void buyProduct(String productId, String developerPayload, boolean consumable, BuyProductListener listener) {
		// Recorded before the connection check so that a later REQUEST_CODE_BUY result goes to
		// this listener and uses this flag.
		this.buyListener = listener;
		this.consumable = consumable;
		if (inAppService == null) {
			listener.onBuyProductFailed(InAppError.LOCAL_HELPER_NOT_CONNECTED_TO_SERVICE);
			return;
		}
		try {
			// BUY_INTENT is read only when RESPONSE_CODE is 0; any other code fails the buy at
			// once without opening a screen.
			Bundle buyBundle = inAppService.getBuyIntent(API_VERSION, PACKAGE_NAME, productId, ITEM_TYPE_INAPP, developerPayload);
			int responseCode = buyBundle.getInt("RESPONSE_CODE");
			if (responseCode != 0) {
				listener.onBuyProductFailed(InAppError.getError(responseCode));
				return;
			}
			startForResult(buyBundle, "BUY_INTENT", REQUEST_CODE_BUY);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			e.printStackTrace();
			listener.onBuyProductFailed(InAppError.LOCAL_EXCEPTION);
		}
	}

	/**
	 * Starts the store's login; its result comes back through onActivityResult.
	 */
	public void loginUser(LoginListener listener) {
		this.loginListener = listener;
		if (inAppService == null) {
			listener.onLoginFailed(InAppError.LOCAL_HELPER_NOT_CONNECTED_TO_SERVICE);
			return;
		}
		try {
			// Same steps as a buy: RESPONSE_CODE must be 0 before LOGIN_INTENT is launched.
			Bundle loginBundle = inAppService.getLoginIntent(API_VERSION, PACKAGE_NAME);
			int responseCode = loginBundle.getInt("RESPONSE_CODE");
			if (responseCode != 0) {
				listener.onLoginFailed(InAppError.getError(responseCode));
				return;
			}
			startForResult(loginBundle, "LOGIN_INTENT", REQUEST_CODE_LOGIN);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			e.printStackTrace();
			listener.onLoginFailed(InAppError.LOCAL_EXCEPTION);
		}
	}

	/**
	 * Reads the PendingIntent stored under intentKey and launches it for a result, so the
	 * activity's onActivityResult later receives requestCode.
	 */
	private void startForResult(Bundle bundle, String intentKey, int requestCode) throws IntentSender.SendIntentException {
		PendingIntent pendingIntent = bundle.getParcelable(intentKey);
		activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reduces the result to a single service code. A resultCode other than RESULT_OK becomes 1
		// (RESPONSE_USER_CANCELED), a null Intent becomes 6 (RESPONSE_ERROR), and otherwise the
		// Intent's RESPONSE_CODE is used, defaulting to 0. For example, RESULT_CANCELED gives 1,
		// so onLoginFailed receives RESPONSE_USER_CANCELED.
		int responseCode = resultCode != Activity.RESULT_OK ? 1 : data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
		// A request code with no stored listener, or any other request code, is ignored.
		if (requestCode == REQUEST_CODE_LOGIN && loginListener != null) {
			if (responseCode == 0) {
				loginListener.onLoginSucceed();
			} else {
				loginListener.onLoginFailed(InAppError.getError(responseCode));
			}
		} else if (requestCode == REQUEST_CODE_BUY && buyListener != null) {
			if (responseCode != 0) {
				buyListener.onBuyProductFailed(InAppError.getError(responseCode));
				return;
			}
			// The purchase JSON and its signature arrive as extras, and the item carries both.
			PurchaseData purchaseData = GSON.fromJson(data.getStringExtra("INAPP_PURCHASE_DATA"), PurchaseData.class);
			final PurchaseItem item = new PurchaseItem(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
			// A non-consumable is reported at once with consumed still false.
			if (!consumable) {
				buyListener.onBuyProductSucceed(item);
				return;
			}
			// Kept in a local so that the consume callbacks still reach this buy's listener even
			// if buyListener is replaced before consumption ends.
			final BuyProductListener listener = buyListener;
			// A consumable succeeds only after a successful consume, with consumed set to true. A
			// failed or not-owned consume turns the paid buy into a failure.
			consumeProduct(purchaseData.purchaseToken, new ConsumeListener() {
				@Override
				public void onConsumeSucceed() {
					item.consumed = true;
					listener.onBuyProductSucceed(item);
				}

				@Override
				public void onItemNotOwned() {
					listener.onBuyProductFailed(InAppError.RESPONSE_ITEM_NOT_OWNED);
				}

				@Override
				public void onConsumeFailed(InAppError error) {
					listener.onBuyProductFailed(error);
				}
			});
		}
	}

	/**
	 * Consumes on ConsumeHelper's thread; the listener hears the outcome on the UI thread.
	 */
	public void consumeProduct(String purchaseToken, final ConsumeListener listener) {
		// Hands the token and the current inAppService, which may be null, to a ConsumeHelper
		// thread; each outcome it reports is reposted to the UI thread.
		new ConsumeHelper(inAppService, purchaseToken, new ConsumeListener() {
			@Override
			public void onConsumeSucceed() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeSucceed();
					}
				});
			}

			@Override
			public void onItemNotOwned() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onItemNotOwned();
					}
				});
			}

			@Override
			public void onConsumeFailed(final InAppError error) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFailed(error);
					}
				});
			}
		}).start();
	}

	/**
	 * Reads one page of the owned items; pass the continuation token of the page before, or null.
	 */
	public void getPurchases(final String continuationToken, final PurchasesListener listener) {
		// The service call runs on a new thread; the page or the error is copied into finals and
		// handed to the UI thread, where the listener hears success or failure.
		new Thread() {
			@Override
			public void run() {
				final ArrayList<PurchaseData> purchases = new ArrayList<>();
				String nextToken = null;
				InAppError error = null;
				try {
					if (inAppService == null) {
						error = InAppError.LOCAL_HELPER_NOT_CONNECTED_TO_SERVICE;
					} else {
						Bundle owned = inAppService.getPurchases(API_VERSION, PACKAGE_NAME, ITEM_TYPE_INAPP, continuationToken);
						int responseCode = owned.getInt("RESPONSE_CODE");
						if (responseCode != 0) {
							error = InAppError.getError(responseCode);
						} else {
							List<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							// A missing list is read as an empty page, not as an error.
							if (dataList != null) {
								for (String purchase : dataList) {
									purchases.add(GSON.fromJson(purchase, PurchaseData.class));
								}
							}
							// Null when no page follows; otherwise it is passed back as
							// continuationToken to get the next page.
							nextToken = owned.getString("INAPP_CONTINUATION_TOKEN");
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					error = InAppError.LOCAL_EXCEPTION;
				}
				final InAppError failure = error;
				final String token = nextToken;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (failure == null) {
							listener.onPurchases(purchases, token);
						} else {
							listener.onPurchasesFailed(failure);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Reads the details of the given products.
	 */
	public void getProductDetails(final ArrayList<String> productIds, final ProductsListener listener) {
		new Thread() {
			@Override
			public void run() {
				final ArrayList<Product> products = new ArrayList<>();
				InAppError error = null;
				try {
					if (inAppService == null) {
						error = InAppError.LOCAL_HELPER_NOT_CONNECTED_TO_SERVICE;
					} else {
						Bundle query = new Bundle();
						// The product ids go to the service in the query bundle under
						// ITEM_ID_LIST.
						query.putStringArrayList("ITEM_ID_LIST", productIds);
						Bundle details = inAppService.getSkuDetails(API_VERSION, PACKAGE_NAME, ITEM_TYPE_INAPP, query);
						int responseCode = details.getInt("RESPONSE_CODE");
						if (responseCode != 0) {
							error = InAppError.getError(responseCode);
						} else {
							// Each product comes back as a JSON string in DETAILS_LIST; a missing
							// list gives an empty result.
							List<String> detailsList = details.getStringArrayList("DETAILS_LIST");
							if (detailsList != null) {
								for (String product : detailsList) {
									products.add(GSON.fromJson(product, Product.class));
								}
							}
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					error = InAppError.LOCAL_EXCEPTION;
				}
				final InAppError failure = error;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (failure == null) {
							listener.onProducts(products);
						} else {
							listener.onProductsFailed(failure);
						}
					}
				});
			}
		}.start();
	}

	public void onActivityDestroy() {
		// bound is cleared before unbinding, so a second call does not unbind again; inAppService
		// is cleared either way, so later calls fail as not connected.
		if (bound) {
			bound = false;
			activity.unbindService(connection);
		}
		inAppService = null;
	}
}
