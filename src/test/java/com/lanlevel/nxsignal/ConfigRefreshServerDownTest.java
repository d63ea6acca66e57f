/*
 * Shows that a configuration request that fails does not block later refreshes. The SDK starts
 * against a port where nothing listens. A resume makes it request /api/config, and that request
 * fails. A server then starts on that port. After a wait past the cooldown, another resume must
 * produce exactly one request to it.
 */
package com.lanlevel.nxsignal;

import static com.lanlevel.nxsignal.SdkTestSupport.*;

import android.app.Activity;

import com.lanlevel.nxsignal.config.NxConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.NxSignalServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigRefreshServerDownTest {

    /** A failed configuration request ends the update: a resume after the cooldown asks again. */
    @Test
    public void aFailedRequestDoesNotStopLaterRefreshes() throws Exception {
        // A port that was free a moment ago and that nothing listens on, so the first refresh
        // fails to connect.
        int port = freePort();
        NxSignalOptions options = new NxSignalOptions();
        options.setEnvironment("local");
        options.setConfig(config(port));
        options.setOutputLoggingToConsole(true);
        ActivityController<Activity> app = startApp(options);
        await("configuration", () -> NxConfigurationManager.getInstance().isReady());
        app.pause().resume();
        // The HttpService log naming the port's /api/config shows that the failed request was
        // attempted.
        await("failed request", () -> logs("NxHttpService").contains(port + "/api/config"));

        NxSignalServer server = startServer(port, "1");
        // Waits past the refresh cooldown before resuming; a resume sooner would not ask again.
        Thread.sleep(15500);
        app.pause().resume();
        // One request reaching the new server proves the failure did not leave the update stuck.
        await("second request", () -> server.getConfigRequests().size() == 1);
        server.stop();
    }
}
