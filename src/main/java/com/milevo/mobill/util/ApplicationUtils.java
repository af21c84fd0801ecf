/*
 * Static helper that reads the app's own manifest meta-data through the PackageManager.
 */
package com.milevo.mobill.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class ApplicationUtils {

    private ApplicationUtils() {
    }

    /**
     * The application's manifest meta-data; an empty Bundle when the manifest has none.
     */
    public static Bundle getAndroidManifestMetaData(Context context) {
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found is only logged, and only in debug mode, and then
            // falls through to the empty Bundle.
            DebugLog.e(e);
        }
        // Callers never get null here, so they can read keys without a check; an absent key gives
        // the Bundle's default.
        return (metaData != null) ? metaData : new Bundle();
    }
}
