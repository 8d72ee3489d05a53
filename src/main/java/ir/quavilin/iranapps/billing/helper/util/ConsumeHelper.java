/*
 * Consumes one purchase token on a worker thread and reports the outcome through a listener. run
 * asks the billing service to consume the token, using InAppHelper's API version and package name.
 * It then sends exactly one listener callback. The work runs off the caller's thread only when
 * started with start(), and callbacks arrive on this worker thread.
 */
package ir.quavilin.iranapps.billing.helper.util;

import android.os.RemoteException;

import ir.quavilin.iranapps.billing.helper.interfaces.ConsumeListener;
import ir.quavilin.iranapps.billing.helper.model.IabService;

public class ConsumeHelper extends Thread {

    private IabService inAppService;
    private String purchaseToken;

    private ConsumeListener listener;

    public ConsumeHelper(IabService inAppService, String purchaseToken, ConsumeListener listener) {
        this.listener = listener;
        this.inAppService = inAppService;
        this.purchaseToken = purchaseToken;
    }

    @Override
    public void run() {

        // With no service, the token is never sent, and the caller gets a not-connected error
        // instead.
        if(inAppService == null) {

            listener.onConsumeFailed(InAppError.LOCAL_HELPER_NOT_CONNECTED_TO_SERVICE);

        }else {

            try {

                int responseCode = inAppService.consumePurchase(InAppHelper.API_VERSION, InAppHelper.PACKAGE_NAME, purchaseToken) ;

                // Code 0 counts as consumed and 8 as not owned. Any other code is turned into an
                // InAppError through getError.
                switch (responseCode) {
                    case 0:
                        listener.onConsumeSucceed();
                        break;
                    case 8:
                        listener.onItemNotOwned();
                        break;
                    default:
                        listener.onConsumeFailed(InAppError.getError(responseCode));
                        break;
                }

            } catch (RemoteException e) {
                // A failed remote call still produces a callback, so the listener is not left
                // waiting.
                e.printStackTrace();
                listener.onConsumeFailed(InAppError.LOCAL_EXCEPTION);
            }

        }
    }
}
