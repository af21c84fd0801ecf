/*
 * Carries a store transaction id and its sign data; the tests store its JSON form as a purchase
 * log's receipt.
 */
package com.milevo.mobill.api.tstore.model;

import com.google.gson.Gson;

/**
 * The store's proof of a payment; toString() is the JSON that Gson reads back.
 */
public class Receipt {

    private String transactionId;
    private String signdata;

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setSigndata(String signdata) {
        this.signdata = signdata;
    }

    @Override
    public String toString() {
        // Builds a new Gson per call. The field names transactionId and signdata become the JSON
        // keys, and Gson's default leaves a null field out.
        return new Gson().toJson(this);
    }
}
