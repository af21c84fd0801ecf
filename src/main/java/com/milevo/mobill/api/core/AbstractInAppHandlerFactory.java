/*
 * Factory contract that yields a market's AbstractInAppPurchase handler.
 */
package com.milevo.mobill.api.core;

public interface AbstractInAppHandlerFactory {
    AbstractInAppPurchase createInstance();
}
