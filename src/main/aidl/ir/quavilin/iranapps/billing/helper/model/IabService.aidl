package ir.quavilin.iranapps.billing.helper.model;

import android.os.Bundle;

/**
 * The store's billing service. Response codes follow the billing API v3: 0 ok, 1 user cancelled,
 * 2 service unavailable, 3 billing unavailable, 4 item unavailable, 5 developer error, 6 error,
 * 7 item already owned, 8 item not owned. Each Bundle carries its code as RESPONSE_CODE.
 */
interface IabService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    /** skusBundle holds ITEM_ID_LIST; the answer holds DETAILS_LIST, one JSON a product. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    /** The answer holds BUY_INTENT, a PendingIntent whose result holds INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    /** The answer holds INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST and INAPP_CONTINUATION_TOKEN. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);

    /** The answer holds LOGIN_INTENT, a PendingIntent for the store's login. */
    Bundle getLoginIntent(int apiVersion, String packageName);
}
