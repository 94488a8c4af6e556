/*
 * One pin code slot: an id, a status code and the digits as bytes. The constants name status codes
 * 0 to 3. toString prints the status name and the digits joined as decimal text.
 */
package com.welviro.dmi.models;

public class PinCode {
    public static final int AFI_CLASS_PIN_CODES_STATUS_UNKNOWN = 0;
    public static final int AFI_CLASS_PIN_CODES_STATUS_CLEARED = 1;
    public static final int AFI_CLASS_PIN_CODES_STATUS_ENABLED = 2;
    public static final int AFI_CLASS_PIN_CODES_STATUS_DISABLED = 3;

    private final int id;
    private final int status;
    /**
     * May be null. getPinCodeBytes and getPinCodeString treat null as no digits.
     */
    private byte[] pinCodeBytes;

    public PinCode(int id, int status, byte[] pinCodeBytes){
        this.id = id;
        this.status = status;
        this.pinCodeBytes = pinCodeBytes;
    }

    @Override
    public String toString(){
        return "PinCode, {id:"+id+",status:"+statusIntToString(status)+",digits: ["+getPinCodeString()+"]}";
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public byte[] getPinCodeBytes() {
        if(pinCodeBytes == null)
            return new byte[0];
        else
            return pinCodeBytes;
    }

    /**
     * Each byte is written as its unsigned decimal value with no separator. {1, 2, 3, 4} gives
     * "1234", and a byte of 12 adds "12".
     */
    public String getPinCodeString(){
        if (pinCodeBytes == null)
            return "";
        StringBuilder builder = new StringBuilder();
        for(byte b : pinCodeBytes) {
            builder.append(Integer.toString(b & 0xFF));
        }
        return builder.toString();
    }

    private String statusIntToString(int status){
        switch(status){
            case AFI_CLASS_PIN_CODES_STATUS_CLEARED:
                return "CLEARED";
            case AFI_CLASS_PIN_CODES_STATUS_ENABLED:
                return "ENABLED";
            case AFI_CLASS_PIN_CODES_STATUS_DISABLED:
                return "DISABLED";
        }
        // Status 0 and any code outside 1 to 3 end up here, for example "UNKNOWN (7)".
        return "UNKNOWN ("+status+")";
    }
}
