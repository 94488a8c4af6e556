/*
 * Exception for dmi status 9, an unsupported operation. Unlike its siblings, its constructor is
 * public.
 */
package com.welviro.dmi.exceptions;

public class DmiNotImplementedException extends DmiException {
    public DmiNotImplementedException(int dmi_status, String addInfo) {
        super(dmi_status, addInfo);
    }
}
