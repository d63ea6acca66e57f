/*
 * Drives one activity through open, pause and resume against a local test server, then checks the
 * session ids on the launch_f events it received and the id left in storage. The stored values are
 * written before NxSignal.start, so the SDK starts from them.
 */
package com.lanlevel.nxsignal;

import static com.lanlevel.nxsignal.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.NxSignalServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /** After more than five idle minutes a new session id, kept by the next events and stored. */
    @Test
    public void aNewSessionStartsAfterFiveIdleMinutes() throws Exception {
        NxSignalServer server = startServer();
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).create();
        write(app.get(), "NxSessionIdStorageFile", "1234");
        // The timestamp is in seconds. 301 seconds ago is one second past five minutes, so the
        // stored session 1234 has to count as expired.
        write(app.get(), "NxLastEventSentTimestampStorageFile", "" + (System.currentTimeMillis() / 1000 - 301));
        NxSignal.start(app.get(), API_KEY, options(server, true));
        app.start().resume();
        await("APP_OPEN", () -> events(server, "launch_f").size() == 1);
        app.pause().resume();
        await("RESUME", () -> events(server, "launch_f").size() == 2);

        JSONObject open = events(server, "launch_f").get(0);
        long sessionId = open.getLong("session_id");
        assertNotEquals(1234, sessionId);
        // A new session takes the app_ts of the event that opened it as its id.
        assertEquals(open.getLong("app_ts"), sessionId);
        assertEquals(sessionId, events(server, "launch_f").get(1).getLong("session_id"));
        // This is polled rather than read once, because the stored id need not be written by the
        // time the events arrive.
        await("stored session", () -> read(app.get(), "NxSessionIdStorageFile").equals("" + sessionId));
        server.stop();
    }
}
