/*
 * Holds one configured event as given: the constructor keeps the caller's list and map without
 * copying them, and the getters hand back those same objects, so changes made to them on either
 * side show in the spec. Nothing is checked on construction.
 */
package com.lanlevel.nxsignal.config;

import java.util.List;
import java.util.Map;

/**
 * An event of the configuration: its priority, its columns in order, and their specs by name.
 */
public class EventSpec {
    private final String eventName;
    private final int priority;
    private final List<String> eventColumnList;
    private final Map<String, ColumnSpec> columnSpecMap;

    public EventSpec(String eventName, int priority, List<String> eventColumnList, Map<String, ColumnSpec> columnSpecMap) {
        this.eventName = eventName;
        this.priority = priority;
        this.eventColumnList = eventColumnList;
        this.columnSpecMap = columnSpecMap;
    }

    public int getPriority() {
        return priority;
    }

    public List<String> getEventColumnList() {
        return eventColumnList;
    }

    public Map<String, ColumnSpec> getColumnSpecMap() {
        return columnSpecMap;
    }
}
