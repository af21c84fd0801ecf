/*
 * Implements the app-facing purchase API on top of the market handler and the IAP server.
 * Registration calls only write into InAppConfigurationManager. Each request first runs
 * prepareHandler, which checks the market and the user and returns null once it has reported an
 * error. A purchase reserves a payment and starts the handler's chain. Item queries and
 * incomplete-purchase processing first load the item list and initialize the handler, then hand
 * the items to it. Every app callback gets data only on success and an exception only on failure.
 */
package com.milevo.mobill.api.core;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.milevo.common.INECallback;
import com.milevo.common.INEResult;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.api.exception.InAppRuntimeException;
import com.milevo.mobill.api.model.Payment;
import com.milevo.mobill.api.tstore.TStoreInAppHandlerFactory;
import com.milevo.mobill.util.ObjectUtils;
import com.toast.android.iap.InAppPurchase;
import com.toast.android.iap.exception.InAppPurchaseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The InAppPurchase that InAppPurchases hands out: registrations go to InAppConfigurationManager,
 * and each request runs through the registered market's handler and the IAP server.
 */
public class InAppPurchaseImpl implements InAppPurchase {

    /**
     * The only market id prepareHandler accepts; the comparison is case-sensitive.
     */
    private static final String TSTORE_MARKET_ID = "TSTORE";

    /**
     * The shared singleton; handlers and the requester read the same instance.
     */
    private final InAppConfigurationManager configuration = InAppConfigurationManager.getInstance();

    @Override
    public void setDebugMode(boolean isDebug) {
        configuration.setDebugMode(isDebug);
    }

    @Override
    public void registerUserId(String userId) {
        configuration.setUserId(userId);
    }

    @Override
    public void registerAppId(long appId) {
        configuration.setAppId(appId);
    }

    @Override
    public void registerMarketId(String marketId) {
        configuration.setMarketId(marketId);
    }

    @Override
    public void registerServerPhase(InAppServer phase) {
        configuration.setServerPhase(phase);
    }

    /**
     * Reserves a payment on the IAP server, stores it on the handler and starts the handler's
     * purchase chain; a failed reservation goes straight to the app with no handler step run.
     */
    @Override
    public void requestPurchase(final Activity activity, long itemSeq, final PurchaseCallback purchaseCallback) {
        // Adapts results for the app: data is cast to JSONObject only on success, and the
        // exception is null on success.
        final INECallback<Object> callback = new INECallback<Object>() {
            @Override
            public void onCallback(INEResult result, Object data) {
                purchaseCallback.onCallback(result.isSuccess() ? (JSONObject) data : null, toException(result));
            }
        };
        // A null handler means callback has already been told why.
        final AbstractInAppPurchase handler = prepareHandler(activity, callback);
        if (handler == null) {
            return;
        }

        handler.requester.requestReservation(configuration.getAppId(), itemSeq, configuration.getUserSession(), new InAppCallback<JsonElement>() {
            @Override
            public void onCallback(INEResult result, JsonElement data) {
                if (!result.isSuccess()) {
                    callback.onCallback(result, null);
                    return;
                }
                // Gson maps the reservation result onto Payment fields by name.
                handler.payment = new Gson().fromJson(data, Payment.class);
                // Makes initializeInappHelper continue into the purchase flow instead of answering
                // apiCallback.
                handler.purchaseInInitialize = true;
                handler.initializeInappHelper();
            }
        });
    }

    /**
     * Only the IAP server is asked; the handler is prepared for its checks and its requester, but
     * none of its steps run.
     */
    @Override
    public void queryPurchases(Activity activity, final PurchaseListCallback purchaseListCallback) {
        final INECallback<Object> callback = new INECallback<Object>() {
            @Override
            public void onCallback(INEResult result, Object data) {
                purchaseListCallback.onCallback(result.isSuccess() ? (JSONArray) data : null, toException(result));
            }
        };
        AbstractInAppPurchase handler = prepareHandler(activity, callback);
        if (handler == null) {
            return;
        }

        handler.requester.requestPurchases(configuration.getAppId(), configuration.getUserSession(), new InAppCallback<JsonElement>() {
            @Override
            public void onCallback(INEResult result, JsonElement data) {
                // Converts the Gson element to an org.json JSONArray through its JSON text, so
                // data must be an array.
                callback.onCallback(result, result.isSuccess() ? toJSONArray(data) : null);
            }
        });
    }

