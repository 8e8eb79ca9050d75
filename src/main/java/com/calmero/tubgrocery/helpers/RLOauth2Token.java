/*
 * Keeps an access token and its absolute expiry time in shared preferences through UserDefault,
 * and treats the token as unusable once that time has passed.
 */
package com.calmero.tubgrocery.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.calmero.tubgrocery.commons.UserDefault;

public class RLOauth2Token {

    public boolean isValid(String accessToken, long expiryTime) {
        // expiryTime is epoch milliseconds, and the token counts as expired from that exact
        // instant onward.
        if(TextUtils.isEmpty(accessToken) || System.currentTimeMillis() >= expiryTime) {
            return false;
        }
        return true;
    }

    public String readAccessToken(Context context) {
        String accessToken = UserDefault.getStringSharedPreference(context, UserDefault.getTagAccessToken());
        String strExpiryTime = UserDefault.getStringSharedPreference(context, UserDefault.getTagExpiryTime());
        // A missing expiry stays 0, which is always in the past, so a token with no stored expiry
        // is treated as invalid.
        long expiryTime = 0;
        if(!TextUtils.isEmpty(strExpiryTime)) {
            expiryTime = Long.parseLong(strExpiryTime);
        }
        if(!isValid(accessToken, expiryTime)) {
            accessToken = "";
        }
        return accessToken;
    }

    public void storeToken(Context context, String accessToken, String expiryTime) {
        // expires_in is in seconds, so "3600" received at time T is stored as T + 3,600,000 ms.
        // Long.parseLong throws NumberFormatException on non-numeric text.
        long mExpiryTime = System.currentTimeMillis() + Long.parseLong(expiryTime) * 1000;

        UserDefault.setStringSharedPreference(context, UserDefault.getTagAccessToken(), accessToken);
        UserDefault.setStringSharedPreference(context, UserDefault.getTagExpiryTime(), String.valueOf(mExpiryTime));
    }
}
