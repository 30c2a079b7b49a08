/*
 * Checks Init under Robolectric: with the billing stub bound, the timed query finds nothing owned
 * and cancels its timer; without it, setup reports a problem and no query starts. Also follows the
 * activity through stop, start and destroy.
 */
package com.zenretor.bol.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Init sets up logging and billing and starts the timed query; the activity's life. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Test
    public void initSetsUpBillingAndCancelsTheTimerWhenNothingIsOwned() throws InterruptedException {
        Host.launch(true);

        assertTrue(Host.runUntilLogged("cancel timer and task", 1));
        assertEquals(1, Host.countLogs("listPurchases Count:0"));
        // The single bound connection is the billing service.
        assertEquals(1, app.getBoundServiceConnections().size());
    }

    @Test
    public void aBillingServiceThatCannotBeBoundIsASetupProblem() throws InterruptedException {
        Host.launch(false);

        assertTrue(Host.runUntilLogged("Problem setting up in-app billing", 1));
        // When setup fails, no inventory query is started.
        assertEquals(0, Host.countLogs("queryInventoryAsync"));
    }

    @Test
    public void startConnectsStopDisconnectsDestroyDisposes() throws InterruptedException {
        Host host = Host.launch(true);
        assertTrue(Host.runUntilLogged("cancel timer and task", 1));

        // SignOut reaches signOut2 only after this restart cycle, not after the stop below, so
        // exactly one is logged.
        host.controller.pause().stop().restart().start();
        host.activity.SignOut();
        host.controller.stop();
        host.activity.SignOut();
        assertEquals(1, Host.countLogs("signOut2"));

        host.controller.destroy();
        // Destroy leaves GooglePay without a helper and unbinds the service exactly once.
        assertNull(GooglePay.getInstance().getIabHelper());
        assertEquals(1, app.getUnboundServiceConnections().size());
    }
}
