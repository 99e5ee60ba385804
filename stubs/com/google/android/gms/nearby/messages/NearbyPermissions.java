/* Stand-in for Google Play services' Nearby Messages API (not served): permission kinds. */
package com.google.android.gms.nearby.messages;

public class NearbyPermissions {
    public static final int BLE = 2;
}
