/*
 * Holds a recipient's name, mobile, address, postal code, state and a selection flag, and persists
 * a whole list of them in shared preferences as Base64-wrapped Gson JSON. storeAddressObjectList
 * writes the full list each time. Changing one address therefore means reading the list, editing
 * it and storing all of it again.
 */
package com.calmero.tubgrocery.models;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calmero.tubgrocery.commons.UserDefault;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;

public class AddressObject {
    private String recipientName;
    private String recipientMobile;
    private String recipientAddr;
    private String recipientPostal;
    /**
     * Kept as a string rather than a boolean, so comparisons against it must use the exact text
     * that callers store.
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
        String addressObjectListBase64Str = UserDefault.getStringSharedPreference(context, UserDefault.getTagAddressObjectListKey());
        String addressObjectListData = UserDefault.fromBase64String(addressObjectListBase64Str);
        List<AddressObject> addressObjectList;
        // The anonymous TypeToken subclass keeps the generic List<AddressObject> type, which Gson
        // needs in order to build AddressObject elements rather than untyped maps.
        Type type = new TypeToken<List<AddressObject>>(){}.getType();
        Gson gson = new Gson();
        // Gson returns null for null or empty text, so a missing entry gives a null list here.
        addressObjectList = gson.fromJson(addressObjectListData, type);
        // A missing entry and an empty stored list both come back as null, so callers check for
        // null rather than for size zero.
        if(addressObjectList != null && addressObjectList.size() > 0)
            return addressObjectList;
        else
            return null;
    }

    public static void storeAddressObjectList(Context context, List<AddressObject> addressObjectList) throws UnsupportedEncodingException {
        Gson gson = new Gson();
        // An empty list is written as [], which readAddressObjectList later turns into null.
        String addressObjectListData = gson.toJson(addressObjectList);
        String addressObjectListBase64Str = UserDefault.toBase64String(addressObjectListData);
        UserDefault.setStringSharedPreference(context, UserDefault.getTagAddressObjectListKey(), addressObjectListBase64Str);
    }
}
