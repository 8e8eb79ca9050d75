/*
 * Supplies an OAuth2 access token, reusing the stored one while it is still valid and otherwise
 * fetching a new one with a password grant. getCredential asks RLOauth2Token for the saved token.
 * An empty result leads to refreshCredential, which posts a form to the token URL through
 * OkHttpHelper and parses access_token and expires_in from the JSON reply. It passes them to
 * RLOauth2Token.storeToken so that later calls can reuse them. Failures are printed and end in an
 * empty string rather than an exception.
 */
package com.calmero.tubgrocery.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.calmero.tubgrocery.commons.DataUrls;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RLOauth2Client {
    private RLOauth2Token rlOauth2Token;

    public RLOauth2Client() {
        this.rlOauth2Token = new RLOauth2Token();
    }

    public String getCredential(Context context) {
        String accessToken = this.rlOauth2Token.readAccessToken(context);
        // readAccessToken returns empty text both when nothing is stored and when the stored token
        // has expired, so both cases lead to a refresh.
        if(TextUtils.isEmpty(accessToken)) {
            try {
                accessToken = this.refreshCredential(context);
            }
            catch(UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return accessToken;
    }

    private String refreshCredential(Context context) throws UnsupportedEncodingException {
        String usernameBase64 = DataUrls.getUserCode(), passwordBase64 = DataUrls.getAppPassword();
        RequestBody formBody = new FormEncodingBuilder()
                .add("grant_type", "password")
                .add("username", usernameBase64)
                .add("password", passwordBase64)
                .build();
        Request request = new Request.Builder()
                .url(DataUrls.getTokenUrl())
                .addHeader("Content-Type","application/x-wwww-form-urlencoded")
                .post(formBody)
                .build();
        try {
            Response response = OkHttpHelper.execute(request);
            String jsonData = response.body().string();
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                // getString throws JSONException when a key is missing, so a reply without either
                // field stores nothing and ends at the empty return.
                String accessToken = jsonObject.getString("access_token");
                String expiryTime = jsonObject.getString("expires_in");
                this.rlOauth2Token.storeToken(context, accessToken, expiryTime);
                return accessToken;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        // Reached after any network or JSON failure, so the caller gets empty text and nothing is
        // stored.
        return "";
    }

}
