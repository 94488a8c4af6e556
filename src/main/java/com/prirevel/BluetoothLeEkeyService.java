/*
 * Manages one Bluetooth LE link to a key device and carries the Dmi (V3) or MWM (V1/V2) protocol
 * bytes over it. bleConnect stores the target and a continuation, and connect opens a GATT through
 * the receiver chosen for the device type and arms a watchdog. onBleReady reports Connected.
 * onBleDisconnected closes the GATT, drops queued data, and either reconnects (error status under
 * the retry limit) or cleans up and sends a local disconnect broadcast. Outgoing bytes from both
 * libraries pass through transmitQueue to writeRXCharacteristic, and incoming bytes are routed
 * back by onDataReceived. All of these paths share the current receiver, the queue, mConnected and
 * the retry counter.
 */
package com.prirevel;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welviro.dmi.Dmi;
import com.welviro.dmi.Dmi_SerialNumber;
import com.prirevel.ekey.User;
import com.prirevel.keys.DLKey;
import com.prirevel.protocols.dmi.DMIGattCallback;
import com.prirevel.protocols.mwm.MWM;
import com.prirevel.protocols.mwm.MWMGattCallback;
import com.prirevel.utils.BleUtils;
import com.prirevel.utils.ByteUtils;

/**
 * Implements BleGattHandler so that both GATT callback receivers report to this one instance;
 * clients bind through LocalBinder and must call bleConnect before any data can flow.
 */
public class BluetoothLeEkeyService extends Service implements BleGattHandler {

    public static boolean DLBUG = false;

    /**
     * writeRXCharacteristic writes the head and removes it only after writeCharacteristic returns
     * true, so a failed write leaves the message at the head for the next attempt;
     * onBleDisconnected clears it.
     */
    public TTBlockingFIFO transmitQueue;

    /**
     * With the default of 4, a link that keeps dropping with error statuses gets the first attempt
     * plus up to four reconnects before the disconnect is broadcast.
     */
    private static final int DEFAULT_NUMBER_OF_CONNECTION_RETRY_ATTEMPTS = 4;
    int mMaxConnectionRetryAttempts;

    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothDevice mCurrentDevice;

    /**
     * connect refuses to run unless both the address and the type are set;
     * cleanUpAndBroadcastDisconnected sets both back to null after broadcasting.
     */
    private String mCurrentDeviceMacAddress;
    public DLKey.DLKeyType mCurrentDeviceType = null;

    // Callback for the result of a connection attempt.
    public interface BLEConnectContinuation {

        /**
         * A stored continuation is called with Connected and then cleared; NotEnabled is reported
         * straight from bleConnect without storing the callback.
         */
        void callback(BleStatus went);
    }

    public enum BleStatus {Connected, Disconnected, NotEnabled, BleStackError}

    public enum BtBleConnectionSetupStates {
        ConnectedToGattServer,
        DisconnectedFromGattServer,
        BTGattServicesDiscovered,
        GattTxNotificationSetup,
        GattOnDescriptorWrite,
        GattSetupDone
    }

    // V2+ KeyIO directions
    public interface BleIOHandlerOut extends Dmi.DataGeneratedCallback {
    }

    private BLEConnectContinuation mCurrentBlecontinuation;

    /**
     * Connects with the default retry limit.
     */
    public void bleConnect(String deviceMacAddress, DLKey.DLKeyType destDeviceType, BLEConnectContinuation callback) {
        bleConnect(deviceMacAddress, destDeviceType, DEFAULT_NUMBER_OF_CONNECTION_RETRY_ATTEMPTS, callback);
    }

