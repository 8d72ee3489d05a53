/*
 * Holds the result of a product lookup: the list of products on success, or an error on failure.
 * Each result is tagged with the store code passed to its factory.
 */
package com.evsara.unityinapppurchase.result;

import ir.quavilin.iranapps.billing.helper.model.Product;
import ir.quavilin.iranapps.billing.helper.util.InAppError;

import java.util.ArrayList;

public class IabGetSkuResult {
    int iab_provider_code;
    boolean success;
    /**
     * Null whenever success is false. On success it is whatever the caller passed, which may be
     * empty or null.
     */
    ArrayList<Product> products;
    InAppError error;

    public static IabGetSkuResult createSuccess(int iab_provider_code,ArrayList<Product> products){
        IabGetSkuResult result=new IabGetSkuResult();
        result.iab_provider_code = iab_provider_code;
        result.success = true;
        result.products = products;
        result.error = null;
        return result;
    }

    public static IabGetSkuResult createFailed(int iab_provider_code,InAppError error){
        IabGetSkuResult result=new IabGetSkuResult();
        result.iab_provider_code = iab_provider_code;
        result.success = false;
        result.products = null;
        result.error = error;
        return result;
    }
}
