/*
 * Drives a lock over the MWM protocol. Lock, unlock, identify and the settings calls first connect
 * and log in with the device's DLV2Key, then send one MWM command and report its status to the
 * caller's continuation. The caller's continuation is pushed on continuationsStack before
 * connectAndLogin pushes its own step. The login result therefore goes to the operation's step,
 * and the operation's last pop reaches the caller. Settings are cached in currentSetting, where
 * reads replace the map and saves merge into it. deleteMe works only through the server, and the
 * lock state is derived from the latest scan data.
 */
package com.prirevel.devices.models;

import android.content.Context;

import com.pelratro.webservices.danaserver.DanaServerApiFactory;
import com.prirevel.devices.interfaces.ConfigurableDevice;
import com.prirevel.devices.interfaces.LockableDevice;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLV2Key;
import com.prirevel.protocols.mwm.MWM;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract base class for locks that are operated over the MWM protocol using a {@link DLV2Key}.
 */
abstract class MWMLock extends DanaDevice implements LockableDevice, ConfigurableDevice {

    /**
     * Cache of lock settings keyed by setting. getLockSettings replaces the whole map with what
     * the lock reports. saveLockSettings and saveSettingsAndOperate merge the passed entries in
     * before connecting, so MWM.saveLockSettings receives every entry gathered so far, not only
     * the new ones. Entries merged before a failed save stay in the map.
     */
    protected Map<LockSetting, Integer> currentSetting = new HashMap<>();

    MWMLock(DLV2Key key) {
        super(key);
    }

    /**
     * Turns a login status into control flow. A non-null status other than OKAY is thrown as
     * MWMStackRuntimeException, which the surrounding catch turns into an error event and a pop of
     * the caller's continuation. A null status is treated like OKAY and only logs the message.
     */
    protected void checkMWMStatus(Status status, String message) {
        if (status != null && status != Status.OKAY)
            throw new MWM.MWMStackRuntimeException(status);
        else
            MLog.i(message);
    }

