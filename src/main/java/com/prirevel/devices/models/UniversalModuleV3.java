/*
 * Drives a universal output module through the DMI client. It reads and writes the pulse delay and
 * active time of three outputs, switches those outputs, works out lock state from scan data, and
 * forwards pairing and PIN-code calls to DMILock. Each callback-style method pushes the caller's
 * continuation on continuationsStack, connects and logs in, sends one DMI request, disconnects,
 * and pops the continuation with the result; a failed login pops it straight away with that
 * status. The promise-style methods chain the same connect, request and disconnect steps with
 * jdeferred pipes. Output settings pass between DMI entries and a LockSetting map keyed by relay
 * 1, relay 2 and the voltage output.
 */
package com.prirevel.devices.models;

import com.welviro.dmi.Dmi;
import com.welviro.dmi.Dmi_AfiClient;
import com.welviro.dmi.Dmi_AfiClient_Authority;
import com.welviro.dmi.Dmi_AfiClient_Device;
import com.welviro.dmi.Dmi_AfiClient_Lock;
import com.welviro.dmi.Dmi_AfiClient_Time;
import com.welviro.dmi.Dmi_AfiClient_UMV3;
import com.welviro.dmi.Dmi_SerialNumber;
import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DevicePairing;
import com.welviro.dmi.models.DmiDeviceInformation;
import com.welviro.dmi.models.DmiOutputGetSettings;
import com.welviro.dmi.models.DmiPinCodesTimeRestrictionRules;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.DmiTimeRestrictionHandle;
import com.welviro.dmi.models.DmiTimeStampStatus;
import com.welviro.dmi.models.PinCode;
import com.welviro.dmi.models.PinCodeInformation;
import com.welviro.dmi.models.PinCodeSettings;
import com.welviro.dmi.models.PinCodeTimeRestrictionRule;
import com.welviro.dmi.models.PinCodes;
import com.prirevel.devices.interfaces.ConfigurableDeviceV3;
import com.prirevel.devices.interfaces.PairableWithClient;
import com.prirevel.devices.interfaces.PinCodeAccessSupported;
import com.prirevel.devices.interfaces.SettingsOperationTestable;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLV3Key;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Implementation for UMV3 Device
 */
