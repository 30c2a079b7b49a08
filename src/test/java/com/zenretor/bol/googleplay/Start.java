package com.zenretor.bol.googleplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's and the device's part once and prints the log (the plug-in's lines
 * and what Unity got). Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws InterruptedException {
        // Prints every log line, the plug-in's and Unity's, to stdout.
        ShadowLog.stream = System.out;
        Host host = Host.launch(true);
        // The result is not checked; the run goes on even if the query has not ended.
        Host.runUntilLogged("cancel timer and task", 1);
        ShadowActivity screen = shadowOf(host.activity);

        host.activity.GoogleLogin();
        // Answers the sign-in screen that GoogleLogin started, as a signed-in account.
        screen.receiveResult(screen.getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("id", "109876543210")
                .putExtra("idToken", "example-id-token")
                .putExtra("email", "player@example.com"));
        host.activity.SignOut();

        host.activity.Pay("gold_100", "order-0001");
        screen.callOnActivityResult(GooglePay.RC_REQUEST, Activity.RESULT_CANCELED, null);
        Host.runUntilLogged("cancel timer and task", 2);

        // Destroy disposes the helper and unbinds billing, so nothing outlives the run.
        host.controller.pause().stop().destroy();
    }
}
