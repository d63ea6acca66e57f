/*
 * With launch auto-tracking off, sends launch events by hand and sets global default values
 * between them. The defaults must go only with later events. A null default must be skipped.
 * developer_player_id must also end up in the generated values storage file.
 */
package com.lanlevel.nxsignal;

import static com.lanlevel.nxsignal.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.NxSignalServer;

@RunWith(RobolectricTestRunner.class)
public class DefaultValuesTest {

    /** Manual launch events while auto-tracking is off; default values go with every later event. */
    @Test
    public void defaultValuesGoWithLaterEvents() throws Exception {
        NxSignalServer server = startServer();
        // Auto-tracking off, so only the two manual reportLaunchEvent calls produce launch_f.
        Activity activity = startApp(options(server, false)).get();
        await("signature", () -> NxSDKGeneratedValues.getInstance().isReady());
        NxSignal.reportLaunchEvent(NxLaunchType.APP_OPEN);
        await("first launch_f", () -> events(server, "launch_f").size() == 1);

        Map<String, Object> values = new HashMap<>();
        values.put("developer_player_id", "player-1");
        // The null entry is ignored; partner_id keeps its existing value "lanlevel", as asserted
        // below.
        values.put("partner_id", null);
        NxSignal.setGlobalDefaultValues(values);
        NxSignal.reportLaunchEvent(NxLaunchType.RESUME);
        await("second launch_f", () -> events(server, "launch_f").size() == 2);

        // The first launch_f was sent before the defaults were set, so it lacks
        // developer_player_id.
        assertFalse(events(server, "launch_f").get(0).has("developer_player_id"));
        JSONObject second = events(server, "launch_f").get(1);
        assertEquals("player-1", second.getString("developer_player_id"));
        assertEquals("a null default is ignored", "lanlevel", second.getString("partner_id"));
        // Persistence is asynchronous, so the file is polled rather than read once.
        await("stored player id", () -> read(activity, "NxSDKGeneratedValuesStorageFile").contains("player-1"));
        server.stop();
    }
}
