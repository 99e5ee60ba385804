/* Stand-in for Google Play services' location API (not served): activity types. */
package com.google.android.gms.location;

public class DetectedActivity {
    public static final int WALKING = 7;
}
