/*
 * Turns each plug-in command into JSON text. It wraps a command name and its parameters in a
 * CommandRequest, then serializes it with a JsonConverter.
 */
package com.milevo.mobill.api.tstore.helper;

import com.milevo.mobill.api.tstore.model.CommandRequest;

/**
 * Builds the JSON of the T store plug-in's commands.
 */
public class CommandBuilder {

    /**
     * One converter per builder, reused by every command.
     */
    private final Converter converter = new JsonConverter();

    public String requestPurchaseHistory(String appId, String... productIds) {
        return converter.toJson(CommandRequest.makeRequest("request_purchase_history",
                CommandRequest.Parameter.makeParam(appId, productIds)));
    }

    public String requestProductInfo(String appId) {
        return converter.toJson(CommandRequest.makeRequest("request_product_info",
                CommandRequest.Parameter.makeParam(appId)));
    }

    /**
     * Parameters go to makeParam as appId, then action, then the product ids, in that order.
     */
    public String changeProductProperties(String appId, String action, String... productIds) {
        return converter.toJson(CommandRequest.makeRequest("change_product_properties",
                CommandRequest.Parameter.makeParam(appId, action, productIds)));
    }
}
