/*
 * Routes analytics events and a cached install broadcast to adapters that are registered by name
 * in one shared manager. Callers add adapters with addAdapter. startAdapters then reads the
 * analytics configuration from NxConfigurationManager and starts each adapter whose configuration
 * is enabled. After that it marks the manager started and replays any install broadcast already
 * cached. onReceive may come before or after that point: it always caches its context and intent,
 * and it forwards them at once only when the started flag is set.
 */
package com.lanlevel.nxsignal.adapters;

import android.content.Context;
import android.content.Intent;

import com.lanlevel.nxsignal.config.NxAdapterConfiguration;
import com.lanlevel.nxsignal.config.NxAnalyticsConfiguration;
import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.event.NxEvent;
import com.lanlevel.nxsignal.logging.NxLogger;

import java.util.HashMap;
import java.util.Map;

public class NxAdapterManager {

    private static final String TAG = "NxAdapterManager";

    private static NxAdapterManager sharedInstance = null;
    /**
     * Guards only adaptersHaveStarted, so a flag set at the end of startAdapters is visible to
     * onReceive calls on other threads.
     */
    private Object adaptersHaveStartedLock = new Object();
    private boolean adaptersHaveStarted = false;

    /**
     * Keyed by adapter name; startAdapters looks adapters up here by the adapter_identifier of
     * each configuration, so the two must match for an adapter to be started.
     */
    private Map<String, NxAdapter> adapterMap;

    //the main purpose of these members is to cache these objects in case the SDK receives an install
    //message before the app has fully initialized. Once the app has fully initialized the adapters
    //will handle the message using these cache context/intent objects.
    private static Context installContext = null;
    private static Intent installIntent = null;

    private NxAdapterManager() {
        adapterMap = new HashMap<>();
    }

    /**
     * Being synchronized, concurrent first calls still end up sharing one instance.
     */
    public static synchronized NxAdapterManager getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NxAdapterManager();
        }

        return sharedInstance;
    }

    private boolean getAdaptersHaveStarted() {
        synchronized (adaptersHaveStartedLock) {
            return adaptersHaveStarted;
        }
    }

    private void setAdaptersHaveStarted(boolean hasStarted) {
        synchronized (adaptersHaveStartedLock) {
            adaptersHaveStarted = hasStarted;
        }
    }

    /**
     * Caches the pair first so startAdapters can replay it later; a newer broadcast overwrites the
     * older one, so only the latest pair is kept.
     */
    public static void onReceive(Context context, Intent intent) {
        installContext = context;
        installIntent = intent;

        NxAdapterManager manager = getInstance();
        // Before startAdapters has run, the broadcast just waits in the cache; after it, the pair
        // cached above is forwarded straight away.
        if (manager.getAdaptersHaveStarted()) {
            manager.sendInstallBroadcastToAdapters();
        }
    }

    public void addAdapter(NxAdapter adapter) {
        NxLogger.info(TAG, "Adapter added: %s", adapter.getAdapterName());
        // A second adapter with the same name replaces the first, and the replaced one no longer
        // receives events or broadcasts.
        NxAdapter oldAdapter = adapterMap.put(adapter.getAdapterName(), adapter);
        if (oldAdapter != null){
            NxLogger.warn(TAG, "Overwrote existing adapter: %s", adapter.getAdapterName());
        }
    }

    public void sendEvent(NxEvent event) {
        NxLogger.verbose(TAG, "%s (adapterArray.count=%d)", "sendEvent", adapterMap.size());
        for (String adapterName : adapterMap.keySet()) {
            NxAdapter adapter = adapterMap.get(adapterName);
            // Uses the adapter's own isEnabled rather than its configuration flag, the same check
            // the install replay uses.
            if (adapter != null && adapter.isEnabled()) {
                NxLogger.info(TAG, "Event %s forwarded to adapter: %s", event.getEventType(), adapter.getAdapterName());
                adapter.event(event);
            }
        }

    }

    /**
     * Starts each registered adapter whose configuration is enabled. A config with no registered
     * adapter is logged and skipped. With no analytics configuration, or none for the adapters,
     * nothing starts and the started flag stays false.
     */
    public void startAdapters() {

        NxAnalyticsConfiguration analyticsConfiguration = NxConfigurationManager.getInstance().getAnalyticsConfiguration();
        if (analyticsConfiguration == null) {
            NxLogger.error(TAG, "%s No configuration given.", "startAdapters");
        } else {
            Map<String, NxAdapterConfiguration> adapterConfigs = analyticsConfiguration.getAllAdapterConfigurations();
            if (adapterConfigs == null) {
                NxLogger.error(TAG, "%s No adapter configurations found.", "startAdapters");
                return;
            }

            NxLogger.verbose(TAG, "%s (adapter count:%d)", "startAdapters", adapterMap.size());

            // Driven by the configured identifiers, not by the registered adapters, so an adapter
            // registered without a configuration entry is never started here.
            for (String adapterIdentifier : adapterConfigs.keySet()) {
                NxAdapter adapter = adapterMap.get(adapterIdentifier);
                NxAdapterConfiguration config = adapterConfigs.get(adapterIdentifier);

                if (adapter == null) {
                    NxLogger.error(TAG, "%s Adapter %s never registered with NxAdapterManager.", "startAdapters", adapterIdentifier);
                }

                if (config == null) {
                    NxLogger.error(TAG, "%s Adapter %s does not have an adapter configuration.", "startAdapters", adapterIdentifier);
                }

                // A missing adapter and a missing config are each logged above, and either one
                // skips the start.
                if (adapter != null && config != null) {
                    if (config.isEnabled()) {
                        adapter.start();
                    } else {
                        NxLogger.info(TAG, "%s Adapter %s is not enabled.", "startAdapters", adapterIdentifier);
                    }
                }
            }

            // The flag is set before the replay, so any onReceive from here on forwards directly
            // instead of only caching.
            setAdaptersHaveStarted(true);
            sendInstallBroadcastToAdapters();
        }
    }

    /**
     * The cached pair is kept after sending, so each later startAdapters call delivers it again.
     */
    private void sendInstallBroadcastToAdapters() {

        if (installContext != null && installIntent != null) {
            NxLogger.verbose(TAG, "[%s] A broadcast install was received before SDK was started. Sending the install broadcast to all adapters.", "sendInstallBroadcastToAdapters");

            for (String adapterName : adapterMap.keySet()) {
                NxAdapter adapter = adapterMap.get(adapterName);
                if (adapter != null && adapter.isEnabled()) {
                    adapter.onReceive(installContext, installIntent);
                }
            }
        }
    }

}
