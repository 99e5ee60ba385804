/* Stand-in for Google Play services' Nearby Messages API (not served): how to scan. */
package com.google.android.gms.nearby.messages;

public class Strategy {
    public static final Strategy BLE_ONLY = new Strategy();
}
