/*
 * Builds NxAnalyticsConfiguration, ColumnSpec and NxAdapterConfiguration from the shipped test
 * configuration or from small JSON pieces, and checks what each accepts. Each test edits a fresh
 * copy from shipped() and a fresh map from launchEvent(), so no test sees another's changes. The
 * cases cover event validation by event name, required and optional parameters and Java value
 * types, and column type checks. They also cover which broken parts make a configuration invalid
 * while the rest still works, name and short-name collisions within one event, and the adapter's
 * own checks.
 */
package com.lanlevel.nxsignal.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanlevel.nxsignal.SdkTestSupport;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The configuration rules that every event passes through. */
@RunWith(RobolectricTestRunner.class)
public class NxAnalyticsConfigurationTest {

    /**
     * Parses a new object on each call, so a test may change it freely.
     */
    private static JSONObject shipped() throws Exception {
        return new JSONObject(SdkTestSupport.config(8642));
    }

    /**
     * Builds a launch_f event that the shipped configuration accepts, as the first test asserts.
     * It holds twelve string parameters set to x, session_id and app_ts as longs, batch_offline as
     * a boolean, and the launch type.
     */
    private static Map<String, Object> launchEvent() {
        Map<String, Object> data = new HashMap<>();
        for (String key : new String[] {"nexon_device_id", "platform_device_id", "platform_device_id_type", "signature",
                "app_type", "app_locale", "env", "app_version", "device_type", "os_platform", "os_name", "sdk_version"}) {
            data.put(key, "x");
        }
        data.put("event_type", "launch_f");
        data.put("session_id", 1700000000L);
        data.put("app_ts", 1700000000L);
        data.put("batch_offline", false);
        data.put("launch_type", "APP_OPEN");
        return data;
    }

    @Test
    public void eventsAreValidatedAgainstTheConfiguration() throws Exception {
        NxAnalyticsConfiguration config = new NxAnalyticsConfiguration(shipped());
        assertTrue(config.getErrors().toString(), config.isValid());
        assertTrue(config.validateEventData(launchEvent()));
        assertEquals(1, config.getPriorityForEvent("launch_f"));

        Map<String, Object> missing = launchEvent();
        missing.remove("launch_type");
        assertFalse("a required parameter is missing", config.validateEventData(missing));

        // developer_player_id is absent from the base event, yet adding it still passes, so
        // launch_f takes it as an optional parameter.
        Map<String, Object> optionalLeftOut = launchEvent();
        optionalLeftOut.put("developer_player_id", "p1");
        assertTrue(config.validateEventData(optionalLeftOut));

        Map<String, Object> extra = launchEvent();
        extra.put("level", 3);
        assertFalse("a parameter the event does not name", config.validateEventData(extra));

        // The same digits as a String fail, because the check looks at the value's Java type, not
        // its text.
        Map<String, Object> wrongType = launchEvent();
        wrongType.put("session_id", "1700000000");
        assertFalse(config.validateEventData(wrongType));

        Map<String, Object> unknown = launchEvent();
        unknown.put("event_type", "login_f");
        assertFalse(config.validateEventData(unknown));
    }

    @Test
    public void aColumnChecksItsType() throws Exception {
        // Integer and Long both pass as integer; a Double or a numeric String does not.
        ColumnSpec integer = new ColumnSpec(new JSONObject("{\"name\": \"n\", \"type\": \"integer\"}"));
        assertTrue(integer.validateValue(3) && integer.validateValue(3L));
        assertFalse(integer.validateValue(3.5) || integer.validateValue("3"));
        ColumnSpec number = new ColumnSpec(new JSONObject("{\"name\": \"n\", \"type\": \"number\"}"));
        assertTrue(number.validateValue(0.99) && number.validateValue(1));
        ColumnSpec bool = new ColumnSpec(new JSONObject("{\"name\": \"b\", \"type\": \"boolean\"}"));
        assertTrue(bool.validateValue(true));
        assertFalse(bool.validateValue("true"));

        // A column with a name and an unknown type is still a valid spec, yet it is not supported
        // and rejects the value tried.
        ColumnSpec unsupported = new ColumnSpec(new JSONObject("{\"name\": \"t\", \"type\": \"timestamp\"}"));
        assertTrue(unsupported.isValid());
        assertFalse(unsupported.isSupportedColumnSpec() || unsupported.validateValue("2026-12-16"));
        ColumnSpec noType = new ColumnSpec(new JSONObject("{\"name\": \"t\"}"));
        assertFalse(noType.isValid());
        assertEquals(1, noType.getErrors().size());
    }

