/*
 * Describes one store category: its id, name, parent id and sort value, all as strings, plus a
 * select flag. Each member has a plain getter and setter.
 */
package me.talredex.jinhuobao.entry.data;

public class StoreType {
    private String sc_id;
    private String sc_name;
    private String sc_parent_id;
    /**
     * The sort value is a string, so ordering by it is text order, which puts "10" before "9".
     */
    private String sc_sort;
    /**
     * The select flag starts false. As a Boolean it can still be set to null, and unboxing that
     * null throws.
     */
    private Boolean select = false;

    public void setSc_id(String sc_id) {
        this.sc_id = sc_id;
    }

    public String getSc_id() {
        return sc_id;
    }

    public void setSc_name(String sc_name) {
        this.sc_name = sc_name;
    }

    public String getSc_name() {
        return sc_name;
    }

    public void setSc_parent_id(String sc_parent_id) {
        this.sc_parent_id = sc_parent_id;
    }

    public String getSc_parent_id() {
        return sc_parent_id;
    }

    public void setSc_sort(String sc_sort) {
        this.sc_sort = sc_sort;
    }

    public String getSc_sort() {
        return sc_sort;
    }

    public void setSelect(Boolean select) {
        this.select = select;
    }

    public Boolean getSelect() {
        return select;
    }
}
