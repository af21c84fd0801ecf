/*
 * Provides logging gated on debug mode. Every level checks the flag on each call, so a change made
 * through setDebugMode applies to the very next message. All levels write under the one tag
 * MobillIAP.
 */
package com.milevo.mobill.util;

import android.text.TextUtils;
import android.util.Log;

import com.milevo.mobill.api.core.InAppConfigurationManager;

/**
 * Logs through android.util.Log only while the debug mode registered in
 * InAppConfigurationManager is on.
 */
public final class DebugLog {

    private static final String TAG = "MobillIAP";

    private DebugLog() {
    }

    private static boolean isEnabled() {
        return InAppConfigurationManager.getInstance().isDebugMode();
    }

    public static void i(String message) {
        if (isEnabled()) {
            Log.i(TAG, message);
        }
    }

    /**
     * Formats like String.format. A format without specifiers, as in d(TAG, text), has the
     * arguments appended instead.
     */
    public static void d(String format, Object... args) {
        if (isEnabled()) {
            // Three cases. With no args the format is used as is, even if it holds %. d("%s", x)
            // goes through String.format. d("step", "a", 2) has no %, so it becomes "step a 2".
            String message = (args.length == 0) ? format
                    : format.contains("%") ? String.format(format, args) : format + " " + TextUtils.join(" ", args);
            Log.d(TAG, message);
        }
    }

    public static void e(String message) {
        if (isEnabled()) {
            Log.e(TAG, message);
        }
    }

    public static void e(Throwable throwable) {
        if (isEnabled()) {
            // getMessage may be null; String.valueOf turns that into "null" so Log.e gets a
            // message, and the stack trace goes as the third argument.
            Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
        }
    }
}
