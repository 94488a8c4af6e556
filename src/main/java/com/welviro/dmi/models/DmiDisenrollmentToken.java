/*
 * Holds a dmi status and the raw disenrollment token bytes. The getter returns the stored array
 * itself, so changes a caller makes show through.
 */
package com.welviro.dmi.models;

public class DmiDisenrollmentToken extends DmiStatus {
    private final byte[] disenrollmentTokenBytes;

    public byte[] getDisenrollmentTokenBytes() {
        return disenrollmentTokenBytes;
    }

    public DmiDisenrollmentToken(Integer status, byte[] disenrollmentTokenBytes) {
        super(status);
        this.disenrollmentTokenBytes = disenrollmentTokenBytes;
    }
}
