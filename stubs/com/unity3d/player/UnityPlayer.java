/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, the host engine that loads this library.
 * It holds the game's Activity and receives UnitySendMessage calls: each is printed and kept in
 * MESSAGES as {gameObject, method, message} for the example and tests to read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    public static Activity currentActivity;

    public static final List<String[]> MESSAGES = new CopyOnWriteArrayList<String[]>();

    /**
     * Unlike Unity, which passes the message to the engine, this stub only prints it and records
     * it in MESSAGES.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity <- " + gameObject + "." + method + ": " + message);
        MESSAGES.add(new String[]{gameObject, method, message});
    }
}
