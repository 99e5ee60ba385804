/* Stand-in for Google Play services' Nearby Messages API (not served): an iBeacon id, from a message's
 * 20 bytes of content: the proximity UUID (16), the major (2) and the minor (2), big-endian. */
package com.google.android.gms.nearby.messages;

import java.nio.ByteBuffer;
import java.util.UUID;

public class IBeaconId {
    private final UUID proximityUuid;
    private final short major;
    private final short minor;

    private IBeaconId(UUID proximityUuid, short major, short minor) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public static IBeaconId from(Message message) {
        ByteBuffer content = ByteBuffer.wrap(message.getContent());
        return new IBeaconId(new UUID(content.getLong(), content.getLong()), content.getShort(), content.getShort());
    }

    public UUID getProximityUuid() {
        return proximityUuid;
    }

    public short getMajor() {
        return major;
    }

    public short getMinor() {
        return minor;
    }
}
