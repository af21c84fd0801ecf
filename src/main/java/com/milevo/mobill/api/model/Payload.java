/*
 * Immutable pair of paymentSeq and UserSession that the purchase steps pass along.
 */
package com.milevo.mobill.api.model;

/**
 * The payment a purchase step works on, and the user it is made for.
 */
public class Payload {

    /**
     * Key of the purchase log row that the steps read and update.
     */
    private final String paymentSeq;
    private final UserSession userSession;

    public Payload(String paymentSeq, UserSession userSession) {
        this.paymentSeq = paymentSeq;
        this.userSession = userSession;
    }

    public String getPaymentSeq() {
        return paymentSeq;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    @Override
    public String toString() {
        return "Payload{paymentSeq=" + paymentSeq + ", userSession=" + userSession + "}";
    }
}
