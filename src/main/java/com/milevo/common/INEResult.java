/*
 * Result contract that every SDK and IAP server callback reports through; InAppResult implements
 * it.
 */
package com.milevo.common;

/**
 * Outcome of one SDK step: a success flag, a numeric code and a message.
 */
public interface INEResult {
    boolean isSuccess();

    int getCode();

    String getMessage();
}
