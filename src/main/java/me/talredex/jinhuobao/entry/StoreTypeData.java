/*
 * Wraps a store-category reply: a status code, a login value and a StoreTypeList in the datas
 * field, each with a plain getter and setter.
 */
package me.talredex.jinhuobao.entry;

import me.talredex.jinhuobao.entry.data.StoreTypeList;

public class StoreTypeData {
    private int code;
    private StoreTypeList datas;
    private int login;
    /**
     * Stores the given list by reference in datas, so later changes to that list show here too.
     */
    public void setData(StoreTypeList data) {
        this.datas = data;
    }
    public StoreTypeList getData() {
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
