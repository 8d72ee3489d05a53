/*
 * Callbacks for the store's login: success, or failure with its error.
 */
package ir.quavilin.iranapps.billing.helper.interfaces;

import ir.quavilin.iranapps.billing.helper.util.InAppError;

public interface LoginListener {
	void onLoginSucceed();

	void onLoginFailed(InAppError error);
}
