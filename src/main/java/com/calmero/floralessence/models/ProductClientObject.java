/*
 * Wraps a page count and a list of ProductObject items and persists them together as
 * Base64-encoded JSON in one shared preference, so the nested products are stored and restored
 * with the wrapper.
 */
package com.calmero.floralessence.models;

import android.content.Context;

import com.google.gson.Gson;
import com.calmero.floralessence.commons.UserDefault;

import java.io.UnsupportedEncodingException;
import java.util.List;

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

    public static ProductClientObject readProductClientObject(Context context) throws UnsupportedEncodingException {
        String base64Str = UserDefault.getStringSharedPreference(context, UserDefault.getTagProductClientObjectKey());
        String data = UserDefault.fromBase64String(base64Str);
        // Unlike the other readers there is no empty check, but Gson returns null for empty input,
        // so a missing value still yields null; a stored object with no products is returned as
        // is.
        ProductClientObject productClientObject = new Gson().fromJson(data, ProductClientObject.class);
        return productClientObject;
    }

    public static void storeProductClientObject(Context context, ProductClientObject productClientObject) throws UnsupportedEncodingException {
        Gson gson = new Gson();
        String data = gson.toJson(productClientObject);
        String dataBase64Str = UserDefault.toBase64String(data);
        UserDefault.setStringSharedPreference(context, UserDefault.getTagProductClientObjectKey(), dataBase64Str);
    }
}
