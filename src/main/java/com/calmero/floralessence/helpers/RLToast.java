/*
 * The error and success methods end in the same helper, so they differ only in name: each posts a
 * LENGTH_SHORT toast to the main looper.
 */
package com.calmero.floralessence.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts for errors and successes. They may be shown from any thread, OkHttp callbacks
 * included: the toast is posted to the main looper.
 */
public class RLToast {

    public static void showToastWithError(Context context, String message) {
        showToast(context, message);
    }

    public static void showToastWithSuccess(Context context, String message) {
        showToast(context, message);
    }

    /**
     * Uses the application context, so a toast shown just before the activity finishes stays on
     * screen.
     */
    private static void showToast(Context context, final String message) {
        final Context appContext = context.getApplicationContext();
        // A new Handler on the main looper for each call; the toast is created and shown inside
        // the posted runnable, because Toast needs a looper thread.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
