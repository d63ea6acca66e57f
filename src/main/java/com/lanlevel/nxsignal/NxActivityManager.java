/*
 * A lazily created singleton that turns event requests into enriched NxEvent objects and passes
 * them to the adapter manager through a serial dispatch queue. Requests that arrive before the
 * SDK-generated values are ready are parked as BootstrapTask entries on a second queue and later
 * run through the same eventInternal path. notifySignatureReady clears the pause state of both
 * queues. Each event merges generated values, session and time fields, global defaults and caller
 * parameters, and it must pass analytics validation before it is queued. Lifecycle callbacks
 * registered in the constructor send activity resumes to onResumeUpdate, which emits launch events
 * and forwards resume notifications.
 */
package com.lanlevel.nxsignal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanlevel.nxsignal.adapters.NxAdapterManager;
import com.lanlevel.nxsignal.config.NxAnalyticsConfiguration;
import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.event.NxEvent;
import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;
import com.lanlevel.nxsignal.event.handler.NxEventHandler;
import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.queue.DispatchQueue;
import com.lanlevel.nxsignal.utils.NxAndroidHelper;
import com.lanlevel.nxsignal.utils.NxUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NxActivityManager {
    /**
     * Idle gap in seconds after which the next event starts a new session. It is compared against
     * whole-second Unix timestamps.
     */
    private static final long IDLE_TIME_FOR_SESSION_ID_CHANGE_SECONDS = 300;
    private final static String TAG = "NxActivityManager";
    private final static String SDK_VERSION = "2.0.2";
    private static final String DISPATCH_QUEUE_NAME = "io.Nexon.ActivityManager.ActivityQueue";
    private static final String BOOTSTRAP_QUEUE_NAME = "io.Nexon.ActivityManager.Bootstrap";
    private static final String BOOTSTRAP_STORAGE_FILE = "NxActivityManagerBootstrapStorageFile";

    private static NxActivityManager sharedInstance = null;

    /**
     * Carries validated events to the adapter manager. Tasks read adapterManager only when they
     * run, so setupAPIKey must have assigned it by then.
     */
    private DispatchQueue internalQueue = DispatchQueue
        .getQueueWithKey(DISPATCH_QUEUE_NAME, DispatchQueue.DrainStrategy.SERIAL);

    /**
     * Holds BootstrapTask entries that sendEvent creates while the generated values are not ready.
     */
    private DispatchQueue bootstrapQueue = DispatchQueue
            .getQueueWithKey(BOOTSTRAP_QUEUE_NAME, DispatchQueue.DrainStrategy.SERIAL);

    private NxAdapterManager adapterManager;

    private String apiKey = null;

    private NxEventHandler eventHandler;

    private NxSignalOptions nxSignalOptions = new NxSignalOptions();

    private boolean isFirstResume = true;

    /**
     * Global fields merged into every event. Writes come from setFieldDefaultValues and reads from
     * eventInternal, so access goes through the synchronized wrapper.
     */
    private Map<String, Object> defaultValues = Collections
        .synchronizedMap(new HashMap<String, Object>());

    /**
     * Requires NxAndroidHelper to already hold the main activity. NxSignal.start sets it before
     * its first getInstance call.
     */
    private NxActivityManager() {
        // register for lifecycle events
        NxAndroidHelper
            .getInstance()
            .getMainActivity()
            .getApplication()
            .registerActivityLifecycleCallbacks(
                new NxActivityManagerLifecycleCallbacks());
    }

    private void eventInternal(final String eventType,
                               final Map<String, Object> params,
                               Map<String, Object> extras) {
        NxLogger.verbose(TAG, "[eventInternal] eventInternal event_type=%s", eventType);

        final NxAnalyticsConfiguration analyticsConfig = NxConfigurationManager
            .getInstance().getAnalyticsConfiguration();

        long currentSessionId = NxSDKGeneratedValues.getInstance().getSessionId();

        long lastEventSentTimestamp = NxSDKGeneratedValues.getInstance()
            .getLastEventSentTimestamp();
        final long timestamp = System.currentTimeMillis() / 1000;

        // The gap must be strictly greater than 300. With the last event at 1000, a time of 1301
        // makes 1301 the new session id, while 1300 keeps the old id.
        if ((timestamp - lastEventSentTimestamp) > IDLE_TIME_FOR_SESSION_ID_CHANGE_SECONDS)
        {
            NxLogger.verbose(TAG, "[eventInternal] 5 minutes have passed, updating session id.");
            currentSessionId = timestamp;
            NxSDKGeneratedValues.getInstance().storeSessionId(currentSessionId);
        }

        Map<String, Object> eventData = new HashMap<>();
        eventData.putAll(NxSDKGeneratedValues.getInstance().getGeneratedValues());
        eventData.put("event_type", eventType);
        eventData.put("session_id", currentSessionId);
        eventData.put("app_ts", timestamp);
        eventData.put("batch_offline", !NxUtils.isOnline());

        // add default values
        synchronized (defaultValues) {
            eventData.putAll(defaultValues);
        }

        // scrub null values
        List<String> keysWithNullValues = new ArrayList<>();
        // Null-valued params are dropped and their keys collected for the warnings below. The
        // surviving params are merged last, so they override defaults and generated fields that
        // share a key.
        Map<String, Object> scrubbedParams = NxUtils.clearNulls(params,
            keysWithNullValues);
        if (!keysWithNullValues.isEmpty()) {
            for (int i = 0; i < keysWithNullValues.size(); ++i) {
                NxLogger.warn(
                    TAG,
                    "[eventInternal] the value for key %s is null and will be ignored",
                    keysWithNullValues.get(i));
            }
        }

        // add scrubbed outer params
        eventData.putAll(scrubbedParams);

        // Only validated events are queued, and only they refresh the last-sent timestamp, so
        // dropped events do not keep a session alive.
        if (analyticsConfig.validateEventData(eventData)) {
            NxLogger.verbose(TAG, "[eventInternal] Event %s passed validation.", eventType);
            // Priority is looked up from the analytics configuration by event type and travels
            // with the NxEvent.
            final int priority = analyticsConfig.getPriorityForEvent(eventType);
            final NxEvent event = new NxEvent(eventType, priority, eventData, extras);
            internalQueue.add(new Runnable() {
                public void run() {
                    adapterManager.sendEvent(event);
                }
            });
            NxSDKGeneratedValues.getInstance().storeLastEventSentTimestamp(
                timestamp);

        } else {
            NxLogger.warn(TAG, "[eventInternal] Invalid parameters in event " + eventType + ". Dropping event");
        }
    }

    /**
     * Synchronized so that concurrent first calls build a single instance and register the
     * lifecycle callbacks once.
     */
    public static synchronized NxActivityManager getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NxActivityManager();
        }
        return sharedInstance;
    }

    public static void onReceive(Context context, Intent intent) {
        NxAdapterManager.onReceive(context, intent);

    }

    private void startAdapters() {
        adapterManager.startAdapters();

    }

    public String getApiKey() {
        return apiKey;
    }

    public NxSignalOptions getNxSignalOptions() {
        return nxSignalOptions;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * Turns true once setupAPIKey has stored a non-null key.
     */
    public boolean isSetup() {
        return (apiKey != null);
    }

    /**
     * Clears the pause state on both queues, so parked bootstrap events and queued adapter sends
     * can proceed.
     */
    public void notifySignatureReady() {
        bootstrapQueue.setPauseState(false);
        internalQueue.setPauseState(false);

    }

    /**
     * Emits launch_f only when auto-tracking is on and the resumed activity is the main one:
     * APP_OPEN on the first resume, RESUME afterwards. Configuration and generated values are told
     * of every resume.
     */
    public void onResumeUpdate(Activity activity) {
        boolean isAutoTrackLaunchEvents = NxAndroidHelper.getInstance()
            .getOptions().isAutoTrackLaunchEvents();

        Activity mainActivity = NxAndroidHelper.getInstance().getMainActivity();
        if (isAutoTrackLaunchEvents && activity == mainActivity) {
            Map<String, Object> params = new HashMap<>();
            if (!isFirstResume) {
                params.put("launch_type",
                    NxLaunchType.RESUME.toString());
            } else {

                params.put("launch_type",
                    NxLaunchType.APP_OPEN.toString());
            }
            this.sendEvent("launch_f", params, null);
        }

        NxConfigurationManager.getInstance().onResume();
        NxSDKGeneratedValues.getInstance().onResume();

        // This is cleared after any activity's resume, not only the main one's, so a later
        // main-activity resume reports RESUME.
        isFirstResume = false;
    }

    public void sendEvent(String eventType, Map<String, Object> params,
        Map<String, Object> extras) {
        // When the generated values are ready, the event is built at once. Otherwise the arguments
        // are stored for replay on the bootstrap queue.
        if (NxSDKGeneratedValues.getInstance().isReady()) {
            eventInternal(eventType, params, extras);
        } else {
            // store in bootstrap queue
            bootstrapQueue.add(new BootstrapTask(eventType, params, extras));
            NxLogger.verbose(
                    TAG,
                    "[sendEvent] Number of tasks in bootstrap queue: %d",
                    bootstrapQueue.count());
        }
    }

    /**
     * Null values are dropped with a warning, and the rest are merged into the existing defaults.
     * Repeated keys are overwritten, and no key is ever removed.
     */
    void setFieldDefaultValues(Map<String, Object> values) {
        List<String> keysWithNullValues = new ArrayList<>();
        Map<String, Object> scrubbedValues = NxUtils.clearNulls(values,
            keysWithNullValues);
        if (!keysWithNullValues.isEmpty()) {
            for (int i = 0; i < keysWithNullValues.size(); ++i) {
                NxLogger.warn(
                        TAG,
                        "[setFieldDefaultValues] the value for key %s is null and will be ignored",
                    keysWithNullValues.get(i));
            }
        }

        defaultValues.putAll(scrubbedValues);
        // This check runs on the merged map, so an id set by an earlier call is stored again on
        // each later call. The value is cast to String.
        if (defaultValues.containsKey("developer_player_id")) {
            NxSDKGeneratedValues
                .getInstance()
                .storeDeveloperPlayerId(
                    (String) defaultValues.get("developer_player_id"));
        }
    }

    /**
     * Stores the key and options, loads the event handler's events before adding it as an adapter,
     * and starts the adapters last so that the handler is included.
     */
    public void setupAPIKey(String apiKey, NxSignalOptions options) {
        this.apiKey = apiKey;
        this.nxSignalOptions = options;

        adapterManager = NxAdapterManager.getInstance();
        eventHandler = new NxEventHandler();
        eventHandler.loadEvents();
        adapterManager.addAdapter(eventHandler);
        startAdapters();

    }

    /**
     * Captures the arguments only. The session id, app_ts and batch_offline values are computed
     * when the task runs, not when the event was requested.
     */
    private class BootstrapTask implements Runnable {

        private String eventType;
        private Map<String, Object> params;
        private Map<String, Object> extras;

        private BootstrapTask(String eventType,
                              Map<String, Object> params, Map<String, Object> extras) {
            super();
            this.eventType = eventType;
            this.params = params;
            this.extras = extras;
        }

        @Override
        public void run() {
            eventInternal(eventType, params, extras);

        }
    }

    /**
     * Only onActivityResumed does any work. The other callbacks are empty.
     */
    private final class NxActivityManagerLifecycleCallbacks implements
            Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            onResumeUpdate(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

}
