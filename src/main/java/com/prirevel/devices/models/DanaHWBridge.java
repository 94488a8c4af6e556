/*
 * Wraps wifi commands for a bridge device. Each public method builds on connectAndLogin, issues
 * one Dmi_AfiClient_Bridge call, then disconnects, and returns a promise that resolves with that
 * call's result.
 */
package com.prirevel.devices.models;

import com.welviro.dmi.Dmi_AfiClient;
import com.welviro.dmi.Dmi_AfiClient_Authority;
import com.welviro.dmi.Dmi_AfiClient_Bridge;
import com.welviro.dmi.Dmi_SerialNumber;
import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.WifiScan;
import com.prirevel.keys.DLV3Key;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;

/**
 * Bridge device. Each wifi operation opens its own connection; wifi connect and scan close it on any
 * outcome, the others close it only after success.
 */
public class DanaHWBridge extends DMIDevice {

  protected DanaHWBridge(DLV3Key key) {
    super(key);
  }


  /**
   * Login is sent only after connect resolves, using the token bytes of the key cast to DLV3Key; a
   * rejected connect rejects the whole promise without a login attempt.
   */
  @Override
  protected Promise<DmiStatus, DmiException, Void> connectAndLogin() {
    MLog.d("_DMIDEVICE_ Dmi connecting...");
    return Dmi_AfiClient.connect(new Dmi_SerialNumber(key.getDeviceId()))
        .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
          @Override
          public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus status) {
            return Dmi_AfiClient_Authority.login(((DLV3Key) key).getLoginTokenBytes());
          }
        });
  }

  /**
   * ssid and password are forwarded unchanged, and the caller receives the wifiConnect result
   * because always does not replace it.
   */
  public Promise<DmiStatus, DmiException, Void> connectToWifiAccessPoint(final String ssid, final String password) {
    return connectAndLogin()
        .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
          @Override
          public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus status) {
            return Dmi_AfiClient_Bridge.wifiConnect(ssid, password);
          }
        }).always(new AlwaysCallback<DmiStatus, DmiException>() {
          @Override
          public void onAlways(Promise.State state, DmiStatus result, DmiException rejected) {
            disconnect();
          }
        });
  }

  /**
   * The caller sees the wifiDisconnect status; the disconnect started on success is not awaited by
   * the returned promise.
   */
  public Promise<DmiStatus, DmiException, Void> wifiDisconnect() {
    return connectAndLogin()
        .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
          @Override
          public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus status) {
            return Dmi_AfiClient_Bridge.wifiDisconnect();
          }
        }).done(new DoneCallback<DmiStatus>() {
          @Override
          public void onDone(DmiStatus result) {
            disconnect();
          }
        });
  }

  /**
   * The pipe changes the promise's value type from DmiStatus to the WifiScan returned by
   * getConnectedWifi.
   */
  public Promise<WifiScan, DmiException, Void> getConnectedWifi() {
    return connectAndLogin()
        .then(new DonePipe<DmiStatus, WifiScan, DmiException, Void>() {
          @Override
          public Promise<WifiScan, DmiException, Void> pipeDone(DmiStatus status) {
            return Dmi_AfiClient_Bridge.getConnectedWifi();
          }
        }).done(new DoneCallback<WifiScan>() {
          @Override
          public void onDone(WifiScan result) {
            disconnect();
          }
        });
  }

  /**
   * Resolves with the scan result and, unlike getConnectedWifi, also disconnects after a
   * rejection.
   */
  public Promise<WifiScan, DmiException, Void> wifiScan() {
    return connectAndLogin()
        .then(new DonePipe<DmiStatus, WifiScan, DmiException, Void>() {
          @Override
          public Promise<WifiScan, DmiException, Void> pipeDone(DmiStatus status) {
              return Dmi_AfiClient_Bridge.wifiScan();

          }
        }).always(new AlwaysCallback<WifiScan, DmiException>() {
          @Override
          public void onAlways(Promise.State state, WifiScan result, DmiException rejected) {
            disconnect();
          }
        });
  }
}
