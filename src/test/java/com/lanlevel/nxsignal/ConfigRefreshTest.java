/*
 * Checks that a resume fetches a newer configuration from the server and writes it to the
 * configuration storage file. The query string of that request must carry the SDK version, the OS
 * type and the current config version.
 */
package com.lanlevel.nxsignal;

import static com.lanlevel.nxsignal.SdkTestSupport.*;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanlevel.nxsignal.config.NxConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.NxSignalServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigRefreshTest {

    /** A resume fetches the configuration into the file that the next start loads. */
    @Test
    public void aResumeStoresTheServersConfiguration() throws Exception {
        // The server offers config_version "2" while the options carry the shipped version "1", so
        // the fetched copy differs from the one in use.
        NxSignalServer server = startServer(freePort(), "2");
        ActivityController<Activity> app = startApp(options(server, false));
        await("configuration", () -> NxConfigurationManager.getInstance().isReady());
        // The pause and resume after configuration is ready trigger the refresh request.
        app.pause().resume();

        await("stored configuration", () -> read(app.get(), "NxConfigurationManagerStorageFile").contains("\"config_version\": \"2\""));
        String query = server.getConfigRequests().get(0);
        // current_version=1 is the version of the config string passed in the options, not the
        // server's "2".
        assertTrue(query, query.contains("sdk_version=2.0.2") && query.contains("os_type=android") && query.contains("current_version=1"));
        server.stop();
    }
}