    /**
     * Chain: items come from the server, the handler is initialized, then handler.queryItemDetails
     * gets the item list and reports to callback.
     */
    @Override
    public void queryItems(final Activity activity, final ItemListCallback itemListCallback) {
        final INECallback<Object> callback = new INECallback<Object>() {
            @Override
            public void onCallback(INEResult result, Object data) {
                itemListCallback.onCallback(result.isSuccess() ? (JSONArray) data : null, toException(result));
            }
        };
        final AbstractInAppPurchase handler = prepareHandler(activity, callback);
        if (handler == null) {
            return;
        }

        initializeWithItems(handler, new InAppCallback<JsonElement>() {
            @Override
            public void onCallback(INEResult result, JsonElement items) {
                handler.queryItemDetails(activity, toJSONArray(items), callback);
            }
        });
    }

    /**
     * Same chain as queryItems, ending in the handler's own processesIncompletePurchases with the
     * raw items element.
     */
    @Override
    public void processesIncompletePurchases(final Activity activity, final IncompletePurchasesCallback incompletePurchasesCallback) {
        final INECallback<Object> callback = new INECallback<Object>() {
            @Override
            public void onCallback(INEResult result, Object data) {
                incompletePurchasesCallback.onCallback(result.isSuccess() ? (JSONObject) data : null, toException(result));
            }
        };
        final AbstractInAppPurchase handler = prepareHandler(activity, callback);
        if (handler == null) {
            return;
        }

        initializeWithItems(handler, new InAppCallback<JsonElement>() {
            @Override
            public void onCallback(INEResult result, JsonElement items) {
                handler.processesIncompletePurchases(activity, callback, items);
            }
        });
    }

    /**
     * The registered market's handler, set up for activity and callback; null, with callback
     * told why, when no market the SDK serves or no user is registered.
     */
    private AbstractInAppPurchase prepareHandler(Activity activity, INECallback<Object> callback) {
        InAppConfigurationManager.Market market = configuration.getMarket();
        // Example: marketId "tstore" fails this equals check, and the app gets code 1001,
        // INAPP_INITIALIZED_ERROR, with the unsupported id in the message.
        if (market == null || !TSTORE_MARKET_ID.equals(market.getMarketId())) {
            callback.onCallback(new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(),
                    "Unsupported market: " + ((market == null) ? null : market.getMarketId())), null);
            return null;
        }
        // A user id that ObjectUtils.isEmpty rejects stops here, before any server call.
        if (ObjectUtils.isEmpty(configuration.getUserSession().getUserId())) {
            callback.onCallback(new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(),
                    "No user id is registered."), null);
            return null;
        }

        // Must come before any request, since the requester's URL lookup and the purchase log read
        // the Context from the configuration.
        configuration.setContext(activity.getApplicationContext());
        // Activity and callback are attached to the new handler right after creation.
        AbstractInAppPurchase handler = TStoreInAppHandlerFactory.getInstance().createInstance();
        handler.activity = activity;
        handler.callback = callback;
        return handler;
    }

    /**
     * Gets the app's items from the IAP server, initializes the handler with the app's market
     * payment, then hands the items on to next; a failure goes to the handler's callback.
     */
    private void initializeWithItems(final AbstractInAppPurchase handler, final InAppCallback<JsonElement> next) {
        handler.requester.requestItems(configuration.getAppId(), new InAppCallback<JsonElement>() {
            @Override
            public void onCallback(final INEResult result, final JsonElement data) {
                // A failed item request never reaches next.
                if (!result.isSuccess()) {
                    handler.callback.onCallback(result, null);
                    return;
                }
                // The same response supplies both the Payment fields and, further down, its items
                // member.
                handler.payment = new Gson().fromJson(data, Payment.class);
                // False makes initializeInappHelper report to apiCallback instead of launching a
                // purchase.
                handler.purchaseInInitialize = false;
                handler.apiCallback = new INECallback<Object>() {
                    @Override
                    public void onCallback(INEResult initResult, Object ignored) {
                        // Passes the initialization result with the items member of the earlier
                        // server response; data must be a JSON object.
                        next.onCallback(initResult, data.getAsJsonObject().get("items"));
                    }
                };
                handler.initializeInappHelper();
            }
        });
    }

    /**
     * Wraps the checked JSONException in the unchecked InAppRuntimeException so it can be thrown
     * from inside callbacks.
     */
    private static JSONArray toJSONArray(JsonElement data) {
        try {
            return new JSONArray(data.toString());
        } catch (JSONException e) {
            throw new InAppRuntimeException(e.getMessage());
        }
    }

    /**
     * Null on success; otherwise it carries the result's code and message, for example code -1
     * after a network failure.
     */
    private static InAppPurchaseException toException(INEResult result) {
        return result.isSuccess() ? null : new InAppPurchaseException(result.getCode(), result.getMessage());
    }
}
