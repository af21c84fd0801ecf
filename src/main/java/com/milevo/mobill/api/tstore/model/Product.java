/*
 * Holds one store product as Gson reads it from a store answer: id, status, price, currency and
 * localized price. It has getters only, so its fields are filled by reflection rather than by
 * code.
 */
package com.milevo.mobill.api.tstore.model;

public class Product {

    private String id;
    private Status status;
    private String currency;
    private double price;
    private String localizedPrice;

    public String getId() {
        return id;
    }

    public Status getStatus() {
        return status;
    }

    public String getCurrency() {
        return currency;
    }

    public double getPrice() {
        return price;
    }

    public String getLocalizedPrice() {
        return localizedPrice;
    }

    @Override
    public String toString() {
        // Leaves out localizedPrice and prints price and currency side by side, e.g. "price=1100.0
        // KRW".
        return "Product{id=" + id + ", status=" + status + ", price=" + price + " " + currency + "}";
    }

    /**
     * Wraps the JSON object {"code": ...}; toString gives the bare code, so a Product prints it
     * directly after "status=".
     */
    public static class Status {
        private String code;

        public String getCode() {
            return code;
        }

        @Override
        public String toString() {
            return code;
        }
    }
}
