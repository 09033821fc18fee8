/*
 * Holds a list of store categories together with an error string, and both start non-null.
 */
package me.talredex.jinhuobao.entry.data;

import java.util.ArrayList;
import java.util.List;

public class StoreTypeList {
    private String error = "";
    private List<StoreType> list = new ArrayList<>();

    /**
     * The setter keeps the given list by reference, and it may set null.
     */
    public void setList(List<StoreType> list) {
        this.list = list;
    }

    public void setError(String error) {
        this.error = error;
    }

    public List<StoreType> getList() {
        return list;
    }

    public String getError() {
        return error;
    }
}
