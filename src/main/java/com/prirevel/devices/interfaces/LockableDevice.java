/*
 * Lock control: getLockState returns a DLDevice.LockState directly, while lock and unlock are void
 * and take a DanaDevice.Continuation.
 */
package com.prirevel.devices.interfaces;

import com.prirevel.devices.models.DLDevice;
import com.prirevel.devices.models.DanaDevice;

public interface LockableDevice {

    DLDevice.LockState getLockState();

    void lock(DanaDevice.Continuation continuation);

    void unlock(DanaDevice.Continuation continuation);
}
