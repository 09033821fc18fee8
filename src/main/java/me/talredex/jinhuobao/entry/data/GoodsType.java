/*
 * Describes one goods category: its id, name, parent id and sort value, all as strings, plus a
 * select flag. Each member has a plain getter and setter.
 */
package me.talredex.jinhuobao.entry.data;

public class GoodsType {
    private String stc_id;
    private String stc_name;
    /**
     * The parent id is stored as a string, so any comparison with stc_id must be a string
     * comparison.
     */
    private String stc_parent_id;
    private String stc_sort;
    /**
     * The select flag starts false. As a Boolean it can still be set to null, and unboxing that
     * null throws.
     */
    private Boolean select = false;
    public String getStc_parent_id() {
        return stc_parent_id;
    }

    public String getStc_name() {
        return stc_name;
    }

    public String getStc_id() {
        return stc_id;
    }

    public String getStc_sort() {
        return stc_sort;
    }

    public Boolean getSelect() {
        return select;
    }
    public void setStc_id(String stc_id) {
        this.stc_id = stc_id;
    }

    public void setSelect(Boolean select) {
        this.select = select;
    }

    public void setStc_sort(String stc_sort) {
        this.stc_sort = stc_sort;
    }

    public void setStc_parent_id(String stc_parent_id) {
        this.stc_parent_id = stc_parent_id;
    }

    public void setStc_name(String stc_name) {
        this.stc_name = stc_name;
    }

}
