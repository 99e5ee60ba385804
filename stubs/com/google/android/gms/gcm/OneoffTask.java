/* Stand-in for Google Play services' GCM Network Manager (not served): a task run once, at once. */
package com.google.android.gms.gcm;

public class OneoffTask extends Task {
    OneoffTask(Builder builder) {
        super(builder);
    }

    public static class Builder extends Task.Builder<Builder> {
        /** The stand-in runs one-off tasks at once, at the window's start. */
        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
