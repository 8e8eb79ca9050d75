/*
 * Holds about-us details and persists a single instance in shared preferences as Gson JSON passed
 * through UserDefault's Base64 helpers. storeAboutUsObject serializes and encodes the object, and
 * readAboutUsObject reverses both steps under the same preference key, so the two methods must
 * keep using the same key and encoding.
 */
package com.calmero.tubgrocery.models;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calmero.tubgrocery.commons.UserDefault;

import java.io.UnsupportedEncodingException;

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
        String aboutUsStrBase64 = UserDefault.getStringSharedPreference(context, UserDefault.getTagAboutUsObjectKey());
        String aboutUsData = UserDefault.fromBase64String(aboutUsStrBase64);
        AboutUsObject aboutUsObject = null;
        // Empty decoded text means nothing was stored, and null is returned without calling Gson.
        if(!TextUtils.isEmpty(aboutUsData)) {
            Gson gson = new Gson();
            // Gson fills fields by name, so renaming a field loses data stored under the old name,
            // and keys missing from the stored text leave their fields null.
            aboutUsObject = gson.fromJson(aboutUsData, AboutUsObject.class);
        }
        return aboutUsObject;
    }

    public static void storeAboutUsObject(Context context, AboutUsObject aboutUsObject) throws UnsupportedEncodingException {
        Gson gson = new Gson();
        // A null argument serializes as the JSON text null, which reads back as a null object.
        String aboutUsData = gson.toJson(aboutUsObject);
        String aboutUsStrBase64 = UserDefault.toBase64String(aboutUsData);
        UserDefault.setStringSharedPreference(context, UserDefault.getTagAboutUsObjectKey(), aboutUsStrBase64);
    }
}
