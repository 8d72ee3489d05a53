/*
 * Callbacks for consuming a purchase: consumed, not owned, or failed with an error.
 */
package ir.quavilin.iranapps.billing.helper.interfaces;

import ir.quavilin.iranapps.billing.helper.util.InAppError;

public interface ConsumeListener {
	void onConsumeSucceed();

	void onItemNotOwned();

	void onConsumeFailed(InAppError error);
}
