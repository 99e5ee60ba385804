/*
 * Broadcast receiver that forwards every intent it gets, unchanged, to the background work queue
 * of ProximityIntentService.
 */
package com.cyrevik.proximitysdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class JobsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ProximityIntentService.enqueue(context, intent);
    }
}
