/*
 * Parses one adapter's JSON entry into its identifier, enabled flag, logging level, a flat map of
 * settings and the parameters it accepts for each event, then checks event data against those
 * parameters. The three top-level fields are read first; data and events_supported are optional.
 * Any JSONException stops parsing at that point and is only logged, so an object can come out
 * partly filled. For example, when logging_level is missing, the identifier and enabled flag are
 * set but no settings or events are read.
 */
package com.lanlevel.nxsignal.config;

import com.lanlevel.nxsignal.logging.NxLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NxAdapterConfiguration {
        
    private static final String TAG = "NxAdapterConfiguration";
    
    private String adapterIdentifier;
    private boolean enabled;
    private String loggingLevel;
    /**
     * Holds the top-level data entries and, flattened into the same map, the entries of
     * android_data; a name present in both keeps whichever was put last.
     */
    private Map<String, Object> configurationData = new HashMap<String, Object>();
    private Map<String, Map<String, ColumnSpec>> supportedEvents = new HashMap<String, Map<String, ColumnSpec>>();
    
    public NxAdapterConfiguration(JSONObject adaptersJSON) {
        
        try {
            this.adapterIdentifier = adaptersJSON.getString("adapter_identifier");
            this.enabled = adaptersJSON.getBoolean("enabled");
            this.loggingLevel = adaptersJSON.getString("logging_level");
            
            if (adaptersJSON.has("data")) {
            
                JSONObject dataJSON = adaptersJSON.getJSONObject("data");
                Iterator<String> iter = dataJSON.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // ios_data is skipped entirely, and both names are matched without regard to
                    // case.
                    if (!key.equalsIgnoreCase("ios_data")) {
                        if (key.equalsIgnoreCase("android_data")) {
                            JSONObject androidDataJSON = dataJSON.getJSONObject("android_data");
                            Iterator<String> iter2 = androidDataJSON.keys();
                            while (iter2.hasNext()) {
                                String key2 = iter2.next();
                                Object value = androidDataJSON.get(key2);
                                configurationData.put(key2, value);
                                // Class.forName only checks that the named class can be loaded; a
                                // failure is logged and the value stays in configurationData.
                                if (key2.equalsIgnoreCase("android_package") && value != null) {
                                    String className = (String)value;
                                    try {
                                        Class.forName(className);
                                    } catch (ClassNotFoundException e) {
                                        
                                        NxLogger.error(TAG, "[NxAdapterConfiguration] " + e.getMessage());
                                    }
                                }
                            }
                        } else {
                            configurationData.put(key, dataJSON.get(key));
                        }
                    }
                }
            }
            
            if (adaptersJSON.has("events_supported")) {
                JSONObject eventsSupported = adaptersJSON.getJSONObject("events_supported");
                Iterator<String> eventsIterator = eventsSupported.keys();
                while (eventsIterator.hasNext()) {
                    String eventName = eventsIterator.next();
                    JSONObject eventsObject = eventsSupported.getJSONObject(eventName);
                    JSONArray parameters = eventsObject.getJSONArray("parameters");
                    // Parameters are keyed by column name, so two parameters with the same name
                    // leave only the later one.
                    Map<String, ColumnSpec> parameterMap = new HashMap<>();
                    for (int i = 0; i < parameters.length(); i++) {
                        ColumnSpec adapterColumnSpec = new ColumnSpec(parameters.getJSONObject(i));
                        parameterMap.put(adapterColumnSpec.getColumnName(), adapterColumnSpec);
                    }
                    supportedEvents.put(eventName, parameterMap);
                }
            }
        } catch (JSONException e) {     
            NxLogger.error(TAG, "[NxAdapterConfiguration] " + e.getMessage());
        }
    }
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    public String getAdapterIdentifier(){
        return this.adapterIdentifier;
    }
    
    /**
     * Returns the live map, so a caller's changes are seen by this object.
     */
    public Map<String, Object> getConfigurationData() {
        return this.configurationData;
    }
    
    public String getLoggingLevel() {
        return this.loggingLevel;
    }

    public Map<String, Map<String, ColumnSpec>> getSupportedEvents() {
        return this.supportedEvents;
    }
    
    /**
     * Passes only if the event is listed and each of its parameters is present, non-null and
     * accepted by its ColumnSpec; the first failure logs and returns false. Keys in dataLine that
     * are not parameters are never checked, and an event with an empty parameter list accepts any
     * data. For example, with parameters {amount}, data {amount: null} fails, while {amount: 5,
     * note: "x"} passes if 5 is valid for amount.
     */
    public boolean validateEventData(String eventName, Map<String, Object> dataLine) {
        if (supportedEvents.containsKey(eventName)) {
            Map<String, ColumnSpec> parameterLine = supportedEvents.get(eventName);
            Set<String> parameterKeys = parameterLine.keySet();
            for (String key : parameterKeys) {
                if (dataLine.get(key) == null) {
                    NxLogger.error(TAG, "[validateEventData] Parameter %s was null for adapter %s", key, this.adapterIdentifier);
                    return false;
                } else {
                    if (!parameterLine.get(key).validateValue(dataLine.get(key))) {
                        NxLogger.error(TAG, "[validateEventData] Parameter %s failed validation for adapter %s", key, this.adapterIdentifier);
                        return false;
                    }
                }
            }
        } else {
            NxLogger.error(TAG, "[validateEventData] Event %s not supported by adapter %s", eventName, this.adapterIdentifier);
            return false;
        }
        return true;
    }
}
