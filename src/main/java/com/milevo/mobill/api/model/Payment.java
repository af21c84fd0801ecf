/*
 * Holds the server's payment or item reply as Gson reads it. Fields are filled by reflection, so
 * their names must match the JSON keys.
 */
package com.milevo.mobill.api.model;

import com.google.gson.Gson;

/**
 * A payment reserved on the IAP server, read with Gson from the server's answer. toString() is
 * the JSON that Gson reads back.
 */
public class Payment {

    public enum PaymentStatus {
        PURCHASED,
        VERIFIED_SIGNATURE
    }

    private String paymentSeq;
    private String marketAppId;
    private String marketItemId;
    private String currency;
    private float price;
    private PaymentStatus status;

    public String getPaymentSeq() {
        return paymentSeq;
    }

    public String getMarketAppId() {
        return marketAppId;
    }

    public String getMarketItemId() {
        return marketItemId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setStatus(PaymentStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Creates a new Gson on each call, and the output leaves out fields that are null.
        return new Gson().toJson(this);
    }
}
