/*
 * Reads the client settings block. The api_server_url and config_server_url objects become maps,
 * and max_log_size, remote_logging, partner_id, app_id and config_version go into one map under
 * their own names, with config_version stored as sdk_version_config. Fields are read in that
 * order; the first JSONException stops reading, records its message and leaves later entries
 * unset, which makes isValid false.
 */
package com.lanlevel.nxsignal.config;

import com.lanlevel.nxsignal.utils.NxUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NxClientAnalyticsConfig {
    private Map<String, Object> config = new HashMap<>();
    private Map<String, Object> apiServerURLs;
    private Map<String, Object> configServerURLs;
    private Set<String> triggerEvents;
    private List<String> configErrors = new ArrayList<>();

    public NxClientAnalyticsConfig(JSONObject config) {
        try {
            apiServerURLs = NxUtils.convertJSONObjectToMap(config.getJSONObject("api_server_url"));
            configServerURLs = NxUtils.convertJSONObjectToMap(config.getJSONObject("config_server_url"));
            
            this.config.put("config_server_url", configServerURLs);
            this.config.put("api_server_url", apiServerURLs);
            
            this.config.put("max_log_size", config.getInt("max_log_size"));
            this.config.put("remote_logging", config.getBoolean("remote_logging"));
            this.config.put("partner_id", config.getString("partner_id"));
            this.config.put("app_id", config.getString("app_id"));
            this.config.put("sdk_version_config", config.getString("config_version"));
        } catch (JSONException ex) {
            configErrors.add(ex.getMessage());
        }
    }
    
    public Object getConfigValue(String key) {
        return config.get(key);
    }
    
    public String getApiUrl(String key) {
        // The key must be present; for a missing key, get returns null and toString throws.
        return this.apiServerURLs.get(key).toString();
    }
    
    public String getConfigServerURLs(String key) {
        // Unlike getApiUrl, a missing key yields null instead of an exception.
        return Objects.toString(this.configServerURLs.get(key), null);
    }
    
    public boolean isValid() {
        return this.configErrors.isEmpty();
    }
}
