/*
 * Wraps a native "dmi" library behind one shared Java object. initialize builds that object, which
 * starts the native layer, sets its local address from a serial number and starts the AFI client.
 * Every static entry point then goes through getInstance. Bytes move over link layer 1:
 * dataReceived hands incoming bytes to native code, and setDataGeneratedCallback registers the
 * callback native code is given for that link. Each request method stores its continuation in its
 * own field, starts the native request, and runs the continuation itself when the native call
 * returns nonzero. Lists and maps are first encoded as TLVs, with enum ordinals as tags.
 */
package com.welviro.dmi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The static methods all act on the one instance kept in sharedInstance. The package-level request
 * methods further down are called on that same instance.
 */
public class Dmi {
    /**
     * Set by the first initialize call and never cleared in this class. While it is null,
     * getInstance() throws instead of returning an object.
     */
    private static Dmi sharedInstance;
    /**
     * Holds the callback handed to Dmi_Initialize in the constructor, which writes native log text
     * to the verbose log. setLogMessageGeneratedCallback later replaces this field.
     */
    private LogCallback logCallback;
    /**
     * The one link layer id used by both setDataGeneratedCallback and dataReceived, so the
     * interface that one creates is the one the other feeds.
     */
    public static final int DMI_LINK_LAYER_ID1 = 1;
    public final static int WELVIRO_MANUFACTURE_SPECIFIC_DATA = 456;
    public static final String readCharacteristicUUID = "BCE90003-C6EB-4FF8-BB6B-91CF6443C685";
    public static final String writeCharacteristicUUID = "BCE90002-C6EB-4FF8-BB6B-91CF6443C685";
    public static final String uartServiceUUID = "BCE90001-C6EB-4FF8-BB6B-91CF6443C685";

    /**
     * Native start-up entry. The constructor calls it before any other native method of this
     * class.
     */
    private native int Dmi_Initialize(LogCallback logCallBack);
    /**
     * Takes the raw bytes of a Dmi_SerialNumber. It is used once in the constructor and again
     * whenever updateLocalDmiAddress runs.
     */
    protected native int DmiNetworkLayer_SetLocalAddress(byte[] localAddress);
    public static void setEventLockMechanismCallback(Dmi_AfiClient.Event_LockMechanismCallbacks eventLockMechanismCallback) {}

    static {
        // When loading fails the error is only logged, so the class still loads. The first native
        // method called afterwards then fails with UnsatisfiedLinkError, as Java does for unlinked
        // native methods.
        try {
            System.loadLibrary("dmi");
            DanaUtils.i(  "Loaded dmi library");
        }
        catch (UnsatisfiedLinkError e) {
            DanaUtils.e(  "ERROR: Could not load native DMI library: ", e.getMessage());
        }
    }

    /**
     * Builds the instance only when none exists. A second call with another serial number keeps
     * the first instance and ignores the new argument, so updateLocalDmiAddress is the way to
     * change the address later.
     */
    private static void getInstance(Dmi_SerialNumber serialNumber) {
        if (sharedInstance == null) {
            sharedInstance = new Dmi(serialNumber);
        }
    }
    /**
     * Precondition for every static entry point other than initialize. Until initialize has run,
     * this throws a RuntimeException whose message names the method to call.
     */
    static Dmi getInstance() {
        if ( sharedInstance == null ) {
            throw new RuntimeException("Dmi is Not initialized, via 'Dmi.initialize(Dmi_SerialNumber)'");
        }
        return sharedInstance;
    }
    /**
     * Callers must run this before any other static method of this class.
     */
    public static void initialize(Dmi_SerialNumber serialNumber) {
        getInstance(serialNumber);
    }

    /**
     * Starts the native layer with a log callback first, then sets the local address from the
     * serial number's bytes, then starts the AFI client with an event handler. The return codes of
     * these three native calls are not read.
     */
    protected Dmi(Dmi_SerialNumber serialNumber) throws RuntimeException {
        DanaUtils.v(  "DMI ctor ");

        // Forwards each native log message to the verbose log.
        logCallback = (String message) -> {
            DanaUtils.v( message );
        };

        DanaUtils.v(  "Calling Dmi_Initialize" );
        // This is the same lambda object that the logCallback field holds.
        Dmi_Initialize( logCallback );

        DmiNetworkLayer_SetLocalAddress(serialNumber.bytes);

        DanaUtils.v(  "Calling Dmi_AfiClient_Initialize" );
        // Each event code from the AFI client is only written to the verbose log; nothing else is
        // told about it.
        AfiClient_Initialize((int eventCode) -> {
            DanaUtils.v(  "LockClientEventHandler event: ", eventCode );
        });

        DanaUtils.v(  "DMI ctor done ");
    }

