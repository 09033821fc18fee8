/*
 * Describes one picture entry: a picture id, an image string, the id of the goods it belongs to
 * and a link string. All four fields are plain strings with a getter and setter each, and no
 * method checks or converts them.
 */
package me.talredex.jinhuobao.entry.data;

public class Screen {
    private String pic_id;
    private String pic_img;
    /**
     * The goods id is kept as a string, like the other ids.
     */
    private String goods_id;
    private String pic_url;

    public void setPic_id(String pic_id) {
        this.pic_id = pic_id;
    }

    public void setPic_img(String pic_img) {
        this.pic_img = pic_img;
    }

    public void setGoods_id(String goods_id) {
        this.goods_id = goods_id;
    }

    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
    }

    public String getPic_id() {
        return pic_id;
    }

    public String getPic_img() {
        return pic_img;
    }

    public String getGoods_id() {
        return goods_id;
    }

    public String getPic_url() {
        return pic_url;
    }
}
