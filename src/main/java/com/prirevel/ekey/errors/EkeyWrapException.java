/*
 * Unchecked wrapper in which each constructor fills one of two exception fields and leaves the
 * other null; it maps whichever is set to a device status.
 */
package com.prirevel.ekey.errors;

import com.pelratro.webservices.danaserver.ApiException;
import com.welviro.dmi.exceptions.DmiException;
import com.prirevel.devices.models.DanaDevice;

public class EkeyWrapException extends RuntimeException {

    private final DmiException dmiException;
    private final ApiException apiException;

    public EkeyWrapException(DmiException dmiException){
        this.dmiException = dmiException;
        this.apiException = null;
    }

    public EkeyWrapException(ApiException apiException ){
        this.dmiException = null;
        this.apiException = apiException;
    }

    public DmiException getDmiException(){

        return this.dmiException;
    }

    public ApiException getApiException(){

        return this.apiException;
    }

    /**
     * The API exception wins when set and its HTTP code picks the status; otherwise the status
     * comes from the device-interface exception.
     */
    public DanaDevice.Status getDanaDeviceStatus(){

        //Status from the HTTP result code
        if(this.apiException != null)
            return DanaDevice.Status.statusFromHttpResultCode(this.apiException.getCode());

        return DanaDevice.Status.getStatusFromDmiException(this.dmiException);
    }
}
