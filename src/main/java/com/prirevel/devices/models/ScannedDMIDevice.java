/*
 * Handles a lock found in a DMI Bluetooth scan. It can make the lock identify itself, or enroll it
 * by passing tokens between the server's EkeyV3 API and the lock over the DMI client. Both
 * operations are nested callback chains in which each step starts only after the previous one
 * answers. Both report through applyCallBack to the continuation stored in mCallback. Server calls
 * use getDeviceId as the serial number, except the first enrollment call, which uses the scan's
 * DMI serial number in colon-separated form.
 */
package com.prirevel.devices.models;

import android.content.Context;

import com.pelratro.webservices.danaserver.DanaServerApiFactory;
import com.pelratro.webservices.danaserver.api.EkeyV3Api;
import com.pelratro.webservices.danaserver.model.EkeyV3EnrollmentResultToken;
import com.pelratro.webservices.danaserver.model.EkeyV3UpdateDevice;
import com.welviro.dmi.Dmi_AfiClient;
import com.welviro.dmi.Dmi_AfiClient_Authority;
import com.welviro.dmi.Dmi_AfiClient_Device;
import com.welviro.dmi.Dmi_AfiClient_Time;
import com.prirevel.blescans.DMIBleScanData;
import com.prirevel.devices.interfaces.EnrollableDevice;

public class ScannedDMIDevice extends DLDevice implements EnrollableDevice {

    /**
     * The scan data must be DMIBleScanData, since both operations cast scanData to it to get the
     * DMI serial number.
     */
    ScannedDMIDevice(DMIBleScanData dmiScanData) {
        super(dmiScanData);
    }

    @Override
    public void identify(final DanaDevice.Continuation mCallback) throws DmiStackRuntimeException {
        // The callback is kept in a field rather than passed down the chain; each path ends with
        // applyCallBack, which reports to it.
        this.mCallback = mCallback;

        // Order is connect, identify, disconnect. A failure to connect or to identify is reported
        // with the IdentifiedDevice error event and the exception's status.
        Dmi_AfiClient.connect(
            ((DMIBleScanData) scanData).getDmiSerialNumber(),
            status1 -> {
                try {
                    checkDmiReturnValue(status1, "callback from dmi.Connect");
                    broadcastEvent(DLDevice.LockEvent.DmiConnected, getDeviceId());

                    // Identify
                    Dmi_AfiClient_Device.identify(status8 -> {
                        try {
                            checkDmiReturnValue(status8, "callback from dmi.identify");
                            broadcastEvent(DLDevice.LockEvent.IdentifiedDevice, getDeviceId());

                            //Disconnect
                            Dmi_AfiClient.disconnect(status9 -> {
                                MLog.d("callback from dmi.disconnect");
                                applyCallBack(DanaDevice.Status.OKAY);
                            });
                        } catch (DmiStackRuntimeException ex) {
                            broadcastErrorEvent(DLDevice.LockEvent.IdentifiedDevice, ex, getDeviceId());
                            applyCallBack(ex.getStatus());
                        }
                    });
                } catch (DmiStackRuntimeException ex) {
                    broadcastErrorEvent(DLDevice.LockEvent.IdentifiedDevice, ex, getDeviceId());
                    applyCallBack(ex.getStatus());
                }
            });

    }

