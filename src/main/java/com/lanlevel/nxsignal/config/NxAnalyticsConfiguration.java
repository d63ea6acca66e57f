/*
 * Builds the analytics configuration from one JSON object: the client settings, the adapter
 * configurations, and a spec for each event that joins the common parameters with the event's own.
 * Problems found along the way are gathered as strings in configErrors instead of being thrown.
 * isValid reports the configuration usable only when that list is empty and the client settings
 * are valid. validateEventData then checks a data map against the spec chosen by its event_type
 * value.
 */
package com.lanlevel.nxsignal.config;

import com.lanlevel.nxsignal.logging.NxLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NxAnalyticsConfiguration {
    private static final String TAG = "NxAnalyticsConfiguration";
    
    /**
     * Collects messages from JSON failures, column collisions and invalid column specs; getErrors
     * returns this same list.
     */
    private List<String> configErrors = new ArrayList<>();
    private static final String SOURCE_SDK = "sdk";
    private static final String SOURCE_DEVELOPER = "developer";
    /**
     * One EventSpec per event name under "events"; events built before a JSONException in
     * populateEventSpecs stay here.
     */
    private Map<String, EventSpec> eventsByName = new HashMap<>();
    private NxClientAnalyticsConfig clientConfig;
    /**
     * Stays null when construction fails before the adapters array is read, which
     * NxAdapterManager.startAdapters treats as no adapter configurations.
     */
    private Map<String, NxAdapterConfiguration> adapters;
    
    //constructor
    NxAnalyticsConfiguration(JSONObject config) {
        // A JSONException here is logged and recorded as a config error, and the remaining steps
        // are skipped. For example, a missing "adapters" array leaves adapters null and no event
        // specs are built, so the configuration is not valid.
        try {
            JSONObject clientConfigJSON = config.getJSONObject("analytics_configuration");
            this.clientConfig = new NxClientAnalyticsConfig(clientConfigJSON);
            
            JSONArray adapterArray = config.getJSONArray("adapters");
            parseAdapterConfigurations(adapterArray);

            populateEventSpecs(config);
        } catch (JSONException ex) {
            Logger.getLogger(NxAnalyticsConfiguration.class.getName()).log(Level.SEVERE, null, ex);
            configErrors.add(ex.getMessage());
        }
    }
    
    /**
     * Returns up to two messages, one if the column name is already in columnNameMap and one if
     * the short name is already in shortNameMap. Callers never store a null short name, so a
     * column without one can only collide by column name.
     */
    private static List<String> checkCollisions(Map<String, ColumnSpec> shortNameMap, Map<String, ColumnSpec> columnNameMap, ColumnSpec columnSpec, String source) {
        List<String> errors = new ArrayList<>();
        if (columnNameMap.containsKey(columnSpec.getColumnName())) {
            String error = "Config collision in " + source + " for column name " + columnSpec.getColumnName();
            errors.add(error);
        }
        if (shortNameMap.containsKey(columnSpec.getShortname())) {
            String error = "Config collision in " + source + " for short name " + columnSpec.getShortname();
            errors.add(error);
        }
        return errors;
    }
    
    /**
     * Keyed by adapter identifier, so a later entry with the same identifier replaces an earlier
     * one.
     */
    private void parseAdapterConfigurations(JSONArray adapterArray){
        adapters = new HashMap<>();
        if (adapterArray.length() != 0) {
            for (int i = 0; i < adapterArray.length(); i++) {
                // NxAdapterConfiguration catches its own parse errors, so this catch covers an
                // element that is not a JSON object; such an element is logged and skipped without
                // being added to configErrors.
                try {
                    JSONObject adaptersJSON = adapterArray.getJSONObject(i);
                    NxAdapterConfiguration adapterConfig = new NxAdapterConfiguration(adaptersJSON);
                    adapters.put(adapterConfig.getAdapterIdentifier(), adapterConfig);
                } catch (JSONException e) {
                    NxLogger.error(TAG, "[parseAdapterConfigurations] " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * Common columns are parsed first because every event copies them: their names start each
     * event's ordered column list and their specs start each event's column map.
     */
    private void populateEventSpecs(JSONObject configJSON) {
        
        List<String> commonColumnSpecList = new ArrayList<>();
        Map<String, ColumnSpec> commonColumnSpecMap = new HashMap<>();
        Map<String, ColumnSpec> shortNameColumnSpecMap = new HashMap<>();
        Map<String, ColumnSpec> columnNameColumnSpecMap = new HashMap<>();
        
        try {

            JSONArray commonColumnsJSON = configJSON.getJSONArray("parameters_for_all_events");
            
            for (int i = 0; i < commonColumnsJSON.length(); i++) {
                JSONObject commonColumnJSON = commonColumnsJSON.getJSONObject(i);
                ColumnSpec cs = new ColumnSpec(commonColumnJSON);
                // Common columns whose spec is not supported are dropped without any error; event
                // columns below have no such check.
                if (cs.isSupportedColumnSpec()) {
                    if (cs.isValid()) {
                        List<String> collisions = checkCollisions(shortNameColumnSpecMap, columnNameColumnSpecMap, cs, "parameters_for_all_events");
                        // A colliding column is not added, and its messages go to configErrors,
                        // which makes isValid false.
                        if (!collisions.isEmpty()) { 
                            configErrors.addAll(collisions);
                        } else {
                            commonColumnSpecMap.put(cs.getColumnName(), cs);
                            commonColumnSpecList.add(cs.getColumnName());
                            columnNameColumnSpecMap.put(cs.getColumnName(), cs);
                            if (cs.getShortname() != null) {
                                shortNameColumnSpecMap.put(cs.getShortname(), cs);
                            }
                        }
                    } else {
                        String error = "Invalid Column Spec: " + commonColumnJSON.toString() + 
                                    " in parameters_for_all_events";
                        configErrors.add(error);

                        //add all errors from this column
                        configErrors.addAll(cs.getErrors());
                    }
                }
            }

            JSONObject eventsJSON = configJSON.getJSONObject("events");
            Iterator<String> eventNameIt = eventsJSON.keys();
            while (eventNameIt.hasNext()) {
                Map<String, ColumnSpec> columnSpecMap = new HashMap<>();
                //put in common columns
                columnSpecMap.putAll(commonColumnSpecMap);
                // An event's columns are checked against the common columns and each other, not
                // against other events' columns.
                Map<String, ColumnSpec> eventShortNameMap = new HashMap<>(shortNameColumnSpecMap);
                
                String eventName = eventNameIt.next();
                JSONObject specJSON = eventsJSON.getJSONObject(eventName);
                JSONArray columnsJSON = specJSON.getJSONArray("parameters");
                                
                //List to preserve order
                List<String> eventSpecList = new ArrayList<>();
                //put in common columns
                eventSpecList.addAll(commonColumnSpecList);
                
                // Example: a common column a with short name x and an event column b that also
                // uses short name x give a short-name collision, b is left out, and the event's
                // columns are just [a].
                for (int i = 0; i < columnsJSON.length(); i++) {
                    JSONObject columnJSON = columnsJSON.getJSONObject(i);
                    
                    ColumnSpec cs = new ColumnSpec(columnJSON);
                    if (cs.isValid()) {
                        
                        // columnSpecMap serves as the column-name map here, since it already holds
                        // the common columns and the event's earlier columns.
                        List<String> collisions = checkCollisions(eventShortNameMap, columnSpecMap, cs, "parameters_for_all_events");
                        if (!collisions.isEmpty()) { 
                            configErrors.addAll(collisions);
                        } else {
                            columnSpecMap.put(cs.getColumnName(), cs);
                            eventSpecList.add(cs.getColumnName());
                            if (cs.getShortname() != null) {
                                eventShortNameMap.put(cs.getShortname(), cs);
                            }
                        }
                    } else {
                        String error = "Invalid Column Spec: " + columnJSON.toString() + 
                                " in parameters";
                        configErrors.add(error);

                        //add all errors from this column
                        configErrors.addAll(cs.getErrors());
                    }
                }

                // The priority is required; without it getInt throws, and this event and every
                // event after it in key order are not built.
                EventSpec eventSpec = new EventSpec(eventName, specJSON.getInt("priority"), eventSpecList, columnSpecMap);
                eventsByName.put(eventName, eventSpec);
                
            }
        } catch (JSONException ex) {
            configErrors.add(ex.getMessage());
        }
    }
    
    /**
     * Requires data to contain event_type. The spec's columns are checked in their stored order: a
     * missing value fails only for a column that is supported and required, and a present one must
     * pass validateValue. Then every key of data must be one of the spec's columns. Because
     * event_type is itself a key of data, it must also be a column of the spec, or the second loop
     * rejects it as extra.
     */
    public boolean validateEventData(Map<String, Object> data) {
        
        //select the event spec
        String eventTypeName = data.get("event_type").toString();
        EventSpec eventSpec = eventsByName.get(eventTypeName);
        if (eventSpec != null) {
            for (String columnName : eventSpec.getEventColumnList()) {
                ColumnSpec columnSpec = eventSpec.getColumnSpecMap().get(columnName);
                Object val = data.get(columnName);
                if (val == null) {
                    if (columnSpec.isSupportedColumnSpec() && columnSpec.isRequired()) {
                        NxLogger.error(TAG, "[validateEventData] Parameter %s is missing.", columnName);
                        return false;
                    }
                } else if (!columnSpec.validateValue(val)) {
                    NxLogger.error(TAG, "[validateEventData] Parameter %s failed validation.", columnName);
                    return false;
                }
            }
            
            for (String key : data.keySet()) {
                ColumnSpec columnSpec = eventSpec.getColumnSpecMap().get(key);
                if (columnSpec == null) {
                    NxLogger.error(TAG, "[validateEventData] Extra parameter %s found.", key);
                    return false;
                }
            }
                        
        } else {
            NxLogger.error(TAG, "[validateEventData] Event %s not supported.", eventTypeName);
            return false;
        }
        
        return true;
    }
    
    public List<String> getErrors() {
        return this.configErrors;
    }
    
    public boolean isValid() {
        return ((this.configErrors.isEmpty()) && (clientConfig.isValid()));
    }
    
    /**
     * The name must be one parsed from "events"; for any other name, get returns null and the call
     * throws NullPointerException.
     */
    public Map<String, ColumnSpec> getColumnSpecMap(String logType) {
        return eventsByName.get(logType).getColumnSpecMap();
    }
    
    public int getPriorityForEvent(String eventType) {
        return eventsByName.get(eventType).getPriority();
    }
    
    public NxClientAnalyticsConfig getClientConfig() {
        return this.clientConfig;
    }
    
    /**
     * Returns the same object as getClientConfig.
     */
    public NxClientAnalyticsConfig getAnalyticsConfig() {
        return this.clientConfig;
    }
    
    public NxAdapterConfiguration getAdapterConfig(String adapterName) {
        return this.adapters.get(adapterName);
    }

    public Map<String, NxAdapterConfiguration> getAllAdapterConfigurations() {
        return this.adapters;
    }
}
