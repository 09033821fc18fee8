/*
 * Holds one goods-list reply: a status code, a login value, a more-pages flag and a GoodsInfoList,
 * all read through getters only.
 */
package me.talredex.jinhuobao.entry;

import me.talredex.jinhuobao.entry.data.GoodsInfoList;

public class GoodsInfoData {
    private int code;
    private GoodsInfoList datas;
    private int login;
    private Boolean hasmore;

    public Boolean getHasmore() {
        return hasmore;
    }

    /**
     * Returns the datas field, and stays null if the reply carried none.
     */
    public GoodsInfoList getData() {
        return datas;
    }
    public int getLogin() {
        return login;
    }
    public int getCode(){
        return code;
    }

}
