package com.zensadex.beaconstac.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * One scan hit, from either scan API: the advertisement record and its signal strength.
 */
public class MSScanResult {
    private byte[] scanRecord;
    private int rssi;

    /**
     * From the LOLLIPOP scanner. A result without a record keeps a null record.
     */
    public MSScanResult(ScanResult result) {
        if (result.getScanRecord() != null) {
            scanRecord = result.getScanRecord().getBytes();
        }
        rssi = result.getRssi();
    }

    /**
     * From the older LeScanCallback.
     */
    public MSScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }
}
