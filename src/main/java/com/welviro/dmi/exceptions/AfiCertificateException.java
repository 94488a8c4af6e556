/*
 * Exception that the afi status mapping returns for afi status 108, with a provisioning
 * certificate message.
 */
package com.welviro.dmi.exceptions;

public class AfiCertificateException extends AfiException{
    protected AfiCertificateException(int afiError, String additionalInfo){
        super(afiError, additionalInfo);
    }
}
