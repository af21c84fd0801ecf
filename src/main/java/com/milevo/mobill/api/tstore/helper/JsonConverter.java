/*
 * Serializes a CommandRequest into JSON of the form
 * {"method":m,"param":{"appid":a,"product_id":[...],"action":x}} by building nested org.json
 * objects by hand.
 */
package com.milevo.mobill.api.tstore.helper;

import com.milevo.mobill.api.tstore.model.CommandRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter implements Converter {
    @Override
    public String toJson(CommandRequest req) {
        JSONObject requestObject = new JSONObject();
        JSONObject paramObject = new JSONObject();
        JSONArray productIdObject = new JSONArray();

        String result = null;

        try {
            requestObject.put("method", req.method);

            paramObject.put("appid", req.param.appid);
            for (String productId : req.param.product_id) {
                productIdObject.put(productId);

            }

            paramObject.put("product_id", productIdObject);
            // action is optional: when it is null the key is left out, so a request built with
            // makeParam(appId, ids...) has no action field.
            if(req.param.action != null) {
                paramObject.put("action", req.param.action);
            }

            requestObject.put("param", paramObject);

            result = requestObject.toString();
        } catch (JSONException e) {
            // Any JSONException is only printed, and the method then returns null instead of a
            // partial string.
            e.printStackTrace();
        }

        return result;
    }
}
