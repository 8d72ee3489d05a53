/*
 * Records whether a login attempt succeeded, with the store code, and the error when it failed.
 */
package com.evsara.unityinapppurchase.result;

import ir.quavilin.iranapps.billing.helper.util.InAppError;

public class IabLoginResult {
    boolean success;
    int iab_provider_code;
    InAppError error;

    public static IabLoginResult createSuccess(int iab_provider_code){
        IabLoginResult result=new IabLoginResult();
        // error is not assigned here, so it keeps Java's default of null.
        result.success = true;
        result.iab_provider_code = iab_provider_code;
        return result;
    }

    public static IabLoginResult createFailed(int iab_provider_code,InAppError error){
        IabLoginResult result=new IabLoginResult();
        result.success = false;
        result.iab_provider_code = iab_provider_code;
        result.error = error;
        return result;

    }

}
