/*
 * Keeps the SDK's token, custom ids, last location and fetched config in one private
 * SharedPreferences file behind a process-wide instance tied to the application context. Setters
 * store the inputs. isConfigured sends them to the backend's "config" path and stores the returned
 * JSON text. The getters parse that text again on every call and fall back to defaults.
 * updateLocation records where the device is, and the location saved at fetch time decides when it
 * reports that a new fetch is due. request is also used by other classes to reach other backend
 * paths with the same token.
 */
package com.cyrevik.proximitysdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.cyrevik.proximitysdk.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The SDK's settings: the API token, the custom ids and the config that the backend serves for them,
 * kept in SharedPreferences.
 */
public class ConfigStore {
    private static final String TAG = "ConfigStore";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_CUSTOM_ID_1 = "customId1";
    private static final String KEY_CUSTOM_ID_2 = "customId2";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_FETCH_LATITUDE = "fetch_latitude";
    private static final String KEY_FETCH_LONGITUDE = "fetch_longitude";
    // Moving this far from where the config was fetched asks for a new one
    private static final float CONFIG_UPDATE_DISTANCE = 10000;

    /**
     * Guarded by the class lock in getInstance and clear.
     */
    private static ConfigStore instance;

    private final Context context;
    private final SharedPreferences prefs;

