/*
 * Exception for dmi status 4, built with no message, so getMessage returns null.
 */
package com.welviro.dmi.exceptions;

public class DmiBusyException extends DmiException {
    protected DmiBusyException(int dmi_status){
        super(dmi_status);
    }
}
