/*
 * Background worker that takes every intent the SDK produces, whether from ProximityService, its
 * own receiver, the boot broadcast, Nearby, geofencing or activity recognition, and dispatches it
 * by action string. The init and update actions read ConfigStore to decide what to register: a
 * Nearby beacon subscription, the BLE scanner, walking-transition updates and geofences. The
 * callback actions turn delivered events into calls on ScanController, GeofenceManager, EventStore
 * and CampaignViewer, most of them with the last known location attached. Every callback is
 * requested through a PendingIntent aimed at JobsReceiver, so each result comes back into this
 * class through enqueue and handleIntent. Work that needs the network is deferred by scheduling
 * TaskService jobs.
 */
package com.cyrevik.proximitysdk;

import android.app.PendingIntent;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.cyrevik.proximitysdk.data.BeaconRecord;
import com.cyrevik.proximitysdk.data.EventStore;
import com.cyrevik.proximitysdk.config.ConfigStore;
import com.cyrevik.proximitysdk.core.CampaignViewer;
import com.cyrevik.proximitysdk.core.GeofenceManager;
import com.cyrevik.proximitysdk.core.ScanController;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.EddystoneUid;
import com.google.android.gms.nearby.messages.IBeaconId;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.NearbyPermissions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * As a JobIntentService, onHandleWork runs on a worker thread, which is why the blocking
 * Tasks.await calls further down are not on the main thread.
 */
public class ProximityIntentService extends JobIntentService {
    /**
     * Nearby calls this listener only when handleIntent passes it a NEARBY delivery. Found maps to
     * the first-match callback type and lost maps to match-lost, so ScanController gets the same
     * ScanSettings constants that BLE scan callbacks use.
     */
    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onFound(Message message) {
            handleNearbyMessage(message, ScanSettings.CALLBACK_TYPE_FIRST_MATCH);
        }