    private ConfigStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.cyrevik.proximitysdk.config", Context.MODE_PRIVATE);
    }

    public static synchronized ConfigStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Compared by reference, so asking with another Application object builds a new store over
        // that context's preferences.
        if (instance == null || instance.context != app) {
            instance = new ConfigStore(app);
        }
        return instance;
    }

    /**
     * @return true when a different token was stored before
     */
    public static boolean setApiToken(Context context, String token) {
        // The old token is read before the write. The first token ever gives false, the same token
        // again gives false, and "a" followed by "b" gives true.
        SharedPreferences prefs = getInstance(context).prefs;
        String oldToken = prefs.getString(KEY_TOKEN, null);
        prefs.edit().putString(KEY_TOKEN, token).apply();
        return oldToken != null && !oldToken.equals(token);
    }

    public static void setCustomIds(Context context, String customId1, String customId2) {
        // With Android SharedPreferences a null id removes the key, and request then leaves that
        // parameter out.
        getInstance(context).prefs.edit()
                .putString(KEY_CUSTOM_ID_1, customId1)
                .putString(KEY_CUSTOM_ID_2, customId2)
                .apply();
    }

    /**
     * Drops the config; the token stays.
     */
    public static synchronized void clear() {
        // Does nothing before the first getInstance. Afterwards isConfigured is false until a
        // later fetch succeeds.
        if (instance != null) {
            instance.prefs.edit().remove(KEY_CONFIG).apply();
        }
    }

    /**
     * Fetches the config for the token, the custom ids and the last location; keeps the one held
     * when the backend gives none.
     *
     * @return whether a config is held
     */
    public static boolean isConfigured(Context context) {
        ConfigStore store = getInstance(context);
        SharedPreferences prefs = store.prefs;

        // Without a token no request is sent, and the result depends only on a config stored
        // earlier.
        if (prefs.contains(KEY_TOKEN)) {
            // Locations are stored as floats and sent as their text; for example 48.2f becomes
            // "48.2". A missing value stays null and is left out of the query.
            String latitude = prefs.contains(KEY_LATITUDE) ? String.valueOf(prefs.getFloat(KEY_LATITUDE, 0)) : null;
            String longitude = prefs.contains(KEY_LONGITUDE) ? String.valueOf(prefs.getFloat(KEY_LONGITUDE, 0)) : null;

            try {
                String config = store.request("config", null,
                        KEY_CUSTOM_ID_1, prefs.getString(KEY_CUSTOM_ID_1, null),
                        KEY_CUSTOM_ID_2, prefs.getString(KEY_CUSTOM_ID_2, null),
                        KEY_LATITUDE, latitude, KEY_LONGITUDE, longitude);
                // Parsed only to check the body. Text that is not a JSON object throws here, so
                // the stored config is not replaced.
                new JSONObject(config);

                SharedPreferences.Editor editor = prefs.edit().putString(KEY_CONFIG, config);
                // The fetch location is recorded only when a location went with the request. Until
                // then updateLocation keeps returning true.
                if (latitude != null) {
                    editor.putFloat(KEY_FETCH_LATITUDE, prefs.getFloat(KEY_LATITUDE, 0))
                            .putFloat(KEY_FETCH_LONGITUDE, prefs.getFloat(KEY_LONGITUDE, 0));
                }
                editor.apply();
            } catch (IOException | JSONException e) {
                Log.w(TAG, "No config fetched: " + e);
            }
        }

        // True for a fresh config or an older stored one, as long as it parses.
        return store.config() != null;
    }

    /**
     * Sends a request to the backend for the token: a GET, or a POST of the JSON body.
     *
     * @param query names and values of further query parameters; null values are left out
     * @return the response's body
     */
    public String request(String path, String body, String... query) throws IOException {
        // The token parameter is always sent, as "" when no token is stored.
        Uri.Builder uri = Uri.parse(context.getString(R.string.proximity_backend_url)).buildUpon()
                .appendPath(path)
                .appendQueryParameter(KEY_TOKEN, prefs.getString(KEY_TOKEN, ""));
        // Reads name/value pairs and drops an unpaired trailing name. ("a","1","b",null,"c") gives
        // only a=1.
        for (int i = 0; i + 1 < query.length; i += 2) {
            if (query[i + 1] != null) {
                uri.appendQueryParameter(query[i], query[i + 1]);
            }
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
        try {
            // Without a body the connection stays a GET. setDoOutput turns it into a POST.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200, including 201 and 204, throws.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(path + ": HTTP " + connection.getResponseCode());
            }
            // The "\A" delimiter makes the whole stream one token. An empty body returns "".
            Scanner response = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return response.hasNext() ? response.next() : "";
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parsed again on every call, so a stored value that is not valid JSON makes every getter
     * return its default.
     */
    private JSONObject config() {
        try {
            String config = prefs.getString(KEY_CONFIG, null);
            return config == null ? null : new JSONObject(config);
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        JSONObject config = config();
        return config == null ? defaultValue : config.optBoolean(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        JSONObject config = config();
        return config == null ? defaultValue : config.optLong(key, defaultValue);
    }

    /**
     * @return the config's array under key, empty when it has none
     */
    public JSONArray getArray(String key) {
        JSONObject config = config();
        JSONArray array = config == null ? null : config.optJSONArray(key);
        // A missing key or missing config gives a new empty array, so callers loop zero times.
        return array == null ? new JSONArray() : array;
    }

    /**
     * @return the campaign that the config attaches to a geofence or beacon id, or null
     */
    public JSONObject getCampaign(String regionId) {
        JSONObject config = config();
        JSONObject campaigns = config == null ? null : config.optJSONObject("Campaigns");
        // Campaigns is an object keyed by region id.
        return campaigns == null ? null : campaigns.optJSONObject(regionId);
    }

    public String[] getIBeaconUuids() {
        return strings(getArray("IBeaconUuids"));
    }

    public String[] getEddystoneNamespaces() {
        return strings(getArray("EddystoneNamespaces"));
    }

    private static String[] strings(JSONArray array) {
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            // Each element is returned as text.
            strings[i] = array.optString(i);
        }
        return strings;
    }

    /**
     * Stores the location.
     *
     * @return true when it is far from where the config was last fetched, or no config was fetched for a location
     */
    public boolean updateLocation(Location location) {
        // A null location stores nothing and never asks for a fetch.
        if (location == null) {
            return false;
        }

        prefs.edit()
                .putFloat(KEY_LATITUDE, (float) location.getLatitude())
                .putFloat(KEY_LONGITUDE, (float) location.getLongitude())
                .apply();

        // No fetch has recorded a location yet, so one is due.
        if (!prefs.contains(KEY_FETCH_LATITUDE)) {
            return true;
        }

        float[] distance = new float[1];
        Location.distanceBetween(prefs.getFloat(KEY_FETCH_LATITUDE, 0), prefs.getFloat(KEY_FETCH_LONGITUDE, 0),
                location.getLatitude(), location.getLongitude(), distance);
        // Strictly greater: exactly 10000 m away gives false, and 10001 m gives true.
        return distance[0] > CONFIG_UPDATE_DISTANCE;
    }
}
