/*
 * Runs lock, unlock, pairing and pin-code commands on a DMI lock, each inside its own
 * connect-and-login session that is closed afterwards. Callback-style lock and unlock push the
 * caller's continuation onto continuationsStack and pop it later with a Status. The promise-style
 * methods chain jdeferred pipes, so each command runs only after the previous step resolves and a
 * rejection skips the rest. getLockState needs no connection and reads the last scan data instead.
 */
package com.prirevel.devices.models;

import com.welviro.dmi.Dmi;
import com.welviro.dmi.Dmi_AfiClient;
import com.welviro.dmi.Dmi_AfiClient_Authority;
import com.welviro.dmi.Dmi_AfiClient_Lock;
import com.welviro.dmi.Dmi_AfiClient_PinCodes;
import com.welviro.dmi.Dmi_AfiClient_Time;
import com.welviro.dmi.Dmi_SerialNumber;
import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DevicePairing;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.DmiTimeRestrictionHandle;
import com.welviro.dmi.models.DmiTimeStampStatus;
import com.welviro.dmi.models.PinCode;
import com.welviro.dmi.models.PinCodeTimeRestrictionRule;
import com.prirevel.devices.interfaces.LockableDevice;
import com.prirevel.keys.DLV3Key;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;

public class DMILock extends DMIDevice implements LockableDevice {

  public DMILock(DLV3Key key) {
    super(key);
  }

  /**
   * The continuation is pushed before connecting so that the failed-login branch and the
   * disconnect after a passing unlock both pop the same entry. On success the caller receives the
   * disconnect status, not the unlock status, and the unlock event is broadcast before
   * disconnecting.
   */
  @Override public void unlock(DanaDevice.Continuation callback) {

    continuationsStack.pushCallback(callback);

    connectAndLogin(new Continuation() {
      @Override public void run(Status status) {
        if (status != Status.OKAY) {
          MLog.e("callback from dmi.connect+Login, status: ", status);
          continuationsStack.popAndApplyCallback(status);
        } else {
          MLog.d("callback from dmi.connect+Login, status: ", status);

          // Two statuses exist here. The int returned from issuing the call is only logged below.
          // The status passed later to the BasicContinuation decides whether the event is
          // broadcast and the session closed.
          int dmiStatus = Dmi_AfiClient_Lock.unlock(new Dmi.BasicContinuation() {
            @Override public void run(int status) {
              if (internalCheckDmiReturnValue(
                  status,
                  "callback from dmi.unlock")) {
                broadcastEvent(LockEvent.OperationUnlocked, getDeviceId());
                disconnect(new Continuation() {
                  @Override public void run(Status status) {
                    MLog.d("callback from dmi.disconnect, status: ", status);
                    continuationsStack.popAndApplyCallback(status);
                  }
                });
              }
            }
          });
          // Zero is logged at debug level and any other value at error level; neither branch pops
          // the continuation.
          if (dmiStatus == 0) {
            MLog.d(" called dmi.unlock -> dmiStatus: ", dmiStatus);
          } else {
            MLog.e(" called dmi.unlock -> dmiStatus: ", dmiStatus);
          }
        }
      }
    });
  }


  /**
   * Same sequence as the callback unlock, but it issues the lock command and broadcasts
   * LockEvent.OperationLocked.
   */
  @Override public void lock(final DanaDevice.Continuation callback) {

    continuationsStack.pushCallback(callback);

    connectAndLogin(new Continuation() {
      @Override public void run(Status status) {
        if (status != Status.OKAY)  {
          MLog.e("callback from dmi.connect+Login, status: ", status);
          continuationsStack.popAndApplyCallback(status);
        } else {
          MLog.d("callback from dmi.connect+Login, status: ", status);
          int dmiStatus = Dmi_AfiClient_Lock.lock(new Dmi.BasicContinuation() {

            @Override public void run(int status) {
              if (internalCheckDmiReturnValue(status, "callback from dmi.lock")){
                broadcastEvent(LockEvent.OperationLocked, getDeviceId());
                disconnect(new Continuation() {
                  @Override public void run(Status status) {
                    MLog.d("callback from dmi.disconnect, status: ", status);
                    continuationsStack.popAndApplyCallback(status);
                  }
                });
              }
            }
          });
          if (dmiStatus == 0) {
            MLog.d(" called dmi.lock -> dmiStatus: ", dmiStatus);
          } else {
            MLog.e(" called dmi.lock -> dmiStatus: ", dmiStatus);
          }
        }
      }
    });

  }

  /**
   * Disconnect is chained with always, so it runs whether the connect, login and lock resolve or
   * any of them rejects.
   */
  public Promise<DmiStatus, DmiException, Void> lock() {
    return connectAndLogin().then((DonePipe<DmiStatus, DmiStatus, DmiException, Void>) status ->
        Dmi_AfiClient_Lock.lock()).always((state, resolved, rejected) ->
        disconnect());
  }


  /**
   * Resolves or rejects with the unlock command's result, because always only attaches a side
   * effect; the disconnect runs whichever way the chain settles.
   */
  public Promise<DmiStatus, DmiException, Void> unlock() {
    return connectAndLogin().then((DonePipe<DmiStatus, DmiStatus, DmiException, Void>) status ->
        Dmi_AfiClient_Lock.unlock()).always((state, resolved, rejected) ->
        disconnect());
  }

