/*
 * Writes debug messages to Logcat under one fixed tag while DEBUG_MODE is true.
 */
package com.calmero.tubgrocery.helpers;

import android.util.Log;

public class RLog {
    private static final String TAG = "MyAppTag";

    private static final boolean DEBUG_MODE = true;

    public static void d(String msg) {
        if(DEBUG_MODE)
            Log.d(TAG, msg);
    }

}
