package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

import ir.quavilin.iranapps.billing.helper.model.AppStore;
import ir.quavilin.iranapps.billing.helper.model.IabService;
import ir.quavilin.iranapps.billing.helper.model.Product;
import ir.quavilin.iranapps.billing.helper.model.PurchaseData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the store's billing service, a host that can't be had here; it is not the store.
 * It sells the products of the catalogue it is given and answers unpaid: a buy is not granted and
 * it owns nothing, unless a test's own call to markPaid pays for one. register binds the store's
 * service to it through Robolectric's shadow of the application (the host's part). Each screen it
 * hands out carries what it is for: a buy of its product with its payload, or the login.
 */
public class BillingStandIn extends IabService.Stub {
	static final int PAGE_SIZE = 2;
	private static final Gson GSON = new Gson();

	private final Map<String, Product> catalogue = new LinkedHashMap<>();
	private final Map<String, PurchaseData> owned = new LinkedHashMap<>();
	private final ArrayList<String> paid = new ArrayList<>();
	private Application app;
	private boolean billingSupported = true;
	private int orders;
	private int screens;

	public BillingStandIn(Product... products) {
		for (Product product : products) {
			catalogue.put(product.productId, product);
		}
	}

	public static Product product(String id, String title, String price) {
		Product product = new Product();
		product.productId = id;
		product.type = "inapp";
		product.title = title;
		product.price = price;
		return product;
	}

	public void register(Application app) {
		this.app = app;
		// A device calls onServiceDisconnected only when the service dies, not on unbindService.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		Intent intent = new Intent(AppStore.IRANAPPS.getBindAction()).setPackage(AppStore.IRANAPPS.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(AppStore.IRANAPPS.getPackageName(), "BillingService"), this);
	}

	public void setBillingSupported(boolean billingSupported) {
		this.billingSupported = billingSupported;
	}

	/** A test's own call: the next buy of this product is paid. */
	public void markPaid(String productId) {
		paid.add(productId);
	}

	/**
	 * Plays the store's screen that the helper opened on this activity, and returns its result:
	 * login succeeds; a buy is granted only when its own product was paid, else it comes back cancelled.
	 */
	public void answer(Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
		int requestCode = request.requestCode;
		Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		String productId = screen.getStringExtra("productId");
		if (productId == null) {
			shadow.callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
		} else if (paid.remove(productId)) {
			PurchaseData purchase = new PurchaseData();
			purchase.orderId = "order-" + (++orders);
			purchase.packageName = activity.getPackageName();
			purchase.productId = productId;
			purchase.purchaseTime = System.currentTimeMillis();
			purchase.developerPayload = screen.getStringExtra("developerPayload");
			purchase.purchaseToken = "token-" + orders;
			owned.put(purchase.purchaseToken, purchase);
			shadow.callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
					.putExtra("INAPP_PURCHASE_DATA", GSON.toJson(purchase))
					.putExtra("INAPP_DATA_SIGNATURE", "unsigned"));
		} else {
			shadow.callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		}
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	private Bundle screen(String key, Intent intent) {
		Bundle bundle = response(0);
		// A request code of its own, as extras alone don't tell pending intents apart.
		bundle.putParcelable(key, PendingIntent.getActivity(app, ++screens, intent, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return billingSupported && apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(id)) {
				details.add(GSON.toJson(catalogue.get(id)));
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!catalogue.containsKey(sku)) {
			return response(4);
		}
		for (PurchaseData purchase : owned.values()) {
			if (purchase.productId.equals(sku)) {
				return response(7);
			}
		}
		return screen("BUY_INTENT", new Intent("store.BUY").putExtra("productId", sku).putExtra("developerPayload", developerPayload));
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<PurchaseData> all = new ArrayList<>(owned.values());
		int from = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (int i = from; i < Math.min(from + PAGE_SIZE, all.size()); i++) {
			data.add(GSON.toJson(all.get(i)));
			signatures.add("unsigned");
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		bundle.putString("INAPP_CONTINUATION_TOKEN", from + PAGE_SIZE < all.size() ? String.valueOf(from + PAGE_SIZE) : null);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	@Override
	public Bundle getLoginIntent(int apiVersion, String packageName) {
		return screen("LOGIN_INTENT", new Intent("store.LOGIN"));
	}
}
