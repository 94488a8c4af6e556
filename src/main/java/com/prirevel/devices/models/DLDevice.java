/*
 * Models a lock device that can be built from a BLE advertisement, from a stored key, or from
 * both, and picks the concrete subclass through the static getDevice factories. Each touch records
 * a new reading: it stores the scan data, RSSI and MAC, applies the key's advertisement decryption
 * key, notifies the reading listener and restarts a fade-out timer. When that timer fires, the
 * out-of-range listeners run, and by default they clear scanData so that isInRange turns false.
 * DMI and HTTP results are checked into runtime exceptions, and DMI failures are also sent as
 * local broadcasts through a static broadcaster that setBroadcaster must install first. Pending
 * operations finish either through the single mCallback or through the CallbackHandler stack.
 */
package com.prirevel.devices.models;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welviro.dmi.Dmi;
import com.welviro.dmi.Dmi_AfiClient;
import com.prirevel.blescans.DLBleScanData;
import com.prirevel.blescans.DMIBleScanData;
import com.prirevel.blescans.MWMBleScanData;
import com.prirevel.devices.interfaces.IdentifiableDevice;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLKey;
import com.prirevel.keys.DLV2Key;
import com.prirevel.keys.DLV3Key;
import com.prirevel.keys.V3Key;
import com.prirevel.protocols.mwm.MWM;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class DLDevice implements IdentifiableDevice {

    /**
     * Delay in milliseconds after the latest touch before the device counts as out of range;
     * setFadeoutTime overrides it per instance.
     */
    private static final long DEFAULT_FADEOUT_TIME = 35000L; // 35 seconds fadeouttime for out of range
    /**
     * Shared by all devices. Until setBroadcaster is called it is null, and every broadcast method
     * quietly sends nothing.
     */
    private static LocalBroadcastManager mBroadcaster;
    private String macAddress;
    /**
     * The single pending fade-out task. It is cancelled and replaced on each touch, so only the
     * newest reading starts the countdown.
     */
    private TimerTask currentTask;

    protected DLBleScanData scanData;
    protected DLKey key;

    /**
     * Stack of continuations for multi-step operations. Success runs the newest entry, and failure
     * runs the oldest entry and drops the rest.
     */
    protected CallbackHandler continuationsStack = new CallbackHandler();
    /**
     * One-shot continuation that applyCallBack consumes and clears.
     */
    protected DanaDevice.Continuation mCallback;
    /**
     * Called from the timer thread when the fade-out fires. Each constructor seeds it with a
     * default listener that clears scanData.
     */
    private List<DeviceOutOfRangeListener> outOfRangeListeners = new ArrayList<>();
    private Timer fadeOutTimer;
    private long fadeoutTime = DEFAULT_FADEOUT_TIME;
    private DeviceReadingListener deviceReadingListener;
    /**
     * Initial value that stays until the first touch supplies a real reading.
     */
    private int RSSI = 999;

    /**
     * Builds the device from scan data alone, with no RSSI, no MAC and no fade-out timer started
     * yet.
     */
    protected DLDevice(DLBleScanData d) {
        this.scanData = d;
        setDefaultOutOfRangeListener();
    }

    /**
     * touch runs before the default listener is installed, so its reading-listener call is skipped
     * because that listener is still null.
     */
    protected DLDevice(DLBleScanData d, int rssi, String mac) {
        this.touch(d, rssi, mac);
        setDefaultOutOfRangeListener();
    }

    protected DLDevice(DLKey key) {
        this.key = key;
        // With the base getScanData, scanData is still null at this point, so the decryption key
        // reaches the scan data later through touch or setKey.
        if (this.getScanData() != null) {
            MLog.i("set adv key: ", key.getAlias());
            this.getScanData().setDecryptionKey(key.getAdvertisementDecryptionKey());
        }
        setDefaultOutOfRangeListener();
    }

    /**
     * A null MAC is ignored, so a touch without an address keeps the last known one.
     */
    public void setMac(String mac) {
        if (mac != null) {
            macAddress = mac;
        }
    }

    /**
     * Duplicates are allowed, and a listener added twice is called twice.
     */
    public void addDeviceOutOfRangeListener(DeviceOutOfRangeListener listener) {
        this.outOfRangeListeners.add(listener);
    }

    public void removeDeviceOutOfRangeListener(DeviceOutOfRangeListener listener) {
        this.outOfRangeListeners.remove(listener);
    }

    @Override
    public String toString() {
        return getDeviceModel() + " " + getDeviceId();
    }

    public void setFadeoutTime(long fadeoutTime) {
        this.fadeoutTime = fadeoutTime;
    }

    /**
     * Returns null for any scan-data type other than MWM or DMI, so callers must check the result.
     */
    public static DLDevice getDevice(DLBleScanData d) {
        if (d instanceof MWMBleScanData) {
            return new ScannedMWMDevice((MWMBleScanData)d);
        } else if (d instanceof DMIBleScanData) {
            return new ScannedDMIDevice((DMIBleScanData)d);
        } else {
            return null;
        }
    }

    /**
     * V2 keys are mapped by design id, and every other key is cast to DLV3Key. For example, a
     * DLV2Key with design id 10 gives MWM_V2 and so a PelratroV2, while design id 13 gives UNKNOWN
     * and so null.
     */
    public static DLDevice getDevice(DLKey k) {
        DLDevice.DeviceModel deviceModel = DLDevice.getDeviceModel(k);
        if (k instanceof DLV2Key) {
            MLog.i("getDevice v2Key: ", k.getAlias());
            if (deviceModel == DLDevice.DeviceModel.MWM_V1) {
                return new PelratroV1((DLV2Key)k);
            } else if (deviceModel == DLDevice.DeviceModel.MWM_V2) {
                return new PelratroV2((DLV2Key)k);
            } else if (deviceModel == DLDevice.DeviceModel.MWM_UM_V1) {
                return new UniversalModuleV1((DLV2Key)k);
            } else if (deviceModel == DLDevice.DeviceModel.MWM_UM_V2) {
                return new UniversalModuleV2((DLV2Key)k);
            } else {
                return null;
            }
        } else {
            if (deviceModel == DLDevice.DeviceModel.DMI_UM_V3) {
                MLog.i("getDevice v3UMKey: ", k.getAlias());
                return new UniversalModuleV3((DLV3Key)k);
            } else if (deviceModel == DLDevice.DeviceModel.DMI_BRIDGE) {
                MLog.i("getDevice v3BridgeKey: ", k.getAlias());
                return new DanaHWBridge((DLV3Key)k);
            } else if (deviceModel == DLDevice.DeviceModel.DMI_DANAPAD_V3) {
                MLog.i("getDevice v3DanaPad: ", k.getAlias());
                return new DanaPadV3((DLV3Key)k);
            }
            // Reached for DMI_V3 and for any other model that the three checks above did not
            // match.
            MLog.i("getDevice v3Key: ", k.getAlias(), ", model: ", deviceModel);
            return new PelratroV3((DLV3Key)k);
        }
    }

    private void setDefaultOutOfRangeListener() {
        // Clearing first leaves the default listener as the only one. Clearing scanData makes
        // isInRange false, and getDeviceId then falls back to the key.
        this.outOfRangeListeners.clear();
        this.outOfRangeListeners.add(new DeviceOutOfRangeListener() {
            @Override
            public void deviceOutOfRange(DLDevice device) {
                scanData = null;
            }
        });
    }

    /***
     * Set key argument into this device. Previous key in Device object will be replaced.
     * @param k
     */
    public void setKey(final DLKey k) {
        this.key = k;

        // A null key still replaces the stored key but leaves the old decryption key on the scan
        // data.
        if (this.getScanData() != null && k != null) {
            this.getScanData().setDecryptionKey(k.getAdvertisementDecryptionKey());
        }
    }

    public void setDeviceReadingListener(DeviceReadingListener deviceReadingListener) {
        this.deviceReadingListener = deviceReadingListener;
    }

    /**
     * Replaces every listener, including the default one, so scanData is cleared on fade-out only
     * if the new listener does so itself.
     */
    public void setDeviceOutOfRangeListener(DeviceOutOfRangeListener deviceOutOfRangeListener) {
        this.outOfRangeListeners.clear();
        this.outOfRangeListeners.add(deviceOutOfRangeListener);
    }

    public boolean isInRange() {
        // True from a touch that carries scan data until a fade-out listener clears it.
        return this.scanData != null;
    }

    public int getRSSI() {
        return RSSI;
    }

    public String getMacAddress() {
        return macAddress;
    }

    // -----------------------
    // Abstract Methods
    // -----------------------
    @Override
    public abstract void identify(DanaDevice.Continuation c);

    /***
     * Returns the device's model based on this objects DLKey or DLScandata.
     * DLKey is preferred because scandata may not be present.
     */
    public DeviceModel getDeviceModel() {
        // Unlike getDeviceId, this prefers the key over the scan data.
        if (this.key != null) {
            return getDeviceModel(this.key);
        } else if (this.scanData != null) {
            return getDeviceModel(this.scanData);
        }
        return DeviceModel.UNKNOWN;
    }

    /**
     * Product types are compared without regard to case. For example, "PAD" or "danapadv3" gives
     * DMI_DANAPAD_V3, while a type matching none of the checks is logged and gives DMI_V3.
     */
    private static DeviceModel getDeviceModel(DLKey v1) {
        if (v1 instanceof DLV2Key) {
            return getModelFromDesignId(((DLV2Key) v1).getDesignid());
        } else if (v1 instanceof V3Key) {
            V3Key v3Key = (V3Key)v1;
            if (v3Key.getProduct().getType().equalsIgnoreCase("universal")) {
                return DeviceModel.DMI_UM_V3;

            } else if (v3Key.getProduct().getType().equalsIgnoreCase("bridge") ||
                ((DLV3Key) v1).getProduct().getType().equalsIgnoreCase("danabridgev3")) {
                return DeviceModel.DMI_BRIDGE;
            } else if (v3Key.getProduct().getType().equalsIgnoreCase("pad") ||
                ((DLV3Key) v1).getProduct().getType().equalsIgnoreCase("danapadv3")) {
                return DeviceModel.DMI_DANAPAD_V3;
            } else {
                MLog.d("Device model: ", ((DLV3Key) v1).getProduct().getType());
                return DeviceModel.DMI_V3;
            }
        } else {
            // its something unknown
            if (((DLV3Key) v1).getProduct().getType().equalsIgnoreCase("universal")) {
                return DeviceModel.DMI_UM_V3;

            } else if (((DLV3Key) v1).getProduct().getType().equalsIgnoreCase("bridge") ||
                ((DLV3Key) v1).getProduct().getType().equalsIgnoreCase("danabridgev3")) {
                return DeviceModel.DMI_BRIDGE;
            } else if (((DLV3Key) v1).getProduct().getType().equalsIgnoreCase("pad") ||
                ((DLV3Key) v1).getProduct().getType().equalsIgnoreCase("danapadv3")) {
                return DeviceModel.DMI_DANAPAD_V3;
            } else {
                MLog.d("Device model: ", ((DLV3Key) v1).getProduct().getType());
                return DeviceModel.DMI_V3;
            }
        }
    }

    /**
     * MWM advertisements carry a design id to be mapped, while DMI advertisements report their
     * model directly.
     */
    private static DeviceModel getDeviceModel(DLBleScanData v1) {
        if (v1 instanceof MWMBleScanData) {
            return getModelFromDesignId(((MWMBleScanData) v1).getDesignId());
        } else if (v1 instanceof DMIBleScanData) {
            return ((DMIBleScanData) v1).getDeviceModel();
        } else {
            return DeviceModel.UNKNOWN;
        }
    }

    public String getDeviceId() {
        // Scan data is preferred here, so the id comes from the live advertisement while in range
        // and from the key otherwise. With neither, it returns the literal "UNKNOWN".
        if (scanData != null) {
            return scanData.getDeviceId();
        } else if (key != null) {
            return key.getDeviceId();
        } else {
            return "UNKNOWN";
        }
    }


    /**
     * Ids 0 to 8 map to MWM_V1, 9 and 10 to MWM_V2, 11 to MWM_UM_V1 and 12 to MWM_UM_V2. Anything
     * else, negatives included, maps to UNKNOWN; for example, 5 gives MWM_V1.
     */
    private static DeviceModel getModelFromDesignId(int designId) {
        switch (designId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return DeviceModel.MWM_V1;
            case 9:
            case 10:
                return DeviceModel.MWM_V2;
            case 11:
                return DeviceModel.MWM_UM_V1;
            case 12:
                return DeviceModel.MWM_UM_V2;
            default:
                return DeviceModel.UNKNOWN;
        }
    }

    public DLKey getKey() {
        return key;
    }

    public DLBleScanData getScanData() {
        return scanData;
    }

    @Deprecated
    public DeviceRelation getDeviceRelation() {
        // No key gives NO_RELATION, and a V2 key is OWNER only if it may share. Every other key is
        // GUEST.
        if (key == null) {
            return DeviceRelation.NO_RELATION;
        } else if (key instanceof DLV2Key) {

            if (this.key.getPermissions().canShare()) {
                return DeviceRelation.OWNER;
            } else {
                return DeviceRelation.GUEST;
            }

        } else { // v3Device
            return DeviceRelation.GUEST;
        }
    }

    public void touch(DLBleScanData d, int RSSI, String macAddress) {
        // The RSSI is stored on every reading, even when d is null.
        this.RSSI = RSSI;
        // New scan data is stored only if it differs by equals. The key's decryption key is then
        // applied to it, since a fresh record does not carry it.
        if (d != null && !d.equals(this.scanData)) {
            this.scanData = d;
            // key could be null if new device not paired yet
            if (this.key != null) {
                this.scanData.setDecryptionKey(this.key.getAdvertisementDecryptionKey());
            }
        }
        setMac(macAddress);
        // Observers are told of every reading, whether or not the scan data changed.
        if (deviceReadingListener != null) {
            deviceReadingListener.newReadingForDevice(this);
        }
        // The timer is started only on API 23 and above. Below that, nothing here schedules a
        // fade-out, so the device stays in range until its scan data is cleared some other way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startFadeOutTimer();
        }
    }

    private void startFadeOutTimer() {
        // Cancelling and purging the old task means repeated touches never leave more than one
        // countdown pending.
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
            if (fadeOutTimer != null) {
                fadeOutTimer.purge();
            }
        }
        // The task cancels and nulls the timer when it fires, so a fresh Timer is created lazily.
        // A cancelled java.util.Timer cannot schedule new tasks.
        if (fadeOutTimer == null) {
            fadeOutTimer = new Timer();
        }
        currentTask = getFadeOutTimerTask();
        fadeOutTimer.schedule(currentTask, fadeoutTime);
    }

    private TimerTask getFadeOutTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Cancelling from inside its own task ends the timer's thread after this run.
                // Nulling the field lets the next touch start a new one.
                if (fadeOutTimer != null) {
                    fadeOutTimer.cancel();
                    fadeOutTimer.purge();
                    fadeOutTimer = null;
                }
                // Listeners run on the Timer's background thread, not on the main thread.
                for (DeviceOutOfRangeListener listener : outOfRangeListeners) {
                    listener.deviceOutOfRange(DLDevice.this);
                }
                // A second notification lets observers see the out-of-range state once the
                // listeners have run.
                if (deviceReadingListener != null) {
                    deviceReadingListener.newReadingForDevice(DLDevice.this);
                }
            }
        };
    }




    /***
     * Sets mCallback to null before executing it.
     * @param status
     */
    protected void applyCallBack(DanaDevice.Status status) {
        // mCallback must be set beforehand. It is cleared before running, so a callback that
        // installs a new mCallback for the next step is not wiped afterwards.
        MLog.i("callback from applyCallback: ", status, ", from: ", MLog.whoCalledMe());

        final DanaDevice.Continuation c = mCallback;
        mCallback = null;
        c.run(status);
    }

    void checkHTTPReturnValue(int httpCode, String returnVal) {
        // Only codes 200 to 299 pass: 204 is just logged, while 199, 302 or 500 throw
        // ServerStackRuntimeException.
        if (httpCode >= 300 || httpCode <= 199) {
            MLog.e("http error, code: ", httpCode, ", json: ", returnVal);
            throw new ServerStackRuntimeException(httpCode);
        } else {
            MLog.i(returnVal, ", from: ", MLog.whoCalledMe());
        }
    }

    /**
     * Method checking return value of API functions in DMI library
     * @param returnValue - the integer returned from a DMI library API function
     * @param reason - the API function that returned the integer return value
     * @throws DmiStackRuntimeException when an unacceptable dmiError or afiError is returned from the
     *                             DMI library API function
     */
    void checkDmiReturnValue(int returnValue, String reason) throws DmiStackRuntimeException {
        DLDevice this_;
        this_ = this;

        MLog.i(reason, ", from where: ", MLog.whoCalledMe());
        // Any nonzero result reads the last AFI error and starts a disconnect, even when the
        // combination is then tolerated.
        if (returnValue != 0) {
            int afiError = Dmi_AfiClient.lastAfiError();
            Dmi_AfiClient.disconnect(new Dmi.BasicContinuation() {
                @Override
                public void run(int status) {
                    MLog.e("Dmi.Disconnect, status: ", status);
                }
            });

            // Only this exact pairing returns normally. For example, (18, 7) and (18, 16) pass,
            // while (18, 3) or (5, 7) broadcast and throw.
            if (returnValue == 18 && (afiError == 7 || afiError == 16)) {
                // these AFI errors are tolerated: no error event, no exception
            } else {
                MLog.e(reason, ", dmiStatus: ", returnValue, ", afiError: ", afiError, ", from who: ", MLog.whoCalledMe());
                DmiStackRuntimeException exception = new DmiStackRuntimeException(returnValue, afiError);
                // The event is broadcast before the throw, so receivers hear of the failure even
                // if the caller catches the exception.
                broadcastErrorEvent(LockEvent.Error, exception, this_.getDeviceId());
                throw exception;
            }
        }
    }

    /**
     * One of the two setBroadcaster overloads must be called before any device event can be
     * delivered.
     */
    public static void setBroadcaster(LocalBroadcastManager broadcaster) {
        mBroadcaster = broadcaster;
    }

    /**
     * Uses the process-wide LocalBroadcastManager for the given context.
     */
    public static void setBroadcaster(Context context) {
        DLDevice.mBroadcaster = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Carries the event name and the given address. Receivers filter on DEVICE_EVENT_ACTION.
     */
    protected void broadcastEvent(LockEvent event, String errorDeviceMacAddress) {
        final Intent deviceEventIntent = new Intent(DEVICE_EVENT_ACTION);
        deviceEventIntent.putExtra(DEVICE_EVENT_TYPE_EXTRA, event.name());
        deviceEventIntent.putExtra("extra_disconnected_mac_address", errorDeviceMacAddress);
        if (mBroadcaster != null ) {
            mBroadcaster.sendBroadcast(deviceEventIntent);
        }
    }

    /**
     * Adds the raw DMI and AFI codes as int extras. The address extra is filled from
     * getDeviceId().
     */
    protected void broadcastErrorEvent(LockEvent event, DmiStackRuntimeException exception, String errorDeviceMacAddress) {
        final Intent deviceEventIntent = new Intent(DEVICE_EVENT_ACTION);
        deviceEventIntent.putExtra(DEVICE_EVENT_TYPE_EXTRA, event.name());
        deviceEventIntent.putExtra(DMI_STATUS_EXTRA, exception.dmiError);
        deviceEventIntent.putExtra(AFI_STATUS_EXTRA, exception.afiError);
        deviceEventIntent.putExtra("extra_disconnected_mac_address", this.getDeviceId());
        if (mBroadcaster != null ) {
            mBroadcaster.sendBroadcast(deviceEventIntent);
        }
    }

    /**
     * The MWM status travels as its enum name string, and the address extra comes from the stored
     * macAddress field.
     */
    protected void broadcastErrorEvent(LockEvent event, MWM.MWMStackRuntimeException exception, String errorDeviceMacAddress) {
        final Intent deviceEventIntent = new Intent(DEVICE_EVENT_ACTION);
        deviceEventIntent.putExtra(DEVICE_EVENT_TYPE_EXTRA, event.name());
        deviceEventIntent.putExtra(MWM_STATUS_EXTRA, exception.getStatus().name());
        deviceEventIntent.putExtra("extra_disconnected_mac_address", this.macAddress);
        if (mBroadcaster != null ) {
            mBroadcaster.sendBroadcast(deviceEventIntent);
        }
    }

    /**
     * Action and extra keys that broadcast receivers must match exactly.
     */
    public static final String DEVICE_EVENT_ACTION = "action_device_event";
    public static final String DEVICE_EVENT_TYPE_EXTRA = "extra_device_event_type";
    public static final String DMI_STATUS_EXTRA = "dmi_status_extra";
    public static final String MWM_STATUS_EXTRA = "mwm_status_extra";
    public static final String AFI_STATUS_EXTRA = "afi_status_extra";

    /**
     * Declaration order fixes each constant's ordinal, so inserting or reordering constants shifts
     * every ordinal after them.
     */
    public enum DeviceModel {
        DMI_UNKNOWN_SUBTYPE, reserved_ordinal1, reserved_ordinal2, DMI_V3, DMI_BRIDGE, DMI_UM_V3, DMI_DANAPAD_V3, UNKNOWN, MWM_V1, MWM_V2, MWM_UM_V1, MWM_UM_V2
    }

    public enum DeviceRelation {
        OWNER, GUEST, NO_RELATION
    }

    public enum LockState {
        IN_RANGE, UNKNOWN, LATCHED, UNLATCHED, REMOTE_LATCHED, REMOTE_UNLATCHED
    }

    public enum LockEvent {
        Error, OperationLocked, OperationUnlocked, AutoUnlock, LoggedIn, SatSettings, GotSettings,
        DmiConnected, IdentifiedDevice,
        MWMGotSlekFromLock, MWMIncludedLockOnServer,
        RemoteResat, PointCalibrated, AuthorityEnroll, AuthorityEnrollConfirmation, EkeyGotEnrollToken, GotEnrollConfirmationTokenFromServer,
        EditDeviceOnServer, BleConnected, BleDisconnected, AutoCalibrated, BT_LE_GATT_MWM_HANDSHAKE, BT_LE_GATT_DMI_HANDSHAKE
    };

    public interface DeviceOutOfRangeListener {
        void deviceOutOfRange(DLDevice device);
    }

    public interface DeviceReadingListener {
        void newReadingForDevice(DLDevice device);
    }

    /**
     * A LinkedList used as a stack: pushCallback appends at the end, and the end is treated as the
     * top.
     */
    protected class CallbackHandler {
        LinkedList<DanaDevice.Continuation> callbacks = new LinkedList<DanaDevice.Continuation>();

        void pushCallback(DanaDevice.Continuation c) {
            callbacks.add(c);
        }

        /**
         * For example, after pushing A, B and C, OKAY runs C and leaves A and B. Any other status
         * runs A and empties the list. With an empty list, it only logs.
         */
        void popAndApplyCallback(DanaDevice.Status status) {
            if (callbacks.peekLast() != null) {
                if (status == DanaDevice.Status.OKAY)
                    callbacks.removeLast().run(status);
                else {
                    final DanaDevice.Continuation failureCallback = callbacks.removeFirst();
                    callbacks.clear();
                    failureCallback.run(status);
                }
            } else {
                MLog.e("Oops, there is no callback, Who ate my callback?!");
            }
        }

        /**
         * If the top is a SettingsContinuation, it gets the settings on success. Otherwise the top
         * is popped and run with the status alone, whatever that status is.
         */
        void popAndApplyCallback(DanaDevice.Status status, Map<LockSetting, Integer> settings) {
            if (callbacks.peekLast() != null) {
                if (callbacks.peekLast() instanceof DanaDevice.SettingsContinuation) {
                    // top of the stack holds the expected continuation type
                    if (status == DanaDevice.Status.OKAY) {
                        ((DanaDevice.SettingsContinuation) callbacks.removeLast()).run(status, settings);
                    } else {
                        final DanaDevice.Continuation failureCallback = callbacks.removeFirst();
                        callbacks.clear();
                        failureCallback.run(status);
                    }
                } else {
                    Log.e("DanaDevice", "Continuation stack bad sequence state . . .");
                    callbacks.removeLast().run(status);
                }
            } else {
                MLog.e("Oops, there is no callback, Who ate my callback?!");
            }
        }

        /**
         * Like the settings variant, but it passes the model, version, date and customer model
         * number to a DeviceInfoContinuation on top.
         */
        public void popAndApplyCallback(DanaDevice.Status status, DeviceModel model, String versionString, String date, String customerModelNumber) {
            if (callbacks.peekLast() != null) {
                if (callbacks.peekLast() instanceof DMIDevice.DeviceInfoContinuation) {
                    // top of the stack holds the expected continuation type
                    if (status == DanaDevice.Status.OKAY) {
                        ((DMIDevice.DeviceInfoContinuation) callbacks.removeLast()).run(status, model, versionString, date, customerModelNumber);
                    } else {
                        final DanaDevice.Continuation failureCallback = callbacks.removeFirst();
                        callbacks.clear();
                        failureCallback.run(status);
                    }
                } else {
                    Log.e("DanaDevice", "Continuation stack bad sequence state . . .");
                    callbacks.removeLast().run(status);
                }
            } else {
                MLog.e("Oops, there is no callback, Who ate my callback?!");
            }
        }
    }
    /**
     * Keeps both raw codes so that getStatus can map the pair to a DanaDevice.Status and
     * broadcastErrorEvent can send them.
     */
    class DmiStackRuntimeException extends RuntimeException {

        int dmiError;
        int afiError;


        DmiStackRuntimeException(int dmi_error, int afi_error) {
            dmiError = dmi_error;
            afiError = afi_error;
        }

        @Override
        public String toString() {
            return "dmiError: " + dmiError + ", afiError: " + afiError + "\n" + super.getStackTrace();
        }

        public DanaDevice.Status getStatus() {
            return DanaDevice.Status.getStatusFromDmiIntStatus(dmiError, afiError);
        }

    }

    /**
     * Thrown by checkHTTPReturnValue. getStatus maps the stored HTTP code to a DanaDevice.Status.
     */
    public class ServerStackRuntimeException extends RuntimeException {
        int httpCode;

        public ServerStackRuntimeException(int httpCode) {
            this.httpCode = httpCode;
        }

        public DanaDevice.Status getStatus() {
            return DanaDevice.Status.statusFromHttpResultCode(httpCode);
        }
    }
}
