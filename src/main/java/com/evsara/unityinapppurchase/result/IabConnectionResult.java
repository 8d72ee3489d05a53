/*
 * Describes the billing connection as one of three status codes. Each status has its own factory,
 * and each factory records the store code. Only the failure factory attaches an error.
 */
package com.evsara.unityinapppurchase.result;

import ir.quavilin.iranapps.billing.helper.util.InAppError;

public class IabConnectionResult {
    /**
     * Check this first, because error is set only when status is 1 and stays null for 0 and 2.
     */
    int status;//0=success 1=failed 2=connection lost
    InAppError error;
    int iab_provider_code;

    public static IabConnectionResult createSuccess(int iab_provider_code) {
        IabConnectionResult item = new IabConnectionResult();
        item.status= 0;
        item.error=null;
        item.iab_provider_code = iab_provider_code;
        return item;
    }
    public static IabConnectionResult createFailed(int iab_provider_code,InAppError error) {
        IabConnectionResult item = new IabConnectionResult();
        item.status=1;
        item.error=error;
        item.iab_provider_code = iab_provider_code;
        return item;
    }

    public static IabConnectionResult createConnectionLost(int iab_provider_code) {
        IabConnectionResult item = new IabConnectionResult();
        item.status=2;
        item.error=null;
        item.iab_provider_code = iab_provider_code;
        return item;
    }
}
