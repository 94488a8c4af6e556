/*
 * Lock model that adds remote key reset, calibration and a guarded delete on top of MWMLock. Every
 * asynchronous operation has the same shape: push the caller's continuation onto the shared
 * continuationsStack, connect and log in, issue one MWM command, broadcast a success or error
 * LockEvent with the device id, then pop the continuation and run it with the resulting status.
 * Because the stack is shared with the base class, each push must be matched by exactly one pop on
 * every success or failure path.
 */
package com.prirevel.devices.models;

import android.content.Context;

import com.prirevel.blescans.MWMBleScanData;
import com.prirevel.devices.interfaces.Calibratable;
import com.prirevel.devices.interfaces.SettingsOperationTestable;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLV2Key;
import com.prirevel.protocols.mwm.MWM;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PelratroV2 extends MWMLock implements Calibratable, SettingsOperationTestable {

    PelratroV2(DLV2Key key) {
        super(key);
    }

    @Override
    public List<LockSetting> getValidLockSettings() {
        // Builds a new fixed-size list of six settings on each call. Adding or removing elements
        // throws UnsupportedOperationException, so callers must copy it before changing it.
        return Arrays.asList(LockSetting.SPEED, LockSetting.BRAKE_AND_GO_BACK, LockSetting.TWIST_ASSIST,
            LockSetting.AUTO_LOCK_TIMER, LockSetting.BLOCKED_TO_BLOCKED, LockSetting.SOUND
        );
    }

    @Override
    public void saveSettingsAndOperate(Map<LockSetting, Integer> settings, Continuation callback) {
        // Only delegates to MWMLock and adds no behaviour of its own.
        super.saveSettingsAndOperate(settings, callback);
    }

    public void remoteKeyReset(final Continuation callback) {
        // The push must come before connectAndLogin so that whichever of the three pop sites below
        // runs finds this continuation on top.
        continuationsStack.pushCallback(callback);
        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                try {
                    // Throws MWMStackRuntimeException when connecting or logging in failed. That
                    // skips the MWM command and falls to the outer catch, which reports the
                    // failure with the exception's status.
                    checkMWMStatus(status, "connectAndLogin");
                    MWM.remoteKeyReset(new MWM.MWMResultContinuation() {
                        @Override
                        public void callback(MWM.MWMResult result) {
                            try {
                                // The whole result is checked here rather than its status. On
                                // success the reset event is broadcast before the caller's
                                // continuation runs, so listeners see it first.
                                MWM.checkMWMStatus(result, "callback from MWM.remoteKeyReset");
                                broadcastEvent(LockEvent.RemoteResat, getDeviceId());
                                continuationsStack.popAndApplyCallback(result.getStatus());
                            } catch (MWM.MWMStackRuntimeException e) {
                                broadcastErrorEvent(LockEvent.RemoteResat, e, getDeviceId());
                                continuationsStack.popAndApplyCallback(e.getStatus());
                            }
                        }
                    });
                } catch (MWM.MWMStackRuntimeException e) {
                    // Connection failures are reported under the same RemoteResat event as command
                    // failures, so listeners cannot tell them apart by event type.
                    broadcastErrorEvent(LockEvent.RemoteResat, e, getDeviceId());
                    continuationsStack.popAndApplyCallback(e.getStatus());
                }
            }
        });
    }

    @Override
    public void setCalibrationPointUnlocked(final Continuation callback) {
        continuationsStack.pushCallback(callback);
        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                try {
                    checkMWMStatus(status, "connectAndLogin");
                    MWM.saveCalibratePosition(new MWM.MWMResultContinuation() {
                        @Override
                        public void callback(MWM.MWMResult result) {
                            try {
                                // On a bad status checkMWMStatus throws, so PointCalibrated is not
                                // broadcast and the catch below pops the continuation with the
                                // error status.
                                checkMWMStatus(result.getStatus(), "callback from MWM.saveCalibratePosition \"Unlocked\"");
                                broadcastEvent(LockEvent.PointCalibrated, getDeviceId());
                                continuationsStack.popAndApplyCallback(result.getStatus());
                            } catch (MWM.MWMStackRuntimeException e) {
                                broadcastErrorEvent(LockEvent.PointCalibrated, e, getDeviceId());
                                continuationsStack.popAndApplyCallback(e.getStatus());
                            }
                        }
                    });
                } catch (MWM.MWMStackRuntimeException e) {
                    broadcastErrorEvent(LockEvent.PointCalibrated, e, getDeviceId());
                    continuationsStack.popAndApplyCallback(e.getStatus());
                }
            }
        });
    }

    @Override
    public void setCalibrationPointLocked(final Continuation callback) {
        continuationsStack.pushCallback(callback);
        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                try {
                    checkMWMStatus(status, "connectAndLogin");
                    MWM.saveCalibratePosition(new MWM.MWMResultContinuation() {
                        @Override
                        public void callback(MWM.MWMResult result) {
                            try {
                                checkMWMStatus(result.getStatus(), "callback from MWM.saveCalibratePosition \"Locked\"");
                                broadcastEvent(LockEvent.PointCalibrated, getDeviceId());
                                continuationsStack.popAndApplyCallback(result.getStatus());
                            } catch (MWM.MWMStackRuntimeException e) {
                                broadcastErrorEvent(LockEvent.PointCalibrated, e, getDeviceId());
                                continuationsStack.popAndApplyCallback(e.getStatus());
                            }
                        }
                    });
                } catch (MWM.MWMStackRuntimeException e) {
                    broadcastErrorEvent(LockEvent.PointCalibrated, e, getDeviceId());
                    continuationsStack.popAndApplyCallback(e.getStatus());
                }
            }
        });
    }

    @Override
    public void autoCalibrate(final Continuation callback) {
        continuationsStack.pushCallback(callback);
        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                try {
                    checkMWMStatus(status, "connectAndLogin");
                    MWM.autoCalibrate(new MWM.MWMResultContinuation() {
                        @Override
                        public void callback(MWM.MWMResult result) {
                            try {
                                checkMWMStatus(result.getStatus(), "callback from MWM.autoCalibrate");
                                // AutoCalibrated rather than PointCalibrated is broadcast, which
                                // lets listeners tell this path from the point-setting methods.
                                broadcastEvent(LockEvent.AutoCalibrated, getDeviceId());
                                continuationsStack.popAndApplyCallback(result.getStatus());
                            } catch (MWM.MWMStackRuntimeException e) {
                                broadcastErrorEvent(LockEvent.AutoCalibrated, e, getDeviceId());
                                continuationsStack.popAndApplyCallback(e.getStatus());
                            }
                        }
                    });
                } catch (MWM.MWMStackRuntimeException e) {
                    broadcastErrorEvent(LockEvent.AutoCalibrated, e, getDeviceId());
                    continuationsStack.popAndApplyCallback(e.getStatus());
                }
            }
        });
    }

    @Override
    public void deleteMe(final Context ctx, final Continuation continuation) {
        // Without a MAC address nothing is done, and the continuation is not called.
        if (getMacAddress() == null) return;

        // The cast throws ClassCastException if the scan data is another type. When slekIsSet is
        // false, the remote reset is skipped and the base deletion runs directly.
        if (!((MWMBleScanData) getScanData()).slekIsSet()) {
            super.deleteMe(ctx, continuation);
            return;
        }

        remoteKeyReset(new Continuation() {
            @Override
            public void run(Status status) {
                // Deletion proceeds only after a successful reset. For example, a failed login
                // yields a non-OKAY status that is handed straight to the continuation, and the
                // lock is not deleted.
                if (status == Status.OKAY) {
                    // The qualified super call is required because a plain super inside the
                    // anonymous Continuation would not reach MWMLock's deleteMe.
                    PelratroV2.super.deleteMe(ctx, continuation);
                } else {
                    continuation.run(status);
                }
            }
        });
    }

}
