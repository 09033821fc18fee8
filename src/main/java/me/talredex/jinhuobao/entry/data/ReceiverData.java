package me.talredex.jinhuobao.entry.data;

/**
 * A push message parsed by Gson: {"title", "content", "payload": {"type", "key", "value"}}. type
 * names the page to open; key and value, when present, become its one extra.
 */
public class ReceiverData {
    private String title;
    private String content;
    private Payload payload;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Payload getPayload() {
        return payload;
    }

    public static class Payload {
        private String type;
        private String key;
        private String value;

        public String getType() {
            return type;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
