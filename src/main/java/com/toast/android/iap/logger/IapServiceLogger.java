/*
 * Builds one text line per purchase step and passes it to DebugLog at debug, info or error level,
 * so nothing prints unless debug mode is on.
 */
package com.toast.android.iap.logger;

import com.milevo.mobill.api.model.Payment;
import com.milevo.mobill.util.DebugLog;

/**
 * Logs a purchase step through DebugLog: the payment, then the details (a Payload, an INEResult,
 * an Exception or a text).
 */
public final class IapServiceLogger {

    private IapServiceLogger() {
    }

    public static void logDebug(Payment payment, Object... details) {
        // Passed through "%s" so that a % inside the payment or details prints literally and is
        // not read as a format specifier.
        DebugLog.d("%s", describe(payment, details));
    }

    public static void logInfo(Payment payment, Object... details) {
        DebugLog.i(describe(payment, details));
    }

    public static void logError(Payment payment, Object... details) {
        DebugLog.e(describe(payment, details));
    }

    private static String describe(Payment payment, Object... details) {
        // For example, payment P with details "x" and 3 gives "[IAP] payment: P | x | 3". A null
        // payment or detail prints as "null".
        StringBuilder builder = new StringBuilder("[IAP] payment: ").append(payment);
        for (Object detail : details) {
            builder.append(" | ").append(detail);
        }
        return builder.toString();
    }
}
