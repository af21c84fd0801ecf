/*
 * Immutable INEResult value passed through every SDK and server callback.
 */
package com.milevo.mobill.api.core;

import com.milevo.common.INEResult;

public class InAppResult implements INEResult {

    private final boolean success;
    private final int code;
    private final String message;

    /**
     * success is kept apart from code; the requester sets success only when code is 0.
     */
    public InAppResult(boolean success, int code, String message) {
        this.success = success;
        this.code = code;
        this.message = message;
    }

    /**
     * A failed result.
     */
    public InAppResult(int code, String message) {
        this(false, code, message);
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "InAppResult{success=" + success + ", code=" + code + ", message=" + message + "}";
    }
}
