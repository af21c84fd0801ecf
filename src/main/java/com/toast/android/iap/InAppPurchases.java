/*
 * Holds the one shared InAppPurchase instance, created when the class loads.
 */
package com.toast.android.iap;

import com.milevo.mobill.api.core.InAppPurchaseImpl;

public final class InAppPurchases {

    public static final InAppPurchase InAppPurchase = new InAppPurchaseImpl();

    private InAppPurchases() {
    }
}
