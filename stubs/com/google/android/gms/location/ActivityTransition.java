/* Stand-in for Google Play services' location API (not served): an activity type and a transition. */
package com.google.android.gms.location;

public class ActivityTransition {
    public static final int ACTIVITY_TRANSITION_ENTER = 0;
    public static final int ACTIVITY_TRANSITION_EXIT = 1;

    private final int activityType;
    private final int transitionType;

    ActivityTransition(int activityType, int transitionType) {
        this.activityType = activityType;
        this.transitionType = transitionType;
    }

    @Override
    public String toString() {
        return "activity " + activityType + (transitionType == ACTIVITY_TRANSITION_ENTER ? " enter" : " exit");
    }

    public static class Builder {
        private int activityType;
        private int transitionType;

        public Builder setActivityType(int activityType) {
            this.activityType = activityType;
            return this;
        }

        public Builder setActivityTransition(int transitionType) {
            this.transitionType = transitionType;
            return this;
        }

        public ActivityTransition build() {
            // Unset types stay 0 with no check; the real builder throws when either type was never
            // set.
            return new ActivityTransition(activityType, transitionType);
        }
    }
}
