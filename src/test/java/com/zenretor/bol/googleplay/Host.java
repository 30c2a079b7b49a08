/*
 * Sets up a test run of MainActivity: it can register the billing stub for the intent that
 * IabHelper binds, launches the activity, and calls Init as Unity would. It also reads results
 * back from ShadowLog, both the plug-in's own log lines and the Unity messages, so tests can check
 * state by log text.
 */
package com.zenretor.bol.googleplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The host's part under Robolectric: the device's billing service, Unity's launch and Init. */
final class Host {

    /**
     * Each Unity message appears under the log tag Unity after this prefix; the object and method
     * names match the Init call below.
     */
    private static final String UNITY_PREFIX = "UnitySendMessage GameManager.OnPluginMessage: ";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private Host(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    static Host launch(boolean withBilling) {
        if (withBilling) {
            Application app = RuntimeEnvironment.getApplication();
            // Registers the stub service for exactly the intent that IabHelper binds, so
            // bindService succeeds; without it, binding fails and setup reports a problem.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingService(app));
        }
        // setup() takes the activity through create, start and resume before Init runs.
        Host host = new Host(Robolectric.buildActivity(MainActivity.class).setup());
        host.activity.Init("GameManager", "OnPluginMessage", true);
        return host;
    }

    /** Runs the main looper until the log holds the text count times, for 5 s at most. */
    static boolean runUntilLogged(String text, int count) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s: the sleep gives runAsync threads time to post,
        // and idle runs whatever they posted to the main looper.
        for (int i = 0; i < 500 && countLogs(text) < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return countLogs(text) >= count;
    }

    static int countLogs(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Counts log items that contain the text anywhere, so one item counts once even if the
            // text appears twice in it.
            n += item.msg.contains(text) ? 1 : 0;
        }
        return n;
    }

    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(UNITY_PREFIX)) {
                messages.add(item.msg.substring(UNITY_PREFIX.length()));
            }
        }
        return messages;
    }
}
