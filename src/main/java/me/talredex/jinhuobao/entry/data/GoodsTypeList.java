/*
 * Holds a list of goods categories together with an error string, and both start non-null.
 */
package me.talredex.jinhuobao.entry.data;

import java.util.ArrayList;
import java.util.List;

public class GoodsTypeList {
    private String error = "";
    private List<GoodsType> goods_class_list = new ArrayList<>();

    /**
     * This setter replaces goods_class_list, and getList returns that same list.
     */
    public void setList(List<GoodsType> goods_class_list) {
        this.goods_class_list = goods_class_list;
    }

    public void setError(String error) {
        this.error = error;
    }

    public List<GoodsType> getList() {
        return goods_class_list;
    }

    public String getError() {
        return error;
    }


}
