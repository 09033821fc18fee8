/*
 * Wraps a picture-list reply: a status code, a login value and a ScreenList in the datas field,
 * each with a plain getter and setter.
 */
package me.talredex.jinhuobao.entry;

import me.talredex.jinhuobao.entry.data.ScreenList;

public class ScreenData {
    private int code;
    private ScreenList datas;
    private int login;
    /**
     * Stores the given list by reference in datas, so later changes to that list show through
     * getData.
     */
    public void setData(ScreenList data) {
        this.datas = data;
    }
    public ScreenList getData() {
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
