/*
 * Carries one order as plain strings plus its lines, and persists this device's list of such
 * orders. Storing runs the list through Gson to JSON, then UserDefault.toBase64String, then a
 * shared-preference string under getTagOrderClientObjectListKey. Reading undoes those steps in
 * reverse order, with the same key. Because storing overwrites the whole list, adding one order
 * means reading the list, starting a new one when the read returns null, appending, and storing it
 * back.
 */
package com.calmero.tubgrocery.models;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calmero.tubgrocery.commons.UserDefault;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;

/**
 * One order with its lines, as sent to and read from the server. Field names are the JSON keys.
 * The orders placed on this device are also cached as a list under a single key.
 */
public class OrderClientObject implements Cloneable {
    private String order_id;
    private String date;
    private String status;
    private String userCode;
    /**
     * user_id, customer_id and customerEmail have setters but no getters, so within this class
     * their values leave only through serialization.
     */
    private String user_id;
    private String customer_id;
    private String customerEmail;
    private String buyerName;
    private String buyerMobile;
    /**
     * Flags and money stay as text and are never parsed here: the account tests post isPickup "N",
     * amount "103.00" and deliveryFee "15" under these keys.
     */
    private String isPickup;
    private String amount;
    private String deliveryFee;
    private String recipientName;
    private String recipientMobile;
    private String recipientAddr;
    private String recipientPostal;
    private String message;
    /**
     * Null when the JSON has no orders key or when the object was built without calling setOrders.
     */
    private List<OrderObject> orders;

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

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

    public String getIsPickup() {
        return isPickup;
    }

    public void setIsPickup(String isPickup) {
        this.isPickup = isPickup;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryFee(String deliveryFee) {
        this.deliveryFee = deliveryFee;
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

    public String getRecipientPostal() {
        return recipientPostal;
    }

    public void setRecipientPostal(String recipientPostal) {
        this.recipientPostal = recipientPostal;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<OrderObject> getOrders() {
        return orders;
    }

    public void setOrders(List<OrderObject> orders) {
        this.orders = orders;
    }

    /**
     * Shallow copy: the orders list is shared with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Public override of Object.clone; since the class implements Cloneable, super.clone does
        // not throw here.
        return super.clone();
    }

    /**
     * Null or empty text parses to null. An empty stored list is also returned as null.
     */
    public static List<OrderClientObject> readOrderClientObjectList(Context context) throws UnsupportedEncodingException {
        // Reads the base64 text kept under the shared key; the next line turns it back into the
        // JSON that storeOrderClientObjectList wrote.
        String orderClientObjectListStrBase64 = UserDefault.getStringSharedPreference(context, UserDefault.getTagOrderClientObjectListKey());
        String orderClientObjectListData = UserDefault.fromBase64String(orderClientObjectListStrBase64);
        List<OrderClientObject> orderClientObjectList;
        // The anonymous TypeToken subclass keeps the element type, so Gson builds
        // OrderClientObject elements with their OrderObject lines rather than generic maps.
        Type type = new TypeToken<List<OrderClientObject>>(){}.getType();
        Gson gson = new Gson();
        orderClientObjectList = gson.fromJson(orderClientObjectListData, type);
        // Collapsing an empty list to null leaves callers a single check: a list returned here
        // always has at least one order.
        if(orderClientObjectList != null && orderClientObjectList.size() > 0)
            return orderClientObjectList;
        else
            return null;
    }

    /**
     * Replaces the whole cached list.
     */
    public static void storeOrderClientObjectList(Context context, List<OrderClientObject> orderClientObjectList) throws UnsupportedEncodingException {
        Gson gson = new Gson();
        // Gson writes a null list as the text null, which reads back as null; an empty list is
        // written as [] and also reads back as null.
        String orderClientObjectListData = gson.toJson(orderClientObjectList);
        String orderClientObjectListStrBase64 = UserDefault.toBase64String(orderClientObjectListData);
        UserDefault.setStringSharedPreference(context, UserDefault.getTagOrderClientObjectListKey(), orderClientObjectListStrBase64);
    }
}
