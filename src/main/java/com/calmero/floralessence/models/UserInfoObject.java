/*
 * Holds account settings such as currency, contact, bank slots, pick-up and delivery details,
 * status and an expiry date as a Gson bean, and persists it as Base64-encoded JSON in one shared
 * preference. storeUserInfoObject serializes and overwrites the whole object. readUserInfoObject
 * decodes it and returns null when nothing has been stored. Every field is a plain string, so any
 * parsing of dates or status values is left to callers.
 */
package com.calmero.floralessence.models;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calmero.floralessence.commons.UserDefault;

import java.io.UnsupportedEncodingException;

public class UserInfoObject {
    private String currencyCode;
    private String dollarSign;
    private String mobile;
    /**
     * The three numbered type and number pairs are separate fields, each its own JSON key, so
     * adding a fourth pair needs new fields and accessors.
     */
    private String bankType1;
    private String bankNumber1;
    private String bankType2;
    private String bankNumber2;
    private String bankType3;
    private String bankNumber3;
    private String userCode;
    private String pickUp;
    private String status;
    private String deliveryInfo;
    private String pickUpAddr;
    /**
     * Stored and returned as raw text; nothing here parses it or compares it with the clock.
     */
    private String expiryDate;

    /**
     * Gson reads and writes the fields directly, so these accessors serve app code and do not
     * affect what is stored.
     */
    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getPickUp() {
        return pickUp;
    }

    public void setPickUp(String pickUp) {
        this.pickUp = pickUp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDeliveryInfo() {
        return deliveryInfo;
    }

    public void setDeliveryInfo(String deliveryInfo) {
        this.deliveryInfo = deliveryInfo;
    }

    public String getPickUpAddr() {
        return pickUpAddr;
    }

    public void setPickUpAddr(String pickUpAddr) {
        this.pickUpAddr = pickUpAddr;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getDollarSign() {
        return dollarSign;
    }

    public void setDollarSign(String dollarSign) {
        this.dollarSign = dollarSign;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getBankType1() {
        return bankType1;
    }

    public void setBankType1(String bankType1) {
        this.bankType1 = bankType1;
    }

    public String getBankNumber1() {
        return bankNumber1;
    }

    public void setBankNumber1(String bankNumber1) {
        this.bankNumber1 = bankNumber1;
    }

    public String getBankType2() {
        return bankType2;
    }

    public void setBankType2(String bankType2) {
        this.bankType2 = bankType2;
    }

    public String getBankNumber2() {
        return bankNumber2;
    }

    public void setBankNumber2(String bankNumber2) {
        this.bankNumber2 = bankNumber2;
    }

    public String getBankType3() {
        return bankType3;
    }

    public void setBankType3(String bankType3) {
        this.bankType3 = bankType3;
    }

    public String getBankNumber3() {
        return bankNumber3;
    }

    public void setBankNumber3(String bankNumber3) {
        this.bankNumber3 = bankNumber3;
    }

    public static UserInfoObject readUserInfoObject(Context context) throws UnsupportedEncodingException {
        String base64Str = UserDefault.getStringSharedPreference(context, UserDefault.getTagUserInfoObjectKey());
        String data = UserDefault.fromBase64String(base64Str);
        UserInfoObject userInfoObject;
        // An empty decoded string returns null before Gson is called, and a stored JSON null also
        // ends as null through Gson.
        if (!TextUtils.isEmpty(data)) {
            Gson gson = new Gson();
            userInfoObject = gson.fromJson(data, UserInfoObject.class);
        } else {
            userInfoObject = null;
        }
        return userInfoObject;
    }

    public static void storeUserInfoObject(Context context, UserInfoObject userInfoObject) throws UnsupportedEncodingException {
        Gson gson = new Gson();
        // Gson's default settings leave null fields out of the JSON, so they read back as null.
        String data = gson.toJson(userInfoObject);
        String dataBase64Str = UserDefault.toBase64String(data);
        UserDefault.setStringSharedPreference(context, UserDefault.getTagUserInfoObjectKey(), dataBase64Str);
    }

}
