/* Stand-in for Google Play services' Nearby Messages API (not served): its entry points. */
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.messages.Messages;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;

public class Nearby {
    public static final Messages Messages = new Messages();

    public static MessagesClient getMessagesClient(Context context, MessagesOptions options) {
        // Both arguments are ignored in this stub.
        return new MessagesClient();
    }
}
