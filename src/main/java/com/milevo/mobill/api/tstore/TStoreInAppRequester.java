/*
 * Supplies the base URL for the shared requester logic, preferring the app's manifest override to
 * the registered server phase.
 */
package com.milevo.mobill.api.tstore;

import com.milevo.mobill.api.core.AbstractInAppRequester;
import com.milevo.mobill.api.core.InAppConfigurationManager;
import com.milevo.mobill.api.tstore.helper.ApplicationInfo;

/**
 * The IAP server requester for T store purchases.
 */
public class TStoreInAppRequester extends AbstractInAppRequester {

    /**
     * Read through ApplicationInfo from the configuration's Context on every request.
     */
    private static final String SERVER_URL_META_DATA_KEY = "iap:server_url";

    public static TStoreInAppRequester getInstance() {
        return TStoreInAppRequesterHolder.instance;
    }

    /**
     * The app's manifest meta-data "iap:server_url" when present, otherwise the URL of the
     * registered server phase.
     */
    @Override
    protected String getServerUrl() {
        InAppConfigurationManager configuration = InAppConfigurationManager.getInstance();
        String serverUrl = ApplicationInfo.getConfigurationsValue(configuration.getContext(), SERVER_URL_META_DATA_KEY);
        // Example: with no meta-data and phase ALPHA, a reservation goes to ALPHA's URL followed
        // by /payments/reserve.
        return (serverUrl != null) ? serverUrl : configuration.getServerPhase().getUrl();
    }

    // initialization-on-demand holder idiom
    private static final class TStoreInAppRequesterHolder {
        public static final TStoreInAppRequester instance = new TStoreInAppRequester();
    }
}
