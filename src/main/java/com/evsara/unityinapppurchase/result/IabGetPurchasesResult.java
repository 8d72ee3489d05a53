/*
 * Wraps the answer to a purchase-list query. On success it keeps the purchase records and the
 * continuation token handed in, and on failure it keeps only the error. Both factories record the
 * store code.
 */
package com.evsara.unityinapppurchase.result;

import ir.quavilin.iranapps.billing.helper.model.PurchaseData;
import ir.quavilin.iranapps.billing.helper.util.InAppError;

import java.util.ArrayList;

public class IabGetPurchasesResult {
    boolean success;//true:success false:failed
    /**
     * The caller's list is stored by reference, not copied, so later changes to that list show
     * through here. It is null on failure.
     */
    ArrayList<PurchaseData> data;
    int iab_provider_code;
    InAppError error;
    String continuation_token;

    public static IabGetPurchasesResult createSuccess(int appstoreCode, ArrayList<PurchaseData> data,String continuationToken){
        IabGetPurchasesResult result=new IabGetPurchasesResult();
        result.success = true;
        result.data = data;
        result.iab_provider_code = appstoreCode;
        result.continuation_token=continuationToken;
        result.error = null;
        return result;
    }

    public static IabGetPurchasesResult createFailed(int appstoreCode, InAppError error){
        IabGetPurchasesResult result=new IabGetPurchasesResult();
        result.success = false;
        result.data = null;
        result.iab_provider_code = appstoreCode;
        result.continuation_token=null;
        result.error = error;
        return result;
    }

}
