/*
 * Sends the Play install referrer broadcast both before and after NxSignal.start, and checks that
 * the event handler logs each referrer. The one that arrived before start must be replayed once
 * the SDK is running. The one after start must be logged straight away.
 */
package com.lanlevel.nxsignal;

import static com.lanlevel.nxsignal.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lanlevel.nxsignal.config.NxConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.NxSignalServer;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    /**
     * Idling the main looper runs the registered receivers before the method returns.
     */
    private static void broadcastInstall(Activity activity, String referrer) {
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The install broadcast reaches the started adapter, also when it came before start. */
    @Test
    public void theInstallBroadcastReachesTheAdapter() throws Exception {
        NxSignalServer server = startServer();
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).create();
        // Sent after create but before start, so the SDK has not handled it yet.
        broadcastInstall(app.get(), "utm_source=before_start");
        NxSignal.start(app.get(), API_KEY, options(server, true));
        app.start().resume();
        await("configuration", () -> NxConfigurationManager.getInstance().isReady());
        await("replayed broadcast", () -> logs("NxEventHandler").contains("Install referrer: utm_source=before_start"));

        broadcastInstall(app.get(), "utm_source=after_start");
        // Checked without waiting, since the looper idle in broadcastInstall has already delivered
        // it.
        assertEquals(true, logs("NxEventHandler").contains("Install referrer: utm_source=after_start"));
        server.stop();
    }
}
