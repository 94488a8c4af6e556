/*
 * Wraps the callback-style AfiClient_ and pin-code calls of the shared Dmi instance in jdeferred
 * promises. Each static method creates a DeferredObject and builds a continuation for it. The
 * continuation resolves it with a result model when the status it receives is not an error, and
 * rejects it with a DmiException otherwise. The method passes that continuation to the matching
 * getInstance() call and then checks the status that call returns at once. isError decides success
 * for both statuses, request bytes or TLV lists are built before the call, and reply bytes are
 * parsed inside the continuations.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.AfiException;
import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DevicePairing;
import com.welviro.dmi.models.DmiDeviceInformation;
import com.welviro.dmi.models.DmiDisenrollmentToken;
import com.welviro.dmi.models.DmiEnrollmentToken;
import com.welviro.dmi.models.DmiInputGetStates;
import com.welviro.dmi.models.DmiLockGetMechanismSettings;
import com.welviro.dmi.models.DmiOutputGetSettings;
import com.welviro.dmi.models.DmiOutputGetStates;
import com.welviro.dmi.models.DmiPinCodesTimeRestrictionRules;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.DmiTimeRestrictionHandle;
import com.welviro.dmi.models.DmiTimeStampStatus;
import com.welviro.dmi.models.PinCode;
import com.welviro.dmi.models.PinCodeInformation;
import com.welviro.dmi.models.PinCodeSettings;
import com.welviro.dmi.models.PinCodeTimeRestrictionRule;
import com.welviro.dmi.models.PinCodes;
import com.welviro.dmi.models.TimeZoneTransition;
import com.welviro.dmi.models.WifiScan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Every member is static and reaches the device layer through the inherited getInstance(), so
 * callers use the class without creating an instance.
 */
public class Dmi_jdeferred extends Dmi{
    /**
     * Private, so nothing outside the class can construct it; the constructor only forwards the
     * serial number to Dmi.
     */
    private Dmi_jdeferred(Dmi_SerialNumber serialNumber) throws RuntimeException{
        super(serialNumber);
    }

    /**
     * Returns true for every status except 0 and 16. Status 18 is also not an error when
     * getInstance().getLastAfiError() reports 7 or 16. For example, status 18 with last AFI error
     * 7 gives false, status 18 with last AFI error 3 gives true, and status 5 gives true without
     * reading the AFI error. The same test judges both the status a call returns at once and the
     * status later handed to its continuation.
     */
    private static boolean isError( int dmi_status ){
        boolean res = false;

        if( dmi_status != 0
                && dmi_status != 16 ){

            res = true;
            // The last AFI error is read only on this branch, so statuses other than 18 never
            // trigger the getInstance() lookup.
            if( dmi_status == 18 ){
                // Status 18 is not treated as an error when the last AFI error is 7 or 16
                if( getInstance().getLastAfiError() == 7 ||
                        getInstance().getLastAfiError() == 16 )
                    res = false;
            }
        }
        return res;
    }

    /**
     * Rejects the deferred only when the immediate status is an error. On success it does nothing
     * and leaves the deferred pending until the continuation settles it. The parameter is a raw
     * Deferred, so one helper serves every result type used in this class.
     */
    private static void handlePotentialError(int dmi_status,
                                             Deferred deferred){

        if( isError( dmi_status ) ){
            // The exception type is chosen from the status value by DmiException, so callers can
            // tell failures apart by the exception they receive in fail callbacks.
            DmiException dmiException = DmiException.
                    getExceptionFromDmiStatusInteger( dmi_status );

            deferred.reject( dmiException);
        }
    }

    /**
     * Builds the continuation shared by calls whose only result is a status. It resolves with a
     * DmiStatus wrapping the status when isError is false, and rejects with the exception mapped
     * from that status otherwise. The description only appears in the debug log line; callers pass
     * the AfiClient_ call name so log entries can be matched to calls.
     */
    private static Dmi.BasicContinuation getBasicContinuation( Deferred<DmiStatus, DmiException, Void> deferred,
                                                        String description ){
        Dmi.BasicContinuation basicContinuation = new Dmi.BasicContinuation() {
            @Override
            public void run(int dmiStatus) {
                // Logged before the status is judged, so failed continuations appear in the log as
                // well.
                DanaUtils.d("continuation applied: ", description, ", dmiStatus: ", dmiStatus);
                if( !isError( dmiStatus ) )
                    deferred.resolve( new DmiStatus( dmiStatus ) );
                else{
                    deferred.reject( DmiException.getExceptionFromDmiStatusInteger( dmiStatus ));
                }
            }
        };
        return basicContinuation;
    }

    /**
     * Holds the most recent AfiClient_Connect continuation; each connectJD call replaces it with
     * one bound to that call's own deferred.
     */
    private static Dmi.BasicContinuation connectContinuationJd;

    /**
     * Starts a connection to the device whose serial number bytes are passed to AfiClient_Connect.
     * The returned promise resolves with a DmiStatus when the continuation reports a non-error
     * status. It is rejected at once if AfiClient_Connect itself returns an error status, or later
     * if the continuation does.
     */
    static Promise<DmiStatus, DmiException, Void>connectJD( Dmi_SerialNumber serialNumber ){
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();

        // The continuation must exist before AfiClient_Connect runs, because the call receives it
        // as an argument and may run it after this method returns.
        connectContinuationJd = getBasicContinuation( deferred, "AfiClient_Connect" );

        int dmiStatus = getInstance().AfiClient_Connect(
                serialNumber.bytes,
                connectContinuationJd
                );

        DanaUtils.d("_DMI_ calling: AfiClient_Connect, dmiStatus: ", dmiStatus );
        // Only the immediate status is judged here; a success at this point leaves the outcome to
        // the continuation.
        handlePotentialError( dmiStatus, deferred );

        // jdeferred also runs done and fail callbacks attached after the deferred has settled, so
        // callers get the outcome whether the continuation fires before or after this return.
        return deferred.promise();
    }