    protected native int Dmi_NotifyNetworkInterface(int linkLayerId, int linkEvent);
    /**
     * Passes the caller's link layer id and event straight to native code and returns its status.
     * It needs initialize to have run first.
     */
    public static int notifyNetworkInterface( int linkLayerId, int linkEvent) {
        return Dmi.getInstance().Dmi_NotifyNetworkInterface(linkLayerId, linkEvent);
    }

    /**
     * Sets a new local address on the existing instance and returns the native status.
     */
    public static int updateLocalDmiAddress(Dmi_SerialNumber serialNumber) {
        return Dmi.getInstance().DmiNetworkLayer_SetLocalAddress(serialNumber.bytes);
    }

    protected native int Dmi_CreateNetworkInterface( int linkLayerId,
                                                   DataGeneratedCallback dataGeneratedCallback, PowerManagementCallback powerManagementCallback );
    /**
     * Package-level wrapper that returns the native status unchanged.
     */
    int createNetworkInterface( int linkLayerId, DataGeneratedCallback dataGeneratedCallback, PowerManagementCallback powerManagementCallback ) {
        return Dmi_CreateNetworkInterface(linkLayerId, dataGeneratedCallback, powerManagementCallback);
    }
    /**
     * Despite its name this creates the network interface on DMI_LINK_LAYER_ID1 and registers both
     * callbacks with native code. It returns the native status.
     */
    public static int setDataGeneratedCallback(DataGeneratedCallback dataGeneratedCallback, PowerManagementCallback powerManagementCallback) {
         return Dmi.getInstance().createNetworkInterface(Dmi.DMI_LINK_LAYER_ID1, dataGeneratedCallback, powerManagementCallback);
    }

    protected native int AfiClient_GetLastError();
    /**
     * Returns the AFI client's last error code as reported by native code.
     */
    int getLastAfiError() {
        return AfiClient_GetLastError();
    }

    protected native int Dmi_HandleNetworkInterfaceData( int linkLayerId, byte[] data );
    int handleNetworkInterfaceData( int linkLayerId, byte[] data ) {
        return Dmi_HandleNetworkInterfaceData(linkLayerId, data);
    }
    /**
     * Feeds the received bytes into the native layer on DMI_LINK_LAYER_ID1, the same id used by
     * setDataGeneratedCallback. It returns the native status.
     */
    public static int dataReceived( byte[] data ) {
        return Dmi.getInstance().handleNetworkInterfaceData(Dmi.DMI_LINK_LAYER_ID1, data);
    }
    /**
     * Replaces the stored logCallback on the shared instance. It throws if initialize has not run.
     */
    public static void setLogMessageGeneratedCallback( LogCallback logCallback ) {
        Dmi.getInstance().logCallback = logCallback;
    }

    protected native int AfiClient_Initialize( LockClientEventHandler lockClientEventHandler );
    /**
     * Receives event codes from the AFI client. The handler set up in the constructor only logs
     * them.
     */
    interface LockClientEventHandler {
        void run( int eventCode );
    }
    /**
     * Registered by setDataGeneratedCallback. It gets a link layer id and a byte array and returns
     * an int.
     */
    public interface DataGeneratedCallback {
        int run(int linkLayerId, byte[] data);
    };
    interface LogCallback {
        void run(String message);
    }
    /**
     * Registered together with DataGeneratedCallback. It gets a link layer id and a notification
     * event code.
     */
    public interface PowerManagementCallback {
        int run(int linkLayerId, int notificationEvent);
    }

    /* AfiClient connection. */

    protected native int AfiClient_Connect( byte[] serialNumber, BasicContinuation connectContinuation );
    /**
     * Like every continuation field below, this keeps the last continuation passed to its method
     * until the next call of that method replaces it. If a method is called twice before the first
     * request ends, only the later continuation stays stored.
     */
    BasicContinuation connectContinuation;
    /**
     * Shared by the request methods below: store the continuation, start the native request, and
     * on a nonzero return run the continuation right away with that code, then return the same
     * code. Example: if native code returns 5, connectContinuation.run(5) happens before connect
     * returns 5. The caller therefore sees an immediate failure through both channels.
     */
    int connect(Dmi_SerialNumber serialNumber, BasicContinuation connectContinuation ) {
        this.connectContinuation = connectContinuation;
        int ret = AfiClient_Connect(serialNumber.bytes, this.connectContinuation);
        if ( ret != 0 ) {
            connectContinuation.run(ret);
        }
        return ret;
    }

    protected native int AfiClient_Disconnect( BasicContinuation continuation );
    BasicContinuation disconnectContinuation;
    /**
     * Same store, call and fail pattern as connect. A nonzero native return runs
     * disconnectContinuation with that code before returning it.
     */
    int disconnect( BasicContinuation disconnectContinuation ) {
        this.disconnectContinuation = disconnectContinuation;
        int ret = AfiClient_Disconnect(this.disconnectContinuation);
        if ( ret != 0 ) {
            disconnectContinuation.run(ret);
        }
        return ret;
    }

