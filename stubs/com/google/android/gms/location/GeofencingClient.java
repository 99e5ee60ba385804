/* Stand-in for Google Play services' location API (not served): registering geofences prints them.
 * No device watches them here: transitions arrive as GEOFENCE broadcasts (see GeofencingEvent). */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GeofencingClient {
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        System.out.println("Geofencing: registered " + request.geofences);
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        // Nothing is removed here, unlike the real client.
        return Tasks.forResult(null);
    }
}
