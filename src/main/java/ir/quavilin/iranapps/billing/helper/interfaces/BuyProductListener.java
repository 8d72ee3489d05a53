/*
 * Callbacks for one buy: the bought item on success, or the error that stopped it.
 */
package ir.quavilin.iranapps.billing.helper.interfaces;

import ir.quavilin.iranapps.billing.helper.model.PurchaseItem;
import ir.quavilin.iranapps.billing.helper.util.InAppError;

public interface BuyProductListener {
	void onBuyProductSucceed(PurchaseItem item);

	void onBuyProductFailed(InAppError error);
}
