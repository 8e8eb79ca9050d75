/*
 * Holds one order line as strings: product, title, price, quantity, three attribute values and two
 * image fields. A list of these is OrderClientObject.orders and is written inside its JSON. Price
 * and quantity are text such as "88.00" and "1", so any total must parse them.
 */
package com.calmero.tubgrocery.models;

/**
 * One line of an order, sent inside OrderClientObject. Field names are the JSON keys.
 */
public class OrderObject {
    /**
     * product_id, user_id and imgPath can be set but have no getters, so nothing here reads them
     * back except serialization.
     */
    private String product_id;
    private String productTitle;
    private String price;
    private String qty;
    private String attrVal1;
    private String attrVal2;
    private String attrVal3;
    private String user_id;
    /**
     * imgPath and imgUrl are separate keys, and only imgUrl can be read back through a getter.
     */
    private String imgPath;
    private String imgUrl;

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public void setProductTitle(String productTitle) {
        this.productTitle = productTitle;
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

    public String getAttrVal1() {
        return attrVal1;
    }

    public void setAttrVal1(String attrVal1) {
        this.attrVal1 = attrVal1;
    }

    public String getAttrVal2() {
        return attrVal2;
    }

    public void setAttrVal2(String attrVal2) {
        this.attrVal2 = attrVal2;
    }

    public String getAttrVal3() {
        return attrVal3;
    }

    public void setAttrVal3(String attrVal3) {
        this.attrVal3 = attrVal3;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
