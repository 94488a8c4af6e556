/*
 * Result holding a dmi status together with a role code, a serial number object and a product type
 * code. The getters expose all of them without further interpretation.
 */
package com.welviro.dmi.models;

import com.welviro.dmi.Dmi_SerialNumber;

public class DevicePairing extends DmiStatus {

    private int role;
    private Dmi_SerialNumber serialId;
    private int product_type;

    public int getRole() {
        return role;
    }

    public int getProduct_type() {
        return product_type;
    }

    public Dmi_SerialNumber getSerialId() {
        return serialId;
    }

    public DevicePairing(Integer dmi_status, int role, Dmi_SerialNumber serialId, int product_type){
        super(dmi_status);
        this.role = role;
        this.serialId = serialId;
        this.product_type = product_type;
    }
}
