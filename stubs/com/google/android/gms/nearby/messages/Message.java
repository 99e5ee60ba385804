/* Stand-in for Google Play services' Nearby Messages API (not served): a message with a type and content. */
package com.google.android.gms.nearby.messages;

public class Message {
    public static final String MESSAGE_TYPE_I_BEACON_ID = "__i_beacon_id";
    public static final String MESSAGE_TYPE_EDDYSTONE_UID = "__eddystone_uid";

    private final byte[] content;
    private final String type;

    public Message(byte[] content, String type) {
        // No size check; the real constructor rejects content over MAX_CONTENT_SIZE_BYTES.
        this.content = content;
        this.type = type;
    }

    /** TYPE/HEX, as the stand-in's broadcasts carry messages. */
    static Message parse(String message) {
        int slash = message.indexOf('/');
        String hex = message.substring(slash + 1);
        byte[] content = new byte[hex.length() / 2];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new Message(content, message.substring(0, slash));
    }

    public byte[] getContent() {
        return content;
    }

    public String getType() {
        return type;
    }
}
