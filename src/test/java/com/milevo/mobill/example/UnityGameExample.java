package com.milevo.mobill.example;

import com.milevo.mobill.TestHost;
import com.milevo.mobill.unity.IAPUnityPlugin;
import com.milevo.mobill.unity.InAppPurchasePlugin;
import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does a Unity game's part and no more, with Robolectric as the Android host: reads the calls
 * file named by -Dcalls, one call a line (setDebugMode true, registerUserId u1, registerAppId
 * 1000, registerMarketId TSTORE, registerServerPhase ALPHA, or an event JSON line for
 * onUnityEvent), waits for each event's reply, and the Unity stand-in prints every message it
 * receives. Run: mvn -B test -Dtest=UnityGameExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void playCalls() throws Exception {
        TestHost host = new TestHost();
        InAppPurchasePlugin plugin = InAppPurchasePlugin.getInstance();
        try {
            // With -Dcalls unset, Paths.get receives null and throws NullPointerException before
            // any call is made.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                System.out.println("Unity -> " + line);
                // A line is an event only when its very first character is {. Trimming is used
                // just for the blank check and the split, so a leading space makes it a call line.
                if (line.startsWith("{")) {
                    // Counted before the call, so a reply that arrives while onUnityEvent is still
                    // running also counts as the answer.
                    int replies = UnityPlayer.MESSAGES.size();
                    IAPUnityPlugin.getInstance().onUnityEvent(line);
                    // A reply that never comes fails the run after runUntil's 20 s limit.
                    TestHost.runUntil(() -> UnityPlayer.MESSAGES.size() > replies);
                    continue;
                }
                // Splits at the first run of whitespace into name and argument, e.g.
                // "registerAppId 1000" gives ["registerAppId", "1000"]. A known name with no
                // argument makes the case below throw ArrayIndexOutOfBoundsException.
                String[] call = line.trim().split("\\s+", 2);
                switch (call[0]) {
                    case "setDebugMode":
                        // Boolean.parseBoolean gives true only for "true" in any case, and false
                        // for anything else.
                        plugin.setDebugMode(Boolean.parseBoolean(call[1]));
                        break;
                    case "registerUserId":
                        plugin.registerUserId(call[1]);
                        break;
                    case "registerAppId":
                        // Anything but an integer throws NumberFormatException.
                        plugin.registerAppId(Long.parseLong(call[1]));
                        break;
                    case "registerMarketId":
                        plugin.registerMarketId(call[1]);
                        break;
                    case "registerServerPhase":
                        // Passed as text. UnityBridgeTest shows the name is matched
                        // case-sensitively and that an unmatched one gives REAL.
                        plugin.registerServerPhase(call[1]);
                        break;
                    default:
                        // An unknown name stops the run; lines after it are not played.
                        throw new IllegalArgumentException("unknown call: " + line);
                }
            }
        } finally {
            host.server.stop();
        }
    }
}
