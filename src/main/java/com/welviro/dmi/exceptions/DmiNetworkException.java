/*
 * Exception that the dmi status mapping builds for a lost connection (15) and for no reply (11),
 * with different texts.
 */
package com.welviro.dmi.exceptions;

public class DmiNetworkException extends DmiException {
    protected DmiNetworkException(int dmi_status, String addInfo){
        super(dmi_status, addInfo);
    }
}