    /**
     * Enrolls in eight steps: get an enrollment token from the server, connect to the lock, enroll
     * with that token, send the lock's result token to the server for a confirmation token,
     * confirm on the lock, set the lock's UTC time, disconnect, and name the device on the server
     * with alias. Each success broadcasts its event. DMI failures report the exception's status
     * without an error event, and server failures map the HTTP error code through
     * ServerStackRuntimeException.
     */
    @Override
    public void enrollDevice(Context context, final String alias, DanaDevice.Continuation mCallback) {

        this.mCallback = mCallback;

        final String serialNumber = getDeviceId();
        final EkeyV3Api ekeyV3Api = DanaServerApiFactory.getEkeyV3Api(context);

        ekeyV3Api.createEnrollmentTokenBySerialNumberAsync(((DMIBleScanData) scanData).getDmiSerialNumber()
                                                                                       .colonSeparatedString())
                 .done(enrollmentToken -> {

                     MLog.i("200", "callback from serverv3.getenrollmenttoken");
                     broadcastEvent(DLDevice.LockEvent.EkeyGotEnrollToken, serialNumber);

                     // Connect and enroll to DMI
                     Dmi_AfiClient.connect(((DMIBleScanData) scanData).getDmiSerialNumber(), status -> {

                         try {
                             checkDmiReturnValue(status, "callback from dmi.connect");
                             broadcastEvent(DLDevice.LockEvent.DmiConnected, serialNumber);

                             // Execute enroll command
                             Dmi_AfiClient_Authority.enroll(enrollmentToken.getEnrollmentToken(), (status2, enrollmentResultTokenStr) -> {
                                 try {
                                     checkDmiReturnValue(status2, "callback from dmi.enroll");
                                     broadcastEvent(DLDevice.LockEvent.AuthorityEnroll, serialNumber);

                                     // Get the enrollment confirmation token from the server
                                     ekeyV3Api.createEnrollmentConfirmationTokenBySerialNumberAsync(serialNumber, new EkeyV3EnrollmentResultToken().enrollmentResultToken(enrollmentResultTokenStr))
                                              .done(token -> {
                                                  MLog.i("200, callback from serverv3.getEnrollmentConfirmationToken");
                                                  broadcastEvent(DLDevice.LockEvent.GotEnrollConfirmationTokenFromServer, serialNumber);

                                                  // Confirm Enrollment
                                                  Dmi_AfiClient_Authority.enrollConfirm(token.getEnrollmentConfirmationToken(), status1 -> {
                                                      try {
                                                          checkDmiReturnValue(status1, "callback from dmi.enrollConfirm");
                                                          broadcastEvent(DLDevice.LockEvent.AuthorityEnrollConfirmation, serialNumber);

                                                          // Seconds since the Unix epoch, truncated by integer
                                                          // division: 12,345,678 ms gives 12,345. The int cast
                                                          // holds values only up to 2,147,483,647 seconds.
                                                          final int utcTime = (int) (System.currentTimeMillis() / 1000L);

                                                          // Set UTC time
                                                          Dmi_AfiClient_Time.setUtcTime(utcTime, status11 -> {

                                                              // Disconnect
                                                              Dmi_AfiClient.disconnect(status12 -> {

                                                                  try {
                                                                      // A failed disconnect ends enrollment with the DMI
                                                                      // status before the server is given the alias.
                                                                      checkDmiReturnValue(status12, "callback from dmi.disconnect");

                                                                      MLog.i("ServerV3Async.editDevice: " + serialNumber + ", alias: " + alias);

                                                                      // Edit device
                                                                      ekeyV3Api.updateDeviceBySerialNumberAsync(serialNumber,
                                                                                                  new EkeyV3UpdateDevice().name(alias))
                                                                               .done(aVoid -> {

                                                                                   checkHTTPReturnValue(200, "callback from serverv3.editDevice");
                                                                                   broadcastEvent(DLDevice.LockEvent.EditDeviceOnServer, serialNumber);
                                                                                   applyCallBack(DanaDevice.Status.OKAY);
                                                                               })
                                                                               .fail(error -> {
                                                                                   error.printStackTrace();

                                                                                   // Delete device from server
                                                                                   ekeyV3Api.deleteDeviceBySerialNumberAsync(serialNumber)
                                                                                            .always((completeCallback, completeDone, completeFail) -> {
                                                                                                applyCallBack(DanaDevice.Status.Error);
                                                                                            });
                                                                               });
                                                                  } catch (DmiStackRuntimeException ex) {
                                                                      applyCallBack(ex.getStatus());
                                                                  }
                                                              });
                                                          });

                                                      } catch (DmiStackRuntimeException ex) {
                                                          applyCallBack(ex.getStatus());
                                                      }
                                                  });
                                              })
                                              .fail(error -> {
                                                  error.printStackTrace();
                                                  // Wrapping the HTTP error code in a
                                                  // ServerStackRuntimeException converts it to a
                                                  // device status without throwing.
                                                  applyCallBack(new ServerStackRuntimeException(error.getCode()).getStatus());
                                              });

                                 } catch (DmiStackRuntimeException ex) {
                                     applyCallBack(ex.getStatus());
                                 } catch (ServerStackRuntimeException ex) {
                                     ex.printStackTrace();
                                     applyCallBack(ex.getStatus());
                                 }
                             });

                         } catch (DmiStackRuntimeException ex) {
                             applyCallBack(ex.getStatus());
                         }
                     });
                 })
                 .fail(e -> {
                     e.printStackTrace();
                     // A failure to get the first token ends enrollment before any Bluetooth
                     // connection is made.
                     applyCallBack(new ServerStackRuntimeException(e.getCode()).getStatus());
                 });
    }
}