        @Override
        public void onLost(Message message) {
            handleNearbyMessage(message, ScanSettings.CALLBACK_TYPE_MATCH_LOST);
        }
    };

    /**
     * All work for this service is queued under the one fixed job id 1001. A RuntimeException from
     * enqueueWork is only logged, so callers such as JobsReceiver and ProximityService.init never
     * see it.
     */
    public static void enqueue(Context context, Intent intent) {
        try {
            enqueueWork(context, ProximityIntentService.class, 1001, intent);
        } catch (RuntimeException e) {
            Log.d("ProximityIS", "enqueueWork - exception: " + e);
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Stays 0 unless the config read succeeds. Any value other than 1 or 2, including this
        // default, makes exceptions from handleIntent disappear without a trace.
        long errorReporting = 0;

        try {
            // Read before handleIntent so the setting is known even when handling throws. An
            // exception from the read itself is ignored.
            errorReporting = ConfigStore.getInstance(this).getLong("ErrorReportingEnabled", 0L);
        } catch (Exception ignored) {
        }

        try {
            handleIntent(intent);
        } catch (Exception e) {
            // 1: rethrow, 2: record the error and upload it
            if (errorReporting != 0) {
                if (errorReporting == 1) {
                    // Needs no throws clause because handleIntent declares no checked exceptions,
                    // so only unchecked exceptions can arrive here.
                    throw e;
                } else if (errorReporting == 2) {
                    EventStore.getInstance(this).recordError(e);
                    TaskService.scheduleAnalytics(this);
                }
            }
        }
    }

    private void handleIntent(@NonNull Intent intent) {
        String action = intent.getAction();

        // An intent without an action matches no branch and is ignored.
        if (action == null) {
            return;
        }

        // UPDATE comes from TaskService's one-off and periodic config-update jobs. It re-registers
        // scans only when ConfigStore reports that a configuration exists.
        if ("com.cyrevik.proximitysdk.UPDATE".equals(action)) {
            if (ConfigStore.isConfigured(this)) {
                configureScans();
            }
        } else if ("com.cyrevik.proximitysdk.INIT".equals(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Re-enables JobsReceiver, which terminate disables, so the PendingIntent callbacks
            // registered below can reach this service. The token, custom id and is_appstart
            // branches depend on extras that ProximityService.init puts on the intent.
            setReceiverEnabled(true);

            if (intent.hasExtra("token")) {
                String token = intent.getStringExtra("token");

                // A true result is treated as a token change, so the configuration and the events
                // stored under the old token are wiped before anything is registered again. If the
                // token extra is present but null, null is passed to setApiToken.
                if (ConfigStore.setApiToken(getApplicationContext(), token)) {
                    Log.e("ProximityIS", "ProximityService.init() was called with a new API token " + token + ". Only this token will be used and all data for the old token is discarded!");
                    ConfigStore.clear();
                    EventStore.clear();
                }
            }

            // customId2 is read whenever customId1 is present. init always puts both keys
            // together, so either value can be null when the ServiceConfig setter was never
            // called.
            if (intent.hasExtra("customId1")) {
                ConfigStore.setCustomIds(this,
                        intent.getStringExtra("customId1"),
                        intent.getStringExtra("customId2"));
            }

            // Without a configuration only the periodic update below is scheduled, and its UPDATE
            // intents call configureScans once a configuration exists.
            if (ConfigStore.isConfigured(getApplicationContext())) {
                // Only ProximityService.init sets is_appstart, so device capabilities are reported
                // on app start and not on boot.
                if (intent.hasExtra("is_appstart")) {
                    reportDeviceCapabilities();
                }

                configureScans();
            }

            TaskService.schedulePeriodicConfigUpdate(getApplicationContext());
        } else if ("com.cyrevik.proximitysdk.NEARBY".equals(action)) {
            // handleIntent decodes the Nearby delivery and calls messageListener for each found or
            // lost message. Analytics is then scheduled to upload whatever those calls recorded.
            Nearby.Messages.handleIntent(intent, messageListener);
            TaskService.scheduleAnalytics(this);
        } else if ("com.cyrevik.proximitysdk.GEOFENCE".equals(action)) {
            // fromIntent returns null for an intent without geofencing data. Such a delivery is
            // dropped and no analytics job is scheduled.
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            if (event != null) {
                handleGeofenceEvent(event);
                TaskService.scheduleAnalytics(this);
            }
        } else if ("com.cyrevik.proximitysdk.ACTIVITY_TRANSITION".equals(action)) {
            // Only WALKING transitions are requested, so ENTER means walking started and EXIT
            // means it stopped. When one delivery holds several events, the last one in the list
            // decides the final scanning state.
            if (ActivityTransitionResult.hasResult(intent)) {
                ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);

                for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                    if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                        ScanController.setScanning(getApplicationContext(), true);
                    } else if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_EXIT) {
                        ScanController.setScanning(getApplicationContext(), false);
                    }
                }
            }
        } else if ("com.cyrevik.proximitysdk.BLE_SCAN".equals(action)) {
            // BLE_SCAN carries a batch of platform scan results, while BEACON_SCAN carries a
            // single result under the scan_result extra.
            handleBleScan(intent);
        } else if ("com.cyrevik.proximitysdk.BEACON_SCAN".equals(action)) {
            handleBeaconScan(intent);
        } else if ("com.cyrevik.proximitysdk.VIEW".equals(action)) {
            CampaignViewer.show(this, intent);
        } else if ("com.cyrevik.proximitysdk.ADD_CONVERSION".equals(action)) {
            // The id comes from ProximityService.sendConversion. It reaches this service through
            // startService, not through enqueue.
            EventStore.getInstance(this).recordConversion(intent.getStringExtra("id"));
        } else if ("com.cyrevik.proximitysdk.REPORT_BEACON_EVENTS".equals(action)) {
            // A missing cutoff_time extra defaults to 0.
            long cutoffTime = intent.getLongExtra("cutoff_time", 0);
            ScanController.reportBeaconEvents(this, fetchLastLocation(), cutoffTime);
        }
    }

    /**
     * Each status is 0 when the feature or permission is absent and 2 when it is present. This
     * method never produces any other value.
     */
    private void reportDeviceCapabilities() {
        int btStatus = 0;
        int nfcStatus = 0;
        int gpsStatus = 0;

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            btStatus = 2;
        }

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            nfcStatus = 2;
        }

        if (this.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            gpsStatus = 2;
        }

        EventStore.getInstance(this).saveDeviceCapabilities(btStatus, nfcStatus, gpsStatus);
        TaskService.scheduleAnalytics(this);
    }

    /**
     * Without fine location permission nothing at all is registered. Every feature flag counts as
     * enabled when its key is missing from ConfigStore.
     */
    private void configureScans() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (ConfigStore.getInstance(this).getBoolean("BeaconsEnabled", true)) {
            subscribeNearbyMessages();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && ConfigStore.getInstance(this).getBoolean("ANDBeaconScanEnabled", true)) {
                // The scanner is started and then immediately set to not scanning. In this class
                // only the ACTIVITY_TRANSITION branch turns scanning back on, so with transitions
                // disabled it stays off here.
                ScanController.startScan(this);
                ScanController.setScanning(this, false);

                if (ConfigStore.getInstance(this).getBoolean("ANDActivityTransitionEnabled", true)) {
                    requestActivityTransitions();
                }
            }
        }

        if (ConfigStore.getInstance(this).getBoolean("GeofencesEnabled", true)) {
            GeofenceManager.reload(this);
        }
    }

    /**
     * Registers for the start and end of WALKING only, delivered as ACTIVITY_TRANSITION broadcasts
     * to JobsReceiver. It blocks until the request completes and returns true on success, false on
     * failure or interruption.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean requestActivityTransitions() {
        List<ActivityTransition> transitions = new ArrayList<>();
        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());
        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);
        Task<Void> task = ActivityRecognition.getClient(this).requestActivityTransitionUpdates(request, createBroadcastIntent("com.cyrevik.proximitysdk.ACTIVITY_TRANSITION"));

        try {
            Tasks.await(task);
            return true;
        } catch (ExecutionException | InterruptedException e) {
            if (e instanceof InterruptedException) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again for the rest of the job to see.
                Thread.currentThread().interrupt();
            }
        }

        return false;
    }

    /**
     * DWELL transitions are dropped. Any other transition that is not ENTER counts as an exit when
     * events are recorded.
     */
    private void handleGeofenceEvent(GeofencingEvent event) {
        if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_DWELL) {
            return;
        }

        int transition = event.getGeofenceTransition();
        boolean enter = transition == Geofence.GEOFENCE_TRANSITION_ENTER;
        List<Geofence> triggeredGeofences = event.getTriggeringGeofences();
        if (triggeredGeofences == null) {
            return;
        }

        boolean reload = false;

        for (Geofence geofence : triggeredGeofences) {
            String id = geofence.getRequestId();

            // Two request ids act as internal markers and are never recorded as events.
            // CONFIG_RELOAD schedules a config update only on leaving, and GEOFENCE_RELOAD only
            // sets a flag.
            if ("CONFIG_RELOAD".equals(id)) {
                if (!enter) {
                    TaskService.scheduleConfigUpdate(this);
                }
            } else if ("GEOFENCE_RELOAD".equals(id)) {
                reload = true;
            } else {
                EventStore.getInstance(this).recordGeofenceEvent(id, event.getTriggeringLocation(), enter);
                GeofenceManager.handleTransition(this, id, enter);
            }
        }

        // Reload runs once after the loop, even if several markers fired, so the transitions for
        // every other fence in the same delivery are recorded first.
        if (reload) {
            GeofenceManager.reload(this);
        }
    }

    /**
     * Builds one filter that covers every configured iBeacon UUID, with any major and minor, and
     * every Eddystone namespace, with any instance. If none are configured it returns before
     * touching Nearby, so a subscription made earlier stays in place.
     */
    private void subscribeNearbyMessages() {
        ConfigStore config = ConfigStore.getInstance(getApplicationContext());
        String[] uuids = config.getIBeaconUuids();
        String[] namespaces = config.getEddystoneNamespaces();

        if (uuids.length == 0 && namespaces.length == 0) {
            return;
        }

        MessagesClient client = Nearby.getMessagesClient(this, new MessagesOptions.Builder().setPermissions(NearbyPermissions.BLE).build());
        MessageFilter.Builder filterBuilder = new MessageFilter.Builder();

        for (String uuid : uuids) {
            // UUID.fromString throws IllegalArgumentException on a malformed string. That
            // exception leaves this method and is handled by onHandleWork's error setting.
            filterBuilder.includeIBeaconIds(UUID.fromString(uuid), null, null);
        }

        for (String ns : namespaces) {
            filterBuilder.includeEddystoneUids(ns, null);
        }

        MessageFilter filter = filterBuilder.build();
        SubscribeOptions options = new SubscribeOptions.Builder()
                .setStrategy(Strategy.BLE_ONLY)
                .setFilter(filter)
                .build();

        // The action and request code are the same on every call, so this PendingIntent matches
        // the one from the previous subscription and can be used to unsubscribe it.
        PendingIntent intent = createBroadcastIntent("com.cyrevik.proximitysdk.NEARBY");

        // Drops the subscription tied to this PendingIntent before subscribing with the current
        // filter. A failure here is ignored and the subscribe call still runs.
        try {
            Task<Void> t = client.unsubscribe(intent);
            Tasks.await(t);
        } catch (ExecutionException | InterruptedException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }

        try {
            Task<Void> t = client.subscribe(intent, options);
            Tasks.await(t);
        } catch (ExecutionException | InterruptedException e) {
            Log.e("ProximityIS", "Nearby subscribe failed: " + e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * DONT_KILL_APP changes the component state without stopping the app process that is running
     * this job.
     */
    private void setReceiverEnabled(boolean enabled) {
        ComponentName receiver = new ComponentName(this, JobsReceiver.class);
        PackageManager pm = getPackageManager();

        int mode = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        pm.setComponentEnabledSetting(receiver, mode, PackageManager.DONT_KILL_APP);
    }

    /**
     * Reads what the platform's PendingIntent-based BLE scan delivers: the result list and the
     * callback type, which is -1 when absent. On failure the list is missing and an error code is
     * present instead. The location is fetched once and shared by every result in the batch.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void handleBleScan(Intent intent) {
        ArrayList<ScanResult> scanResultsList = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);

        if (scanResultsList == null) {
            Log.e("ProximityIS", "BLE scan failed: " + intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0));
            return;
        }

        Location location = fetchLastLocation();

        for (ScanResult result : scanResultsList) {
            ScanController.handleScanResult(this, result, callbackType, location);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void handleBeaconScan(@NonNull Intent intent) {
        // A missing scan_result extra gives null, which is passed on unchanged.
        ScanResult result = intent.getParcelableExtra("scan_result");

        ScanController.handleScanResult(this, result, ScanSettings.CALLBACK_TYPE_ALL_MATCHES, fetchLastLocation());
    }

    /**
     * Builds an explicit broadcast to JobsReceiver with request code 0. Because PendingIntent
     * identity includes the action, each action gets its own PendingIntent, repeated calls for one
     * action return the same one, and FLAG_UPDATE_CURRENT refreshes its extras.
     */
    private PendingIntent createBroadcastIntent(String action) {
        Intent intent = new Intent(getApplicationContext(), JobsReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Only iBeacon and Eddystone UID messages become a BeaconRecord. Any other message type is
     * ignored, and so is its scanType.
     */
    private void handleNearbyMessage(Message message, int scanType) {
        BeaconRecord record = null;

        if (Message.MESSAGE_TYPE_I_BEACON_ID.equals(message.getType())) {

            IBeaconId id = IBeaconId.from(message);
            record = new BeaconRecord(id);
        } else if (Message.MESSAGE_TYPE_EDDYSTONE_UID.equals(message.getType())) {

            EddystoneUid id = EddystoneUid.from(message);
            record = new BeaconRecord();
            record.namespace = id.getNamespace();
            record.instance = id.getInstance();
        }

        if (record != null) {
            ScanController.handleBeaconRecord(this, record, scanType, fetchLastLocation());
        }
    }

    /**
     * Blocks on the fused provider's last known location, which can be null when the provider has
     * none. The value, even null, goes to ConfigStore.updateLocation, and a true result schedules
     * a config update. An execution failure or interruption returns null.
     */
    private Location fetchLastLocation() {
        FusedLocationProviderClient fusedClient = LocationServices.getFusedLocationProviderClient(this);

        try {
            Task<Location> locationTask = fusedClient.getLastLocation();
            Location location = Tasks.await(locationTask);

            if (ConfigStore.getInstance(this).updateLocation(location)) {
                TaskService.scheduleConfigUpdate(this);
            }

            return location;
        } catch (ExecutionException | InterruptedException e) {
        }

        return null;
    }
}
