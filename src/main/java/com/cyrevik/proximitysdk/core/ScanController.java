/*
 * Runs low-power BLE scans with no filters. Results come back through JobsReceiver on API 26+ or
 * through ProximityIntentService on older versions. handleScanResult parses iBeacon or
 * Eddystone-UID frames into BeaconRecords, and handleBeaconRecord broadcasts each one and keeps it
 * in a shared in-memory list. A queued REPORT_BEACON_EVENTS request later drains that list into
 * EventStore through reportBeaconEvents. setScanning only changes how often TaskService schedules
 * scans.
 */
package com.cyrevik.proximitysdk.core;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.ParcelUuid;
import android.support.annotation.RequiresApi;

import com.cyrevik.proximitysdk.JobsReceiver;
import com.cyrevik.proximitysdk.ProximityIntentService;
import com.cyrevik.proximitysdk.ProximityService;
import com.cyrevik.proximitysdk.TaskService;
import com.cyrevik.proximitysdk.data.BeaconRecord;
import com.cyrevik.proximitysdk.data.EventStore;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Scans for iBeacons and Eddystone-UIDs and tells the app of the beacons seen.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScanController {
    private static final int APPLE = 0x004C;
    private static final ParcelUuid EDDYSTONE = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
    // Seconds between scans while walking and while not
    private static final long SCAN_PERIOD_WALKING = 60;
    private static final long SCAN_PERIOD_STILL = 15 * 60;

    /**
     * Shared by handleBeaconRecord, which adds, and reportBeaconEvents, which drains. Both lock on
     * the list itself. It lives only in memory.
     */
    private static final List<BeaconRecord> sightings = new ArrayList<>();

    /**
     * Starts a BLE scan whose results come back as BLE_SCAN (API 26+) or, one by one, as BEACON_SCAN.
     */
    public static void startScan(final Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With no adapter or no LE scanner, for example when Bluetooth is off, no scan starts.
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }

        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        // The PendingIntent form hands results to JobsReceiver as broadcasts. The same action and
        // request code 0 reuse one PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(context, JobsReceiver.class);
            intent.setAction("com.cyrevik.proximitysdk.BLE_SCAN");
            scanner.startScan(null, settings, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            // Older versions get an in-process callback that queues each result as a "scan_result"
            // extra.
            scanner.startScan(null, settings, new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    Intent intent = new Intent("com.cyrevik.proximitysdk.BEACON_SCAN");
                    intent.putExtra("scan_result", result);
                    ProximityIntentService.enqueue(context, intent);
                }
            });
        }
    }

    /**
     * Scans often while the user walks, seldom otherwise.
     */
    public static void setScanning(Context context, boolean walking) {
        // 60 seconds while walking, otherwise 15 × 60 = 900 seconds.
        TaskService.schedulePeriodicScan(context, walking ? SCAN_PERIOD_WALKING : SCAN_PERIOD_STILL);
    }

    /**
     * Hands an iBeacon or Eddystone-UID in the result on; other results are ignored.
     */
    public static void handleScanResult(Context context, ScanResult result, int callbackType, Location location) {
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) {
            return;
        }

        BeaconRecord record = null;
        // Both kinds of data are read up front. If both match, the iBeacon check wins.
        byte[] iBeacon = scanRecord.getManufacturerSpecificData(APPLE);
        byte[] eddystone = scanRecord.getServiceData(EDDYSTONE);

        // At least 22 bytes: 2 leading bytes, a 16-byte UUID, a 2-byte major and a 2-byte minor.
        if (iBeacon != null && iBeacon.length >= 22 && iBeacon[0] == 0x02 && iBeacon[1] == 0x15) {
            // The buffer starts at byte 2 and is big-endian by default. Two longs read the UUID,
            // then two shorts read major and minor.
            ByteBuffer id = ByteBuffer.wrap(iBeacon, 2, 20);
            record = new BeaconRecord();
            record.uuid = new UUID(id.getLong(), id.getLong()).toString();
            // The mask makes the value unsigned, so bytes FF FF give 65535 instead of -1.
            record.major = id.getShort() & 0xffff;
            record.minor = id.getShort() & 0xffff;
        } else if (eddystone != null && eddystone.length >= 18 && eddystone[0] == 0x00) {
            record = new BeaconRecord();
            record.namespace = hex(eddystone, 2, 12);
            record.instance = hex(eddystone, 12, 18);
        }

        if (record != null) {
            record.rssi = result.getRssi();
            handleBeaconRecord(context, record, callbackType, location);
        }
    }

    /**
     * Two lowercase digits per byte. Formatter treats negative bytes as unsigned, so (byte) -1
     * gives "ff". The namespace comes out as 20 characters and the instance as 12.
     */
    private static String hex(byte[] bytes, int from, int to) {
        StringBuilder hex = new StringBuilder();
        for (int i = from; i < to; i++) {
            hex.append(String.format("%02x", bytes[i]));
        }
        return hex.toString();
    }

    /**
     * Broadcasts BeaconServiceRegionEnter (first match), Exit (lost) or Update, and keeps the sighting
     * for REPORT_BEACON_EVENTS; an enter shows the beacon's campaign.
     */
    public static void handleBeaconRecord(Context context, BeaconRecord record, int scanType, Location location) {
        // Every callback type other than first match and match lost counts as an update.
        String action = ProximityService.INTENT_BEACON_REGION_UPDATE;
        if (scanType == ScanSettings.CALLBACK_TYPE_FIRST_MATCH) {
            action = ProximityService.INTENT_BEACON_REGION_ENTER;
        } else if (scanType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
            action = ProximityService.INTENT_BEACON_REGION_EXIT;
        }

        Intent intent = new Intent(action);
        intent.putExtra(ProximityService.INTENT_EXTRA_BEACON_ID, record.getId());
        // A record with a uuid came from an iBeacon. Otherwise it carries the Eddystone namespace
        // and instance.
        if (record.uuid != null) {
            intent.putExtra(ProximityService.INTENT_EXTRA_UUID, record.uuid);
            intent.putExtra(ProximityService.INTENT_EXTRA_MAJOR, record.major);
            intent.putExtra(ProximityService.INTENT_EXTRA_MINOR, record.minor);
        } else {
            intent.putExtra(ProximityService.INTENT_EXTRA_NAMESPACE_ID, record.namespace);
            intent.putExtra(ProximityService.INTENT_EXTRA_INSTANCE_ID, record.instance);
        }
        intent.putExtra(ProximityService.INTENT_EXTRA_RSSI, record.rssi);
        intent.putExtra(ProximityService.INTENT_EXTRA_TRIGGER_TIME, record.time);
        // Location extras are added only when a location is known.
        if (location != null) {
            intent.putExtra(ProximityService.INTENT_EXTRA_LATITUDE, location.getLatitude());
            intent.putExtra(ProximityService.INTENT_EXTRA_LONGITUDE, location.getLongitude());
        }
        context.sendBroadcast(intent);

        // Set before the record is shared, so the later event recording sees the scan type.
        record.scanType = scanType;
        synchronized (sightings) {
            sightings.add(record);
        }
        // The cutoff is this sighting's own time, so that report covers it and every earlier
        // sighting still held.
        ProximityIntentService.enqueue(context, new Intent("com.cyrevik.proximitysdk.REPORT_BEACON_EVENTS").putExtra("cutoff_time", record.time));

        if (scanType == ScanSettings.CALLBACK_TYPE_FIRST_MATCH) {
            CampaignViewer.showCampaignFor(context, record.getId());
        }
    }

    /**
     * Turns the sightings up to cutoffTime into analytics events and schedules their upload.
     */
    public static void reportBeaconEvents(Context context, Location location, long cutoffTime) {
        EventStore events = EventStore.getInstance(context);
        synchronized (sightings) {
            for (Iterator<BeaconRecord> it = sightings.iterator(); it.hasNext(); ) {
                BeaconRecord record = it.next();
                // Sightings newer than the cutoff stay in the list for a later report.
                if (record.time <= cutoffTime) {
                    events.recordBeaconEvent(record, location);
                    it.remove();
                }
            }
        }
        // Scheduled even when no sighting was old enough to be drained.
        TaskService.scheduleAnalytics(context);
    }
}