    /**
     * Latest AfiClient_Disconnect continuation; overwritten on every disconnectJD call.
     */
    private static Dmi.BasicContinuation disconnectContinuationJd;
    /**
     * Same flow as connectJD, except that AfiClient_Disconnect takes only the continuation.
     */
    static Promise<DmiStatus, DmiException, Void> disconnectJD(){
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();

        disconnectContinuationJd = getBasicContinuation( deferred, "AfiClient_Disconnect" );

        int dmiStatus = getInstance().AfiClient_Disconnect( disconnectContinuationJd );

        DanaUtils.d("_DMI_ calling: AfiClient_Disconnect, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Latest AfiClient_DeviceIdentify continuation; overwritten on every identifyJd call.
     */
    private static Dmi.BasicContinuation identifyContinuationJd;

    /**
     * Status-only call. The promise resolves with a DmiStatus or is rejected with the exception
     * mapped from the first error status seen.
     */
    static Promise<DmiStatus, DmiException, Void> identifyJd(){
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();

        identifyContinuationJd = getBasicContinuation( deferred, "AfiClient_DeviceIdentify" );

        int dmiStatus = getInstance().AfiClient_DeviceIdentify( identifyContinuationJd );

        DanaUtils.d("_DMI_ calling: AfiClient_DeviceIdentify, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }



    /**
     * Latest AfiClient_AuthorityLogin continuation; overwritten on every afiLoginJd call.
     */
    private static Dmi.BasicContinuation afiLoginContinuationJd;

    /**
     * Passes afiKey to AfiClient_AuthorityLogin unchanged. The promise carries only the resulting
     * status, and nothing from the login reply beyond that status reaches the caller.
     */
    static Promise<DmiStatus, DmiException, Void> afiLoginJd(byte[] afiKey ){
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();

        afiLoginContinuationJd = getBasicContinuation( deferred, "AfiClient_AuthorityLogin" );

        int dmiStatus = getInstance().AfiClient_AuthorityLogin( afiKey, afiLoginContinuationJd  );

        DanaUtils.d("_DMI_ calling: AfiClient_AuthorityLogin, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Latest AfiClient_DeviceActivateDfuMode continuation; overwritten on every enableDfuModeJd
     * call.
     */
    private static Dmi.BasicContinuation enableDfuModeContinuationJd;

    /**
     * Status-only call with no arguments. It follows the same immediate-then-continuation error
     * checks as the other status calls.
     */
    static Promise<DmiStatus, DmiException, Void> enableDfuModeJd(){
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();

        enableDfuModeContinuationJd = getBasicContinuation( deferred,
                                                    "AfiClient_DeviceActivateDfuMode" );

        int dmiStatus = getInstance().AfiClient_DeviceActivateDfuMode( enableDfuModeContinuationJd  );

        DanaUtils.d("_DMI_ calling: AfiClient_DeviceActivateDfuMode, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;

    }

    /**
     * Latest AfiClient_TimeSetUtc continuation; overwritten on every setUtcTimeJd call.
     */
    private static Dmi.BasicContinuation setUtcTimeContinuationJd;

    /**
     * utcTimeInS is passed through as an int count of seconds. No range or sign check is made
     * here, so any int value reaches AfiClient_TimeSetUtc.
     */
    static Promise<DmiStatus, DmiException, Void> setUtcTimeJd( int utcTimeInS ){
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();

        setUtcTimeContinuationJd = getBasicContinuation( deferred, "AfiClient_TimeSetUtc" );

        int dmiStatus = getInstance().
                AfiClient_TimeSetUtc( utcTimeInS, setUtcTimeContinuationJd  );

        DanaUtils.d("_DMI_ calling: AfiClient_TimeSetUtc, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Serializes the UTC offset and the transition list with
     * Dmi_AfiClient_Time.getTimeZoneInformationBytes, then sends the bytes through
     * setTimeZoneInformationTlv. Its inline continuation resolves with a DmiStatus or rejects with
     * the mapped exception, like getBasicContinuation, but it is not kept in a field.
     */
    static Promise<DmiStatus,DmiException,Void> timeSetTimeZoneInformation(int utcOffsetInS,
                                                                          List<TimeZoneTransition>timeZoneTransitions){
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();


        // Encoding happens before any device call. An exception thrown by the encoder therefore
        // propagates to the caller instead of rejecting the promise.
        byte[] timeZoneInformationBytes = Dmi_AfiClient_Time.getTimeZoneInformationBytes( utcOffsetInS,
                timeZoneTransitions );

        int dmiStatus = getInstance().setTimeZoneInformationTlv( timeZoneInformationBytes,
                                new Dmi.BasicContinuation() {
            @Override
            public void run(int dmiStatus) {
                DanaUtils.d("continuation applied: AfiClient_TimeSetTimeZoneInformationTlv, dmiStatus: ", dmiStatus );
                if( !isError( dmiStatus ) )
                    deferred.resolve( new DmiStatus( dmiStatus ) );
                else{
                    DmiException dmiException = DmiException.getExceptionFromDmiStatusInteger( dmiStatus );

                    deferred.reject( dmiException );
                }
            }
        } );

        DanaUtils.d("_DMI_ calling: AfiClient_TimeSetTimeZoneInformationTlv, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Reads the device's local time. On success the continuation's status, year, month, day,
     * hours, minutes, seconds and weekday number are passed in that order to the
     * DmiTimeStampStatus constructor. On an error status none of the time values are used.
     */
    static Promise<DmiTimeStampStatus, DmiException, Void> getLocalTime( )
    {
        Deferred<DmiTimeStampStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiTimeStampStatus, DmiException, Void> promise = deferred.promise();

        int dmiStatus = getInstance().getLocalTime(
                new Dmi.BasicTimeStampContinuation() {
                    @Override
                    public void run( int dmiStatus, int year, int month, int day, int hours, int minutes,
                                     int seconds, int weekDayNumber) {
                        // Only the date part is logged; the time-of-day values appear only in the
                        // resolved object.
                        DanaUtils.d("continuation applied: AfiClient_TimeGetLocalTime, dmiStatus: ",
                                dmiStatus, ", y:",year, ", m:", month, ", d:", day );
                        if( !isError( dmiStatus ) )
                            deferred.resolve( new DmiTimeStampStatus( dmiStatus, year, month, day,
                                    hours, minutes, seconds, weekDayNumber ) );
                        else{
                            DmiException dmiException = DmiException.getExceptionFromDmiStatusInteger( dmiStatus );

                            deferred.reject( dmiException );
                        }
                    }
                } );

        DanaUtils.d("_DMI_ calling: AfiClient_TimeGetLocalTime, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );
        return promise;
    }

    /**
     * Latest AfiClient_LockSetSettings continuation; overwritten on every setLockSettingsjd call.
     */
    private static BasicContinuation setLockSettingsContinuationJd;

    /**
     * Encodes each map entry as three bytes: the setting's enum ordinal, a fixed 1, and the low 8
     * bits of the value. For example, ordinal 0 mapped to 5 plus ordinal 2 mapped to 300 yields 00
     * 01 05 02 01 2C, because 300 & 0xff is 44 (0x2C). Entries follow the map's iteration order,
     * and an empty map sends an empty array.
     */
    static Promise<DmiStatus, DmiException, Void> setLockSettingsjd(Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settings) {
        // Sized at exactly three bytes per entry, so the loop fills the whole array with no slack.
        byte[] settingBytes = new byte[ settings.size() * 3 ];
        int settingByteIndex = 0;

        for( Map.Entry<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> entry : settings.entrySet() ){
            settingBytes[ settingByteIndex++ ] = (byte)( entry.getKey().ordinal() & 0xff );
            settingBytes[ settingByteIndex++ ] = (byte)( 1 );
            // The Integer value is unboxed here, so a null value throws before anything is sent.
            // Values outside 0 to 255 keep only their low byte.
            settingBytes[ settingByteIndex++ ] = (byte)( entry.getValue() & 0xff );
        }
        // Both the map and its encoded hex are logged, which lets the ordinal-to-byte mapping be
        // checked against the request.
        DanaUtils.d("setLockSettings, settings: ", settings,
                ",\nsettingsBytes: ", DanaUtils.byteArrayToHexString( settingBytes ) );

        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();

        setLockSettingsContinuationJd = getBasicContinuation( deferred, "AfiClient_LockSetSettings" );

        int dmiStatus = getInstance().AfiClient_LockSetSettings( settingBytes, setLockSettingsContinuationJd  );

        DanaUtils.d("_DMI_ calling: AfiClient_LockSetSettings, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Latest AfiClient_LockGetSettings continuation; overwritten on every getLockSettingsJd call.
     */
    private static BasicArrayContinuation getLockSettingsContinuationJd;

    /**
     * Requests the settings in the set by sending each one's ordinal followed by a 0 byte, two
     * bytes per setting. The reply is read as a TLV sequence. Each entry with a positive tag
     * becomes a map key through AFI_LOCK_MECHANISM_SETTING.fromInt, with its value read by
     * valueAsNumber. An empty reply resolves with an empty map rather than rejecting.
     */
    static Promise<DmiLockGetMechanismSettings, DmiException, Void> getLockSettingsJd(Set<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING> settings) {
        // Two bytes per requested setting; a set of three settings gives a six-byte request.
        byte[] settingBytes = new byte[ settings.size() * 2 ];
        int settingByteIndex = 0;

        for( Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING entry : settings ){
            settingBytes[ settingByteIndex++ ] = (byte)( entry.ordinal() & 0xff );
            settingBytes[ settingByteIndex++ ] = (byte)( 0 );
        }
        DanaUtils.d( "settingsBytes: ",DanaUtils.byteArrayToHexString( settingBytes ) );

        Deferred<DmiLockGetMechanismSettings, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiLockGetMechanismSettings, DmiException, Void> promise = deferred.promise();

        getLockSettingsContinuationJd = new BasicArrayContinuation() {
            @Override
            public void run( int dmiStatus, byte[] data ) {
                DanaUtils.d("continuation applied: AfiClient_LockGetSettings, dmiStatus: ",
                        dmiStatus );
                if( !isError( dmiStatus ) ) {
                    // This local map shadows the settings parameter. It collects the device's
                    // reply, not the requested set.
                    Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settings = new HashMap<>();
                    // Guards the TLV parse, so a zero-length reply skips parsing and still
                    // resolves with the empty map.
                    if (data.length > 0) {
                        TLV tlvs = new TLV(data);
                        for (TLV tlv : tlvs) {
                            // Entries whose tag is 0 or less are dropped, so a reply holding only
                            // such entries also resolves with an empty map.
                            if (tlv.tag > 0) {
                                // If two entries map to the same setting, the later one overwrites
                                // the earlier in the HashMap.
                                settings.put((Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING.fromInt(tlv.tag)),
                                                    tlv.valueAsNumber());
                            }
                        }
                    }
                    deferred.resolve(new DmiLockGetMechanismSettings(dmiStatus, settings));
                }
                else
                    deferred.reject( DmiException.getExceptionFromDmiStatusInteger( dmiStatus ));
            }
        };

        int dmiStatus = getInstance().AfiClient_LockGetSettings( settingBytes, getLockSettingsContinuationJd );

        DanaUtils.d("_DMI_ calling: AfiClient_LockGetSettings, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Latest continuation for the LockOperate call with 2; overwritten on every unLockJd call.
     */
    private static BasicContinuation unLockContinuationJd;

    /**
     * Calls AfiClient_LockOperate with 2; lockJd follows the same path with 3. The number is also
     * put in the log description, so the two calls can be told apart in the log.
     */
    static Promise<DmiStatus, DmiException, Void> unLockJd(){
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();

        unLockContinuationJd = getBasicContinuation( deferred,"AfiClient_LockOperate 2" );

        int dmiStatus = getInstance().AfiClient_LockOperate( 2, unLockContinuationJd );

        DanaUtils.d("_DMI_ calling: AfiClient_LockOperate 2, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }
    /**
     * Latest continuation for the LockOperate call with 3; overwritten on every lockJd call.
     */
    private static BasicContinuation lockContinuationJd;

    /**
     * Identical to unLockJd apart from the operand 3 and its log description.
     */
    static Promise<DmiStatus, DmiException, Void> lockJd(){
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();

        lockContinuationJd = getBasicContinuation( deferred,"AfiClient_LockOperate 3" );

        int dmiStatus = getInstance().AfiClient_LockOperate( 3, lockContinuationJd );

        DanaUtils.d("_DMI_ calling: AfiClient_LockOperate 3, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Latest AfiClient_LockSetCalibrationPoint continuation; overwritten on every
     * setCalibrationPointJd call.
     */
    private static BasicContinuation setCalibrationPointContinuationJd;

    /**
     * The calibration point is appended to the log description, so a call with 4 logs
     * "AfiClient_LockSetCalibrationPoint 4". Otherwise the value is passed through unchecked.
     */
    static Promise<DmiStatus, DmiException, Void> setCalibrationPointJd( int calibrationPoint ){
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();

        setCalibrationPointContinuationJd = getBasicContinuation( deferred,
                "AfiClient_LockSetCalibrationPoint " + calibrationPoint );

        int dmiStatus = getInstance().
                AfiClient_LockSetCalibrationPoint( calibrationPoint,
                        setCalibrationPointContinuationJd );

        DanaUtils.d("_DMI_ calling: AfiClient_LockSetCalibrationPoint, dmiStatus: ",
                dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Latest AfiClient_LockInitiateAutoCalibration continuation; overwritten on every
     * initiateAutoCalibrationJd call.
     */
    private static BasicContinuation initiateAutoCalibrationContinuationJd;

    /**
     * Status-only call with no arguments. The promise resolves with a DmiStatus once the
     * continuation reports a non-error status.
     */
    static Promise<DmiStatus, DmiException, Void> initiateAutoCalibrationJd(){
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();

        initiateAutoCalibrationContinuationJd = getBasicContinuation( deferred,
                "AfiClient_LockInitiateAutoCalibration" );

        int dmiStatus = getInstance().
                AfiClient_LockInitiateAutoCalibration( initiateAutoCalibrationContinuationJd );

        DanaUtils.d("_DMI_ calling: AfiClient_LockInitiateAutoCalibration, dmiStatus: ",
                dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }


    /**
     * Latest AfiClient_AuthorityEnroll continuation; overwritten on every enrollJd call.
     */
    private static BasicArrayContinuation enrollContinuationJd;

    /**
     * Sends the token to AfiClient_AuthorityEnroll. On success it resolves with a
     * DmiEnrollmentToken built from the status and the byte array the continuation receives. Those
     * bytes go to the model as they arrive; nothing here checks their length or content.
     */
    static Promise<DmiEnrollmentToken, DmiException, Void> enrollJd( byte[] token ) {
        Deferred<DmiEnrollmentToken, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiEnrollmentToken, DmiException, Void> promise = deferred.promise();



        enrollContinuationJd = new BasicArrayContinuation() {
            @Override
            public void run( int dmiStatus, byte[] data ) {
                DanaUtils.d("continuation applied: AfiClient_AuthorityEnroll, dmiStatus: ", dmiStatus );

                if( !isError( dmiStatus ) )
                    deferred.resolve( new DmiEnrollmentToken(dmiStatus, data ) );
                else
                    deferred.reject( DmiException.getExceptionFromDmiStatusInteger( dmiStatus ));


            }
        };

        int dmiStatus = getInstance().AfiClient_AuthorityEnroll( token, enrollContinuationJd );

        DanaUtils.d("_DMI_ calling: AfiClient_AuthorityEnroll, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Latest AfiClient_AuthorityEnrollConfirm continuation; overwritten on every enrollConfirmJd
     * call.
     */
    private static Dmi.BasicContinuation enrollConfirmContinuationJd;

    /**
     * Passes afiKey to AfiClient_AuthorityEnrollConfirm and resolves with only a DmiStatus,
     * through the shared status continuation.
     */
    static Promise<DmiStatus, DmiException, Void> enrollConfirmJd( byte[] afiKey ){
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();

        enrollConfirmContinuationJd = getBasicContinuation( deferred,
                                        "AfiClient_AuthorityEnrollConfirm" );

        int dmiStatus = getInstance().
                AfiClient_AuthorityEnrollConfirm( afiKey, enrollConfirmContinuationJd );

        DanaUtils.d("_DMI_ calling: AfiClient_AuthorityEnrollConfirm, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Holds the continuation given to AfiClient_AuthorityDisenroll; each disenrollJd call replaces
     * it.
     */
    private static BasicArrayContinuation disenrollConfirmContinuationJd;

    /**
     * Takes no arguments. On success it resolves with a DmiDisenrollmentToken wrapping the status
     * and the returned bytes unparsed.
     */
    static Promise<DmiDisenrollmentToken, DmiException, Void> disenrollJd( ){
        Deferred<DmiDisenrollmentToken, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiDisenrollmentToken, DmiException, Void> promise = deferred.promise();


        disenrollConfirmContinuationJd = new BasicArrayContinuation() {
            @Override
            public void run( int dmiStatus, byte[] data ) {
                DanaUtils.d("continuation applied: AfiClient_AuthorityDisenroll, dmiStatus: ",
                        dmiStatus );
                if( !isError( dmiStatus ) )
                    deferred.resolve( new DmiDisenrollmentToken( dmiStatus, data ) );
                else
                    deferred.reject( DmiException.getExceptionFromDmiStatusInteger( dmiStatus ));
            }
        };

        int dmiStatus = getInstance().AfiClient_AuthorityDisenroll( disenrollConfirmContinuationJd );

        DanaUtils.d("_DMI_ calling: AfiClient_AuthorityDisenroll, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Latest AfiClient_BridgeWifiConnect continuation; overwritten on every bridgeWifiConnectJd
     * call.
     */
    private static Dmi.BasicContinuation wifiConnectContinuationJd;

    /**
     * Passes ssid and password as Strings to AfiClient_BridgeWifiConnect and resolves with a
     * DmiStatus.
     */
    static Promise<DmiStatus, DmiException, Void>
                        bridgeWifiConnectJd( String ssid, String password ){
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();

        wifiConnectContinuationJd = getBasicContinuation( deferred, "AfiClient_BridgeWifiConnect" );

        int dmiStatus = getInstance().AfiClient_BridgeWifiConnect(
                ssid,
                password,
                wifiConnectContinuationJd
        );

        // Only the SSID is written to the debug log; the password is left out.
        DanaUtils.d( "_DMI_ calling: AfiClient_BridgeWifiConnect, dmiStatus: ",
                dmiStatus, ", set SSID: ", ssid );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Latest AfiClient_BridgeWifiScan continuation; overwritten on every bridgeWifiScanJd call.
     */
    private static BasicArrayContinuation wifiScanContinuationJd;

    /**
     * On success the reply is parsed by AccessPoint.parseAccessPointsFromTLV into a list, and the
     * list is wrapped with the status in a WifiScan. On error it rejects with the mapped
     * exception. Unlike bridgeGetConnectWifiJd, there is no AFI-error case that turns a failure
     * into an empty result.
     */
    static Promise<WifiScan, DmiException, Void>
    bridgeWifiScanJd( ){
        Deferred<WifiScan, DmiException, Void> deferred = new DeferredObject<>();
        Promise<WifiScan, DmiException, Void> promise = deferred.promise();

        wifiScanContinuationJd = new BasicArrayContinuation() {
            @Override
            public void run(int dmiStatus, byte[] ssids) {
                DanaUtils.d("continuation applied: AfiClient_BridgeWifiScan, dmiStatus: ",
                        dmiStatus );
                if( !isError( dmiStatus ) ) {
                    List<Dmi_AfiClient_Bridge.AccessPoint> accessPointList =
                            Dmi_AfiClient_Bridge.AccessPoint.parseAccessPointsFromTLV(ssids);
                    WifiScan wifiScan = new WifiScan( dmiStatus, accessPointList );

                    deferred.resolve( wifiScan );
                }
                else {
                    DmiException dmiException = DmiException.getExceptionFromDmiStatusInteger( dmiStatus );

                    deferred.reject( dmiException );
                }
            }
        };

        int dmiStatus = getInstance().AfiClient_BridgeWifiScan( wifiScanContinuationJd  );

        DanaUtils.d( "_DMI_ calling: AfiClient_BridgeWifiScan, dmiStatus: ",
                dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Latest AfiClient_BridgeWifiDisconnect continuation; overwritten on every
     * bridgeWifiDisconnectJd call.
     */
    private static Dmi.BasicContinuation wifiDisconnectContinuationJd;

    /**
     * Status-only call with no arguments; it follows the shared status continuation path.
     */
    static Promise<DmiStatus, DmiException, Void>
    bridgeWifiDisconnectJd( ){
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();

        wifiDisconnectContinuationJd = getBasicContinuation( deferred,
                                            "AfiClient_BridgeWifiDisconnect" );

        int dmiStatus = getInstance().AfiClient_BridgeWifiDisconnect( wifiDisconnectContinuationJd  );

        DanaUtils.d( "_DMI_ calling: AfiClient_BridgeWifiDisconnect, dmiStatus: ",
                dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }


    /**
     * Latest AfiClient_ExtensionModuleInitiateSetNetworkState continuation; overwritten on every
     * call.
     */
    private static Dmi.BasicContinuation extensionModuleContinuationJd;

    /**
     * wifiAreaState is passed through as an int with no range check. The promise resolves with a
     * DmiStatus.
     */
    static Promise<DmiStatus, DmiException, Void> extensionModuleInitiateSetNetworkStateJd( int wifiAreaState  ){
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();

        extensionModuleContinuationJd = getBasicContinuation( deferred,
                "AfiClient_ExtensionModuleInitiateSetNetworkState" );

        int dmiStatus = getInstance().AfiClient_ExtensionModuleInitiateSetNetworkState( wifiAreaState,
                extensionModuleContinuationJd  );

        DanaUtils.d( "_DMI_ calling: AfiClient_ExtensionModuleInitiateSetNetworkState, dmiStatus: ",
                dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Latest AfiClient_DeviceGetInformation continuation; overwritten on every
     * deviceGetInformationJd call.
     */
    private static Dmi.BasicDeviceInformationContinuation informationContinuationJd;

    /**
     * Resolves with a DmiDeviceInformation built from the nine values the continuation receives,
     * with the version number as a String. Unlike most methods here, it checks the immediate
     * status inline rather than through handlePotentialError, with the same effect.
     */
    static Promise<DmiDeviceInformation, DmiException, Void>deviceGetInformationJd(){
        Deferred<DmiDeviceInformation, DmiException, Void> deferred = new DeferredObject<>();

        informationContinuationJd = new BasicDeviceInformationContinuation() {
            @Override
            public void run( int dmiStatus, int deviceClass, int hardwareType, int parameter1,
                             int parameter2, int dfCommsProtocolVersion, int mode,
                             int minimumModuleLoadersize, String versionNumber) {
                DanaUtils.d("continuation applied: Dmi_AfiClient_DeviceGetInformation, dmiStatus: ", dmiStatus );
                if( !isError( dmiStatus ) ) {

                    // Only a successful status reaches the constructor. An exception thrown while
                    // building DmiDeviceInformation is printed, and this branch then rejects the
                    // deferred.
                    try {
                        DmiDeviceInformation deviceInformation = new DmiDeviceInformation( dmiStatus,
                                deviceClass, hardwareType, parameter1,
                                parameter2, dfCommsProtocolVersion, mode,
                                minimumModuleLoadersize, versionNumber );
                        deferred.resolve( deviceInformation );
                    }catch( Exception e){
                        e.printStackTrace();
                        deferred.reject( DmiException.getExceptionFromDmiStatusInteger( dmiStatus ));
                    }
                }
                else
                    deferred.reject( DmiException.getExceptionFromDmiStatusInteger( dmiStatus ));

            }
        };

        int dmiStatus = getInstance().
                AfiClient_DeviceGetInformation( informationContinuationJd );

        DanaUtils.d(  "_DMI_ calling: AfiClient_DeviceGetInformation, dmiStatus: ", dmiStatus );


        // Same test as handlePotentialError: the deferred is rejected at once only when the call
        // itself reports an error.
        if( isError( dmiStatus ) )
            deferred.reject( DmiException.getExceptionFromDmiStatusInteger( dmiStatus ));

        return deferred.promise();
    }

    /**
     * Package-visible, unlike the private continuation fields above; replaced on each
     * outputsSetSettingJd call.
     */
    static BasicContinuation outputsSetSettingContinuationJd;

    /**
     * Turns each UniversalOutputSetting into a TLV through getAsTlvs and serializes the list in
     * input order with TLV.TlvToBytes. The result goes to AfiClient_OutputsSetOutputSettings, and
     * the promise resolves with only a DmiStatus.
     */
    static Promise<DmiStatus, DmiException, Void> outputsSetSettingJd( List<Dmi_AfiClient_UMV3.UniversalOutputSetting>
                                               universalOutputSettings ){
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();

        // The continuation is built before the payload here. Both steps finish before the device
        // call, so their order does not affect the outcome.
        outputsSetSettingContinuationJd = getBasicContinuation( deferred, "AfiClient_OutputsSetOutputSettings" );

        List<TLV> list = new ArrayList<>();
        for( Dmi_AfiClient_UMV3.UniversalOutputSetting uos :universalOutputSettings ){
            list.add(uos.getAsTlvs());
        }
        byte[] settingsBytes = TLV.TlvToBytes( list );
        DanaUtils.d( "settingsBytes: ",DanaUtils.byteArrayToHexString( settingsBytes ) );

        int dmiStatus = getInstance().
                AfiClient_OutputsSetOutputSettings( settingsBytes, outputsSetSettingContinuationJd );

        DanaUtils.d( "_DMI_ calling: AfiClient_OutputsSetOutputSettings, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Package-visible; holds the latest AfiClient_OutputsGetOutputSettings continuation.
     */
    static BasicArrayContinuation outputsGetSettingsContinuationJd;

    /**
     * Builds one request TLV per output. Its tag is the OutputID ordinal, and its value nests two
     * empty child TLVs tagged 1 and 2. The reply bytes are not parsed here: DmiOutputGetSettings
     * receives them as they are, together with the status.
     */
    static Promise<DmiOutputGetSettings, DmiException, Void> outputsGetSettingsJd(
                                List<Dmi_AfiClient_UMV3.OutputID>ids){
        Deferred<DmiOutputGetSettings, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiOutputGetSettings, DmiException, Void> promise = deferred.promise();

        List<TLV> list = new ArrayList<>();
        for( Dmi_AfiClient_UMV3.OutputID id : ids ){
            // For the output with ordinal 3, this produces a tag-3 TLV whose value holds empty
            // children 1 and 2. The ids list order sets the entry order.
            list.add( new TLV( id.ordinal (), new TLV(
                    1, new TLV[0] ),
                        new TLV(
                    2, new TLV[0]  )));
        }
        byte[] settingsBytes = TLV.TlvToBytes( list );
        DanaUtils.d( "settingsBytes: ",DanaUtils.byteArrayToHexString( settingsBytes ) );

        outputsGetSettingsContinuationJd = new BasicArrayContinuation() {
            @Override
            public void run( int dmiStatus, byte[] data ) {
                DanaUtils.d("continuation applied: AfiClient_OutputsGetOutputSettings, dmiStatus: ",
                        dmiStatus );
                if( !isError( dmiStatus ) )
                    deferred.resolve( new DmiOutputGetSettings( dmiStatus, data ) );
                else
                    deferred.reject( DmiException.getExceptionFromDmiStatusInteger( dmiStatus ));
            }
        };

        int dmiStatus = getInstance().
                AfiClient_OutputsGetOutputSettings( settingsBytes, outputsGetSettingsContinuationJd );

        DanaUtils.d( "_DMI_ calling: AfiClient_OutputsGetOutputSettings, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Package-visible; holds the latest AfiClient_OutputsOperate continuation.
     */
    static BasicContinuation outputsOperateContinuationJd;

    /**
     * Each map entry becomes one TLV whose tag is the OutputID ordinal and whose value is the
     * OutPutOperationValue ordinal. For example, output ordinal 1 mapped to operation ordinal 2
     * becomes TLV(1, 2). Iteration follows the map's key order.
     */
    static Promise<DmiStatus, DmiException, Void>outputsOperateJd
            (Map<Dmi_AfiClient_UMV3.OutputID, Dmi_AfiClient_UMV3.OutPutOperationValue> operations) {
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();

        List<TLV> list = new ArrayList<>();
        for( Dmi_AfiClient_UMV3.OutputID id : operations.keySet() ){
            // Looking up each key with get means a null operation value throws here, before any
            // bytes are sent.
            list.add( new TLV( id.ordinal(), operations.get( id ).ordinal() ));
        }
        byte[] operationTlvBytes = TLV.TlvToBytes( list );
        DanaUtils.d( "operationTlvBytes: ",
                DanaUtils.byteArrayToHexString( operationTlvBytes ) );

        outputsOperateContinuationJd = getBasicContinuation( deferred, "AfiClient_OutputsOperate" );

        int dmiStatus = getInstance().AfiClient_OutputsOperate( operationTlvBytes, outputsOperateContinuationJd );

        DanaUtils.d( "_DMI_ calling: AfiClient_OutputsOperate, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Package-visible; holds the latest AfiClient_OutputsGetStates continuation.
     */
    static BasicArrayContinuation outputGetStatesContinuationJd;

    /**
     * Like outputsGetSettingsJd, but each output's TLV nests only an empty child tagged 1. The
     * reply goes to DmiOutputGetStates unparsed.
     */
    static Promise<DmiOutputGetStates, DmiException, Void> outputsGetStatesJd( List<Dmi_AfiClient_UMV3.OutputID> ids ){
        Deferred<DmiOutputGetStates, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiOutputGetStates, DmiException, Void> promise = deferred.promise();

        List<TLV> list = new ArrayList<>();
        for( Dmi_AfiClient_UMV3.OutputID id : ids ){
            list.add( new TLV( id.ordinal (), new TLV(
                    1, new TLV[0] ) ));
        }
        byte[] outputStateTlvBytes = TLV.TlvToBytes( list );
        DanaUtils.d( "tlv( ids ): ", DanaUtils.byteArrayToHexString( outputStateTlvBytes ) );

        outputGetStatesContinuationJd = new BasicArrayContinuation() {
            @Override
            public void run( int dmiStatus, byte[] data ) {
                DanaUtils.d("continuation applied: AfiClient_OutputsGetStates, dmiStatus: ",
                        dmiStatus );
                if( !isError( dmiStatus ) )
                    deferred.resolve( new DmiOutputGetStates( dmiStatus, data ) );
                else
                    deferred.reject( DmiException.getExceptionFromDmiStatusInteger( dmiStatus ));
            }
        };

        int dmiStatus = getInstance().AfiClient_OutputsGetStates( outputStateTlvBytes, outputGetStatesContinuationJd  );

        DanaUtils.d( "_DMI_ calling: AfiClient_OutputsGetStates, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Package-visible; holds the latest AfiClient_InputsGetStates continuation.
     */
    static BasicArrayContinuation inputGetStatesContinuationJd;

    /**
     * Same request shape as outputsGetStatesJd but keyed by InputID ordinals. It resolves with
     * DmiInputGetStates wrapping the raw reply.
     */
    static Promise<DmiInputGetStates, DmiException, Void> inputsGetStatesJd( List<Dmi_AfiClient_UMV3.InputID> ids ){
        Deferred<DmiInputGetStates, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiInputGetStates, DmiException, Void> promise = deferred.promise();

        List<TLV> list = new ArrayList<>();
        for( Dmi_AfiClient_UMV3.InputID id : ids ){
            list.add( new TLV( id.ordinal (), new TLV(
                    1, new TLV[0] ) ));
        }
        byte[] inputStateTlvBytes = TLV.TlvToBytes( list );
        DanaUtils.d( "tlv( ids ): ", DanaUtils.byteArrayToHexString( inputStateTlvBytes ) );

        inputGetStatesContinuationJd = new BasicArrayContinuation() {
            @Override
            public void run( int dmiStatus, byte[] inputStatesTlv ) {
                DanaUtils.d("continuation applied: AfiClient_InputsGetStates, dmiStatus: ",
                        dmiStatus );
                if( !isError( dmiStatus ) )
                    deferred.resolve( new DmiInputGetStates( dmiStatus, inputStatesTlv ) );
                else
                    deferred.reject( DmiException.getExceptionFromDmiStatusInteger( dmiStatus ));
            }
        };

        int dmiStatus = getInstance().AfiClient_InputsGetStates( inputStateTlvBytes, inputGetStatesContinuationJd  );

        DanaUtils.d( "_DMI_ calling: AfiClient_InputsGetStates, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Latest AfiClient_AuthoritySetPairedDevices continuation; overwritten on every
     * setPairedDevice call.
     */
    private static BasicContinuation setPairedContinuationJd;

    /**
     * Encodes one pairing. Child TLV 1 holds the serial number bytes and child TLV 2 the product
     * type, and both are serialized into the value of an outer TLV tagged with the pairing role.
     * Only that one outer TLV is sent, so each call carries a single role's entry. The inline
     * continuation behaves like getBasicContinuation's.
     */
    static Promise<DmiStatus, DmiException, Void> setPairedDevice( com.welviro.dmi.models.DevicePairing pairedDevice ){
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();

        setPairedContinuationJd = new BasicContinuation() {
            @Override
            public void run( int dmiStatus ) {
                DanaUtils.d("continuation applied: AfiClient_AuthoritySetPairedDevices, dmiStatus: ",
                        dmiStatus );
                if( !isError( dmiStatus ) )
                    deferred.resolve( new DmiStatus( dmiStatus ) );
                else
                    deferred.reject( DmiException.getExceptionFromDmiStatusInteger( dmiStatus ));
            }
        };

        List<TLV> tlvs = new ArrayList<>();
        tlvs.add(  new TLV( 1, pairedDevice.getSerialId().bytes ) );
        tlvs.add(  new TLV( 2, pairedDevice.getProduct_type() ) );
        byte[] bytes = TLV.TlvToBytes( tlvs );
        // The role becomes the outer tag, so role 1 and role 2 produce differently tagged entries
        // around the same inner layout.
        TLV tlvPairing = new TLV( pairedDevice.getRole(), bytes );

        DanaUtils.d( "tlvPairing.bytes: ", DanaUtils.byteArrayToHexString( tlvPairing.bytes ) );

        int dmiStatus = getInstance().
                AfiClient_AuthoritySetPairedDevices( tlvPairing.bytes, setPairedContinuationJd );

        DanaUtils.d( "_DMI_ calling: AfiClient_AuthoritySetPairedDevices, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Package-visible; holds the latest AfiClient_AuthorityGetPairedDevices continuation.
     */
    static BasicArrayContinuation getPairedContinuationJd;
    /**
     * The role tags queried by getPairedDevice. The request holds one entry per element, in this
     * order, and the reply is scanned in the order the device returns it.
     */
    final static int roles[] = { 1, 2 };
    /**
     * Asks for tags 1 and 2 under each role in roles, then resolves with the first usable paired
     * device found in the reply. The promise resolves with null when no role entry carries a tag 1
     * serial. It is rejected only for an error status.
     */
    static Promise<DevicePairing, DmiException, Void> getPairedDevice(  ){
        Deferred<DevicePairing, DmiException, Void> deferred = new DeferredObject<>();

        List<TLV> tlvs = new ArrayList<>();
        for( int i : roles ){
            List<TLV> pairingTlvs = new ArrayList<>();
            // Each role's value nests empty children tagged 1 and 2, the same tags the reply
            // parser reads as serial and product type.
            pairingTlvs.add( new TLV( 1, new TLV[0] ));
            pairingTlvs.add( new TLV( 2, new TLV[0] ));
            byte[] tlvsAsBytes = TLV.TlvToBytes(pairingTlvs);
            tlvs.add( new TLV( i, tlvsAsBytes ) );
        }

        byte[] tlvBytes = TLV.TlvToBytes( tlvs );

        DanaUtils.d( "tlv( ids ): ", DanaUtils.byteArrayToHexString( tlvBytes ) );

        getPairedContinuationJd = new BasicArrayContinuation() {
            @Override
            public void run( int dmiStatus, byte[] data ) {
                DanaUtils.d("continuation applied: AfiClient_AuthorityGetPairedDevices, dmiStatus: ", dmiStatus );
                if( !isError( dmiStatus ) ) {

                    DanaUtils.i( "data: ", DanaUtils.byteArrayToHexString( data ) );
                    DevicePairing pairedDevice = null;
                    int zeroSerialSeen = 0;
                    // The reply is parsed as a sequence of role TLVs, and each role's value is
                    // parsed again as a nested TLV sequence.
                    TLV rolesTlv = new TLV( data );
                    for( TLV role : rolesTlv ) {
                        TLV tlvs = role.valueAsTLV();
                        DanaUtils.i("tlvs, tlv.len:  ", tlvs.length);
                        // Roles with no nested entries are skipped.
                        if (tlvs.length > 0) {
                            TLV serialTlv = tlvs.getTLvFromTag(1);
                            // A role without a tag 1 entry is skipped too; tag 2 is looked up only
                            // once tag 1 is present.
                            if (serialTlv != null) {
                                TLV pairedProductTypeTlv = tlvs.getTLvFromTag(2);
                                byte[] serialNumbers = serialTlv.valueAsBytes();
                                Dmi_SerialNumber pairedDeviceSerialNumber = new Dmi_SerialNumber(serialNumbers);

                                DanaUtils.i(" serial ", pairedDeviceSerialNumber.colonSeparatedString(),
                                        ", product: ", pairedProductTypeTlv.valueAsNumber() );
                                // Skip the first all-zero serial number
                                if( Arrays.equals( serialNumbers, new byte[]{0,0,0,0,0,0} ) && zeroSerialSeen <= 0 ){
                                    // zeroSerialSeen lets only one all-zero serial be skipped. If
                                    // roles 1 and 2 both report six zero bytes, role 1 is skipped
                                    // and role 2 resolves with the zero serial. Only a six-byte
                                    // array of zeros matches.
                                    zeroSerialSeen++;
                                    continue;
                                }


                                // role.tag becomes the pairing's role, so the caller learns which
                                // role the device was found under.
                                pairedDevice =
                                        new DevicePairing( dmiStatus, role.tag,
                                                pairedDeviceSerialNumber,
                                                pairedProductTypeTlv.valueAsNumber() );
                                // Resolving and returning at once stops the scan. When both roles
                                // carry a usable serial, the one that comes first in the reply
                                // wins.
                                deferred.resolve(pairedDevice);
                                return;
                            }
                        }
                    }
                    // Reached when every role was skipped. pairedDevice is still null here, so the
                    // promise resolves with null rather than rejecting.
                    deferred.resolve(pairedDevice);
                }
                else
                    deferred.reject( DmiException.getExceptionFromDmiStatusInteger( dmiStatus ));
            }
        };

        int dmiStatus = getInstance().
                AfiClient_AuthorityGetPairedDevices( tlvBytes, getPairedContinuationJd );

        DanaUtils.d( "_DMI_ calling: AfiClient_AuthorityGetPairedDevices, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return deferred.promise();
    }

    /**
     * Latest AfiClient_BridgeWifiGetAccessPoint continuation; overwritten on every
     * bridgeGetConnectWifiJd call.
     */
    private static Dmi.BasicArrayContinuation accessPointArrayContinuation;

    /**
     * Fetches access-point data with AfiClient_BridgeWifiGetAccessPoint and parses it with the
     * same AccessPoint parser as bridgeWifiScanJd into a WifiScan. Some error statuses in the
     * continuation resolve instead of rejecting.
     */
    static Promise<WifiScan, DmiException, Void>
    bridgeGetConnectWifiJd( ){
        Deferred<WifiScan, DmiException, Void> deferred = new DeferredObject<>();
        Promise<WifiScan, DmiException, Void> promise = deferred.promise();

        accessPointArrayContinuation = new BasicArrayContinuation() {
            @Override
            public void run(int dmiStatus, byte[] tlv) {
                DanaUtils.d("continuation applied: AfiClient_BridgeWifiGetAccessPoint, dmiStatus: ",
                        dmiStatus );


                if (!isError( dmiStatus ) ) {
                    List<Dmi_AfiClient_Bridge.AccessPoint> accessPointList =
                            Dmi_AfiClient_Bridge.AccessPoint.parseAccessPointsFromTLV(tlv);
                    WifiScan wifiScan = new WifiScan( dmiStatus, accessPointList );

                    deferred.resolve( wifiScan );
                }
                else {
                    DmiException dmiException = DmiException.getExceptionFromDmiStatusInteger( dmiStatus );

                    // For example, an AfiException whose getAfiError() is 10 resolves with status
                    // 0 and an empty list. An AfiException with any other AFI error, or another
                    // DmiException type, rejects. A failing immediate status still rejects through
                    // handlePotentialError, without this case.
                    if( dmiException == null ||
                            (dmiException instanceof AfiException &&
                                    ((AfiException)dmiException).getAfiError()==10) ) {

                        // No exception or AFI error 10: resolve with an empty list
                        deferred.resolve(new WifiScan(0, new ArrayList<Dmi_AfiClient_Bridge.AccessPoint>() ));
                    }
                    else
                        deferred.reject( dmiException );
                }
            }
        };

        int dmiStatus = getInstance().AfiClient_BridgeWifiGetAccessPoint(
                accessPointArrayContinuation
        );

        DanaUtils.d( "_DMI_ calling: AfiClient_BridgeWifiGetAccessPoint, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );

        return promise;
    }

    /**
     * Takes no arguments. Parsing of the reply is left to
     * Dmi_AfiClient_PinCodes.getPinCodeInformation, whose result is resolved as returned.
     */
    static Promise<PinCodeInformation, DmiException, Void>
    pinCodesGetInformation(){
        Deferred<PinCodeInformation, DmiException, Void> deferred = new DeferredObject<>();
        Promise<PinCodeInformation, DmiException, Void> promise = deferred.promise();

        int dmiStatus = getInstance().pinCodesGetInformation(
                new Dmi.BasicArrayContinuation() {
                    @Override
                    public void run(int dmiStatus, byte[] informationBytes) {
                        DanaUtils.d("continuation applied: pinCodesGetInformation, dmiStatus: ",
                                dmiStatus );
                        if( !isError( dmiStatus ) ) {
                            PinCodeInformation pinCodeInformation =
                                    Dmi_AfiClient_PinCodes.getPinCodeInformation(informationBytes);
                            deferred.resolve(pinCodeInformation);
                        }
                        else{
                            DmiException dmiException = DmiException.getExceptionFromDmiStatusInteger( dmiStatus );

                            deferred.reject( dmiException );
                        }
                    }
                } );

        DanaUtils.d("_DMI_ calling: pinCodesGetInformation, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );
        return promise;
    }

    /**
     *
     * @param settings Map containing the new settings
     * @return The result.
     */
    static Promise<DmiStatus, DmiException, Void>
    pinCodesSetSettings( Map<PinCodeSettings.PinCodeSetting, Integer> settings ){

        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();

        // The settings map is serialized before the call, so an exception from
        // getPinCodeSettingsBytes reaches the caller instead of rejecting the promise.
        byte[] serializedPinCodeSettings = Dmi_AfiClient_PinCodes.getPinCodeSettingsBytes( settings );

        int dmiStatus = getInstance().pinCodesSetSettings( serializedPinCodeSettings,
                new Dmi.BasicContinuation() {
                    @Override
                    public void run(int dmiStatus) {
                        DanaUtils.d("continuation applied: pinCodesSetSettings, dmiStatus: ",
                                dmiStatus );
                        if( !isError( dmiStatus ) ) {

                            deferred.resolve(new DmiStatus( dmiStatus) );
                        }
                    else{
                        DmiException dmiException = DmiException.getExceptionFromDmiStatusInteger( dmiStatus );

                        deferred.reject( dmiException );
                    }
                    }
                } );


        DanaUtils.d("_DMI_ calling: pinCodesSetSettings, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );
        return promise;
    }

    /**
     * The request lists the setting tags from getSettingsBytesToGet, which takes no arguments, so
     * every call asks for the same set. The reply becomes a map through getPinCodeSettings and is
     * wrapped with the status in PinCodeSettings.
     */
    static Promise<PinCodeSettings, DmiException, Void>
    pinCodesGetSettings(){
        Deferred<PinCodeSettings, DmiException, Void> deferred = new DeferredObject<>();
        Promise<PinCodeSettings, DmiException, Void> promise = deferred.promise();

        byte[] getTagsSerialized = Dmi_AfiClient_PinCodes.getSettingsBytesToGet();

        int dmiStatus = getInstance().pinCodesGetSettings(
                getTagsSerialized,
                new Dmi.BasicArrayContinuation() {
                    @Override
                    public void run(int dmiStatus, byte[] tlvData) {
                        DanaUtils.d("continuation applied: pinCodesGetSettings, dmiStatus: ",
                                dmiStatus );
                        if( !isError( dmiStatus ) ) {
                            Map<PinCodeSettings.PinCodeSetting, Integer> settings =
                                    Dmi_AfiClient_PinCodes.getPinCodeSettings(tlvData);

                            deferred.resolve(new PinCodeSettings( dmiStatus, settings) );
                        }
                        else{
                            DmiException dmiException = DmiException.getExceptionFromDmiStatusInteger( dmiStatus );

                            deferred.reject( dmiException );
                        }
                    }
                } );


        DanaUtils.d("_DMI_ calling: pinCodesGetSettings, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );
        return promise;
    }

    /**
     *
     * @param pinCodes the pin codes to set
     * @return The result.
     */
    static Promise<DmiStatus, DmiException, Void>
    pinCodesSetPinCodes( List<com.welviro.dmi.models.PinCode> pinCodes ){
        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiStatus, DmiException, Void> promise = deferred.promise();

        // Serializes the whole list with getPinCodeBytes before the call. The log line below is
        // fixed text, so no pin-code values are logged.
        byte[] pinCodeBytes = Dmi_AfiClient_PinCodes.getPinCodeBytes( pinCodes );

        DanaUtils.d( "pinCodes to set" );

        int dmiStatus = getInstance().pinCodesSetPinCodes( pinCodeBytes,
                new Dmi.BasicContinuation() {
                    @Override
                    public void run( int dmiStatus ) {
                        DanaUtils.d( "continuation applied: pinCodesSetPinCodes, dmiStatus: ",
                                dmiStatus );
                        if (!isError( dmiStatus )) {

                            deferred.resolve( new DmiStatus( dmiStatus ) );
                        }
                        else{
                            DmiException dmiException = DmiException.getExceptionFromDmiStatusInteger( dmiStatus );

                            deferred.reject( dmiException );
                        }
                    }
                } );

        DanaUtils.d( "_DMI_ calling: pinCodesSetPinCodes, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );
        return promise;
    }

    /**
     * Encodes the pin-code id and rule together with getPinCodeTimeRestrictionRuleBytes. On
     * success it resolves with a DmiTimeRestrictionHandle holding the status and the 16-bit value
     * the continuation receives.
     */
    static Promise<DmiTimeRestrictionHandle, DmiException, Void>
    pinCodesSetTimeRestrictionRule( int pinCodeId,
                                    PinCodeTimeRestrictionRule timeRestrictionRule ){

        Deferred<DmiTimeRestrictionHandle, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiTimeRestrictionHandle, DmiException, Void> promise = deferred.promise();

        byte[] restrictionRuleBytes = Dmi_AfiClient_PinCodes.getPinCodeTimeRestrictionRuleBytes(
                pinCodeId, timeRestrictionRule );

        // The rule's toString() is logged before sending; the encoded bytes are not.
        DanaUtils.d("pinCodeTimeRestrictionRule to set ", timeRestrictionRule.toString() );

        int dmiStatus = getInstance().pinCodesSetTimeRestrictionRuleTlv( restrictionRuleBytes,
                new Dmi.BasicUint16Continuation() {
                    @Override
                    public void run(int dmiStatus, int uint16) {
                        DanaUtils.d("continuation applied: pinCodesSetTimeRestrictionRule, dmiStatus: ",
                                dmiStatus, "handle: ", uint16 );
                        if( !isError( dmiStatus ) ) {

                            DmiTimeRestrictionHandle timeRestrictionHandle = new DmiTimeRestrictionHandle(
                                    dmiStatus, uint16 );

                            deferred.resolve(timeRestrictionHandle );
                        }
                        else{
                            DmiException dmiException = DmiException.getExceptionFromDmiStatusInteger( dmiStatus );

                            deferred.reject( dmiException );
                        }
                    }
                } );


        DanaUtils.d("_DMI_ calling: pinCodesSetTimeRestrictionRule, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );
        return promise;


    }

    /**
     * Passes pinCodeID to pinCodesGetTimeRestrictionRulesTlv and parses the TLV reply with
     * parsePinCodeTimeRestrictionRules into a DmiPinCodesTimeRestrictionRules.
     */
    static Promise<DmiPinCodesTimeRestrictionRules, DmiException, Void> getTimeRestrictionRules(
                                                                        int pinCodeID ){

        Deferred<DmiPinCodesTimeRestrictionRules, DmiException, Void> deferred = new DeferredObject<>();
        Promise<DmiPinCodesTimeRestrictionRules, DmiException, Void> promise = deferred.promise();

        int dmiStatus = getInstance().pinCodesGetTimeRestrictionRulesTlv( pinCodeID,
                new Dmi.BasicArrayContinuation() {
                    @Override
                    public void run(int dmiStatus, byte[] tlvs) {
                        // The raw reply is logged as hex before the status check, so it is logged
                        // even when the status is an error.
                        DanaUtils.d("continuation applied: getTimeRestrictionRules, dmiStatus: ",
                                dmiStatus, ", serialized: ", DanaUtils.byteArrayToHexString( tlvs ) );
                        if( !isError( dmiStatus ) ) {
                            DmiPinCodesTimeRestrictionRules rulesResult =
                                    new DmiPinCodesTimeRestrictionRules( dmiStatus,
                                            Dmi_AfiClient_PinCodes.parsePinCodeTimeRestrictionRules( tlvs ) );

                            deferred.resolve(rulesResult );
                        }
                        else{
                            DmiException dmiException = DmiException.getExceptionFromDmiStatusInteger( dmiStatus );

                            deferred.reject( dmiException );
                        }
                    }
                } );


        DanaUtils.d("_DMI_ calling: getTimeRestrictionRules, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );
        return promise;


    }

    /**
     * Logs the caller's id bytes as given, then converts them with getPinCodeIdBytesFromIds into
     * the request. The reply becomes a PinCode list through getPinCodesFromBytes and is wrapped
     * with the status in PinCodes.
     */
    static Promise<PinCodes, DmiException, Void>
    pinCodesGetPinCodes( byte[] pinCodeIds ){
        Deferred<PinCodes, DmiException, Void> deferred = new DeferredObject<>();
        Promise<PinCodes, DmiException, Void> promise = deferred.promise();

        DanaUtils.d( "pinCodeIndexs: ", DanaUtils.byteArrayToHexString( pinCodeIds ) );

        byte[] pinCodeIdBytes = Dmi_AfiClient_PinCodes.getPinCodeIdBytesFromIds( pinCodeIds );

        int dmiStatus = getInstance().pinCodesGetPinCodes( pinCodeIdBytes,
                new Dmi.BasicArrayContinuation() {
                    @Override
                    public void run(int dmiStatus, byte[] pinCodeBytes) {
                        DanaUtils.d("continuation applied: pinCodesGetPinCode, dmiStatus: ",
                                dmiStatus );
                        if( !isError( dmiStatus ) ) {
                            List<PinCode> pinCodes = Dmi_AfiClient_PinCodes.getPinCodesFromBytes( pinCodeBytes );
                            PinCodes pinCodesResult = new PinCodes( dmiStatus, pinCodes );

                            deferred.resolve( pinCodesResult );
                        }
                        else{
                            DmiException dmiException = DmiException.getExceptionFromDmiStatusInteger( dmiStatus );

                            deferred.reject( dmiException );
                        }
                    }
                } );


        DanaUtils.d("_DMI_ calling: pinCodesGetPinCode, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );
        return promise;
    }

    /**
     * Deletes a time restriction rule
     *
     * @param timeRestrictionRuleHandle handle of the rule to delete
     * @return The function return status
     */
    static Promise<DmiStatus, DmiException, Void> deletePinCodeRule( int timeRestrictionRuleHandle ){

        Deferred<DmiStatus, DmiException, Void> deferred = new DeferredObject<>();

        DanaUtils.d( "delete rule, rule handle: ", timeRestrictionRuleHandle );
        // The handle is passed to pinCodesDeleteTimeRestrictionRule unchanged. The inline
        // continuation resolves with a DmiStatus or rejects like getBasicContinuation, and it is
        // not kept in a field.
        int dmiStatus = getInstance().pinCodesDeleteTimeRestrictionRule( timeRestrictionRuleHandle,
                new Dmi.BasicContinuation() {
                    @Override
                    public void run(int dmiStatus) {
                        DanaUtils.d("continuation applied: pinCodesDeleteTimeRestrictionRule, dmiStatus: ",
                                dmiStatus );
                        if( !isError( dmiStatus ) )
                            deferred.resolve(new DmiStatus( dmiStatus ) );
                        else{
                            DmiException dmiException = DmiException.getExceptionFromDmiStatusInteger( dmiStatus );

                            deferred.reject( dmiException );
                        }
                    }
                } );


        DanaUtils.d("_DMI_ calling: pinCodesDeleteTimeRestrictionRule, dmiStatus: ", dmiStatus );
        handlePotentialError( dmiStatus, deferred );
        return deferred.promise();
    }

}
