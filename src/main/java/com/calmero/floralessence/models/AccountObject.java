/*
 * Saves and loads the account as one preference entry. storeAccountObject turns the object into
 * Gson JSON, Base64-encodes it through UserDefault and writes it under the account key.
 * readAccountObject reads that key, decodes it and parses it back. The two must keep using the
 * same key and encoding.
 */
package com.calmero.floralessence.models;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calmero.floralessence.commons.UserDefault;

import java.io.UnsupportedEncodingException;

/**
 * The logged-in customer, cached in shared preferences as Base64-encoded Gson JSON. The values are
 * kept as plain text, already decoded from the login reply.
 */
public class AccountObject {
    /**
     * The field names are the keys of the stored JSON. Renaming one means an account saved earlier
     * reads back with that field null.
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
     * Returns null when nothing is stored, and also after a null was stored on logout.
     */
    public static AccountObject readAccountObject(Context context) throws UnsupportedEncodingException {
        String base64Str = UserDefault.getStringSharedPreference(context, UserDefault.getTagAccountObjectKey());
        String data = UserDefault.fromBase64String(base64Str);
        AccountObject accountObject;
        // TextUtils.isEmpty treats both null and "" as empty, so a missing or blank entry returns
        // null without calling Gson.
        if (!TextUtils.isEmpty(data)) {
            Gson gson = new Gson();
            accountObject = gson.fromJson(data, AccountObject.class);
        } else {
            accountObject = null;
        }
        return accountObject;
    }

    /**
     * Overwrites the stored account. Storing null writes the JSON "null", which reads back as
     * null.
     */
    public static void storeAccountObject(Context context, AccountObject accountObject) throws UnsupportedEncodingException {
        Gson gson = new Gson();
        // Gson writes a null account as the text "null", which still gets Base64-encoded and
        // stored.
        String data = gson.toJson(accountObject);
        String dataBase64Str = UserDefault.toBase64String(data);
        UserDefault.setStringSharedPreference(context, UserDefault.getTagAccountObjectKey(), dataBase64Str);
    }
}
