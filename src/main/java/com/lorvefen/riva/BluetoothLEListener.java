package com.lorvefen.riva;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

/**
 * Scan callback for the page's "AndroidBLEListener" object. Each advertisement received is
 * forwarded to the activity handler as a hex string.
 */
public class BluetoothLEListener implements BluetoothAdapter.LeScanCallback {
    private BluetoothAdapter mBluetoothAdapter;
    private Handler activityHandler;
    private boolean mScanning;
    final private Handler mHandler = new Handler();
    private BluetoothAdapter.LeScanCallback leScanCallback;

    public BluetoothLEListener(Context parentContext, Handler activityHandler) {
        // Save the parent thread's handler to send messages upwards in the main thread
        this.activityHandler = activityHandler;

        // Create a Scan Callback reference to a local method
        this.leScanCallback = this;

        // BLE Stuff
        final BluetoothManager bluetoothManager = (BluetoothManager) parentContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    @JavascriptInterface
    public void scanLeDevice(long scan_period) {
        // The stop is scheduled before scanning starts. scan_period is in milliseconds, and the
        // runnable runs on the looper of the thread that built this listener.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScanning = false;
                mBluetoothAdapter.stopLeScan(leScanCallback);
            }
        }, scan_period);

        mScanning = true;
        mBluetoothAdapter.startLeScan(leScanCallback);
    }

    @Override
    public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // convert the scan record from a byte array to a string
        final String scanRec = Converter.bytesToHex(scanRecord, scanRecord.length);
        callHandler(scanRec);
    }

    private void callHandler(String scanRec) {
        // Send a message using content values
        Message msg = activityHandler.obtainMessage();
        Bundle bundle = new Bundle();
        // The key must match the one MyHandler reads.
        bundle.putString("bleDeviceFound", scanRec);
        msg.setData(bundle);
        activityHandler.sendMessage(msg);
    }

}
