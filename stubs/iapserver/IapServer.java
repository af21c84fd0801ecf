/*
 * Stand-in for the IAP server, the library's own backend, which this repo does not hold. It
 * serves the apps and items of stubs/catalogue.json over HTTP on 127.0.0.1 (a free port),
 * reserves payments, verifies store receipts for payments reserved by the same user, and keeps
 * the verified purchases. Started in-process by the example and the tests.
 *
 * Each request is a JSON POST; each answer is {"code": int, "message": ..., "result": ...},
 * code 0 on success and 2110 for a purchase that cannot be verified.
 */
package iapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class IapServer {

    private static final int SUCCESS = 0;
    private static final int VERIFICATION_FAILED = 2110;
    private static final int NOT_FOUND = 4004;

    private final HttpServer http;
    private final JsonArray apps;
    /**
     * Reserved payments by paymentSeq; a verified one holds its purchaseToken.
     */
    private final Map<String, JsonObject> payments = new LinkedHashMap<String, JsonObject>();

    private IapServer() throws IOException {
        apps = JsonParser.parseReader(new InputStreamReader(IapServer.class.getResourceAsStream("/catalogue.json"),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("apps");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                JsonObject answer;
                try {
                    answer = dispatch(exchange.getRequestURI().getPath(), body);
                } catch (RuntimeException e) {
                    answer = answer(NOT_FOUND, "bad request: " + e, null);
                }
                byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        http.start();
    }

    public static IapServer start() throws IOException {
        return new IapServer();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized JsonObject dispatch(String path, JsonElement body) {
        if (path.equals("/verify/multiple")) {
            JsonArray entries = new JsonArray();
            for (JsonElement request : body.getAsJsonArray()) {
                JsonObject entry = verify(request.getAsJsonObject());
                entry.addProperty("consumeNecessity", "PURCHASE".equals(request.getAsJsonObject().get("verifyType").getAsString()));
                entries.add(entry);
            }
            return answer(SUCCESS, "success", entries);
        }
        JsonObject request = body.getAsJsonObject();
        if (path.equals("/verify")) {
            JsonObject entry = verify(request);
            return answer(entry.get("code").getAsInt(), entry.get("message").getAsString(), entry);
        }
        JsonObject app = findApp(request.get("appId").getAsLong());
        if (app == null) {
            return answer(NOT_FOUND, "unknown app " + request.get("appId"), null);
        }
        if (path.equals("/items")) {
            JsonArray items = new JsonArray();
            for (JsonElement item : app.getAsJsonArray("items")) {
                items.add(copy(item.getAsJsonObject(), "itemSeq", "itemName", "marketItemId"));
            }
            JsonObject result = copy(app, "marketAppId");
            result.add("items", items);
            return answer(SUCCESS, "success", result);
        }
        if (path.equals("/payments/reserve")) {
            for (JsonElement item : app.getAsJsonArray("items")) {
                if (item.getAsJsonObject().get("itemSeq").getAsLong() == request.get("itemSeq").getAsLong()) {
                    JsonObject payment = copy(item.getAsJsonObject(), "itemSeq", "marketItemId");
                    payment.addProperty("paymentSeq", UUID.randomUUID().toString());
                    payment.add("marketAppId", app.get("marketAppId"));
                    payments.put(payment.get("paymentSeq").getAsString(), payment);
                    JsonObject reservation = payment.deepCopy();
                    payment.add("appId", app.get("appId"));
                    payment.add("userKey", request.get("userKey"));
                    return answer(SUCCESS, "success", reservation);
                }
            }
            return answer(NOT_FOUND, "unknown item " + request.get("itemSeq"), null);
        }
        if (path.equals("/purchases")) {
            JsonArray purchases = new JsonArray();
            for (JsonObject payment : payments.values()) {
                if (payment.has("purchaseToken") && payment.get("appId").equals(app.get("appId"))
                        && payment.get("userKey").equals(request.get("userKey"))) {
                    purchases.add(copy(payment, "paymentSeq", "itemSeq", "marketItemId", "purchaseToken", "currency", "price"));
                }
            }
            return answer(SUCCESS, "success", purchases);
        }
        return answer(NOT_FOUND, "unknown path " + path, null);
    }

    /**
     * One verification entry: the payment must be reserved by the same user, not yet verified,
     * and its receipt's sign data must name it and its item.
     */
    private JsonObject verify(JsonObject request) {
        String paymentSeq = request.get("paymentSeq").getAsString();
        JsonObject payment = payments.get(paymentSeq);
        String failure = null;
        if (payment == null) {
            failure = "unknown payment";
        } else if (!payment.get("userKey").equals(request.get("userKey"))) {
            failure = "payment of another user";
        } else if (payment.has("purchaseToken")) {
            failure = "payment already verified";
        } else {
            JsonElement receipt = request.get("receipt");
            JsonObject receiptObject = receipt.isJsonPrimitive()
                    ? JsonParser.parseString(receipt.getAsString()).getAsJsonObject() : receipt.getAsJsonObject();
            JsonObject signdata = JsonParser.parseString(receiptObject.get("signdata").getAsString()).getAsJsonObject();
            if (!paymentSeq.equals(signdata.get("tid").getAsString())
                    || !payment.get("marketItemId").equals(signdata.get("product_id"))) {
                failure = "receipt does not match the payment";
            }
        }
        if (failure != null) {
            JsonObject entry = new JsonObject();
            entry.addProperty("code", VERIFICATION_FAILED);
            entry.addProperty("message", failure);
            entry.addProperty("paymentSeq", paymentSeq);
            return entry;
        }
        payment.addProperty("purchaseToken", UUID.randomUUID().toString());
        payment.add("currency", request.get("currency"));
        payment.add("price", request.get("price"));
        JsonObject entry = copy(payment, "paymentSeq", "itemSeq", "marketItemId", "purchaseToken");
        entry.addProperty("code", SUCCESS);
        entry.addProperty("message", "verified");
        return entry;
    }

    private JsonObject findApp(long appId) {
        for (JsonElement app : apps) {
            if (app.getAsJsonObject().get("appId").getAsLong() == appId) {
                return app.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject copy(JsonObject source, String... keys) {
        JsonObject copy = new JsonObject();
        for (String key : keys) {
            copy.add(key, source.get(key));
        }
        return copy;
    }

    private static JsonObject answer(int code, String message, JsonElement result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        answer.add("result", result);
        return answer;
    }
}
