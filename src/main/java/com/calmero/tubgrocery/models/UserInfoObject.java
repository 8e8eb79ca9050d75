/*
 * Holds a user code, pick-up and delivery details, status, an expiry date, a currency code and
 * sign, a mobile number and three bank type and number pairs. It persists one instance in shared
 * preferences as Base64-wrapped Gson JSON under one key. readUserInfoObject returns null when
 * nothing is stored. storeUserInfoObject overwrites the stored copy as a whole.
 */
package com.calmero.tubgrocery.models;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calmero.tubgrocery.commons.UserDefault;

import java.io.UnsupportedEncodingException;

public class UserInfoObject {
    private String userCode;
    private String pickUp;
    private String status;
    private String deliveryInfo;
    private String pickUpAddr;
    /**
     * Kept as the text received, with no parsing or comparison against the current time in this
     * class.
     */
    private String expiryDate;
    private String currencyCode;
    private String dollarSign;
    private String mobile;
    /**
     * The three bank pairs are flat numbered fields rather than a list. bankTypeN goes with
     * bankNumberN, and adding a fourth pair means adding new fields and accessors.
     */
    private String bankType1;
    private String bankNumber1;
    private String bankType2;
    private String bankNumber2;
    private String bankType3;
    private String bankNumber3;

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

    /**
     * Reads the Base64 text under the user-info key, decodes it through UserDefault and parses the
     * result with Gson.
     */
    public static UserInfoObject readUserInfoObject(Context context) throws UnsupportedEncodingException {
        String userInfoStrBase64 = UserDefault.getStringSharedPreference(context, UserDefault.getTagUserInfoObjectKey());
        String userInfoData = UserDefault.fromBase64String(userInfoStrBase64);
        UserInfoObject userInfoObject = null;
        // Empty decoded text means no stored user info, and null is returned without calling Gson.
        if(!TextUtils.isEmpty(userInfoData)) {
            Gson gson = new Gson();
            // Fields map to JSON keys by exact name, so renaming a field such as bankNumber1 drops
            // that value from data saved before the rename.
            userInfoObject = gson.fromJson(userInfoData, UserInfoObject.class);
        }
        return userInfoObject;
    }

    public static void storeUserInfoObject(Context context, UserInfoObject userInfoObject) throws UnsupportedEncodingException {
        Gson gson = new Gson();
        // Null fields are left out of Gson's default output and read back as null, so an unset
        // bank pair stays unset after a round trip.
        String userInfoData = gson.toJson(userInfoObject);
        String userInfoStrBase64 = UserDefault.toBase64String(userInfoData);
        // Each call replaces the whole stored object, and nothing is merged with earlier data.
        UserDefault.setStringSharedPreference(context, UserDefault.getTagUserInfoObjectKey(), userInfoStrBase64);
    }
}
