/*
 * One void identify call that takes a DanaDevice.Continuation.
 */
package com.prirevel.devices.interfaces;

import com.prirevel.devices.models.DanaDevice;

public interface IdentifiableDevice {

    void identify(DanaDevice.Continuation continuation);
}
