package com.lanlevel.nxsignal.event.handler;

import android.content.Context;
import android.content.Intent;

import com.lanlevel.nxsignal.NxActivityManager;
import com.lanlevel.nxsignal.adapters.NxAdapter;
import com.lanlevel.nxsignal.config.NxAdapterConfiguration;
import com.lanlevel.nxsignal.config.NxClientAnalyticsConfig;
import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.event.NxEvent;
import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.networking.NxHttpService;
import com.lanlevel.nxsignal.networking.NxHttpTask;
import com.lanlevel.nxsignal.networking.NxHttpTaskHandler;
import com.lanlevel.nxsignal.storage.NxStorage;
import com.lanlevel.nxsignal.storage.NxStorageLoadTask;
import com.lanlevel.nxsignal.storage.NxStorageLoadTaskHandler;
import com.lanlevel.nxsignal.storage.NxStorageSaveTask;
import com.lanlevel.nxsignal.storage.NxStorageSaveTaskHandler;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The built-in adapter: sends each event's data to the server's events path, with the api key.
 * Events wait in its storage file until the server has answered for them, so events that could
 * not be sent go with the next send, also after a restart.
 */
public class NxEventHandler implements NxAdapter, NxHttpTaskHandler, NxStorageLoadTaskHandler, NxStorageSaveTaskHandler {
    private static final String TAG = "NxEventHandler";
    private static final String EVENTS_PATH_URL = "api/events";
    private static final String NX_EVENT_HANDLER_STORAGE_FILE = "NxEventHandlerStorageFile";

    /** Events not yet answered by the server, oldest first. Guarded by this. */
    private JSONArray pendingEvents = new JSONArray();
    /** How many of the oldest pending events are in the request under way; 0 when none is. */
    private int eventsInFlight = 0;

    @Override
    public String getAdapterName() {
        return TAG;
    }

    private NxAdapterConfiguration getAdapterConfiguration() {
        return NxConfigurationManager.getInstance().getAnalyticsConfiguration().getAdapterConfig(getAdapterName());
    }

    @Override
    public boolean isEnabled() {
        NxAdapterConfiguration config = getAdapterConfiguration();
        return config != null && config.isEnabled();
    }

    @Override
    public void start() {
        NxLogger.info(TAG, "[start] %d stored events to send.", pendingEvents.length());
    }

    /**
     * Reads back the events that were stored and not yet sent.
     */
    public void loadEvents() {
        NxStorage.getInstance().loadFromFile(NX_EVENT_HANDLER_STORAGE_FILE, this, "UTF8");
    }

    @Override
    public void event(NxEvent event) {
        Map<String, Object> data = event.getData();
        if (!getAdapterConfiguration().validateEventData(event.getEventType(), data)) {
            NxLogger.warn(TAG, "[event] Event %s dropped by adapter %s.", event.getEventType(), getAdapterName());
            return;
        }
        synchronized (this) {
            pendingEvents.put(new JSONObject(data));
        }
        NxStorage.getInstance().saveToFile(NX_EVENT_HANDLER_STORAGE_FILE, this);
        sendPendingEvents();
    }

    /**
     * Sends all pending events in one request, unless a request is already under way: its answer
     * sends what came meanwhile.
     */
    private synchronized void sendPendingEvents() {
        if (eventsInFlight > 0 || pendingEvents.length() == 0) {
            return;
        }
        NxClientAnalyticsConfig clientConfig = NxConfigurationManager.getInstance().getAnalyticsConfiguration().getClientConfig();
        Object baseUrl = ((Map) clientConfig.getConfigValue("api_server_url"))
                .get(NxActivityManager.getInstance().getNxSignalOptions().getEnvironment());
        if (baseUrl == null) {
            NxLogger.error(TAG, "[sendPendingEvents] No server URL found for environment %s.",
                    NxActivityManager.getInstance().getNxSignalOptions().getEnvironment());
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("api_key", NxActivityManager.getInstance().getApiKey());
            request.put("events", pendingEvents);
        } catch (JSONException e) {
            NxLogger.error(TAG, "[sendPendingEvents] %s", e.getMessage());
            return;
        }
        eventsInFlight = pendingEvents.length();
        NxHttpService.getInstance().sendPostJson(baseUrl + EVENTS_PATH_URL, request.toString(), this, null);
    }

    /**
     * The server answered for the events that were sent: they leave the pending list, accepted or
     * not, and the events that came meanwhile are sent.
     */
    @Override
    public void handleSuccessfulHttpTaskCallback(NxHttpTask task) {
        if (!task.isValid()) {
            handleFailedHttpTaskCallback(task);
            return;
        }
        if (task.getStatusCode() != 200) {
            NxLogger.error(TAG, "[handleSuccessfulHttpTaskCallback] Server refused events, status %d: %s",
                    task.getStatusCode(), task.getStringBody());
        }
        synchronized (this) {
            JSONArray remaining = new JSONArray();
            for (int i = eventsInFlight; i < pendingEvents.length(); i++) {
                remaining.put(pendingEvents.opt(i));
            }
            pendingEvents = remaining;
            eventsInFlight = 0;
        }
        NxStorage.getInstance().saveToFile(NX_EVENT_HANDLER_STORAGE_FILE, this);
        sendPendingEvents();
    }

    /**
     * The events stay pending and go with the next send.
     */
    @Override
    public void handleFailedHttpTaskCallback(NxHttpTask task) {
        NxLogger.error(TAG, "[handleFailedHttpTaskCallback] Events not sent, kept for the next send.");
        synchronized (this) {
            eventsInFlight = 0;
        }
    }

    @Override
    public void handleSuccessfulLoadTaskCallback(NxStorageLoadTask task) {
        try {
            JSONArray stored = new JSONArray(task.getStringValue(task.getCompanionData().toString()));
            synchronized (this) {
                for (int i = 0; i < pendingEvents.length(); i++) {
                    stored.put(pendingEvents.opt(i));
                }
                pendingEvents = stored;
            }
        } catch (JSONException e) {
            NxLogger.error(TAG, "[handleSuccessfulLoadTaskCallback] Error converting storage file to JSONArray %s.", e.getMessage());
        }
    }

    @Override
    public void handleFailedLoadTaskCallback(NxStorageLoadTask task) {
        NxLogger.verbose(TAG, "[handleFailedLoadTaskCallback] No stored events.");
    }

    @Override
    public synchronized void handleSuccessfulSaveTaskCallback(NxStorageSaveTask task) {
        task.saveString(pendingEvents.toString());
    }

    @Override
    public void handleFailedSaveTaskCallback(NxStorageSaveTask task) {
        NxLogger.error(TAG, "[handleFailedSaveTaskCallback] Failed to save to file %s", task.getLocalPath());
    }

    /**
     * The built-in adapter only logs the referrer that the install broadcast carries.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        NxLogger.info(TAG, "[onReceive] Install referrer: %s", intent.getStringExtra("referrer"));
    }
}
