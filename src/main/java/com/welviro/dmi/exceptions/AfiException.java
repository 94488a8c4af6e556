/*
 * Exception for afi-level failures that keeps the raw afi error code and is always reported under
 * dmi status 18. getExceptionFromAfiStatusInteger turns an afi status into the matching subclass,
 * or into null. DmiException calls it when a dmi status is 18.
 */
package com.welviro.dmi.exceptions;

public class AfiException extends DmiException {

    private int afiError;
    public int getAfiError(){
        return afiError;
    }

    protected AfiException(int afiError){
        super(18); // dmi status for afi errors
        this.afiError = afiError;
    }

    protected AfiException(int afiError, String info){
        // The message is the info text, then the afi code, then the dmi suffix, so for 108 it ends
        // with ", afi error: 108, dmi status: 18".
        super(18, info+", afi error: "+ afiError);
        this.afiError = afiError;
    }

    /**
     * Codes that are not listed fall through to a plain AfiException. Its one-argument constructor
     * passes no text, so getMessage returns null for it.
     */
    static public AfiException getExceptionFromAfiStatusInteger(int afiStatus){
        switch (afiStatus) {
            case 10:
            case 7:
                // Statuses 10 and 7 produce null, so the caller has no exception to throw.
                return null;
            case 5: //busy
                return new AfiBusyException(afiStatus);
            case 64: //NOT_PERMITTED
            case 65: //client NOT_LOGGED_IN
            case 94: //TIME_VALID_FROM_FAILED
                return new AfiNotEnoughPermissionsException(afiStatus);
            case 95: //TIME_VALID_TO_FAILED
            case 105: //SIGNATURE_INVALID_ERROR
                return new AfiNotEnoughPermissionsException(afiStatus);
            case 108: //device enrolled on another host
                return new AfiCertificateException(afiStatus, "provisioning certificate error, device was enrolled on another host");
            default:
                break;
        }
        return new AfiException(afiStatus);
    }
}
