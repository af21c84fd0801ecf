/*
 * Defines the market handler. Subclasses implement each purchase step and the Android lifecycle
 * hooks, and report progress by calling statusCallback, whose methods call the next abstract step
 * and record the local purchase log on the way. A log row is written as PURCHASED before signature
 * verification, switched to CONSUMED before receipt verification, and removed through
 * needsDeletePurchaseLog. InAppPurchaseImpl fills in activity, payment, callback,
 * purchaseInInitialize and apiCallback before it calls initializeInappHelper; requester is fixed
 * at construction.
 */
package com.milevo.mobill.api.core;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.milevo.common.INECallback;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelperFactory;
import com.milevo.mobill.api.model.Payload;
import com.milevo.mobill.api.model.Payment;
import com.milevo.mobill.api.model.PurchaseLog;
import com.milevo.mobill.api.model.PurchaseStatus;
import com.milevo.mobill.util.DebugLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purchase state machine of one market. A purchase runs initializeInappHelper,
 * queryInventory, launchPurchaseFlow, verifySignature, consumePurchase and verifyReceipt; the
 * statusCallback joins the steps and keeps the purchase log between them.
 */
public abstract class AbstractInAppPurchase {

    /**
     * Set by InAppPurchaseImpl.prepareHandler before any step runs.
     */
    protected Activity activity;
    /**
     * Reservation or item data that Gson reads from the IAP server; needsVerificationSignature
     * reads its marketItemId, so it must be set before that step.
     */
    protected Payment payment;
    /**
     * True when initializeInappHelper goes on into the purchase flow; false when it only answers
     * apiCallback.
     */
    protected boolean purchaseInInitialize;
    protected final StatusCallback statusCallback = new StatusCallback();
    /**
     * Receives the initialization result when purchaseInInitialize is false; InAppPurchaseImpl
     * uses it to go on with the server's item list.
     */
    protected INECallback apiCallback;
    /**
     * Gets the final result of a purchase.
     */
    protected INECallback callback;
    /**
     * The IAP server client; InAppPurchaseImpl calls it directly for reservation, item and
     * purchase requests.
     */
    protected final AbstractInAppRequester requester;

    public AbstractInAppPurchase(AbstractInAppRequester requester) {
        this.requester = requester;
    }

    public abstract void initializeInappHelper();

    public abstract void queryInventory();

    public abstract void launchPurchaseFlow(Payload payload);

    public abstract void verifySignature(Payload payload, Object... parameters);

    public abstract void consumePurchase(Payload payload, Object... parameters);

    public abstract void verifyReceipt(Payload payload, Object... parameters);

    public abstract void onDestroy();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onRestart();

    public abstract void onResume();

    public abstract void queryItemDetails(Activity activity, JSONArray items, INECallback callback);

    public abstract void processesIncompletePurchases(Activity activity, INECallback callback, JsonElement items);

    /**
     * Deletes the purchase log of each entry's paymentSeq.
     */
    protected void deletePurchaseLog(List<JSONObject> items) {
        for (JSONObject item : items) {
            statusCallback.needsDeletePurchaseLog(item.optString("paymentSeq"));
        }
    }

    /**
     * Writes both lists into result as JSON arrays; on a JSONException the error is only logged,
     * and result keeps whatever was put before it.
     */
    protected void setResultForProcessesIncompletePurchases(JSONObject result, List<JSONObject> successList, List<JSONObject> failList) {
        try {
            result.put("successList", new JSONArray(successList));
            result.put("failList", new JSONArray(failList));
        } catch (JSONException e) {
            DebugLog.e(e);
        }
    }

    /**
     * Joins the purchase steps.
     */
    public class StatusCallback {

        /**
         * Initialization has finished, and the chain continues with queryInventory.
         */
        public void onInitializeInappHelper() {
            queryInventory();
        }

        public void needsLaunchPurchaseFlow(Payload payload) {
            launchPurchaseFlow(payload);
        }

        /**
         * Saves the paid purchase as PURCHASED (parameters: receipt JSON, payment JSON) before
         * the signature step.
         */
        public void needsVerificationSignature(Payload payload, Object... parameters) {
            // The insert replaces any row with the same paymentSeq; it needs payment and the
            // configuration's Context to be set.
            PurchaseLogDaoHelperFactory.createInstance().insert(new PurchaseLog(payload.getPaymentSeq(),
                    payment.getMarketItemId(), payload.getUserSession(), (String) parameters[0], (String) parameters[1],
                    PurchaseStatus.PURCHASED));
            verifySignature(payload, parameters);
        }

        public void needsConsumePurchase(Payload payload, Object... parameters) {
            consumePurchase(payload, parameters);
        }

        public void needsVerificationReceipt(Payload payload, Object... parameters) {
            // The row is marked CONSUMED before the receipt check, so a row left behind after a
            // failed check records that the consume already happened.
            PurchaseLogDaoHelperFactory.createInstance().updateStatus(payload.getPaymentSeq(), PurchaseStatus.CONSUMED);
            verifyReceipt(payload, parameters);
        }

        public void needsDeletePurchaseLog(String paymentSeq) {
            PurchaseLogDaoHelperFactory.createInstance().delete(paymentSeq);
        }
    }
}
