/*
 * Bridges Unity requests to the InAppPurchases SDK. The registration methods pass settings
 * straight through to the SDK. receiveUnityMessage routes each event to a private method that runs
 * the matching SDK call on the UI thread with the current Unity activity. Each of these calls gets
 * a UnityCommon callback holding the original event id, so the reply sent back to Unity can be
 * matched to its request.
 */
package com.milevo.mobill.unity;

import com.milevo.mobill.api.core.InAppServer;
import com.toast.android.iap.InAppPurchases;

import org.json.JSONObject;

public class InAppPurchasePlugin extends UnityCommon implements UnityMessageReceiver {
	
	private static final String REQUEST_ITEM_ID = "itemId";
	
	public static InAppPurchasePlugin getInstance() {
		return InAppPurchasePluginHolder.instance;
	}
	
	public void setDebugMode(boolean isDebug) {
	    InAppPurchases.InAppPurchase.setDebugMode(isDebug);
	}
	
	/**
	 * Each register method returns true regardless of what the SDK call does.
	 */
	public boolean registerUserId(String userId) {
	    InAppPurchases.InAppPurchase.registerUserId(userId);
	    return true;
	}
	
	public boolean registerAppId(long appId) {
	    InAppPurchases.InAppPurchase.registerAppId(appId);
	    return true;
	}
	
	public boolean registerMarketId(String marketId) {
	    InAppPurchases.InAppPurchase.registerMarketId(marketId);
	    return true;
	}
	
	/**
	 * Matching is exact and case-sensitive: "BETA" selects BETA, but "beta" or any other unknown
	 * name falls through to the REAL default.
	 */
	public boolean registerServerPhase(String phaseName) {
	    InAppServer phase = InAppServer.REAL;
	    if (phaseName.equals("REAL")) {
	    	phase = InAppServer.REAL;
	    } else if (phaseName.equals("ALPHA")) {
	    	phase = InAppServer.ALPHA;
	    } else if (phaseName.equals("BETA")) {
	    	phase = InAppServer.BETA; 
	    }
	    
	    InAppPurchases.InAppPurchase.registerServerPhase(phase);
	    return true;
	}
	
	/**
	 * The SDK call is deferred to the main thread, and its callback reports back with the same
	 * eventId and the REQUEST_PURCHASE event.
	 */
	private void requestPurchase(final int eventId, final long itemId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InAppPurchases.InAppPurchase.requestPurchase(getActivity(), 
						itemId, 
						new UnityPurchaseCallback(eventId, IAPEvent.REQUEST_PURCHASE));
			}
		});
	}
	
	private void queryPurchases(final int eventId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InAppPurchases.InAppPurchase.queryPurchases(getActivity(), 
						new UnityPurchaseListCallback(eventId, IAPEvent.QUERY_PURCHASES));
			}
		});
	}
	
	private void queryItems(final int eventId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InAppPurchases.InAppPurchase.queryItems(getActivity(), 
						new UnityItemsListCallback(eventId, IAPEvent.QUERY_ITEMS));
			}
		});
	}
	
	private void processesIncompletePurchases(final int eventId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InAppPurchases.InAppPurchase.processesIncompletePurchases(getActivity(), 
						new UnityIncompletePurchasesCallback(eventId, IAPEvent.PROCESSES_INCOMPLETE_PURCHASES));
			}
		});
	}
	
	/**
	 * Dispatches by event, and events other than these four are ignored without a reply. A missing
	 * itemId reaches requestPurchase as 0 because of optLong.
	 */
	@Override
	public void receiveUnityMessage(int eventId, IAPEvent eventName, JSONObject data) {
	    if (eventName.equals(IAPEvent.REQUEST_PURCHASE)) {
	    	requestPurchase(eventId, data.optLong(REQUEST_ITEM_ID));
	    } else if (eventName.equals(IAPEvent.QUERY_PURCHASES)) {
	    	queryPurchases(eventId);
	    } else if (eventName.equals(IAPEvent.QUERY_ITEMS)) {
	    	queryItems(eventId);
	    } else if (eventName.equals(IAPEvent.PROCESSES_INCOMPLETE_PURCHASES)) {
	    	processesIncompletePurchases(eventId);
	    }
	}
	
	// initialization-on-demand holder idiom
	private static final class InAppPurchasePluginHolder {
		public static final InAppPurchasePlugin instance = new InAppPurchasePlugin();
	}
}
