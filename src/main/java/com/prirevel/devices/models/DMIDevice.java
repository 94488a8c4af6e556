/*
 * Runs device operations over the static Dmi_AfiClient calls, each as a short session. A session
 * connects by the key's device serial number, logs in with the key's token bytes, optionally
 * pushes the phone's UTC time, performs one request and then disconnects. Callback methods push
 * the caller's Continuation onto the inherited continuationsStack, and the nested Dmi callbacks
 * pop and apply it once a final Status is known, so every push must be matched by exactly one pop
 * in last-in, first-out order. Promise methods instead chain jdeferred DonePipe steps off
 * connectAndLogin() and attach a disconnect to the returned promise. Failures in the callback
 * style go through internalCheckDmiReturnValue, which disconnects, broadcasts an error event and
 * pops the top continuation.
 */
package com.prirevel.devices.models;

import android.content.Context;

import com.pelratro.webservices.danaserver.ApiException;
import com.pelratro.webservices.danaserver.DanaServerApiFactory;
import com.pelratro.webservices.danaserver.model.Empty;
import com.pelratro.webservices.danaserver.model.TimezoneInformation;
import com.pelratro.webservices.danaserver.model.TimezoneInformationTransition;
import com.welviro.dmi.Dmi;
import com.welviro.dmi.Dmi_AfiClient;
import com.welviro.dmi.Dmi_AfiClient_Authority;
import com.welviro.dmi.Dmi_AfiClient_Device;
import com.welviro.dmi.Dmi_AfiClient_PinCodes;
import com.welviro.dmi.Dmi_AfiClient_Time;
import com.welviro.dmi.Dmi_SerialNumber;
import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DevicePairing;
import com.welviro.dmi.models.DmiPinCodesTimeRestrictionRules;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.DmiTimeRestrictionHandle;
import com.welviro.dmi.models.DmiTimeStampStatus;
import com.welviro.dmi.models.PinCode;
import com.welviro.dmi.models.PinCodeInformation;
import com.welviro.dmi.models.PinCodeSettings;
import com.welviro.dmi.models.PinCodeTimeRestrictionRule;
import com.welviro.dmi.models.PinCodes;
import com.welviro.dmi.models.TimeZoneTransition;
import com.prirevel.keys.DLV3Key;
import com.prirevel.keys.DLV3LoginToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract device base whose subclasses inherit these connect, login, time, pin code, pairing and
 * device-information sessions; the key passed in is cast to DLV3Key wherever a login token is
 * needed.
 */
public abstract class DMIDevice extends DanaDevice {

    /**
     * Holds the continuation handed to getDeviceInformation by isFwSupportingBlePairing; being
     * static, it is shared by all instances and each call replaces it.
     */
    private static Dmi.BasicDeviceInformationContinuation informationContinuationJd;

    public DMIDevice(DLV3Key key) {
        super(key);
    }

    /**
     * Holds the continuation built by getDeviceInfo for getDeviceInformation; static and
     * package-visible, so each getDeviceInfo call on any instance overwrites it.
     */
    static Dmi.BasicDeviceInformationContinuation deviceInfoConfirmation;

