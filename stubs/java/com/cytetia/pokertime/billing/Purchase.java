// Part of the Google Play billing stand-in (see IabHelper): a bought item.
package com.cytetia.pokertime.billing;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
