/*
 * Reads, checks and saves an access token and its absolute expiry time in milliseconds, both kept
 * as strings in shared preferences through UserDefault. readAccessToken returns an empty string
 * for any token that isValid rejects, and storeToken turns a lifetime in seconds into that
 * absolute time.
 */
package com.calmero.floralessence.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.calmero.floralessence.commons.UserDefault;

public class RLOauth2Token {

    public boolean isValid(final String accessToken, final long expiryTime) {
        // An expiry of 0, used when none is stored, makes any token count as expired against a
        // current clock.
        return !(TextUtils.isEmpty(accessToken)) && System.currentTimeMillis() < expiryTime;
    }

    public String readAccessToken(Context context) {
        String accessToken = UserDefault.getStringSharedPreference(context, UserDefault.getTagAccessToken());
        String expiryTimeStr = UserDefault.getStringSharedPreference(context, UserDefault.getTagExpiryTime());
        long expiryTime = 0;
        if (!TextUtils.isEmpty(expiryTimeStr)) {
            // A stored value that is not a whole number would throw NumberFormatException here.
            expiryTime = Long.parseLong(expiryTimeStr);
        }
        if (!isValid(accessToken, expiryTime)) {
            accessToken = "";
        }

        return accessToken;
    }

    /**
     * For example, expires_in "3600" at now = 1,000,000 ms stores 1,000,000 + 3,600,000 = 4,600,000.
     */
    public void storeToken(Context context, final String accessToken, final String expiryTime) {

        // expiryTime is given in seconds; store the absolute expiry in milliseconds
        long mExpiryTime = System.currentTimeMillis() + Long.parseLong(expiryTime) * 1000;

        UserDefault.setStringSharedPreference(context, UserDefault.getTagAccessToken(), accessToken);
        UserDefault.setStringSharedPreference(context, UserDefault.getTagExpiryTime(), String.valueOf(mExpiryTime));
    }

}
