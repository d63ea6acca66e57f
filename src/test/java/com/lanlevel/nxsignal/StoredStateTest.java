/*
 * Seeds each storage file the SDK reads at start, then starts the SDK against a local test server.
 * It checks that the first launch_f event carries the stored configuration version, device id and
 * session id. It also checks that the stored unsent event was delivered.
 */
package com.lanlevel.nxsignal;

import static com.lanlevel.nxsignal.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.NxSignalServer;

@RunWith(RobolectricTestRunner.class)
public class StoredStateTest {

    /** A later start uses what the earlier one stored: config, device id, session, unsent events. */
    @Test
    public void aLaterStartUsesTheStoredState() throws Exception {
        NxSignalServer server = startServer();
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).create();
        Activity activity = app.get();
        write(activity, "NxConfigurationManagerStorageFile", config(server.getPort(), "7"));
        write(activity, "NxSDKGeneratedValuesStorageFile", "{\"nexon_device_id\": \"stored-device-id\"}");
        write(activity, "NxSessionIdStorageFile", "1234");
        // Ten idle seconds is well inside the five-minute window, so session 1234 must be kept.
        write(activity, "NxLastEventSentTimestampStorageFile", "" + (System.currentTimeMillis() / 1000 - 10));
        // The event is signed with the server's own sign for the stored device id, so it passes
        // the server's signature check and is counted.
        JSONObject unsent = new JSONObject().put("event_type", "econ_f").put("nexon_device_id", "stored-device-id")
                .put("signature", NxSignalServer.sign(API_KEY, "stored-device-id"));
        write(activity, "NxEventHandlerStorageFile", "[" + unsent + "]");

        NxSignal.start(activity, API_KEY, options(server, true));
        app.start().resume();

        await("launch_f", () -> events(server, "launch_f").size() == 1);
        JSONObject launch = events(server, "launch_f").get(0);
        assertEquals("7", launch.getString("sdk_version_config"));
        assertEquals("stored-device-id", launch.getString("nexon_device_id"));
        assertEquals(1234, launch.getLong("session_id"));
        // There is no await of its own here: the econ_f event must already be in by the time
        // launch_f has arrived.
        assertEquals("the unsent event went with the next send", 1, events(server, "econ_f").size());
        server.stop();
    }
}
