/*
 * Reports how consuming a purchase ended, using three status values set by matching factories.
 * Each factory records the store code, and only createFailed fills error.
 */
package com.evsara.unityinapppurchase.result;

import ir.quavilin.iranapps.billing.helper.util.InAppError;

public class IabConsumeResult {
    /**
     * Values start at 1 rather than 0, unlike the connection status, so a status of 0 means the
     * object was built with new instead of a factory.
     */
    int status;//1:success,2:not_owned,3:error
    int iab_provider_code;
    InAppError error;

    public static IabConsumeResult createSuccess(int iab_provider_code){
        IabConsumeResult result=new IabConsumeResult();
        result.status = 1;
        result.iab_provider_code = iab_provider_code;
        result.error = null;
        return result;
    }

    public static IabConsumeResult createNotOwned(int iab_provider_code){
        IabConsumeResult result=new IabConsumeResult();
        result.status = 2;
        result.iab_provider_code = iab_provider_code;
        result.error = null;
        return result;
    }

    public static IabConsumeResult createFailed(int iab_provider_code,InAppError error){
        IabConsumeResult result=new IabConsumeResult();
        result.status = 3;
        result.iab_provider_code = iab_provider_code;
        result.error = error;
        return result;
    }
}
