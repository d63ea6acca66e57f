package com.lanlevel.nxsignal.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * One parameter of an event, from {"name", "short_name", "type", "required"}. The types are
 * string, integer (a whole number), number and boolean. A spec of another type is not supported
 * by this SDK.
 */
public class ColumnSpec {
    private static final List<String> SUPPORTED_TYPES = Arrays.asList("string", "integer", "number", "boolean");

    private final String columnName;
    private final String shortname;
    private final String type;
    private final boolean required;
    private final List<String> errors = new ArrayList<>();

    public ColumnSpec(JSONObject spec) {
        columnName = spec.optString("name", null);
        shortname = spec.optString("short_name", null);
        type = spec.optString("type", null);
        required = spec.optBoolean("required", false);
        if (columnName == null || columnName.isEmpty()) {
            errors.add("Column spec has no name: " + spec);
        }
        if (type == null || type.isEmpty()) {
            errors.add("Column spec has no type: " + spec);
        }
    }

    public String getColumnName() {
        return columnName;
    }

    public String getShortname() {
        return shortname;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isValid() {
        return errors.isEmpty();
    }

    public List<String> getErrors() {
        return errors;
    }

    public boolean isSupportedColumnSpec() {
        return SUPPORTED_TYPES.contains(type);
    }

    /**
     * True when the value is of the column's type.
     */
    public boolean validateValue(Object value) {
        if ("string".equals(type)) {
            return value instanceof String;
        } else if ("integer".equals(type)) {
            return value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte;
        } else if ("number".equals(type)) {
            return value instanceof Number;
        } else if ("boolean".equals(type)) {
            return value instanceof Boolean;
        }
        return false;
    }
}
