/*
 * Runs an in-app purchase for one payment through the IapPlugin, keeping shared state in the
 * inherited fields payment, activity, callback, apiCallback and statusCallback.
 * initializeInappHelper creates the plugin on the UI thread. queryInventory then either starts a
 * new purchase or resumes an owned one, and control passes through launchPurchaseFlow,
 * verifySignature, consumePurchase and verifyReceipt, mostly by way of statusCallback hand-offs.
 * Each plugin request reports a null request, empty response data or a plugin error to callback as
 * an InAppResult. queryItemDetails and processesIncompletePurchases use the app's product info to
 * price items, and the latter bulk-verifies logged purchases on the server and consumes the items
 * it flags.
 */
package com.milevo.mobill.api.tstore;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.milevo.common.INECallback;
import com.milevo.common.INEResult;
import com.milevo.mobill.api.core.AbstractInAppPurchase;
import com.milevo.mobill.api.core.AbstractInAppRequester;
import com.milevo.mobill.api.core.InAppCallback;
import com.milevo.mobill.api.core.InAppConfigurationManager;
import com.milevo.mobill.api.core.InAppResult;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.api.exception.InAppRuntimeException;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelper;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelperFactory;
import com.milevo.mobill.api.model.Payload;
import com.milevo.mobill.api.model.Payment;
import com.milevo.mobill.api.model.PurchaseLog;
import com.milevo.mobill.api.model.PurchaseStatus;
import com.milevo.mobill.api.model.UserSession;
import com.milevo.mobill.api.tstore.helper.ApplicationInfo;
import com.milevo.mobill.api.tstore.helper.CommandBuilder;
import com.milevo.mobill.api.tstore.model.Product;
import com.milevo.mobill.api.tstore.model.Receipt;
import com.milevo.mobill.api.tstore.model.Response;
import com.milevo.mobill.api.tstore.model.Result;
import com.milevo.mobill.util.DebugLog;
import com.milevo.mobill.util.JsonHelper;
import com.milevo.mobill.util.ObjectUtils;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.toast.android.iap.logger.IapServiceLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and replaces the inherited payment as the flow moves on. mIapPlugin must be set by
 * initializeInappHelper before any request method runs.
 */
public class TStoreInAppPurchase extends AbstractInAppPurchase {
    private static final String TAG = "[TStoreInAppPurchase]";
    /**
     * Action name given to CommandBuilder.changeProductProperties, both for the single consume in
     * consumePurchase and for the batch consume in processesIncompletePurchases.
     */
    private static final String CHANGE_PRODUCT_STATUS_ACTION = "subtract_points";
    /**
     * The consume steps accept this status alongside SUCCESS_CONSUME_STATUS, so a not-owned
     * product does not fail them; consumePurchase only logs it.
     */
    private static final String ITEM_NOT_OWNED_STATUS = "SP01";
    /**
     * queryInventory counts a history entry as owned and still usable only when its status code
     * equals this value and its id equals the current market item.
     */
    private static final String ITEM_NOT_USED_STATUS = "PH00";
    private static final String RELEASE_MODE = "release";
    private static final String DEV_MODE = "development";
    /**
     * Result code required by queryInventory, queryItemDetails and processesIncompletePurchases;
     * launchPurchaseFlow and consumePurchase do not compare against it.
     */
    private static final String SUCCESS_CODE = "0000";
    /**
     * launchPurchaseFlow maps this code to InAppExceptionType.USER_CANCEL and checks it before
     * looking at any products.
     */
    private static final String USER_CANCELED_CODE = "9100";
    private static final String SUCCESS_CONSUME_STATUS = "SP00";
    /**
     * verifySignature demands exactly this many parameters: the receipt string first and the
     * payment string second, the order verifyReceipt reads them in.
     */
    private static final int VALID_PARAMETER_SIZE = 2;
    /**
     * Application metadata key read by getPluginMode through
     * ApplicationInfo.getConfigurationsValue.
     */
    private static final String PLUGIN_MODE_META_DATA_KEY = "iap:plugin_mode";

    /**
     * Built in initializeInappHelper on the UI thread and exited in onDestroy; every request
     * method dereferences it without a check, so it must exist before they are called.
     */
    private IapPlugin mIapPlugin;

    /**
     * The requester given to super is the object verifyReceipt and processesIncompletePurchases
     * call for server-side verification.
     */
    public TStoreInAppPurchase(AbstractInAppRequester requester) {
        super(requester);
    }

    /**
     * Returns DEV_MODE only when the metadata value equals "development" exactly; a missing key
     * (null) or any other value, including a different letter case, falls back to RELEASE_MODE.
     */
    private String getPluginMode() {
        String pluginMode = ApplicationInfo.getConfigurationsValue(activity, PLUGIN_MODE_META_DATA_KEY);

        return (pluginMode != null && pluginMode.equals(DEV_MODE)) ? DEV_MODE : RELEASE_MODE;
    }