    /**
     * Saves settings and then moves the bolt. After the save, a LATCHED lock is unlocked, and it
     * is locked again when the auto lock timer is absent or 0; a lock in any other state is locked
     * and then unlocked. Each successful step broadcasts its event. A failure at any step
     * broadcasts that step's error event and ends the chain by popping the caller's continuation
     * with the exception's status.
     */
    protected void saveSettingsAndOperate(Map<LockSetting, Integer> settings, Continuation continuation) {
        // Pushed before connectAndLogin pushes its own step, so the last pop in the chain below
        // reaches this continuation.
        continuationsStack.pushCallback(continuation);
        MLog.i("saveSettingsAndOperate, settings: ", settings);
        // The chain runs only when connectAndLogin pops it with the login status. It reads
        // currentSetting at that time, after the putAll below has merged the passed settings.
        final Continuation cont = (status ->
                {
                    try {
                        checkMWMStatus(status, "connectAndLogin");
                        MWM.saveLockSettings(currentSetting, (result) ->
                                {
                                    try {
                                        MWM.checkMWMStatus(result, "callback from MWM.saveLockSettings");
                                        broadcastEvent(DLDevice.LockEvent.SatSettings, getDeviceId());
                                        // The state is read when the save answer arrives, from the
                                        // scan data held at that moment, not from the state when
                                        // this method was called.
                                        if (getLockState() == DLDevice.LockState.LATCHED) {
                                            MWM.unlock((resultUnlock) ->
                                                    {
                                                        try {
                                                            MWM.checkMWMStatus(resultUnlock, "callback from MWM.unlock");
                                                            broadcastEvent(DLDevice.LockEvent.OperationUnlocked, getDeviceId());
                                                            // A missing AUTO_LOCK_TIMER entry is treated like 0.
                                                            // This happens when neither the passed settings nor an
                                                            // earlier getLockSettings supplied one.
                                                            Integer autoLockTimer = currentSetting.get(LockSetting.AUTO_LOCK_TIMER);
                                                            // Example: with AUTO_LOCK_TIMER at 0 or absent, the
                                                            // lock is sent a lock right after the unlock and the
                                                            // caller gets the lock's status. With a value such
                                                            // as 10, the chain stops after the unlock and the
                                                            // caller gets the unlock's status.
                                                            if (autoLockTimer == null || autoLockTimer == 0) {
                                                                MWM.lock((resultLock) ->
                                                                        {
                                                                            try {
                                                                                MWM.checkMWMStatus(resultLock, "callback from MWM.lock");
                                                                                broadcastEvent(DLDevice.LockEvent.OperationLocked, getDeviceId());
                                                                                continuationsStack.popAndApplyCallback(resultLock.getStatus());
                                                                            } catch (MWM.MWMStackRuntimeException ex) {
                                                                                broadcastErrorEvent(DLDevice.LockEvent.OperationLocked, ex, getDeviceId());
                                                                                continuationsStack.popAndApplyCallback(ex.getStatus());
                                                                            }
                                                                        });
                                                            } else {
                                                                continuationsStack.popAndApplyCallback(resultUnlock.getStatus());
                                                            }
                                                        } catch (MWM.MWMStackRuntimeException ex) {
                                                            broadcastErrorEvent(DLDevice.LockEvent.OperationUnlocked, ex, getDeviceId());
                                                            continuationsStack.popAndApplyCallback(ex.getStatus());
                                                        }
                                                    });
                                        } else {
                                            // Not LATCHED (UNLATCHED, IN_RANGE or UNKNOWN): lock
                                            // is sent first and unlock last, and the caller gets
                                            // the unlock's status.
                                            MWM.lock((resultLock) ->
                                                    {
                                                        try {
                                                            MWM.checkMWMStatus(resultLock, "callback from MWM.lock");
                                                            broadcastEvent(DLDevice.LockEvent.OperationLocked, getDeviceId());
                                                            MWM.unlock((resultUnlock) ->
                                                                    {
                                                                        try {
                                                                            MWM.checkMWMStatus(resultUnlock, "callback from MWM.unlock");
                                                                            broadcastEvent(DLDevice.LockEvent.OperationUnlocked, getDeviceId());
                                                                            continuationsStack.popAndApplyCallback(resultUnlock.getStatus());
                                                                        } catch (MWM.MWMStackRuntimeException ex) {
                                                                            broadcastErrorEvent(DLDevice.LockEvent.OperationUnlocked, ex, getDeviceId());
                                                                            continuationsStack.popAndApplyCallback(ex.getStatus());
                                                                        }
                                                                    });
                                                        } catch (MWM.MWMStackRuntimeException ex) {
                                                            broadcastErrorEvent(DLDevice.LockEvent.OperationLocked, ex, getDeviceId());
                                                            continuationsStack.popAndApplyCallback(ex.getStatus());
                                                        }
                                                    });
                                        }
                                    } catch (MWM.MWMStackRuntimeException ex) {
                                        broadcastErrorEvent(DLDevice.LockEvent.SatSettings, ex, getDeviceId());
                                        continuationsStack.popAndApplyCallback(ex.getStatus());
                                    }
                                });
                    } catch (MWM.MWMStackRuntimeException ex) {
                        broadcastErrorEvent(DLDevice.LockEvent.SatSettings, ex, getDeviceId());
                        continuationsStack.popAndApplyCallback(ex.getStatus());
                    }
                });
        currentSetting.putAll(settings);
        connectAndLogin(cont);
    }

    @Override
    public void identify(Continuation callback) {
        // The caller's continuation waits on the stack under the step that connectAndLogin pushes.
        // A failed login reaches that step as a non-OKAY status, which checkMWMStatus rethrows, so
        // the caller still receives the failure along with an IdentifiedDevice error event.
        continuationsStack.pushCallback(callback);
        connectAndLogin((status ->
        {
            try {
                checkMWMStatus(status, "connectAndLogin");
                MWM.identify((result) ->
                {
                    try {
                        MWM.checkMWMStatus(result, "callback from MWM.identify");
                        broadcastEvent(DLDevice.LockEvent.IdentifiedDevice, getDeviceId());
                        continuationsStack.popAndApplyCallback(result.getStatus());
                    } catch (MWM.MWMStackRuntimeException ex) {
                        broadcastErrorEvent(DLDevice.LockEvent.IdentifiedDevice, ex, getDeviceId());
                        continuationsStack.popAndApplyCallback(ex.getStatus());
                    }
                });
            } catch (MWM.MWMStackRuntimeException ex) {
                broadcastErrorEvent(DLDevice.LockEvent.IdentifiedDevice, ex, getDeviceId());
                continuationsStack.popAndApplyCallback(ex.getStatus());
            }
        }));
    }


