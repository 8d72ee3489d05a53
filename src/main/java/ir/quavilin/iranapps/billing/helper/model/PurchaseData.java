package ir.quavilin.iranapps.billing.helper.model;

/**
 * A purchase as the service describes it in INAPP_PURCHASE_DATA.
 */
public class PurchaseData {
	public String orderId;
	public String packageName;
	public String productId;
	public long purchaseTime;
	public int purchaseState;
	public String developerPayload;
	public String purchaseToken;
}
