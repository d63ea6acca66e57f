/*
 * Starts the SDK with launch auto-tracking on, then checks the generated values after signing.
 * These are the server-style signature of API key and nexon id, the nexon id used as a custom
 * platform id, app version and environment. Launch events must be APP_OPEN at start and RESUME on
 * each resume. A manual launch report must be ignored.
 */
package com.lanlevel.nxsignal;

import static com.lanlevel.nxsignal.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.NxSignalServer;

@RunWith(RobolectricTestRunner.class)
public class NxSignalStartTest {

    /** The config string of the options, device ids, signature, then launch_f on each resume. */
    @Test
    public void startSignsTheDeviceAndTracksLaunches() throws Exception {
        NxSignalServer server = startServer();
        // true turns auto-tracking on, which is why the manual report below is not sent.
        ActivityController<Activity> app = startApp(options(server, true));

        await("configuration", () -> NxConfigurationManager.getInstance().isReady());
        await("signature", () -> NxSDKGeneratedValues.getInstance().isReady());
        Map<String, Object> values = NxSDKGeneratedValues.getInstance().getGeneratedValues();
        String nexonDeviceId = (String) values.get("nexon_device_id");
        assertEquals(NxSignalServer.sign(API_KEY, nexonDeviceId), values.get("signature"));
        // Play services answer "not available" here: the nexon id stands in as a custom id.
        assertEquals(nexonDeviceId, values.get("platform_device_id"));
        assertEquals("custom", values.get("platform_device_id_type"));
        // "2.0.2" is also the sdk_version that ConfigRefreshTest expects in the config query.
        assertEquals("2.0.2", values.get("app_version"));
        assertEquals("local", values.get("env"));

        await("APP_OPEN", () -> events(server, "launch_f").size() == 1);
        // Manual launch events are ignored while launches are tracked automatically.
        NxSignal.reportLaunchEvent(NxLaunchType.APP_OPEN);
        // The resume, not the manual report, produces the second launch_f, typed RESUME.
        app.pause().resume();
        await("RESUME", () -> events(server, "launch_f").size() == 2);
        List<JSONObject> launches = events(server, "launch_f");
        assertEquals("APP_OPEN", launches.get(0).getString("launch_type"));
        assertEquals("RESUME", launches.get(1).getString("launch_type"));
        assertEquals(nexonDeviceId, launches.get(1).getString("nexon_device_id"));
        // Waits so that a launch_f from the manual report, if sent, would already be counted.
        Thread.sleep(500);
        assertEquals(2, events(server, "launch_f").size());
        server.stop();
    }
}
