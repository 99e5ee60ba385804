/*
 * Checks that beacon sightings from Nearby messages and from BLE scan results reach JavaScript as
 * region events and are recorded for upload. Each test calls init and then output once to drop
 * what setup printed. That way the assertions see only the events caused by the broadcasts the
 * test sends.
 */
package com.cyrevik.proximitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import org.junit.Test;

public class BeaconTest extends SdkTestBase {
    /**
     * These are raw advertisements in hex, passed to bleScan; the ids they must yield are spelled
     * out in the assertions below.
     */
    private static final String IBEACON = "0201061aff4c000215f7826da64fa24e988024bc5b71e0893e00640007c5";
    private static final String EDDYSTONE = "0303aafe1716aafe00e7edd1ebeac04e5defa0170123456789ab0000";

    @Test
    public void nearbyFoundAndLostIBeaconsReachJsAndAreUploaded() throws Exception {
        init("demo-token");
        output();

        send(new Intent("com.cyrevik.proximitysdk.NEARBY")
                .putExtra("found", new String[]{"__i_beacon_id/f7826da64fa24e988024bc5b71e0893e00640007"}));
        send(new Intent("com.cyrevik.proximitysdk.NEARBY")
                .putExtra("lost", new String[]{"__i_beacon_id/f7826da64fa24e988024bc5b71e0893e00640007"}));

        String out = output();
        assertTrue(emitted(out, "BeaconServiceRegionEnter", "uuid=f7826da6-4fa2-4e98-8024-bc5b71e0893e", "major=100", "minor=7"));
        assertTrue(emitted(out, "BeaconServiceRegionExit", "BeaconID=f7826da6-4fa2-4e98-8024-bc5b71e0893e:100:7"));
        // The recorded beacon event must also show in the printed output as JSON with its type.
        assertTrue(out.contains("\"type\":\"beacon\""));
    }

    @Test
    public void scanResultsOfIBeaconsAndEddystoneUidsReachJsByCallbackType() throws Exception {
        init("demo-token");
        output();

        // The callback type picks the event: first match gives an enter, all matches an update,
        // and match lost an exit.
        send(AndroidHost.bleScan(IBEACON, -60, ScanSettings.CALLBACK_TYPE_FIRST_MATCH));
        send(AndroidHost.bleScan(EDDYSTONE, -70, ScanSettings.CALLBACK_TYPE_ALL_MATCHES));
        send(AndroidHost.bleScan(EDDYSTONE, -80, ScanSettings.CALLBACK_TYPE_MATCH_LOST));

        String out = output();
        assertTrue(emitted(out, "BeaconServiceRegionEnter", "uuid=f7826da6-4fa2-4e98-8024-bc5b71e0893e", "major=100", "minor=7", "rssi=-60"));
        assertTrue(emitted(out, "BeaconServiceRegionUpdate", "namespace_id=edd1ebeac04e5defa017", "instance_id=0123456789ab", "rssi=-70"));
        assertTrue(emitted(out, "BeaconServiceRegionExit", "BeaconID=edd1ebeac04e5defa017:0123456789ab", "rssi=-80"));

        // Below API 26 the scan callback hands each result on alone, as BEACON_SCAN
        ScanResult result = AndroidHost.bleScan(IBEACON, -50, 0).<ScanResult>getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT).get(0);
        send(new Intent("com.cyrevik.proximitysdk.BEACON_SCAN").putExtra("scan_result", result));
        assertTrue(emitted(output(), "BeaconServiceRegionUpdate", "major=100", "rssi=-50"));
    }

    @Test
    public void reportBeaconEventsUploadsTheSightingsUpToTheCutoff() throws Exception {
        init("demo-token");
        // The count is taken after init, so the device capabilities upload made during init is
        // left out of the check.
        int uploaded = backend.events.size();

        send(AndroidHost.bleScan(IBEACON, -60, ScanSettings.CALLBACK_TYPE_ALL_MATCHES));

        assertEquals(uploaded + 1, backend.events.size());
        // scan_type holds the callback type, and CALLBACK_TYPE_ALL_MATCHES is 1.
        assertTrue(backend.events.get(uploaded).contains("\"BeaconID\":\"f7826da6-4fa2-4e98-8024-bc5b71e0893e:100:7\",\"scan_type\":1,\"rssi\":-60"));
    }

    @Test
    public void theScanTaskStartsABleScanThatReportsToJobsReceiver() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        // No init runs here. The scan task is started directly, and the check reads the pending
        // intent of the first active scan.
        app.startService(new Intent(app, TaskService.class).putExtra("tag", "scan"));
        AndroidHost.deliver();

        PendingIntent results = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).pendingIntent();
        assertEquals("com.cyrevik.proximitysdk.BLE_SCAN", shadowOf(results).getSavedIntent().getAction());
    }

    @Test
    public void aScanRecordOfNeitherKindIsIgnored() throws Exception {
        init("demo-token");
        output();

        // An advertisement of neither beacon kind must produce no region event.
        send(AndroidHost.bleScan("020106030312181309446576696365", -60, ScanSettings.CALLBACK_TYPE_FIRST_MATCH));

        assertFalse(output().contains("BeaconServiceRegion"));
    }
}
