/*
 * Reports four econ events through reportEconEvent: a SOURCE with optional fields null, a SINK
 * without amount, one without an econ type, and a complete SINK. Only the first and the last must
 * reach the server. Their fields must map to econ_type, virtual_currency_type, amount, balance and
 * target, and null optional fields must be left out.
 */
package com.lanlevel.nxsignal;

import static com.lanlevel.nxsignal.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.NxSignalServer;

@RunWith(RobolectricTestRunner.class)
public class EconEventTest {

    /** econ_f with the currency fields; a missing currency amount or type drops it. */
    @Test
    public void econEventsCarryTheCurrencyFields() throws Exception {
        NxSignalServer server = startServer();
        startApp(options(server, false));
        await("signature", () -> NxSDKGeneratedValues.getInstance().isReady());

        // action, target and the trailing argument are null, so the sent event has no action
        // field.
        NxSignal.reportEconEvent(NxSignalEconType.SOURCE, "gold", 100L, 1100L, "quest", null, null, null);
        // Null amount; dropped.
        NxSignal.reportEconEvent(NxSignalEconType.SINK, "gold", null, 1000L, "shop", "buy", "sword", null);
        // Null econ type; dropped.
        NxSignal.reportEconEvent(null, "gold", 100L, 1000L, "shop", "buy", "sword", null);
        NxSignal.reportEconEvent(NxSignalEconType.SINK, "gold", 100L, 1000L, "shop", "buy", "sword", null);

        // Exactly two arrive: the SOURCE, then the complete SINK.
        await("two econ_f", () -> events(server, "econ_f").size() == 2);
        JSONObject gained = events(server, "econ_f").get(0);
        assertEquals("SOURCE", gained.getString("econ_type"));
        assertEquals("gold", gained.getString("virtual_currency_type"));
        assertEquals(1100, gained.getLong("virtual_currency_balance"));
        assertFalse(gained.has("action"));
        JSONObject spent = events(server, "econ_f").get(1);
        assertEquals("SINK", spent.getString("econ_type"));
        assertEquals(100, spent.getLong("virtual_currency_amount"));
        assertEquals("sword", spent.getString("target"));
        server.stop();
    }
}