    /* AfiClient device */

    protected native int AfiClient_DeviceIdentify( BasicContinuation continuation );
    BasicContinuation identifyContinuation;
    /**
     * Same pattern. identifyContinuation is separate from the connect and disconnect fields, so
     * starting an identify does not replace their stored continuations.
     */
    int identify( BasicContinuation identifyContinuation ) {
        this.identifyContinuation = identifyContinuation;
        int ret = AfiClient_DeviceIdentify(this.identifyContinuation);
        if ( ret != 0 ) {
            identifyContinuation.run(ret);
        }
        return ret;
    }

    protected native int AfiClient_AuthorityLogin( byte[] tlvBytes, BasicContinuation continuation );
    BasicContinuation afiLoginContinuation;
    /**
     * tlvBytes is passed through unchanged, so the caller builds the login TLV. A nonzero return
     * also goes to the continuation.
     */
    int afiLogin( byte[] tlvBytes, BasicContinuation afiLoginContinuation ) {
        this.afiLoginContinuation = afiLoginContinuation;
        int ret = AfiClient_AuthorityLogin(tlvBytes, this.afiLoginContinuation);
        if ( ret != 0 ) {
            afiLoginContinuation.run(ret);
        }
        return ret;
    }

    protected native int AfiClient_AuthorityGetPairedDevices( byte[] tlvBytes, BasicArrayContinuation continuation );
    protected native int AfiClient_AuthoritySetPairedDevices( byte[] tlvBytes, BasicContinuation continuation );

    protected native int AfiClient_DeviceActivateDfuMode( BasicContinuation continuation );
    BasicContinuation enableDfuModeContinuation;
    /**
     * Same store, call and fail pattern; the native request takes only the continuation.
     */
    int enableDfuMode( BasicContinuation enableDfuModeContinuation ) {
        this.enableDfuModeContinuation = enableDfuModeContinuation;
        int ret = AfiClient_DeviceActivateDfuMode(this.enableDfuModeContinuation);
        if ( ret != 0 ) {
            enableDfuModeContinuation.run(ret);
        }
        return ret;
    }


    /* Time */

    protected native int AfiClient_TimeSetUtc(
            int unixTime, BasicContinuation continuation );

    BasicContinuation setUtcTimeContinuation;

    /**
     * unixTime is a Java int, so second counts above Integer.MAX_VALUE cannot be passed. A nonzero
     * native return runs the continuation with that code.
     */
    int setUtcTime(int unixTime, BasicContinuation setUtcTimeContinuation ) {
        this.setUtcTimeContinuation = setUtcTimeContinuation;
        int ret = AfiClient_TimeSetUtc(unixTime, this.setUtcTimeContinuation);
        if ( ret != 0 ) {
            setUtcTimeContinuation.run(ret);
        }
        return ret;
    }

    protected native int AfiClient_TimeSetTimeZoneInformationTlv(
            byte[] serializedLocalTimeInformation, BasicContinuation continuation );
    BasicContinuation setTimeZoneInformationTlvContinuation;
    /**
     * Logs the serialized bytes and the continuation, then follows the same pattern. The bytes are
     * sent exactly as given.
     */
    int setTimeZoneInformationTlv(
            byte[] serializedLocalTimeInformation, BasicContinuation continuation ) {
        DanaUtils.d("serialized: ", serializedLocalTimeInformation, ", continuation: ", continuation );
        this.setTimeZoneInformationTlvContinuation = continuation;
        int ret = AfiClient_TimeSetTimeZoneInformationTlv(serializedLocalTimeInformation, this.setTimeZoneInformationTlvContinuation);
        if ( ret != 0 ) {
            continuation.run(ret);
        }
        return ret;
    }

    protected native int AfiClient_TimeGetLocaltime( BasicTimeStampContinuation continuation );
    BasicTimeStampContinuation getLocalTimeContinuation;
    /**
     * On an immediate failure the continuation gets the error code with every date and time field
     * set to 0. Callers should check the result before reading those fields.
     */
    int getLocalTime( BasicTimeStampContinuation continuation ) {
        this.getLocalTimeContinuation = continuation;
        int ret = AfiClient_TimeGetLocaltime(continuation);
        if ( ret != 0 ) {
            continuation.run(ret, 0, 0, 0, 0, 0, 0, 0);
        }
        return ret;
    }

    /* Lock */

    protected native int AfiClient_LockSetSettings(
            byte[] serializedSettings,
            BasicContinuation continuation );
    BasicContinuation setLockSettingsContinuation;

