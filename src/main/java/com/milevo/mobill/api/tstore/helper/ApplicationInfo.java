/*
 * Looks up one entry of the application's manifest meta-data by exact key match and returns it
 * cast to String, or null when no key matches.
 */
package com.milevo.mobill.api.tstore.helper;

import android.content.Context;
import android.os.Bundle;

import com.milevo.mobill.util.ApplicationUtils;

public class ApplicationInfo {

    public static String getConfigurationsValue(Context context, String key) {
        Bundle metaData = ApplicationUtils.getAndroidManifestMetaData(context);
        String returnValue = null;
        for (String s : metaData.keySet()) {
            if (s.equals(key)) {
                returnValue = (String) metaData.get(s);
                break;
            }
        }
        return returnValue;
    }
}
