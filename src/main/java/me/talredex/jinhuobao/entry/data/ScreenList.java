/*
 * Holds a picture list and an error string, and the error starts empty.
 */
package me.talredex.jinhuobao.entry.data;

import java.util.List;

public class ScreenList {
    private String error = "";
    /**
     * The list has no default, so getList returns null until setList runs.
     */
    private List<Screen> list;

    public void setList(List<Screen> list) {
        this.list = list;
    }

    public void setError(String error) {
        this.error = error;
    }

    public List<Screen> getList() {
        return list;
    }

    public String getError() {
        return error;
    }
}
