/*
 * Creates a new PurchaseLogDaoHelper on each call from the Context stored in the configuration.
 */
package com.milevo.mobill.api.internal;

import com.milevo.mobill.api.core.InAppConfigurationManager;

public final class PurchaseLogDaoHelperFactory {

    private PurchaseLogDaoHelperFactory() {
    }

    /**
     * A helper on the application Context held by InAppConfigurationManager.
     */
    public static PurchaseLogDaoHelper createInstance() {
        // Needs the Context that prepareHandler sets; before that, the configuration's Context is
        // still unset.
        return new PurchaseLogDaoHelper(InAppConfigurationManager.getInstance().getContext());
    }
}
