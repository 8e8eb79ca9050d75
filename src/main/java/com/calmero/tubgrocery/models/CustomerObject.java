/*
 * Holds buyer name and mobile, a pick-up value, a message, and recipient name, mobile, address,
 * state and postal code. It persists one instance in shared preferences as Gson JSON wrapped in
 * Base64 by UserDefault. storeCustomerObject replaces whatever was stored under the customer key.
 * readCustomerObject decodes and parses that entry back, or returns null when nothing is stored.
 */
package com.calmero.tubgrocery.models;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calmero.tubgrocery.commons.UserDefault;

import java.io.UnsupportedEncodingException;

public class CustomerObject {
    private String buyerName;
    private String buyerMobile;
    private String pickUp;
    private String message;
    /**
     * The recipient fields share names with AddressObject's recipientName, recipientMobile,
     * recipientAddr and recipientPostal, but the state is named recipientState here and state
     * there, so copying between the two classes must map that field by hand.
     */
    private String recipientName;
    private String recipientMobile;
    private String recipientAddr;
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
        String customerStrBase64 = UserDefault.getStringSharedPreference(context, UserDefault.getTagCustomerObjectKey());
        String customerData = UserDefault.fromBase64String(customerStrBase64);
        CustomerObject customerObject = null;
        // Empty decoded text means no stored customer, and null is returned without calling Gson.
        if(!TextUtils.isEmpty(customerData)) {
            Gson gson = new Gson();
            // JSON keys must match field names exactly, and keys absent from the stored text leave
            // the matching fields null.
            customerObject = gson.fromJson(customerData, CustomerObject.class);
        }
        return customerObject;
    }

    /**
     * The checked exception comes from the UserDefault calls and is passed on to the caller
     * unhandled.
     */
    public static void storeCustomerObject(Context context, CustomerObject customerObject) throws UnsupportedEncodingException {
        Gson gson = new Gson();
        // Gson leaves null fields out of its default output, and they read back as null.
        String customerData = gson.toJson(customerObject);
        String customerStrBase64 = UserDefault.toBase64String(customerData);
        UserDefault.setStringSharedPreference(context, UserDefault.getTagCustomerObjectKey(), customerStrBase64);
    }
}
