/*
 * Callback type for IAP server answers; it adds nothing to INECallback.
 */
package com.milevo.mobill.api.core;

import com.milevo.common.INECallback;

public interface InAppCallback<T> extends INECallback<T> {
}
