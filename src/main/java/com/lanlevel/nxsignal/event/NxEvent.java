package com.lanlevel.nxsignal.event;

import java.util.Map;

/**
 * A validated event: its type, its priority from the configuration, the data that is sent, and
 * extras that stay in the app.
 */
public class NxEvent {
    private final String eventType;
    private final int priority;
    private final Map<String, Object> data;
    private final Map<String, Object> extras;

    public NxEvent(String eventType, int priority, Map<String, Object> data, Map<String, Object> extras) {
        this.eventType = eventType;
        this.priority = priority;
        this.data = data;
        this.extras = extras;
    }

    public String getEventType() {
        return eventType;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
