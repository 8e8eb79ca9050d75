/*
 * Holds a delivery fee, a district and a minimum-order fee, all as strings, and persists a list of
 * them in shared preferences as Base64-wrapped Gson JSON. The list is always read and written as a
 * whole under one key.
 */
package com.calmero.tubgrocery.models;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calmero.tubgrocery.commons.UserDefault;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;

public class DeliveryObject {

    /**
     * Both fees are kept as text, so callers must parse them before doing any arithmetic.
     */
    private String fee;
    private String district;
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
        String deliveryObjectListStrBase64 = UserDefault.getStringSharedPreference(context, UserDefault.getTagDeliveryObjectListKey());
        String deliveryObjectListData = UserDefault.fromBase64String(deliveryObjectListStrBase64);
        List<DeliveryObject> deliveryObjectList;
        // The TypeToken keeps the element type, so Gson builds DeliveryObject entries instead of
        // generic maps.
        Type type = new TypeToken<List<DeliveryObject>>(){}.getType();
        Gson gson = new Gson();
        deliveryObjectList = gson.fromJson(deliveryObjectListData, type);
        // A missing entry and an empty stored list both return null, so callers test for null and
        // not for size zero.
        if(deliveryObjectList != null && deliveryObjectList.size() > 0)
            return deliveryObjectList;
        else
            return null;
    }

    public static void storeDeliveryObjectList(Context context, List<DeliveryObject> deliveryObjectList) throws UnsupportedEncodingException {
        Gson gson = new Gson();
        String deliveryObjectListData = gson.toJson(deliveryObjectList);
        // An empty list is encoded as [], which the reader later turns into null.
        String deliveryObjectListBase64 = UserDefault.toBase64String(deliveryObjectListData);
        UserDefault.setStringSharedPreference(context, UserDefault.getTagDeliveryObjectListKey(), deliveryObjectListBase64);
    }

}
