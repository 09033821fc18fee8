/*
 * Collects the values for confirming an order: cart and address ids, goods and freight totals,
 * invoice, payment and hash strings, consignee details, and the cart lines. Each value has its own
 * setter and getter, and no method checks or combines the values, so callers must set each one
 * before they read it. Most fields start as null. The two totals start at 0.0 and the payment name
 * starts at "online".
 */
package me.talredex.jinhuobao.entry.data;

import java.util.ArrayList;
import java.util.HashMap;

public class ConfirmOrder {
    private String ifcart;
    private String cart_id;
    private String address_id;
    /**
     * Both totals start at 0.0, so they read as zero rather than null until set. Because they are
     * boxed Doubles, a setter can still put null back, and unboxing that null throws.
     */
    private Double goods_sum = 0.0;
    private Double freight_sum = 0.0;
    private String invId;
    private String vatHash;
    private String offpayHash;
    private String freight_hash;
    /**
     * This default is returned by getPayName until setPayName replaces it.
     */
    private String payName = "online";
    private String area_info;
    private String consignee;
    /**
     * Each cart line is a map from field name to value. The list has no default, so getCartlist
     * returns null until setCartlist runs. The setter keeps the caller's list itself, not a copy.
     */
    private ArrayList<HashMap<String,Object>> cartlist;

    public void setIfcart(String ifcart) {
        this.ifcart = ifcart;
    }

    public void setCart_id(String cart_id) {
        this.cart_id = cart_id;
    }

    /**
     * This setter writes address_id, and its value is read back through getAddress_id.
     */
    public void setAddressId(String address_id) {
        this.address_id = address_id;
    }

    public void setVatHash(String vatHash) {
        this.vatHash = vatHash;
    }

    public void setOffpayHash(String offpayHash) {
        this.offpayHash = offpayHash;
    }

    public void setPayName(String payName) {
        this.payName = payName;
    }

    public void setConsignee(String consignee) {
        this.consignee = consignee;
    }

    public void setArea_info(String area_info) {
        this.area_info = area_info;
    }

    public void setGoods_sum(Double goods_sum) {
        this.goods_sum = goods_sum;
    }

    public void setFreight_hash(String freight_hash) {
        this.freight_hash = freight_hash;
    }

    /**
     * Passing null here replaces the 0.0 default, and getFreight_sum then returns null.
     */
    public void setFreight_sum(Double freight_sum) {
        this.freight_sum = freight_sum;
    }

    public void setInvId(String invId) {
        this.invId = invId;
    }

    public void setCartlist(ArrayList<HashMap<String,Object>> cartlist) {
        this.cartlist = cartlist;
    }

    public String getIfcart() {
        return ifcart;
    }

    public String getCart_id() {
        return cart_id;
    }

    public String getAddress_id() {
        return address_id;
    }

    public String getVatHash() {
        return vatHash;
    }

    public String getOffpayHash() {
        return offpayHash;
    }

    public String getPayName() {
        return payName;
    }

    public String getInvId() {
        return invId;
    }

    public String getConsignee() {
        return consignee;
    }

    public String getArea_info() {
        return area_info;
    }

    public Double getGoods_sum() {
        return goods_sum;
    }

    public Double getFreight_sum() {
        return freight_sum;
    }

    public String getFreight_hash() {
        return freight_hash;
    }

    public ArrayList<HashMap<String, Object>> getCartlist() {
        return cartlist;
    }
}
