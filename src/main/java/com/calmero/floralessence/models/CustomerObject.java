/*
 * Holds buyer and recipient details as a Gson bean and saves them as Base64-encoded JSON in one
 * shared preference. storeCustomerObject serializes the whole object, replacing any earlier copy.
 * readCustomerObject decodes it and returns null when nothing is stored, so a caller can tell
 * saved details from none.
 */
package com.calmero.floralessence.models;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calmero.floralessence.commons.UserDefault;

import java.io.UnsupportedEncodingException;

/**
 * Field names become the JSON keys Gson writes, so renaming one loses that value in data stored
 * before the change.
 */
public class CustomerObject {
    private String buyerName;
    private String buyerMobile;
    private String pickUp;
    private String message;
    private String recipientName;
    private String recipientMobile;
    private String recipientAddr;
    /**
     * Named recipientState here but state in AddressObject, so the two classes produce different
     * JSON keys and this value does not carry over if one's JSON is read as the other.
     */
    private String recipientState;
    private String recipientPostal;

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerMobile() {
        return buyerMobile;
    }

    public void setBuyerMobile(String buyerMobile) {
        this.buyerMobile = buyerMobile;
    }

    public String getPickUp() {
        return pickUp;
    }

    public void setPickUp(String pickUp) {
        this.pickUp = pickUp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public String getRecipientMobile() {
        return recipientMobile;
    }

    public void setRecipientMobile(String recipientMobile) {
        this.recipientMobile = recipientMobile;
    }

    public String getRecipientAddr() {
        return recipientAddr;
    }

    public void setRecipientAddr(String recipientAddr) {
        this.recipientAddr = recipientAddr;
    }

    public String getRecipientState() {
        return recipientState;
    }

    public void setRecipientState(String recipientState) {
        this.recipientState = recipientState;
    }

    public String getRecipientPostal() {
        return recipientPostal;
    }

    public void setRecipientPostal(String recipientPostal) {
        this.recipientPostal = recipientPostal;
    }

    public static CustomerObject readCustomerObject(Context context) throws UnsupportedEncodingException {
        String base64Str = UserDefault.getStringSharedPreference(context, UserDefault.getTagCustomerObjectKey());
        String data = UserDefault.fromBase64String(base64Str);
        CustomerObject customerObject;
        // An empty decoded string returns null before Gson is called.
        if (!TextUtils.isEmpty(data)) {
            Gson gson = new Gson();
            customerObject = gson.fromJson(data, CustomerObject.class);
        } else {
            customerObject = null;
        }
        return customerObject;
    }

    public static void storeCustomerObject(Context context, CustomerObject customerObject) throws UnsupportedEncodingException {
        Gson gson = new Gson();
        // Gson's default settings leave null fields out of the JSON, so they read back as null.
        String data = gson.toJson(customerObject);
        String dataBase64Str = UserDefault.toBase64String(data);
        UserDefault.setStringSharedPreference(context, UserDefault.getTagCustomerObjectKey(), dataBase64Str);
    }
}
