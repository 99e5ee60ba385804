/* Stand-in for Google Play services' Nearby Messages API (not served): an Eddystone-UID, from a message's
 * 16 bytes of content: the namespace (10) and the instance (6), given back in lower-case hex. */
package com.google.android.gms.nearby.messages;

public class EddystoneUid {
    private final String hex;

    private EddystoneUid(String hex) {
        this.hex = hex;
    }

    public static EddystoneUid from(Message message) {
        StringBuilder hex = new StringBuilder();
        for (byte b : message.getContent()) {
            hex.append(String.format("%02x", b));
        }
        return new EddystoneUid(hex.toString());
    }

    public String getNamespace() {
        return hex.substring(0, 20);
    }

    public String getInstance() {
        return hex.substring(20);
    }
}
