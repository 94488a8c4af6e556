/*
 * Holds a dmi status and the enrollment token bytes, and hands back the stored array itself rather
 * than a copy.
 */
package com.welviro.dmi.models;

public class DmiEnrollmentToken extends DmiStatus{

    private final byte[] enrollmentTokenBytes;

    public byte[] getEnrollmentTokenBytes() {
        return enrollmentTokenBytes;
    }


    public DmiEnrollmentToken(Integer dmiStatusValue, byte[] enrollmentTokenBytes){
        super(dmiStatusValue);
        this.enrollmentTokenBytes = enrollmentTokenBytes;
    }
}
