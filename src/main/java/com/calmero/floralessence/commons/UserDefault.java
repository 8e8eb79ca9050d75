/*
 * Provides the preference key names under which other classes store their objects, Base64
 * conversion of UTF-8 text, and reads and writes of strings in the default SharedPreferences. It
 * also saves Bitmaps as PNG files in the private imageDir directory and returns their absolute
 * paths; loadImageFromStorage takes such a path back and decodes the file. Nothing is cached here:
 * every call reopens the preferences or the file.
 */
package com.calmero.floralessence.commons;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * To store the SharePreference values
 */
public class UserDefault {

    // ----------- Store key ---------
    private static final String TAG_ACCESS_TOKEN = "AccessToken";
    private static final String TAG_EXPIRY_TIME = "ExpiryTime";
    private static final String TAG_USER_INFO_OBJECT_KEY = "UserInfoObjectKey";
    private static final String TAG_ACCOUNT_OBJECT_KEY = "AccountObjectKey";
    private static final String TAG_PRODUCT_CLIENT_OBJECT_KEY = "ProductClientObjectKey";
    private static final String TAG_ABOUT_US_OBJECT_KEY = "AboutUsObjectKey";
    private static final String TAG_CUSTOMER_OBJECT_KEY = "CustomerObjectKey";
    private static final String TAG_CART_OBJECT_LIST_KEY = "CartObjectListKey";
    private static final String TAG_DELIVERY_OBJECT_LIST_KEY = "DeliveryObjectListKey";
    private static final String TAG_ORDER_CLIENT_OBJECT_LIST_KEY = "OrderClientObjectListKey";
    private static final String TAG_ADDRESS_OBJECT_LIST_KEY = "AddressObjectListKey";

    public static String getTagAccessToken() {
        return TAG_ACCESS_TOKEN;
    }

    public static String getTagExpiryTime() {
        return TAG_EXPIRY_TIME;
    }

    public static String getTagUserInfoObjectKey() {
        return TAG_USER_INFO_OBJECT_KEY;
    }

    public static String getTagAccountObjectKey() {
        return TAG_ACCOUNT_OBJECT_KEY;
    }

    public static String getTagProductClientObjectKey() {
        return TAG_PRODUCT_CLIENT_OBJECT_KEY;
    }

    public static String getTagAboutUsObjectKey() {
        return TAG_ABOUT_US_OBJECT_KEY;
    }

    public static String getTagCustomerObjectKey() {
        return TAG_CUSTOMER_OBJECT_KEY;
    }

    public static String getTagCartObjectListKey() {
        return TAG_CART_OBJECT_LIST_KEY;
    }

    public static String getTagDeliveryObjectListKey() {
        return TAG_DELIVERY_OBJECT_LIST_KEY;
    }

    public static String getTagOrderClientObjectListKey() {
        return TAG_ORDER_CLIENT_OBJECT_LIST_KEY;
    }

    public static String getTagAddressObjectListKey() {
        return TAG_ADDRESS_OBJECT_LIST_KEY;
    }

    /**
     * Encodes the UTF-8 bytes, so non-ASCII text round-trips through fromBase64String.
     * Base64.DEFAULT is used on both sides so the two stay symmetric.
     */
    public static String toBase64String(String str) throws UnsupportedEncodingException {
        return Base64.encodeToString(str.getBytes("UTF-8"), Base64.DEFAULT);
    }

    /**
     * Base64.decode throws IllegalArgumentException on input that is not valid Base64, and that
     * exception is not caught here.
     */
    public static String fromBase64String(String base64Str) throws UnsupportedEncodingException {
        byte[] data = Base64.decode(base64Str, Base64.DEFAULT);
        return new String(data, "UTF-8");
    }

    /*--------------------------------- Store data --------------------------------------------*/
    public static void setStringSharedPreference(Context context, String key, String value) {
        // commit() writes synchronously, so a read straight after this call sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static String getStringSharedPreference(Context context, String key) {
        // A missing key yields the empty string, never null, so an isEmpty test is enough to
        // detect an unset value.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public void onDestroy(Context context, String key){
        // Clears every entry of the private preferences file whose name is key. apply() writes the
        // change in the background.
        SharedPreferences sp = context.getSharedPreferences(key, context.MODE_PRIVATE);
        SharedPreferences.Editor et = sp.edit();
        et.clear();
        et.apply();
    }

    /*-------------------------------- Store Image --------------------------------------------*/
    // Save a Bitmap
    public static String saveToInternalStorage(Context context, Bitmap bitmapImage, String imgName) {
        ContextWrapper cw = new ContextWrapper(context);

        // The app's private imageDir directory
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        // Get the time
        Date date = new Date();
        // Locale.US keeps the digits ASCII on any device. The name gets a 14-digit stamp with
        // one-second resolution, so "logo" becomes "logo_" plus those digits. Two saves of one
        // name within the same second target the same file, and the later one overwrites it.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String fileName = imgName + "_" + dateFormat.format(date);

        File myPath = new File(directory, fileName);

        String absPath = myPath.getAbsolutePath();

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(myPath);

            // PNG is lossless, so the encoder ignores the quality value 100. On any failure the
            // stack trace is printed and the path is still returned, even if no file was written.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return absPath;
    }

    // Save a Bitmap with a custom name
    public static String saveToInternalStorageWithCustomName(Context context, Bitmap bitmapImage, String fileName) {
        ContextWrapper cw = new ContextWrapper(context);

        // The app's private imageDir directory
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        // The name is used as given with no time stamp, so saving again under the same name
        // replaces the earlier file.
        File myPath = new File(directory, fileName);

        String absPath = myPath.getAbsolutePath();

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(myPath);

            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return absPath;
    }

    // Load a Bitmap
    public static Bitmap loadImageFromStorage(String path) {
        // Returns null when the file cannot be opened or when BitmapFactory cannot decode its
        // contents.
        Bitmap bitmap = null;

        try {
            File f = new File(path);
            FileInputStream in = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
