/*
 * Holds one recipient address and persists a whole list of them as Base64-encoded JSON in a single
 * shared preference. storeAddressObjectList serializes the list and overwrites the previous one.
 * Adding or removing one address therefore means reading the list, changing it and storing all of
 * it again. readAddressObjectList decodes and parses it back.
 */
package com.calmero.floralessence.models;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calmero.floralessence.commons.UserDefault;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;

public class AddressObject {

    private String recipientName;
    private String recipientMobile;
    private String recipientAddr;
    private String recipientPostal;
    /**
     * Kept as a string like every other field, so Gson writes it as a JSON string and not as a
     * boolean.
     */
    private String isSelected;
    private String state;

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

    public String getRecipientPostal() {
        return recipientPostal;
    }

    public void setRecipientPostal(String recipientPostal) {
        this.recipientPostal = recipientPostal;
    }

    public String getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(String isSelected) {
        this.isSelected = isSelected;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public static List<AddressObject> readAddressObjectList(Context context) throws UnsupportedEncodingException {
        String base64Str = UserDefault.getStringSharedPreference(context, UserDefault.getTagAddressObjectListKey());
        String data = UserDefault.fromBase64String(base64Str);
        // The anonymous TypeToken subclass carries the generic element type, which Gson needs to
        // build AddressObject items instead of untyped maps.
        Type type = new TypeToken<List<AddressObject>>() {
        }.getType();
        List<AddressObject> addressObjectList = new Gson().fromJson(data, type);
        // Gson yields null for empty input, so both an unset preference and a stored empty list
        // come back as null; callers never receive an empty list.
        if (addressObjectList == null || addressObjectList.size() <= 0) {
            addressObjectList = null;
        }
        return addressObjectList;
    }


    public static void storeAddressObjectList(Context context, List<AddressObject> lists) throws UnsupportedEncodingException {
        Gson gson = new Gson();
        String data = gson.toJson(lists);
        String dataBase64Str = UserDefault.toBase64String(data);
        UserDefault.setStringSharedPreference(context, UserDefault.getTagAddressObjectListKey(), dataBase64Str);
    }
}
