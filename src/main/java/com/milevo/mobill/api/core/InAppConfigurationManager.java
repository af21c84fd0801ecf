/*
 * Holds the app's registered settings in one lazily created, process-wide instance.
 * InAppPurchaseImpl writes it, and the handlers, the requester and the purchase log read it. Each
 * setter overwrites the earlier value, so the last registration wins.
 */
package com.milevo.mobill.api.core;

import android.content.Context;

import com.milevo.mobill.api.model.UserSession;

/**
 * Singleton holding what the app registers (debug mode, user, app, market, server phase) and the
 * application Context that the purchase log needs.
 */
public class InAppConfigurationManager {

    private boolean debugMode;
    private String userId;
    private long appId;
    private Market market;
    /**
     * Stays REAL until registerServerPhase changes it.
     */
    private InAppServer serverPhase = InAppServer.REAL;
    /**
     * Set by prepareHandler from the activity's application Context; PurchaseLogDaoHelperFactory
     * and TStoreInAppRequester read it, so a handler must be prepared before they run.
     */
    private Context context;

    public static InAppConfigurationManager getInstance() {
        return InAppConfigurationManagerHolder.instance;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The registered user; the market id is the channel the user buys through.
     */
    public UserSession getUserSession() {
        // Builds a new UserSession on each call; the channel is null while no market is
        // registered.
        return new UserSession(userId, (market == null) ? null : market.getMarketId());
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    /**
     * Null until a market is registered.
     */
    public Market getMarket() {
        return market;
    }

    /**
     * Replaces any earlier market; a null id still yields a non-null Market, which prepareHandler
     * then rejects.
     */
    public void setMarketId(String marketId) {
        this.market = new Market(marketId);
    }

    public InAppServer getServerPhase() {
        return serverPhase;
    }

    public void setServerPhase(InAppServer serverPhase) {
        this.serverPhase = serverPhase;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public static final class Market {
        private final String marketId;

        Market(String marketId) {
            this.marketId = marketId;
        }

        public String getMarketId() {
            return marketId;
        }
    }

    // initialization-on-demand holder idiom
    private static final class InAppConfigurationManagerHolder {
        public static final InAppConfigurationManager instance = new InAppConfigurationManager();
    }
}
