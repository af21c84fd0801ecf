/*
 * Static emptiness check covering collections, org.json containers and text.
 */
package com.milevo.mobill.util;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True for null and for an empty collection, JSONArray, JSONObject or string.
     */
    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        }
        if (object instanceof Collection) {
            return ((Collection<?>) object).isEmpty();
        }
        if (object instanceof JSONArray) {
            return ((JSONArray) object).length() == 0;
        }
        if (object instanceof JSONObject) {
            return ((JSONObject) object).length() == 0;
        }
        // CharSequence covers String and StringBuilder. Only the length is tested, so "  " counts
        // as non-empty.
        if (object instanceof CharSequence) {
            return ((CharSequence) object).length() == 0;
        }
        // Any other type counts as non-empty, including a number 0 and Boolean false.
        return false;
    }
}
