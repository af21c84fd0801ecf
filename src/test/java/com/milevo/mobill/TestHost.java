/*
 * Each test builds one TestHost before touching the library and stops its server afterward. The
 * constructor starts the server first, because its URL must go into the meta-data. It sets the
 * configuration context and the Unity Activity before any request is made. Static state shared
 * across tests (the Unity message list and the store's payment flag) is reset here, so every test
 * starts from the same point.
 */
package com.milevo.mobill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.milevo.mobill.api.core.InAppConfigurationManager;
import com.skplanet.dodo.IapPlugin;
import com.unity3d.player.UnityPlayer;

import iapserver.IapServer;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's host under Robolectric, as a Unity game sets it up: the IAP server stand-in, the
 * app's meta-data pointing at it, and the game's Activity in UnityPlayer.currentActivity. The
 * T store stand-in starts unpaid; the purchase log is on this test's application.
 */
public final class TestHost {

    public final IapServer server;
    public final Activity activity;

    public TestHost() throws IOException {
        // A new server per host, started first so its URL can go into the meta-data.
        server = IapServer.start();
        Bundle metaData = new Bundle();
        metaData.putString("iap:server_url", server.getUrl());
        metaData.putString("iap:plugin_mode", "development");
        Application application = RuntimeEnvironment.getApplication();
        // Writes the meta-data straight into Robolectric's package info, so
        // getAndroidManifestMetaData reads it as if the manifest carried it.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData = metaData;
        // setup() drives the Activity through create, start and resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        InAppConfigurationManager.getInstance().setContext(application);
        UnityPlayer.currentActivity = activity;
        // MESSAGES is static, so replies from an earlier test are cleared and the tests count from
        // zero.
        UnityPlayer.MESSAGES.clear();
        // A previous test may have left the static flag on.
        IapPlugin.setPaymentApproved(false);
    }

    /**
     * Runs the main looper, where the library answers, until done holds; fails after 20 s.
     */
    public static void runUntil(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        // done is checked before any idling, so a condition that is already true returns without
        // running the looper.
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no answer within 20 s");
            }
            // idle runs every task already posted to the main looper. The sleep gives work on
            // other threads time to post more before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
