/*
 * Entry point for messages from Unity: onUnityEvent parses the JSON text, reads its event id and
 * event name, and forwards both, together with the whole JSON, to the InAppPurchasePlugin
 * singleton.
 */
package com.milevo.mobill.unity;

import com.milevo.mobill.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPUnityPlugin {

	private static final String TAG = "IAPUnityPlugin";

	public interface AbstractUnityController {
		void sendMessage(final String name, final String data);
	}
	
	public static IAPUnityPlugin getInstance() {
        return IAPUnityPluginHolder.instance;
    }
	
	public void onUnityEvent(String data) throws JSONException {
		JSONObject requestJson = new JSONObject(data);
		// optInt yields 0 when eventId is missing. A missing or unknown event name makes
		// IAPEvent.valueOf throw IllegalArgumentException before anything is forwarded.
		final int eventId = requestJson.optInt(UnityCommon.EVENT_ID_KEY);
		final IAPEvent eventName = IAPEvent.valueOf(requestJson.optString(UnityCommon.EVENT_KEY));

		InAppPurchasePlugin.getInstance().receiveUnityMessage(eventId, eventName, requestJson);
		DebugLog.d(TAG + ", onUnityEvent = %s", data);
	}

	// initialization-on-demand holder idiom
	private static final class IAPUnityPluginHolder {
		public static final IAPUnityPlugin instance = new IAPUnityPlugin();
	}
}
