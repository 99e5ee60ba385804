/*
 * Checks the SDK's lifecycle as JavaScript drives it. init fetches the config and sets up Nearby,
 * geofences, activity recognition and periodic tasks. terminate and a destroyed bridge cut the SDK
 * off. Location changes, notification taps and errors are handled as the backend config for each
 * token says. Most assertions read what the backend and the SDK print.
 */
package com.cyrevik.proximitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import at.ellalin.app.MainActivity;

import com.cyrevik.proximitysdk.config.ConfigStore;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProximityServiceTest extends SdkTestBase {
    @Test
    public void initWithTokenConfiguresScansFromTheBackendAndUploadsTheDeviceCapabilities() throws Exception {
        init("demo-token");

        String out = output();
        assertTrue(out.contains("Nearby: subscribed to [iBeacon f7826da6-4fa2-4e98-8024-bc5b71e0893e, Eddystone edd1ebeac04e5defa017]"));
        assertTrue(out.contains("Geofencing: registered [store-vienna (48.2082, 16.3738, 200.0 m)"));
        assertTrue(out.contains("ActivityRecognition: transitions requested"));
        assertTrue(out.contains("periodic task update_config_periodic"));
        // Exactly one event is uploaded during init: the device capabilities.
        assertEquals(1, backend.events.size());
        assertTrue(backend.events.get(0).contains("\"device_capabilities\""));
    }

    @Test
    public void terminateDisablesTheSdkAndDropsItsConfig() throws Exception {
        init("demo-token");
        module.terminate();

        PackageManager pm = app.getPackageManager();
        // terminate disables these manifest components, so Android no longer delivers intents to
        // them.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(app, JobsReceiver.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(app, ProximityIntentService.class)));
        // The default 0 comes back whether the key is gone or holds 0; either way, error reporting
        // is off.
        assertEquals(0, ConfigStore.getInstance(app).getLong("ErrorReportingEnabled", 0));
    }

    @Test
    public void jsHearsTheSdkBroadcastsUntilTerminatedOrTheBridgeIsDestroyed() throws Exception {
        init("demo-token");
        output();
        app.sendBroadcast(new Intent(ProximityService.INTENT_CAMPAIGN_CONVERSION));
        sendConversion("n-1");
        assertTrue(emitted(output(), "CampaignConversion", "id=n-1"));

        module.terminate();
        // After terminate, the module no longer forwards conversions to JS.
        sendConversion("n-2");
        assertFalse(emitted(output(), "CampaignConversion"));

        init("demo-token");
        // A new init registers the listener again, and destroying the bridge must drop it again.
        module.onCatalystInstanceDestroy();
        sendConversion("n-3");
        assertFalse(emitted(output(), "CampaignConversion"));
    }

    private void sendConversion(String id) throws Exception {
        app.sendBroadcast(new Intent(ProximityService.INTENT_CAMPAIGN_CONVERSION).putExtra("id", id));
        AndroidHost.deliver();
    }

    @Test
    public void theFirstLocationAndOneFarFromTheLastFetchUpdateTheConfig() throws Exception {
        init("demo-token");
        output();
        moveTo(48.2082, 16.3738);
        // The first location fetches the config, with that location in the query.
        assertTrue(output().contains("GET /config?token=demo-token&latitude=48.2082"));

        // This move is about half a kilometre from the last fetch and causes no fetch. The next
        // move, about 140 km away, fetches again and resubscribes Nearby, so the threshold lies
        // somewhere between the two.
        moveTo(48.21, 16.38);
        assertFalse(output().contains("GET /config"));

        moveTo(47.07, 15.44);
        String out = output();
        assertTrue(out.contains("GET /config?token=demo-token&latitude=47.07"));
        assertTrue(out.contains("Nearby: subscribed"));
    }

    private void moveTo(double latitude, double longitude) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The simulated fix is set before REPORT_BEACON_EVENTS is sent, because the tests expect
        // the config check to follow that broadcast.
        send(new Intent("com.cyrevik.proximitysdk.REPORT_BEACON_EVENTS"));
    }

    @Test
    public void aNotificationTapOnTheHostAppRecordsAConversionAndTellsJs() throws Exception {
        init("demo-token");
        output();

        // The host activity is opened with a notification id extra, as a tap on a notification
        // aimed at the app would open it.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(ProximityService.INTENT_EXTRA_NOTIFICATION_ID, "n-store")).setup();
        AndroidHost.deliver();

        assertTrue(emitted(output(), "CampaignConversion", "id=n-store"));
    }

    @Test
    public void errorsAreRethrownRecordedOrIgnoredAsTheConfigSays() throws Exception {
        // A BEACON_SCAN without its scan_result extra makes handling fail with a
        // NullPointerException.
        Intent broken = new Intent("com.cyrevik.proximitysdk.BEACON_SCAN");

        // The three tokens carry different error settings in the example backend config: demo
        // uploads an error event, quiet records nothing, and strict rethrows.
        init("demo-token");
        send(broken);
        assertTrue(backend.events.get(backend.events.size() - 1).contains("\"error\""));

        init("quiet-token");
        int uploaded = backend.events.size();
        send(broken);
        assertEquals(uploaded, backend.events.size());

        init("strict-token");
        try {
            send(broken);
            fail("the error should be rethrown");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void aNewTokenDiscardsTheOldDataAndARefusedOneLeavesTheSdkUnconfigured() throws Exception {
        init("demo-token");
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(ProximityService.INTENT_EXTRA_NOTIFICATION_ID, "n-store")).setup();
        AndroidHost.deliver();

        init("quiet-token");
        // The conversion recorded under the old token must not be uploaded after the switch.
        assertFalse(backend.events.get(backend.events.size() - 1).contains("\"conversion\""));

        output();
        init("unknown-token");
        String out = output();
        // A refused token leaves nothing registered and the store unconfigured.
        assertTrue(out.contains("GET /config?token=unknown-token -> 403"));
        assertFalse(out.contains("Geofencing: registered"));
        assertFalse(ConfigStore.isConfigured(app));
    }
}
