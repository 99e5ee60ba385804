/* Stand-in for Google Play services' Nearby Messages API (not served): the beacons subscribed to. */
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MessageFilter {
    private final List<String> beacons;

    MessageFilter(List<String> beacons) {
        this.beacons = beacons;
    }

    @Override
    public String toString() {
        return beacons.toString();
    }

    public static final class Builder {
        private final List<String> beacons = new ArrayList<>();

        /**
         * Major and minor are ignored in this stub, unlike the library, which also filters on them
         * when given.
         */
        public Builder includeIBeaconIds(UUID proximityUuid, Short major, Short minor) {
            beacons.add("iBeacon " + proximityUuid);
            return this;
        }

        public Builder includeEddystoneUids(String hexNamespace, String hexInstance) {
            beacons.add("Eddystone " + hexNamespace);
            return this;
        }

        public MessageFilter build() {
            return new MessageFilter(beacons);
        }
    }
}
