/*
 * Result holding the dmi status, the number of pin code slots, and the minimum and maximum pin
 * code lengths. Each value is stored exactly as passed and exposed by its own getter.
 */
package com.welviro.dmi.models;

public class PinCodeInformation extends DmiStatus{

    private final int numberOfPinCodeSlots;
    private final int pinCodeMinumumLength;
    private final int pinCodeMaximumLength;

    public int getNumberOfPinCodeSlots() {
        return numberOfPinCodeSlots;
    }

    public int getPinCodeMinumumLength() {
        return pinCodeMinumumLength;
    }

    public int getPinCodeMaximumLength() {
        return pinCodeMaximumLength;
    }

    public PinCodeInformation(int dmi_status, int numberOfPinCodeSlots, int pinCodeMinumumLength, int pinCodeMaximumLength){
        super(dmi_status);
        this.numberOfPinCodeSlots = numberOfPinCodeSlots;
        this.pinCodeMinumumLength = pinCodeMinumumLength;
        this.pinCodeMaximumLength = pinCodeMaximumLength;
    }
}
