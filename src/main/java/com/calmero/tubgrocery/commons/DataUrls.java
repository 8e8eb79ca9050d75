/*
 * Builds every endpoint address the app calls, as plain strings. HOST comes from the shop.host
 * system property, with a built-in default. SERVICE adds port 9394 and a trailing slash, so each
 * relative path below is joined on directly. IMAGE keeps the bare host and nests image files under
 * an upload folder named by the raw user id. GET builders append the user id in Base64 through
 * UserDefault.toBase64String, which is why they declare UnsupportedEncodingException.
 */
package com.calmero.tubgrocery.commons;

import java.io.UnsupportedEncodingException;

public class DataUrls {
    /**
     * The same id appears raw in the image paths of IMAGE and Base64-encoded in query strings
     * through getUserId.
     */
    private static final String USER_ID = "10000002";
    private static final String USER_CODE = "YOUR_USER_CODE";
    private static final String APP_PASSWORD = "YOUR_APP_PASSWORD";

    // credentials, sent Base64-encoded
    public static String getUserId() throws UnsupportedEncodingException {
        return UserDefault.toBase64String(USER_ID);
    }
    public static String getUserCode() throws UnsupportedEncodingException {
        return UserDefault.toBase64String(USER_CODE);
    }
    public static String getAppPassword() throws UnsupportedEncodingException {
        return UserDefault.toBase64String(APP_PASSWORD);
    }

    // host
    private static final String HOST = System.getProperty("shop.host", "http://shop-api.example");
    private static final String SERVICE = HOST + ":9394/";
    private static final String IMAGE = HOST + "/upload/" + USER_ID + "/";

    //token
    private static final String TOKEN = "token";

    // get
    private static final String GET_USER_INFO_URL = "api/UserInfo?user_id=";
    private static final String GET_AD_URL = "api/Ad/All?user_id=";
    private static final String GET_PRODUCT_URL = "api/Product/All?user_id=";
    private static final String GET_SEARCH_URL = "api/Product/Search?user_id=";
    private static final String GET_GENRE_URL = "api/Product/Genre?user_id=";
    private static final String GET_GENRE_PRODUCT_URL = "api/Product/GenreProduct?user_id=";
    private static final String GET_ABOUT_US_URL = "api/AboutUs?user_id=";
    private static final String GET_DELIVERY_URL = "api/Delivery?user_id=";
    private static final String GET_SUMMARY_ORDER_URL = "api/Order/Summary?user_id=";
    private static final String GET_APP_VERSION_URL = "api/AppVersion?user_id=";
    //post
    private static final String POST_CUSTOMER_LOGIN_URL = "api/Customer/Login";
    private static final String POST_CUSTOMER_PASSWORD_URL = "api/Customer/Password";
    private static final String POST_CUSTOMER_FORGOT_URL = "api/Customer/Forgot";
    private static final String POST_CUSTOMER_CREATE_URL = "api/Customer/Create";
    private static final String POST_CUSTOMER_ASK_URL = "api/Customer/Ask";
    private static final String POST_CREATE_ORDER_URL = "api/Order/Create";
    private static final String POST_CREATE_DEVICE_URL = "api/Device/Create";
    private static final String POST_CREATE_FEEDBACK_URL = "api/Feedback/Create";

    // function
    public static String getTokenUrl(){
        return SERVICE + TOKEN;
    }
    public static String getGetUserInfoUrl() throws UnsupportedEncodingException {
        return SERVICE + GET_USER_INFO_URL + getUserId();
    }
    public static String getGetAdUrl() throws UnsupportedEncodingException {
        return SERVICE + GET_AD_URL + getUserId();
    }
    /**
     * pageNum is appended as passed in. For example, pageNum "2" gives SERVICE +
     * api/Product/All?user_id=<encoded id>&pageNum=2.
     */
    public static String getGetProductUrl(String pageNum) throws UnsupportedEncodingException {
        return SERVICE + GET_PRODUCT_URL + getUserId() + "&pageNum=" + pageNum;
    }
    public static String getGetSearchUrl(String search) throws UnsupportedEncodingException {
        return SERVICE + GET_SEARCH_URL + getUserId() + "&search=" + search;
    }
    public static String getGetGenreUrl() throws UnsupportedEncodingException {
        return SERVICE + GET_GENRE_URL + getUserId();
    }
    /**
     * genre goes before pageNum, and both are appended exactly as passed in.
     */
    public static String getGetGenreProductUrl(String genre, String pageNum) throws UnsupportedEncodingException {
        return SERVICE + GET_GENRE_PRODUCT_URL + getUserId() + "&genre=" + genre + "&pageNum=" + pageNum;
    }
    public static String getGetAboutUsUrl() throws UnsupportedEncodingException {
        return SERVICE + GET_ABOUT_US_URL+getUserId();
    }
    public static String getGetDeliveryUrl() throws UnsupportedEncodingException {
        return SERVICE + GET_DELIVERY_URL+getUserId();
    }
    /**
     * The customer id is concatenated as given, so the caller must supply the form the server
     * expects; the parameter name marks it as Base64.
     */
    public static String getGetSummaryOrderUrl(String base64Customer_id) throws UnsupportedEncodingException {
        return SERVICE + GET_SUMMARY_ORDER_URL+ getUserId() +"&customer_id="+base64Customer_id;
    }
    public static String getGetAppVersionUrl() throws UnsupportedEncodingException {
        return SERVICE + GET_APP_VERSION_URL+getUserId();
    }
    public static String getPostCustomerLoginUrl(){
        return SERVICE + POST_CUSTOMER_LOGIN_URL;
    }
    public static String getPostCustomerPasswordUrl(){
        return SERVICE + POST_CUSTOMER_PASSWORD_URL;
    }
    public static String getPostCustomerForgotUrl(){
        return SERVICE + POST_CUSTOMER_FORGOT_URL;
    }
    public static String getPostCustomerCreateUrl(){
        return SERVICE + POST_CUSTOMER_CREATE_URL;
    }
    public static String getPostCustomerAskUrl(){
        return SERVICE + POST_CUSTOMER_ASK_URL;
    }
    public static String getPostCreateOrderUrl(){
        return SERVICE + POST_CREATE_ORDER_URL;
    }
    public static String getPostCreateDeviceUrl(){
        return SERVICE + POST_CREATE_DEVICE_URL;
    }
    public static String getPostCreateFeedbackUrl(){
        return SERVICE + POST_CREATE_FEEDBACK_URL;
    }
    /**
     * Image builders throw nothing because IMAGE was built from the raw id. For example, "a.png"
     * resolves to HOST/upload/<USER_ID>/ad/a.png, with no port.
     */
    public static String getAdImgUrl(String imgUrl) {
        return IMAGE + "ad/" + imgUrl;
    }
    public static String getProductImgUrl(String imgUrl) {
        return IMAGE + "product/" + imgUrl;
    }
    public static String getProductDesImgUrl(String imgUrl) {
        return IMAGE + "product/description/" + imgUrl;
    }
    public static String getLogoImgUrl(String imgUrl) {
        return IMAGE + "logo/" + imgUrl;
    }
}
