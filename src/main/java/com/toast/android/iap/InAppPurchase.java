/*
 * Public API of the SDK. The tests register app id, market id and user id before calling the four
 * request methods. A request for a market the library does not serve, or with no user registered,
 * answers through its callback with INAPP_INITIALIZED_ERROR.
 */
package com.toast.android.iap;

import android.app.Activity;

import com.milevo.mobill.api.core.InAppServer;
import com.toast.android.iap.exception.InAppPurchaseException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's public calls. Each result reaches its callback with a null exception on success, or
 * with null data and the exception on failure.
 */
public interface InAppPurchase {

    void setDebugMode(boolean isDebug);

    /**
     * Purchases and purchase queries are tied to this id. The tests show null makes requests
     * answer with an initialization error, and switching ids filters queryPurchases to the new
     * user.
     */
    void registerUserId(String userId);

    void registerAppId(long appId);

    void registerMarketId(String marketId);

    void registerServerPhase(InAppServer phase);

    /**
     * Buys the IAP server's item itemSeq; the result is the server's verification of the purchase.
     */
    void requestPurchase(Activity activity, long itemSeq, PurchaseCallback callback);

    /**
     * The registered user's verified purchases of the app.
     */
    void queryPurchases(Activity activity, PurchaseListCallback callback);

    /**
     * The app's items that the store sells, with the store's prices.
     */
    void queryItems(Activity activity, ItemListCallback callback);

    /**
     * Verifies and settles the purchases left in the purchase log: {"successList", "failList"}.
     */
    void processesIncompletePurchases(Activity activity, IncompletePurchasesCallback callback);

    /**
     * In the tests a successful purchase carries itemSeq, marketItemId, paymentSeq and
     * purchaseToken.
     */
    interface PurchaseCallback {
        void onCallback(JSONObject purchase, InAppPurchaseException exception);
    }

    /**
     * One object per verified purchase, each with its paymentSeq; the tests see them in purchase
     * order.
     */
    interface PurchaseListCallback {
        void onCallback(JSONArray purchases, InAppPurchaseException exception);
    }

    /**
     * Each item carries itemSeq, marketItemId, price and currency, in the tests as the store
     * priced them.
     */
    interface ItemListCallback {
        void onCallback(JSONArray items, InAppPurchaseException exception);
    }

    /**
     * Each of the two arrays holds purchases identified by paymentSeq: those verified and settled,
     * and those that failed.
     */
    interface IncompletePurchasesCallback {
        void onCallback(JSONObject result, InAppPurchaseException exception);
    }
}
