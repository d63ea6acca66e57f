package com.lanlevel.nxsignal.logging;

import android.util.Log;

/**
 * The SDK's log. Messages under the current level are dropped; the rest go to android.util.Log
 * while console output is on.
 */
public class NxLogger {
    private static int currentLogLevel = Log.VERBOSE;
    private static boolean isOutputLoggingToConsole = false;

    /**
     * Takes a level name (verbose, info, warn, error, fatal) in any case. An unknown or null name
     * keeps the current level.
     */
    public static void setCurrentLogLevelFromString(String level) {
        if (level == null) {
            return;
        }
        switch (level.toLowerCase()) {
            case "verbose": currentLogLevel = Log.VERBOSE; break;
            case "info": currentLogLevel = Log.INFO; break;
            case "warn": currentLogLevel = Log.WARN; break;
            case "error": currentLogLevel = Log.ERROR; break;
            case "fatal": currentLogLevel = Log.ASSERT; break;
            default: break;
        }
    }

    public static void setIsOutputLoggingToConsole(boolean isOutput) {
        isOutputLoggingToConsole = isOutput;
    }

    public static void verbose(String tag, String format, Object... args) {
        log(Log.VERBOSE, tag, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        log(Log.INFO, tag, format, args);
    }

    public static void warn(String tag, String format, Object... args) {
        log(Log.WARN, tag, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        log(Log.ERROR, tag, format, args);
    }

    public static void fatal(String tag, String format, Object... args) {
        log(Log.ASSERT, tag, format, args);
    }

    private static void log(int level, String tag, String format, Object... args) {
        if (level < currentLogLevel || !isOutputLoggingToConsole) {
            return;
        }
        // Plain text is passed through as it is, so a '%' in it needs no escaping.
        String message = args.length == 0 ? String.valueOf(format) : String.format(format, args);
        Log.println(level, tag, message);
    }
}
