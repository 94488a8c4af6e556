/*
 * Drives one lock model through the Dmi client library: each operation connects and logs in,
 * issues one or more Dmi_AfiClient calls, then disconnects and reports back. Two styles coexist.
 * Callback methods push the caller's Continuation onto continuationsStack and pop it with the
 * final status from inside the innermost callback. Promise methods chain jdeferred DonePipes and
 * resolve or reject a Deferred. Settings cross between LockSetting keys and
 * AFI_LOCK_MECHANISM_SETTING keys through LockSetting helpers, and the intermediate collections
 * live in fields that later callbacks read, so calls on one instance must not overlap.
 * LockSettingTimeInfo collects the results of the combined read.
 */
package com.prirevel.devices.models;

import com.welviro.dmi.Dmi;
import com.welviro.dmi.Dmi_AfiClient;
import com.welviro.dmi.Dmi_AfiClient_Authority;
import com.welviro.dmi.Dmi_AfiClient_Device;
import com.welviro.dmi.Dmi_AfiClient_Lock;
import com.welviro.dmi.Dmi_AfiClient_Time;
import com.welviro.dmi.Dmi_SerialNumber;
import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DevicePairing;
import com.welviro.dmi.models.DmiDeviceInformation;
import com.welviro.dmi.models.DmiLockGetMechanismSettings;
import com.welviro.dmi.models.DmiPinCodesTimeRestrictionRules;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.DmiTimeRestrictionHandle;
import com.welviro.dmi.models.DmiTimeStampStatus;
import com.welviro.dmi.models.PinCode;
import com.welviro.dmi.models.PinCodeInformation;
import com.welviro.dmi.models.PinCodeSettings;
import com.welviro.dmi.models.PinCodeTimeRestrictionRule;
import com.welviro.dmi.models.PinCodes;
import com.prirevel.devices.interfaces.Calibratable;
import com.prirevel.devices.interfaces.ConfigurableDeviceV3;
import com.prirevel.devices.interfaces.PairableWithClient;
import com.prirevel.devices.interfaces.PinCodeAccessSupported;
import com.prirevel.devices.interfaces.SettingsOperationTestable;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLV3Key;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.Deferred;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Callback-style operations here follow one order: push the caller's continuation,
 * connectAndLogin, run the Dmi calls, disconnect, then pop and apply that continuation. A connect
 * or login failure pops at once with its status and skips the disconnect. Pin-code, rule,
 * pairing-read and time methods forward to DMILock.
 */
public class PelratroV3 extends DMILock implements Calibratable, ConfigurableDeviceV3, SettingsOperationTestable, PinCodeAccessSupported, PairableWithClient {


    /**
     * Built by saveLockSettings and saveSettingsAndOperate before connecting, and read later
     * inside their Dmi callbacks; a second save call before the first finishes replaces it.
     */
    private Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> afiSettingsMap;
    /**
     * Key set handed to Dmi_AfiClient_Lock.getSettings. getLockSettings and
     * getLockSettingTimeInfoAndPadPairing both rebuild it, the latter inside its promise chain.
     */
    private Set<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING> afiSettingsSet;
    /**
     * Filled inside the getLockSettings callback and passed to the caller's SettingsContinuation
     * after the disconnect.
     */
    private Map<LockSetting, Integer> lockSettingsMap;

    /**
     * Package-private, so only classes in this package can create the lock; the key goes straight
     * to DMILock.
     */
    PelratroV3(DLV3Key key){
        super(key);
    }

