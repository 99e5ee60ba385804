/* Stand-in for Google Play services' location API (not served): activity transition requests.
 * No device detects activities here: transitions arrive as broadcasts (see ActivityTransitionResult). */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ActivityRecognitionClient {
    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent) {
        // pendingIntent is ignored; the real client delivers transitions through it.
        System.out.println("ActivityRecognition: transitions requested " + request.transitions);
        return Tasks.forResult(null);
    }
}
