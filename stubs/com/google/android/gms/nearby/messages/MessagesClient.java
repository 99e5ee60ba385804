/* Stand-in for Google Play services' Nearby Messages API (not served): subscriptions kept by PendingIntent.
 * No radio scans here: found and lost messages arrive as NEARBY broadcasts (see Messages). */
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class MessagesClient {
    private static final Map<PendingIntent, SubscribeOptions> subscriptions = new HashMap<>();

    public Task<Void> subscribe(PendingIntent pendingIntent, SubscribeOptions options) {
        synchronized (subscriptions) {
            subscriptions.put(pendingIntent, options);
        }
        System.out.println("Nearby: subscribed to " + options.filter);
        // This task has already succeeded, unlike the library's, which completes once Nearby
        // answers and can fail.
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribe(PendingIntent pendingIntent) {
        synchronized (subscriptions) {
            subscriptions.remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }
}
