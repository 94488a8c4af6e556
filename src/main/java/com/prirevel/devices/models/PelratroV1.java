/*
 * Chooses a lock model's available settings from the firmware string in its key: listed firmware
 * releases omit BRAKE_AND_GO_BACK.
 */
package com.prirevel.devices.models;

import com.prirevel.devices.interfaces.SettingsOperationTestable;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLV2Key;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PelratroV1 extends MWMLock implements SettingsOperationTestable {
  PelratroV1(DLV2Key key) {
    super(key);
  }

  /**
   * Matches by substring, so v2.1.10 also matches through v2.1.1, and v2.0.150 through v2.0.15; a
   * null MCU throws NullPointerException.
   */
  private boolean woBrNGoBack(String MCU){
    String[] notBrLocks = {
        "v2.1.3",
        "v2.1.2",
        "v2.1.1",
        "v2.1.0",
        "v2.0.15"
    };

    for (String notBrLock : notBrLocks) {
      if (MCU.contains(notBrLock)) return true;
    }

    return false;
  }

  @Override
  public List<LockSetting> getValidLockSettings() {

    // A match returns the five settings without BRAKE_AND_GO_BACK, otherwise all six. Both lists
    // come from Arrays.asList and are fixed-size, so callers cannot add or remove entries.
    boolean withoutBrandAndGoBackFeature = woBrNGoBack(((DLV2Key) key).getMCU());

    if (withoutBrandAndGoBackFeature) {
      return Arrays.asList(
          LockSetting.DIRECTION,
          LockSetting.SPEED,
          LockSetting.DEGREES,
          LockSetting.AUTO_LOCK_TIMER,
          LockSetting.SOUND
      );
    } else {
      return Arrays.asList(
          LockSetting.DIRECTION,
          LockSetting.SPEED,
          LockSetting.DEGREES,
          LockSetting.BRAKE_AND_GO_BACK,
          LockSetting.AUTO_LOCK_TIMER,
          LockSetting.SOUND
      );
    }
  }


  @Override
  public void saveSettingsAndOperate(Map<LockSetting, Integer> settings, DanaDevice.Continuation lockOperationCallback) {
    super.saveSettingsAndOperate(settings, lockOperationCallback);
  }
}