    @Test
    public void aPartlyBrokenConfigurationIsInvalidButKeepsWhatParsed() throws Exception {
        JSONObject json = shipped();
        // json keeps this timestamp column, so the broken_f case below also carries it.
        json.getJSONArray("parameters_for_all_events").put(new JSONObject("{\"name\": \"t\", \"type\": \"timestamp\"}"));
        NxAnalyticsConfiguration unsupportedCommon = new NxAnalyticsConfiguration(json);
        assertTrue("an unsupported common column is left out", unsupportedCommon.isValid());
        assertFalse(unsupportedCommon.getColumnSpecMap("launch_f").containsKey("t"));

        // One event with a typeless parameter makes the whole configuration invalid, yet launch_f
        // still validates.
        json.getJSONObject("events").put("broken_f", new JSONObject("{\"priority\": 3, \"parameters\": [{\"name\": \"x\"}]}"));
        NxAnalyticsConfiguration broken = new NxAnalyticsConfiguration(json);
        assertFalse(broken.isValid());
        assertTrue(broken.getErrors().toString(), broken.getErrors().toString().contains("Invalid Column Spec"));
        assertTrue(broken.validateEventData(launchEvent()));

        JSONObject noPriority = shipped();
        noPriority.getJSONObject("events").getJSONObject("econ_f").remove("priority");
        assertFalse(new NxAnalyticsConfiguration(noPriority).isValid());

        JSONObject noVersion = shipped();
        // Without config_version the client part fails and yields no staging config server URLs.
        noVersion.getJSONObject("analytics_configuration").remove("config_version");
        NxAnalyticsConfiguration clientBroken = new NxAnalyticsConfiguration(noVersion);
        assertFalse(clientBroken.isValid());
        assertNull(clientBroken.getClientConfig().getConfigServerURLs("staging"));

        for (String section : new String[] {"adapters", "analytics_configuration"}) {
            JSONObject missing = shipped();
            missing.remove(section);
            assertFalse("no " + section, new NxAnalyticsConfiguration(missing).isValid());
        }
    }

    @Test
    public void aNameOrShortNameTwiceInOneEventIsACollision() throws Exception {
        // Template for a string column; the format fills in name, then short name.
        String column = "{\"name\": \"%s\", \"short_name\": \"%s\", \"type\": \"string\"}";
        JSONObject json = shipped();
        // env is already among the parameters every event gets, so adding it again collides.
        json.getJSONArray("parameters_for_all_events").put(new JSONObject(String.format(column, "env", "e")));
        assertFalse("a common name twice", new NxAnalyticsConfiguration(json).isValid());

        json = shipped();
        // region and reward differ in name but share the short name r, one as a common column and
        // one in econ_f; the error names that short name.
        json.getJSONArray("parameters_for_all_events").put(new JSONObject(String.format(column, "region", "r")));
        json.getJSONObject("events").getJSONObject("econ_f").getJSONArray("parameters")
                .put(new JSONObject(String.format(column, "reward", "r")));
        NxAnalyticsConfiguration sameShortName = new NxAnalyticsConfiguration(json);
        assertTrue(sameShortName.getErrors().toString(), sameShortName.getErrors().toString().contains("for short name r"));

        json = shipped();
        // econ_f already names source, so this second one collides within the event.
        json.getJSONObject("events").getJSONObject("econ_f").getJSONArray("parameters")
                .put(new JSONObject(String.format(column, "source", "s")));
        assertFalse("a name twice in one event", new NxAnalyticsConfiguration(json).isValid());

        json = shipped();
        // launch_f does not name source yet, so reusing a name from another event is allowed:
        // names need only be unique per event.
        json.getJSONObject("events").getJSONObject("launch_f").getJSONArray("parameters")
                .put(new JSONObject(String.format(column, "source", "s")));
        assertTrue("one name in two events", new NxAnalyticsConfiguration(json).isValid());
    }

    @Test
    public void anAdapterValidatesTheEventsItSupports() throws Exception {
        NxAdapterConfiguration adapter = new NxAnalyticsConfiguration(shipped()).getAdapterConfig("NxEventHandler");
        assertTrue(adapter.isEnabled());
        Map<String, Object> data = launchEvent();
        assertTrue(adapter.validateEventData("launch_f", data));
        // login_f is not among the adapter's events, so even valid data fails.
        assertFalse("an event the adapter does not list", adapter.validateEventData("login_f", data));
        // signature must be present and must be a string: a number fails, and so does leaving it
        // out.
        data.put("signature", 42);
        assertFalse(adapter.validateEventData("launch_f", data));
        data.remove("signature");
        assertFalse(adapter.validateEventData("launch_f", data));
    }
}
