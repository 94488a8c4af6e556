/*
 * Callbacks a GATT callback receiver uses to report errors, received bytes, disconnects and
 * readiness back to its consumer.
 */
package com.prirevel;

import android.bluetooth.BluetoothGatt;

public interface BleGattHandler {
    // Call back to consumer
    void onErrorEvent(int errorNumber);
    void onDataReceived(byte[] received);
    void onBleDisconnected(BluetoothGatt gatt, int status);

    void onBleReady(BluetoothGatt gatt);

}
