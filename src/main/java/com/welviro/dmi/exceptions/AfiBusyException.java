/*
 * Exception that AfiException's status mapping returns for afi status 5, reported under dmi status
 * 18.
 */
package com.welviro.dmi.exceptions;

public class AfiBusyException extends AfiException{
    protected AfiBusyException(int afiError){
        super(afiError);
    }
}