    /**
     * Creates the plugin inside runOnUiThread, then signals readiness. If purchaseInInitialize is
     * set, it continues through statusCallback.onInitializeInappHelper; otherwise it reports
     * success to apiCallback, or only logs when apiCallback is null. Off the UI thread this method
     * returns before the Runnable runs, so mIapPlugin is ready only once one of those signals
     * fires.
     */
    @Override
    public void initializeInappHelper() {

        // payment is only logged here, so initialization tolerates a null payment.
        if (payment != null) {
            DebugLog.d("payment: " + payment.toString());
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The mode comes from application metadata, not from the caller, so every request
                // from this instance goes to the same plugin mode.
                mIapPlugin = IapPlugin.getPlugin(activity, getPluginMode());

                if (purchaseInInitialize) {
                    statusCallback.onInitializeInappHelper();
                } else {
                    if (null != apiCallback) {
                        apiCallback.onCallback(new InAppResult(true, 0, "success"), null);
                    } else {
                        IapServiceLogger.logError(payment, "initializeInappHelper::purchaseInInitialize is false, apiCallback is null");
                    }
                }
            }
        });

    }

    /**
     * Requests purchase history for the current market item and picks the next step from the
     * answer and the local purchase log. It either launches a new purchase, resumes verification
     * of a purchase logged for this user, or fails because the log belongs to another account.
     * Outcomes arrive asynchronously in the RequestCallback; only the null-request case is
     * reported synchronously.
     */
    @Override
    public void queryInventory() {
        final CommandBuilder commandBuilder = new CommandBuilder();

        // Unlike initializeInappHelper, this dereferences payment directly, so payment must be set
        // before queryInventory runs.
        DebugLog.d("payment: " + payment.toString());
        String command = commandBuilder.requestPurchaseHistory(payment.getMarketAppId(), payment.getMarketItemId());
        IapPlugin.Request mRequest = mIapPlugin.sendCommandRequest(command, new IapPlugin.RequestCallback() {
            @Override
            public void onResponse(IapResponse data) {
                if (data != null && data.getContentLength() > 0) {
                    IapServiceLogger.logInfo(payment, String.format("queryInventory::onResponse request_purchase_history::onResponse: %s", data.getContentToString()));
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    Gson gson = gsonBuilder.create();

                    Response response = gson.fromJson(data.getContentToString(), Response.class);
                    Result result = response.getResult();

                    // A non-success code ends the flow with INAPP_PURCHASE_ERROR carrying the
                    // plugin's own message.
                    if (!SUCCESS_CODE.equals(result.getCode())) {
                        InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), result.getMessage());

                        IapServiceLogger.logError(payment, failedResult, "result is not success.");
                        callback.onCallback(failedResult, null);
                        return;
                    }

                    List<Product> products = result.getProducts();
                    // A null or empty product list skips every check below and falls through to
                    // starting a new purchase.
                    if (!ObjectUtils.isEmpty(products)) {
                        // For example, with history entries (A, unused), (B, unused) and (A,
                        // another status) and market item A, only the first entry is kept.
                        List<Product> productList = getProductListByMarketItemIdAndNotUsed(products);

                        if (ObjectUtils.isEmpty(productList)) {
                            IapServiceLogger.logDebug(payment, "result purchased list is not exist marketItemId, then launch purchase flow.");
                            statusCallback.needsLaunchPurchaseFlow(new Payload(payment.getPaymentSeq(), InAppConfigurationManager.getInstance().getUserSession()));
                            return;
                        }

                        // When the item is owned and unused but has no local log entry, the owned
                        // entry is ignored and a new purchase flow starts.
                        PurchaseLogDaoHelper purchaseLogDaoHelper = PurchaseLogDaoHelperFactory.createInstance();
                        List<PurchaseLog> purchaseLogList = purchaseLogDaoHelper.getAllByMarketItemId(payment.getMarketItemId());

                        if (ObjectUtils.isEmpty(purchaseLogList)) {
                            IapServiceLogger.logDebug(payment, "PurchaseLog is null then launch purchase flow.");
                            statusCallback.needsLaunchPurchaseFlow(new Payload(payment.getPaymentSeq(), InAppConfigurationManager.getInstance().getUserSession()));
                            return;
                        }

                        IapServiceLogger.logInfo(payment, String.format("products: %s", productList));

                        // The first log entry that belongs to the current session's user and is
                        // marked purchased resumes the flow. Its stored receipt and payment JSON
                        // are parsed, payment is replaced by the logged one, and verifySignature
                        // gets both back as strings. From here on the logged paymentSeq is used,
                        // not the one the caller started with.
                        for (PurchaseLog purchaseLog : purchaseLogList) {
                            if (purchaseLog.getUserSession().getUserId().equals(InAppConfigurationManager.getInstance().getUserSession().getUserId())
                                    && purchaseLog.isPurchased()) {
                                Receipt receipt = new Gson().fromJson(purchaseLog.getReceipt(), Receipt.class);
                                payment = new Gson().fromJson(purchaseLog.getSignature(), Payment.class);
                                Payload payload = new Payload(payment.getPaymentSeq(), InAppConfigurationManager.getInstance().getUserSession());

                                IapServiceLogger.logInfo(payment, "verify signature start, found existed Payload: " + payload);

                                verifySignature(payload, receipt.toString(), payment.toString());
                                return;
                            }
                        }

                        // Reached only when no log entry is both this user's and purchased. The
                        // error names the user id of the first entry that has a non-empty one;
                        // otherwise it carries the plain message from the block below.
                        InAppResult failed = null;

                        for (PurchaseLog purchaseLog : purchaseLogList) {
                            if (!ObjectUtils.isEmpty(purchaseLog.getUserSession()) && !TextUtils.isEmpty(purchaseLog.getUserSession().getUserId())) {
                                failed = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR_ALREADY_PURCHASED_AT_OTHER_ACCOUNT.getErrorCode(),
                                        InAppExceptionType.INAPP_PURCHASE_ERROR_ALREADY_PURCHASED_AT_OTHER_ACCOUNT.getMessage() + "\nuser ID: " + purchaseLog.getUserSession().getUserId());
                                break;
                            }
                        }

                        if (ObjectUtils.isEmpty(failed)) {
                            failed = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR_ALREADY_PURCHASED_AT_OTHER_ACCOUNT.getErrorCode(),
                                    InAppExceptionType.INAPP_PURCHASE_ERROR_ALREADY_PURCHASED_AT_OTHER_ACCOUNT.getMessage());
                        }

                        IapServiceLogger.logError(payment, failed, "purchaseLog is not match userId");
                        callback.onCallback(failed, null);
                        return;
                    }

                    // No purchase history means nothing is owned, so a new purchase starts with a
                    // Payload built from the current paymentSeq and session.
                    statusCallback.needsLaunchPurchaseFlow(new Payload(payment.getPaymentSeq(), InAppConfigurationManager.getInstance().getUserSession()));
                } else {
                    InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(),
                            "queryInventory::sendCommandRequest, data is null.");

                    IapServiceLogger.logError(payment, failedResult, "data is null.");
                    callback.onCallback(failedResult, null);
                }
            }

            // Plugin errors become INAPP_INITIALIZED_ERROR with the plugin message; errorCode and
            // errorType are dropped, and nothing is logged.
            @Override
            public void onError(String errorCode, String errorType, String errorMessage) {
                InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), errorMessage);
                callback.onCallback(failedResult, null);
            }
        });

        // A null request is reported to callback right after sendCommandRequest returns, apart
        // from the asynchronous callbacks above.
        if (mRequest == null) {
            InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(),
                    "queryInventory::sendCommandRequest, mRequest is null.");

            IapServiceLogger.logError(payment, failedResult, "mRequest is null");
            callback.onCallback(failedResult, null);
        }
    }

    /**
     * Keeps products whose id equals payment's market item id and whose status code is
     * ITEM_NOT_USED_STATUS, in input order. The input list is not changed, and an empty input
     * gives an empty list.
     */
    private List<Product> getProductListByMarketItemIdAndNotUsed(List<Product> productList) {
        List<Product> result = new ArrayList<Product>();

        for (Product product : productList) {
            if (product.getId().equals(payment.getMarketItemId()) &&
                    ITEM_NOT_USED_STATUS.equals(product.getStatus().getCode())) {
                result.add(product);
            }
        }

        return result;
    }

    /**
     * Sends a payment request for the current app and item, passing paymentSeq and two null
     * arguments. On a response it marks payment PURCHASED and copies currency and price from the
     * first returned product. It then passes a receipt (transaction id plus signed data) and the
     * payment string to statusCallback.needsVerificationSignature.
     */
    @Override
    public void launchPurchaseFlow(final Payload payload) {
        IapServiceLogger.logInfo(payment, payload, "launchPurchaseFlow::sendCommandRequest start");

        IapPlugin.Request mRequest = mIapPlugin.sendPaymentRequest(payment.getMarketAppId(), payment.getMarketItemId(), null,
                payment.getPaymentSeq(), null, new IapPlugin.RequestCallback() {
                    @Override
                    public void onResponse(IapResponse data) {
                        if (data != null && data.getContentLength() > 0) {
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            Gson gson = gsonBuilder.create();

                            Response response = gson.fromJson(data.getContentToString(), Response.class);

                            IapServiceLogger.logInfo(payment, String.format("launchPurchaseFlow::onResponse: %s", response));

                            Result result = response.getResult();
                            // Cancel is checked before the product list, so a cancel response that
                            // still lists products is treated as a user cancel.
                            if (result.getCode().equals(USER_CANCELED_CODE)) {
                                InAppResult failedResult = new InAppResult(InAppExceptionType.USER_CANCEL.getErrorCode(), InAppExceptionType.USER_CANCEL.getMessage());

                                IapServiceLogger.logError(payment, failedResult, "user canceled");
                                callback.onCallback(failedResult, null);
                                return;
                            }

                            List<Product> productList = result.getProducts();
                            if (ObjectUtils.isEmpty(productList)) {
                                InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(),
                                        "launchPurchaseFlow::onResponse::sendPaymentRequest, Products is empty.");

                                IapServiceLogger.logError(payment, failedResult, "products is empty");
                                callback.onCallback(failedResult, null);
                                return;
                            }

                            // Only the first product is read. A product price of 1200, for
                            // example, becomes 1200.0f on payment after the float cast.
                            Product product = productList.get(0);

                            payment.setStatus(Payment.PaymentStatus.PURCHASED);
                            payment.setCurrency(product.getCurrency());
                            payment.setPrice((float)product.getPrice());

                            // verifyReceipt parses its two parameters with Gson as Receipt and
                            // Payment, so the toString output of both objects must be JSON those
                            // parses accept.
                            Receipt receipt = new Receipt();
                            receipt.setTransactionId(result.getTransactionId());
                            receipt.setSigndata(result.getReceipt());

                            statusCallback.needsVerificationSignature(payload, receipt.toString(), payment.toString());

                        } else {
                            InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(),
                                    "launchPurchaseFlow::onResponse::sendPaymentRequest, data is null.");

                            IapServiceLogger.logError(payment, failedResult, "data is null.");
                            callback.onCallback(failedResult, null);
                            return;
                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorType, String errorMessage) {
                        // Plugin errors during payment become INAPP_PURCHASE_ERROR with the
                        // plugin's message and are logged before callback is called.
                        InAppResult retryResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), errorMessage);

                        IapServiceLogger.logError(payment, retryResult, errorMessage);
                        callback.onCallback(retryResult, null);
                    }
                });


        if (mRequest == null) {
            InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), "launchPurchaseFlow::mRequest is null.");

            IapServiceLogger.logError(payment, failedResult, "mRequest is null");
            callback.onCallback(failedResult, null);
        }
    }

    /**
     * Does no signature check of its own. It requires exactly two parameters, marks payment
     * VERIFIED_SIGNATURE only when its paymentSeq equals the payload's, and forwards the same
     * parameters to statusCallback.needsConsumePurchase. A paymentSeq mismatch still moves on,
     * just without the status change.
     */
    @Override
    public void verifySignature(Payload payload, Object... parameters) {
        // For example, one or three parameters end the flow with INAPP_PURCHASE_ERROR, and nothing
        // is forwarded.
        if (parameters.length != VALID_PARAMETER_SIZE) {
            InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(),
                    "verifySignature::Parameters is invalid.");

            IapServiceLogger.logError(payment, failedResult, "parameters is invalid.");
            callback.onCallback(failedResult, null);
            return;
        }

        if (payment.getPaymentSeq().equals(payload.getPaymentSeq())) {
            payment.setStatus(Payment.PaymentStatus.VERIFIED_SIGNATURE);
        }

        statusCallback.needsConsumePurchase(payload, parameters);
    }

    /**
     * Sends the CHANGE_PRODUCT_STATUS_ACTION command for the single current market item. If the
     * first returned product has status SUCCESS_CONSUME_STATUS or ITEM_NOT_OWNED_STATUS, payload
     * and parameters pass unchanged to statusCallback.needsVerificationReceipt. Any other status,
     * an empty product list, missing data or a plugin error ends the flow with
     * INAPP_PURCHASE_ERROR. The parameters are not read here.
     */
    @Override
    public void consumePurchase(final Payload payload, final Object... parameters) {
        IapServiceLogger.logInfo(payment, payload, "consumePurchase::sendCommandRequest start subtract_points");
        final CommandBuilder commandBuilder = new CommandBuilder();

        String command = commandBuilder.changeProductProperties(payment.getMarketAppId(), CHANGE_PRODUCT_STATUS_ACTION, payment.getMarketItemId());
        IapPlugin.Request mRequest = mIapPlugin.sendCommandRequest(command, new IapPlugin.RequestCallback() {
            @Override
            public void onResponse(IapResponse data) {
                if (data != null && data.getContentLength() > 0) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    Gson gson = gsonBuilder.create();

                    Response response = gson.fromJson(data.getContentToString(), Response.class);

                    IapServiceLogger.logInfo(payment, String.format("consumePurchase::onResponse:: response: %s", response));

                    Result result = response.getResult();
                    // Only the first product is examined, since the command names one market item.
                    List<Product> productList = result.getProducts();
                    if (ObjectUtils.isEmpty(productList)) {
                        InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(),
                                "consumePurchase::onResponse:: Products is empty.");

                        IapServiceLogger.logError(payment, failedResult, "products is empty");
                        callback.onCallback(failedResult, null);
                        return;
                    }

                    Product product = productList.get(0);
                    // For example, SUCCESS_CONSUME_STATUS continues silently,
                    // ITEM_NOT_OWNED_STATUS continues after an error log, and any other code stops
                    // here.
                    if (!SUCCESS_CONSUME_STATUS.equals(product.getStatus().getCode()) && !ITEM_NOT_OWNED_STATUS.equals(product.getStatus().getCode())) {
                        InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), "consumePurchase::onResponse:: has been failed.");

                        IapServiceLogger.logError(payment, failedResult, "result is not success.");
                        callback.onCallback(failedResult, null);
                        return;
                    }

                    if (ITEM_NOT_OWNED_STATUS.equals(product.getStatus().getCode())) {
                        IapServiceLogger.logError(payment, payload, "Item not owned");
                    }

                    statusCallback.needsVerificationReceipt(payload, parameters);
                } else {
                    InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(),
                            "consumePurchase::onResponse:: data is null.");

                    IapServiceLogger.logError(payment, failedResult, "data is null.");
                    callback.onCallback(failedResult, null);
                    return;
                }
            }

            @Override
            public void onError(String errorCode, String errorType, String errorMessage) {
                InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), errorMessage);

                IapServiceLogger.logError(payment, failedResult, errorMessage);
                callback.onCallback(failedResult, null);
            }
        });

        if (mRequest == null) {
            InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), "consumePurchase:: mRequest is null.");

            IapServiceLogger.logError(payment, failedResult, "mRequest is null");
            callback.onCallback(failedResult, null);
        }
    }

    /**
     * Builds the server verification request and hands it to requester.requestVerification. It
     * uses the payload's paymentSeq and user session, currency and price from the Payment parsed
     * from parameters[1], and the Receipt parsed from parameters[0]. parameters[0] and
     * parameters[1] must be String values holding that JSON; the count is not checked in this
     * method.
     */
    @Override
    public void verifyReceipt(final Payload payload, Object... parameters) {
        Receipt payloadReceipt = new Gson().fromJson((String) parameters[0], Receipt.class);
        Payment payloadPayment = new Gson().fromJson((String) parameters[1], Payment.class);

        JSONObject parameterObject = new JSONObject();
        try {
            parameterObject.put("paymentSeq", payload.getPaymentSeq());
            parameterObject.put("userKey", payload.getUserSession().getUserId());
            parameterObject.put("userChannel", payload.getUserSession().getUserChannel());
            parameterObject.put("currency", payloadPayment.getCurrency() );
            parameterObject.put("price", payloadPayment.getPrice());
            parameterObject.put("receipt", payloadReceipt);
        } catch (JSONException exception) {
            IapServiceLogger.logError(payment, exception);
            throw new InAppRuntimeException(exception.getMessage());
        }

        requester.requestVerification(parameterObject, new InAppCallback<JsonElement>() {
            @Override
            public void onCallback(INEResult result, JsonElement data) {
                IapServiceLogger.logInfo(payment, result, "verification receipt finished.");

                // A failed verification goes to callback unchanged with its data, and no purchase
                // log deletion is requested.
                if (!result.isSuccess()) {
                    callback.onCallback(result, data);
                    return;
                }

                // Same paymentSeq guard as in verifySignature: the status changes only when the
                // current payment is the one named in the payload.
                if (payment.getPaymentSeq().equals(payload.getPaymentSeq())) {
                    payment.setStatus(Payment.PaymentStatus.VERIFIED_SIGNATURE);
                }

                // If data cannot be parsed as a JSON object, the error is only logged, and
                // callback still gets the successful result with null as data.
                JSONObject resultJsonObj = null;
                try {
                    resultJsonObj = new JSONObject(data.toString());
                } catch (JSONException e) {
                    DebugLog.e(e);
                }

                // Deleting the log for this paymentSeq is requested only on successful
                // verification, and before success is reported to callback.
                statusCallback.needsDeletePurchaseLog(payload.getPaymentSeq());
                callback.onCallback(result, resultJsonObj);
            }
        });
    }

    /**
     * Exits the plugin only if initializeInappHelper created it; the field keeps its reference
     * afterwards.
     */
    @Override
    public void onDestroy() {
        if (mIapPlugin != null) {
            mIapPlugin.exit();
        }
    }

    /**
     * Left empty because purchase results reach this class only through IapPlugin.RequestCallback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
    }

    /**
     * Fetches product info for the whole app on the UI thread and joins it with the caller's items
     * by marketItemId. The result is a JSONArray of objects with itemSeq, itemName, marketItemId,
     * price, currency and localizedPrice. Items with no matching product are left out, and an item
     * that matches several products appears once per match, ordered by items and then by products.
     * payment must be set, because it supplies the app id.
     */
    @Override
    public void queryItemDetails(final Activity activity, final JSONArray items, final INECallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CommandBuilder commandBuilder = new CommandBuilder();
                DebugLog.i(payment.getMarketAppId());
                DebugLog.i(InAppConfigurationManager.getInstance().getMarket().getMarketId());
                String command = commandBuilder.requestProductInfo(payment.getMarketAppId());
                IapPlugin.Request mRequest = mIapPlugin.sendCommandRequest(command, new IapPlugin.RequestCallback() {
                    @Override
                    public void onResponse(IapResponse data) {
                        if (data != null && data.getContentLength() > 0) {
                            IapServiceLogger.logInfo(payment, String.format("queryItemDetails::sendCommandRequest[request_product_info], data.getContentToString(): %s", data.getContentToString()));
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            Gson gson = gsonBuilder.create();

                            Response response = gson.fromJson(data.getContentToString(), Response.class);
                            Result result = response.getResult();

                            // A non-success code reports INAPP_PURCHASE_ERROR with the plugin
                            // message. Missing data, a plugin error and a null request use
                            // INAPP_INITIALIZED_ERROR instead.
                            if (!SUCCESS_CODE.equals(result.getCode())) {
                                InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), result.getMessage());

                                IapServiceLogger.logError(payment, failedResult, "result is not success");
                                callback.onCallback(failedResult, null);
                                return;
                            }

                            List<Product> productList = result.getProducts();

                            JSONArray productArray = new JSONArray();
                            // For example, items with marketItemId a and b and products b and c
                            // give a one-element array built from item b and product b.
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject jsonObject = items.optJSONObject(i);
                                // itemSeq becomes 0 when the key is absent, because optLong
                                // supplies that default.
                                Long itemSeq = jsonObject.optLong("itemSeq");
                                String itemName = jsonObject.optString("itemName");
                                String marketItemId = jsonObject.optString("marketItemId");

                                for (int j = 0; j < productList.size(); j++) {
                                    Product product = productList.get(j);

                                    if (marketItemId.equals(product.getId())) {
                                        JSONObject itemJObj = new JSONObject();

                                        try {
                                            itemJObj.put("itemSeq", itemSeq);
                                            itemJObj.put("itemName", itemName);
                                            itemJObj.put("marketItemId", marketItemId);
                                            itemJObj.put("price", product.getPrice());
                                            itemJObj.put("currency", product.getCurrency());
                                            itemJObj.put("localizedPrice", product.getLocalizedPrice());
                                        } catch (JSONException exception) {
                                            // A JSON failure while building an entry is thrown
                                            // unchecked from inside the plugin callback instead of
                                            // reaching callback.
                                            throw new InAppRuntimeException(exception.getMessage());
                                        }

                                        productArray.put(itemJObj);
                                    }
                                }
                            }

                            // Success is reported even when nothing matched, with an empty array.
                            callback.onCallback(new InAppResult(true, 0, "success"), productArray);
                        } else {
                            InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(),
                                    "queryItemDetails::sendCommandRequest, data is null.");

                            IapServiceLogger.logError(payment, failedResult, "data is null.");
                            callback.onCallback(failedResult, null);
                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorType, String errorMessage) {
                        InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), errorMessage);

                        IapServiceLogger.logError(payment, failedResult, errorMessage);
                        callback.onCallback(failedResult, null);
                    }
                });

                if (mRequest == null) {
                    InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), "queryItemDetails::sendCommandRequest, mRequest is null.");

                    IapServiceLogger.logError(payment, failedResult, "mRequest is null");
                    callback.onCallback(failedResult, null);
                }
            }
        });
    }

    /**
     * Recovers purchases left in the local log for the current user. It fetches app product info
     * for prices, sends the PURCHASED and CONSUMED log entries to
     * requester.requestMultipleVerification in a single call, and deletes the logs the server
     * accepted. It then consumes the items flagged with consumeNecessity and reports successList
     * and failList through callback. Each plugin request is issued from the UI thread.
     */
    @Override
    public void processesIncompletePurchases(final Activity activity, final INECallback callback, JsonElement items) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CommandBuilder commandBuilder = new CommandBuilder();

                String command = commandBuilder.requestProductInfo(payment.getMarketAppId());
                IapPlugin.Request mRequest = mIapPlugin.sendCommandRequest(command, new IapPlugin.RequestCallback() {
                    @Override
                    public void onResponse(IapResponse data) {
                        if (data != null && data.getContentLength() > 0) {
                            IapServiceLogger.logInfo(payment, String.format("processesIncompletePurchases::sendCommandRequest[request_product_info], data.getContentToString(): %s", data.getContentToString()));
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            Gson gson = gsonBuilder.create();

                            Response response = gson.fromJson(data.getContentToString(), Response.class);
                            Result result = response.getResult();

                            // A non-success code from the product-info request stops everything
                            // before any log is read or verified.
                            if (!SUCCESS_CODE.equals(result.getCode())) {
                                InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), result.getMessage());

                                IapServiceLogger.logError(payment, failedResult, "result is not success");
                                callback.onCallback(failedResult, null);
                                return;
                            }

                            // Declared final so the nested verification callback can price its
                            // results from the same product list.
                            final List<Product> products = result.getProducts();

                            try {
                                // Each matching log entry becomes one request object: PURCHASED
                                // entries are tagged VerifyType.PURCHASE and CONSUMED entries
                                // VerifyType.CONSUME. JsonHelper.concat joins both arrays for the
                                // single server call.
                                final JSONArray unConsumeList = getUnConsumePurchases(products);
                                JSONArray consumeList = getConsumePurchasesNeededVerifyReceipt(products);

                                requester.requestMultipleVerification(JsonHelper.concat(unConsumeList, consumeList), new InAppCallback<JsonElement>() {
                                    @Override
                                    public void onCallback(INEResult result, JsonElement data) {
                                        IapServiceLogger.logInfo(payment, result, "requestMultipleVerification finished.");

                                        // A failed bulk verification is passed to callback
                                        // unchanged; no log is deleted and nothing is consumed.
                                        if (!result.isSuccess()) {
                                            callback.onCallback(result, data);
                                            return;
                                        }

                                        try {
                                            // The server answer must be a JSON array holding one
                                            // object per entry; classifyList reads code,
                                            // paymentSeq, marketItemId, consumeNecessity,
                                            // purchaseToken and itemSeq from each object.
                                            final JSONArray needVerifyResult = new JSONArray(data.toString());

                                            JSONObject dataResult = classifyList(needVerifyResult, unConsumeList, products);
                                            final List<JSONObject> successList = (List<JSONObject>) dataResult.get("successList");
                                            final List<JSONObject> failList = (List<JSONObject>) dataResult.get("failList");
                                            final List<String> needsConsumeList = (List<String>)dataResult.get("needsConsumeList");
                                            final JSONObject toReturnResult = new JSONObject();

                                            // Deletion uses successList as it stands now, before
                                            // the consume step below can move entries from it into
                                            // failList.
                                            deletePurchaseLog(successList);

                                            // With nothing to consume, the split is returned at
                                            // once; otherwise a consume command is sent first.
                                            if (needsConsumeList.isEmpty()) {
                                                setResultForProcessesIncompletePurchases(toReturnResult, successList, failList);
                                                IapServiceLogger.logDebug(payment, "needsConsumeList.isEmpty(): " + needsConsumeList.isEmpty() + ", toReturnResult: " + toReturnResult);
                                                callback.onCallback(new InAppResult(true, 0, "success"), toReturnResult);
                                                return;
                                            }

                                            // Like the outer product-info request, the consume
                                            // command is issued from the UI thread.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    // One command consumes every flagged market item at
                                                    // once. A market item flagged by several response
                                                    // entries is listed once for each of them.
                                                    String command = new CommandBuilder().changeProductProperties(payment.getMarketAppId(), CHANGE_PRODUCT_STATUS_ACTION, needsConsumeList.toArray(new String[0]));
                                                    IapPlugin.Request mRequest = mIapPlugin.sendCommandRequest(command, new IapPlugin.RequestCallback() {
                                                        @Override
                                                        public void onResponse(IapResponse data) {

                                                            if (data != null && data.getContentLength() > 0) {
                                                                GsonBuilder gsonBuilder = new GsonBuilder();
                                                                Gson gson = gsonBuilder.create();

                                                                Response response = gson.fromJson(data.getContentToString(), Response.class);

                                                                IapServiceLogger.logInfo(payment, String.format("chnageProductProperties(consume).onResponse: %s", response));

                                                                Result result = response.getResult();
                                                                List<Product> productList = result.getProducts();
                                                                // An empty product list in the consume response
                                                                // fails the whole call, and no successList or
                                                                // failList is returned.
                                                                if (ObjectUtils.isEmpty(productList)) {
                                                                    InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), "chnageProductProperties(consume), products is empty.");

                                                                    IapServiceLogger.logError(payment, failedResult, "products is empty");
                                                                    callback.onCallback(failedResult, null);
                                                                    return;
                                                                }

                                                                // Each product whose status is neither
                                                                // SUCCESS_CONSUME_STATUS nor ITEM_NOT_OWNED_STATUS
                                                                // moves the first successList entry with its id into
                                                                // failList. For example, successList [a, b] and a
                                                                // failing product b leave successList [a] and add b
                                                                // to failList. Products with other ids, or ids
                                                                // already moved, change nothing.
                                                                for (Product product : productList) {
                                                                    try {

                                                                        if (!SUCCESS_CONSUME_STATUS.equals(product.getStatus().getCode())
                                                                                && !ITEM_NOT_OWNED_STATUS.equals(product.getStatus().getCode())) {
                                                                            JSONObject item = pickOutByMarketItemId(successList, product.getId());

                                                                            if (item != null) {
                                                                                successList.remove(item);
                                                                                failList.add(item);
                                                                            }
                                                                        }

                                                                    } catch(JSONException exception) {
                                                                        IapServiceLogger.logError(payment, exception);
                                                                        throw new InAppRuntimeException(exception.getMessage());
                                                                    }
                                                                }

                                                                // setResultForProcessesIncompletePurchases runs only
                                                                // after every product is checked, so it gets the
                                                                // final split.
                                                                setResultForProcessesIncompletePurchases(toReturnResult, successList, failList);

                                                                IapServiceLogger.logInfo(payment, String.format("processesIncompletePurchases::sendCommandRequest %s done. toReturnResult: %s", CHANGE_PRODUCT_STATUS_ACTION, toReturnResult));
                                                                callback.onCallback(new InAppResult(true, 0, "success"), toReturnResult);
                                                            } else {
                                                                InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(),
                                                                        "chnageProductProperties(consume), data is null.");

                                                                IapServiceLogger.logError(payment, failedResult, "data is null.");
                                                                callback.onCallback(failedResult, null);
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(String errorCode, String errorType, String errorMessage) {
                                                            InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), errorMessage);

                                                            IapServiceLogger.logError(payment, failedResult, errorMessage);
                                                            callback.onCallback(failedResult, null);
                                                        }
                                                    });

                                                    if (mRequest == null) {
                                                        InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(),
                                                                "changeProductProperties(consume), mRequest is null.");

                                                        IapServiceLogger.logError(payment, failedResult, "mRequest is null");
                                                        callback.onCallback(failedResult, null);
                                                        return;
                                                    }
                                                }
                                            });
                                        } catch (JSONException e) {
                                            IapServiceLogger.logError(payment, e);
                                            throw new InAppRuntimeException(e.getMessage());
                                        }
                                    }
                                });
                            } catch(JSONException exception) {
                                // JSON errors while building the verification lists are logged and
                                // thrown unchecked, with no call to callback.
                                IapServiceLogger.logError(payment, exception);
                                throw new InAppRuntimeException(exception.getMessage());
                            }

                        } else {
                            InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(),
                                    "processesIncompletePurchases::sendCommandRequest, data is null.");

                            IapServiceLogger.logError(payment, failedResult, "data is null.");
                            callback.onCallback(failedResult, null);
                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorType, String errorMessage) {
                        InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), errorMessage);

                        IapServiceLogger.logError(payment, failedResult, errorMessage);
                        callback.onCallback(failedResult, null);
                    }
                });

                if (mRequest == null) {
                    InAppResult failedResult = new InAppResult(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(),
                            "processesIncompletePurchases::sendCommandRequest, mRequest is null.");

                    IapServiceLogger.logError(payment, failedResult, "mRequest is null");
                    callback.onCallback(failedResult, null);
                }
            }
        });
    }

    /**
     * Verification requests for log entries in PURCHASED status for the current session.
     */
    private JSONArray getUnConsumePurchases(List<Product> productList) throws JSONException {
        return getNeedsVerifyList(PurchaseStatus.PURCHASED, productList);
    }

    /**
     * Verification requests for log entries already CONSUMED for the current session, sent so the
     * server can still verify their receipts.
     */
    private JSONArray getConsumePurchasesNeededVerifyReceipt(List<Product> productList) throws JSONException {
        return getNeedsVerifyList(PurchaseStatus.CONSUMED, productList);
    }

    /**
     * Turns each purchase log entry with the given status for the current session into one
     * verification request object, priced from the matching product. If the item is not in
     * productList, findProduct returns an empty Product, and currency and price take that object's
     * defaults. The stored receipt must be a JSON object string; otherwise new JSONObject throws
     * JSONException to the caller.
     */
    private JSONArray getNeedsVerifyList(PurchaseStatus status, List<Product> productList) throws JSONException {
        JSONArray list = new JSONArray();
        PurchaseLogDaoHelper purchaseLogDaoHelper = PurchaseLogDaoHelperFactory.createInstance();
        UserSession userSession = InAppConfigurationManager.getInstance().getUserSession();
        List<PurchaseLog> purchaseLogList = purchaseLogDaoHelper.getListBy(status, userSession);

        for (PurchaseLog log : purchaseLogList) {
            JSONObject logJson = new JSONObject();
            Product product = findProduct(productList, log.getMarketItemId());

            logJson.put("verifyType", status == PurchaseStatus.PURCHASED ? AbstractInAppRequester.VerifyType.PURCHASE : AbstractInAppRequester.VerifyType.CONSUME);
            logJson.put("paymentSeq", log.getPaymentSeq());
            logJson.put("userChannel", userSession.getUserChannel());
            logJson.put("userKey", userSession.getUserId());
            logJson.put("receipt", new JSONObject(log.getReceipt()));
            logJson.put("currency", product.getCurrency());
            logJson.put("price", product.getPrice());

            list.put(logJson);
        }
        return list;
    }

    /**
     * Linear search by id that returns the first match. A miss returns a new empty Product rather
     * than null, so callers read currency and price without a null check.
     */
    private Product findProduct(List<Product> productList, String marketItemId) {
        for (Product product : productList) {
            if (product.getId().equals(marketItemId)) {
                return product;
            }
        }
        return new Product();
    }

    /**
     * Splits the server's per-entry results into three lists stored as Java List values in the
     * returned JSONObject, which the caller casts back. Entries whose code is not "2110" go to
     * successList, and those with consumeNecessity true also add their marketItemId to
     * needsConsumeList. Entries with code "2110" go to failList. Each output entry takes
     * paymentSeq, purchaseToken, itemSeq and marketItemId from the response, plus currency and
     * price from productList.
     */
    private JSONObject classifyList(JSONArray response, JSONArray needsVerifyList, List<Product> productList) throws JSONException {
        List<String> needsConsumeList = new ArrayList<String>();
        List<JSONObject> successList = new ArrayList<JSONObject>();
        List<JSONObject> failList = new ArrayList<JSONObject>();

        // @brief ConsumeNecessity : true 인 녀석들은 consume 해야함.

        for (int i = 0; i < response.length(); i++) {
            // A non-object element throws ClassCastException, and a missing paymentSeq throws
            // JSONException from getString; the other fields fall back to opt defaults.
            JSONObject item = (JSONObject) response.get(i);
            String code = item.optString("code");
            final String paymentSeq = item.getString("paymentSeq");
            String marketItemId = item.optString("marketItemId");
            boolean isNeedConsume = item.optBoolean("consumeNecessity");

            Product product = findProduct(productList, marketItemId);

            JSONObject successItem = new JSONObject();
            successItem.put("paymentSeq", paymentSeq);
            successItem.put("purchaseToken", item.opt("purchaseToken"));
            successItem.put("itemSeq", item.opt("itemSeq"));
            successItem.put("marketItemId", marketItemId);
            successItem.put("currency", product.getCurrency());
            successItem.put("price", product.getPrice());

            // For example, entry one with code "0000" and consumeNecessity true and entry two with
            // code "2110" give successList [one], failList [two] and needsConsumeList [one's
            // marketItemId].
            if (!code.equals("2110")) {
                if (isNeedConsume) {
                    needsConsumeList.add(marketItemId);
                }
                successList.add(successItem);
            } else {
                failList.add(successItem);
            }
        }

        JSONObject result = new JSONObject();
        // put stores the List objects as they are, which is why the caller can cast the get
        // results back to List.
        result.put("successList", successList);
        result.put("failList", failList);
        result.put("needsConsumeList", needsConsumeList);

        return result;
    }

    /**
     * Returns the first successList entry whose marketItemId equals the given id, or null if none
     * does. It does not remove the entry; the caller removes it.
     */
    private JSONObject pickOutByMarketItemId(List<JSONObject> successList, String marketItemId) throws JSONException {
        for (int i = 0; i < successList.size(); i++) {
            JSONObject item = successList.get(i);
            if (item.optString("marketItemId").equals(marketItemId)) {
                return item;
            }
        }
        return null;
    }
}
