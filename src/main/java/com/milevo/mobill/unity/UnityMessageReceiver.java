/*
 * Callback for a parsed Unity event: its id, its kind and its JSON data.
 */
package com.milevo.mobill.unity;

import org.json.JSONObject;

public interface UnityMessageReceiver {
	void receiveUnityMessage(int eventId, IAPEvent eventName, JSONObject data);
}
