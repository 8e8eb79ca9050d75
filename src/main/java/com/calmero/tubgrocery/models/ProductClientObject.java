package com.calmero.tubgrocery.models;

import android.content.Context;

import com.google.gson.Gson;
import com.calmero.tubgrocery.commons.UserDefault;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * One set of products along with the page count, cached as Base64-wrapped Gson JSON under a single
 * key.
 */
public class ProductClientObject {

    private String pageCount;
    private List<ProductObject> products;

    public String getPageCount() {
        return pageCount;
    }

    public void setPageCount(String pageCount) {
        this.pageCount = pageCount;
    }

    public List<ProductObject> getProducts() {
        return products;
    }

    public void setProducts(List<ProductObject> products) {
         this.products = products;
    }

    /**
     * Unlike the other single-object readers, this method runs no emptiness check before parsing.
     * Gson returns null for null or empty text, so a missing entry still yields null. products is
     * null when its key is absent from the stored JSON.
     */
    public static ProductClientObject readProductClientObject(Context context) throws UnsupportedEncodingException {
        String productClientStrBase64 = UserDefault.getStringSharedPreference(context, UserDefault.getTagProductClientObjectKey());
        String productClientData = UserDefault.fromBase64String(productClientStrBase64);
        ProductClientObject productClientObject = null;
        Gson gson = new Gson();
        productClientObject = gson.fromJson(productClientData, ProductClientObject.class);

        return productClientObject;
    }

    public static void storeProductClientObject(Context context, ProductClientObject productClientObject) throws UnsupportedEncodingException {
        Gson gson = new Gson();
        String productClientData = gson.toJson(productClientObject);
        String productClientStrBase64 = UserDefault.toBase64String(productClientData);
        UserDefault.setStringSharedPreference(context, UserDefault.getTagProductClientObjectKey(), productClientStrBase64);
    }
}
