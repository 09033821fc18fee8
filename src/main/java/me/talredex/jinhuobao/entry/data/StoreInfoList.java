/*
 * Holds one page of stores: an error string, the current page number, a count, a page flag and the
 * stores on that page. Each member has a plain getter and setter.
 */
package me.talredex.jinhuobao.entry.data;

import java.util.ArrayList;
import java.util.List;

public class StoreInfoList {
    private String error = "";
    /**
     * Paging starts at 1 until setCurpage changes it.
     */
    private int curpage = 1;
    /**
     * The count is an int that starts at 0 until setCount runs.
     */
    private int count;
    /**
     * The page flag is a boxed Boolean with no default, so it stays null until set.
     */
    private Boolean page;
    /**
     * The list starts empty, but setList can swap in null.
     */
    private List<StoreInfo> list = new ArrayList<>();

    public void setPage(Boolean page) {
        this.page = page;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setList(List<StoreInfo> list) {
        this.list = list;
    }

    public void setCurpage(int curpage) {
        this.curpage = curpage;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Boolean getPage() {
        return page;
    }

    public int getCount() {
        return count;
    }

    public List<StoreInfo> getList() {
        return list;
    }

    public int getCurpage() {
        return curpage;
    }

    public String getError() {
        return error;
    }
}
