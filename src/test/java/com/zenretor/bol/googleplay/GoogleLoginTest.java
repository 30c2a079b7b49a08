/*
 * Drives Google sign-in through MainActivity under Robolectric and reads back what reached Unity
 * through the log. login starts the sign-in screen, feeds it an answer and checks that exactly one
 * Unity message of type login arrived. The tests cover a successful sign-in, a canceled one, and
 * SignOut, which reaches its callback only after a sign-in.
 */
package com.zenretor.bol.googleplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Google login and sign-out, as Unity drives them through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {

    /**
     * Expects the log to hold exactly one Unity message, so within a test it works only for the
     * first login.
     */
    private static JSONObject login(Host host, int resultCode, Intent answer) throws Exception {
        host.activity.GoogleLogin();
        ShadowActivity screen = shadowOf(host.activity);
        ShadowActivity.IntentForResult started = screen.getNextStartedActivityForResult();
        assertEquals(10001, started.requestCode);
        // Delivers the answer to the activity's onActivityResult as if the sign-in screen had
        // returned.
        screen.receiveResult(started.intent, resultCode, answer);
        assertEquals(1, Host.unityMessages().size());
        JSONObject message = new JSONObject(Host.unityMessages().get(0));
        assertEquals("login", message.getString("type"));
        return message;
    }

    @Test
    public void aLoginSendsTheAccountsIdAndToken() throws Exception {
        JSONObject message = login(Host.launch(false), Activity.RESULT_OK,
                new Intent().putExtra("id", "1001").putExtra("idToken", "token-1001"));

        assertEquals(0, message.getInt("code"));
        // msg is itself a JSON string, nested inside the message, that carries the account's
        // fields.
        JSONObject account = new JSONObject(message.getString("msg"));
        assertEquals("1001", account.getString("user_id"));
        assertEquals("token-1001", account.getString("access_token"));
    }

    @Test
    public void aCanceledLoginSendsCode1() throws Exception {
        // A canceled sign-in with no data is reported to Unity with code 1.
        assertEquals(1, login(Host.launch(false), Activity.RESULT_CANCELED, null).getInt("code"));
    }

    @Test
    public void signOutRunsItsCallbackOnlyWhenConnected() throws Exception {
        Host host = Host.launch(false);
        host.activity.SignOut();
        // Before any sign-in, SignOut logs only its first line and never reaches signOut2.
        assertEquals(1, Host.countLogs("SignOut 断开中"));
        assertEquals(0, Host.countLogs("signOut2"));

        // An answer with an id but no idToken is enough for SignOut to reach signOut2 afterwards.
        login(host, Activity.RESULT_OK, new Intent().putExtra("id", "1001"));
        host.activity.SignOut();
        assertEquals(1, Host.countLogs("signOut2"));
    }
}
