package ir.quavilin.iranapps.billing.helper.model;

/**
 * An item that was just bought: the service's purchase data and its signature.
 */
public class PurchaseItem {
	public PurchaseData data;
	public String signature;
	public boolean consumed;

	public PurchaseItem(PurchaseData data, String signature) {
		this.data = data;
		this.signature = signature;
	}
}
