/*
 * Keeps analytics events as one JSON array string under a single SharedPreferences key, with one
 * store per application context. Every record method funnels into record, which builds the event's
 * data, reads the whole array, appends to it and writes it back. getPendingAnalytics later parses
 * that array into an AnalyticsPayload and removes the key. Conversions also go out as a broadcast
 * that carries the notification id.
 */
package com.cyrevik.proximitysdk.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.cyrevik.proximitysdk.ProximityService;
import com.cyrevik.proximitysdk.model.AnalyticsData.AnalyticsBatch.AnalyticsPayload;
import com.cyrevik.proximitysdk.model.AnalyticsData.AnalyticsBatch.AnalyticsPayload.AnalyticsEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The analytics events that wait for upload, kept in SharedPreferences.
 */
public class EventStore {
    private static final String KEY_PENDING = "pending";

    private static EventStore instance;

    private final Context context;
    private final SharedPreferences prefs;

    private EventStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.cyrevik.proximitysdk.events", Context.MODE_PRIVATE);
    }

    public static synchronized EventStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The store is rebuilt whenever a different application context comes in, so it always
        // writes through the context passed last.
        if (instance == null || instance.context != app) {
            instance = new EventStore(app);
        }
        return instance;
    }

    /**
     * Drops the pending events.
     */
    public static synchronized void clear() {
        if (instance != null) {
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the next read already finds the key gone.
            instance.prefs.edit().remove(KEY_PENDING).apply();
        }
    }

    public void recordError(Exception e) {
        record("error", null, "message", String.valueOf(e));
    }

    /**
     * Records the conversion of a campaign notification and tells the app with a CampaignConversion broadcast.
     */
    public void recordConversion(String id) {
        record("conversion", null, ProximityService.INTENT_EXTRA_ID, id);

        Intent intent = new Intent(ProximityService.INTENT_CAMPAIGN_CONVERSION);
        // Receivers read the notification id under the same extra name that the stored event uses.
        intent.putExtra(ProximityService.INTENT_EXTRA_ID, id);
        context.sendBroadcast(intent);
    }

    /**
     * Each status is 0 (not there) or 2 (there).
     */
    public void saveDeviceCapabilities(int bluetooth, int nfc, int gps) {
        record("device_capabilities", null, "bluetooth", bluetooth, "nfc", nfc, "gps", gps);
    }

    public void recordGeofenceEvent(String id, Location location, boolean enter) {
        record(enter ? "geofence_enter" : "geofence_exit", location, ProximityService.INTENT_EXTRA_GEOFENCE_ID, id);
    }

    public void recordBeaconEvent(BeaconRecord beacon, Location location) {
        record("beacon", location,
                ProximityService.INTENT_EXTRA_BEACON_ID, beacon.getId(),
                "scan_type", beacon.scanType,
                ProximityService.INTENT_EXTRA_RSSI, beacon.rssi,
                ProximityService.INTENT_EXTRA_TRIGGER_TIME, beacon.time);
    }

    /**
     * Hands the pending events over; they are no longer kept.
     */
    public synchronized AnalyticsPayload getPendingAnalytics(Context context) {
        AnalyticsPayload payload = new AnalyticsPayload();
        payload.events = new ArrayList<>();

        JSONArray pending = pending();
        for (int i = 0; i < pending.length(); i++) {
            try {
                // An entry that lacks type, time or data makes the AnalyticsEvent constructor
                // throw, and only that entry is skipped.
                payload.events.add(new AnalyticsEvent(pending.getJSONObject(i)));
            } catch (JSONException e) {
                Log.w("EventStore", "Dropped a broken event: " + e);
            }
        }

        // The key is removed even when some entries were skipped, so those entries are dropped
        // with it. If the upload that follows fails, these events are no longer in the store.
        prefs.edit().remove(KEY_PENDING).apply();
        return payload;
    }

    private JSONArray pending() {
        try {
            // A missing key yields an empty array. Stored text that does not parse also yields an
            // empty array, and the next record then writes over it.
            return new JSONArray(prefs.getString(KEY_PENDING, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * @param fields names and values of the event's data
     */
    private synchronized void record(String type, Location location, Object... fields) {
        try {
            JSONObject data = new JSONObject();
            // Fields come in name, value pairs. The i + 1 bound drops a trailing name that has no
            // value, so ("id", "a", "x") stores only id.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                data.put((String) fields[i], fields[i + 1]);
            }
            if (location != null) {
                data.put(ProximityService.INTENT_EXTRA_LATITUDE, location.getLatitude());
                data.put(ProximityService.INTENT_EXTRA_LONGITUDE, location.getLongitude());
            }

            // The event's time is when it was recorded, not when the beacon was seen;
            // recordBeaconEvent carries the sighting time as a separate field.
            JSONArray pending = pending().put(new AnalyticsEvent(type, System.currentTimeMillis(), data).toJson());
            prefs.edit().putString(KEY_PENDING, pending.toString()).apply();
        } catch (JSONException e) {
            Log.w("EventStore", "Event not recorded: " + e);
        }
    }
}
