/*
 * A Gson target with one field and only a getter, so its value comes only from parsed JSON.
 */
package com.calmero.floralessence.models;

/**
 * One advert of the home page, as the ad list returns it. imgUrl is the image's file name, not a
 * full address.
 */
public class HomeObject {
    private String imgUrl;

    public String getImgUrl() {
        return imgUrl;
    }
}
