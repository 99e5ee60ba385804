/* Stand-in for Google Play services' location API (not served): activity recognition's entry point. */
package com.google.android.gms.location;

import android.content.Context;

public class ActivityRecognition {
    public static ActivityRecognitionClient getClient(Context context) {
        // The context is ignored in this stub.
        return new ActivityRecognitionClient();
    }
}
