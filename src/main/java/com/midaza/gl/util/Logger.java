/*
 * Writes messages to the Android log under one fixed tag: log uses info level and debug uses debug
 * level.
 */
package com.midaza.gl.util;

import android.util.Log;

/**
 * 引擎日志
 */
public final class Logger {
    private static final String TAG = "MidazaMap";

    private Logger() {
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
