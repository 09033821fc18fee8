package me.talredex.jinhuobao.entry.data;

/**
 * One store of a store list, filled by Gson; store_label is the store's image address.
 */
public class StoreInfo {
    private String store_id;
    private String store_name;
    private String store_label;

    public String getStore_id() {
        return store_id;
    }

    public String getStore_name() {
        return store_name;
    }

    public String getStore_label() {
        return store_label;
    }
}
