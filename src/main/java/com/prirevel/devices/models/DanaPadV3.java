/*
 * Manages a Dana pad over a DMI session: pairing it with another device, clearing that pairing and
 * disenrolling it, and deleting it first on the device and then on the Dana server. Steps run as
 * chained jdeferred pipes, each only after the previous one resolved. deleteMe converts the final
 * outcome into a Status for the continuation it pushed onto continuationsStack.
 */
package com.prirevel.devices.models;

import android.content.Context;

import com.pelratro.webservices.danaserver.ApiException;
import com.pelratro.webservices.danaserver.DanaServerApiFactory;
import com.pelratro.webservices.danaserver.model.Empty;
import com.welviro.dmi.Dmi_AfiClient;
import com.welviro.dmi.Dmi_AfiClient_Authority;
import com.welviro.dmi.Dmi_SerialNumber;
import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DevicePairing;
import com.welviro.dmi.models.DmiDisenrollmentToken;
import com.welviro.dmi.models.DmiStatus;
import com.prirevel.keys.DLV3Key;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class DanaPadV3 extends DMIDevice {

  protected DanaPadV3(DLV3Key key) {
    super(key);
  }


  /**
   * Login is sent only after connect resolves, using the token bytes of the key cast to DLV3Key.
   */
  @Override
  protected Promise<DmiStatus, DmiException, Void> connectAndLogin() {
    MLog.d("Dmi connecting...");
    return Dmi_AfiClient.connect(new Dmi_SerialNumber(key.getDeviceId()))
        .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
          @Override
          public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus status) {
            return Dmi_AfiClient_Authority.login(((DLV3Key) key).getLoginTokenBytes());
          }
        });
  }

  /**
   * The pairing carries 0, 1 and the ordinal of product_type, so the value sent depends on the
   * declaration order of DeviceModel. On success the result is the disconnect's promise; on any
   * rejection the fail handler disconnects and the caller still receives the rejection.
   */
  public Promise<DmiStatus, DmiException, Void> pairWithDmiServerDevice(final Dmi_SerialNumber dmi_server,
                                                          final DLDevice.DeviceModel product_type) {
    return connectAndLogin()
        .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
          @Override
          public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus status) {
            return Dmi_AfiClient_Authority.setPairedDevice(
                new DevicePairing(
                    0,
                    1,
                    dmi_server,
                    product_type.ordinal()));
          }
        })
        .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
          @Override
          public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus status) {
            return disconnect();
          }
        })
        .fail(new FailCallback<DmiException>() {
          @Override
          public void onFail(DmiException result) {
            disconnect();
          }
        });
  }

    /**
     * Both overrides only delegate to DMIDevice.
     */
    @Override
    public Promise<DevicePairing, DmiException, Void> getPairedDevice() {
        return super.getPairedDevice();
    }

    @Override
    public void getDeviceInfo(DeviceInfoContinuation continuation) {
        super.getDeviceInfo(continuation);
    }

    /**
     * Pairing is cleared before disenroll, and each step runs only if the previous one resolved.
     * Any rejection still disconnects here.
     */
    Promise<DmiStatus, DmiException, Void> clearPairingAndDisenroll() {
        return connectAndLogin()
                .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
                    @Override
                    public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus status) {
                        // An all-zero serial with the DMI_V3 ordinal replaces the stored pairing
                        // before disenroll runs.
                        final Dmi_SerialNumber nullSN = new Dmi_SerialNumber("00:00:00:00:00:00");
                        return Dmi_AfiClient_Authority
                            .setPairedDevice(
                                new DevicePairing(0,
                                                  1,
                                                  nullSN, DLDevice.DeviceModel.DMI_V3.ordinal()));
                    }
                })
                .then(new DonePipe<DmiStatus, DmiDisenrollmentToken, DmiException, Void>() {
                    @Override
                    public Promise<DmiDisenrollmentToken, DmiException, Void> pipeDone(DmiStatus status) {
                        return
                            Dmi_AfiClient_Authority.disenroll();
                    }
                })
                .then(new DonePipe<DmiDisenrollmentToken, DmiStatus, DmiException, Void>() {
                    @Override
                    public Promise<DmiStatus, DmiException, Void> pipeDone(DmiDisenrollmentToken result) {
                        // The disenrollment token is not used, and the chain ends with the
                        // disconnect status.
                        return disconnect();
                    }
                })
                .fail(new FailCallback<DmiException>() {
                    @Override
                    public void onFail(DmiException result) {
                        disconnect();
                    }
                });
    }

    /**
     * The server record is deleted only after the device side resolved, so a device failure leaves
     * it in place. Success reports statusFromHttpResultCode(200), which is OKAY, and an
     * ApiException with code 403 reports PermissionError. A DmiException is mapped by its DMI
     * code, with the AFI code read from lastAfiError, so a DMI code of 15 gives LostConnection.
     */
    @Override
  public void deleteMe(final Context ctx, final DanaDevice.Continuation continuation) {
    continuationsStack.pushCallback(continuation);
    clearPairingAndDisenroll()
        .done(new DoneCallback<DmiStatus>() {
          @Override
          public void onDone(DmiStatus result) {
            DanaPadV3.this.deleteFromServer(ctx).done(new DoneCallback<Empty>() {
              @Override
              public void onDone(Empty result) {
                continuationsStack.popAndApplyCallback(
                    DanaDevice.Status.statusFromHttpResultCode(200));
              }
            }).fail(new FailCallback<ApiException>() {
              @Override
              public void onFail(ApiException result) {
                continuationsStack.popAndApplyCallback(
                    DanaDevice.Status.statusFromHttpResultCode(result.getCode()));
              }
            });
          }
        })
        .fail(new FailCallback<DmiException>() {
          @Override
          public void onFail(DmiException result) {
            continuationsStack.popAndApplyCallback(DanaDevice.Status.getStatusFromDmiIntStatus(result.getDmiError()));
          }
        });
  }

  /**
   * The server entry is found by the key's device id, the same id used as the DMI serial number
   * when connecting.
   */
  private Promise<Empty,ApiException,Void> deleteFromServer(Context ctx) {
    return DanaServerApiFactory.getEkeyV3Api(ctx).deleteDeviceBySerialNumberAsync(key.getDeviceId());
  }
}
