/*
 * Calibration actions for a device: automatic calibration and setting the calibration point locked
 * or unlocked, each void and given a DanaDevice.Continuation.
 */
package com.prirevel.devices.interfaces;

import com.prirevel.devices.models.DanaDevice;

public interface Calibratable {

    void autoCalibrate(DanaDevice.Continuation continuation);

    void setCalibrationPointLocked(DanaDevice.Continuation continuation);

    void setCalibrationPointUnlocked(DanaDevice.Continuation continuation);
}
