/*
 * Describes one cart line. It holds product id, title, price and quantity as strings, an image URL
 * and path, and up to three attributes, each with a name, a value, a raw string, a list and an
 * index. readCartObjectList and storeCartObjectList move the whole list to and from preferences as
 * one Base64-wrapped JSON value. Changing the cart therefore means reading the list, editing it
 * and storing all of it again. A read gives null instead of an empty list, so callers start a new
 * list for the first item.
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
 * One item in the shopping cart. The whole cart is cached as Base64-wrapped Gson JSON under a
 * single key. attr1ValString..attr3ValString and attr1PriceString keep the product's raw strings,
 * so the cart can be checked against the catalog.
 */
public class CartObject {
    /**
     * Gson uses these field names as JSON keys, so renaming a field leaves carts stored earlier
     * without that value.
     */
    private String product_id;
    private String title;
    /**
     * Price and quantity are kept as strings, so callers must parse them before doing any
     * arithmetic.
     */
    private String price;
    private String qty;
    private String imgUrl;
    private String imgPath;
    private String attr1Name;
    private String attr2Name;
    private String attr3Name;
    private String attr1Val;
    private String attr2Val;
    private String attr3Val;
    private String attr1ValString;
    private String attr2ValString;
    private String attr3ValString;
    private String attr1PriceString;
    /**
     * Lists missing from the stored JSON read back as null, not as empty lists.
     */
    private List<String> attr1List;
    private List<String> attr2List;
    private List<String> attr3List;
    private List<String> attr1PriceList;
    /**
     * Primitive ints, so an index missing from the stored JSON reads back as 0, not null.
     */
    private int attr1Index;
    private int attr2Index;
    private int attr3Index;

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getAttr1Name() {
        return attr1Name;
    }

    public void setAttr1Name(String attr1Name) {
        this.attr1Name = attr1Name;
    }

    public String getAttr2Name() {
        return attr2Name;
    }

    public void setAttr2Name(String attr2Name) {
        this.attr2Name = attr2Name;
    }

    public String getAttr3Name() {
        return attr3Name;
    }

    public void setAttr3Name(String attr3Name) {
        this.attr3Name = attr3Name;
    }

    public String getAttr1Val() {
        return attr1Val;
    }

    public void setAttr1Val(String attr1Val) {
        this.attr1Val = attr1Val;
    }

    public String getAttr2Val() {
        return attr2Val;
    }

    public void setAttr2Val(String attr2Val) {
        this.attr2Val = attr2Val;
    }

    public String getAttr3Val() {
        return attr3Val;
    }

    public void setAttr3Val(String attr3Val) {
        this.attr3Val = attr3Val;
    }

    public String getAttr1ValString() {
        return attr1ValString;
    }

    public void setAttr1ValString(String attr1ValString) {
        this.attr1ValString = attr1ValString;
    }

    public String getAttr2ValString() {
        return attr2ValString;
    }

    public void setAttr2ValString(String attr2ValString) {
        this.attr2ValString = attr2ValString;
    }

    public String getAttr3ValString() {
        return attr3ValString;
    }

    public void setAttr3ValString(String attr3ValString) {
        this.attr3ValString = attr3ValString;
    }

    public String getAttr1PriceString() {
        return attr1PriceString;
    }

    public void setAttr1PriceString(String attr1PriceString) {
        this.attr1PriceString = attr1PriceString;
    }

    public List<String> getAttr1List() {
        return attr1List;
    }

    public void setAttr1List(List<String> attr1List) {
        this.attr1List = attr1List;
    }

    public List<String> getAttr2List() {
        return attr2List;
    }

    public void setAttr2List(List<String> attr2List) {
        this.attr2List = attr2List;
    }

    public List<String> getAttr3List() {
        return attr3List;
    }

    public void setAttr3List(List<String> attr3List) {
        this.attr3List = attr3List;
    }

    public List<String> getAttr1PriceList() {
        return attr1PriceList;
    }

    public void setAttr1PriceList(List<String> attr1PriceList) {
        this.attr1PriceList = attr1PriceList;
    }

    public int getAttr1Index() {
        return attr1Index;
    }

    public void setAttr1Index(int attr1Index) {
        this.attr1Index = attr1Index;
    }

    public int getAttr2Index() {
        return attr2Index;
    }

    public void setAttr2Index(int attr2Index) {
        this.attr2Index = attr2Index;
    }

    public int getAttr3Index() {
        return attr3Index;
    }

    public void setAttr3Index(int attr3Index) {
        this.attr3Index = attr3Index;
    }

    /**
     * Null or empty text parses to null. An empty stored cart is also returned as null.
     */
    public static List<CartObject> readCartObjectList(Context context) throws UnsupportedEncodingException {
        // Reads the same key that storeCartObjectList writes and passes the value through
        // UserDefault.fromBase64String before parsing.
        String cartObjectListStrBase64 = UserDefault.getStringSharedPreference(context, UserDefault.getTagCartObjectListKey());
        String cartObjectListData = UserDefault.fromBase64String(cartObjectListStrBase64);
        List<CartObject> cartObjectList;
        // The anonymous TypeToken subclass keeps the element type CartObject at runtime; with a
        // plain List class, Gson would build maps instead of CartObject items.
        Type type = new TypeToken<List<CartObject>>(){}.getType();
        Gson gson = new Gson();
        cartObjectList = gson.fromJson(cartObjectListData, type);
        if(cartObjectList != null && cartObjectList.size() > 0)
            return cartObjectList;
        else
            return null;
    }

    /**
     * Replaces the whole cart. Storing null empties it.
     */
    public static void storeCartObjectList(Context context, List<CartObject> cartObjectList) throws UnsupportedEncodingException {
        Gson gson = new Gson();
        // Gson writes null as the text null and an empty list as [], and both read back as null;
        // null fields of each item are not written.
        String cartObjectListData = gson.toJson(cartObjectList);
        String cartObjectListStrBase64 = UserDefault.toBase64String(cartObjectListData);
        // Overwrites the single cart key, so the previously stored cart is replaced as a whole.
        UserDefault.setStringSharedPreference(context, UserDefault.getTagCartObjectListKey(), cartObjectListStrBase64);
    }
}
