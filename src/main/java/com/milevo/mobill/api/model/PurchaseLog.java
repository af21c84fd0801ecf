/*
 * Immutable record of one logged purchase. AbstractInAppPurchase builds it for insertion, and
 * PurchaseLogDaoHelper builds it when reading rows.
 */
package com.milevo.mobill.api.model;

/**
 * A purchase kept on the device between the store payment and the IAP server's verification.
 * The receipt is the receipt JSON; the signature is the payment JSON.
 */
public class PurchaseLog {

    /**
     * Primary key of the stored row.
     */
    private final String paymentSeq;
    private final String marketItemId;
    private final UserSession userSession;
    private final String receipt;
    /**
     * Stored in the signature column.
     */
    private final String signature;
    /**
     * Fixed at construction; a status change happens only in the database row, so this object
     * keeps the status it was read or built with.
     */
    private final PurchaseStatus status;

    public PurchaseLog(String paymentSeq, String marketItemId, UserSession userSession, String receipt,
                       String signature, PurchaseStatus status) {
        this.paymentSeq = paymentSeq;
        this.marketItemId = marketItemId;
        this.userSession = userSession;
        this.receipt = receipt;
        this.signature = signature;
        this.status = status;
    }

    public String getPaymentSeq() {
        return paymentSeq;
    }

    public String getMarketItemId() {
        return marketItemId;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }

    public PurchaseStatus getStatus() {
        return status;
    }

    /**
     * False for a row that was read back as CONSUMED.
     */
    public boolean isPurchased() {
        return status == PurchaseStatus.PURCHASED;
    }
}
