/*
 * Wraps a goods-category reply: a status code, a login value and a GoodsTypeList in the datas
 * field, each with a plain getter and setter.
 */
package me.talredex.jinhuobao.entry;

import me.talredex.jinhuobao.entry.data.GoodsTypeList;

public class GoodsTypeData {
    private int code;
    private GoodsTypeList datas;
    private int login;
    /**
     * Stores the given list by reference in datas, so later changes to that list show here too.
     */
    public void setData(GoodsTypeList data) {
        this.datas = data;
    }
    public GoodsTypeList getData() {
        return datas;
    }
    public void setLogin(int login) {
        this.login = login;
    }
    public int getLogin() {
        return login;
    }
    public void setCode(int code) {
        this.code = code;
    }
    public int getCode(){
        return code;
    }

}
