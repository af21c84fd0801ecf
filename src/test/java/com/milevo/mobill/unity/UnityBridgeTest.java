/*
 * Checks the Unity-facing layer. InAppPurchasePlugin's register calls must land in the
 * configuration singleton, one event must get exactly one reply envelope through UnityPlayer, and
 * malformed events must throw without replying. The plugin and the configuration are shared
 * singletons, so values set by one test stay for the next. Only the tests that build a TestHost
 * need tearDown to stop its server.
 */
package com.milevo.mobill.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.milevo.mobill.TestHost;
import com.milevo.mobill.api.core.InAppConfigurationManager;
import com.milevo.mobill.api.core.InAppServer;
import com.milevo.mobill.api.tstore.helper.ApplicationInfo;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    /**
     * getInstance returns the shared plugin, so registrations made here outlive the test.
     */
    private final InAppPurchasePlugin plugin = InAppPurchasePlugin.getInstance();
    private TestHost host;

    @After
    public void tearDown() {
        // Stays null in the registration test, which builds no host.
        if (host != null) {
            host.server.stop();
        }
    }

    @Test
    public void registrationsReachTheConfiguration() {
        // An app whose manifest has no meta-data reads null, not a crash.
        assertNull(ApplicationInfo.getConfigurationsValue(RuntimeEnvironment.getApplication(), "iap:server_url"));

        plugin.setDebugMode(true);
        plugin.registerUserId("u1");
        plugin.registerAppId(1000);
        plugin.registerMarketId("TSTORE");
        // Phase names match InAppServer constants, so "BETA" gives BETA.
        plugin.registerServerPhase("BETA");

        InAppConfigurationManager configuration = InAppConfigurationManager.getInstance();
        assertTrue(configuration.isDebugMode());
        assertEquals("u1", configuration.getUserSession().getUserId());
        assertEquals(1000, configuration.getAppId());
        assertEquals("TSTORE", configuration.getMarket().getMarketId());
        assertEquals(InAppServer.BETA, configuration.getServerPhase());

        // A lower-case name is not matched and gives REAL rather than throwing.
        plugin.registerServerPhase("beta");
        assertEquals(InAppServer.REAL, configuration.getServerPhase());
    }

    @Test
    public void unityEventGetsExactlyOneReply() throws Exception {
        // Built before the registrations so that the server URL, the Activity and the cleared
        // message list are in place.
        host = new TestHost();
        plugin.registerUserId("u1");
        plugin.registerAppId(1000);
        plugin.registerMarketId("TSTORE");

        // The event has eventId 7 and kind QUERY_ITEMS, and no data field.
        IAPUnityPlugin.getInstance().onUnityEvent("{\"eventId\":7,\"event\":\"QUERY_ITEMS\"}");
        TestHost.runUntil(() -> !UnityPlayer.MESSAGES.isEmpty());
        TestHost.runUntil(() -> true);

        // Exactly one reply, sent to object IAPManager, method OnNativeMessage. It echoes eventId
        // and event, and adds isSuccess, code 0 and the result.
        assertEquals(1, UnityPlayer.MESSAGES.size());
        String[] message = UnityPlayer.MESSAGES.get(0);
        assertEquals("IAPManager", message[0]);
        assertEquals("OnNativeMessage", message[1]);
        JSONObject envelope = new JSONObject(message[2]);
        assertEquals(7, envelope.getInt("eventId"));
        assertEquals("QUERY_ITEMS", envelope.getString("event"));
        assertTrue(envelope.getBoolean("isSuccess"));
        assertEquals(0, envelope.getInt("code"));
        assertEquals(2, envelope.getJSONArray("result").length());
    }

    @Test
    public void malformedEventsSendNothing() throws Exception {
        host = new TestHost();
        try {
            // Truncated JSON makes onUnityEvent throw JSONException to its caller.
            IAPUnityPlugin.getInstance().onUnityEvent("{\"eventId\":8,");
            fail("bad JSON was accepted");
        } catch (JSONException expected) {
        }
        try {
            // An event name that is not an IAPEvent constant makes it throw
            // IllegalArgumentException.
            IAPUnityPlugin.getInstance().onUnityEvent("{\"eventId\":9,\"event\":\"REFUND\"}");
            fail("an unknown event was accepted");
        } catch (IllegalArgumentException expected) {
        }
        // Neither failure sent a reply.
        assertTrue(UnityPlayer.MESSAGES.isEmpty());
    }
}
