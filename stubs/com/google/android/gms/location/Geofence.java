/* Stand-in for Google Play services' location API (not served): a circular region with an id. */
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    private final String requestId;
    private final String region;

    Geofence(String requestId, String region) {
        this.requestId = requestId;
        this.region = region;
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return requestId + region;
    }

    public static final class Builder {
        private String requestId;
        private String region = "";

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            region = " (" + latitude + ", " + longitude + ", " + radius + " m)";
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        /**
         * No checks here; the real builder throws when the request id, region, transition types or
         * expiration is unset.
         */
        public Geofence build() {
            return new Geofence(requestId, region);
        }
    }
}
