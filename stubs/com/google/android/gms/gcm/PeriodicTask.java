/* Stand-in for Google Play services' GCM Network Manager (not served): a task run every period. */
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {
    final long period;

    PeriodicTask(Builder builder) {
        super(builder);
        period = builder.period;
    }

    public static class Builder extends Task.Builder<Builder> {
        long period;

        public Builder setPeriod(long periodSeconds) {
            period = periodSeconds;
            return this;
        }

        public Builder setFlex(long flexSeconds) {
            // flexSeconds is ignored, unlike the real builder's flex window.
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
