/*
 * Result pairing a dmi status with the list of access points from a Wi-Fi scan. The list is
 * returned as the same reference it was given.
 */
package com.welviro.dmi.models;

import com.welviro.dmi.Dmi_AfiClient_Bridge;

import java.util.List;

public class WifiScan extends DmiStatus {

    List<Dmi_AfiClient_Bridge.AccessPoint> accessPoints;

    public List<Dmi_AfiClient_Bridge.AccessPoint> getAccessPoints() {
        return this.accessPoints;
    }

    public WifiScan(Integer dmi_status, List<Dmi_AfiClient_Bridge.AccessPoint> accessPoints) {
        super(dmi_status);
        this.accessPoints = accessPoints;
    }

}
