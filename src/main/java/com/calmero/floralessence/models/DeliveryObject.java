/*
 * Describes a district with its delivery fee and minimum order fee, all as strings, and persists
 * the full list as Base64-encoded JSON in one shared preference. readDeliveryObjectList returns
 * null instead of an empty list when nothing or an empty list is stored. storeDeliveryObjectList
 * replaces the stored list as a whole.
 */
package com.calmero.floralessence.models;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calmero.floralessence.commons.UserDefault;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;

public class DeliveryObject {
    private String district;
    /**
     * Fees are strings, so any arithmetic needs the caller to parse them first.
     */
    private String fee;
    private String minOrderFee;

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public String getMinOrderFee() {
        return minOrderFee;
    }

    public void setMinOrderFee(String minOrderFee) {
        this.minOrderFee = minOrderFee;
    }

    public static List<DeliveryObject> readDeliveryObjectList(Context context) throws UnsupportedEncodingException {
        String base64Str = UserDefault.getStringSharedPreference(context, UserDefault.getTagDeliveryObjectListKey());
        String data = UserDefault.fromBase64String(base64Str);
        // The anonymous TypeToken keeps the List element type so Gson builds DeliveryObject items.
        Type type = new TypeToken<List<DeliveryObject>>() {
        }.getType();
        List<DeliveryObject> deliveryObjectList = new Gson().fromJson(data, type);
        if (deliveryObjectList == null || deliveryObjectList.size() <= 0) {
            deliveryObjectList = null;
        }
        return deliveryObjectList;
    }


    public static void storeDeliveryObjectList(Context context, List<DeliveryObject> lists) throws UnsupportedEncodingException {
        Gson gson = new Gson();
        String data = gson.toJson(lists);
        String dataBase64Str = UserDefault.toBase64String(data);
        UserDefault.setStringSharedPreference(context, UserDefault.getTagDeliveryObjectListKey(), dataBase64Str);
    }
}
