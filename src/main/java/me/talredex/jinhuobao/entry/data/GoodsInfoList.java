/*
 * Holds one page of a store's goods: an error string, the store's details, the current page
 * number, a page flag and the goods on that page. Each member has a plain getter and setter.
 */
package me.talredex.jinhuobao.entry.data;

import java.util.ArrayList;
import java.util.List;

public class GoodsInfoList {
    /**
     * The error starts as an empty string rather than null, so reading it before any set is safe
     * to compare.
     */
    private String error = "";
    private StoreInfo store_info;
    /**
     * Page numbering starts at 1, and this value holds until setCurpage changes it.
     */
    private int curpage = 1;
    /**
     * The page flag is a boxed Boolean with no default, so it is null until set.
     */
    private Boolean page;
    /**
     * The list starts empty, but setGoods_list can replace it with null or with a shared list.
     */
    private List<GoodsInfo> goods_list = new ArrayList<>();

    public void setStore_info(StoreInfo store_info) {
        this.store_info = store_info;
    }

    public void setPage(Boolean page) {
        this.page = page;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setCurpage(int curpage) {
        this.curpage = curpage;
    }

    public void setGoods_list(List<GoodsInfo> goods_list) {
        this.goods_list = goods_list;
    }

    public StoreInfo getStore_info() {
        return store_info;
    }

    public List<GoodsInfo> getGoods_list() {
        return goods_list;
    }

    public String getError() {
        return error;
    }

    public Boolean getPage() {
        return page;
    }

    public int getCurpage() {
        return curpage;
    }
}
