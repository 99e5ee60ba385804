/* Stand-in for Google Play services' location API (not served): a geofence transition, read from
 * the GEOFENCE broadcast's plain extras:
 *   "transition"   int, Geofence.GEOFENCE_TRANSITION_ENTER (1), _EXIT (2) or _DWELL (4)
 *   "geofence_ids" String[], the ids of the triggering geofences
 *   "latitude", "longitude"  double, the triggering location (optional)
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    /** null when the intent holds no transition. */
    public static GeofencingEvent fromIntent(Intent intent) {
        // A null intent throws here; the real fromIntent returns null for it.
        return intent.hasExtra("transition") ? new GeofencingEvent(intent) : null;
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra("transition", -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        String[] ids = intent.getStringArrayExtra("geofence_ids");
        if (ids == null) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<>();
        for (String id : ids) {
            geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return geofences;
    }

    public Location getTriggeringLocation() {
        if (!intent.hasExtra("latitude")) {
            return null;
        }
        Location location = new Location("geofence");
        location.setLatitude(intent.getDoubleExtra("latitude", 0));
        location.setLongitude(intent.getDoubleExtra("longitude", 0));
        return location;
    }
}
