/*
 * Holds the outcome of one purchase attempt. Its two factories tag it with the caller's store code
 * and fill either the bought item or the error, never both.
 */
package com.evsara.unityinapppurchase.result;

import ir.quavilin.iranapps.billing.helper.model.PurchaseItem;
import ir.quavilin.iranapps.billing.helper.util.InAppError;

public class IabBuyResult {

    /**
     * Shows which of item or error is the non-null one.
     */
    boolean success;
    int iab_provider_code;
    PurchaseItem item;
    InAppError error;

    public static IabBuyResult createSuccess(int appStoreCode,PurchaseItem item){
        IabBuyResult result=new IabBuyResult();
        result.iab_provider_code = appStoreCode;
        result.item = item;
        result.success = true;
        result.error = null;
        return result;
    }

    public static IabBuyResult createFailed(int appStoreCode, InAppError error){
        IabBuyResult result=new IabBuyResult();
        result.iab_provider_code = appStoreCode;
        result.item = null;
        result.success = false;
        result.error = error;
        return result;
    }
}