public class UniversalModuleV3 extends DMILock
        implements ConfigurableDeviceV3, SettingsOperationTestable,
        PinCodeAccessSupported, PairableWithClient {

    /**
     * Result holder for getLockSettingTimeInfoAndPadPairing, built with error code 0 on full
     * success or with the failing error code for a partial result. Its parts are filled by fluent
     * setters that return this so they chain, and any part that was never reached stays null.
     */
    public class OutputSettingTimeInfo extends DmiStatus implements GetLockSettings {
        public OutputSettingTimeInfo(Integer dmiError) {
            super(dmiError);
        }

        private DmiTimeStampStatus time;
        private DevicePairing pairing;
        private DmiDeviceInformation info;
        private DmiOutputGetSettings outputSettings;

        @Override
        public DmiTimeStampStatus getTime() {
            return time;
        }

        public DevicePairing getPairing() {
            return pairing;
        }

        public DmiDeviceInformation getInfo() {
            return info;
        }

        public DmiOutputGetSettings getOutputSettings() {
            return outputSettings;
        }

        @Override
        public Map<LockSetting, Integer> getSettings() {
            List<Dmi_AfiClient_UMV3.UniversalOutputSetting> outputSettings1 = outputSettings.getOutputSettings();
            MLog.d("getting umv3 settings transformation, size: ", outputSettings1.size());

            Map<LockSetting, Integer> ret = new HashMap<>();
            for(Dmi_AfiClient_UMV3.UniversalOutputSetting usetting: outputSettings1) {
                // ordinals 1..3 are relay 1, relay 2 and the voltage output
                switch (usetting.outputId.ordinal()) {
                    case 1:
                        // Pulse delay and pulse time both go through milliSecs2Seconds before they
                        // are stored.
                        ret.put(LockSetting.RELAY_1_TIME_DELAY, milliSecs2Seconds(usetting.getValueForPulseDelay()));
                        ret.put(LockSetting.RELAY_1_TIME_ACTIVE, milliSecs2Seconds(usetting.getValueForPulseTime()));
                        break;
                    case 2:
                        ret.put(LockSetting.RELAY_2_TIME_DELAY, milliSecs2Seconds(usetting.getValueForPulseDelay()));
                        ret.put(LockSetting.RELAY_2_TIME_ACTIVE, milliSecs2Seconds(usetting.getValueForPulseTime()));
                        break;
                    case 3:
                        ret.put(LockSetting.VOUT_TIME_DELAY, milliSecs2Seconds(usetting.getValueForPulseDelay()));
                        ret.put(LockSetting.VOUT_TIME_ACTIVE, milliSecs2Seconds(usetting.getValueForPulseTime()));
                        break;
                }
            }
            return ret;
        }

        public OutputSettingTimeInfo outputSettings(DmiOutputGetSettings outputSettings) {
            this.outputSettings = outputSettings;
            return this;
        }

        public OutputSettingTimeInfo info(DmiDeviceInformation info) {
            this.info = info;
            return this;
        }

        public OutputSettingTimeInfo pairing(DevicePairing pairing) {
            this.pairing = pairing;
            return this;
        }

        public OutputSettingTimeInfo time(DmiTimeStampStatus time) {
            this.time = time;
            return this;
        }
    }


    /**
     * operateOutput picks a device output by index into Dmi_AfiClient_UMV3.OutputID.values() using
     * this ordinal, so the order of these constants decides which output is addressed. none is
     * index 0.
     */
    public enum OutputID {none, Out1, Out2, Out3}

    /**
     * operateOutput maps these by ordinal into Dmi_AfiClient_UMV3.OutPutOperationValue.values() in
     * the same way, so reordering them changes the value sent.
     */
    public enum OuputState {none, High, Low, Timed}

    protected UniversalModuleV3(DLV3Key key) {
        super(key);
    }

    /**
     * Callback version of the settings read. The continuation receives the disconnect status
     * together with the LockSetting map parsed from the raw reply bytes.
     */
    @Override
    public void getLockSettings(java.util.List<LockSetting> settings,
                                SettingsContinuation callback) {
        // The callback is pushed before any work starts, so the login-failure exit and the final
        // disconnect can each pop this same entry.
        continuationsStack.pushCallback(callback);

        // All three outputs are requested together in one getOutputSettings call.
        final java.util.List<Dmi_AfiClient_UMV3.OutputID> outputIds = new ArrayList<>();
        outputIds.add(Dmi_AfiClient_UMV3.OutputID.Output_Id_1);
        outputIds.add(Dmi_AfiClient_UMV3.OutputID.Output_Id_2);
        outputIds.add(Dmi_AfiClient_UMV3.OutputID.Output_Id_3);

        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                // If login fails, the callback is popped with the failing status and the method
                // returns, so no output request is sent.
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                    return;
                }
                MLog.d("callback from dmi.connect+Login, status: ", status);

                Dmi_AfiClient_UMV3.getOutputSettings(outputIds, new Dmi.BasicArrayContinuation() {
                    @Override
                    public void run(int retval, final byte[] retdata) {
                        // The method disconnects and pops only when internalCheckDmiReturnValue
                        // accepts retval. retdata is final so that the nested disconnect callback
                        // can parse it later.
                        if (internalCheckDmiReturnValue(retval, "callback from Dmi.operateOutputs")) {
                            disconnect(new Continuation() {
                                @Override
                                public void run(Status status) {
                                    MLog.d("callback from Dmi.disconnect, status: ", status);
                                    // The status passed here comes from disconnect, so a caller
                                    // can receive valid settings together with a non-OKAY
                                    // disconnect status.
                                    continuationsStack.popAndApplyCallback(status, BytesToSettingsList(retdata));
                                }
                            });
                        }
                    }
                });
            }
        });
    }
        /**
         * Reads output settings, device information, local time and the paired device in one
         * session, in that order, and then disconnects. The returned promise resolves with the
         * gathered OutputSettingTimeInfo. It also resolves with a partial result when at least the
         * output settings were read, and is rejected only when that first read never succeeded.
         */
        @Override
        public Promise<GetLockSettings, DmiException, Void> getLockSettingTimeInfoAndPadPairing() {
            // g collects each step's result as the chain advances. Error code 0 marks the case
            // where every step completes.
            final OutputSettingTimeInfo g = new OutputSettingTimeInfo(0);
            final Deferred deferred = new DeferredObject<>();

            MLog.d("calling dmi.connect");
            // Each pipe stores the previous result in g and returns the next request's promise. A
            // rejection at any step skips the remaining pipes and goes straight to the fail
            // handler.
            connectAndLogin().then((DonePipe<DmiStatus,DmiOutputGetSettings,DmiException,Void>) (status) -> {
                final java.util.List<Dmi_AfiClient_UMV3.OutputID> outputIds = new ArrayList<>();
                outputIds.add(Dmi_AfiClient_UMV3.OutputID.Output_Id_1);
                outputIds.add(Dmi_AfiClient_UMV3.OutputID.Output_Id_2);
                outputIds.add(Dmi_AfiClient_UMV3.OutputID.Output_Id_3);

                MLog.d("calling Dmi_AfiClient_UMV3.getOutputSettings, outputIds to get: ", outputIds);
                return Dmi_AfiClient_UMV3.getOutputSettings(outputIds);
            }).then((DonePipe<DmiOutputGetSettings,DmiDeviceInformation,DmiException,Void>)(sett) ->{
                MLog.d("callback from Dmi_AfiClient_UMV3.getOutputSettings, got outputSettings: ", sett);
                g.outputSettings(sett);
                return Dmi_AfiClient_Device.getDeviceInformation();
            }).then((DonePipe<DmiDeviceInformation,DmiTimeStampStatus,DmiException,Void>) (deviceInformation) -> {
                MLog.d("callback from Dmi_AfiClient_Device.getDeviceInformation, got device_info: ", deviceInformation);
                g.info(deviceInformation);
                return Dmi_AfiClient_Time.getLocalTime();
            }).then((DonePipe<DmiTimeStampStatus,DevicePairing,DmiException,Void>) (time) ->{
                MLog.d("callback from Dmi_AfiClient_Time.getLocalTime, got timestamp: ",time);
                g.time(time);
                return Dmi_AfiClient_Authority.getPairedDevice();
            }).then((DonePipe<DevicePairing,DmiStatus,DmiException,Void>) (dm) ->{
                MLog.d("callback from Dmi_AfiClient_Authority.getPairedDevice, got device_pairing: ",dm);
                g.pairing(dm);

                // The disconnect is part of the chain, so if it is rejected the fail handler also
                // runs. Since g is complete by then, the caller still gets a resolved result
                // carrying that error code.
                return Dmi_AfiClient.disconnect();
            }).then((status) -> {
                deferred.resolve(g);
            }).fail(e -> {
                // The handler disconnects again and decides only after that attempt settles. For
                // example, if getLocalTime fails, g already holds outputSettings and info, so the
                // caller gets a copy with time and pairing null and e's error code. If
                // getOutputSettings itself fails, the promise is rejected with e.
                Dmi_AfiClient.disconnect().always((state,stat,t) -> {
                    if(g.getOutputSettings() != null)
                        deferred.resolve(new OutputSettingTimeInfo(e.getDmiError())
                                        .outputSettings(g.getOutputSettings())
                                        .info(g.getInfo())
                                        .time(g.getTime())
                                        .pairing(g.getPairing())
                         );
                    else deferred.reject(e);

                });
            });
            // The caller's promise settles only through deferred, never directly from the chain.
            return deferred.promise();
        }

        /**
         * Promise style. The returned promise resolves with the output settings. Disconnect is
         * chained with always, and its outcome does not affect what the caller receives.
         */
        public Promise<DmiOutputGetSettings,DmiException, Void>  getLockSettings() {
            final java.util.List<Dmi_AfiClient_UMV3.OutputID> outputIds = new ArrayList<>();
            outputIds.add(Dmi_AfiClient_UMV3.OutputID.Output_Id_1);
            outputIds.add(Dmi_AfiClient_UMV3.OutputID.Output_Id_2);
            outputIds.add(Dmi_AfiClient_UMV3.OutputID.Output_Id_3);

            // jdeferred's always returns the promise it was called on, so the caller receives the
            // getOutputSettings result. The promise from disconnect is not waited on.
            return connectAndLogin().then(
                    (DonePipe<DmiStatus,DmiOutputGetSettings,DmiException,Void>)
                            status -> Dmi_AfiClient_UMV3.getOutputSettings(outputIds))
                    .always((state, sett, e) -> disconnect());
        }

    /**
     * Turns the raw reply bytes of the callback read into entries with parseOutputSettings, then
     * maps them with the same ordinal switch as OutputSettingTimeInfo.getSettings. A reply that
     * parses to no entries gives an empty map.
     */
    private Map<LockSetting, Integer> BytesToSettingsList(byte[] data) {
        java.util.List<Dmi_AfiClient_UMV3.UniversalOutputSetting> settings = Dmi_AfiClient_UMV3.UniversalOutputSetting.parseOutputSettings(data);
        Map<LockSetting, Integer> ret = new HashMap<>();
        for(Dmi_AfiClient_UMV3.UniversalOutputSetting usetting: settings) {
            // ordinals 1..3 are relay 1, relay 2 and the voltage output
            switch (usetting.outputId.ordinal()) {
                case 1:
                    ret.put(LockSetting.RELAY_1_TIME_DELAY, milliSecs2Seconds(usetting.getValueForPulseDelay()));
                    ret.put(LockSetting.RELAY_1_TIME_ACTIVE, milliSecs2Seconds(usetting.getValueForPulseTime()));
                    break;
                case 2:
                    ret.put(LockSetting.RELAY_2_TIME_DELAY, milliSecs2Seconds(usetting.getValueForPulseDelay()));
                    ret.put(LockSetting.RELAY_2_TIME_ACTIVE, milliSecs2Seconds(usetting.getValueForPulseTime()));
                    break;
                case 3:
                    ret.put(LockSetting.VOUT_TIME_DELAY, milliSecs2Seconds(usetting.getValueForPulseDelay()));
                    ret.put(LockSetting.VOUT_TIME_ACTIVE, milliSecs2Seconds(usetting.getValueForPulseTime()));
                    break;
            }
        }
        return ret;
    }

    /**
     * Callback version of the settings write. It reads the six relay and voltage-output keys from
     * settings and pops the callback with the disconnect status after a successful write.
     */
    @Override
    public void saveLockSettings(Map<LockSetting, Integer> settings, Continuation callback) {
        continuationsStack.pushCallback(callback);
        // Each output entry takes its delay key first and then its active-time key. All three
        // entries are built before connecting and are sent together.
        final java.util.List<Dmi_AfiClient_UMV3.UniversalOutputSetting> outputs = new ArrayList<>();
        outputs.add(new Dmi_AfiClient_UMV3.UniversalOutputSetting(
                Dmi_AfiClient_UMV3.OutputID.Output_Id_1,
                settings.get(LockSetting.RELAY_1_TIME_DELAY),
                settings.get(LockSetting.RELAY_1_TIME_ACTIVE)));
        outputs.add(new Dmi_AfiClient_UMV3.UniversalOutputSetting(
                Dmi_AfiClient_UMV3.OutputID.Output_Id_2,
                settings.get(LockSetting.RELAY_2_TIME_DELAY),
                settings.get(LockSetting.RELAY_2_TIME_ACTIVE)));
        outputs.add(new Dmi_AfiClient_UMV3.UniversalOutputSetting(
                Dmi_AfiClient_UMV3.OutputID.Output_Id_3,
                settings.get(LockSetting.VOUT_TIME_DELAY),
                settings.get(LockSetting.VOUT_TIME_ACTIVE)));

        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                    return;
                }
                MLog.d("callback from dmi.connect+Login, status: ", status);

                Dmi_AfiClient_UMV3.setOutputSettings(outputs, new Dmi.BasicContinuation() {
                    @Override
                    public void run(int retval) {
                        // SatSettings is broadcast only after the write is accepted, and before
                        // the disconnect, so listeners hear of the change before the callback
                        // pops.
                        if (internalCheckDmiReturnValue(retval, "callback from Dmi.setOutputSettings")) {
                            broadcastEvent(LockEvent.SatSettings, getDeviceId());
                            disconnect(new Continuation() {
                                @Override
                                public void run(Status status) {
                                    MLog.d("callback from Dmi.disconnect, status: ", status);
                                    continuationsStack.popAndApplyCallback(status);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Promise version of saveLockSettings. It needs the same six keys and returns the status of
     * setOutputSettings. Disconnect runs on success and on failure.
     */
    public Promise<DmiStatus,DmiException,Void> saveLockSettings(Map<LockSetting, Integer> settings) {
        // Builds the same three entries, from the same six keys, as the callback version.
        final java.util.List<Dmi_AfiClient_UMV3.UniversalOutputSetting> outputs = new ArrayList<>();
        outputs.add(new Dmi_AfiClient_UMV3.UniversalOutputSetting(
                Dmi_AfiClient_UMV3.OutputID.Output_Id_1,
                settings.get(LockSetting.RELAY_1_TIME_DELAY),
                settings.get(LockSetting.RELAY_1_TIME_ACTIVE)));
        outputs.add(new Dmi_AfiClient_UMV3.UniversalOutputSetting(
                Dmi_AfiClient_UMV3.OutputID.Output_Id_2,
                settings.get(LockSetting.RELAY_2_TIME_DELAY),
                settings.get(LockSetting.RELAY_2_TIME_ACTIVE)));
        outputs.add(new Dmi_AfiClient_UMV3.UniversalOutputSetting(
                Dmi_AfiClient_UMV3.OutputID.Output_Id_3,
                settings.get(LockSetting.VOUT_TIME_DELAY),
                settings.get(LockSetting.VOUT_TIME_ACTIVE)));

        // As with the promise read, always hands back the piped promise, so the caller gets
        // setOutputSettings' status whether or not the disconnect finishes.
        return connectAndLogin().then(
                (DonePipe<DmiStatus,DmiStatus,DmiException,Void>)
                        status -> Dmi_AfiClient_UMV3.setOutputSettings(outputs))
                 .always((state, status, e) -> disconnect());

    }

    /**
     * Writes the three output settings and then, in the same session, locks or unlocks depending
     * on the current lock state. It pops the callback with the disconnect status.
     */
    @Override
    public void saveSettingsAndOperate(Map<LockSetting, Integer> settings, Continuation callback) {
        continuationsStack.pushCallback(callback);
        final java.util.List<Dmi_AfiClient_UMV3.UniversalOutputSetting> outputs = new ArrayList<>();
        outputs.add(new Dmi_AfiClient_UMV3.UniversalOutputSetting(
                Dmi_AfiClient_UMV3.OutputID.Output_Id_1,
                settings.get(LockSetting.RELAY_1_TIME_DELAY),
                settings.get(LockSetting.RELAY_1_TIME_ACTIVE)));
        outputs.add(new Dmi_AfiClient_UMV3.UniversalOutputSetting(
                Dmi_AfiClient_UMV3.OutputID.Output_Id_2,
                settings.get(LockSetting.RELAY_2_TIME_DELAY),
                settings.get(LockSetting.RELAY_2_TIME_ACTIVE)));
        outputs.add(new Dmi_AfiClient_UMV3.UniversalOutputSetting(
                Dmi_AfiClient_UMV3.OutputID.Output_Id_3,
                settings.get(LockSetting.VOUT_TIME_DELAY),
                settings.get(LockSetting.VOUT_TIME_ACTIVE)));

        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                    return;
                }
                MLog.d("callback from dmi.connect+Login, status: ", status);

                Dmi_AfiClient_UMV3.setOutputSettings(outputs, new Dmi.BasicContinuation() {
                    @Override
                    public void run(int retval) {
                        // This broadcast runs before retval is checked, so SatSettings goes out
                        // even when the write is rejected.
                        broadcastEvent(LockEvent.SatSettings, getDeviceId());
                        if (internalCheckDmiReturnValue(retval, "callback from Dmi.setOutputSettings")) {
                            // Only UNLATCHED leads to lock; LATCHED, IN_RANGE and UNKNOWN all lead
                            // to unlock. For example, a device in range whose scan data reports
                            // lock state 0 is UNLATCHED, so lock is sent.
                            if (getLockState() == LockState.UNLATCHED)
                                Dmi_AfiClient_Lock.lock(new Dmi.BasicContinuation() {
                                    @Override
                                    public void run(int retval) {
                                        if (internalCheckDmiReturnValue(retval, "callback from dmi.lock"))
                                            disconnect(new Continuation() {
                                                @Override
                                                public void run(Status status) {
                                                    // The disconnect status is checked for logging, and
                                                    // then the callback is popped with that status.
                                                    checkStatusReturnValue(status,"callback from dmi.disconnect");
                                                    continuationsStack.popAndApplyCallback(status);
                                                }
                                            });
                                    }
                                });
                            else
                                Dmi_AfiClient_Lock.unlock(new Dmi.BasicContinuation() {
                                    @Override
                                    public void run(int retval) {
                                        if (internalCheckDmiReturnValue(retval, "callback from dmi.unlock"))
                                            disconnect(new Continuation() {
                                                @Override
                                                public void run(Status status) {
                                                    checkStatusReturnValue(status,"callback from dmi.disconnect");
                                                    continuationsStack.popAndApplyCallback(status);
                                                }
                                            });
                                    }
                                });
                        }
                    }
                });
            }
        });
    }

    /**
     * Switches outputs to the requested states in one DMI call. It broadcasts OperationUnlocked
     * when the device accepts the call, then disconnects and pops the callback.
     */
    public void operateOutput(Map<OutputID, OuputState> settings, DanaDevice.Continuation continuation)
    {
        continuationsStack.pushCallback(continuation);
        Map<Dmi_AfiClient_UMV3.OutputID, Dmi_AfiClient_UMV3.OutPutOperationValue> mapStates = new HashMap<>();
        for (OutputID key : settings.keySet()){
            // Translation is by index. Out2 (ordinal 2) selects
            // Dmi_AfiClient_UMV3.OutputID.values()[2], and Timed (ordinal 3) selects
            // OutPutOperationValue.values()[3]. A null state in settings throws a
            // NullPointerException, and both DMI enums need at least as many constants as the
            // local ones.
            mapStates.put(Dmi_AfiClient_UMV3.OutputID.values()[key.ordinal()],
                    Dmi_AfiClient_UMV3.OutPutOperationValue.values()[settings.get(key).ordinal()]
            );
        }

        connectAndLogin(new Continuation()
        {
            @Override
            public void run(Status status)
            {
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                    return;
                }
                MLog.d("callback from dmi.connect+Login, status: ", status);

                // All entries of mapStates go out in this single operateOutputs request.
                Dmi_AfiClient_UMV3.operateOutputs(mapStates, new Dmi.BasicContinuation()
                {
                    @Override
                    public void run(int retval)
                    {
                        if (internalCheckDmiReturnValue(retval, "callback from Dmi.operateOutputs")) {
                            broadcastEvent(LockEvent.OperationUnlocked, getDeviceId());
                            disconnect(new Continuation()
                            {
                                @Override
                                public void run(Status status)
                                {
                                    MLog.d("callback from Dmi.disconnect, status: ", status);
                                    continuationsStack.popAndApplyCallback(status);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Both deprecated overrides pass the callback to DMILock unchanged.
     */
    @Override
    @Deprecated
    public void unlock(Continuation callback)
    {
        super.unlock(callback);
    }

    @Override
    @Deprecated
    public void lock(Continuation callback)
    {
        super.lock(callback);
    }

    /**
     * Lists the six keys that getSettings, BytesToSettingsList and the save methods use.
     * Arrays.asList returns a fixed-size list, so callers cannot add or remove items.
     */
    @Override
    public java.util.List<LockSetting> getValidLockSettings() {
        return Arrays.asList(LockSetting.VOUT_TIME_ACTIVE, LockSetting.VOUT_TIME_DELAY,
                LockSetting.RELAY_1_TIME_ACTIVE, LockSetting.RELAY_1_TIME_DELAY,
                LockSetting.RELAY_2_TIME_ACTIVE, LockSetting.RELAY_2_TIME_DELAY);
    }

    /**
     * In range, scan lock state 1 gives LATCHED, 0 gives UNLATCHED and any other value gives
     * IN_RANGE. Out of range, a known MAC address still gives IN_RANGE, and otherwise the result
     * is UNKNOWN.
     */
    @Override
    public LockState getLockState() {
        if (isInRange()) {
            if (getScanData().getLockState() == 1)
                return LockState.LATCHED;
            else if (getScanData().getLockState() == 0)
                return LockState.UNLATCHED;
            else
                return LockState.IN_RANGE;
        } else {
            return getMacAddress() != null ? LockState.IN_RANGE : LockState.UNKNOWN;
        }
    }

    // PairableWithClient
    @Override
    public Promise<DevicePairing, DmiException, Void> getPairedDevice(){
        // Pairing queries go to DMILock unchanged.
        return super.getPairedDevice();
    }
    @Override
    public Promise<DmiStatus, DmiException, Void> setPairedDevice(Dmi_SerialNumber sn) {
        // Pairing uses DMILock's pairWithDmiClientDevice with the given serial number.
        return super.pairWithDmiClientDevice(sn);
    }
    @Override
    //NOT IMPLEMENTED FOR UMV3
    public Promise<DmiStatus, DmiException, Void> unsetPairedDevice(boolean resetLock) {
        return null;
    }

    // PinCodeAccessSupported
    @Override
    public Promise<PinCodes,DmiException, Void> getPinCodes() {
        return super.getPinCodes();
    }

    @Override
    public Promise<DmiStatus,DmiException, Void> setPinCodes(java.util.List<PinCode> v) {
        return super.setPinCodes(v);
    }

    @Override
    public Promise<PinCodeInformation,DmiException, Void> getPinCodeInformation() {
        return super.getPinCodeInformation();
    }

    @Override
    public Promise<PinCodeSettings,DmiException, Void> getPinCodeSettings() {
        return super.getPinCodeSettings();
    }

    @Override
    public Promise<DmiStatus,DmiException, Void> setPinCodeSettings(Map<PinCodeSettings.PinCodeSetting, Integer> settings) {
        return super.setPinCodeSettings(settings);
    }

    @Override
    public Promise<DmiPinCodesTimeRestrictionRules,DmiException, Void> getRulesForPinCode(int index) {
        return super.getRulesForPinCode(index);
    }

    @Override
    public Promise<DmiTimeRestrictionHandle,DmiException, Void> setRuleForPinCode(int index, PinCodeTimeRestrictionRule rule) {
        return super.setRuleForPinCode(index,rule);
    }

    @Override
    public Promise<DmiStatus,DmiException, Void> deletePinCodeRule(int id) {
        return super.deletePinCodeRule(id);
    }

    @Override
    public Promise<DmiStatus,DmiException, Void> setPinAndRuleForPinCode(PinCode pinCode, PinCodeTimeRestrictionRule rule) {
        return super.setPinAndRuleForPinCode(pinCode,rule);
    }

    /**
     * Returns its argument as it is, so values read from the device keep the unit the device
     * reports.
     */
    private int milliSecs2Seconds(int value) {
        return value;
    }


}
