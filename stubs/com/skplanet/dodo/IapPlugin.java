/*
 * Stand-in for the T store billing plug-in (com.skplanet.dodo.IapPlugin), which cannot be had
 * here. It sells the priced items of stubs/catalogue.json and keeps, in the app's own storage,
 * which products the device's store account owns and whether they are used. It answers the
 * commands that JsonConverter writes, and a payment with the cancel result 9100 unless a test's
 * own call to setPaymentApproved(true) makes it pay.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class IapPlugin {

    private static final String OWNED_NOT_USED = "PH00";
    private static final String CONSUMED = "SP00";
    private static final String NOT_OWNED = "SP01";

    private static volatile boolean paymentApproved;

    private final SharedPreferences ownership;
    private final JsonArray apps;
    private boolean exited;

    public static class Request {
    }

    public interface RequestCallback {
        void onResponse(IapResponse data);

        void onError(String errorCode, String errorType, String errorMessage);
    }

    private IapPlugin(Context context) {
        ownership = context.getSharedPreferences("tstore_stub_ownership", Context.MODE_PRIVATE);
        apps = JsonParser.parseReader(new InputStreamReader(IapPlugin.class.getResourceAsStream("/catalogue.json"),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("apps");
    }

    /**
     * mode is ignored in this stub, and every call builds a new instance over the same stored
     * ownership. The real T store plug-in uses mode to choose between its development and release
     * environments.
     */
    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin(context);
    }

    /**
     * Whether the user pays (true) or cancels (false, the default) each payment request.
     */
    public static void setPaymentApproved(boolean approved) {
        paymentApproved = approved;
    }

    public Request sendCommandRequest(String json, RequestCallback callback) {
        if (exited) {
            return null;
        }
        JsonObject command = JsonParser.parseString(json).getAsJsonObject();
        String method = command.get("method").getAsString();
        JsonObject param = command.getAsJsonObject("param");
        String appId = param.get("appid").getAsString();
        JsonArray app = findAppItems(appId);
        if (app == null) {
            callback.onResponse(respond(method, result("9001", "unknown application " + appId)));
            return new Request();
        }

        JsonArray products = new JsonArray();
        if ("request_product_info".equals(method)) {
            for (JsonElement element : app) {
                JsonObject item = element.getAsJsonObject();
                if (item.has("price")) {
                    products.add(describe(item));
                }
            }
        } else if ("request_purchase_history".equals(method)) {
            for (JsonElement productId : param.getAsJsonArray("product_id")) {
                String status = ownership.getString(appId + "/" + productId.getAsString(), null);
                if (status != null) {
                    products.add(withStatus(productId.getAsString(), status));
                }
            }
        } else if ("change_product_properties".equals(method) && "subtract_points".equals(param.get("action").getAsString())) {
            for (JsonElement productId : param.getAsJsonArray("product_id")) {
                String key = appId + "/" + productId.getAsString();
                String status = NOT_OWNED;
                if (OWNED_NOT_USED.equals(ownership.getString(key, null))) {
                    ownership.edit().putString(key, CONSUMED).commit();
                    status = CONSUMED;
                }
                products.add(withStatus(productId.getAsString(), status));
            }
        } else {
            callback.onError("9002", "command", "unsupported command " + method);
            return new Request();
        }
        JsonObject result = result("0000", "success");
        result.add("product", products);
        callback.onResponse(respond(method, result));
        return new Request();
    }

    /**
     * tid is the caller's payment id; a paid answer carries it in the receipt's sign data.
     */
    public Request sendPaymentRequest(String appId, String productId, String name, String tid, String bpInfo,
                                      RequestCallback callback) {
        if (exited) {
            return null;
        }
        // No payment screen is shown in this stub: a static flag decides the outcome, whereas the
        // real plug-in opens the store's payment UI and the user pays or cancels there.
        if (!paymentApproved) {
            callback.onResponse(respond("payment", result("9100", "the user canceled the payment")));
            return new Request();
        }
        JsonObject item = null;
        JsonArray app = findAppItems(appId);
        for (int i = 0; app != null && i < app.size(); i++) {
            JsonObject candidate = app.get(i).getAsJsonObject();
            if (candidate.has("price") && candidate.get("marketItemId").getAsString().equals(productId)) {
                item = candidate;
            }
        }
        String key = appId + "/" + productId;
        if (item == null || OWNED_NOT_USED.equals(ownership.getString(key, null))) {
            callback.onResponse(respond("payment", result("9300", (item == null) ? "not on sale: " + productId : "already owned: " + productId)));
            return new Request();
        }
        ownership.edit().putString(key, OWNED_NOT_USED).commit();

        String txid = "TX" + UUID.randomUUID().toString().replace("-", "");
        JsonObject signdata = new JsonObject();
        signdata.addProperty("txid", txid);
        signdata.addProperty("appid", appId);
        signdata.addProperty("product_id", productId);
        signdata.addProperty("tid", tid);
        JsonObject result = result("0000", "purchase completed");
        result.addProperty("txid", txid);
        result.addProperty("receipt", signdata.toString());
        JsonArray products = new JsonArray();
        products.add(describe(item));
        result.add("product", products);
        callback.onResponse(respond("payment", result));
        return new Request();
    }

    public void exit() {
        exited = true;
    }

    private JsonArray findAppItems(String marketAppId) {
        for (JsonElement app : apps) {
            if (app.getAsJsonObject().get("marketAppId").getAsString().equals(marketAppId)) {
                return app.getAsJsonObject().getAsJsonArray("items");
            }
        }
        return null;
    }

    private static JsonObject describe(JsonObject item) {
        JsonObject product = new JsonObject();
        product.addProperty("id", item.get("marketItemId").getAsString());
        product.addProperty("name", item.get("itemName").getAsString());
        product.addProperty("price", item.get("price").getAsDouble());
        product.addProperty("currency", item.get("currency").getAsString());
        product.addProperty("localizedPrice", String.format(Locale.US, "%,.0f %s",
                item.get("price").getAsDouble(), item.get("currency").getAsString()));
        return product;
    }

    private static JsonObject withStatus(String productId, String statusCode) {
        JsonObject status = new JsonObject();
        status.addProperty("code", statusCode);
        JsonObject product = new JsonObject();
        product.addProperty("id", productId);
        product.add("status", status);
        return product;
    }

    private static JsonObject result(String code, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("message", message);
        return result;
    }

    private static IapResponse respond(String method, JsonObject result) {
        JsonObject response = new JsonObject();
        response.addProperty("method", method);
        response.add("result", result);
        return new IapResponse(response.toString());
    }
}