    @Override
    public void setCalibrationPointUnlocked(Continuation callback){
        // Pushed before connecting so that whichever callback ends the flow, an early failure or
        // the final disconnect, pops this caller's continuation.
        continuationsStack.pushCallback(callback);
        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                // A failed connect or login is reported with its own status, and no calibration or
                // disconnect is attempted.
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                    return;
                }
                MLog.d("callback from dmi.connect+Login, status: ", status);
                Dmi_AfiClient_Lock.setCalibrationPoint_UnlockedPosition(new Dmi.BasicContinuation() {
                    @Override
                    public void run(int val) {
                        try {
                            // checkDmiReturnValue throws DmiStackRuntimeException for a failing
                            // value, which jumps to the catch below and skips both the event
                            // broadcast and the disconnect.
                            checkDmiReturnValue(val, "callback from dmi.setCalibrationPoint_UnlockedPosition");
                            broadcastEvent(LockEvent.PointCalibrated, getDeviceId());

                            disconnect(new Continuation() {
                                @Override
                                public void run(Status status) {
                                    // The caller receives the disconnect status, so a calibration
                                    // that succeeded but was followed by a failed disconnect is
                                    // reported as that failure.
                                    continuationsStack.popAndApplyCallback(status);
                                }
                            });
                        }catch (DmiStackRuntimeException e){
                            // The error event carries the exception, and the caller gets the
                            // status stored in it rather than OKAY.
                            broadcastErrorEvent(LockEvent.PointCalibrated, e, getDeviceId());
                            continuationsStack.popAndApplyCallback(e.getStatus());
                        }
                    }
                });
            }
        });
    }

    @Override
    public void setCalibrationPointLocked(Continuation callback){
        continuationsStack.pushCallback(callback);
        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                    return;
                }
                MLog.d("callback from dmi.connect+Login, status: ", status);
                Dmi_AfiClient_Lock.setCalibrationPoint_LockedPosition(new Dmi.BasicContinuation() {
                    @Override
                    public void run(int val) {
                        try {
                            checkDmiReturnValue(val, "callback from dmi.setCalibrationPoint_LockedPosition");
                            broadcastEvent(LockEvent.PointCalibrated, getDeviceId());

                            disconnect(new Continuation() {
                                @Override
                                public void run(Status status) {
                                    // Unlike the unlocked-position variant, the disconnect status
                                    // is only passed to checkStatusReturnValue, and the caller
                                    // then receives OKAY.
                                    checkStatusReturnValue(status, "callback from dmi.disconnect");
                                    continuationsStack.popAndApplyCallback(Status.OKAY);
                                }
                            });
                        }catch (DmiStackRuntimeException e){
                            broadcastErrorEvent(LockEvent.PointCalibrated, e, getDeviceId());
                            continuationsStack.popAndApplyCallback(e.getStatus());
                        }
                    }
                });
            }
        });
    }

    /**
     * On success the caller receives the disconnect status, not the autoCalibrate result; a failed
     * autoCalibrate passes its own status (checkDmiReturnValue has already disconnected).
     */
    @Override
    public void autoCalibrate(Continuation callback){
        continuationsStack.pushCallback(callback);
        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                    return;
                }
                MLog.d("callback from dmi.connect+Login, status: ", status);
                Dmi_AfiClient_Lock.autoCalibrate(new Dmi.BasicContinuation() {
                    @Override
                    public void run(int val) {
                        try {
                            checkDmiReturnValue(val, "callback from dmi.autoCalibrate");
                            broadcastEvent(LockEvent.AutoCalibrated, getDeviceId());

                            disconnect(new Continuation() {
                                @Override
                                public void run(Status status) {
                                    MLog.d("callback from dmi.disconnect, status: ", status);
                                    continuationsStack.popAndApplyCallback(status);
                                }
                            });
                        }catch (DmiStackRuntimeException e){
                            // A failure raised by checkDmiReturnValue is broadcast as an
                            // AutoCalibrated error event, and the caller gets the exception's
                            // status.
                            broadcastErrorEvent(LockEvent.AutoCalibrated, e, getDeviceId());
                            continuationsStack.popAndApplyCallback(e.getStatus());
                        }
                    }
                });
            }
        });
    }



    @Override
    public void saveLockSettings(Map<LockSetting, Integer> settings, Continuation callback) {
        continuationsStack.pushCallback(callback);
        // A fresh map on each call. Each LockSetting is translated to its mechanism key; if two
        // settings translate to the same key, the one iterated last overwrites the other, and
        // keySet order is not defined.
        afiSettingsMap = new HashMap<>();
        for (LockSetting setting : settings.keySet()) {
            MLog.d("afiSettingsMap.put( ", setting, " -> ", LockSetting.getCorrespondingAfiLockMech(setting), " : ", settings.get(setting));
            afiSettingsMap.put(LockSetting.getCorrespondingAfiLockMech(setting),
                    settings.get(setting));
        }
        MLog.i("saveLockSettings, settings: ", afiSettingsMap);

        // validateSettingRange returns the same map instance, so the map sent to the lock is
        // exactly the translated input.
        afiSettingsMap = validateSettingRange(afiSettingsMap);

        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);

                } else {
                    MLog.d("callback from dmi.connect+Login, status: ", status);
                    // The int returned here is the immediate result of issuing the request and is
                    // only logged below; the outcome of the write arrives later as val in the
                    // continuation.
                    int dmiStatus = Dmi_AfiClient_Lock.setSettings(afiSettingsMap,
                            new Dmi.BasicContinuation() {
                                @Override
                                public void run(int val) {
                                    // Only a value accepted by internalCheckDmiReturnValue leads
                                    // to the broadcast and disconnect; otherwise this callback
                                    // does nothing further.
                                    if (internalCheckDmiReturnValue(val, "callback from dmi.setSettings")) {
                                        broadcastEvent(LockEvent.SatSettings, getDeviceId());
                                        disconnect(new Continuation() {
                                            @Override
                                            public void run(Status status) {
                                                MLog.d("callback from dmi.disconnect, status: ", status);
                                                // As in the calibration flows, the caller's final
                                                // status is the disconnect status.
                                                continuationsStack.popAndApplyCallback(status);
                                            }
                                        });
                                    }
                                }
                            });
                    if ( dmiStatus == 0){
                        MLog.d(" called dmi.setSettings -> dmiStatus: ", dmiStatus);
                    } else {
                        MLog.e(" called dmi.setSettings -> dmiStatus: ", dmiStatus);
                    }
                }
            }
        });
    }

    @Override
    public void saveSettingsAndOperate(Map<LockSetting, Integer> settings, Continuation callback) {
        // Writes the settings, then exercises the motor so the new values can be observed. The
        // settings map is prepared exactly as in saveLockSettings.
        continuationsStack.pushCallback(callback);
        afiSettingsMap = new HashMap<>();
        for (LockSetting setting : settings.keySet()) {
            afiSettingsMap.put(LockSetting.getCorrespondingAfiLockMech(setting),
                    settings.get(setting));
        }
        MLog.i("saveLockSettings, settings: ", afiSettingsMap);

        afiSettingsMap = validateSettingRange(afiSettingsMap);

        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                } else {
                    MLog.d("callback from dmi.connect+Login, status: ", status);
                    // No catch surrounds the checkDmiReturnValue calls in this chain, unlike the
                    // calibration methods, so an exception thrown here leaves the callback instead
                    // of popping the continuation.
                    Dmi_AfiClient_Lock.setSettings(afiSettingsMap, new Dmi.BasicContinuation() {
                        @Override
                        public void run(int val) {
                            checkDmiReturnValue(val, "callback from dmi.setSettings");
                            broadcastEvent(LockEvent.SatSettings, getDeviceId());

                            // The operation sequence depends on the cached lock state. For
                            // example, if the lock is LATCHED and AUTO_LATCH is 0, the chain runs
                            // unlock, lock and disconnect. If it is LATCHED with AUTO_LATCH at 5,
                            // it runs unlock and disconnect. In any other state it runs lock,
                            // unlock and disconnect.
                            if (getLockState() == LockState.LATCHED) {
                                Dmi_AfiClient_Lock.unlock(new Dmi.BasicContinuation() {
                                    @Override
                                    public void run(int val) {
                                        checkDmiReturnValue(val, "callback from dmi.unlock");
                                        // The Integer from the map is unboxed, so AUTO_LATCH must
                                        // be among the submitted settings when the lock is
                                        // LATCHED; a missing key gives null and a
                                        // NullPointerException.
                                        if (afiSettingsMap.get(Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING.AUTO_LATCH) == 0) {
                                            Dmi_AfiClient_Lock.lock(new Dmi.BasicContinuation() {
                                                @Override
                                                public void run(int val) {
                                                    checkDmiReturnValue(val, "callback from dmi.lock");
                                                    broadcastEvent(LockEvent.OperationLocked, getDeviceId());
                                                    disconnect(new Continuation() {
                                                        @Override
                                                        public void run(Status status) {
                                                            checkStatusReturnValue(status, "callback from dmi.disconnect");
                                                            // Every successful branch ends by reporting OKAY
                                                            // whatever the disconnect returned, after
                                                            // checkStatusReturnValue has looked at it.
                                                            continuationsStack.popAndApplyCallback(Status.OKAY);
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            disconnect(new Continuation() {
                                                @Override
                                                public void run(Status status) {
                                                    checkStatusReturnValue(status, "callback from dmi.disconnect");
                                                    continuationsStack.popAndApplyCallback(Status.OKAY);
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                // Not latched: locks first and then unlocks, broadcasting both
                                // operations. The latched branch broadcasts neither unlock nor,
                                // when it skips the lock, anything after SatSettings.
                                Dmi_AfiClient_Lock.lock(new Dmi.BasicContinuation() {
                                    @Override
                                    public void run(int val) {
                                        checkDmiReturnValue(val, "callback from dmi.lock");
                                        broadcastEvent(LockEvent.OperationLocked, getDeviceId());
                                        Dmi_AfiClient_Lock.unlock(new Dmi.BasicContinuation() {
                                            @Override
                                            public void run(int val) {
                                                checkDmiReturnValue(val, "callback from dmi.unlock");
                                                broadcastEvent(LockEvent.OperationUnlocked, getDeviceId());
                                                disconnect(new Continuation() {
                                                    @Override
                                                    public void run(Status status) {
                                                        checkStatusReturnValue(status, "callback from dmi.disconnect");
                                                        continuationsStack.popAndApplyCallback(Status.OKAY);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }



    /**
     * Fixed list of five settings in this order. Arrays.asList returns a fixed-size list, so
     * callers cannot add or remove entries. getLockSettingTimeInfoAndPadPairing reads exactly
     * these.
     */
    @Override
    public List<LockSetting> getValidLockSettings() {
        return Arrays.asList(LockSetting.SPEED,
                LockSetting.BRAKE_AND_GO_BACK,
                LockSetting.TWIST_ASSIST,
                LockSetting.AUTO_LOCK_TIMER,
                LockSetting.BLOCKED_TO_BLOCKED);
    }

    @Override
    public void getLockSettings(List<LockSetting> settings, SettingsContinuation callback) {
        continuationsStack.pushCallback(callback);
        // Translated into a set, so duplicate requests, or two settings with the same mechanism
        // key, are asked for only once.
        afiSettingsSet = new HashSet<>();
        for (LockSetting setting : settings) {
            afiSettingsSet.add(LockSetting.getCorrespondingAfiLockMech(setting));
        }

        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                    return;
                }
                MLog.d("callback from dmi.connect+Login, status: ", status);
                // As in saveLockSettings, the returned int only reports whether the request was
                // issued and is logged; the values arrive in the continuation.
                int dmiStatus = Dmi_AfiClient_Lock.getSettings(afiSettingsSet,
                        new Dmi.BasicSettingsEnumMapContinuation() {
                            @Override
                            public void run(int val, Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settings) {
                                if (internalCheckDmiReturnValue(val, "callback from dmi.getSettings")) {
                                    broadcastEvent(LockEvent.GotSettings, getDeviceId());
                                    // Results are translated back to LockSetting keys. A key the
                                    // lock returns but the caller did not request still appears,
                                    // and two mechanism keys mapping to one LockSetting keep only
                                    // the last.
                                    lockSettingsMap = new HashMap<>();
                                    for (Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING key : settings.keySet()) {
                                        lockSettingsMap.put(LockSetting.getLockSettingFromAfi(key), settings.get(key));
                                    }
                                    disconnect(new Continuation() {
                                        @Override
                                        public void run(Status status) {
                                            MLog.d("callback from dmi.disconnect, status: ", status);
                                            // The caller gets the disconnect status together with
                                            // the settings already read; a failed disconnect still
                                            // delivers the map.
                                            continuationsStack.popAndApplyCallback(status, lockSettingsMap);
                                        }
                                    });
                                }
                            }
                        });
                if ( dmiStatus == 0){
                    MLog.d(" called dmi.getSettings -> dmiStatus: ", dmiStatus);
                } else {
                    MLog.e(" called dmi.getSettings -> dmiStatus: ", dmiStatus);
                }
            }
        });
    }

    @Override
    public Promise<GetLockSettings, DmiException, Void> getLockSettingTimeInfoAndPadPairing() {
        // Starts with status 0 and is filled step by step as the chain advances, so the fail
        // handler can tell how far it got. For example, if getLocalTime fails, only the mechanism
        // settings are set and time, pairing and info stay null.
        LockSettingTimeInfo returnInfo = new LockSettingTimeInfo(0);
        Deferred<GetLockSettings, DmiException, Void> deferred = new DeferredObject<>();

        MLog.d("calling dmi.connect");
        // Each DonePipe runs only after the previous promise resolves, so the order is login,
        // settings, local time, paired device, device information, disconnect. Any rejection skips
        // the remaining pipes and goes to fail.
        connectAndLogin()
                .then((DonePipe<DmiStatus, DmiLockGetMechanismSettings, DmiException, Void>) dmiStatus -> {
                    // Always requests the full getValidLockSettings list, independent of any
                    // earlier getLockSettings call, and overwrites the shared afiSettingsSet
                    // field.
                    afiSettingsSet = new HashSet<>();
                    for (LockSetting setting : getValidLockSettings()) {
                        afiSettingsSet.add(LockSetting.getCorrespondingAfiLockMech(setting));
                    }
                    MLog.d("calling Dmi_AfiClient_Lock.getSettings, settings to get: ", afiSettingsSet);
                    return Dmi_AfiClient_Lock.getSettings(afiSettingsSet);
                })
                .then((DonePipe<DmiLockGetMechanismSettings, DmiTimeStampStatus, DmiException, Void>) lockGetMechanismSettings -> {
                    MLog.d("callback from dmi.getSettings, got settings: ", lockGetMechanismSettings);
                    // Setting the mechanism settings is what later decides between partial success
                    // and rejection in the fail handler.
                    returnInfo.lockSettings(lockGetMechanismSettings.getLockMechanismSettings());
                    return Dmi_AfiClient_Time.getLocalTime();
                })
                .then((DonePipe<DmiTimeStampStatus, DevicePairing, DmiException, Void>) dmiTimeStampStatus -> {
                    MLog.d("callback from Dmi_AfiClient_Time.getLocalTime, got timestamp: ", dmiTimeStampStatus);
                    returnInfo.time(dmiTimeStampStatus);
                    return Dmi_AfiClient_Authority.getPairedDevice();
                })
                .then((DonePipe<DevicePairing, DmiDeviceInformation, DmiException, Void>) devicePairing -> {
                    MLog.d("callback from Dmi_AfiClient_Authority.getPairedDevice, got device_pairing: ", devicePairing);
                    returnInfo.pairing(devicePairing);
                    return Dmi_AfiClient_Device.getDeviceInformation();
                })
                .then((DonePipe<DmiDeviceInformation, DmiStatus, DmiException, Void>) dmiDeviceInformation -> {
                    MLog.d("callback from Dmi_AfiClient_Device.getDeviceInformation, got device_info: ", dmiDeviceInformation);
                    returnInfo.info(dmiDeviceInformation);
                    return Dmi_AfiClient.disconnect();
                })
                .then(dmiStatus -> {
                    // The result returned by the final disconnect is not examined; reaching this
                    // pipe means every step resolved, and returnInfo keeps status 0.
                    deferred.resolve(returnInfo);
                })
                .fail(getSettingsE -> {
                    // On failure, still deliver whatever settings were read before the error
                    Dmi_AfiClient.disconnect()
                            .always((state, dmiStatus, disconnectE) -> {
                                // Partial success: once mechanism settings were read, the caller
                                // gets those with any later fields left null, and the status comes
                                // from the disconnect error, or from the original failure when the
                                // disconnect succeeded. If nothing was read, the original
                                // failure is rejected.
                                if (returnInfo.getAfiLockSettings() != null) {
                                    // A new object is built so that the error status can be set
                                    // through the constructor; the fields already gathered are
                                    // copied across.
                                    deferred.resolve(new LockSettingTimeInfo(disconnectE != null ? disconnectE.getDmiError() : getSettingsE.getDmiError()).lockSettings(returnInfo.getAfiLockSettings()).info(returnInfo.getInfo()).time(returnInfo.getTime()).pairing(returnInfo.getPairing()));
                                } else {
                                    deferred.reject(getSettingsE);
                                }
                            });
                });

        return deferred.promise();
    }


    @Override
    public Promise<DevicePairing, DmiException, Void> getPairedDevice() {
        // Forwards unchanged to the DMILock implementation, as do the pin-code, rule and
        // local-time methods below.
        return super.getPairedDevice();
    }

    @Override
    public Promise<DmiStatus, DmiException, Void> setPairedDevice(Dmi_SerialNumber serialNumber) {
        // Pairing goes through the inherited helper, which receives the serial number unchanged.
        return checkFwVersionAndPairWithDmiClientDevice(serialNumber);
    }

    @Override
    public Promise<DmiStatus, DmiException, Void> unsetPairedDevice(boolean clearPins) {
        // Without clearing pins, the fixed serial is routed back through setPairedDevice and its
        // helper; with clearing, a separate inherited helper is used.
        if (!clearPins)
            return setPairedDevice(new Dmi_SerialNumber("00:00:00:00:00:00"));
        else
            return checkFwVersionAndPairWithZeroDmiClientDeviceAndClearPins();
    }

    @Override
    public Promise<PinCodes, DmiException, Void> getPinCodes() {
        return super.getPinCodes();
    }

    @Override
    public Promise<DmiStatus, DmiException, Void> setPinCodes(List<PinCode> pinCodes) {
        return super.setPinCodes(pinCodes);
    }

    @Override
    public Promise<PinCodeInformation, DmiException, Void> getPinCodeInformation() {
        return super.getPinCodeInformation();
    }

    @Override
    public Promise<PinCodeSettings, DmiException, Void> getPinCodeSettings() {
        return super.getPinCodeSettings();
    }

    @Override
    public Promise<DmiStatus, DmiException, Void> setPinCodeSettings(Map<PinCodeSettings.PinCodeSetting, Integer> settings) {
        return super.setPinCodeSettings(settings);
    }

    /**
     * Fixed sequence that ends in enableDfuModeWithContinuation: write AUTO_LATCH as 0, pause,
     * identify, pause, read device information, then enable DFU. Only the last step's value
     * decides whether the flow continues to the disconnect and pops the caller.
     */
    public void enableDfuModeII(Continuation continuation) {
        continuationsStack.pushCallback(continuation);
        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                    return;
                }
                MLog.d("callback from dmi.connect+Login, status: ", status);
                // Only AUTO_LATCH is written, so other mechanism settings are not changed by this
                // request.
                Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settings = new HashMap<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer>();
                settings.put(Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING.AUTO_LATCH, 0);
                // The immediate return of each request is only logged, and the val passed to the
                // setSettings and identify continuations is logged but not checked, so the
                // sequence continues even if those steps fail.
                MLog.d("setSettings dmiState: ", Dmi_AfiClient_Lock.setSettings(settings, new Dmi.BasicContinuation() {
                    @Override
                    public void run(int val) {
                        MLog.d("did setSettings dmiState: ", val);
                        try {
                            // Blocks the thread running this callback for 1.2 seconds before
                            // identify is sent. An interrupt only cuts the pause short and the
                            // sequence continues.
                            Thread.sleep(1200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        MLog.d("identify1 dmiState: ", Dmi_AfiClient_Device.identify(new Dmi.BasicContinuation() {
                            @Override
                            public void run(int val) {
                                MLog.d("did identify1a dmiState: ", val);
                                try {
                                    Thread.sleep(1200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                MLog.d("did identify1b dmiState: ", val);
                                // The device information fields are received but not used; only
                                // dmi_state is logged before DFU mode is requested.
                                MLog.d("getDeviceInformation dmiState: ", Dmi_AfiClient_Device.getDeviceInformation(new Dmi.BasicDeviceInformationContinuation() {
                                    @Override
                                    public void run(int dmi_state, int vendor_id, int product_id, int device_serial_number_0, int device_serial_number_1, int device_serial_number_2, int changeset, int firmware_version, String soc_ref) {
                                        MLog.d("did getDeviceInformation dmiState: ", dmi_state);
                                        MLog.d("enableDfuMode dmiState: ", Dmi_AfiClient_Device.enableDfuModeWithContinuation(new Dmi.BasicContinuation() {
                                            @Override
                                            public void run(int val) {
                                                // If internalCheckDmiReturnValue rejects the value,
                                                // no disconnect or pop happens in this callback.
                                                if (internalCheckDmiReturnValue(val, "callback from dmi.enableDfuMode")) {
                                                    disconnect(new Continuation() {
                                                        @Override
                                                        public void run(Status status) {
                                                            MLog.d("callback from dmi.disconnect, status: ", status);
                                                            continuationsStack.popAndApplyCallback(status);
                                                        }
                                                    });
                                                }

                                            }
                                        }));
                                    }
                                }));
                            }
                        }));
                    }
                }));
            }
        });
    }

    @Override
    public Promise<DmiPinCodesTimeRestrictionRules, DmiException, Void> getRulesForPinCode(int keyIndex) {
        return super.getRulesForPinCode(keyIndex);
    }

    @Override
    public Promise<DmiTimeRestrictionHandle, DmiException, Void> setRuleForPinCode(int keyIndex, PinCodeTimeRestrictionRule rule) {
        return super.setRuleForPinCode(keyIndex, rule);
    }

    @Override
    public Promise<DmiStatus, DmiException, Void> deletePinCodeRule(int handle) {
        return super.deletePinCodeRule(handle);
    }

    @Override
    public Promise<DmiStatus, DmiException, Void> setPinAndRuleForPinCode(PinCode pinCode, PinCodeTimeRestrictionRule rule) {
        return super.setPinAndRuleForPinCode(pinCode, rule);
    }

    @Override
    public Promise<DmiTimeStampStatus, DmiException, Void> getLocalTime() {
        return super.getLocalTime();
    }

    /**
     * Returns the map it is given, the same instance, so both save methods send the translated
     * settings unchanged.
     */
    private Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> validateSettingRange(Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settings) {
        return settings;
    }

    /**
     * Inner, non-static class, so each instance is tied to a PelratroV3. Its inherited DmiStatus
     * value is the overall status of getLockSettingTimeInfoAndPadPairing: 0 on full success, or an
     * error code on partial success.
     */
    public class LockSettingTimeInfo extends DmiStatus implements GetLockSettings {
        private DmiTimeStampStatus time;
        private Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> lockSettings;
        private DevicePairing pairing;
        private DmiDeviceInformation info;

        /**
         * The status is fixed at construction, which is why the fail path creates a new instance
         * instead of updating the existing one.
         */
        public LockSettingTimeInfo(Integer st) {
            super(st);
        }

        public DevicePairing getPairing() {
            return pairing;
        }

        public DmiDeviceInformation getInfo() {
            return info;
        }

        /**
         * Raw mechanism-keyed map, or null when the settings read never succeeded; the fail
         * handler tests exactly this.
         */
        public Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> getAfiLockSettings(){
            return lockSettings;
        }

        /**
         * Translates on every call into a new map. lockSettings must be non-null, since iterating
         * a null map's keySet throws NullPointerException; the promise method resolves only
         * instances where it is set.
         */
        @Override
        public Map<LockSetting, Integer> getSettings() {
            Map<LockSetting, Integer> lockLockSetttings = new HashMap<>();
            for (Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING key : lockSettings.keySet()) {
                lockLockSetttings.put(LockSetting.getLockSettingFromAfi(key), lockSettings.get(key));
            }
            return lockLockSetttings;
        }

        @Override
        public DmiTimeStampStatus getTime() {
            return time;
        }

        /**
         * Each setter returns this, so the fail path can copy fields in one chained expression.
         */
        public LockSettingTimeInfo info(DmiDeviceInformation info) {
            this.info = info;
            return this;
        }

        public LockSettingTimeInfo pairing(DevicePairing pairing) {
            this.pairing = pairing;
            return this;
        }

        public LockSettingTimeInfo time(DmiTimeStampStatus time) {
            this.time = time;
            return this;
        }

        public LockSettingTimeInfo lockSettings(Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settings) {
            this.lockSettings = settings;
            return this;
        }
    }


}