    //Dmi, connect, login (basic)
    protected void connectAndLogin(final Continuation con) {
        // The pushed continuation is the one every exit path below pops: the final time or login
        // callback on success, or internalCheckDmiReturnValue on a nonzero status.
        continuationsStack.pushCallback(con);
        MLog.d("Dmi connecting...");
        // The logged value is the synchronous return of connect; only the asynchronous status
        // passed to run decides whether login follows.
        MLog.d("called Dmi_AfiClient.connect, dmiState: ", Dmi_AfiClient.connect(new Dmi_SerialNumber(key.getDeviceId()), new Dmi.BasicContinuation() {
            @Override
            public void run(int status) {
                // A nonzero status has already caused a disconnect and a pop of con inside the
                // check, so returning here keeps con from being applied twice.
                if (!internalCheckDmiReturnValue(status, "callback from Dmi_AfiClient.connect"))
                    return;
                MLog.d("called Dmi_AfiClient_Authority.login, dmiState: ", Dmi_AfiClient_Authority.login(((DLV3Key) key).getLoginTokenBytes(), new Dmi.BasicContinuation() {
                    @Override
                    public void run(final int status) {
                        if (!internalCheckDmiReturnValue(status, "callback from Dmi_AfiClient_Authority.login"))
                            return;

                        // Time is pushed only when the key grants the time-update permission;
                        // otherwise the session ends at login and con receives the login status.
                        if(canSetTime(((DLV3Key) key))){
                            // Seconds since the epoch, truncated to int: for example, 5500 ms
                            // becomes 5 s. The status of setUtcTime is converted and handed to con
                            // directly rather than passed through internalCheckDmiReturnValue, so
                            // a failed time set reaches the caller without a disconnect.
                            MLog.d("called Dmi_AfiClient_Time.setUtcTime, dmiState: ", Dmi_AfiClient_Time.setUtcTime((int) (System.currentTimeMillis() / 1000L), new Dmi.BasicContinuation() {
                                @Override
                                public void run(int status) {
                                    MLog.d("callback from Dmi_AfiClient_Time.setUtcTime, status: ", status);
                                    continuationsStack.popAndApplyCallback(
                                            Status.getStatusFromDmiIntStatus(status));
                                }
                            }));
                        } else {
                            MLog.d("callback from Dmi_AfiClient_Authority.login, status: ", status);
                            continuationsStack.popAndApplyCallback(
                                    Status.getStatusFromDmiIntStatus(status));
                        }
                    }
                }));
            }
        }));
    }