    @Override
    public void unlock(Continuation callback) {
        // Same stack order as identify; a failed connect or login surfaces here as an
        // OperationUnlocked error.
        continuationsStack.pushCallback(callback);
        connectAndLogin((status ->
        {
            try {
                checkMWMStatus(status, "connectAndLogin");
                MWM.unlock((result) ->
                            {
                                try {
                                    MWM.checkMWMStatus(result, "callback from MWM.unlock");
                                    broadcastEvent(DLDevice.LockEvent.OperationUnlocked, getDeviceId());
                                    continuationsStack.popAndApplyCallback(result.getStatus());
                                } catch (MWM.MWMStackRuntimeException ex) {
                                    broadcastErrorEvent(DLDevice.LockEvent.OperationUnlocked, ex, getDeviceId());
                                    continuationsStack.popAndApplyCallback(ex.getStatus());
                                }
                            });
            } catch (MWM.MWMStackRuntimeException ex) {
                broadcastErrorEvent(DLDevice.LockEvent.OperationUnlocked, ex, getDeviceId());
                continuationsStack.popAndApplyCallback(ex.getStatus());
            }
        }));
    }

    @Override
    public void lock(Continuation callback) {
        continuationsStack.pushCallback(callback);
        // The outer try wraps the call that starts the connection. A bad login status thrown
        // inside the callback runs later and is caught by the try inside the callback.
        try {
            connectAndLogin((status ->
            {
                try {
                    checkMWMStatus(status, "connectAndLogin");
                    MWM.lock((result) ->
                            {
                                try {
                                    MWM.checkMWMStatus(result, "callback from MWM.lock");
                                    broadcastEvent(DLDevice.LockEvent.OperationLocked, getDeviceId());
                                    continuationsStack.popAndApplyCallback(result.getStatus());
                                } catch (MWM.MWMStackRuntimeException ex) {
                                    broadcastErrorEvent(DLDevice.LockEvent.OperationLocked, ex, getDeviceId());
                                    continuationsStack.popAndApplyCallback(ex.getStatus());
                                }
                            });
                } catch (MWM.MWMStackRuntimeException ex) {
                    broadcastErrorEvent(DLDevice.LockEvent.OperationLocked, ex, getDeviceId());
                    continuationsStack.popAndApplyCallback(ex.getStatus());
                }
            }));
        } catch (MWM.MWMStackRuntimeException ex) {
            broadcastErrorEvent(DLDevice.LockEvent.OperationLocked, ex, getDeviceId());
            continuationsStack.popAndApplyCallback(ex.getStatus());
        }
    }

    /**
     * Connects, then logs in with the key; the cast matches the DLV2Key given to the constructor.
     * The passed step is pushed and later popped with the login status on success, or with the
     * connect or login status on failure. Failures here only print a stack trace and broadcast
     * nothing, leaving the error event to the step, which sees the non-OKAY status.
     */
    protected void connectAndLogin(Continuation callback) {
        continuationsStack.pushCallback(callback);
        MWM.connect((resultConnect) -> {
            try {
                MWM.checkMWMStatus(resultConnect, "callback from mwm.connect");
                MWM.login((DLV2Key)key, (resultLogin) -> {
                    try {
                        MWM.checkMWMStatus(resultLogin, "callback from mwm.login");
                        broadcastEvent(DLDevice.LockEvent.LoggedIn, getDeviceId());
                        continuationsStack.popAndApplyCallback(resultLogin.getStatus());
                    } catch (MWM.MWMStackRuntimeException ex) {
                        ex.printStackTrace();
                        // The step is still popped on failure so it can pass the failure to the
                        // caller's continuation beneath it.
                        continuationsStack.popAndApplyCallback(resultLogin.getStatus());
                    }
                });
            } catch (MWM.MWMStackRuntimeException ex) {
                ex.printStackTrace();
                continuationsStack.popAndApplyCallback(resultConnect.getStatus());
            }
        });
    }

