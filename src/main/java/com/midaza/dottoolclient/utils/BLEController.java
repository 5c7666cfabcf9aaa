/*
 * Singleton that runs at most one BLE scan at a time, because start stops any running scan first.
 * Each result, single or batched, goes through onBeacon. onBeacon parses the iBeacon fields and
 * checks the distance on the callback thread, then posts the list update to the main looper, so
 * the beacons list changes only on the main thread. The listener receives that same live list, not
 * a copy, after each accepted advertisement.
 */
package com.midaza.dottoolclient.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.midaza.model.BeaconInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 蓝牙扫描: scans iBeacon advertisements through the Bluetooth LE API and keeps the beacons within
 * the set distance (metres) in one list, which it hands to the listener on the main thread.
 */
public final class BLEController {

    /**
     * Apple's company id, under which iBeacons put their manufacturer data.
     */
    private static final int APPLE_ID = 0x004C;

    /**
     * Created eagerly; with the constructor private, this is the only instance.
     */
    private static final BLEController INSTANCE = new BLEController();

    /**
     * getBeacons hands out this very list, so callers see later changes, and clearBeacons empties
     * what they hold.
     */
    private final ArrayList<BeaconInfo> beacons = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnScanBeaconNumberListener listener;
    /**
     * Metres. Only readings at this distance or closer stay in the list, and a new value applies
     * only to later results.
     */
    private float beaconDistance = 1.0f;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onBeacon(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onBeacon(result);
            }
        }
    };

    public interface OnScanBeaconNumberListener {
        void scanResult(List<BeaconInfo> listInfo);
    }

    private BLEController() {
    }

    public static BLEController getInstance() {
        return INSTANCE;
    }

    public void setOnScanBeaconNumberListener(OnScanBeaconNumberListener listener) {
        this.listener = listener;
    }

    public void setBeaconDistance(float beaconDistance) {
        this.beaconDistance = beaconDistance;
    }

    public ArrayList<BeaconInfo> getBeacons() {
        return beacons;
    }

    public void clearBeacons() {
        beacons.clear();
    }

    /**
     * Does nothing while Bluetooth is off; a running scan is restarted.
     */
    public void start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return;
        }
        stop();
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
    }

    public void stop() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    private void onBeacon(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        // Null when the advertisement carries nothing under Apple's company id.
        byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_ID);
        // iBeacon: 0x02 0x15, uuid (16), major (2), minor (2), measured power at 1 m (1)
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return;
        }
        final BeaconInfo beacon = new BeaconInfo();
        StringBuilder hex = new StringBuilder();
        // Bytes 2 to 17 give the 32 hex digits of the UUID.
        for (int i = 2; i < 18; i++) {
            hex.append(String.format(Locale.US, "%02X", data[i]));
        }
        // Inserting from the highest offset down keeps the lower offsets valid. Digits 0-7, 8-11,
        // 12-15, 16-19 and 20-31 end up in the 8-4-4-4-12 UUID form.
        hex.insert(20, '-').insert(16, '-').insert(12, '-').insert(8, '-');
        beacon.uuid = hex.toString();
        // Masking with 0xFF undoes sign extension: the bytes 0x01 0x80 give 256 + 128 = 384, not a
        // negative number.
        beacon.major = ((data[18] & 0xFF) << 8) | (data[19] & 0xFF);
        beacon.minor = ((data[20] & 0xFF) << 8) | (data[21] & 0xFF);
        beacon.rssi = result.getRssi();
        // data[22] is the signed measured power. Only the result of the comparison is posted, so a
        // later change of beaconDistance does not affect readings already queued.
        final boolean near = distance(data[22], beacon.rssi) <= beaconDistance;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // indexOf uses BeaconInfo's equals. An equal entry keeps its place and is replaced
                // by the newer reading, or dropped when the new reading is too far.
                int index = beacons.indexOf(beacon);
                if (index >= 0) {
                    beacons.remove(index);
                }
                if (near) {
                    // A near beacon that was not listed yet goes to the end.
                    beacons.add(index >= 0 ? index : beacons.size(), beacon);
                }
                if (listener != null) {
                    // Called for every posted reading, even a far one that changed nothing in the
                    // list.
                    listener.scanResult(beacons);
                }
            }
        });
    }

    /**
     * Distance in metres from the measured power at 1 m and the received signal (log-distance
     * model, path-loss exponent 2).
     */
    static double distance(int txPower, int rssi) {
        // Example: measured power -59 and rssi -65 give 10^((-59 + 65) / 20) = 10^0.3 ≈ 2.0 m. An
        // rssi equal to the measured power gives exactly 1 m.
        return Math.pow(10, (txPower - rssi) / 20.0);
    }
}
