/*
 * Mirrors the result object of a store answer and is filled by Gson from the keys code, message,
 * txid, receipt and product.
 */
package com.milevo.mobill.api.tstore.model;

import java.util.List;

public class Result {

    private String code;
    private String message;
    private String txid;
    private String receipt;
    private List<Product> product;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Reads the JSON key txid; the getter name differs from the field name.
     */
    public String getTransactionId() {
        return txid;
    }

    public String getReceipt() {
        return receipt;
    }

    public List<Product> getProducts() {
        return product;
    }

    @Override
    public String toString() {
        // Prints the products but leaves the receipt text out.
        return "Result{code=" + code + ", message=" + message + ", txid=" + txid + ", product=" + product + "}";
    }
}
