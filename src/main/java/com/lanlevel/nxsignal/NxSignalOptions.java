/*
 * Holds the start options as plain mutable fields whose getters and setters do no checking.
 * Environment, log level and config start null, launch-event tracking starts on, and console
 * logging starts off.
 */
package com.lanlevel.nxsignal;

/**
 * Options given to NxSignal.start. The config string, when set, is used instead of the embedded
 * nxconfig.json.
 */
public class NxSignalOptions {
    /**
     * Names the entry of the client config's api_server_url map that gives the server
     * NxEventHandler posts events to.
     */
    private String environment;
    /**
     * On unless set otherwise, so launch events are tracked by default.
     */
    private boolean autoTrackLaunchEvents = true;
    private boolean outputLoggingToConsole = false;
    private String logLevel;
    private String config;

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public boolean isAutoTrackLaunchEvents() {
        return autoTrackLaunchEvents;
    }

    public void setAutoTrackLaunchEvents(boolean autoTrackLaunchEvents) {
        this.autoTrackLaunchEvents = autoTrackLaunchEvents;
    }

    public boolean isOutputLoggingToConsole() {
        return outputLoggingToConsole;
    }

    public void setOutputLoggingToConsole(boolean outputLoggingToConsole) {
        this.outputLoggingToConsole = outputLoggingToConsole;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