    /**
     * Each map entry becomes one TLV, with the setting's ordinal as tag and its Integer as value,
     * in the map's iteration order. The list is serialized by TLV.TlvToBytes and logged in hex
     * before sending. Because ordinals are the tags, reordering the enum constants changes the
     * bytes sent.
     */
    int setLockSettings(
            Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settings,
            BasicContinuation continuation ) {
        List<TLV> setTlvs = new ArrayList<>();
        for ( Map.Entry<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> setting : settings.entrySet() ) {
            setTlvs.add( new TLV( setting.getKey().ordinal(), setting.getValue() ) );
        }
        byte[] serializedSettings = TLV.TlvToBytes( setTlvs );
        DanaUtils.d("setLockSettings, settings: ", settings, ",\nsettingsBytes: ", DanaUtils.byteArrayToHexString( serializedSettings )  );
        this.setLockSettingsContinuation = continuation;
        // The continuation field is set just before the native call, so it is already stored when
        // native code receives the continuation.
        int ret = AfiClient_LockSetSettings( serializedSettings, this.setLockSettingsContinuation );
        if ( ret != 0 ) {
            continuation.run(ret);
        }
        return ret;
    }

    protected native int AfiClient_LockGetSettings(
            byte[] serializedSettings,
            BasicArrayContinuation continuation );
    BasicArrayContinuation getLockSettingsContinuation;
    /**
     * Builds a request of tag bytes only, with no values, for the settings to read. The result
     * comes back as raw bytes through the array continuation.
     */
    int getLockSettings(
            Set<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING> settings,
            BasicArrayContinuation continuation ) {
        // Uses two bytes per requested setting: the ordinal's low byte, then 0. Example: ordinals
        // 3 and 5 give {3, 0, 5, 0} in the set's iteration order, and an empty set gives an empty
        // array. Only the low 8 bits of an ordinal are kept.
        byte[] serializedSettings = new byte[ 2 * settings.size() ];
        int index = 0;
        for ( Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING setting : settings ) {
            serializedSettings[ index++ ] = (byte) (setting.ordinal() & 0xFF);
            serializedSettings[ index++ ] = 0;
        }
        DanaUtils.d("settingsBytes: ", DanaUtils.byteArrayToHexString( serializedSettings )  );
        this.getLockSettingsContinuation = continuation;
        int ret = AfiClient_LockGetSettings( serializedSettings, this.getLockSettingsContinuation );
        if ( ret != 0 ) {
            // An immediate failure delivers an empty array, not null.
            continuation.run(ret, new byte[0]);
        }
        return ret;
    }

    protected native int AfiClient_LockOperate( int operation, BasicContinuation continuation );
    BasicContinuation unLockContinuation;
    /**
     * unLock and lock both go through AfiClient_LockOperate and differ only in the fixed operation
     * code: 2 here and 3 in lock.
     */
    int unLock( BasicContinuation continuation ) {
        this.unLockContinuation = continuation;
        int ret = AfiClient_LockOperate( 2, unLockContinuation );
        if ( ret != 0 ) {
            continuation.run(ret);
        }
        return ret;
    }
    BasicContinuation lockContinuation;
    /**
     * Uses operation code 3. lockContinuation is a separate field from unLockContinuation, so a
     * lock call does not replace the stored unlock continuation.
     */
    int lock( BasicContinuation continuation ) {
        this.lockContinuation = continuation;
        int ret = AfiClient_LockOperate( 3, lockContinuation );
        if ( ret != 0 ) {
            continuation.run(ret);
        }
        return ret;
    }

    protected native int AfiClient_LockSetCalibrationPoint( int calibrationPoint, BasicContinuation continuation );
    BasicContinuation setCalibrationPointContinuation;
    /**
     * calibrationPoint is passed through unchanged. Immediate failure goes to the continuation as
     * well as the return value.
     */
    int setCalibrationPoint( int calibrationPoint, BasicContinuation continuation ) {
        this.setCalibrationPointContinuation = continuation;
        int ret = AfiClient_LockSetCalibrationPoint( calibrationPoint, setCalibrationPointContinuation );
        if ( ret != 0 ) {
            continuation.run(ret);
        }
        return ret;
    }

    protected native int AfiClient_LockInitiateAutoCalibration( BasicContinuation continuation );
    BasicContinuation initiateAutoCalibrationContinuation;
    /**
     * Same pattern with no request data; only the continuation is passed.
     */
    int initiateAutoCalibration( BasicContinuation continuation ) {
        this.initiateAutoCalibrationContinuation = continuation;
        int ret = AfiClient_LockInitiateAutoCalibration( initiateAutoCalibrationContinuation );
        if ( ret != 0 ) {
            continuation.run(ret);
        }
        return ret;
    }

