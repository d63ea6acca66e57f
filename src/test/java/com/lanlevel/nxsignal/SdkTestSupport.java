package com.lanlevel.nxsignal;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import server.NxSignalServer;

/**
 * Starts the server stand-in on a free port and the SDK against it, as a native app does from its
 * main activity's onCreate.
 */
public class SdkTestSupport {
    public static final String API_KEY = "test-api-key";

    /** The shipped nxconfig.json, its "local" environment pointed at the port. */
    public static String config(int port) throws Exception {
        String shipped = new String(Files.readAllBytes(Paths.get("src/main/res/raw/nxconfig.json")), StandardCharsets.UTF_8);
        return shipped.replace("localhost:8642", "localhost:" + port);
    }

    /** The same, with another config_version. */
    public static String config(int port, String configVersion) throws Exception {
        return config(port).replace("\"config_version\": \"1\"", "\"config_version\": \"" + configVersion + "\"");
    }

    public static NxSignalServer startServer() throws Exception {
        return startServer(freePort(), "1");
    }

    /** A server on the port, serving the shipped config with that port and config version. */
    public static NxSignalServer startServer(int port, String configVersion) throws Exception {
        return new NxSignalServer(port, config(port, configVersion));
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void write(Activity activity, String storageFile, String text) throws Exception {
        Files.write(new File(activity.getFilesDir(), storageFile).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static NxSignalOptions options(NxSignalServer server, boolean autoTrackLaunchEvents) throws Exception {
        NxSignalOptions options = new NxSignalOptions();
        options.setEnvironment("local");
        options.setConfig(config(server.getPort()));
        options.setAutoTrackLaunchEvents(autoTrackLaunchEvents);
        options.setOutputLoggingToConsole(true);
        return options;
    }

    /** Creates the main activity, starts the SDK in its onCreate, then resumes it. */
    public static ActivityController<Activity> startApp(NxSignalOptions options) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        NxSignal.start(controller.get(), API_KEY, options);
        return controller.start().resume();
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    public static List<JSONObject> events(NxSignalServer server, String eventType) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject event : server.getAcceptedEvents()) {
            if (eventType.equals(event.optString("event_type"))) {
                events.add(event);
            }
        }
        return events;
    }

    /** The storage file's text, or "" while it is missing. */
    public static String read(Activity activity, String storageFile) {
        try {
            return new String(Files.readAllBytes(new File(activity.getFilesDir(), storageFile).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** The messages that the SDK logged under the tag. */
    public static String logs(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }
}
