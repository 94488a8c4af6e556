/*
 * Abstract GATT callback that moves a connection from link-up to discovered services and hands
 * each success to a subclass hook. A connect event first starts service discovery and only then
 * calls gattSuccessfullyConnected. The later discovery result asks for high connection priority
 * and calls servicesSuccessfullyDiscovered, or reports ERROR_INTERNAL to the owning
 * BluetoothLeEkeyService. Disconnects are always forwarded to that service with their status, and
 * broadCastEvent sends device events through a LocalBroadcastManager.
 */
package com.prirevel;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prirevel.devices.models.DLDevice;

public abstract class PCBleGattCallbackReciever extends BluetoothGattCallback {

    /**
     * Shares the value 1 with ERROR_RX_SERVICE_NOT_FOUND, and these codes are compared as plain
     * ints.
     */
    public static final int DEVICE_DOES_NOT_SUPPORT_UART = 1;

    public static final int ERROR_RX_SERVICE_NOT_FOUND = 1;
    public static final int ERROR_TX_CHARACTERISTICS_NOT_FOUND = 6;
    public static final int ERROR_RX_CHARACTERISTICS_NOT_FOUND = 2;
    public static final int ERROR_INTERNAL = 3;
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_PROBABLY_NOT_CLOSED_PREVIOUSLY = 4;
    public static final int ERROR_133 = 133;
    private BluetoothLeEkeyService mService;
    /**
     * This class never assigns it itself; subclasses record the active connection through
     * setCurrentGatt.
     */
    private BluetoothGatt mCurrentGatt = null;
    private LocalBroadcastManager mBroadcaster;

    protected PCBleGattCallbackReciever(BluetoothLeEkeyService Service) {
        super();
        mService = Service;
    }

    public BluetoothGatt getCurrentGatt() {
        return mCurrentGatt;
    }

    public void setCurrentGatt(BluetoothGatt currentGatt) {
        mCurrentGatt = currentGatt;
    }

    public BluetoothLeEkeyService getService() {
        return mService;
    }


    protected void broadCastEvent(Context context, boolean succceeded,
                                  BluetoothLeEkeyService.BtBleConnectionSetupStates state, String currentMacAdress, DLDevice.LockEvent eventType) {

        // state and eventType are sent as their enum names, so both must be non-null; receivers
        // read them back under these extra keys.
        final Intent intent = new Intent("action_device_event");
        intent.putExtra("extra_device_event_type", eventType.name());
        intent.putExtra("bt_ble_gatt_mwm_extra", state.name());
        intent.putExtra("extra_disconnected_mac_address", currentMacAdress);
        // The broadcaster comes from the first context passed in and is reused for all later
        // events.
        if (mBroadcaster == null) {
            mBroadcaster = LocalBroadcastManager.getInstance(context);
        }
        if (mBroadcaster != null) {
            mBroadcaster.sendBroadcast(intent);
        }
    }

    @Override
    public void onConnectionStateChange(final android.bluetooth.BluetoothGatt gatt,
                                        final int status, final int newState) {
        MLog.i("onConnectionStateChange");
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            MLog.i("newState is STATE_CONNECTED");
            // The subclass hook runs only after discovery has been started, so
            // onServicesDiscovered is expected to follow; states other than connected and
            // disconnected are ignored.
            if (gatt != null && gatt.discoverServices()) {
                MLog.i("gattSuccessfullyConnected");
                gattSuccessfullyConnected(gatt, status, newState);
            } else {
                MLog.e("gatt is null or failed to discover services");
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            MLog.i("newState is STATE_DISCONNECTED");
            // Status 19 only changes the log level; the service is told about the disconnect
            // either way.
            if (status == 19) {
                MLog.e("Disconnected from GATT server. status: ", status, ", disconnected by peer ... slow poke");
            } else {
                MLog.i("Disconnected from GATT server. status: ", status);
            }
            getService().onBleDisconnected(gatt, status);
        }
    }

    public abstract void gattSuccessfullyConnected(final android.bluetooth.BluetoothGatt Gatt,
                                                   final int status, final int newState);

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        // All three conditions must hold before the hook runs; if any fails, the error is reported
        // as ERROR_INTERNAL and nothing is retried here.
        if (status == BluetoothGatt.GATT_SUCCESS && gatt != null && gatt.getServices() != null) {
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            MLog.i("onServicesDiscovered BluetoothGatt services ", gatt.getServices());
            servicesSuccessfullyDiscovered(gatt, status);
        } else {
            MLog.e("onServicesDiscovered status != BluetoothGatt.GATT_SUCCESS, mCurrentGatt = null");
            getService().onErrorEvent(ERROR_INTERNAL);
        }
    }

    public abstract void servicesSuccessfullyDiscovered(final BluetoothGatt Gatt,
                                                        final int status);
}