    protected native int AfiClient_AuthorityEnroll( byte[] enrollmentPin, BasicArrayContinuation continuation );
    BasicArrayContinuation enrollContinuation;
    /**
     * enrollmentPin is passed as given. On an immediate failure the continuation gets the code and
     * an empty array.
     */
    int enroll( byte[] enrollmentPin, BasicArrayContinuation continuation ) {
        this.enrollContinuation = continuation;
        int ret = AfiClient_AuthorityEnroll( enrollmentPin, this.enrollContinuation );
        if ( ret != 0 ) {
            continuation.run(ret, new byte[0]);
        }
        return ret;
    }

    protected native int AfiClient_AuthorityEnrollConfirm( byte[] enrollmentConfirm, BasicContinuation continuation );
    BasicContinuation enrollConfirmContinuation;
    /**
     * enrollmentConfirm bytes are passed as given, with the usual failure path.
     */
    int enrollConfirm( byte[] enrollmentConfirm, BasicContinuation continuation ) {
        this.enrollConfirmContinuation = continuation;
        int ret = AfiClient_AuthorityEnrollConfirm( enrollmentConfirm, this.enrollConfirmContinuation );
        if ( ret != 0 ) {
            continuation.run(ret);
        }
        return ret;
    }

    protected native int AfiClient_AuthorityDisenroll( BasicArrayContinuation continuation );
    BasicArrayContinuation disenrollConfirmContinuation;
    /**
     * On an immediate failure the continuation gets the code and an empty array.
     */
    int disenroll( BasicArrayContinuation continuation ) {
        this.disenrollConfirmContinuation = continuation;
        int ret = AfiClient_AuthorityDisenroll( this.disenrollConfirmContinuation );
        if ( ret != 0 ) {
            continuation.run(ret, new byte[0]);
        }
        return ret;
    }

    protected native int AfiClient_BridgeWifiConnect( String ssid, String password, BasicContinuation continuation );
    BasicContinuation wifiConnectContinuation;
    /**
     * ssid and password strings go straight to native code without checks here.
     */
    int bridgeWifiConnect( String ssid, String password, BasicContinuation continuation ) {
        this.wifiConnectContinuation = continuation;
        int ret = AfiClient_BridgeWifiConnect( ssid, password, this.wifiConnectContinuation );
        if ( ret != 0 ) {
            continuation.run(ret);
        }
        return ret;
    }

    protected native int AfiClient_BridgeWifiScan( BasicArrayContinuation continuation );
    BasicArrayContinuation wifiScanContinuation;
    /**
     * An immediate failure passes an empty array to the continuation.
     */
    int bridgeWifiScan( BasicArrayContinuation continuation ) {
        this.wifiScanContinuation = continuation;
        int ret = AfiClient_BridgeWifiScan( this.wifiScanContinuation );
        if ( ret != 0 ) {
            continuation.run(ret, new byte[0]);
        }
        return ret;
    }

    protected native int AfiClient_BridgeWifiDisconnect( BasicContinuation continuation );
    BasicContinuation wifiDisconnectContinuation;
    /**
     * Same pattern; it has its own field, separate from the connect and scan continuations.
     */
    int bridgeWifiDisconnect( BasicContinuation continuation ) {
        this.wifiDisconnectContinuation = continuation;
        int ret = AfiClient_BridgeWifiDisconnect( this.wifiDisconnectContinuation );
        if ( ret != 0 ) {
            continuation.run(ret);
        }
        return ret;
    }

    protected native int AfiClient_ExtensionModuleGetSerialNumber( BasicArrayContinuation continuation );

    protected native int AfiClient_ExtensionModuleInitiateSetNetworkState( int networkState, BasicContinuation continuation );
    BasicContinuation extensionModuleContinuation;
    /**
     * networkState is an int passed unchanged.
     */
    int extensionModuleInitiateSetNetworkState( int networkState, BasicContinuation continuation ) {
        this.extensionModuleContinuation = continuation;
        int ret = AfiClient_ExtensionModuleInitiateSetNetworkState( networkState, this.extensionModuleContinuation );
        if ( ret != 0 ) {
            continuation.run(ret);
        }
        return ret;
    }

    protected native int AfiClient_OutputsSetOutputSettings(byte[] outputSettingMap, BasicContinuation continuation);
    BasicContinuation outputsSetSettingContinuation;
    /**
     * Each UniversalOutputSetting supplies its own TLV through getAsTlvs, kept in list order. The
     * combined bytes are logged in hex and then sent.
     */
    int outputsSetSetting(List<Dmi_AfiClient_UMV3.UniversalOutputSetting> settings, BasicContinuation continuation) {
        List<TLV> setTlvs = new ArrayList<>();
        for (Dmi_AfiClient_UMV3.UniversalOutputSetting setting : settings) {
            setTlvs.add(setting.getAsTlvs());
        }
        byte[] settingsBytes = TLV.TlvToBytes(setTlvs);
        DanaUtils.d("settingsBytes: ", DanaUtils.byteArrayToHexString(settingsBytes));

        this.outputsSetSettingContinuation = continuation;
        int ret = AfiClient_OutputsSetOutputSettings(settingsBytes, this.outputsSetSettingContinuation);
        if (ret != 0) {
            continuation.run(ret);
        }
        return ret;
    }

