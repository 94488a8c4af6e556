/*
 * Result pairing a dmi status with a list of PinCode entries, which is returned as stored.
 */
package com.welviro.dmi.models;

import java.util.List;

public class PinCodes extends DmiStatus {

    List<PinCode> pinCodes;

    public List<PinCode> getPinCodes() {
        return this.pinCodes;
    }

    public PinCodes(Integer dmi_status, List<PinCode> pinCodes) {
        super(dmi_status);
        this.pinCodes = pinCodes;
    }

}
