/*
 * Sends geofence and activity transition broadcasts to JobsReceiver and checks the results.
 * Ordinary geofence ids reach JavaScript and are recorded, two reserved ids trigger reloads
 * instead, dwell is ignored, and walking changes the scan period.
 */
package com.cyrevik.proximitysdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.Geofence;

import org.junit.Test;

public class GeofenceTest extends SdkTestBase {
    /**
     * Every transition carries the same latitude and longitude extras alongside the ids.
     */
    private void transition(int transition, String... ids) throws Exception {
        send(new Intent("com.cyrevik.proximitysdk.GEOFENCE")
                .putExtra("transition", transition)
                .putExtra("geofence_ids", ids)
                .putExtra("latitude", 48.2082)
                .putExtra("longitude", 16.3738));
    }

    @Test
    public void geofenceEnterAndExitReachJsWithTheIdAndAreUploaded() throws Exception {
        init("demo-token");
        output();

        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "store-vienna");
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "store-vienna");

        String out = output();
        assertTrue(emitted(out, "GeofenceServiceRegionEnter", "GeofenceID=store-vienna"));
        assertTrue(emitted(out, "GeofenceServiceRegionExit", "GeofenceID=store-vienna"));
        // The exit must also appear as a recorded event of type geofence_exit.
        assertTrue(out.contains("\"geofence_exit\",\"time\":"));
    }

    @Test
    public void reloadGeofencesAreHandledAndDwellIsIgnored() throws Exception {
        init("demo-token");
        output();

        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "CONFIG_RELOAD");
        // Entering the config reload fence fetches nothing; only leaving it fetches the config.
        assertFalse(output().contains("GET /config"));

        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "CONFIG_RELOAD");
        assertTrue(output().contains("GET /config"));

        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "GEOFENCE_RELOAD");
        // Entering the geofence reload fence registers the geofences again, as the printed line
        // shows.
        assertTrue(output().contains("Geofencing: registered [store-vienna"));

        transition(Geofence.GEOFENCE_TRANSITION_DWELL, "store-vienna");
        assertFalse(output().contains("GeofenceServiceRegion"));
    }

    @Test
    public void walkingSwitchesToFrequentScansAndStoppingBack() throws Exception {
        init("demo-token");
        output();

        send(new Intent("com.cyrevik.proximitysdk.ACTIVITY_TRANSITION")
                .putExtra("transition_types", new int[]{ActivityTransition.ACTIVITY_TRANSITION_ENTER}));
        // The transition type alone decides the period: enter sets 60 s and exit sets 900 s.
        assertTrue(output().contains("periodic task scan every 60 s"));

        send(new Intent("com.cyrevik.proximitysdk.ACTIVITY_TRANSITION")
                .putExtra("transition_types", new int[]{ActivityTransition.ACTIVITY_TRANSITION_EXIT}));
        assertTrue(output().contains("periodic task scan every 900 s"));
    }
}
