/*
 * Holds one invoice entry: its id, title and content. The getters and setters use camel-case
 * names, while the fields keep their underscore names.
 */
package me.talredex.jinhuobao.entry.data;

public class Invoice {
    private String inv_id;
    private String inv_title;
    private String inv_content;

    public String getInvId() {
        return inv_id;
    }

    public String getInvTitle() {
        return inv_title;
    }

    public String getInvContent() {
        return inv_content;
    }

    public void setInvTitle(String inv_title) {
        this.inv_title = inv_title;
    }

    public void setInvContent(String inv_content) {
        this.inv_content = inv_content;
    }

    public void setInvId(String inv_id) {
        this.inv_id = inv_id;
    }
}