  /**
   * Connects, checks through isFwSupportingBlePairing that the firmware allows pairing, then
   * records dmi_client as the paired device; a rejection at any step skips the later ones. The
   * always handler calls Dmi_AfiClient.disconnect directly rather than the disconnect wrapper used
   * by lock and unlock.
   */
  protected Promise<DmiStatus, DmiException, Void> checkFwVersionAndPairWithDmiClientDevice(
      Dmi_SerialNumber dmi_client) {
    return connectAndLogin()
        .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
          @Override
          public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus status) {

            return isFwSupportingBlePairing().then(
                new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
                  @Override
                  public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus status) {

                    // The pairing carries the constants 0 and 2 and the ordinal of DMI_DANAPAD_V3,
                    // so reordering the constants of DeviceModel changes the value sent.
                    return Dmi_AfiClient_Authority.setPairedDevice(
                        new DevicePairing(
                            0,
                            2,
                            dmi_client,
                            DLDevice.DeviceModel.DMI_DANAPAD_V3.ordinal()));
                  }
                });
          }
        })
        .always(new AlwaysCallback<DmiStatus, DmiException>() {
          @Override
          public void onAlways(Promise.State state, DmiStatus resolved, DmiException rejected) {
            Dmi_AfiClient.disconnect();
          }
        });

  }


  /**
   * Same firmware check and pairing as the method above, but with an all-zero serial number and
   * followed by a pin-code write. The pin step runs only if the pairing resolved, and the
   * disconnect runs on any outcome.
   */
  protected Promise<DmiStatus, DmiException, Void> checkFwVersionAndPairWithZeroDmiClientDeviceAndClearPins() {
    return connectAndLogin()
        .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
          @Override
          public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus status) {

                return isFwSupportingBlePairing().then(
                    new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
                      @Override
                      public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus status) {
                        return Dmi_AfiClient_Authority.setPairedDevice(
                            new DevicePairing(
                                0,
                                2,
                                new Dmi_SerialNumber("00:00:00:00:00:00"),
                                DLDevice.DeviceModel.DMI_DANAPAD_V3.ordinal()));

                      }
                    });
              }
            })
        .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
          @Override
          public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus status) {
            // Builds 20 entries, ids 1 through 20 inclusive, each with the value 1 and an empty
            // byte array, and sends them in a single setPinCodes call.
            List<PinCode> pinCodeList = new ArrayList<>();
            for (int i = 1;i<21;i++) {
              pinCodeList.add(new PinCode(i, 1, new byte[0]));
            }

            return Dmi_AfiClient_PinCodes.setPinCodes(pinCodeList);

          }
        })
        .always(new AlwaysCallback<DmiStatus, DmiException>() {
          @Override
          public void onAlways(Promise.State state, DmiStatus resolved, DmiException rejected) {
            Dmi_AfiClient.disconnect();
          }
        });

  }

  /**
   * Scan data is consulted only while the device is in range: lock state 1 gives LATCHED, 0 gives
   * UNLATCHED, and any other value, say 2, falls back to IN_RANGE. Out of range, a known MAC
   * address still yields IN_RANGE, and only a device with neither gives UNKNOWN.
   */
  @Override
  public LockState getLockState() {
    if (isInRange()) {
      if (getScanData().getLockState() == 1) {
        return LockState.LATCHED;
      } else if (getScanData().getLockState() == 0) {
        return LockState.UNLATCHED;
      } else {
        return LockState.IN_RANGE;
      }
    } else if (getMacAddress() != null) {
      return LockState.IN_RANGE;
    }
    return LockState.UNKNOWN;
  }

  /**
   * With a rule, one session runs five steps in order: it reads the local time, writes the pin id
   * with an empty byte array, writes the full pinCode, attaches the rule to that id, then
   * disconnects. The disconnect's promise becomes the result, and the time value only gates the
   * later steps. A rejection skips the remaining steps, and the fail handler disconnects while the
   * caller still receives the rejection.
   */
  protected Promise<DmiStatus, DmiException, Void> setPinAndRuleForPinCode(PinCode pinCode, PinCodeTimeRestrictionRule rule) {
    if (rule != null) {

      return connectAndLogin()
          .then((DonePipe<DmiStatus, DmiTimeStampStatus, DmiException, Void>) status ->
              Dmi_AfiClient_Time.getLocalTime()
          )
          .then((DonePipe<DmiTimeStampStatus, DmiStatus, DmiException, Void>) status ->
              Dmi_AfiClient_PinCodes.setPinCodes(Collections.singletonList(
                  new PinCode(pinCode.getId(), 1, new byte[0])))
          )
          .then((DonePipe<DmiStatus, DmiStatus, DmiException, Void>) status ->
              Dmi_AfiClient_PinCodes.setPinCodes(Collections.singletonList(pinCode))
          )
          .then((DonePipe<DmiStatus, DmiTimeRestrictionHandle, DmiException, Void>) status ->
              Dmi_AfiClient_PinCodes.setTimeRestrictionRule(pinCode.getId(), rule)
          )
          .then((DonePipe<DmiTimeRestrictionHandle, DmiStatus, DmiException, Void>) handle ->
                  Dmi_AfiClient.disconnect()
          )
          .fail(
              e ->
                  Dmi_AfiClient.disconnect()
          );
    }

    // Without a rule, the single pin goes to the inherited setPinCodes, and no time read or
    // empty-bytes write happens here.
    return super.setPinCodes(Collections.singletonList(pinCode));
  }
}
