package com.lanlevel.bridge;

import static com.lanlevel.nxsignal.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.NxSignalServer;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    /** A Unity game starts the SDK and talks to it in JSON messages. */
    @Test
    public void unityMessagesReachTheSdk() throws Exception {
        NxSignalServer server = startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Stores a configuration aimed at this server under the configuration storage name before
        // init, so the SDK's events reach this port.
        write(activity, "NxConfigurationManagerStorageFile", config(server.getPort()));
        ByteArrayOutputStream unityOutput = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The nativeCallBack reply is only observable as printed text, so standard output is
        // captured for the final assertion.
        System.setOut(new PrintStream(unityOutput, true));
        // Filled by the handler below; declared final so the anonymous class can capture it.
        final List<Map<String, Object>> achievements = new ArrayList<>();
        try {
            UnityCommunicator.initSDK(activity, API_KEY, "local");
            // The handler claims only "achievement", so other unknown types still fall through to
            // the no-handler log.
            UnityCommunicator.getInstance().registerMessageHandler(new UnityMessageHandler() {
                public List<String> getMessageTypeList() {
                    return Collections.singletonList("achievement");
                }

                public void receiveMessageFromUnity(String msgType, Map<String, Object> payload) {
                    achievements.add(payload);
                }
            });
            String fields = "\"virtual_currency_type\": \"gold\", \"virtual_currency_amount\": 5, \"virtual_currency_balance\": 7, \"source\": \"quest\"";
            // Sets developer_player_id as a default value; the econ_f sent next is expected to
            // carry "unity-player".
            UnityCommunicator.handleNativeRequest("{\"message_type\": \"default_values\", \"payload\": {\"developer_player_id\": \"unity-player\"}}");
            // Complete econ_f with econ_type SOURCE; this is the one econ_f the server should
            // accept.
            UnityCommunicator.handleNativeRequest("{\"message_type\": \"custom_event\", \"payload\": {\"event_type\": \"econ_f\", \"fields\": {\"econ_type\": \"SOURCE\", " + fields + "}}}");
            // The same fields without econ_type; the await below requires exactly one econ_f, so
            // this one must be dropped.
            UnityCommunicator.handleNativeRequest("{\"message_type\": \"custom_event\", \"payload\": {\"event_type\": \"econ_f\", \"fields\": {" + fields + "}}}");
            UnityCommunicator.handleNativeRequest("{\"message_type\": \"achievement\", \"payload\": {\"name\": \"first_win\"}}");
            // No handler is registered for "weather", so it is expected to produce the "no handler
            // registered" log line.
            UnityCommunicator.handleNativeRequest("{\"message_type\": \"weather\", \"payload\": {}}");
            // Turns logging off, which is why the unknown "storm" type sent next must leave
            // nothing in the UnityCommunicator log.
            UnityCommunicator.handleNativeRequest("{\"message_type\": \"set_options\", \"payload\": {\"log_level\": \"info\", \"logging_enabled\": false}}");
            UnityCommunicator.handleNativeRequest("{\"message_type\": \"storm\", \"payload\": {}}");
            // Truncated JSON with no closing braces; the JSONException is expected under the
            // class's full name as tag, even with logging off.
            UnityCommunicator.handleNativeRequest("{\"message_type\": \"custom_event\"");

            // Both events arriving shows the device was signed, so generated values exist before
            // the device id is requested.
            await("launch_f and econ_f", () -> events(server, "launch_f").size() == 1 && events(server, "econ_f").size() == 1);
            UnityCommunicator.handleNativeRequest("{\"message_type\": \"send_nexon_device_id_request\", \"payload\": {}}");
        } finally {
            // Restored in finally so a failure still gives later tests the real standard output.
            System.setOut(out);
        }
        String deviceId = (String) NxSDKGeneratedValues.getInstance().getGeneratedValues().get("nexon_device_id");
        // The reply must be compact JSON with no spaces and echo exactly the nexon_device_id held
        // in the generated values.
        assertTrue(unityOutput.toString(), unityOutput.toString().contains("[UnityPlayer] NativeSystemObject.nativeCallBack("
                + "{\"message_type\":\"send_nexon_device_id_response\",\"payload\":{\"nexon_device_id\":\"" + deviceId + "\"}})"));
        assertEquals("APP_OPEN", events(server, "launch_f").get(0).getString("launch_type"));
        JSONObject econ = events(server, "econ_f").get(0);
        assertEquals(5, econ.getInt("virtual_currency_amount"));
        assertEquals("unity-player", econ.getString("developer_player_id"));
        // app_type "unity" marks events that came through the Unity bridge.
        assertEquals("unity", econ.getString("app_type"));
        assertEquals("first_win", achievements.get(0).get("name"));
        assertTrue(logs("UnityCommunicator").contains("no handler registered for msgType:weather"));
        assertFalse(logs("UnityCommunicator").contains("msgType:storm"));
        assertTrue(logs(UnityCommunicator.class.getName()).contains("JSONException"));
        server.stop();
    }
}
