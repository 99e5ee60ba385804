/* Stand-in for Google Play services' location API (not served): one detected transition. */
package com.google.android.gms.location;

public class ActivityTransitionEvent {
    private final int transitionType;

    ActivityTransitionEvent(int transitionType) {
        this.transitionType = transitionType;
    }

    public int getTransitionType() {
        return transitionType;
    }
}
