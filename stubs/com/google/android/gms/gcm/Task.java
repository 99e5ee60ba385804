/* Stand-in for Google Play services' GCM Network Manager (not served): a task to schedule. */
package com.google.android.gms.gcm;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_ANY = 2;

    final String tag;
    final Class<? extends GcmTaskService> service;
    final boolean updateCurrent;

    /**
     * Tag and service are taken unchecked; the real builder throws when either is unset.
     */
    Task(Builder<?> builder) {
        tag = builder.tag;
        service = builder.service;
        updateCurrent = builder.updateCurrent;
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        String tag;
        Class<? extends GcmTaskService> service;
        boolean updateCurrent;

        public B setTag(String tag) {
            this.tag = tag;
            return (B) this;
        }

        public B setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return (B) this;
        }

        public B setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return (B) this;
        }

        /** The stand-in is always connected: every network state is met. */
        public B setRequiredNetwork(int requiredNetworkState) {
            return (B) this;
        }

        /** The stand-in keeps its tasks only while the process lives. */
        public B setPersisted(boolean persisted) {
            return (B) this;
        }
    }
}
