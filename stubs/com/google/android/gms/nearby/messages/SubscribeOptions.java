/* Stand-in for Google Play services' Nearby Messages API (not served): a subscription's filter and strategy. */
package com.google.android.gms.nearby.messages;

public class SubscribeOptions {
    final MessageFilter filter;

    SubscribeOptions(MessageFilter filter) {
        this.filter = filter;
    }

    public static class Builder {
        private MessageFilter filter;

        /**
         * The strategy is dropped in this stub, unlike the library, which scans as it says.
         */
        public Builder setStrategy(Strategy strategy) {
            return this;
        }

        public Builder setFilter(MessageFilter filter) {
            this.filter = filter;
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions(filter);
        }
    }
}
