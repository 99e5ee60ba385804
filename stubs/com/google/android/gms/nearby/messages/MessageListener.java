/* Stand-in for Google Play services' Nearby Messages API (not served): what hears found and lost messages. */
package com.google.android.gms.nearby.messages;

public abstract class MessageListener {
    public void onFound(Message message) {
    }

    public void onLost(Message message) {
    }
}
