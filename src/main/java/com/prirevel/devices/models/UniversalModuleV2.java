/*
 * Controls a second-version universal module over the MWM protocol: it reads and writes its mode,
 * VOUT timing and two relays' timing, removes it, and can save settings and then unlock. Each
 * public operation pushes the caller's continuation on the shared continuationsStack and calls
 * connectAndLogin. It then chains one or two MWM commands, and a failing result at any level
 * throws MWMStackRuntimeException. The nearest catch broadcasts an error event and pops the
 * continuation with that status, so each path pops exactly once. Deletion follows the slek rule: a
 * module whose scan data shows a slek set gets a remote key reset first, and only a successful
 * reset reaches the inherited delete.
 */
package com.prirevel.devices.models;

import android.content.Context;

import com.prirevel.blescans.MWMBleScanData;
import com.prirevel.devices.interfaces.SettingsOperationTestable;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLV2Key;
import com.prirevel.protocols.mwm.MWM;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UniversalModuleV2 extends MWMLock implements SettingsOperationTestable {

    /**
     * Being protected, instances can only be built from this package or from subclasses.
     */
    protected UniversalModuleV2(DLV2Key dlV2Key) {
        super(dlV2Key);
    }

    @Override
    public List<LockSetting> getValidLockSettings() {
        // Seven settings: the mode, VOUT active time and delay, and active time and delay for each
        // of two relays, in a fixed-size list.
        return Arrays.asList(LockSetting.UMV2_MODE,
                LockSetting.VOUT_TIME_ACTIVE,
                LockSetting.VOUT_TIME_DELAY,
                LockSetting.RELAY_1_TIME_ACTIVE,
                LockSetting.RELAY_1_TIME_DELAY,
                LockSetting.RELAY_2_TIME_ACTIVE,
                LockSetting.RELAY_2_TIME_DELAY);
    }

    /**
     * On success the popped settings continuation receives the status together with
     * result.getUMV2Settings().
     */
    @Override
    public void getLockSettings(List<LockSetting> settings, final SettingsContinuation callback) {
        // Pushed before connecting; the login failure, read failure and success paths each pop it
        // once.
        continuationsStack.pushCallback(callback);
        connectAndLogin( new Continuation() {
            @Override
            public void run(Status status) {
                try {
                    checkMWMStatus(status, "connectAndLogin");
                    MWM.getUMV2LockSettings(new MWM.MWMResultContinuation() {
                        @Override
                        public void callback(MWM.MWMResult result) {
                            try {
                                MWM.checkMWMStatus(result, "callback from MWM.getUMV2LockSettings");
                                broadcastEvent(DLDevice.LockEvent.GotSettings, getDeviceId());
                                continuationsStack.popAndApplyCallback(result.getStatus(), result.getUMV2Settings());
                            } catch (MWM.MWMStackRuntimeException e ){
                                broadcastErrorEvent(DLDevice.LockEvent.SatSettings, e, getDeviceId());
                                continuationsStack.popAndApplyCallback(e.getStatus());                            }
                        }
                    });
                } catch (MWM.MWMStackRuntimeException e) {
                    broadcastErrorEvent(DLDevice.LockEvent.SatSettings, e, getDeviceId());
                    continuationsStack.popAndApplyCallback(e.getStatus());
                }
            }
        });
    }

    /**
     * The map is written in one command after login, and the continuation receives only the save
     * status.
     */
    @Override
    public void saveLockSettings(final Map<LockSetting, Integer> settings, final Continuation callback) {
        continuationsStack.pushCallback(callback);
        MLog.e("UniversalModuleV2. SaveUMV2LockSettings: ", settings);
        connectAndLogin( new Continuation() {
            @Override
            public void run(Status status) {
                try {
                    checkMWMStatus(status, "connectAndLogin");
                    MWM.saveUMV2LockSettings(settings, new MWM.MWMResultContinuation() {
                        @Override
                        public void callback(MWM.MWMResult result) {
                            try {
                                MWM.checkMWMStatus(result, "callback from MWM.saveLockSettings");
                                broadcastEvent(DLDevice.LockEvent.SatSettings, getDeviceId());
                                continuationsStack.popAndApplyCallback(result.getStatus());
                            } catch (MWM.MWMStackRuntimeException e ){
                                broadcastErrorEvent(DLDevice.LockEvent.SatSettings, e, getDeviceId());
                                continuationsStack.popAndApplyCallback(e.getStatus());
                            }
                        }
                    });
                } catch (MWM.MWMStackRuntimeException e) {
                    broadcastErrorEvent(DLDevice.LockEvent.SatSettings, e, getDeviceId());
                    continuationsStack.popAndApplyCallback(e.getStatus());
                }
            }
        });
    }

    /**
     * With no MAC address nothing happens and the callback is never run.
     */
    @Override
    public void deleteMe(final Context ctx, final Continuation callback) {
        MLog.d("deleteMe");

        if (getMacAddress() != null) {
            // A slek shown as set in the scan data means the key is reset remotely first;
            // otherwise the inherited delete runs at once.
            if (((MWMBleScanData) getScanData()).slekIsSet()) {
                remoteKeyReset(new Continuation() {
                    @Override
                    public void run(Status status) {
                        try {
                            checkMWMStatus(status, "remoteKeyReset");
                            // Only a successful reset reaches the inherited delete, which then
                            // owns the caller's callback.
                            UniversalModuleV2.super.deleteMe(ctx, callback);
                        } catch (MWM.MWMStackRuntimeException e) {
                            broadcastErrorEvent(DLDevice.LockEvent.RemoteResat, e, getDeviceId());
                            // The reset has already popped its callback and the delete callback
                            // is not on the stack, so it is run directly.
                            callback.run(e.getStatus());
                        }
                    }
                });
            } else {
                super.deleteMe(ctx, callback);
            }
        }
    }

    /**
     * Private, so only deleteMe uses it; the continuation it pops is the one deleteMe passes in,
     * which decides whether deletion goes on.
     */
    private void remoteKeyReset(final Continuation callback){
        continuationsStack.pushCallback(callback);
        connectAndLogin( new Continuation() {
            @Override
            public void run(Status status) {
                try {
                    checkMWMStatus(status, "connectAndLogin");
                    MWM.remoteKeyReset(new MWM.MWMResultContinuation() {
                        @Override
                        public void callback(MWM.MWMResult result) {
                            try {
                                MWM.checkMWMStatus(result, "callback from MWM.remoteKeyReset");
                                broadcastEvent(DLDevice.LockEvent.RemoteResat, getDeviceId());
                                continuationsStack.popAndApplyCallback(result.getStatus());
                            } catch (MWM.MWMStackRuntimeException e ){
                                broadcastErrorEvent(DLDevice.LockEvent.RemoteResat, e, getDeviceId());
                                continuationsStack.popAndApplyCallback(e.getStatus());
                            }
                        }
                    });
                } catch (MWM.MWMStackRuntimeException e) {
                    broadcastErrorEvent(DLDevice.LockEvent.RemoteResat, e, getDeviceId());
                    continuationsStack.popAndApplyCallback(e.getStatus());
                }
            }
        });
    }

    /**
     * Runs three steps in order, login, save settings and unlock, where each step starts only
     * after the previous one succeeds. The continuation is popped once, either with the unlock
     * status or with the status of the first step that fails.
     */
    @Override
    public void saveSettingsAndOperate(final Map<LockSetting, Integer> settings, final Continuation callback) {
        continuationsStack.pushCallback(callback);
        MLog.e("UniversalModuleV2. SaveUMV2LockSettings: ", settings);
        connectAndLogin( new Continuation() {
            @Override
            public void run(Status status) {
                try {
                    checkMWMStatus(status, "connectAndLogin");
                    // The same command as saveLockSettings, so the settings are on the module
                    // before the unlock is sent.
                    MWM.saveUMV2LockSettings(settings, new MWM.MWMResultContinuation() {
                        @Override
                        public void callback(MWM.MWMResult result) {
                            try {
                                MWM.checkMWMStatus(result, "callback from MWM.saveLockSettings");
                                broadcastEvent(DLDevice.LockEvent.SatSettings, getDeviceId());
                                // Nested in the save callback, so an unlock is never sent after a
                                // failed save.
                                MWM.unlock(new MWM.MWMResultContinuation() {
                                    @Override
                                    public void callback(MWM.MWMResult result) {
                                        try {
                                            MWM.checkMWMStatus(result, "callback from MWM.unlock");
                                            broadcastEvent(DLDevice.LockEvent.OperationUnlocked, getDeviceId());
                                            // The caller's success status is the unlock result's
                                            // status, not the save result's.
                                            continuationsStack.popAndApplyCallback(result.getStatus());
                                        } catch (MWM.MWMStackRuntimeException e ){
                                            broadcastErrorEvent(DLDevice.LockEvent.OperationUnlocked, e, getDeviceId());
                                            continuationsStack.popAndApplyCallback(e.getStatus());
                                        }
                                    }
                                });
                            } catch (MWM.MWMStackRuntimeException e ){
                                // A failed save ends the chain here without an unlock, reported as
                                // a SatSettings error.
                                broadcastErrorEvent(DLDevice.LockEvent.SatSettings, e, getDeviceId());
                                continuationsStack.popAndApplyCallback(e.getStatus());
                            }
                        }
                    });
                } catch (MWM.MWMStackRuntimeException e) {
                    broadcastErrorEvent(DLDevice.LockEvent.SatSettings, e, getDeviceId());
                    continuationsStack.popAndApplyCallback(e.getStatus());
                }
            }
        });
    }

}
