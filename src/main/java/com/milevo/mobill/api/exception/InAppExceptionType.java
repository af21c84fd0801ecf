/*
 * Lists the SDK's error kinds, each with the numeric code that callbacks report and a default
 * message.
 */
package com.milevo.mobill.api.exception;

public enum InAppExceptionType {
    /**
     * prepareHandler reports this code, 1001, with its own message instead of this one.
     */
    INAPP_INITIALIZED_ERROR(1001, "In-app purchase could not be initialized."),
    INAPP_PURCHASE_ERROR(1002, "In-app purchase failed."),
    INAPP_PURCHASE_ERROR_ALREADY_PURCHASED_AT_OTHER_ACCOUNT(1003, "This item was already purchased by another account."),
    USER_CANCEL(1004, "The user canceled the purchase.");

    private final int errorCode;
    private final String message;

    InAppExceptionType(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
