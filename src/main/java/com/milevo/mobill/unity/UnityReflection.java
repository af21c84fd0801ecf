/*
 * Reaches the Unity player only through reflection: the UnityPlayer class is loaded once and
 * cached in a static field, then used to call UnitySendMessage or to read its currentActivity
 * field.
 */
package com.milevo.mobill.unity;

import android.app.Activity;

import com.milevo.mobill.util.DebugLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class UnityReflection {
	
	private static final String TAG = "UnityReflection";
	
	private static final String UNITY_SEND_MESSAGE_METHOD_NAME = "UnitySendMessage";
	private static final String UNITY_PLAYER_CLASS_NAME = "com.unity3d.player.UnityPlayer";
	private static Class<?> sUnityPlayer;
	
	static void sendMessage(String tObject, String tMethod, String tMessage) {
		try {
			Class<?> clazz = getUnityPlayer();
			Method method = clazz.getMethod(UNITY_SEND_MESSAGE_METHOD_NAME,
					String.class, String.class, String.class);
			// Any failure, including a missing Unity class or method, is logged and swallowed, so
			// the message is simply not delivered.
			method.invoke(clazz, tObject, tMethod, tMessage);
		} catch (Exception e) {
			DebugLog.d(TAG, e.toString());
		} 
	}
	
	static Activity getUnityActivity() {
		Activity activity = null;
		try {
			Class<?> clazz = getUnityPlayer();
			if (clazz == null) {
                DebugLog.d(TAG, UNITY_PLAYER_CLASS_NAME + " is null");
                return activity;
            }

			Field field = clazz.getField("currentActivity");
			// currentActivity is read as a static field, hence the null receiver. A missing field
			// or a wrong type ends in the catch, and null is returned.
			activity = (Activity) field.get(null);
			if (activity == null) {
				DebugLog.d(TAG, "Current unity activity is null");
				return activity;
			}
		} catch (Exception e) {
			DebugLog.d(TAG, e.toString());
		} 
		
		return activity;
	}
	
	private static Class<?> getUnityPlayer() throws ClassNotFoundException {
		if (sUnityPlayer == null) {
            sUnityPlayer = Class.forName(UNITY_PLAYER_CLASS_NAME);
        }
		return sUnityPlayer;
	}
}
