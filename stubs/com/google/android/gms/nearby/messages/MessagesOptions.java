/* Stand-in for Google Play services' Nearby Messages API (not served): client options. */
package com.google.android.gms.nearby.messages;

public class MessagesOptions {
    public static class Builder {
        /**
         * Ignored in this stub, unlike the library, which limits Nearby to these permissions.
         */
        public Builder setPermissions(int permissions) {
            return this;
        }

        public MessagesOptions build() {
            return new MessagesOptions();
        }
    }
}