    /**
     * If the adapter is off, the callback gets NotEnabled and no state changes. Otherwise, any
     * GATT the current receiver still holds is closed and detached before the new target is
     * stored.
     */
    public void bleConnect(String deviceMacAddress, DLKey.DLKeyType destDeviceType, int maxTries, BLEConnectContinuation callback) {

        if (!mBluetoothAdapter.isEnabled()) {
            callback.callback(BleStatus.NotEnabled);
            return;
        }

        mCurrentBlecontinuation = callback;

        MLog.i( "bleConnect to ", deviceMacAddress);

        if (mCurrentBleGattCallbackReciever != null && mCurrentBleGattCallbackReciever.getCurrentGatt() != null) {
            mCurrentBleGattCallbackReciever.getCurrentGatt().close();
            mCurrentBleGattCallbackReciever.setCurrentGatt(null);
        }
        // onBleReady only reports Connected while this is false, so it must be cleared for the new
        // link.
        mConnected = false;

        mCurrentDeviceType = destDeviceType;
        mCurrentDeviceMacAddress = deviceMacAddress;
        mMaxConnectionRetryAttempts = maxTries;
        connect();
    }

    /**
     * Also called by reconnect, which reuses the stored address, type and retry limit.
     */
    private void connect() {

        if (mCurrentDeviceMacAddress == null || mCurrentDeviceType == null) {
            MLog.e("Cant connect. mCurrentDeviceMacAddress: " + mCurrentDeviceMacAddress + " mCurrentDeviceType: " + mCurrentDeviceType);
            return;
        }
        // The platform's getRemoteDevice accepts only upper-case hex addresses.
        mCurrentDevice = mBluetoothAdapter.getRemoteDevice(mCurrentDeviceMacAddress.toUpperCase());

        // A missing device is handled like a dropped link with status -1. That status counts as an
        // error, so it goes through the normal reconnect-or-broadcast path.
        if (mCurrentDevice == null) {
            MLog.e("BluetoothAdapter.getRemoteDevice is null");
            if (mCurrentBleGattCallbackReciever != null) {
                onBleDisconnected(mCurrentBleGattCallbackReciever.getCurrentGatt(), -1);
            } else {
                onBleDisconnected(null, -1);
            }
            return;
        }
        boolean autoConnect = BleUtils.getAndroidVersionPreferedAutoConnectType(mCurrentDeviceType);
        // V3 keys use the DMI receiver and, on API 23 and later, force the LE transport. V1 and V2
        // share the MWM receiver. Any other type opens no GATT but still arms the watchdog.
        if ( mCurrentDeviceType == DLKey.DLKeyType.V3) {

            MLog.i( "connectGatt V3");

            mCurrentBleGattCallbackReciever = mDmiGattCallback;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mCurrentBleGattCallbackReciever.setCurrentGatt(
                        mCurrentDevice.connectGatt(
                                this,
                                autoConnect,
                                mDmiGattCallback,
                                BluetoothDevice.TRANSPORT_LE));
            } else {
                mCurrentBleGattCallbackReciever.setCurrentGatt( mCurrentDevice.connectGatt(this, autoConnect, mDmiGattCallback));
            }

        } else if ( mCurrentDeviceType == DLKey.DLKeyType.V2 || mCurrentDeviceType == DLKey.DLKeyType.V1) {

            MLog.i( "connectGatt V2");

            mCurrentBleGattCallbackReciever = mMWMGattCallBack;
            mCurrentBleGattCallbackReciever.setCurrentGatt(mCurrentDevice.connectGatt(this, autoConnect, mMWMGattCallBack));
        }

