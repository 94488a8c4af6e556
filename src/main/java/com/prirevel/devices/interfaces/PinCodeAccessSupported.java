package com.prirevel.devices.interfaces;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiPinCodesTimeRestrictionRules;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.DmiTimeRestrictionHandle;
import com.welviro.dmi.models.PinCode;
import com.welviro.dmi.models.PinCodeInformation;
import com.welviro.dmi.models.PinCodeSettings;
import com.welviro.dmi.models.PinCodeTimeRestrictionRule;
import com.welviro.dmi.models.PinCodes;

import java.util.List;
import java.util.Map;

import org.jdeferred.Promise;

/**
 * Promise-based pin code access: general settings, the pin codes themselves, and time restriction
 * rules per pin code.
 */
public interface PinCodeAccessSupported {

    /**
     * Gets the device's pin code access general settings
     *
     * @return the pin code settings
     */
    Promise<PinCodeSettings, DmiException, Void> getPinCodeSettings();

    /**
     * Sets the device's pin code access general settings
     *
     * @param settings lock settings to write
     * @return the status of the operation
     * @see #getPinCodeSettings()
     */
    Promise<DmiStatus, DmiException, Void> setPinCodeSettings(Map<PinCodeSettings.PinCodeSetting, Integer> settings);

    /**
     * Gets the devices pin code access information
     *
     * @return pin code information
     */
    Promise<PinCodeInformation, DmiException, Void> getPinCodeInformation();

    /**
     * Sets the pin codes to be programmed in the lock.
     *
     * @param newPinCodes all pin codes that will be programmed in the lock
     * @return the status of the operation
     * @see #getPinCodeInformation()
     */
    Promise<DmiStatus, DmiException, Void> setPinCodes(List<PinCode> newPinCodes);

    /**
     * Deletes the given PinCode Rule.
     * @param ruleFor the id of the rule to delete
     * @return the status of the operation
     */
    Promise<DmiStatus, DmiException, Void> deletePinCodeRule(int ruleFor);

    /**
     * Gets all pin codes of the lock device.
     * @return all pin codes
     */
    Promise<PinCodes, DmiException, Void> getPinCodes();

    /**
     * Gets all rules associated with a PinCode.
     * @param pinCodeId the PinCode ID
     * @return the rules for the given pincode.
     */
    Promise<DmiPinCodesTimeRestrictionRules, DmiException, Void> getRulesForPinCode(int pinCodeId);

    /**
     * Sets a PinCode together with its rule.
     * @param code the PinCode itself
     * @param rule the rule for the pincode
     * @return the status of the operation
     */
    Promise<DmiStatus, DmiException, Void> setPinAndRuleForPinCode(PinCode code, PinCodeTimeRestrictionRule rule);


    /**
     * Creates a rule for the given PinCode.
     * @param pinCodeId the PinCode ID
     * @param rule the rule for the pincode
     * @return the rule handle
     */
    Promise<DmiTimeRestrictionHandle, DmiException, Void> setRuleForPinCode(int pinCodeId, PinCodeTimeRestrictionRule rule);

}
