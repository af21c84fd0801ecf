package com.toast.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.milevo.mobill.TestHost;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelper;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelperFactory;
import com.milevo.mobill.api.model.Payment;
import com.milevo.mobill.api.model.PurchaseLog;
import com.milevo.mobill.api.model.PurchaseStatus;
import com.milevo.mobill.api.model.UserSession;
import com.milevo.mobill.api.tstore.TStoreInAppRequester;
import com.milevo.mobill.api.tstore.helper.CommandBuilder;
import com.milevo.mobill.api.tstore.model.Receipt;
import com.milevo.mobill.api.tstore.model.Response;
import com.milevo.mobill.api.tstore.model.Result;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.toast.android.iap.exception.InAppPurchaseException;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchasesTest {

    private static final String MARKET_APP_ID = "OA00700001";
    /**
     * The market item id of itemSeq 1001. GOLD_550 is the second item the store lists.
     */
    private static final String GOLD_100 = "0910000001";
    private static final String GOLD_550 = "0910000002";

    /**
     * The shared instance, so registrations carry over between tests; setUp registers again each
     * time.
     */
    private final InAppPurchase iap = InAppPurchases.InAppPurchase;
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        iap.registerAppId(1000);
        iap.registerMarketId("TSTORE");
        iap.registerUserId("u1");
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void buysTwoItemsInARow() throws Exception {
        // Paid from here on, for both purchases.
        IapPlugin.setPaymentApproved(true);
        JSONObject first = (JSONObject) purchase(1001).data;
        JSONObject second = (JSONObject) purchase(1002).data;

        assertEquals(1001, first.getLong("itemSeq"));
        assertEquals(GOLD_100, first.getString("marketItemId"));
        assertEquals(1002, second.getLong("itemSeq"));
        assertTrue(second.getString("purchaseToken").length() > 0);
        // A completed purchase leaves no purchase log behind for either item.
        assertTrue(logs().getAllByMarketItemId(GOLD_100).isEmpty());
        assertTrue(logs().getAllByMarketItemId(GOLD_550).isEmpty());
        assertEquals("SP00", storeStatus(GOLD_100));

        // Both purchases are listed in purchase order, matched by paymentSeq.
        JSONArray purchases = (JSONArray) call(answer -> iap.queryPurchases(host.activity, answer)).data;
        assertEquals(2, purchases.length());
        assertEquals(first.getString("paymentSeq"), purchases.getJSONObject(0).getString("paymentSeq"));
        assertEquals(second.getString("paymentSeq"), purchases.getJSONObject(1).getString("paymentSeq"));
    }

    @Test
    public void unpaidStoreAnswersUserCancel() throws Exception {
        Answer answer = purchase(1001);

        assertEquals(InAppExceptionType.USER_CANCEL.getErrorCode(), answer.exception.getErrorCode());
        assertNull(answer.data);
        // A cancelled payment leaves no log.
        assertTrue(logs().getAllByMarketItemId(GOLD_100).isEmpty());
    }

    @Test
    public void ownedItemIsVerifiedFromTheUsersLogInsteadOfPaidAgain() throws Exception {
        // The store account owns GOLD_100 unused, and u1's log for it says PURCHASED.
        String paymentSeq = leaveLog(1001, "u1", PurchaseStatus.PURCHASED);

        // leaveLog turned payment off again, so a success here means the logged payment was
        // settled and no new one was paid.
        JSONObject purchase = (JSONObject) purchase(1001).data;

        // The answer carries the logged payment's seq, not a new one.
        assertEquals(paymentSeq, purchase.getString("paymentSeq"));
        assertTrue(logs().getAllByMarketItemId(GOLD_100).isEmpty());
        assertEquals("SP00", storeStatus(GOLD_100));
    }

    @Test
    public void ownedItemWithAnotherUsersLogIsRefused() throws Exception {
        // The store account owns the item, but the log belongs to u2 while u1 asks.
        leaveLog(1001, "u2", PurchaseStatus.PURCHASED);

        Answer answer = purchase(1001);

        assertEquals(InAppExceptionType.INAPP_PURCHASE_ERROR_ALREADY_PURCHASED_AT_OTHER_ACCOUNT.getErrorCode(),
                answer.exception.getErrorCode());
        // The message ends with the log's user.
        assertTrue(answer.exception.getMessage().endsWith("user ID: u2"));
    }

    @Test
    public void unknownItemIsRefusedByTheServer() throws Exception {
        IapPlugin.setPaymentApproved(true);
        // Item 9999 is not on the server. The server's code 4004 and a message naming the item
        // reach the callback.
        Answer answer = purchase(9999);

        assertEquals(4004, answer.exception.getErrorCode());
        assertTrue(answer.exception.getMessage().contains("9999"));
    }

    @Test
    public void requestsWithoutServedMarketOrUserAreAnsweredWithAnError() throws Exception {
        iap.registerMarketId("GOOGLE");
        // A market the library does not serve makes a purchase answer INAPP_INITIALIZED_ERROR.
        assertEquals(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), purchase(1001).exception.getErrorCode());

        iap.registerMarketId("TSTORE");
        // The market is valid again, so the error now comes from the missing user, and it blocks
        // queryItems as well.
        iap.registerUserId(null);
        Answer answer = call(a -> iap.queryItems(host.activity, a));
        assertEquals(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(), answer.exception.getErrorCode());
    }

    @Test
    public void listsTheItemsTheStoreSellsWithItsPrices() throws Exception {
        JSONArray items = (JSONArray) call(answer -> iap.queryItems(host.activity, answer)).data;

        assertEquals(2, items.length());
        assertEquals(1001, items.getJSONObject(0).getLong("itemSeq"));
        // Prices come from the store's catalogue and are compared exactly (delta 0).
        assertEquals(1100, items.getJSONObject(0).getDouble("price"), 0);
        assertEquals("KRW", items.getJSONObject(0).getString("currency"));
        assertEquals(GOLD_550, items.getJSONObject(1).getString("marketItemId"));
        assertEquals(5500, items.getJSONObject(1).getDouble("price"), 0);
    }

    @Test
    public void listsOnlyTheRegisteredUsersPurchases() throws Exception {
        IapPlugin.setPaymentApproved(true);
        String paymentSeq = ((JSONObject) purchase(1001).data).getString("paymentSeq");

        JSONArray own = (JSONArray) call(answer -> iap.queryPurchases(host.activity, answer)).data;
        // The same device store account paid, yet u2 sees none of u1's purchases.
        iap.registerUserId("u2");
        JSONArray others = (JSONArray) call(answer -> iap.queryPurchases(host.activity, answer)).data;

        assertEquals(1, own.length());
        assertEquals(paymentSeq, own.getJSONObject(0).getString("paymentSeq"));
        assertEquals(0, others.length());
    }

    @Test
    public void settlesIncompletePurchases() throws Exception {
        // Two real, paid payments: one logged as PURCHASED, one as CONSUMED.
        String purchased = leaveLog(1001, "u1", PurchaseStatus.PURCHASED);
        String consumed = leaveLog(1002, "u1", PurchaseStatus.CONSUMED);
        // A log whose paymentSeq the server never issued, with empty sign data, so it cannot be
        // verified.
        logs().insert(new PurchaseLog("no-such-payment", GOLD_550, new UserSession("u1", "TSTORE"),
                "{\"signdata\":\"{}\"}", "{}", PurchaseStatus.CONSUMED));

        JSONObject result = (JSONObject) call(answer -> iap.processesIncompletePurchases(host.activity, answer)).data;

        JSONArray successList = result.getJSONArray("successList");
        // Both real payments settle, in the order their logs were left.
        assertEquals(2, successList.length());
        assertEquals(purchased, successList.getJSONObject(0).getString("paymentSeq"));
        assertEquals(consumed, successList.getJSONObject(1).getString("paymentSeq"));
        assertEquals(1, result.getJSONArray("failList").length());
        assertEquals("no-such-payment", result.getJSONArray("failList").getJSONObject(0).getString("paymentSeq"));
        // Settled logs are removed; only the failed GOLD_550 log remains.
        assertTrue(logs().getAllByMarketItemId(GOLD_100).isEmpty());
        assertEquals(1, logs().getAllByMarketItemId(GOLD_550).size());
        // The PURCHASED one was used up at the store during settlement.
        assertEquals("SP00", storeStatus(GOLD_100));
    }

    private Answer purchase(long itemSeq) throws Exception {
        return call(answer -> iap.requestPurchase(host.activity, itemSeq, answer));
    }

    /**
     * Issues one request with a new Answer and spins the main looper until it is done; runUntil
     * fails the test after 20 s.
     */
    private static Answer call(Consumer<Answer> request) throws Exception {
        Answer answer = new Answer();
        request.accept(answer);
        TestHost.runUntil(() -> answer.done);
        return answer;
    }

    private static PurchaseLogDaoHelper logs() {
        // A new helper per call; the tests rely on every instance seeing the same stored log.
        return PurchaseLogDaoHelperFactory.createInstance();
    }

    /**
     * A payment reserved on the server and paid at the store, whose purchase log the app left
     * behind with the given status.
     */
    private String leaveLog(long itemSeq, String userId, PurchaseStatus status) throws Exception {
        UserSession user = new UserSession(userId, "TSTORE");
        AtomicReference<Payment> reserved = new AtomicReference<>();
        // Reserves a payment on the server for this user and waits for the reservation JSON, which
        // is read into a Payment.
        TStoreInAppRequester.getInstance().requestReservation(1000, itemSeq, user,
                (result, data) -> reserved.set(new Gson().fromJson(data, Payment.class)));
        TestHost.runUntil(() -> reserved.get() != null);
        Payment payment = reserved.get();

        // Pays at the store directly, passing the paymentSeq as tid. Payment is then turned off
        // again, so the request under test cannot pay.
        IapPlugin.setPaymentApproved(true);
        Result paid = new Gson().fromJson(send((store, callback) -> store.sendPaymentRequest(MARKET_APP_ID,
                payment.getMarketItemId(), null, payment.getPaymentSeq(), null, callback)), Response.class).getResult();
        IapPlugin.setPaymentApproved(false);
        // Builds a receipt from the store's txid and receipt text; toString turns it into the JSON
        // stored in the log.
        Receipt receipt = new Receipt();
        receipt.setTransactionId(paid.getTransactionId());
        receipt.setSigndata(paid.getReceipt());
        logs().insert(new PurchaseLog(payment.getPaymentSeq(), payment.getMarketItemId(), user, receipt.toString(),
                payment.toString(), status));
        return payment.getPaymentSeq();
    }

    private String storeStatus(String marketItemId) {
        // Asks the store's purchase history for one item and returns its first product's status
        // code. An item the account never bought gives an empty list, so get(0) throws.
        String history = send((store, callback) -> store.sendCommandRequest(
                new CommandBuilder().requestPurchaseHistory(MARKET_APP_ID, marketItemId), callback));
        return new Gson().fromJson(history, Response.class).getResult().getProducts().get(0).getStatus().getCode();
    }

    private String send(BiConsumer<IapPlugin, IapPlugin.RequestCallback> request) {
        AtomicReference<String> content = new AtomicReference<>();
        // Uses a plug-in on the test Activity in development mode; an error answer fails the test.
        request.accept(IapPlugin.getPlugin(host.activity, "development"), new IapPlugin.RequestCallback() {
            @Override
            public void onResponse(IapResponse data) {
                content.set(data.getContentToString());
            }

            @Override
            public void onError(String errorCode, String errorType, String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        });
        return content.get();
    }

    /**
     * Takes the answer of any of the four requests.
     */
    private static final class Answer implements InAppPurchase.PurchaseCallback, InAppPurchase.PurchaseListCallback,
            InAppPurchase.ItemListCallback, InAppPurchase.IncompletePurchasesCallback {
        /**
         * volatile so the polling loop sees the writes whichever thread answers.
         */
        volatile Object data;
        volatile InAppPurchaseException exception;
        volatile boolean done;

        @Override
        public void onCallback(JSONObject data, InAppPurchaseException exception) {
            answer(data, exception);
        }

        @Override
        public void onCallback(JSONArray data, InAppPurchaseException exception) {
            answer(data, exception);
        }

        private void answer(Object data, InAppPurchaseException exception) {
            // A second answer to the same request fails the test.
            assertTrue("answered twice", !done);
            this.data = data;
            this.exception = exception;
            // done is written last, so data and exception are already in place when runUntil sees
            // it.
            done = true;
        }
    }
}