    protected native int AfiClient_OutputsGetOutputSettings(byte[] outputIds, BasicArrayContinuation continuation);
    BasicArrayContinuation outputsGetSettingsContinuation;
    /**
     * Each requested output becomes a TLV tagged with its ordinal that holds two empty child TLVs
     * tagged 1 and 2. Example: an OutputID with ordinal 0 gives TLV(0, TLV(1, []), TLV(2, [])). On
     * an immediate failure the continuation gets an empty array.
     */
    int outputsGetSettings(List<Dmi_AfiClient_UMV3.OutputID> outputIds, BasicArrayContinuation continuation) {
        List<TLV> getTlvs = new ArrayList<>();

        for (Dmi_AfiClient_UMV3.OutputID id: outputIds){
            getTlvs.add(new TLV(id.ordinal(), new TLV(1, new TLV[0]), new TLV(2, new TLV[0])));
        }

        byte[] settingsBytes = TLV.TlvToBytes(getTlvs);
        DanaUtils.d("settingsBytes: ", DanaUtils.byteArrayToHexString(settingsBytes));
        this.outputsGetSettingsContinuation = continuation;
        int ret = AfiClient_OutputsGetOutputSettings( settingsBytes, this.outputsGetSettingsContinuation );
        if ( ret != 0 ) {
            continuation.run(ret, new byte[0]);
        }
        return ret;
    }
    protected native int AfiClient_BridgeWifiGetAccessPoint( BasicArrayContinuation continuation );
    protected native int AfiClient_DeviceResetSettings( BasicContinuation continuation );

    /**
     * Each continuation shape takes the status code as its first argument, and the rest carry the
     * results.
     */
    public interface BasicContinuation { void run(int ret); }
    public interface BasicArrayContinuation { void run(int ret, byte[] array); }
    public interface BasicUint16Continuation { void run(int ret, int value); }
    public interface BasicSettingsEnumMapContinuation { void run(int ret , Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settings); }
    /**
     * Date and time fields. getLocalTime passes 0 for all of them on an immediate failure.
     */
    public interface BasicTimeStampContinuation { void run(int result, int year, int month , int day, int hours, int minutes, int seconds, int milliseconds); }
    public interface BasicLockGetStateContinuation { void run(int result, int lockState, int stateCount , boolean error); }
    public interface BasicDeviceInformationContinuation { void run(int ret, int value0, int value1, int value2, int value3, int value4, int value5, int value6, String text); }

    protected native int AfiClient_LockGetState( BasicLockGetStateContinuation continuation );


    protected native int AfiClient_DeviceGetInformation( BasicDeviceInformationContinuation basicDeviceInformationContinuation );
    BasicDeviceInformationContinuation informationContinuation;
    /**
     * On a nonzero return the continuation gets ret, the fixed values 0, 1, 2, 3, 4, 5, 6 and a
     * null string. Those numbers carry no device data, so callers must check ret before using
     * them.
     */
    int deviceGetInformation(BasicDeviceInformationContinuation basicDeviceInformationContinuation){
        this.informationContinuation = basicDeviceInformationContinuation;
        int ret = AfiClient_DeviceGetInformation(this.informationContinuation);
        if ( ret != 0 ) {
            basicDeviceInformationContinuation.run(ret, 0, 1, 2, 3, 4, 5, 6, null);
        }
        return ret;
    }

    protected native int AfiClient_PinCodesGetInformation(BasicArrayContinuation basicArrayContinuation);
    BasicArrayContinuation pinCodesGetInformationContinuation;
    /**
     * The failure path runs the stored field rather than the parameter; at that point both refer
     * to the same object.
     */
    int pinCodesGetInformation(BasicArrayContinuation basicArrayCallback){

        this.pinCodesGetInformationContinuation = basicArrayCallback;
        int ret = AfiClient_PinCodesGetInformation(this.pinCodesGetInformationContinuation);
        if ( ret != 0 ) {
            this.pinCodesGetInformationContinuation.run(ret, new byte[0]);
        }
        return ret;
    }

