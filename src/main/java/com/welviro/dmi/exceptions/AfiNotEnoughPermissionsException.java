/*
 * Permission-related afi exception whose message starts with a readable name for the afi code. For
 * example, 65 gives "afi client NOT_LOGGED_IN, afi error: 65, dmi status: 18".
 */
package com.welviro.dmi.exceptions;

public class AfiNotEnoughPermissionsException extends AfiException{

    protected AfiNotEnoughPermissionsException(int afiError){
        super(afiError, getAfiErrorDescription(afiError));
    }

    static String getAfiErrorDescription(int afi_status){
        switch (afi_status) {
            case 64:
                return "afi NOT_PERMITTED";
            case 65:
                return "afi client NOT_LOGGED_IN";
            case 94:
                return "afi TIME_VALID_FROM_FAILED";
            case 95:
                return "afi TIME_VALID_TO_FAILED";
            case 105:
                return "afi SIGNATURE_INVALID_ERROR";
            default:
                break;
        }
        // A code with no name, for example 7, yields "afi error code 7".
        return "afi error code "+afi_status;
    }
}
