package me.talredex.jinhuobao.entry.data;

/**
 * One goods row, filled by Gson. The store's goods list sends goods_image, the goods search sends
 * goods_image_url; prices are Strings as the server sends them.
 */
public class GoodsInfo {
    private String goods_id;
    private String goods_name;
    private String goods_price;
    private String goods_marketprice;
    private String goods_image;
    private String goods_image_url;

    public String getGoods_id() {
        return goods_id;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public String getGoods_price() {
        return goods_price;
    }

    public String getGoods_marketprice() {
        return goods_marketprice;
    }

    public String getGoods_image() {
        return goods_image;
    }

    public String getGoods_image_url() {
        return goods_image_url;
    }
}