    protected native int AfiClient_PinCodesSetSettings(byte[] pinCodeTlv, BasicContinuation basicArrayContinuation);
    BasicContinuation pinCodesSetSettingsContinuation;
    /**
     * pinCodeTlv is passed as given. A nonzero return runs the stored continuation with that code.
     */
    int pinCodesSetSettings(byte[] pinCodeTlv, BasicContinuation basicSetPinCodesContinuation){
        this.pinCodesSetSettingsContinuation = basicSetPinCodesContinuation;
        int ret = AfiClient_PinCodesSetSettings(pinCodeTlv, this.pinCodesSetSettingsContinuation);
        if ( ret != 0) {
            this.pinCodesSetSettingsContinuation.run(ret);
        }
        return ret;
    }

    protected native int AfiClient_PinCodesGetSettings(byte[] pinCodeTlv, BasicArrayContinuation basicArrayContinuation);
    BasicArrayContinuation pinCodesGetSettingsContinuation;
    /**
     * The request TLV is passed as given. An immediate failure delivers an empty array.
     */
    int pinCodesGetSettings(byte[] pinCodeTlv, BasicArrayContinuation basicGetPinCodesContinuation) {
        this.pinCodesGetSettingsContinuation = basicGetPinCodesContinuation;
        int ret = AfiClient_PinCodesGetSettings(pinCodeTlv, this.pinCodesGetSettingsContinuation);
        if ( ret != 0) {
            this.pinCodesGetSettingsContinuation.run(ret, new byte[0]);
        }
        return ret;
    }


    protected native int AfiClient_PinCodesSetPinCode(byte[] pinCodeTlv, BasicContinuation basicSetContinuation);
    BasicContinuation pinCodesSetPinCodeContinuation;
    /**
     * Same pattern for setting pin codes; it has its own field, separate from
     * pinCodesSetSettingsContinuation.
     */
    int pinCodesSetPinCodes(byte[] pinCodeTlv, BasicContinuation basicSetCallback) {
        this.pinCodesSetPinCodeContinuation = basicSetCallback;
        int ret = AfiClient_PinCodesSetPinCode(pinCodeTlv, this.pinCodesSetPinCodeContinuation);
        if ( ret != 0) {
            this.pinCodesSetPinCodeContinuation.run(ret);
        }
        return ret;
    }


    protected native int AfiClient_PinCodesCreateTimeRestrictionRuleTlv(byte[] timeRestrictionRuleTlv, BasicUint16Continuation basicSetPositiveCallback);
    BasicUint16Continuation pinCodesSetTimeRestrictionRuleContinuation;
    /**
     * On an immediate failure the continuation gets ret and a value of 0.
     */
    int pinCodesSetTimeRestrictionRuleTlv(byte[] timeRestrictionRuleTlv, BasicUint16Continuation basicSetPositiveCallback) {
        this.pinCodesSetTimeRestrictionRuleContinuation = basicSetPositiveCallback;
        int ret = AfiClient_PinCodesCreateTimeRestrictionRuleTlv(timeRestrictionRuleTlv, this.pinCodesSetTimeRestrictionRuleContinuation);
        if(ret != 0){
            this.pinCodesSetTimeRestrictionRuleContinuation.run(ret, 0);
        }
        return ret;
    }


    protected native int AfiClient_PinCodesGetTimeRestrictionRulesTlv(int index, BasicArrayContinuation pinCodesTimeRestrictionTlv);
    BasicArrayContinuation pinCodesGetTimeRestrictionRulesTlvContinuation;
    /**
     * Unlike the other array requests, an immediate failure here passes null instead of an empty
     * array, so this continuation must handle a null array.
     */
    int pinCodesGetTimeRestrictionRulesTlv(int index, BasicArrayContinuation basicArrayCallback){
        this.pinCodesGetTimeRestrictionRulesTlvContinuation = basicArrayCallback;
        int ret  = AfiClient_PinCodesGetTimeRestrictionRulesTlv(index, this.pinCodesGetTimeRestrictionRulesTlvContinuation);
        if(ret != 0){
            pinCodesGetTimeRestrictionRulesTlvContinuation.run(ret,null);
        }
        return ret;
    }

    protected native int AfiClient_PinCodesGetPinCode(byte[] pinCodesGetTlv,BasicArrayContinuation basicArrayContinuation);
    BasicArrayContinuation pinCodesGetPinCodeContinuation;
    /**
     * pinCodesGetTlv is passed as given. An immediate failure delivers an empty array.
     */
    int pinCodesGetPinCodes(byte[] pinCodesGetTlv, BasicArrayContinuation basicCallBack) {
        this.pinCodesGetPinCodeContinuation = basicCallBack;
        int ret = AfiClient_PinCodesGetPinCode(pinCodesGetTlv, this.pinCodesGetPinCodeContinuation);
        if ( ret != 0){
            this.pinCodesGetPinCodeContinuation.run(ret, new byte[0]);
        }
        return ret;
    }

    protected native int AfiClient_PinCodesDeleteTimeRestrictionRule(int key, BasicContinuation basicDeleteCallBack);
    BasicContinuation pinCodesDeleteTimeRestrictionRuleContinuation;

