/*
 * Rebuilds the Play services geofence registration from the config's "Geofences" array. All
 * transitions go to JobsReceiver through one broadcast PendingIntent. handleTransition turns a
 * transition into an app broadcast and, on entry, looks up the geofence's campaign by its id.
 */
package com.cyrevik.proximitysdk.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cyrevik.proximitysdk.JobsReceiver;
import com.cyrevik.proximitysdk.ProximityService;
import com.cyrevik.proximitysdk.config.ConfigStore;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the configured geofences and tells the app of their transitions.
 */
public class GeofenceManager {
    /**
     * Replaces the registered geofences with the config's: each has an id, latitude, longitude and radius.
     */
    public static void reload(Context context) {
        JSONArray configured = ConfigStore.getInstance(context).getArray("Geofences");
        List<Geofence> geofences = new ArrayList<>();
        for (int i = 0; i < configured.length(); i++) {
            JSONObject geofence = configured.optJSONObject(i);
            // Each geofence never expires and reports both entering and leaving.
            geofences.add(new Geofence.Builder()
                    .setRequestId(geofence.optString("id"))
                    .setCircularRegion(geofence.optDouble("latitude"), geofence.optDouble("longitude"), (float) geofence.optDouble("radius"))
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
        }

        Intent intent = new Intent(context, JobsReceiver.class);
        intent.setAction("com.cyrevik.proximitysdk.GEOFENCE");
        // The same class, action and request code 0 give the same PendingIntent on every reload,
        // so the removal below also drops the geofences added by the previous reload.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        GeofencingClient client = LocationServices.getGeofencingClient(context);
        client.removeGeofences(pendingIntent);
        // An empty config only clears the registration, because no request is built from an empty
        // list.
        if (!geofences.isEmpty()) {
            client.addGeofences(new GeofencingRequest.Builder().addGeofences(geofences).build(), pendingIntent);
        }
    }

    /**
     * Broadcasts GeofenceServiceRegionEnter or Exit; an enter shows the geofence's campaign.
     */
    public static void handleTransition(Context context, String id, boolean enter) {
        Intent intent = new Intent(enter ? ProximityService.INTENT_GEOFENCE_ENTER : ProximityService.INTENT_GEOFENCE_EXIT);
        intent.putExtra(ProximityService.INTENT_EXTRA_GEOFENCE_ID, id);
        // Wall-clock milliseconds at the moment the transition is handled.
        intent.putExtra(ProximityService.INTENT_EXTRA_TRIGGER_TIME, System.currentTimeMillis());
        context.sendBroadcast(intent);

        // Exits only broadcast. The geofence id is looked up as a campaign key.
        if (enter) {
            CampaignViewer.showCampaignFor(context, id);
        }
    }
}
