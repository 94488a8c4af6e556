/*
 * Drives a device that has only been seen in a BLE scan through identification and enrollment over
 * the MWM protocol. Both operations chain asynchronous MWM calls, connect and then identify or
 * addLock. A failing result at any step ends the chain and hands that step's status to
 * applyCallBack. Enrollment stops at once when the scan data shows a slek already set. Otherwise
 * the new slek, the lock's firmware and design details and the caller's alias are sent to the
 * server, keyed by MAC address.
 */
package com.prirevel.devices.models;

import android.content.Context;

import com.pelratro.webservices.danaserver.ApiException;
import com.pelratro.webservices.danaserver.DanaServerApiFactory;
import com.pelratro.webservices.danaserver.model.EkeyV2CreateMwmInclude;
import com.pelratro.webservices.danaserver.model.Empty;
import com.prirevel.blescans.MWMBleScanData;
import com.prirevel.devices.interfaces.EnrollableDevice;
import com.prirevel.protocols.mwm.MWM;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * DL Device represents a DLDevice that has been scanned, but not included into the Server DB.
 * As such will be lacking many features.
 * Use only for enroll.
 */
class ScannedMWMDevice extends DLDevice implements EnrollableDevice {

    /**
     * The scan data must be an MWMBleScanData, because enrollDevice later casts scanData back to
     * that type to read the slek flag.
     */
    ScannedMWMDevice(MWMBleScanData bleScanData) {
        super(bleScanData);
    }

    /**
     * Identify is sent only after a successful connect, and the IdentifiedDevice event is
     * broadcast before OKAY is reported.
     */
    @Override
    public void identify(final DanaDevice.Continuation callback) {
        // Stored before any asynchronous step starts, so each later branch that calls
        // applyCallBack reports to this caller; a second call on the same object replaces it.
        mCallback = callback;
        MWM.connect(new MWM.MWMResultContinuation() {
            @Override
            public void callback(MWM.MWMResult result) {
                try {
                    // A failing connect result surfaces here as MWMStackRuntimeException, caught
                    // below, so identify is never sent.
                    MWM.checkMWMStatus(result, "callback from DanaDevice.connect");
                    MWM.identify(new MWM.MWMResultContinuation() {
                        @Override
                        public void callback(MWM.MWMResult result) {
                            try {
                                MWM.checkMWMStatus(result, "callback from DanaDevice.identify");
                                broadcastEvent(DLDevice.LockEvent.IdentifiedDevice, getDeviceId());
                                applyCallBack(DanaDevice.Status.OKAY);
                            } catch (MWM.MWMStackRuntimeException e ){
                                applyCallBack(e.getStatus());
                            }
                        }
                    });
                } catch (MWM.MWMStackRuntimeException e ){
                    applyCallBack(e.getStatus());
                }
            }
        });
    }

    @Override
    public void enrollDevice(final Context context, final String alias, final DanaDevice.Continuation callback) {

        mCallback = callback;

        // When the scan data reports a slek as set, enrollment ends with PermissionError and no
        // connection is made.
        if (((MWMBleScanData)scanData).slekIsSet()){
            MLog.d("slekIsSet");
            applyCallBack(DanaDevice.Status.PermissionError);
        } else {
            MLog.d("slekIs NOT Set, attempting connect");
            MWM.connect( result -> {
                try {
                    MWM.checkMWMStatus(result, "callback from mwm.connect");
                    // Runs only after a successful connect; its result carries both the intro info
                    // and the new slek bytes used in the server request.
                    MWM.addLock(new MWM.MWMResultContinuation() {
                        @Override
                        public void callback(MWM.MWMResult result) {
                            try {
                                MWM.checkMWMStatus(result, "callback from mwm.addlock");
                                MWM.IntroInfo introInfo = result.getBasicIntroInfo();

                                MLog.d("introInfo: " + introInfo);

                                broadcastEvent(DLDevice.LockEvent.MWMGotSlekFromLock, getDeviceId());

                                byte[] mNewSlekAsBytes = result.getNewSlekAsBytes();

                                // The request body combines the new slek read from the lock, the
                                // MCU and RF firmware versions and design id from the intro info,
                                // and the caller's alias.
                                EkeyV2CreateMwmInclude body = new EkeyV2CreateMwmInclude()
                                        .slek(mNewSlekAsBytes)
                                        .mcu(introInfo.getMcuFirmwareVersion())
                                        .alias(alias)
                                        .rf(introInfo.getRfFirmwareVersion())
                                        .designid(introInfo.getDesignId());

                                // The lock is registered on the server under its MAC address; the
                                // empty reply only marks success, and a failure arrives as an
                                // ApiException.
                                DanaServerApiFactory.getEkeyV2Api(context).createLockBySerialNumberAsync(getMacAddress(), body).done(new DoneCallback<Empty>() {
                                    @Override
                                    public void onDone(Empty result) {
                                        broadcastEvent(DLDevice.LockEvent.MWMIncludedLockOnServer, getDeviceId());
                                        MLog.i("callback from MWM.addLock");
                                        // For MWM_V1 models the callback thread blocks for 7000 ms
                                        // before OKAY is reported, while other models report at
                                        // once; an interruption is only printed and OKAY still
                                        // follows.
                                        if (getDeviceModel() == DLDevice.DeviceModel.MWM_V1) {
                                            try {
                                                Thread.sleep(7000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        applyCallBack(DanaDevice.Status.OKAY);
                                    }
                                }).fail(new FailCallback<ApiException>() {
                                    @Override
                                    public void onFail(ApiException exception) {
                                        MLog.e("Failed createLock e: ", exception.getCode(), ", body: ", exception.getResponseBody());
                                        // The HTTP code of the failed request is mapped to a
                                        // device status, so the caller gets a status rather than
                                        // the exception.
                                        applyCallBack((DanaDevice.Status.statusFromHttpResultCode(exception.getCode())));
                                    }
                                });
                            } catch (MWM.MWMStackRuntimeException e) {
                                applyCallBack(e.getStatus());
                            }
                        }
                    });
                } catch (MWM.MWMStackRuntimeException e){
                    applyCallBack(e.getStatus());
                }
            });
        }
    }
}