    /**
     *
     * @param keySubmit the id of the rule you want deleted
     * @param basicDeleteCallBack callback that receives the result
     * @return 0 if success everything else fails; on failure the callback is also run with this value
     */
    int pinCodesDeleteTimeRestrictionRule(int keySubmit, BasicContinuation basicDeleteCallBack){
        // Stores the callback and then follows the same immediate-failure path as the other
        // requests.
        this.pinCodesDeleteTimeRestrictionRuleContinuation = basicDeleteCallBack;
        int ret = AfiClient_PinCodesDeleteTimeRestrictionRule(keySubmit, this.pinCodesDeleteTimeRestrictionRuleContinuation);
        if(ret != 0) {
            this.pinCodesDeleteTimeRestrictionRuleContinuation.run(ret);
        }
        return ret;
    }


    protected native int AfiClient_InputsGetStates( byte[] tlvBytes,
                                                    BasicArrayContinuation continuation );
    BasicArrayContinuation inputGetStatesContinuation;
    /**
     * Each input becomes a TLV tagged with its ordinal that holds one empty child tagged 1.
     * Example: inputs with ordinals 0 and 2 give TLV(0, [TLV(1, [])]) and TLV(2, [TLV(1, [])]) in
     * list order. On an immediate failure the continuation gets an empty array.
     */
    int inputsGetStates( List<Dmi_AfiClient_UMV3.InputID> inputIds, BasicArrayContinuation continuation ) {
        List<TLV> getTlvs = new ArrayList<>();

        for ( Dmi_AfiClient_UMV3.InputID inputId : inputIds ) {
            final int state = 1;
            getTlvs.add( new TLV( inputId.ordinal(), new TLV[]{ new TLV( state, new TLV[0] ) } ) );
        }
        byte[] tlvBytes = TLV.TlvToBytes( getTlvs );
        DanaUtils.d("tlv( ids ): ", DanaUtils.byteArrayToHexString( tlvBytes )  );
        this.inputGetStatesContinuation = continuation;
        int ret = AfiClient_InputsGetStates( tlvBytes, this.inputGetStatesContinuation );
        if ( ret != 0 ) {
            continuation.run(ret, new byte[0]);
        }
        return ret;
    }

    protected native int AfiClient_OutputsGetStates( byte[] tlvBytes,
                                                     BasicArrayContinuation continuation );
    BasicArrayContinuation outputGetStatesContinuation;
    /**
     * Uses the same encoding as inputsGetStates, applied to output ids, with its own continuation
     * field.
     */
    int outputsGetStates( List<Dmi_AfiClient_UMV3.OutputID> outputIds, BasicArrayContinuation continuation ) {
        List<TLV> getTlvs = new ArrayList<>();

        for ( Dmi_AfiClient_UMV3.OutputID outputId : outputIds ) {
            final int state = 1;
            getTlvs.add( new TLV( outputId.ordinal(), new TLV[]{ new TLV( state, new TLV[0] ) } ) );
        }
        byte[] tlvBytes = TLV.TlvToBytes( getTlvs );
        DanaUtils.d("tlv( ids ): ", DanaUtils.byteArrayToHexString( tlvBytes )  );
        this.outputGetStatesContinuation = continuation;
        int ret = AfiClient_OutputsGetStates( tlvBytes, this.outputGetStatesContinuation );
        if ( ret != 0 ) {
            continuation.run(ret, new byte[0]);
        }
        return ret;
    }

    protected native int AfiClient_OutputsOperate( byte[] outputOperationTlvs, BasicContinuation continuation);
    BasicContinuation outputsOperateContinuation;
    /**
     * Each map key becomes a TLV whose tag is the output's ordinal and whose value is the
     * operation value's ordinal, in keySet order. A key mapped to null makes the ordinal() call
     * throw NullPointerException before anything is sent.
     */
    int outputsOperate( Map<Dmi_AfiClient_UMV3.OutputID, Dmi_AfiClient_UMV3.OutPutOperationValue> operation , BasicContinuation continuation) {
        List<TLV> operationTlvs = new ArrayList<>( );

        for ( Dmi_AfiClient_UMV3.OutputID outputId : operation.keySet() ) {
            operationTlvs.add( new TLV( outputId.ordinal(), operation.get( outputId ).ordinal()) );
        }
        byte[] tlvBytes = TLV.TlvToBytes( operationTlvs );
        DanaUtils.d( "operationTlvBytes: ", DanaUtils.byteArrayToHexString( tlvBytes ) );


        this.outputsOperateContinuation = continuation;
        int ret = AfiClient_OutputsOperate( tlvBytes, this.outputsOperateContinuation );
        if ( ret != 0 ) {
            continuation.run(ret);
        }
        return ret;
    }

}
