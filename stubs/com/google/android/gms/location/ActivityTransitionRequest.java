/* Stand-in for Google Play services' location API (not served): the transitions asked for. */
package com.google.android.gms.location;

import java.util.List;

public class ActivityTransitionRequest {
    final List<ActivityTransition> transitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        this.transitions = transitions;
    }
}
