/*
 * Shows a short toast from any thread. The error and success entry points both go through
 * showToast, so the two look the same.
 */
package com.calmero.tubgrocery.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts that may be called from any thread: the toast is posted to the main looper. The
 * application context keeps it showing after the calling activity finishes.
 */
public class RLToast {

    public static void showToastWithError(Context context, String message) {
        showToast(context, message);
    }

    public static void showToastWithSuccess(Context context, String message) {
        showToast(context, message);
    }

    private static void showToast(final Context context, final String message) {
        // Posted even when called on the main thread, so the toast appears on the next pass of the
        // loop rather than at once.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable(){
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
