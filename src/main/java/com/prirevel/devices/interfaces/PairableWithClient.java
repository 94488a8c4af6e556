/*
 * Manages pairing with a client device through jdeferred Promises that resolve with DMI models or
 * reject with DmiException: the pairing is read as a DevicePairing, set by serial number, or
 * unset.
 */
package com.prirevel.devices.interfaces;

import com.welviro.dmi.Dmi_SerialNumber;
import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DevicePairing;
import com.welviro.dmi.models.DmiStatus;

import org.jdeferred.Promise;

public interface PairableWithClient {

    /**
     * Gets the paired client device
     *
     * @return the paired client device
     */
    Promise<DevicePairing, DmiException, Void> getPairedDevice();

    Promise<DmiStatus, DmiException, Void> setPairedDevice(Dmi_SerialNumber serialNumber);

    Promise<DmiStatus, DmiException, Void> unsetPairedDevice(boolean deleteConnection);
}
