/*
 * Wraps one shared OkHttpClient. execute sends a request unchanged and blocks until the response
 * arrives. enqueue starts a new thread for each call; that thread fetches a token from
 * RLOauth2Client, adds it as a Bearer header and hands the call to the client's own queue.
 */
package com.calmero.tubgrocery.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * One shared OkHttpClient for every request of the app.
 */
public class OkHttpHelper {
    /**
     * Created once when the class loads, so every call shares its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Plain synchronous call without a token; RLOauth2Client fetches the token through it.
     */
    public static Response execute(Request request) throws IOException {
        return client.newCall(request).execute();
    }

    /**
     * Gets the token off the main thread, since a refresh is a network call, and sends the request
     * with it. The callback runs once, on a background thread; without a token it gets onFailure.
     */
    public static void enqueue(final Context context, final Request request, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String accessToken = new RLOauth2Client().getCredential(context);
                if(TextUtils.isEmpty(accessToken)) {
                    callback.onFailure(request, new IOException("no access token"));
                    return;
                }
                // newBuilder keeps the URL, method and body; header replaces any Authorization
                // header the caller set.
                Request authRequest = request.newBuilder()
                        .header("Authorization", "Bearer " + accessToken)
                        .build();
                // Returns at once; OkHttp then calls the callback on one of its worker threads,
                // not on the main thread.
                client.newCall(authRequest).enqueue(callback);
            }
        }).start();
    }
}
