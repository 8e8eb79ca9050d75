/*
 * Receives one product from the server and exposes it through getters only; with no setters or
 * constructor, its fields are filled only by reflective deserialization. Every value is text,
 * including the price and the sold-out flag, so callers must parse or compare strings. The list
 * fields must be split on commas before use. Keys missing from the JSON leave their fields null.
 */
package com.calmero.tubgrocery.models;

/**
 * One product as the server sends it. Field names are the JSON keys. attrValue1..3 and attrPrice1
 * are comma-separated lists, e.g. "S,M,L" and "88,98,108".
 */
public class ProductObject {
    private String product_id;
    private String title;
    private String price;
    private String description;
    /**
     * isSoldOut is a string, so callers compare it with the server's exact flag text rather than
     * treat it as a boolean.
     */
    private String isSoldOut;
    private String attrName1;
    private String attrName2;
    private String attrName3;
    private String attrValue1;
    private String attrValue2;
    private String attrValue3;
    /**
     * Only the first attribute has a price list; attributes 2 and 3 carry names and values alone.
     */
    private String attrPrice1;
    /**
     * Six product images numbered from 0, then four description images numbered from 1.
     */
    private String imgUrl0;
    private String imgUrl1;
    private String imgUrl2;
    private String imgUrl3;
    private String imgUrl4;
    private String imgUrl5;
    private String imgDesUrl1;
    private String imgDesUrl2;
    private String imgDesUrl3;
    private String imgDesUrl4;

    public String getProduct_id() {
        return product_id;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public String getIsSoldOut() {
        return isSoldOut;
    }

    public String getAttrName1() {
        return attrName1;
    }

    public String getAttrName2() {
        return attrName2;
    }

    public String getAttrName3() {
        return attrName3;
    }

    public String getAttrValue1() {
        return attrValue1;
    }

    public String getAttrValue2() {
        return attrValue2;
    }

    public String getAttrValue3() {
        return attrValue3;
    }

    public String getAttrPrice1() {
        return attrPrice1;
    }

    public String getImgUrl0() {
        return imgUrl0;
    }

    public String getImgUrl1() {
        return imgUrl1;
    }

    public String getImgUrl2() {
        return imgUrl2;
    }

    public String getImgUrl3() {
        return imgUrl3;
    }

    public String getImgUrl4() {
        return imgUrl4;
    }

    public String getImgUrl5() {
        return imgUrl5;
    }

    public String getImgDesUrl1() {
        return imgDesUrl1;
    }

    public String getImgDesUrl2() {
        return imgDesUrl2;
    }

    public String getImgDesUrl3() {
        return imgDesUrl3;
    }

    public String getImgDesUrl4() {
        return imgDesUrl4;
    }
}
