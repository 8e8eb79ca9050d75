/*
 * Sends the app's HTTP requests. execute blocks on the caller's thread and sends the request
 * unchanged. enqueue starts a new thread for each call to get a token, copies the request with an
 * Authorization header, and hands the copy to OkHttp's asynchronous queue.
 */
package com.calmero.floralessence.helpers;

import android.content.Context;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * All requests go through one shared OkHttpClient. Calls to the api carry the OAuth2 bearer token;
 * the token request itself goes out plain through execute.
 */
public class OkHttpHelper {
    /**
     * Shared so that every call uses the same connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Synchronous call without a token. RLOauth2Client uses it for the token request, so it must
     * never ask for a token itself.
     */
    public static Response execute(Request request) throws IOException {
        return client.newCall(request).execute();
    }

    /**
     * Returns at once. The token is fetched on a background thread, because getCredential may
     * itself call the server; then the request is sent with it. The callback runs once, on a
     * background thread: onFailure when no token could be had.
     */
    public static void enqueue(final Context context, final Request request, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String accessToken = new RLOauth2Client().getCredential(context);
                if (accessToken.isEmpty()) {
                    callback.onFailure(request, new IOException("No access token"));
                    return;
                }
                // newBuilder copies the request, so the caller's Request never gets the header;
                // header replaces any Authorization value already set.
                Request authorizedRequest = request.newBuilder()
                        .header("Authorization", "Bearer " + accessToken)
                        .build();
                // The request the callback receives is then the authorized copy, not the caller's
                // original.
                client.newCall(authorizedRequest).enqueue(callback);
            }
        }).start();
    }
}
