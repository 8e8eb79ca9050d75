/*
 * Read-only holder of one string: with no setter or constructor, only reflection can set imgUrl.
 */
package com.calmero.tubgrocery.models;

/**
 * One ad of the home page. imgUrl is the image file name, expanded by DataUrls.getAdImgUrl.
 */
public class HomeObject {
    private String imgUrl;

    public String getImgUrl() {
        return imgUrl;
    }
}
