/*
 * Holds the signed-in customer's id, email and password. readAccountObject and storeAccountObject
 * convert the whole object to and from Gson JSON, wrapped by UserDefault's Base64 helpers, under
 * one preferences key, so every store overwrites the previous account.
 */
package com.calmero.tubgrocery.models;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calmero.tubgrocery.commons.UserDefault;

import java.io.UnsupportedEncodingException;

/**
 * The signed-in customer, cached as Base64-wrapped Gson JSON under a single preferences key. The
 * values are kept plain, as LoginActivity decodes them.
 */
public class AccountObject {
    /**
     * Gson uses these field names as JSON keys, so renaming one stops data stored earlier from
     * filling it.
     */
    private String customer_id;
    private String customerEmail;
    private String customerPassword;

    public String getCustomer_id() {
        return customer_id;
    }

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public String getCustomerPassword() {
        return customerPassword;
    }

    public void setCustomerPassword(String customerPassword) {
        this.customerPassword = customerPassword;
    }

    /**
     * Returns null when nothing is stored, or after null was stored on sign-out.
     */
    public static AccountObject readAccountObject(Context context) throws UnsupportedEncodingException {
        String accountStrBase64 = UserDefault.getStringSharedPreference(context, UserDefault.getTagAccountObjectKey());
        String accountData = UserDefault.fromBase64String(accountStrBase64);
        AccountObject accountObject = null;
        // When the decoded text is null or empty, Gson is skipped and null is returned.
        if(!TextUtils.isEmpty(accountData)) {
            Gson gson = new Gson();
            accountObject = gson.fromJson(accountData, AccountObject.class);
        }
        return accountObject;
    }

    /**
     * Overwrites the stored account. Storing null signs the customer out.
     */
    public static void storeAccountObject(Context context, AccountObject accountObject) throws UnsupportedEncodingException {
        Gson gson = new Gson();
        // Gson writes a null object as the text null, which Gson parses back to a null account;
        // fields left null are not written.
        String accountData = gson.toJson(accountObject);
        String accountStrBase64 = UserDefault.toBase64String(accountData);
        UserDefault.setStringSharedPreference(context, UserDefault.getTagAccountObjectKey(), accountStrBase64);
    }
}
