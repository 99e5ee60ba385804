/*
 * Public entry point for the host app. init enables the receiver and worker components and queues
 * an INIT intent carrying the API token and optional custom ids. terminate wipes the stored config
 * and events and disables both components. sendConversion reports a campaign conversion to the
 * worker. The class also defines the public string constants used as intent actions and extra
 * keys.
 */
package com.cyrevik.proximitysdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.cyrevik.proximitysdk.data.EventStore;
import com.cyrevik.proximitysdk.config.ConfigStore;

/**
 * Proximity service entry points, contains useful constants
 */
@SuppressWarnings("WeakerAccess")
public class ProximityService {
    public static final String INTENT_BEACON_REGION_ENTER = "BeaconServiceRegionEnter";
    public static final String INTENT_BEACON_REGION_EXIT = "BeaconServiceRegionExit";
    public static final String INTENT_BEACON_REGION_UPDATE = "BeaconServiceRegionUpdate";
    public static final String INTENT_GEOFENCE_ENTER = "GeofenceServiceRegionEnter";
    public static final String INTENT_GEOFENCE_EXIT = "GeofenceServiceRegionExit";
    public static final String INTENT_CAMPAIGN_NOTIFICATION = "CampaignNotification";
    public static final String INTENT_CAMPAIGN_CONVERSION = "CampaignConversion";

    /**
     * The ADD_CONVERSION intent stores the conversion id under this key, and handleIntent reads it
     * back from there.
     */
    public static final String INTENT_EXTRA_ID = "id";
    public static final String INTENT_EXTRA_CAMPAIGN_ID = "CampaignID";
    public static final String INTENT_EXTRA_CAMPAIGN_TYPE = "CampaignType";
    /**
     * sendConversion(Context, Intent) reads the conversion id from this extra.
     */
    public static final String INTENT_EXTRA_NOTIFICATION_ID = "NotificationID";
    public static final String INTENT_EXTRA_RADIUS = "radius";
    public static final String INTENT_EXTRA_BEACON_ID = "BeaconID";
    public static final String INTENT_EXTRA_GEOFENCE_ID = "GeofenceID";
    public static final String INTENT_EXTRA_TRIGGER_TIME = "trigger_time";
    public static final String INTENT_EXTRA_RSSI = "rssi";

    public static final String INTENT_EXTRA_UUID = "uuid";
    public static final String INTENT_EXTRA_NAMESPACE_ID = "namespace_id";
    public static final String INTENT_EXTRA_INSTANCE_ID = "instance_id";
    public static final String INTENT_EXTRA_MAJOR = "major";
    public static final String INTENT_EXTRA_MINOR = "minor";

    public static final String INTENT_EXTRA_URL = "url";
    public static final String INTENT_EXTRA_LATITUDE = "latitude";
    public static final String INTENT_EXTRA_LONGITUDE = "longitude";

    public static final String CAMPAIGN_TYPE_NOTIFICATION = "com.cyrevik.action.NOTIFICATION";
    public static final String CAMPAIGN_TYPE_CUSTOM = "com.cyrevik.action.CUSTOM";

    /**
     * Passes no ServiceConfig, so no custom id extras are sent and any stored custom ids stay
     * unchanged.
     */
    public static void init(Context context, String token) {
        init(context, token, null);
    }

    /**
     * Both components are enabled first, because terminate disables them and enqueue needs the
     * service and the callbacks need the receiver.
     */
    public static void init(Context context, String token, ServiceConfig serviceConfig) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        ComponentName receiver = new ComponentName(context, JobsReceiver.class);
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        ComponentName service = new ComponentName(context, ProximityIntentService.class);
        pm.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Intent intent = new Intent("com.cyrevik.proximitysdk.INIT");
        // is_appstart makes the worker also report device capabilities, which boot deliveries
        // never do.
        intent.putExtra("is_appstart", true);
        // The token is always put, even when null. The worker hands it to setApiToken and discards
        // the old data when the token changes.
        intent.putExtra("token", token);

        if (serviceConfig != null) {
            intent.putExtra("customId1", serviceConfig.getCustomId1());
            intent.putExtra("customId2", serviceConfig.getCustomId2());
        }

        ProximityIntentService.enqueue(context, intent);
    }

    /**
     * Clears both stores, then disables the receiver and the worker component that init enabled.
     */
    public static void terminate(Context context) {
        ConfigStore.clear();
        EventStore.clear();

        PackageManager pm = context.getApplicationContext().getPackageManager();
        ComponentName receiver = new ComponentName(context, JobsReceiver.class);
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        ComponentName service = new ComponentName(context, ProximityIntentService.class);
        pm.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Returns false without sending anything when the NotificationID extra is missing or empty.
     */
    public static boolean sendConversion(Context context, Intent intent) {
        String id = intent.getStringExtra(ProximityService.INTENT_EXTRA_NOTIFICATION_ID);
        if (TextUtils.isEmpty(id)) {
            return false;
        }

        sendConversion(context, id);
        return true;
    }

    /**
     * Starts the worker with an explicit startService call instead of enqueue. handleIntent then
     * records the conversion under the id extra.
     */
    public static void sendConversion(Context context, String id) {
        Intent intent = new Intent(context, ProximityIntentService.class);
        intent.setAction("com.cyrevik.proximitysdk.ADD_CONVERSION");
        intent.putExtra(ProximityService.INTENT_EXTRA_ID, id);
        context.startService(intent);
    }
}
