/*
 * Callback that receives one step's INEResult together with its typed data.
 */
package com.milevo.common;

public interface INECallback<T> {
    void onCallback(INEResult result, T data);
}
