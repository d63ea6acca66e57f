/*
 * Reports custom events before the device is signed and checks that they wait, then go out in
 * order. Invalid ones must be dropped: an unknown parameter, an empty type, or parameters that
 * belong to another type. The second half stops the server. An event that fails to send must be
 * resent with the next event once a server is back on the same port.
 */
package com.lanlevel.nxsignal;

import static com.lanlevel.nxsignal.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.NxSignalServer;

@RunWith(RobolectricTestRunner.class)
public class CustomEventTest {

    /** Events reported before the signature wait for it; invalid ones are dropped, unsent ones kept. */
    @Test
    public void customEventsAreBufferedUntilSignedAndValidated() throws Exception {
        NxSignalServer server = startServer();
        startApp(options(server, false));
        // Not signed yet, so every report below is made before a signature exists and must be
        // buffered.
        assertFalse(NxSDKGeneratedValues.getInstance().isReady());

        Map<String, Object> params = new HashMap<>();
        params.put("econ_type", "SOURCE");
        params.put("virtual_currency_type", "gold");
        params.put("virtual_currency_amount", 5L);
        params.put("virtual_currency_balance", 10L);
        params.put("source", "daily_bonus");
        // A null value is allowed and is left out of the sent event.
        params.put("target", null);
        NxSignal.reportCustomEvent("econ_f", params, null);

        Map<String, Object> unknownParam = new HashMap<>(params);
        // "level" is not an econ_f field, so this event must be dropped.
        unknownParam.put("level", 3);
        NxSignal.reportCustomEvent("econ_f", unknownParam, null);
        NxSignal.reportCustomEvent("", params, null);
        // econ parameters under login_f do not match that type's fields and are dropped.
        NxSignal.reportCustomEvent("login_f", params, null);
        Map<String, Object> chest = new HashMap<>(params);
        chest.put("source", "chest");
        NxSignal.reportCustomEvent("econ_f", chest, null);

        // Only the two valid econ_f, daily_bonus then chest, reach the server.
        await("two events", () -> events(server, "econ_f").size() == 2);
        JSONObject first = events(server, "econ_f").get(0);
        assertEquals("daily_bonus", first.getString("source"));
        assertEquals(5, first.getLong("virtual_currency_amount"));
        assertFalse("a null value is left out", first.has("target"));
        assertEquals("chest", events(server, "econ_f").get(1).getString("source"));
        // Gives any wrongly accepted event time to arrive before the count is checked.
        Thread.sleep(500);
        assertEquals(2, server.getAcceptedEvents().size());

        // An event that could not be sent goes with the next send.
        server.stop();
        chest.put("source", "lost_while_offline");
        // Sends a copy, because chest is changed again before the next report.
        NxSignal.reportCustomEvent("econ_f", new HashMap<>(chest), null);
        await("failed send", () -> logs("NxEventHandler").contains("Events not sent"));
        // Same port, so the SDK's configured URL reaches the new server.
        NxSignalServer restarted = startServer(server.getPort(), "1");
        chest.put("source", "back_online");
        NxSignal.reportCustomEvent("econ_f", chest, null);
        await("both events", () -> events(restarted, "econ_f").size() == 2);
        // The event that failed is sent first, ahead of the one reported after the restart.
        assertEquals("lost_while_offline", events(restarted, "econ_f").get(0).getString("source"));
        restarted.stop();
    }
}
