/*
 * Result pairing a dmi status with the integer handle of a time restriction rule.
 */
package com.welviro.dmi.models;

public class DmiTimeRestrictionHandle extends DmiStatus {
    private int handle;

    public int getHandle() {
        return handle;
    }

    public DmiTimeRestrictionHandle(int status, int handle){
        super(status);
        this.handle = handle;
    }

}
