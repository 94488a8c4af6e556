package dmi;

import com.welviro.dmi.Dmi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Stand-in for libdmi, the native library that com.welviro.dmi.Dmi loads
 * (System.loadLibrary("dmi")) and that can't be had: a Robolectric shadow of Dmi that implements
 * its native methods plainly. It is registered for all tests in
 * src/test/resources/robolectric.properties.
 *
 * libdmi's own framing, handshake and crypto are not known, so this stand-in speaks a plain frame
 * format of its own, which the lock stand-in (stubs/lock/StandInLock.java) answers:
 * <pre>
 *   request: op, payload length (2 bytes, little endian), payload
 *   reply:   op | 0x80, dmi status, afi error, payload length (2 bytes, little endian), payload
 * </pre>
 * Each AfiClient_* call below sends one request through the DataGeneratedCallback the app
 * registered (BluetoothLeEkeyService queues it onto the GATT link) and keeps its continuation; the
 * lock's reply comes back through Dmi_HandleNetworkInterfaceData and completes it with the dmi
 * status (0 = OK). Natives not implemented here return 0 (Robolectric's default for a native) and
 * never call back: a job that needs one adds an OP_ and a method calling request(..).
 */
@Implements(Dmi.class)
public class ShadowDmi {
    public static final int OP_CONNECT = 1, OP_DISCONNECT = 2, OP_AUTHORITY_LOGIN = 3, OP_TIME_SET_UTC = 4,
            OP_LOCK_OPERATE = 5;
    /** install a lock: enrolment, settings, calibration points, the bridge's Wi-Fi */
    public static final int OP_AUTHORITY_ENROLL = 6, OP_AUTHORITY_ENROLL_CONFIRM = 7, OP_LOCK_GET_SETTINGS = 8,
            OP_LOCK_SET_SETTINGS = 9, OP_LOCK_SET_CALIBRATION_POINT = 10, OP_BRIDGE_WIFI_SCAN = 11, OP_BRIDGE_WIFI_CONNECT = 12;
    /** dmi status for a link lost during a call (DanaDevice.Status.LostConnection) */
    static final int DMI_LINK_LOST = 11;

    /** What a reply completes: the dmi status and the reply's payload. */
    interface Reply { void run(int status, byte[] payload); }

    private Dmi.DataGeneratedCallback link;
    private int pendingOp;
    private Reply pending;
    private int lastAfiError;

    @Implementation
    protected int Dmi_CreateNetworkInterface(int linkLayerId, Dmi.DataGeneratedCallback data, Dmi.PowerManagementCallback power) {
        link = data;
        return 0;
    }

    /** The GATT callback passes everything received since its last write; a reply counts once it is whole. */
    @Implementation
    protected int Dmi_HandleNetworkInterfaceData(int linkLayerId, byte[] data) {
        if (pending == null || data.length < 5 || (data[0] & 0xFF) != (pendingOp | 0x80)) return 0;
        int length = (data[3] & 0xFF) | (data[4] & 0xFF) << 8;
        if (data.length < 5 + length) return 0;
        Reply done = pending;
        pending = null;
        lastAfiError = data[2] & 0xFF;
        done.run(data[1] & 0xFF, Arrays.copyOfRange(data, 5, 5 + length));
        return 0;
    }

    /** Link event 3: the link broke; a call still waiting for its reply fails. */
    @Implementation
    protected int Dmi_NotifyNetworkInterface(int linkLayerId, int linkEvent) {
        Reply done = pending;
        if (linkEvent != 3 || done == null) return 0;
        pending = null;
        done.run(DMI_LINK_LOST, new byte[0]);
        return 0;
    }

    @Implementation
    protected int AfiClient_GetLastError() { return lastAfiError; }

    @Implementation
    protected int AfiClient_Connect(byte[] serialNumber, Dmi.BasicContinuation continuation) {
        return request(OP_CONNECT, serialNumber, continuation);
    }

    @Implementation
    protected int AfiClient_Disconnect(Dmi.BasicContinuation continuation) {
        return request(OP_DISCONNECT, new byte[0], continuation);
    }

    @Implementation
    protected int AfiClient_AuthorityLogin(byte[] tlvBytes, Dmi.BasicContinuation continuation) {
        return request(OP_AUTHORITY_LOGIN, tlvBytes, continuation);
    }

    @Implementation
    protected int AfiClient_TimeSetUtc(int unixTime, Dmi.BasicContinuation continuation) {
        return request(OP_TIME_SET_UTC, new byte[] {(byte) unixTime, (byte) (unixTime >> 8), (byte) (unixTime >> 16), (byte) (unixTime >> 24)}, continuation);
    }

    /** operation 2 unlocks, 3 locks (Dmi.unLock / Dmi.lock) */
    @Implementation
    protected int AfiClient_LockOperate(int operation, Dmi.BasicContinuation continuation) {
        return request(OP_LOCK_OPERATE, new byte[] {(byte) operation}, continuation);
    }

    /** the server's enrollment token; the reply's payload is the lock's enrollment result token */
    @Implementation
    protected int AfiClient_AuthorityEnroll(byte[] enrollmentToken, Dmi.BasicArrayContinuation continuation) {
        return request(OP_AUTHORITY_ENROLL, enrollmentToken, continuation::run);
    }

    @Implementation
    protected int AfiClient_AuthorityEnrollConfirm(byte[] confirmationToken, Dmi.BasicContinuation continuation) {
        return request(OP_AUTHORITY_ENROLL_CONFIRM, confirmationToken, continuation);
    }

    /** request: setting tag, 0 for each setting; reply: a TLV (tag, length, value) for each */
    @Implementation
    protected int AfiClient_LockGetSettings(byte[] settings, Dmi.BasicArrayContinuation continuation) {
        return request(OP_LOCK_GET_SETTINGS, settings, continuation::run);
    }

    /** a TLV (setting tag, length, value little endian) for each setting */
    @Implementation
    protected int AfiClient_LockSetSettings(byte[] settings, Dmi.BasicContinuation continuation) {
        return request(OP_LOCK_SET_SETTINGS, settings, continuation);
    }

    /** point 0 unlocked, 1 locked */
    @Implementation
    protected int AfiClient_LockSetCalibrationPoint(int point, Dmi.BasicContinuation continuation) {
        return request(OP_LOCK_SET_CALIBRATION_POINT, new byte[] {(byte) point}, continuation);
    }

    /** reply: a TLV 1 {2 ssid, 3 rssi, 4 encryption} for each access point, as Dmi_AfiClient_Bridge parses it */
    @Implementation
    protected int AfiClient_BridgeWifiScan(Dmi.BasicArrayContinuation continuation) {
        return request(OP_BRIDGE_WIFI_SCAN, new byte[0], continuation::run);
    }

    /** request: ssid, 0, password */
    @Implementation
    protected int AfiClient_BridgeWifiConnect(String ssid, String password, Dmi.BasicContinuation continuation) {
        byte[] s = ssid.getBytes(java.nio.charset.StandardCharsets.UTF_8), p = password.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] payload = new byte[s.length + 1 + p.length];
        System.arraycopy(s, 0, payload, 0, s.length);
        System.arraycopy(p, 0, payload, s.length + 1, p.length);
        return request(OP_BRIDGE_WIFI_CONNECT, payload, continuation);
    }

    // ---------------------------------------------------------------- lock settings

    public static final int OP_DEVICE_GET_INFORMATION = 13, OP_DEVICE_ACTIVATE_DFU_MODE = 14, OP_TIME_SET_TIME_ZONE = 15,
            OP_DEVICE_IDENTIFY = 16;

    /** reply: product, hardware major, minor, patch, firmware major, minor, patch, then the firmware id */
    @Implementation
    protected int AfiClient_DeviceGetInformation(Dmi.BasicDeviceInformationContinuation continuation) {
        return request(OP_DEVICE_GET_INFORMATION, new byte[0], (status, p) -> {
            if (p.length < 7) continuation.run(status, 0, 0, 0, 0, 0, 0, 0, null);
            else continuation.run(status, p[0], p[1], p[2], p[3], p[4], p[5], p[6], new String(p, 7, p.length - 7));
        });
    }

    @Implementation
    protected int AfiClient_DeviceActivateDfuMode(Dmi.BasicContinuation continuation) {
        return request(OP_DEVICE_ACTIVATE_DFU_MODE, new byte[0], continuation);
    }

    /** the device shows itself (install list's identify) */
    @Implementation
    protected int AfiClient_DeviceIdentify(Dmi.BasicContinuation continuation) {
        return request(OP_DEVICE_IDENTIFY, new byte[0], continuation);
    }

    /** request: the time zone as TLVs, the offset (seconds) first, then the transitions */
    @Implementation
    protected int AfiClient_TimeSetTimeZoneInformationTlv(byte[] tlv, Dmi.BasicContinuation continuation) {
        return request(OP_TIME_SET_TIME_ZONE, tlv, continuation);
    }

    // ---------------------------------------------------------------- keypads, PIN codes, pairing

    public static final int OP_TIME_GET_LOCALTIME = 20, OP_AUTHORITY_GET_PAIRED = 21, OP_AUTHORITY_SET_PAIRED = 22,
            OP_PIN_GET_SETTINGS = 23, OP_PIN_SET_SETTINGS = 24, OP_PIN_GET_CODES = 25, OP_PIN_SET_CODES = 26,
            OP_PIN_CREATE_RULE = 27, OP_PIN_GET_RULES = 28;

    /** reply: year (2 bytes, little endian), month, day, hours, minutes, seconds, weekday */
    @Implementation
    protected int AfiClient_TimeGetLocaltime(Dmi.BasicTimeStampContinuation continuation) {
        return request(OP_TIME_GET_LOCALTIME, new byte[0], (status, p) -> {
            if (p.length < 8) continuation.run(status, 0, 0, 0, 0, 0, 0, 0);
            else continuation.run(status, (p[0] & 0xFF) | (p[1] & 0xFF) << 8, p[2], p[3], p[4], p[5], p[6], p[7]);
        });
    }

    /** request: role 1 {1, 2} role 2 {1, 2}; reply: each role {1 serial, 2 product} */
    @Implementation
    protected int AfiClient_AuthorityGetPairedDevices(byte[] tlv, Dmi.BasicArrayContinuation continuation) {
        return request(OP_AUTHORITY_GET_PAIRED, tlv, continuation::run);
    }

    /** request: role {1 serial, 2 product} */
    @Implementation
    protected int AfiClient_AuthoritySetPairedDevices(byte[] tlv, Dmi.BasicContinuation continuation) {
        return request(OP_AUTHORITY_SET_PAIRED, tlv, continuation);
    }

    /** request: (setting, 0) per setting; reply: a TLV per setting (1 status, 2 easy locking) */
    @Implementation
    protected int AfiClient_PinCodesGetSettings(byte[] tlv, Dmi.BasicArrayContinuation continuation) {
        return request(OP_PIN_GET_SETTINGS, tlv, continuation::run);
    }

    @Implementation
    protected int AfiClient_PinCodesSetSettings(byte[] tlv, Dmi.BasicContinuation continuation) {
        return request(OP_PIN_SET_SETTINGS, tlv, continuation);
    }

    /** request: id {1, 2, 3} per slot; reply: id {3 status, 1 digits} per slot */
    @Implementation
    protected int AfiClient_PinCodesGetPinCode(byte[] tlv, Dmi.BasicArrayContinuation continuation) {
        return request(OP_PIN_GET_CODES, tlv, continuation::run);
    }

    /** request: id {3 status, 1 digits} per slot */
    @Implementation
    protected int AfiClient_PinCodesSetPinCode(byte[] tlv, Dmi.BasicContinuation continuation) {
        return request(OP_PIN_SET_CODES, tlv, continuation);
    }

    /** request: 1 from, 2 to, 12 PIN slot, 11 handle; reply: the new rule's handle (2 bytes, little endian) */
    @Implementation
    protected int AfiClient_PinCodesCreateTimeRestrictionRuleTlv(byte[] tlv, Dmi.BasicUint16Continuation continuation) {
        return request(OP_PIN_CREATE_RULE, tlv, (status, p) -> continuation.run(status, p.length < 2 ? 0 : (p[0] & 0xFF) | (p[1] & 0xFF) << 8));
    }

    /** request: the PIN slot; reply: 0 {1 from, 2 to, 11 handle} per rule */
    @Implementation
    protected int AfiClient_PinCodesGetTimeRestrictionRulesTlv(int pinCode, Dmi.BasicArrayContinuation continuation) {
        return request(OP_PIN_GET_RULES, new byte[] {(byte) pinCode}, continuation::run);
    }

    private int request(int op, byte[] payload, Dmi.BasicContinuation continuation) {
        return request(op, payload, (status, reply) -> continuation.run(status));
    }

    private int request(int op, byte[] payload, Reply done) {
        pendingOp = op;
        pending = done;
        byte[] frame = new byte[3 + payload.length];
        frame[0] = (byte) op;
        frame[1] = (byte) payload.length;
        frame[2] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 3, payload.length);
        link.run(Dmi.DMI_LINK_LAYER_ID1, frame);
        return 0;
    }
}
