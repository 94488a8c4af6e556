/*
 * Base runtime exception for dmi failures that keeps the numeric dmi status.
 * getExceptionFromDmiStatusInteger maps a status to a subclass and returns null for 0. For status
 * 18 it reads the client's last afi error and hands it to AfiException's mapping, which can itself
 * return null. Statuses that are not listed get a generic DmiException whose text comes from
 * dmi_status.getStringRepresentation.
 */
package com.welviro.dmi.exceptions;

import android.util.Log;

import com.welviro.dmi.Dmi_AfiClient;
import com.welviro.dmi.dmi_status;

public class DmiException extends RuntimeException{
    private int dmi_status_int;
    /**
     * This field stays null when the status-only constructor is used. getMessage returns this
     * field, not the superclass message.
     */
    protected String message;

    public int getDmiError(){
        return this.dmi_status_int;
    }

    protected DmiException(int dmi_status_int){
        this.dmi_status_int = dmi_status_int;
    }

    protected DmiException(int dmi_status_int, String info){
        // For (19, "Already Connected") both the superclass message and this field read "Already
        // Connected, dmi status: 19".
        super(info+", dmi status: "+dmi_status_int);
        this.dmi_status_int = dmi_status_int;
        this.message = info+", dmi status: "+dmi_status_int;
    }

    @Override
    public String getMessage(){
        return message;
    }

    static public DmiException getExceptionFromDmiStatusInteger(int dmi_status_integer){
        switch (dmi_status_integer) {
            case 18: //afi error, details come from the afi client
                int lastAfiError = Dmi_AfiClient.lastAfiError();
                Log.i("AFIAFI", "afi error: " + lastAfiError);
                return AfiException.getExceptionFromAfiStatusInteger(lastAfiError);
            case 19: //already connected
                return new DmiException(dmi_status_integer, "Already Connected");
            case 15: //connection lost
                return new DmiNetworkException(dmi_status_integer, "Lost connection to host");
            case 9: //unsupported
                return new DmiNotImplementedException(dmi_status_integer, "Operation not supported, FW upgrade may be required");
            case 11: //no reply
                return new DmiNetworkException(dmi_status_integer, "No reply from host -> Lost Connection");
            case 4: //busy
                return new DmiBusyException(dmi_status_integer);
            case 0: //no error
                return null;
            default:
                break;
        }
        return new DmiException(dmi_status_integer, dmi_status.getStringRepresentation(dmi_status_integer));
    }
}
