/*
 * Holds the about-us details as a Gson bean and persists it as Base64-encoded JSON in one shared
 * preference. storeAboutUsObject serializes the whole object and replaces whatever was stored.
 * readAboutUsObject reverses those steps and returns null when nothing is stored.
 */
package com.calmero.floralessence.models;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calmero.floralessence.commons.UserDefault;

import java.io.UnsupportedEncodingException;

/**
 * Gson maps each private field to a JSON key of the same name, so renaming a field drops that
 * value from data stored before the change.
 */
public class AboutUsObject {
    private String addrType;
    private String address;
    private String moreInfo;
    private String logoUrl;
    private String imgPath;

    public String getAddrType() {
        return addrType;
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMoreInfo() {
        return moreInfo;
    }

    public void setMoreInfo(String moreInfo) {
        this.moreInfo = moreInfo;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public static AboutUsObject readAboutUsObject(Context context) throws UnsupportedEncodingException {
        String base64Str = UserDefault.getStringSharedPreference(context, UserDefault.getTagAboutUsObjectKey());
        String data = UserDefault.fromBase64String(base64Str);
        AboutUsObject aboutUsObject;
        // An empty decoded string means nothing was stored, so null is returned without calling
        // Gson.
        if (!TextUtils.isEmpty(data)) {
            Gson gson = new Gson();
            aboutUsObject = gson.fromJson(data, AboutUsObject.class);
        } else {
            aboutUsObject = null;
        }
        return aboutUsObject;
    }

    public static void storeAboutUsObject(Context context, AboutUsObject aboutUsObject) throws UnsupportedEncodingException {
        Gson gson = new Gson();
        // Passing null produces the JSON text null, which readAboutUsObject later parses back to
        // null.
        String data = gson.toJson(aboutUsObject);
        String dataBase64Str = UserDefault.toBase64String(data);
        UserDefault.setStringSharedPreference(context, UserDefault.getTagAboutUsObjectKey(), dataBase64Str);
    }
}
