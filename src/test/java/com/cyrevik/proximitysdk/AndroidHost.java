/*
 * Drives Robolectric the way Android would for the tests. deliver alternates between running the
 * main looper, where broadcasts reach their receivers, and running each service those receivers
 * started, until neither is left. startBackend binds the backend server to the port named in the
 * app's backend URL. bleScan builds the scan-result broadcast that the BLE scanner's PendingIntent
 * would carry.
 */
package com.cyrevik.proximitysdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cyrevik.backend.ProximityBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Plays Android's part for the tests and the example: delivers started services and broadcasts.
 */
public class AndroidHost {
    /**
     * Runs the started services and the queued broadcasts until none is left.
     */
    public static void deliver() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            // Idling first lets queued broadcasts run, so any service they start is already queued
            // when the loop looks for it.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // The intent must name its component, because started services are rebuilt from their
            // class name. Each start gets a new service instance.
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Starts the backend stand-in on the port of the app's backend URL.
     */
    public static ProximityBackend startBackend(String configFile) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return new ProximityBackend(configFile, Uri.parse(app.getString(R.string.proximity_backend_url)).getPort());
    }

    /**
     * A BLE_SCAN broadcast as Android's scanner sends it, with one result of the raw advertisement.
     */
    public static Intent bleScan(String advertisementHex, int rssi, int callbackType) {
        // Each pair of hex digits makes one byte. The halved length rounds down, so an odd
        // trailing digit is ignored.
        byte[] advertisement = new byte[advertisementHex.length() / 2];
        for (int i = 0; i < advertisement.length; i++) {
            advertisement[i] = (byte) Integer.parseInt(advertisementHex.substring(2 * i, 2 * i + 2), 16);
        }
        ArrayList<ScanResult> results = new ArrayList<>();
        results.add(new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(advertisement), rssi, System.nanoTime()));
        // This is the action the scan's PendingIntent carries, as BeaconTest checks.
        return new Intent("com.cyrevik.proximitysdk.BLE_SCAN")
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results)
                .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, callbackType);
    }
}
