/*
 * Controls a first-version universal module over the MWM protocol: it reads and writes its two
 * settings and removes it. Every operation pushes the caller's continuation on the shared
 * continuationsStack, runs connectAndLogin and then a single MWM command. It pops that
 * continuation once on whichever path ends the chain: login failure, command failure or success. A
 * success or error event is broadcast before each pop. Deleting a module whose scan data shows a
 * slek set first resets the key remotely, and only a successful reset leads on to the inherited
 * delete.
 */
package com.prirevel.devices.models;

import android.content.Context;

import com.prirevel.blescans.MWMBleScanData;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLV2Key;
import com.prirevel.protocols.mwm.MWM;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UniversalModuleV1 extends MWMLock {

    public UniversalModuleV1(DLV2Key dlV2Key) {
        super(dlV2Key);
    }

    /**
     * On success the popped settings continuation receives the status together with
     * result.getUMV1Settings().
     */
    @Override
    public void getLockSettings(List<LockSetting> settings, final SettingsContinuation callback) {
        // Pushed before connecting; each ending path below pops exactly once, which keeps pushes
        // and pops paired on the shared stack.
        continuationsStack.pushCallback(callback);
        connectAndLogin( new Continuation() {
            @Override
            public void run(Status status) {
                try {
                    // A login failure throws here, so the settings read is never sent and the
                    // outer catch pops instead.
                    checkMWMStatus(status, "connectAndLogin");
                    MWM.getUMV1LockSettings(new MWM.MWMResultContinuation() {
                        @Override
                        public void callback(MWM.MWMResult result) {
                            try {
                                MWM.checkMWMStatus(result, "callback from MWM.getLockSettings");
                                broadcastEvent(DLDevice.LockEvent.GotSettings, getDeviceId());
                                continuationsStack.popAndApplyCallback(result.getStatus(), result.getUMV1Settings());
                            } catch (MWM.MWMStackRuntimeException e ){
                                broadcastErrorEvent(DLDevice.LockEvent.GotSettings, e, getDeviceId());
                                continuationsStack.popAndApplyCallback(e.getStatus());                            }
                        }
                    });
                } catch (MWM.MWMStackRuntimeException e) {
                    broadcastErrorEvent(DLDevice.LockEvent.GotSettings, e, getDeviceId());
                    continuationsStack.popAndApplyCallback(e.getStatus());
                }
            }
        });
    }

    @Override
    public List<LockSetting> getValidLockSettings() {
        // Only relay 1 active time and sound; the list from Arrays.asList is fixed-size, so
        // callers cannot add or remove entries.
        return Arrays.asList(LockSetting.RELAY_1_TIME_ACTIVE,
                LockSetting.SOUND);
    }

    /**
     * The whole setting-to-value map is written in one MWM command after login, and the
     * continuation receives only a status.
     */
    @Override
    public void saveLockSettings(final Map<LockSetting, Integer> settings, final Continuation callback) {
        continuationsStack.pushCallback(callback);
        connectAndLogin( new Continuation() {
            @Override
            public void run(Status status) {
                try {
                    checkMWMStatus(status, "connectAndLogin");
                    MWM.saveUMV1LockSettings(settings, new MWM.MWMResultContinuation() {
                        @Override
                        public void callback(MWM.MWMResult result) {
                            try {
                                MWM.checkMWMStatus(result, "callback from MWM.getLockSettings");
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

    @Override
    public void deleteMe(final Context ctx, final Continuation callback) {
        MLog.d("deleteMe");

        // With no MAC address nothing happens and the callback is never run.
        if (getMacAddress() != null) {
            // A set slek in the scan data requires a remote key reset before the inherited delete;
            // without one the inherited delete runs directly.
            if (((MWMBleScanData)getScanData()).slekIsSet()) {
                remoteKeyReset(new Continuation() {
                    @Override
                    public void run(Status status) {
                        try {
                            checkMWMStatus(status, "remoteKeyReset");
                            MLog.d("device has been reset, going super delete me!!!");
                            // Reached only after a successful reset, and the caller's callback is
                            // handed to the inherited delete unchanged.
                            UniversalModuleV1.super.deleteMe(ctx, callback);
                        } catch (MWM.MWMStackRuntimeException e) {
                            broadcastErrorEvent(DLDevice.LockEvent.RemoteResat, e, getDeviceId());
                            // remoteKeyReset has already popped its own callback and the delete
                            // callback was never pushed, so it is invoked directly.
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
     * Follows the same push, login, command and single pop pattern as the settings methods,
     * broadcasting RemoteResat on success and on failure.
     */
    public void remoteKeyReset(final Continuation callback){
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

}