    /**
     * Connects, reads all settings from the lock, caches them, and returns to the caller only the
     * ones it asked for.
     */
    @Override
    public void getLockSettings(final List<LockSetting> settings, SettingsContinuation callback) {
        continuationsStack.pushCallback(callback);
        MLog.i("Settings to get: ", settings);
        connectAndLogin((status ->
        {
            try {
                checkMWMStatus(status, "connectAndLogin");
                MWM.getLockSettings((result) ->
                        {
                            try {
                                MWM.checkMWMStatus(result, "callback from MWM.getLockSettings");
                                broadcastEvent(DLDevice.LockEvent.GotSettings, getDeviceId());
                                // Replaces the cache instead of merging into it, so entries saved
                                // earlier but not reported by the lock are dropped.
                                currentSetting = result.getSettings();
                                // Copies first so retainAll trims only the answer, not the cache.
                                // Example: the lock reports AUTO_LOCK_TIMER 5 and one other
                                // setting, and the caller asks only for AUTO_LOCK_TIMER, so the
                                // answer holds just AUTO_LOCK_TIMER 5. A requested setting the
                                // lock did not report is simply absent.
                                Map<LockSetting, Integer> intersectingSettings = new HashMap<>(currentSetting);
                                intersectingSettings.keySet().retainAll(settings);
                                MLog.i("callback from MWM.getLockSettings, currentSetting: ",
                                        currentSetting, ", intersection: ", intersectingSettings);
                                // The two-argument pop hands the filtered map to the
                                // SettingsContinuation; the error paths pop with the status alone.
                                continuationsStack.popAndApplyCallback(result.getStatus(), intersectingSettings);
                            } catch (MWM.MWMStackRuntimeException ex) {
                                broadcastErrorEvent(DLDevice.LockEvent.GotSettings, ex, getDeviceId());
                                continuationsStack.popAndApplyCallback(ex.getStatus());
                            }
                        });
            } catch (MWM.MWMStackRuntimeException ex) {
                broadcastErrorEvent(DLDevice.LockEvent.GotSettings, ex, getDeviceId());
                continuationsStack.popAndApplyCallback(ex.getStatus());
            }
        }));
    }

    @Override
    public void saveLockSettings(Map<LockSetting, Integer> settings, Continuation callback) {
        // A null map is refused at once with Status.Error, before anything is pushed or connected,
        // so the stack is left untouched.
        if (settings == null) {
            callback.run(Status.Error);
            return;
        }
        continuationsStack.pushCallback(callback);
        MLog.i("callback from MWM.setLockSettings, settings: ", settings);
        // Merged before connecting, so the whole cache, not just these entries, is sent below.
        currentSetting.putAll(settings);
        connectAndLogin((status ->
                           {
                               try {
                                   checkMWMStatus(status, "connectAndLogin");
                                   MWM.saveLockSettings(currentSetting, (result) -> {
                                           try {
                                               MWM.checkMWMStatus(result, "callback from MWM.saveLockSettings");
                                               broadcastEvent(DLDevice.LockEvent.SatSettings, getDeviceId());
                                               continuationsStack.popAndApplyCallback(result.getStatus());
                                           } catch (MWM.MWMStackRuntimeException ex) {
                                               broadcastErrorEvent(DLDevice.LockEvent.SatSettings, ex, getDeviceId());
                                               continuationsStack.popAndApplyCallback(ex.getStatus());
                                           }
                                       });
                               } catch (MWM.MWMStackRuntimeException ex) {
                                   broadcastErrorEvent(DLDevice.LockEvent.SatSettings, ex, getDeviceId());
                                   continuationsStack.popAndApplyCallback(ex.getStatus());
                               }
                           }));
    }

    /**
     * Asks the server's EkeyV2 API to delete the lock by its device id. No Bluetooth connection is
     * made and continuationsStack is not used. Success always reports the status for HTTP 200;
     * failure reports the status for the error's code.
     */
    @Override
    public void deleteMe(Context context, Continuation callback) {
        DanaServerApiFactory.getEkeyV2Api(context)
                     .deleteLockBySerialNumberAsync(getDeviceId())
                     .done(status -> callback.run(Status.statusFromHttpResultCode(200)))
                     .fail(status -> callback.run(Status.statusFromHttpResultCode(status.getCode())));
    }



    /**
     * When in range, maps the scan data's lock state: 0 gives UNLATCHED, 1 gives LATCHED, and any
     * other value gives IN_RANGE. Out of range, a device with no MAC address is UNKNOWN and one
     * with a MAC address is still reported as IN_RANGE.
     */
    @Override
    public DLDevice.LockState getLockState() {
        if(isInRange()) {
            switch (getScanData().getLockState()) {
                case 0:
                    return DLDevice.LockState.UNLATCHED;
                case 1:
                    return DLDevice.LockState.LATCHED;
                default:
                    return DLDevice.LockState.IN_RANGE;
            }
        } else {
            return (this.getMacAddress() == null) ? DLDevice.LockState.UNKNOWN : DLDevice.LockState.IN_RANGE;
        }
    }
}
