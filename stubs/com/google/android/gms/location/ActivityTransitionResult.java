/* Stand-in for Google Play services' location API (not served): detected activity transitions, read
 * from the ACTIVITY_TRANSITION broadcast's plain extra:
 *   "transition_types"  int[], each ActivityTransition.ACTIVITY_TRANSITION_ENTER (0) or _EXIT (1)
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionResult {
    private final List<ActivityTransitionEvent> events = new ArrayList<>();

    public static boolean hasResult(Intent intent) {
        return intent.hasExtra("transition_types");
    }

    public static ActivityTransitionResult extractResult(Intent intent) {
        ActivityTransitionResult result = new ActivityTransitionResult();
        // Without the extra this throws NullPointerException; the real extractResult returns null
        // when hasResult is false.
        for (int type : intent.getIntArrayExtra("transition_types")) {
            result.events.add(new ActivityTransitionEvent(type));
        }
        return result;
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return events;
    }
}
