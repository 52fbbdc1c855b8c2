/*
 * Static info, warning and error calls take a tag and a message and discard both.
 */
package com.zalroto.drblue.util;

// All logging methods are no-ops.
public class Logger {
    public static void logInfo(String TAG, String message) {
    }

    public static void logWarning(String TAG, String message) {
    }

    public static void logError(String TAG, String message) {
    }
}
