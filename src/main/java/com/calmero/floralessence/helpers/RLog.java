package com.calmero.floralessence.helpers;

import android.util.Log;

public class RLog {
    private static final boolean DEBUG_MODE = true;
    private static final String TAG = "MyAppTag";
    /**
     * Call this method to insert a debug message in the logs
     *
     * @param msg Message to insert in our logs
     */
    public static void d(String msg) {
        // Set DEBUG_MODE to false to silence every message. All entries share the single tag TAG.
        if (DEBUG_MODE) {
            Log.d(TAG, msg);
        }
    }
}
