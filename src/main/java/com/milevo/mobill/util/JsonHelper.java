/*
 * Static helper for org.json arrays.
 */
package com.milevo.mobill.util;

import org.json.JSONArray;

public final class JsonHelper {

    private JsonHelper() {
    }

    /**
     * A new array holding the entries of first, then those of second.
     */
    public static JSONArray concat(JSONArray first, JSONArray second) {
        // Neither input is changed, and a null input throws NullPointerException at length(). For
        // example, [1,2] and [3] give [1,2,3].
        JSONArray result = new JSONArray();
        for (int i = 0; i < first.length(); i++) {
            result.put(first.opt(i));
        }
        for (int i = 0; i < second.length(); i++) {
            result.put(second.opt(i));
        }
        return result;
    }
}
