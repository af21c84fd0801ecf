/*
 * Unchecked exception for places where a checked JSON error cannot be thrown, such as toJSONArray.
 */
package com.milevo.mobill.api.exception;

public class InAppRuntimeException extends RuntimeException {
    public InAppRuntimeException(String message) {
        super(message);
    }
}
