/*
 * Immutable request model read by the JSON converter: a method name plus a Parameter holding an
 * app id, an optional action and an ordered list of product ids. Instances can only be made
 * through the static make methods, because both constructors are private.
 */
package com.milevo.mobill.api.tstore.model;

import java.util.ArrayList;
import java.util.List;

public class CommandRequest {

    public final String method;
    public final Parameter param;

    private CommandRequest(String method, Parameter param) {
        this.method = method;
        this.param = param;
    }

    public static CommandRequest makeRequest(String method, Parameter param) {
        return new CommandRequest(method, param);
    }


    public static class Parameter {
        public final String appid;
        public final String action;
        public final List<String> product_id = new ArrayList<String>();

        private Parameter(String appId, String action, String... productIds) {
            this.appid = appId;
            this.action = action;

            // A null varargs array leaves product_id empty rather than failing, so the converter
            // then writes an empty JSON array.
            if (productIds != null) {
                for (String item : productIds) {
                    this.product_id.add(item);
                }
            }
        }

        private Parameter(String appId, String... productIds) {
            this.appid = appId;
            this.action = null;

            if (productIds != null) {
                for (String item : productIds) {
                    this.product_id.add(item);
                }
            }
        }

        /**
         * Builds a parameter with no action; for example makeParam("app", "p1", "p2") yields
         * product_id [p1, p2] and action null.
         */
        public static Parameter makeParam(String appId, String... productIds) {
            return new Parameter(appId, productIds);
        }

        public static Parameter makeParam(String appId, String action, String[] productIds) {
            return new Parameter(appId, action, productIds);
        }
    }

}
