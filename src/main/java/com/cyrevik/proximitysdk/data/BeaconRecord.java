/*
 * Holds one beacon sighting. getId joins either the iBeacon triple or the Eddystone pair into the
 * colon-separated id that EventStore records, and a null uuid is what marks a record as Eddystone.
 */
package com.cyrevik.proximitysdk.data;

import com.google.android.gms.nearby.messages.IBeaconId;

/**
 * One sighting of a beacon: an iBeacon (uuid, major, minor) or an Eddystone-UID (namespace, instance).
 */
public class BeaconRecord {
    public String uuid;
    public int major;
    public int minor;
    public String namespace;
    public String instance;
    public int rssi;
    public int scanType;
    public long time = System.currentTimeMillis();

    public BeaconRecord() {
    }

    public BeaconRecord(IBeaconId id) {
        uuid = id.getProximityUuid().toString();
        // The mask keeps the low 16 bits as an unsigned value, so a major read as -1 is stored as
        // 65535 and stays within 0..65535.
        major = id.getMajor() & 0xffff;
        minor = id.getMinor() & 0xffff;
    }

    /** The beacon's region id: uuid:major:minor, or namespace:instance. */
    public String getId() {
        return uuid != null ? uuid + ":" + major + ":" + minor : namespace + ":" + instance;
    }
}