    /**
     * Decides from the key alone whether connectAndLogin may set the device clock. Any JSON
     * problem, such as a missing "permissions" array or a malformed entry, is printed and yields
     * false.
     */
    boolean canSetTime(DLV3Key key) {
        // Login tokens answer through their own permission lookup, so the JSON parsing below
        // applies only to other DLV3Key types.
        if (key instanceof  DLV3LoginToken) {
            return ((DLV3LoginToken) key).hasPermission("afi_time_update");
        }
        try {
            JSONArray permissions = new JSONObject(key.getJsonObjectAsString()).getJSONArray("permissions");
            for (int i = 0; i < permissions.length(); i++) {
                // An entry carrying "id" is judged by the id alone and its "name" is ignored; only
                // entries without "id" fall through to the name check. For example,
                // {"id":3,"name":"afi_time_update"} does not grant the permission.
                if (permissions.getJSONObject(i).has("id")) {
                    if (5 == permissions.getJSONObject(i).getInt("id"))
                        return true;
                } else if(permissions.getJSONObject(i).has("name")){
                    if ("afi_time_update".equals(permissions.getJSONObject(i).getString("name")))
                        return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Pushes con and pops it from the disconnect callback, so callers get the converted disconnect
     * status. On a nonzero status, internalCheckDmiReturnValue pops con instead.
     */
    protected void disconnect(final Continuation con) {
        continuationsStack.pushCallback(con);
        MLog.d("called Dmi_AfiClient.disconnect, dmiState: ", Dmi_AfiClient.disconnect(new Dmi.BasicContinuation() {
            @Override
            public void run(int status) {
                if (!internalCheckDmiReturnValue(status, "callback from dmi.disconnect"))
                    return;
                continuationsStack.popAndApplyCallback(Status.getStatusFromDmiIntStatus(status));
            }
        }));
    }

    /**
     * Shared error gate for callback-style steps: it returns true for status 0 and false
     * otherwise. On failure it disconnects first and only then broadcasts the error and pops the
     * top continuation. Callers must return immediately on false, or the same continuation stack
     * would be popped again.
     */
    protected boolean internalCheckDmiReturnValue(final int dmiStatus, String methodName) {
        if (dmiStatus != 0) {
            // The last AFI error is read before the disconnect below, and both it and dmiStatus go
            // into the exception and into the Status given to the caller.
            int afiError = Dmi_AfiClient.lastAfiError();
            MLog.e(methodName, ", dmiStatus: ", dmiStatus, ", afiError: ", afiError);
            MLog.e("called Dmi_AfiClient.disconnect, dmiState: ", Dmi_AfiClient.disconnect(new Dmi.BasicContinuation() {
                @Override
                public void run(int disStatus) {
                    MLog.e("Dmi.Disconnected, status: ", disStatus);
                    broadcastErrorEvent(DLDevice.LockEvent.Error, new DmiStackRuntimeException(dmiStatus, afiError), key.getDeviceId());
                    // Pops whatever is on top of the stack at this point. Inside connectAndLogin
                    // that is the inner continuation it pushed, which in turn pops its own caller,
                    // so an error unwinds level by level.
                    continuationsStack.popAndApplyCallback(Status.getStatusFromDmiIntStatus(dmiStatus, afiError));
                }
            }));
            return false;
        } else {
            MLog.d(methodName, ", dmiStatus: ", dmiStatus);
            return true;
        }
    }

    @Override
    public void identify(final Continuation con) {
        // Two entries end up on the stack: con here, and the inner continuation pushed by
        // connectAndLogin. The inner one is popped first, when login or time setting completes.
        continuationsStack.pushCallback(con);

        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                // A failed connect or login has already been popped off the stack as the inner
                // continuation; this pop delivers the same status to con.
                if (status != Status.OKAY)
                    continuationsStack.popAndApplyCallback(status);
                else {
                    MLog.d("callback from dmi.connect+Login, status: ", status);
                    MLog.d("called Dmi_AfiClient_Device.identify, dmiState: ", Dmi_AfiClient_Device.identify(new Dmi.BasicContinuation() {
                        @Override
                        public void run(int status) {
                            if (!internalCheckDmiReturnValue(status, "callback from dmi.identify"))
                                return;
                            // The identify result itself is not forwarded; con receives the status
                            // of the disconnect that ends the session.
                            disconnect(new Continuation() {
                                @Override
                                public void run(Status status) {
                                    MLog.d("callback from dmi.disconnect, status: ", status);
                                    continuationsStack.popAndApplyCallback(status);
                                }
                            });
                        }
                    }));
                }
            }
        });
    }

    /**
     * Pops the top continuation with status when it is neither OKAY nor null, and only logs
     * methodName otherwise. A null status therefore counts as success, and the caller must repeat
     * the same test to stop its own flow, as deleteMe does.
     */
    protected void checkStatusReturnValue(Status status, String methodName) {
        if (status != Status.OKAY && status != null) {
            continuationsStack.popAndApplyCallback(status);
            return;
        } else
            MLog.i(methodName);
    }

    @Override
    public void deleteMe(final Context ctx, final Continuation con) {
        // Removes the device in two places: disenroll on the device, then delete by serial number
        // on the server. con receives only the server's outcome.
        continuationsStack.pushCallback(con);
        connectAndLogin(new Continuation() {
            @Override
            public void run(final Status status) {
                checkStatusReturnValue(status, "callback from dmi.connect+Login");
                if (status != Status.OKAY && status != null)
                    return;
                // The disenroll status is logged through checkDmiReturnValue, but the disconnect
                // and the server delete below run after the callback no matter what that status
                // is.
                MLog.d("called Dmi_AfiClient_Authority.disenroll, dmistate: ", Dmi_AfiClient_Authority.disenroll((disenrollStatus, bytes) -> {
                    checkDmiReturnValue(disenrollStatus, "callback from  Dmi_AfiClient_Authority.disenroll");
                    // This disconnect pushes and pops its own no-op continuation, so it does not
                    // consume con.
                    disconnect(new Continuation() {
                        @Override
                        public void run(Status status) {
                            MLog.d("callback from dmi.disconnect");
                        }
                    });
                    MLog.d("called EkeyV3Api.deleteDevice");
                    DanaServerApiFactory.getEkeyV3Api(ctx).deleteDeviceBySerialNumberAsync(getDeviceId()).always(new AlwaysCallback<Empty, ApiException>() {
                        @Override
                        public void onAlways(Promise.State state, Empty empty, ApiException e) {
                            // Starts at 200 so that a resolved request maps to the success code. A
                            // rejected request replaces it with the ApiException's code, and
                            // statusFromHttpResultCode turns the number into the Status given to
                            // con.
                            int responseCode = 200;

                            if (state == Promise.State.REJECTED) { //if state is reject, then we have some exception
                                responseCode = e.getCode();
                                MLog.e(responseCode, " callback from EkeyV3Api.deleteDevice");
                            } else {
                                MLog.d("200 callback from EkeyV3Api.deleteDevice");
                            }
                            continuationsStack.popAndApplyCallback(Status.statusFromHttpResultCode(responseCode));
                        }
                    });
                }));
            }
        });
    }


    /**
     * Follows the same connect, request and disconnect pattern as identify. The synchronous return
     * of enableDfuModeWithContinuation is neither logged nor checked, so only the asynchronous
     * status is acted on.
     */
    public void enableDfuMode(final Continuation con) {
        continuationsStack.pushCallback(con);
        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                if (status != Status.OKAY)
                    continuationsStack.popAndApplyCallback(status);
                else {
                    MLog.d("callback from dmi.connect+Login, status: ", status);

                    Dmi_AfiClient_Device.enableDfuModeWithContinuation(new Dmi.BasicContinuation() {
                        @Override
                        public void run(int status) {
                            if (!internalCheckDmiReturnValue(status, "callback from dmi.enableDfuMode"))
                                return;

                            disconnect(new Continuation() {
                                @Override
                                public void run(Status status) {
                                    MLog.d("callback from dmi.disconnect, status: ", status);
                                    continuationsStack.popAndApplyCallback(status);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets the device clock to the caller's value in seconds. When the key has the time
     * permission, connectAndLogin first sets it to the phone's time, and this call then overwrites
     * that value.
     */
    public void setUtcTime(final int utcTimeNowInSeconds, final Continuation con) {
        continuationsStack.pushCallback(con);
        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                if (status != Status.OKAY) {
                    MLog.e("callback from dmi.connect+Login, status: ", status);
                    continuationsStack.popAndApplyCallback(status);
                } else {
                    MLog.d("callback from dmi.connect+Login, status: ", status);
                    MLog.d("called Dmi_AfiClient_Time.setUtcTime, dmiState: ", Dmi_AfiClient_Time.setUtcTime(utcTimeNowInSeconds, new Dmi.BasicContinuation() {
                        @Override
                        public void run(int status) {
                            if (!internalCheckDmiReturnValue(status, "callback from Dmi_AfiClient_Time.setUtcTime"))
                                return;

                            disconnect(new Continuation() {
                                @Override
                                public void run(Status status) {
                                    MLog.d("callback from dmi.disconnect, status: ", status);
                                    continuationsStack.popAndApplyCallback(status);
                                }
                            });
                        }
                    }));
                }
            }
        });
    }


    /**
     * Starts the network-state step for the extension module identified by deviceId, then
     * disconnects and gives con the disconnect status.
     */
    public void setNetworkStateExtensionModule(int deviceId, final Continuation con) {
        continuationsStack.pushCallback(con);
        connectAndLogin(status -> {
            if (status != Status.OKAY) {
                MLog.e("callback from dmi.connect+Login, status: ", status);
                // A disconnect is issued even on a failed connect or login; its lambda, popped by
                // disconnect itself, then pops con with the original failure status, not with the
                // disconnect status.
                disconnect((continuation) -> continuationsStack.popAndApplyCallback(status));
            } else {
                MLog.d("callback from dmi.connect+Login, status: ", status);
                MLog.d("call Dmi.extensionModuleInitiateSetNetworkState ");
                MLog.d("called Dmi_AfiClient_Device.extensionModuleInitiateSetNetworkState, dmiState: ", Dmi_AfiClient_Device.extensionModuleInitiateSetNetworkState(deviceId, new Dmi.BasicContinuation() {
                    @Override
                    public void run(int status) {
                        if (!internalCheckDmiReturnValue(status, "callback from Dmi.extensionModuleInitiateSetNetworkState"))
                            return;
                        disconnect(new Continuation() {
                            @Override
                            public void run(Status status) {
                                MLog.d("callback from dmi.disconnect, status: ", status);
                                continuationsStack.popAndApplyCallback(status);
                            }
                        });
                    }
                }));
            }
        });
    }

    /**
     * Reads the time restriction rules for pinCodeRuleId. The promise returned is the one from
     * done, so callers receive the rules. The disconnect is attached only to success; a failed
     * connect or login is disconnected by connectAndLogin's fail handler.
     */
    protected Promise<DmiPinCodesTimeRestrictionRules, DmiException, Void> getRulesForPinCode(final int pinCodeRuleId) {
        return connectAndLogin().then(new DonePipe<DmiStatus, DmiPinCodesTimeRestrictionRules, DmiException, Void>() {
            @Override
            public Promise<DmiPinCodesTimeRestrictionRules, DmiException, Void> pipeDone(DmiStatus dmiStatus) {
                return Dmi_AfiClient_PinCodes.getTimeRestrictionRules(pinCodeRuleId).done(new DoneCallback<DmiPinCodesTimeRestrictionRules>() {
                    @Override
                    public void onDone(DmiPinCodesTimeRestrictionRules dmiPinCodesTimeRestrictionRules) {
                        Dmi_AfiClient.disconnect();
                    }
                });
            }
        });
    }

    /**
     * Deletes one pin code rule. As in getRulesForPinCode, the disconnect runs from the done
     * callback, so it follows only a successful delete.
     */
    protected Promise<DmiStatus, DmiException, Void> deletePinCodeRule(final int pinCodeRuleId) {
        return connectAndLogin().then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
            @Override
            public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus dmiStatus) {
                return Dmi_AfiClient_PinCodes.deletePinCodeRule(pinCodeRuleId).done(new DoneCallback<DmiStatus>() {
                    @Override
                    public void onDone(DmiStatus dmiStatus) {
                        Dmi_AfiClient.disconnect();
                    }
                });
            }
        });
    }

    /**
     * Chains connect and login, a local-time read, the rule write and a disconnect on success. The
     * local-time result is not passed on; only its success lets the chain reach
     * setTimeRestrictionRule.
     */
    protected Promise<DmiTimeRestrictionHandle, DmiException, Void> setRuleForPinCode(final int pincodeRuleId, final PinCodeTimeRestrictionRule rule) {
        return connectAndLogin().then(new DonePipe<DmiStatus, DmiTimeStampStatus, DmiException, Void>() {
            @Override
            public Promise<DmiTimeStampStatus, DmiException, Void> pipeDone(DmiStatus dmiStatus) {
                return Dmi_AfiClient_Time.getLocalTime();
            }
        }).then(new DonePipe<DmiTimeStampStatus, DmiTimeRestrictionHandle, DmiException, Void>() {
            @Override
            public Promise<DmiTimeRestrictionHandle, DmiException, Void> pipeDone(DmiTimeStampStatus dmiTimeStampStatus) {
                return Dmi_AfiClient_PinCodes.setTimeRestrictionRule(pincodeRuleId, rule);
            }
        }).done(new DoneCallback<DmiTimeRestrictionHandle>() {
            @Override
            public void onDone(DmiTimeRestrictionHandle dmiTimeRestrictionHandle) {
                Dmi_AfiClient.disconnect();
            }
        });
    }

    /**
     * Reports the device model and the hardware and firmware versions through a
     * DeviceInfoContinuation. Failure paths pop with a Status only, which reaches the
     * five-argument run with null values through DeviceInfoContinuation.run(Status).
     */
    public void getDeviceInfo(final DeviceInfoContinuation con) {
        continuationsStack.pushCallback(con);
        connectAndLogin(new Continuation() {
            @Override
            public void run(Status status) {
                if (status != Status.OKAY) {
                    MLog.e("callback from dmi.connect+Login, status: ", status);
                    continuationsStack.popAndApplyCallback(status);
                } else {
                    MLog.d("callback from dmi.connect+Login, status: ", status);

                    deviceInfoConfirmation = new Dmi.BasicDeviceInformationContinuation() {
                        @Override
                        public void run(int status, int product, int hwMajor, int hwMinor, int hwPatch, int fwMajor, int fwMinor, int fwPatch, String fwId) {
                            if (!internalCheckDmiReturnValue(status, "callback from Dmi_AfiClient_Device.getDeviceInformation"))
                                return;

                            // Versions are joined as major.minor.patch; for example, hardware
                            // parts 2, 1 and 0 give "2.1.0".
                            String hwVer = hwMajor + "." + hwMinor + "." + hwPatch;
                            String fwVer = fwMajor + "." + fwMinor + "." + fwPatch;

                            MLog.e("Device info, dmiStatus: ", status,
                                    ", product: ", product,
                                    ", hw: ", hwVer,
                                    ", fw: ", fwVer,
                                    ", fwID: ", fwId);

                            // product is used as an ordinal of DeviceModel, so it must lie between
                            // 0 and values().length - 1, or the array indexing throws.
                            DeviceModel dm = DeviceModel.values()[product];

                            // con is popped with the results before the disconnect is started, and
                            // the disconnect's outcome is discarded through an empty continuation.
                            continuationsStack.popAndApplyCallback(Status.getStatusFromDmiIntStatus(status), dm, hwVer, fwVer, fwId);

                            disconnect(new Continuation() {
                                @Override
                                public void run(Status status) {

                                }
                            });
                        }
                    };

                    int dmiState = Dmi_AfiClient_Device.getDeviceInformation(deviceInfoConfirmation);
                    MLog.d("called Dmi_AfiClient_Device.getDeviceInformation, dmiState: ", dmiState);
                    // A nonzero synchronous return means the information callback is not relied
                    // on, so con is popped here with that state. No disconnect is issued on this
                    // path.
                    if (dmiState != 0)
                        continuationsStack.popAndApplyCallback(Status.getStatusFromDmiIntStatus(dmiState));
                }
            }
        });
    }

    /**
     * Promise form of the session opening: connect, then login, then, only with the time
     * permission, a UTC time push as in the callback form. Any rejection along the chain triggers
     * a disconnect. The promise carries the status of the last step that ran, and every
     * promise-style operation below builds on it.
     */
    protected Promise<DmiStatus, DmiException, Void> connectAndLogin() {
        if(canSetTime(((DLV3Key) key))) {
            return Dmi_AfiClient.connect(new Dmi_SerialNumber(key.getDeviceId()))
                    .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
                        @Override
                        public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus dmiStatus) {
                            return Dmi_AfiClient_Authority.login(((DLV3Key) key).getLoginTokenBytes());
                        }
                    })
                    .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
                        @Override
                        public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus dmiStatus) {
                            return Dmi_AfiClient_Time.setUtcTime((int) (System.currentTimeMillis() / 1000L));
                        }
                    })
                    .fail(new FailCallback<DmiException>() {
                        @Override
                        public void onFail(DmiException e) {
                            Dmi_AfiClient.disconnect();
                        }
                    });
        } else {
            return Dmi_AfiClient.connect(new Dmi_SerialNumber(key.getDeviceId()))
                    .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
                        @Override
                        public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus dmiStatus) {
                            return Dmi_AfiClient_Authority.login(((DLV3Key) key).getLoginTokenBytes());
                        }
                    }).fail(new FailCallback<DmiException>() {
                        @Override
                        public void onFail(DmiException e) {
                            Dmi_AfiClient.disconnect();
                        }
                    });
        }
    }

    /**
     * Promise form of disconnect; it leaves continuationsStack untouched, unlike
     * disconnect(Continuation).
     */
    protected Promise<DmiStatus, DmiException, Void> disconnect() {
        return Dmi_AfiClient.disconnect();
    }

    /**
     * Records dmi_client on the device as its paired device, with the model given as the ordinal
     * of DMI_DANAPAD_V3. The always callback disconnects on success and on failure.
     */
    protected Promise<DmiStatus, DmiException, Void> pairWithDmiClientDevice(final Dmi_SerialNumber dmi_client) {
        return connectAndLogin().then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
            @Override
            public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus dmiStatus) {
                return Dmi_AfiClient_Authority.setPairedDevice(new DevicePairing(0, 2, dmi_client, DeviceModel.DMI_DANAPAD_V3.ordinal()));
            }
        }).always(new AlwaysCallback<DmiStatus, DmiException>() {
            @Override
            public void onAlways(Promise.State state, DmiStatus dmiStatus, DmiException e) {
                Dmi_AfiClient.disconnect();
            }
        });
    }

    /**
     * Rejects or resolves according to the firmware minor version of the currently connected
     * device; no connect or login happens here. Only the minor number is compared: firmware 1.9.0
     * or 2.10.3 resolves, while 1.8.5 or 3.2.0 rejects with the exception built from status 9.
     */
    static Promise<DmiStatus, DmiException, Void> isFwSupportingBlePairing() {
        final Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        final Promise<DmiStatus, DmiException, Void> promise = deferred.promise();


        int dmiStatus = Dmi_AfiClient_Device.getDeviceInformation(informationContinuationJd = new Dmi.BasicDeviceInformationContinuation() {
            @Override
            public void run(int status, int product, int hwMajor, int hwMinor, int hwPatch, int fwMajor, int fwMinor, int fwPatch, String fwId) {
                MLog.d("continuation applied: Dmi_AfiClient_DeviceGetInformation, dmiStatus: ", status);

                // Statuses 0, 16 and 18 pass isError, so the version check runs for any of them.
                if (isError(status)) {
                    deferred.reject(DmiException.getExceptionFromDmiStatusInteger(status));
                    return;
                }

                if (fwMinor >= 9)
                    deferred.resolve(new DmiStatus(status));
                else
                    deferred.reject(DmiException.getExceptionFromDmiStatusInteger(9));
            }
        });

        MLog.d("_DMI_ calling: AfiClient_DeviceGetInformation, dmiStatus: ", dmiStatus);
        // A synchronous error rejects at once. Otherwise the promise stays pending until the
        // continuation runs.
        if (isError(dmiStatus))
            deferred.reject(DmiException.getExceptionFromDmiStatusInteger(dmiStatus));

        return promise;
    }

    protected Promise<DevicePairing, DmiException, Void> getPairedDevice() {
        return connectAndLogin().then(new DonePipe<DmiStatus, DevicePairing, DmiException, Void>() {
            @Override
            public Promise<DevicePairing, DmiException, Void> pipeDone(DmiStatus dmiStatus) {
                return Dmi_AfiClient_Authority.getPairedDevice();
            }
        }).always(new AlwaysCallback<DevicePairing, DmiException>() {
            @Override
            public void onAlways(Promise.State state, DevicePairing devicePairing, DmiException e) {
                Dmi_AfiClient.disconnect();
            }
        });
    }

    /**
     * Requests pin codes for a fixed set of 20 handles and disconnects whatever the outcome.
     */
    protected Promise<PinCodes, DmiException, Void> getPinCodes() {
        return connectAndLogin().then(new DonePipe<DmiStatus, PinCodes, DmiException, Void>() {
            @Override
            public Promise<PinCodes, DmiException, Void> pipeDone(DmiStatus dmiStatus) {
                // Handles are numbered from 1 rather than 0: after the loop, handles holds 1, 2,
                // ..., 20.
                byte[] handles = new byte[20];
                try {
                    for (byte i = 0; i < handles.length; ++i) {
                        handles[i] = (byte) (i + 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                return Dmi_AfiClient_PinCodes.getPinCodes(handles);
            }
        }).always(new AlwaysCallback<PinCodes, DmiException>() {
            @Override
            public void onAlways(Promise.State state, PinCodes pinCodes, DmiException e) {
                // pinCodes is null when the request was rejected
                MLog.e("onAlways state?: ", state, ", ", pinCodes == null ? null : pinCodes.getPinCodes().size());
                Dmi_AfiClient.disconnect();
            }
        });
    }

    protected Promise<PinCodeInformation, DmiException, Void> getPinCodeInformation() {
        return connectAndLogin().then(new DonePipe<DmiStatus, PinCodeInformation, DmiException, Void>() {
            @Override
            public Promise<PinCodeInformation, DmiException, Void> pipeDone(DmiStatus dmiStatus) {
                return Dmi_AfiClient_PinCodes.getInformation();
            }
        }).always(new AlwaysCallback<PinCodeInformation, DmiException>() {
            @Override
            public void onAlways(Promise.State state, PinCodeInformation pinCodeInformation, DmiException e) {
                Dmi_AfiClient.disconnect();
            }
        });
    }

    /**
     * Writes the given pin codes to the device in one request and disconnects on either outcome.
     * The list is sent as received, with no checks here.
     */
    protected Promise<DmiStatus, DmiException, Void> setPinCodes(final List<PinCode> pinCodes) {
        return connectAndLogin().then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
            @Override
            public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus dmiStatus) {
                return Dmi_AfiClient_PinCodes.setPinCodes(pinCodes);
            }
        }).always(new AlwaysCallback<DmiStatus, DmiException>() {
            @Override
            public void onAlways(Promise.State state, DmiStatus dmiStatus, DmiException e) {
                Dmi_AfiClient.disconnect();
            }
        });
    }

    protected Promise<PinCodeSettings, DmiException, Void> getPinCodeSettings() {
        return connectAndLogin().then(new DonePipe<DmiStatus, PinCodeSettings, DmiException, Void>() {
            @Override
            public Promise<PinCodeSettings, DmiException, Void> pipeDone(DmiStatus dmiStatus) {
                return Dmi_AfiClient_PinCodes.getSettings();
            }
        }).always(new AlwaysCallback<PinCodeSettings, DmiException>() {
            @Override
            public void onAlways(Promise.State state, PinCodeSettings pinCodeSettings, DmiException e) {
                Dmi_AfiClient.disconnect();
            }
        });
    }

    /**
     * Sends the settings map as given to setSettings; each PinCodeSetting key maps to its Integer
     * value. The always callback disconnects on either outcome.
     */
    protected Promise<DmiStatus, DmiException, Void> setPinCodeSettings(final Map<PinCodeSettings.PinCodeSetting, Integer> pinCodeSettings) {
        return connectAndLogin().then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
            @Override
            public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus dmiStatus) {
                return Dmi_AfiClient_PinCodes.setSettings(pinCodeSettings);
            }
        }).always(new AlwaysCallback<DmiStatus, DmiException>() {
            @Override
            public void onAlways(Promise.State state, DmiStatus dmiStatus, DmiException e) {
                Dmi_AfiClient.disconnect();
            }
        });
    }

    /**
     * Treats 16 and 18 as success alongside 0. Only isFwSupportingBlePairing uses this test; the
     * callback methods accept 0 alone.
     */
    private static boolean isError(int dmiStatus) {
        return dmiStatus != 0 && dmiStatus != 16 && dmiStatus != 18;
    }

    /**
     * Continuation that carries device information. A call to run(Status) forwards to the
     * five-argument run with null model and versions, so implementations must allow nulls whenever
     * status is not OKAY.
     */
    public abstract static class DeviceInfoContinuation implements Continuation {
        @Override
        public void run(Status status){
            run(status, null, null, null, null );
        }
        public abstract void run(Status status, DeviceModel model, String hw, String fw, String fwId );
    }

    /**
     * Sends the server's timezone offset and transition list to the device, then disconnects
     * through the promise-style disconnect on either outcome.
     */
    public Promise<DmiStatus, DmiException, Void> setTimeZoneInformation(final TimezoneInformation timezoneInformation) {
        return connectAndLogin().then((DonePipe<DmiStatus, DmiStatus, DmiException, Void>) status -> {
            Integer offset = timezoneInformation.getOffset();
            List<TimeZoneTransition> transitions = getTimeZoneTransitions(timezoneInformation);
            MLog.d(" offset: ", offset,", transitions: ", transitions);
            return Dmi_AfiClient_Time.setTimeZoneInformation(offset, transitions);
        }).always((state, status, e) -> disconnect());
    }

    /**
     * Copies each server transition into a device TimeZoneTransition, keeping list order. intValue
     * narrows both the timestamp and the offset to int.
     */
    private List<TimeZoneTransition> getTimeZoneTransitions(TimezoneInformation timezoneInformation) {
        List<TimeZoneTransition> transitions = new ArrayList<TimeZoneTransition>();
        for (TimezoneInformationTransition transition: timezoneInformation.getTransitions()) {
            TimeZoneTransition timeZoneTransition = new TimeZoneTransition(transition.getUnixTimestamp().intValue(), transition.getOffset().intValue());
            transitions.add(timeZoneTransition);
        }
        return transitions;
    }

    /**
     * Reads the device's local time inside its own connect and login session, and disconnects on
     * either outcome.
     */
    public Promise<DmiTimeStampStatus, DmiException, Void> getLocalTime() {
        return connectAndLogin()
                .then((DonePipe<DmiStatus, DmiTimeStampStatus, DmiException, Void>) status -> Dmi_AfiClient_Time.getLocalTime())
                .always((state,status, e) -> Dmi_AfiClient.disconnect());
    }
}
