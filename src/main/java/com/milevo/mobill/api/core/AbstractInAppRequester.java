/*
 * Sends JSON requests to the IAP server on a thread pool and delivers each answer on the main
 * thread. Each public request method builds a body and goes through post. post opens an
 * HttpURLConnection to getServerUrl() plus the path, writes the body as UTF-8 and parses the reply
 * with Gson. Subclasses supply only the base URL. Any failure, from the network to a malformed
 * reply, becomes a failed InAppResult with NETWORK_ERROR_CODE and null data.
 */
package com.milevo.mobill.api.core;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milevo.mobill.api.model.UserSession;
import com.milevo.mobill.util.DebugLog;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Talks to the IAP server: each call POSTs a JSON body to getServerUrl() + path off the main
 * thread. The server answers {"code": int, "message": ..., "result": ...}; code 0 is success.
 * The callback runs on the main thread with the result element.
 */
public abstract class AbstractInAppRequester {

    public enum VerifyType {
        PURCHASE,
        CONSUME
    }

    /**
     * Sent as the result code when the server cannot be reached or answers no JSON.
     */
    private static final int NETWORK_ERROR_CODE = -1;
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * A cached pool hands each post an idle or new thread, so concurrent requests do not queue
     * behind each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    protected abstract String getServerUrl();

    /**
     * userKey carries the user id and userChannel carries the market id, both from UserSession.
     */
    public void requestReservation(long appId, long itemSeq, UserSession userSession, InAppCallback<JsonElement> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("appId", appId);
        body.addProperty("itemSeq", itemSeq);
        body.addProperty("userKey", userSession.getUserId());
        body.addProperty("userChannel", userSession.getUserChannel());
        post("/payments/reserve", body.toString(), callback);
    }

    public void requestItems(long appId, InAppCallback<JsonElement> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("appId", appId);
        post("/items", body.toString(), callback);
    }

    public void requestPurchases(long appId, UserSession userSession, InAppCallback<JsonElement> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("appId", appId);
        body.addProperty("userKey", userSession.getUserId());
        post("/purchases", body.toString(), callback);
    }

    public void requestVerification(JSONObject parameters, InAppCallback<JsonElement> callback) {
        post("/verify", parameters.toString(), callback);
    }

    public void requestMultipleVerification(JSONArray parameters, InAppCallback<JsonElement> callback) {
        post("/verify/multiple", parameters.toString(), callback);
    }

    /**
     * The URL is built at call time, so a new server setting applies to the next request. callback
     * is called exactly once, on the main thread, whether the request succeeds or fails.
     */
    private void post(String path, final String body, final InAppCallback<JsonElement> callback) {
        final String url = getServerUrl() + path;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                InAppResult result;
                JsonElement data = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    // getInputStream throws for HTTP error statuses, and that lands in the catch
                    // below.
                    InputStreamReader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
                    JsonObject response = JsonParser.parseReader(in).getAsJsonObject();
                    in.close();
                    // A missing code or message, or a body that is not an object, also throws.
                    // Example: {"code":3,"message":"x"} gives success false, code 3, and null
                    // data, because there is no result key.
                    int code = response.get("code").getAsInt();
                    result = new InAppResult(code == 0, code, response.get("message").getAsString());
                    data = response.get("result");
                } catch (Exception e) {
                    DebugLog.e(e);
                    // data stays null on this path, so callers must not read data from a failed
                    // result.
                    result = new InAppResult(NETWORK_ERROR_CODE, url + ": " + e);
                }
                final InAppResult finalResult = result;
                final JsonElement finalData = data;
                // Posting to the main looper lets callbacks touch views; the anonymous class needs
                // the final copies made above.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCallback(finalResult, finalData);
                    }
                });
            }
        });
    }
}