        // Unless onBleReady stops it within 12 s, mReConnect fires and reports a 133 disconnect,
        // which leads to a retry.
        wdog.wakeForConnecting();

    }

    /**
     * Reconnects after an error disconnect until the retry limit is reached.
     *
     * @param status
     */
    private boolean reconnect(int status) {
        // Returns true only when a new connect was started. Example: limit 4, counter 2 and status
        // 133 give counter 3 and a new connect; status 0 returns false whatever the counter is.
        MLog.i( "mReConnectCounter: " +
                mReConnectCounter + ", mMaxConnectionRetryAttempts: " + mMaxConnectionRetryAttempts );
        if (wasLastDisconnectAnError(status) && mReConnectCounter < mMaxConnectionRetryAttempts) {
            mReConnectCounter++;
            connect();
            return true;
        }
        MLog.i( "reconnect - don't reconnect");
        return false;
    }

    /**
     * For V2 it disconnects only when nothing is left to send; for other types it issues no
     * disconnect and relies on the timer. Unless onBleDisconnected runs first and stops it, the 15
     * s cleanup timer ends the session without a reconnect.
     */
    public void bleDisconnect() {

        if (mCurrentDeviceType == DLKey.DLKeyType.V2 ) {

            if (transmitQueue.peek() == null) {
                if (mCurrentBleGattCallbackReciever != null && mCurrentBleGattCallbackReciever.getCurrentGatt() != null) {
                    mCurrentBleGattCallbackReciever.getCurrentGatt().disconnect();
                    MLog.i("disconnecting v2 bluetooth gatt");
                }
            }
        }

        // Timer to clean up the bluetooth connection.
        wdog.wakeForCleanUpDisconnect();
    }


    /**
     * Disconnects V2 and V3 links even with data still queued, and unlike bleDisconnect it arms no
     * cleanup timer.
     */
    public void bleV3ForceDisconnect() {

        if (mCurrentDeviceType == DLKey.DLKeyType.V2 || mCurrentDeviceType == DLKey.DLKeyType.V3) {
            MLog.i("disconnecting bluetooth gatt");
            if (mCurrentBleGattCallbackReciever != null && mCurrentBleGattCallbackReciever.getCurrentGatt() != null) {
                mCurrentBleGattCallbackReciever.getCurrentGatt().disconnect();
            }
        }
    }

    /**
     * Apply call back
     *
     * @param status
     */
    private void applyCurrentBleContinuation(BleStatus status) {
        if (mCurrentBlecontinuation != null) {
            mCurrentBlecontinuation.callback(status);
        } else {
            MLog.e( "applyCurrentBleContinuation - mCurrentBlecontinuation is null!!");
        }
        mCurrentBlecontinuation = null;
    }

    /**
     * Error 1 comes from a missing V3 service or characteristic, and also calls restartBluetooth.
     * Codes 3 and 6 come from the MWM write path. Every code then goes through bleDisconnect.
     */
    public void onErrorEvent(int errorNumber) {

        MLog.e( "onErrorEvent, broadcast error disconnect ( " + errorNumber + " ) called from " + MLog.whoCalledMe());

        if (errorNumber == 1) {
            restartBluetooth();
        }
        bleDisconnect();
    }

    /**
     * Last V3 packet, kept only so the power-down log can print it.
     */
    byte currentReadBuffer[];
    /**
     * V3 bytes go to Dmi. V1/V2 bytes go to MWM only while a device is set, so bytes that arrive
     * after cleanup are dropped.
     */
    public void onDataReceived(byte[] received) {

        if (mCurrentDeviceType == DLKey.DLKeyType.V3) {
            currentReadBuffer = received;
            Dmi.dataReceived(received);
        } else {
            MLog.i("received -> MWM, bytes: ", ByteUtils.byteArrayToHexString(received));
            if (mCurrentDevice != null) {
                MWM.dataReceived(received);
            }
        }
    }

    /**
     * Synchronized because it is reached from the watchdog runnables, from connect and from the
     * receivers. Clearing the queue means nothing queued for the old link is written after a
     * reconnect.
     */
    public synchronized void onBleDisconnected(BluetoothGatt gatt, int status) {

        MLog.i("onBleDisconnected status: " + status + ", who called me? " + MLog.whoCalledMe());
        wdog.stopTimer();

        transmitQueue.clear();
        BluetoothGatt currentGatt = gatt;


        // Falls back to the receiver's GATT, so that callers passing null (watchdog and
        // lookup-failure paths) still close the client.
        if (currentGatt == null ) {
            if (mCurrentBleGattCallbackReciever != null) {
                currentGatt = mCurrentBleGattCallbackReciever.getCurrentGatt();
            }
        }
        if (currentGatt != null) {
            currentGatt.close();
        }

        mConnected = false;
        MLog.i( "wasLastDisconnectAnError? " + wasLastDisconnectAnError(status) + ", currentGatt: " + currentGatt );
        // The old GATT is already closed here, so a reconnect always opens a fresh client.
        if (!reconnect(status)) {
            cleanUpAndBroadcastDisconnected(status);
        }
        return;
    }

    /**
     * The counter is reset so that the next bleConnect gets its full retry budget.
     */
    private void cleanUpAndBroadcastDisconnected(int status) {

        MLog.i( "cleanUpAndBroadcastDisconnected");

        wdog.stopTimer();

        if (mCurrentBleGattCallbackReciever != null) {
            mCurrentBleGattCallbackReciever.setCurrentGatt(null);
            mCurrentBleGattCallbackReciever = null;
        }
        mConnected = false;
        mCurrentDevice = null;
        // Broadcasts before the address is nulled, so the intent carries the address of the link
        // that just ended.
        broadCastDisconnected(mCurrentDeviceMacAddress, status);
        mCurrentDeviceMacAddress = null;
        mCurrentDeviceType = null;
        mReConnectCounter = 0;
    }


    private void broadCastDisconnected(String currentDeviceMacAddress, int status) {
        Intent intent = new Intent(BLE_DISCONNECTED);

        // Error statuses also tell Dmi the link broke before the local broadcast goes out.
        if (wasLastDisconnectAnError(status)) {

            MLog.e( "notifying network interface, Link broke");
            Dmi.notifyNetworkInterface(1, 3);

        }
        intent.putExtra(BLE_DISCONNECTED_EXTRA_STRING_DATA_MACADDESS, currentDeviceMacAddress);
        intent.putExtra(BLE_DISCONNECTED_EXTRA_INT_DATA_STATUS, status);
        MLog.i("broadcasting disconnect");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Action and extra keys that receivers use to filter and read the local disconnect broadcast.
     */
    public static final String BLE_DISCONNECTED = "action_ble_disconnected";
    public static final String BLE_DISCONNECTED_EXTRA_STRING_DATA_MACADDESS = "extra_disconnected_mac_address";
    public static final String BLE_DISCONNECTED_EXTRA_INT_DATA_STATUS = "extra_disconnected_status";
    public static final String BT_LE_MWM_HANDSHAKE_STEP_EXTRA = "bt_ble_gatt_mwm_extra";

    /**
     * True from the first onBleReady after a connect until the next bleConnect or disconnect;
     * Dmi's output callback returns 1 while it is false.
     */
    boolean mConnected;
    /**
     * Counts consecutive failed writes of the head message. It resets on a successful write and
     * when onBleReady resumes a queued send, and the retransmit runnable retries only while it is
     * non-zero.
     */
    private int writeErrorCount = 0;
    private Handler mRetransmitHandler = new Handler();

    /**
     * With data queued it only resumes sending. Otherwise, on the first call after a connect, it
     * picks the MWM service flavour, stops the connect timeout and reports Connected. Connected is
     * therefore reported only on a call made while the queue is empty.
     */
    public void onBleReady(BluetoothGatt mBTGatt) {
        if (transmitQueue.peek() != null) {
            writeErrorCount = 0;
            writeRXCharacteristic();
            return;
        }

        if (!mConnected && mCurrentDevice != null ) {
            mConnected = true;

            // Bluetooth Gatt it ready, call SDKs
            if (mBTGatt.getService(MWMGattCallback.BRSP_SERVICE_UUID) != null) {
                MWM.setIsActiveBleServiceBR(true);
                MLog.i("Set to use BlueRadioes");
            } else if (mBTGatt.getService(MWMGattCallback.MWM_SERVICE_UUID) != null) {
                MWM.setIsActiveBleServiceBR(false);
                MLog.i("Set to use Nordic V2");
            }
            wdog.stopTimer();
            applyCurrentBleContinuation(BleStatus.Connected);
        }
    }

    /**
     * Each outgoing message is queued and then a write of the head is tried at once; later
     * messages wait for further writes.
     */
    private void queueRXCharacteristic(byte[] message) {
        MLog.i( "queueRXCharacteristic, who called me: ", MLog.whoCalledMe());
        transmitQueue.put(message);
        writeRXCharacteristic();
        return;
    }

    private int _transmitBurstErrorCount = 0;
    private long lastTSWrite = 0;
    /**
     * Sends at most one message, the head, per call. It is synchronized with the retransmit
     * runnable and the queueing callbacks.
     */
    private synchronized void writeRXCharacteristic() {

        // With no GATT the message stays queued.
        if (mCurrentBleGattCallbackReciever == null || mCurrentBleGattCallbackReciever.getCurrentGatt() == null) {
            MLog.e( "mCurrentBluetoothGatt is null");
            restartBluetooth();
            return;
        }

        BluetoothGatt RemoteGATT = mCurrentBleGattCallbackReciever.getCurrentGatt();

        if (transmitQueue.peek() == null) {
            MLog.e( "transmitQueue is empty...");
            return;
        }

        // V3 writes without response. On failure the message stays at the head, and no retry is
        // scheduled on this path.
        if (mCurrentDeviceType == DLKey.DLKeyType.V3) {

            BluetoothGattService RxService = RemoteGATT.getService(DMIGattCallback.BLE_UART_SERVICE_SERVICE_UUID);
            if (RxService == null) {
                MLog.e( "Rx service not found!");
                onErrorEvent(1);
                return;
            }

            BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(DMIGattCallback.BLE_UART_SERVICE_CENTRAL_TO_PERIPH_CHAR_UUID);
            if (RxChar == null) {
                MLog.e( "Rx charateristic not found!");
                onErrorEvent(1);
                return;
            }

            RxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            RxChar.setValue(transmitQueue.peek());

            // Gap since the previous V3 write attempt, logged only when a write fails.
            long xmitTS = System.currentTimeMillis() - lastTSWrite;

            lastTSWrite = System.currentTimeMillis();

            boolean status = RemoteGATT.writeCharacteristic(RxChar);
            if (!status) {
                writeErrorCount ++;
                MLog.e( "writeRXCharacteristic failed, ", ByteUtils.byteArrayToHexString(transmitQueue.peek()), ", ts: ", xmitTS, "mS");
            } else {
                transmitQueue.remove();
                writeErrorCount = 0;
            }

       } else {

            // Here the Nordic MWM service is preferred over BRSP. If both are missing, error 6 is
            // raised; if the chosen characteristic is missing, error 3 is raised.
            BluetoothGattService RxService = RemoteGATT.getService(MWMGattCallback.MWM_SERVICE_UUID);

            BluetoothGattService brspService = RemoteGATT.getService(MWMGattCallback.BRSP_SERVICE_UUID);

            if (RxService == null &&  brspService == null) {
                onErrorEvent(6);
                return;
            }

            BluetoothGattCharacteristic RxChar;
            if (RxService != null) {
                RxChar = RxService.getCharacteristic(MWMGattCallback.MWM_TX_CHAR_UUID);
            } else {
                RxChar = brspService.getCharacteristic(MWMGattCallback.BRSP_TX_CHAR_UUID);
            }

            if (RxChar == null) {
                // not BrSsp or Nordic V2
                onErrorEvent(3);
                return;
            }

            RxChar.setValue(transmitQueue.peek());

            boolean status = RemoteGATT.writeCharacteristic(RxChar);

            if (status) {
                MLog.i( "write status: ", status, ", bytes: ", ByteUtils.byteArrayToHexString(transmitQueue.peek()));
                transmitQueue.remove();
                writeErrorCount = 0;
            } else {
                // Each failure posts a retry 200 ms later, which runs only if no write has
                // succeeded in between. From the fourth consecutive failure on (count 4 > 3), each
                // failure also raises error 3, which calls bleDisconnect.
                writeErrorCount++;
                mRetransmitHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (writeErrorCount != 0) {
                            MLog.e("Retransmit from mRetransmitHandler");
                            writeRXCharacteristic();
                        }
                    }
                }, 200);
                if (writeErrorCount > 3) {
                    _transmitBurstErrorCount++;
                    onErrorEvent(3);
                }
            }
        }
    }

    /**
     * Must run before bleConnect, which uses the adapter; onCreate does this.
     */
    private void initializeBluetoothManagement() {
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Both receivers are built once with this service as their handler. connect stores one of them
     * in mCurrentBleGattCallbackReciever, and cleanup sets that back to null.
     */
    private final PCBleGattCallbackReciever mDmiGattCallback = DMIGattCallback.getCallback(this);
    private final PCBleGattCallbackReciever mMWMGattCallBack = MWMGattCallback.getCallback(this);
    private PCBleGattCallbackReciever mCurrentBleGattCallbackReciever;

    /**
     * The cleanup timer sets this to the limit to block any further reconnect.
     */
    int mReConnectCounter = 0;

    /**
     * The queue is created here, so the send and disconnect paths need onCreate to have run. A
     * RuntimeException from Dmi setup is printed and swallowed, so the MWM callback is still
     * registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initializeBluetoothManagement();

        MLog.i( "Info: onCreate called on BluetoothLeEkeyService");

        transmitQueue = new TTBlockingFIFO();

        try {
            Dmi.initialize(new Dmi_SerialNumber(User.getLocalSerialNumber(this)));
            Dmi.setDataGeneratedCallback(dataGeneratedDmiCallback, powerManagementCallback);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        MWM.setDataGeneratedCallback(dataGeneratedMWMCallback);

    }

    /**
     * Each Dmi packet is queued even while not connected; 1 is returned in that case, and 0
     * otherwise.
     */
    Dmi.DataGeneratedCallback dataGeneratedDmiCallback = new Dmi.DataGeneratedCallback() {
        @Override
        public int run(int handle, byte[] data) {
            queueRXCharacteristic(data);

            if (!mConnected) {
                MLog.e("Connected: ", mConnected);
                return 1;
            }
            return 0;
        }
    };

    /**
     * MWM packets are queued the same way, and it always returns 0.
     */
    BleIOHandlerOut dataGeneratedMWMCallback = new BleIOHandlerOut() {

        @Override
        public int run(int handle, byte[] data) {
            queueRXCharacteristic(data);
            return 0;
        }
    };

    /**
     * Only logs the Dmi power notification, and returns 0 for every action.
     */
    private Dmi.PowerManagementCallback powerManagementCallback = new Dmi.PowerManagementCallback() {
        @Override
        public int run(int handle, int action) {

            switch(action) {
                case 0:
                    MLog.e( "   From DMI -> AFI POWER MANAGEMENT action: ", action, ", NOTIFICATION_LINK POWER_DOWN_COMPLETED, rxBuffer: ", ByteUtils.byteArrayToHexString(currentReadBuffer));
                    return 0;
                case 1:
                    MLog.e( "   From DMI -> AFI POWER MANAGEMENT action: ", action, ", NOTIFICATION_LINK POWER_UP_COMPLETED");
                    return 0;
                case 2:
                    MLog.e("   From DMI -> AFI POWER MANAGEMENT action: ", action, ", NOTIFICATION_LINK POWER_UP_FAILED");
                    return 0;
                case 3:
                    MLog.e("   From DMI -> AFI POWER MANAGEMENT action: ", action, ", NOTIFICATION_LINK BROKE");
                    return 0;
                }
            return 0;
        }
    };

    private final IBinder mBinder = new LocalBinder();

    /**
     * Local binding: clients get the service instance directly through getService.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeEkeyService getService() {

            return BluetoothLeEkeyService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /*
        Watch dog timers for connecting, searching and disconnect clean-up
     */

    class WatchDog {

        /**
         * Arming any timer first cancels both runnables, so at most one timeout is pending.
         */
        void wakeForConnecting()
        {
            stopTimer();
            mWatchDog.postDelayed(mReConnect, Watch_Dog_Time_Connecting);
        }

        /**
         * A 2.5 s timeout with the same reconnect action, armed through kickDog4Discovery.
         */
        void wakeForSearching()
        {
            stopTimer();
            mWatchDog.postDelayed(mReConnect, Watch_Dog_Time_Searching);
        }

        void stopTimer(){
            mWatchDog.removeCallbacks(mReConnect);
            mWatchDog.removeCallbacks(mDisconnectCleanUp);
        }

        void wakeForCleanUpDisconnect(){
            stopTimer();
            mWatchDog.postDelayed(mDisconnectCleanUp, Watch_Dog_Time_Disconnecting);
        }

        private static final long Watch_Dog_Time_Keep_Alive = 30 * 60;
        /**
         * Delays in milliseconds for postDelayed.
         */
        private static final long Watch_Dog_Time_Connecting = 12000;
        private static final long Watch_Dog_Time_Searching = 2500;

        private static final long Watch_Dog_Time_Disconnecting = 15000;

        /**
         * Bound to the looper of the thread that constructs the service.
         */
        private Handler mWatchDog = new Handler();
        /**
         * Reports a 133 disconnect, which counts as an error, so it retries until the limit is
         * reached.
         */
        private Runnable mReConnect = new Runnable() {
            @Override
            public void run() {
                MLog.i( "WatchDog mReConnect");
                afterSDKTimeOut_DisconnectAndReconnect();
            }
        };

        private Runnable mDisconnectCleanUp = new Runnable() {
            @Override
            public void run() {
                MLog.i( "WatchDog ... disconnect for cleanup");
                // With the counter at the limit, and status 0 not an error anyway, reconnect
                // refuses, so this always ends in cleanup and the broadcast.
                mReConnectCounter = mMaxConnectionRetryAttempts;
                MLog.i( " mReConnectCounter: " , mReConnectCounter);
                if (mCurrentBleGattCallbackReciever != null) {
                    onBleDisconnected(mCurrentBleGattCallbackReciever.getCurrentGatt(), 0);
                } else {
                    onBleDisconnected(null, 0);

                }

            }
        };
    }

    /**
     * Closes whatever GATT the current receiver holds through onBleDisconnected. Example: limit 4
     * and counter 4 give cleanup and a broadcast with 133, which also notifies Dmi that the link
     * broke.
     */
    private void afterSDKTimeOut_DisconnectAndReconnect() {

        MLog.i( "afterSDKTimeOut_DisconnectAndReconnect, " +
                "set error=133 mMaxConnectionRetryAttempts > mReConnectCounter : ", mMaxConnectionRetryAttempts, " > ", mReConnectCounter);
        if (mCurrentBleGattCallbackReciever != null) {
            MLog.i("afterSDKTimeOut_DisconnectAndReconnect mCurrentBleGattCallbackReciever.getCurrentGatt() " + mCurrentBleGattCallbackReciever.getCurrentGatt());
            onBleDisconnected(mCurrentBleGattCallbackReciever.getCurrentGatt(), 133);
        }
        else {
            MLog.i("afterSDKTimeOut_DisconnectAndReconnect");
            onBleDisconnected(null, 133);
        }
    }

    private WatchDog wdog = new WatchDog();

    /**
     * Restarts the 12 s connect countdown.
     */
    public void kickDog1() {
        wdog.wakeForConnecting();
    }

    /**
     * Arms the 2.5 s timeout instead, replacing any pending timer.
     */
    public void kickDog4Discovery() {
        wdog.wakeForSearching();
    }

    private void restartBluetooth() {
        MLog.e("Todo Restart BT...");
    }

    // 133 always counts as an error; 0, 19 and 8 do not.
    boolean wasLastDisconnectAnError(int status) {
        // Example: -1 from a failed device lookup and 133 from the connect timeout are errors, so
        // they allow reconnects; 0 from the cleanup timer is not.
        return (status == 133 ||
                status != 0 &&
                status != 19 &&
                status != 8);
    }

}
