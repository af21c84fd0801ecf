/*
 * Sends SDK results back to Unity. Four callback classes, one per SDK callback interface, each
 * turn a result and an optional exception into the same JSON envelope of eventId, event,
 * isSuccess, code, message and result. They pass it to sendMessage, which delivers it through
 * UnityReflection to the OnNativeMessage method of the IAPManager object. getActivity and
 * runOnUiThread give subclasses the Unity activity and the main thread.
 */
package com.milevo.mobill.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.milevo.mobill.util.DebugLog;
import com.milevo.mobill.util.ObjectUtils;
import com.toast.android.iap.InAppPurchase;
import com.toast.android.iap.exception.InAppPurchaseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UnityCommon implements IAPUnityPlugin.AbstractUnityController {

	private static final String TAG = "UnityCommon";
	
	/**
	 * Code reported to Unity when no exception occurred; failures report the exception's own error
	 * code instead.
	 */
	private static final int RESPONSE_SUCCESS_CODE = 0;
	
	private static final String UNITY_TARGET_OBJECT = "IAPManager";
	private static final String UNITY_EVENT_METHOD = "OnNativeMessage";

	static final String EVENT_ID_KEY = "eventId";
	static final String EVENT_KEY = "event";
    private static final String RESPONSE_IS_SUCCESS_KEY = "isSuccess";
    private static final String RESPONSE_CODE_KEY = "code";
    private static final String RESPONSE_MESSAGE_KEY = "message";
    private static final String RESPONSE_RESULT_KEY = "result"; 
    
	/**
	 * Reply for a single purchase. eventId and event are copied into the reply so Unity can pair
	 * it with the request that created this callback.
	 */
	final class UnityPurchaseCallback implements InAppPurchase.PurchaseCallback {
		
		private int eventId;
		private IAPEvent event;

		UnityPurchaseCallback(int eventId, IAPEvent event) {
			this.eventId = eventId;
			this.event = event;
		}

		@Override
		public void onCallback(JSONObject data, InAppPurchaseException exception) {
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.put(EVENT_ID_KEY, eventId);
				jsonData.put(EVENT_KEY, event);
				// Success means only that the exception is null. A failed call yields isSuccess
				// false, the code from getErrorCode and the exception's message, while success
				// yields true, 0 and an empty string.
				jsonData.put(RESPONSE_IS_SUCCESS_KEY, (exception == null));
				jsonData.put(RESPONSE_CODE_KEY, (exception != null) ? exception.getErrorCode() : RESPONSE_SUCCESS_CODE);
				jsonData.put(RESPONSE_MESSAGE_KEY, (exception == null) ? "" : exception.getMessage());
				// org.json removes the key when put gets null, so when ObjectUtils.isEmpty reports
				// the data empty the reply has no result field at all.
				jsonData.put(RESPONSE_RESULT_KEY, (ObjectUtils.isEmpty(data)) ? null : data);
			} catch (JSONException e) {
				// If a put fails, the error is only logged, and the fields added so far are still
				// sent below.
				DebugLog.e(e);
			}
			
			sendMessage(UNITY_EVENT_METHOD, jsonData.toString());
		}
	}
	
	/**
	 * Same envelope as UnityPurchaseCallback, but result carries a JSON array.
	 */
	final class UnityPurchaseListCallback implements InAppPurchase.PurchaseListCallback {

		private int eventId;
		private IAPEvent event;

		UnityPurchaseListCallback(int eventId, IAPEvent event) {
			this.eventId = eventId;
			this.event = event;
		}
		
		@Override
		public void onCallback(JSONArray data, InAppPurchaseException exception) {
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.put(EVENT_ID_KEY, eventId);
				jsonData.put(EVENT_KEY, event);
				jsonData.put(RESPONSE_IS_SUCCESS_KEY, (exception == null));
				jsonData.put(RESPONSE_CODE_KEY, (exception != null) ? exception.getErrorCode() : RESPONSE_SUCCESS_CODE);
				jsonData.put(RESPONSE_MESSAGE_KEY, (exception == null) ? "" : exception.getMessage());
				jsonData.put(RESPONSE_RESULT_KEY, (ObjectUtils.isEmpty(data)) ? null : data);
			} catch (JSONException e) {
				DebugLog.e(e);
			}

			sendMessage(UNITY_EVENT_METHOD, jsonData.toString());			
		}	
	}
	
	/**
	 * Same envelope again, filled with the array this item-list callback receives.
	 */
	final class UnityItemsListCallback implements InAppPurchase.ItemListCallback {
		
		private int eventId;
		private IAPEvent event;
		
		UnityItemsListCallback(int eventId, IAPEvent event) {
			this.eventId = eventId;
			this.event = event;
		}
		
		@Override
		public void onCallback(JSONArray data, InAppPurchaseException exception) {
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.put(EVENT_ID_KEY, eventId);
				jsonData.put(EVENT_KEY, event);
				jsonData.put(RESPONSE_IS_SUCCESS_KEY, (exception == null));
				jsonData.put(RESPONSE_CODE_KEY, (exception != null) ? exception.getErrorCode() : RESPONSE_SUCCESS_CODE);
				jsonData.put(RESPONSE_MESSAGE_KEY, (exception == null) ? "" : exception.getMessage());
				jsonData.put(RESPONSE_RESULT_KEY, (ObjectUtils.isEmpty(data)) ? null : data);
			} catch (JSONException e) {
				DebugLog.e(e);
			}
			
			sendMessage(UNITY_EVENT_METHOD, jsonData.toString());	
			
		}
	}
	
	/**
	 * Same envelope with a JSON object result, used for the reply to incomplete-purchase
	 * processing.
	 */
	final class UnityIncompletePurchasesCallback implements InAppPurchase.IncompletePurchasesCallback {
		
		private int eventId;
		private IAPEvent event;
		
		UnityIncompletePurchasesCallback(int eventId, IAPEvent event) {
			this.eventId = eventId;
			this.event = event;
		}
		
		@Override
		public void onCallback(JSONObject data, InAppPurchaseException exception) {
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.put(EVENT_ID_KEY, eventId);
				jsonData.put(EVENT_KEY, event);
				jsonData.put(RESPONSE_IS_SUCCESS_KEY, (exception == null));
				jsonData.put(RESPONSE_CODE_KEY, (exception != null) ? exception.getErrorCode() : RESPONSE_SUCCESS_CODE);
				jsonData.put(RESPONSE_MESSAGE_KEY, (exception == null) ? "" : exception.getMessage());
				jsonData.put(RESPONSE_RESULT_KEY, (ObjectUtils.isEmpty(data)) ? null : data);
			} catch (JSONException e) {
				DebugLog.e(e);
			}
			
			sendMessage(UNITY_EVENT_METHOD, jsonData.toString());	
			
		}
		
	}
	
	@Override
	public void sendMessage(final String name, final String data) {
		// name is the Unity method to call, and the target object is always IAPManager. Delivery
		// failures are swallowed inside UnityReflection.
		UnityReflection.sendMessage(UNITY_TARGET_OBJECT, name, data);
		DebugLog.d(TAG + " = sendMessage To Unity = %s %s", name, data);
	}

	final Activity getActivity() {
		// Returns null when the Unity player class or its current activity cannot be reached.
		return UnityReflection.getUnityActivity();
	}

	final void runOnUiThread(Runnable task) {
		Looper mainLooper = Looper.getMainLooper();
		// On the main thread the task runs at once, synchronously. From any other thread it is
		// posted to the main looper and runs later, after this method returns.
		if (mainLooper.getThread() == Thread.currentThread()) {
			task.run();
		} else {
			Handler handler = new Handler(mainLooper);
			handler.post(task);
		}
	}
}
