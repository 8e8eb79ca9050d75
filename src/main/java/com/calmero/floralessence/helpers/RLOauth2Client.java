/*
 * Supplies an OAuth2 access token, reusing the one kept in shared preferences while it is still
 * valid and otherwise fetching a new one. getCredential first asks RLOauth2Token for the stored
 * token. Only when that comes back empty does refreshCredential post a password grant built from
 * the DataUrls user code and app password, parse the JSON reply, and hand the token and its
 * lifetime to RLOauth2Token.storeToken. Callers receive an empty string instead of an exception
 * when no token can be had.
 */
package com.calmero.floralessence.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.calmero.floralessence.commons.DataUrls;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RLOauth2Client {
    /**
     * Holds no token itself, because the token and expiry live in shared preferences, so every
     * client instance sees the same stored values.
     */
    private RLOauth2Token rlOauth2Token;

    public RLOauth2Client() {
        this.rlOauth2Token = new RLOauth2Token();
    }

    /**
     * Get the access_token. If a valid access_token is already stored in the
     * device SharedPreference (rlOauth2Token), that one is used. Otherwise a
     * new access_token is requested from the token endpoint and stored.
     *
     * @return String access_token, or an empty string if none could be obtained
     */
    public String getCredential(Context context) {
        String accessToken = rlOauth2Token.readAccessToken(context);
        if (TextUtils.isEmpty(accessToken)) {
            try {
                // Reached when the stored token is missing or expired; if refresh throws,
                // accessToken keeps the empty string readAccessToken returned, so this method
                // never returns null.
                accessToken = refreshCredential(context);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return accessToken;
    }

    private String refreshCredential(Context context) throws UnsupportedEncodingException {
        String userCode = DataUrls.getUserCode();
        String appPassword = DataUrls.getAppPassword();
        RequestBody body = new FormEncodingBuilder()
                .add("grant_type", "password")
                .add("username", userCode)
                .add("password", appPassword)
                .build();

        Request request = new Request.Builder()
                .url(DataUrls.getTokenUrl())
                .addHeader("Content-Type", "application/x-wwww-form-urlencoded")
                .post(body)
                .build();

        try {
            Response response = OkHttpHelper.execute(request);
            // The body is parsed whatever the HTTP status, so an error reply without access_token
            // or expires_in raises JSONException and ends in the empty-string return.
            String jsonData = response.body().string();
            JSONObject jobj;
            try {
                jobj = new JSONObject(jsonData);
                String accessToken = jobj.getString("access_token");
                String expiryTime = jobj.getString("expires_in");
                // Storing before returning means the next getCredential call reads this token
                // instead of making another request.
                rlOauth2Token.storeToken(context, accessToken, expiryTime);
                return accessToken;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Shared fallback for both network and JSON failures, reached after the stack trace is
        // printed.
        return "";
    }
}
