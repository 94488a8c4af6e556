package lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import dmi.ShadowDmi;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a lock, a device that can't be had: a plain peripheral under Robolectric's
 * Bluetooth shadows. It advertises its state (locked or not, battery) in the manufacturer data the
 * app's scan classes parse, encrypted with its advertising key; accepts the GATT connection,
 * service discovery and notifications; and answers the app: a V2 lock the MWM protocol of
 * com.prirevel.protocols.mwm (PLCIR login with the payload, nonce and challenge, then the
 * encrypted lock and unlock commands), a V3 lock the frames of the libdmi stand-in
 * (stubs/dmi/ShadowDmi.java: connect, login with the login token, set time, lock operate,
 * disconnect). Its key material is what the server stand-in issued for it: build it from
 * server.lock(serial), so a user's keys fit that user's locks.
 *
 * A lock fresh from the factory (newV3, newV2) advertises in the clear that it is not enrolled and
 * takes part in the install: a V3 device (lock or bridge) answers enrolment (its result token is
 * its serial and the enrollment token; the server's confirmation token carries the advertising key
 * and the login token it keeps from then on), settings, calibration points and, as a bridge, the
 * Wi-Fi scan and connect; a V2 lock answers the intro (03 09) and hands out a new SLEK (0A 02).
 *
 * As a keypad or a lock with keypads it keeps its pairings (role 1: the lock a keypad
 * serves; role 2: a lock's keypad) and a lock its PIN codes, their settings and time rules, which
 * the app reads and writes over libdmi's frames or through the bridge (bridge(..), which the server
 * stand-in runs).
 *
 * Robolectric calls GATT callbacks synchronously; the lock posts them to the main looper instead,
 * as a radio would deliver them.
 */
public final class StandInLock {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID MWM_SERVICE = UUID.fromString("DCFF0001-B574-3B39-A8EA-E179E8642C4B");
    private static final UUID MWM_WRITE = UUID.fromString("DCFF0002-B574-3B39-A8EA-E179E8642C4B");
    private static final UUID MWM_NOTIFY = UUID.fromString("DCFF0003-B574-3B39-A8EA-E179E8642C4B");
    private static final UUID DMI_SERVICE = UUID.fromString("BCE90001-C6EB-4FF8-BB6B-91CF6443C685");
    private static final UUID DMI_WRITE = UUID.fromString("BCE90002-C6EB-4FF8-BB6B-91CF6443C685");
    private static final UUID DMI_NOTIFY = UUID.fromString("BCE90003-C6EB-4FF8-BB6B-91CF6443C685");

    public final String mac;
    private final boolean v3;
    private final int designId;
    private final byte[] serial, payload, plek;
    private byte[] advertisingKey, loginToken, slek;
    /** V3 settings by tag (1 speed, 2 auto latch, 3 brake and go back, 4 twist assist, 5 blocked to blocked), calibration points set, Wi-Fi */
    private final Map<Integer, Integer> settings = new HashMap<>(Map.of(1, 2, 2, 0, 3, 3, 4, 0, 5, 0));
    private final Set<Integer> calibrationPoints = new TreeSet<>();
    private final Map<String, String> wifiPasswords = new LinkedHashMap<>();
    private String connectedWifi;
    private boolean locked = true;
    private int battery = 80;

    /** the link: the app's GATT, its callback and the characteristic the lock notifies on */
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private boolean plcirAccepted, loggedIn;
    private byte[] nonce, sessionKey;

    /**
     * A V2 lock's settings by name: speed, autolock, brake, twist, blocked_to_blocked, direction,
     * degrees, sound; a universal module's relay1, relay2, relay2_delay (seconds).
     */
    public final Map<String, Integer> mwmSettings = new LinkedHashMap<>();
    /** the address it advertises at in firmware upgrade mode (as "DfuDanaDevice") */
    public final String dfuMac;
    private int[] firmware = {0, 8, 2};
    private boolean dfuMode, keyReset;
    private Integer timeZoneOffset;
    private int identified;

    /** A V2 (MWM) lock from the server stand-in's record (addV2Lock): mac, designid, payload, PLEK, advertisingkey. */
    public static StandInLock v2(Map<String, Object> lock) {
        return new StandInLock((String) lock.get("mac"), false, (Integer) lock.get("designid"), null,
                b64(lock.get("payload")), b64(lock.get("PLEK")), b64(lock.get("advertisingkey")), null);
    }

    /** A V3 (DMI) lock from the server stand-in's record (addV3Lock), at the given Bluetooth address. */
    public static StandInLock v3(Map<String, Object> lock, String mac) {
        byte[] serial = new byte[6];
        String[] hex = ((String) lock.get("serial")).split(":");
        for (int i = 0; i < 6; i++) serial[i] = (byte) Integer.parseInt(hex[i], 16);
        StandInLock standIn = new StandInLock(mac, true, 0, serial, null, null, b64(lock.get("advertising_key")), b64(lock.get("login_token")));
        if (lock.get("firmware_version") != null) standIn.firmware = Arrays.stream(((String) lock.get("firmware_version")).split("\\.")).mapToInt(Integer::parseInt).toArray();
        return standIn;
    }

    /** A V3 device (lock, or bridge) fresh from the factory, not enrolled, at the given Bluetooth address. */
    public static StandInLock newV3(String serial, String mac) {
        return v3(new HashMap<>(Map.of("serial", serial)), mac);
    }

    /** A V2 lock fresh from the factory: ready to be included, no SLEK yet. */
    public static StandInLock newV2(String mac, int designId) {
        return new StandInLock(mac, false, designId, null, null, null, null, null);
    }

    /** the SLEK a V2 lock handed out at its inclusion, or null */
    public byte[] slek() { return slek; }

    /** V3: the settings by tag, the calibration points set (0 unlocked, 1 locked) */
    public Map<Integer, Integer> settings() { return settings; }
    public Set<Integer> calibrationPoints() { return calibrationPoints; }

    /** A bridge: a Wi-Fi network it can see, its password, and the one it is connected to. */
    public void addWifi(String ssid, String password) { wifiPasswords.put(ssid, password); }
    public String connectedWifi() { return connectedWifi; }

    private StandInLock(String mac, boolean v3, int designId, byte[] serial, byte[] payload, byte[] plek,
                        byte[] advertisingKey, byte[] loginToken) {
        this.mac = mac;
        this.v3 = v3;
        this.designId = designId;
        this.serial = serial;
        this.payload = payload;
        this.plek = plek;
        this.advertisingKey = advertisingKey;
        this.loginToken = loginToken;
        shadowOf(adapter().getRemoteDevice(mac)).setGattConnectionInterceptor(this::accept);
        dfuMac = mac.substring(0, 15) + String.format("%02X", (Integer.parseInt(mac.substring(15), 16) + 1) & 0xFF);
        if (v3) return;
        if (designId == 12) mwmSettings.putAll(Map.of("relay1", 5, "relay2", 10, "relay2_delay", 0));
        else mwmSettings.putAll(Map.of("direction", 0, "speed", 3, "degrees", 0, "autolock", 5, "sound", 1, "twist", 0, "brake", 2, "blocked_to_blocked", 0));
    }

    public boolean inDfuMode() { return dfuMode; }

    /** Whether a V2 lock was told to forget its key (reset before its deletion). */
    public boolean isKeyReset() { return keyReset; }

    /** The time zone offset (seconds) the app last set, or null. */
    public Integer timeZoneOffset() { return timeZoneOffset; }

    public boolean isLocked() { return locked; }

    /** How often the app asked the lock to identify itself (a real lock shows it). */
    public int identifyCount() { return identified; }

    /** Turns the lock (by hand or by command) and advertises the new state. */
    public void setLocked(boolean locked) {
        this.locked = locked;
        advertise();
    }

    /** One advertisement, heard by every scan running now (none while Bluetooth is off). */
    public void advertise() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner == null) return;
        if (dfuMode) {   // the bootloader: a plain advertisement with its name, at its own address
            shadowOf(adapter().getRemoteDevice(dfuMac)).setName("DfuDanaDevice");
            byte[] name = "DfuDanaDevice".getBytes();
            ScanResult dfu = new ScanResult(adapter().getRemoteDevice(dfuMac), ScanRecord.parseFromBytes(
                    concat(new byte[] {0x02, 0x01, 0x06, (byte) (name.length + 1), 0x09}, name)), -60, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, dfu));
            }
            return;
        }
        ScanResult result = new ScanResult(adapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(advertisement()),
                -60, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
    }

    /** Flags, then the manufacturer data (company C8 01) as MWMBleScanData / DMIBleScanData read it. */
    private byte[] advertisement() {
        byte[] block = new byte[16];
        if (v3) {   // content: crc, counter, device flags (utc reliable, battery powered), battery, lock flags (locked, point calibrated)
            block[4] = 0x05;
            block[6] = (byte) battery;
            block[10] = (byte) ((locked ? 1 : 0) | 0x04);
            int crc = crc16(block);
            block[0] = (byte) crc;
            block[1] = (byte) (crc >> 8);
            byte[] head = {0x02, 0x01, 0x06, 0x1B, (byte) 0xFF, (byte) 0xC8, 0x01, 0x02};
            return concat(head, serial, new byte[1], advertisingKey == null ? block : aes(Cipher.ENCRYPT_MODE, advertisingKey, block));
        }
        // block: marker AE, latched, battery, design id, flags (time reliable), ..., calibrated
        block[0] = (byte) 0xAE;
        block[1] = (byte) (locked ? 1 : 0);
        block[2] = (byte) battery;
        block[3] = (byte) designId;
        block[4] = 0x04;
        block[9] = 0x04;
        byte[] head = {0x02, 0x01, 0x06, 0x15, (byte) 0xFF, (byte) 0xC8, 0x01, 0x01, (byte) 0x82};   // meta: encrypted, key set
        if (advertisingKey == null) head[8] = (byte) (slek == null ? 0x01 : 0x02);   // in the clear: ready to be included / key set
        return concat(head, advertisingKey == null ? block : aes(Cipher.ENCRYPT_MODE, advertisingKey, block));
    }

    /** CRC-16 (init FFFF) over content[2..15], as Dmi_BroadcastContent checks it. */
    private static int crc16(byte[] content) {
        int crc = 0xFFFF;
        for (int i = 2; i < content.length; i++) {
            crc = ((crc << 8) | (crc >>> 8)) & 0xFFFF;
            crc ^= content[i] & 0xFF;
            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }
        return crc;
    }

    // ------------------------------------------------------------------ the GATT link

    /** A new GATT connection from the app: offers the UART service and comes up. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(v3 ? DMI_SERVICE : MWM_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(v3 ? DMI_WRITE : MWM_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(v3 ? DMI_NOTIFY : MWM_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        this.gatt = gatt;
        this.app = shadow.getGattCallback();
        this.notify = notify;
        linkEnded();
        shadow.setGattCallback(new Radio(app));
        post(() -> shadow.notifyConnection(mac));   // after connectGatt has returned the GATT to the app
    }

    /** Between the shadow GATT and the app's callback: posts each callback, hands written bytes to the lock. */
    private final class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Radio(BluetoothGattCallback app) { this.app = app; }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) linkEnded();
            post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> app.onServicesDiscovered(g, status));
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = characteristic.getValue().clone();
            post(() -> app.onCharacteristicWrite(g, characteristic, status));
            received(written);
        }
    }

    private void linkEnded() {
        rx.reset();
        plcirAccepted = loggedIn = false;
        nonce = sessionKey = null;
    }

    /** Notifies the app, in chunks of at most 20 bytes. */
    private void send(byte[] bytes) {
        BluetoothGatt gatt = this.gatt;
        BluetoothGattCharacteristic notify = this.notify;
        for (int i = 0; i < bytes.length; i += 20) {
            byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
            post(() -> {
                notify.setValue(chunk);
                app.onCharacteristicChanged(gatt, notify);
            });
        }
    }

    /** Collects written chunks until a whole frame is in, then answers it. */
    private void received(byte[] bytes) {
        rx.write(bytes, 0, bytes.length);
        byte[] f = rx.toByteArray();
        int length = v3 ? (f.length < 3 ? -1 : 3 + ((f[1] & 0xFF) | (f[2] & 0xFF) << 8)) : (f.length < 2 ? -1 : (f[1] & 0xFF) + 2);
        if (length < 0 || f.length < length) return;
        rx.reset();
        System.out.println("*_* lock " + mac + " <- " + HexFormat.of().formatHex(f));
        if (v3) dmi(f[0], Arrays.copyOfRange(f, 3, f.length));
        else mwm(f[2], f[3], Arrays.copyOfRange(f, 4, f.length - 1));
    }

    // ------------------------------------------------------------------ MWM (V1/V2)

    private void mwm(int cls, int cmd, byte[] p) {
        if (cls == 0x03 && cmd == 0x11) {   // identify: no login needed, confirmed with 03 12
            identified++;
            send(frame(0x03, 0x12));
        } else if (cls == 0x03 && cmd == 0x09) {   // intro: design id, flags, rf firmware | mcu firmware
            send(frame(concat(new byte[] {0x03, 0x0A, (byte) designId, 0x00}, "1.0.4|2.2.0".getBytes())));
        } else if (cls == 0x0A && cmd == 0x02 && slek == null) {   // a new SLEK, in the clear, once
            slek = new byte[16];
            new SecureRandom().nextBytes(slek);
            send(frame(concat(new byte[] {0x0A, 0x03, 0x00}, slek)));
            advertise();
        } else if (cls == 0x0A && cmd == 0x01 && p[0] == 0x01 && payload != null) {   // PLCIR login: 01, the payload as issued, time
            plcirAccepted = Arrays.equals(Arrays.copyOfRange(p, 1, 1 + payload.length), payload);
            send(frame(0x0A, 0x0B, 0x01, plcirAccepted ? 1 : 0, 0x01));
        } else if (cls == 0x0A && cmd == 0x04 && plcirAccepted) {   // nonce
            nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            send(frame(concat(new byte[] {0x0A, 0x05, 0x00}, nonce)));
        } else if (cls == 0x0A && cmd == 0x06 && nonce != null) {   // challenge: SHA-1 of the session key PLEK xor nonce
            byte[] key = new byte[16];
            for (int i = 0; i < 16; i++) key[i] = (byte) (plek[i] ^ nonce[i]);
            sessionKey = Arrays.equals(p, sha1(key)) ? key : null;
            send(frame(0x0A, 0x07, sessionKey != null ? 1 : 0));
        } else if (cls == 0x0A && cmd == 0x01 && sessionKey != null) {   // encrypted command [class, command, payload]
            byte[] c = aes(Cipher.DECRYPT_MODE, sessionKey, Arrays.copyOfRange(p, 1, 17));
            if (c[0] == 0x0C && c[1] == 0x01) setLocked(c[2] == 0x01);   // 0C 01 00 unlock, 0C 01 01 lock
            byte[] answer = new byte[16];
            answer[0] = c[0];
            answer[1] = c[1];
            answer[2] = (byte) (locked ? 1 : 0);
            mwmSettingsCommand(c, answer);
            send(frame(concat(new byte[] {0x0A, 0x01, 0x00}, aes(Cipher.ENCRYPT_MODE, sessionKey, answer))));
        } else {
            send(new byte[] {(byte) (sessionKey == null ? 0xE6 : 0xE5)});   // encryption / permission error
        }
    }

    /** Settings, calibration and key reset: c = [class, command, payload], answer = [class, command, payload]. */
    private void mwmSettingsCommand(byte[] c, byte[] answer) {
        String[] lock = {null, "direction", "speed", null, "degrees", "autolock", "sound", "twist", "brake", "blocked_to_blocked"};
        String[] module = {null, null, null, null, "relay1", "relay2_delay", "relay2"};   // mode, vout delay, vout active, relay 1 delay, ...
        if (c[0] == 0x01 && c[1] == 0x05) {   // read settings
            for (int i = 0; i < lock.length; i++) if (lock[i] != null) answer[2 + i] = (byte) (int) mwmSettings.get(lock[i]);
        } else if (c[0] == 0x01 && c[1] == 0x04) {   // save settings: selected id, then as read
            for (int i = 1; i < lock.length; i++) if (lock[i] != null) mwmSettings.put(lock[i], c[2 + i] & 0xFF);
        } else if (c[0] == 0x11 && c[1] == 0x06) {   // a universal module's settings
            for (int i = 0; i < module.length; i++) if (module[i] != null) answer[2 + i] = (byte) (int) mwmSettings.get(module[i]);
        } else if (c[0] == 0x01 && c[1] == 0x0C) {   // save them
            for (int i = 0; i < module.length; i++) if (module[i] != null) mwmSettings.put(module[i], c[2 + i] & 0xFF);
        } else if (c[0] == 0x01 && c[1] == 0x07) {   // a calibration point (both points send 01 07 01)
            calibrationPoints.add(calibrationPoints.size());
        } else if (c[0] == 0x03 && c[1] == 0x0B) {   // forget the key
            keyReset = true;
        }
    }

    /** 01, length, class, command, payload, check byte (0xFF xor all bytes after the first). */
    private static byte[] frame(int... body) {
        byte[] b = new byte[body.length];
        for (int i = 0; i < body.length; i++) b[i] = (byte) body[i];
        return frame(b);
    }

    private static byte[] frame(byte[] body) {
        byte[] f = new byte[body.length + 3];
        f[0] = 0x01;
        f[1] = (byte) (body.length + 1);
        System.arraycopy(body, 0, f, 2, body.length);
        int x = 0xFF;
        for (int i = 1; i < f.length - 1; i++) x ^= f[i];
        f[f.length - 1] = (byte) x;
        return f;
    }

    // ------------------------------------------------------------------ DMI (V3), as ShadowDmi frames it

    private void dmi(int op, byte[] p) {
        int status = 0, afi = 0;
        byte[] reply = new byte[0];
        if (op == ShadowDmi.OP_AUTHORITY_ENROLL) {
            if (loginToken != null) { status = 18; afi = 64; }   // enrolled already: permission
            else reply = concat(serial, p);
        } else if (op == ShadowDmi.OP_AUTHORITY_ENROLL_CONFIRM) {   // the advertising key, then the login token
            advertisingKey = Arrays.copyOf(p, 16);
            loginToken = Arrays.copyOfRange(p, 16, p.length);
            loggedIn = true;
        } else if (op >= ShadowDmi.OP_LOCK_GET_SETTINGS && op <= ShadowDmi.OP_BRIDGE_WIFI_CONNECT && !loggedIn) {
            status = 18;
            afi = 64;
        } else if (op == ShadowDmi.OP_LOCK_GET_SETTINGS) {
            ByteArrayOutputStream tlv = new ByteArrayOutputStream();
            for (int i = 0; i < p.length; i += 2) tlv.writeBytes(new byte[] {p[i], 1, (byte) (int) settings.getOrDefault((int) p[i], 0)});
            reply = tlv.toByteArray();
        } else if (op == ShadowDmi.OP_LOCK_SET_SETTINGS) {
            for (int i = 0; i + 1 < p.length; i += 2 + (p[i + 1] & 0xFF)) {
                int value = 0;
                for (int j = 0; j < (p[i + 1] & 0xFF); j++) value |= (p[i + 2 + j] & 0xFF) << (8 * j);
                settings.put((int) p[i], value);
            }
        } else if (op == ShadowDmi.OP_LOCK_SET_CALIBRATION_POINT) {
            calibrationPoints.add((int) p[0]);
        } else if (op == ShadowDmi.OP_BRIDGE_WIFI_SCAN) {
            ByteArrayOutputStream tlv = new ByteArrayOutputStream();
            for (String ssid : wifiPasswords.keySet()) {
                byte[] name = ssid.getBytes();
                tlv.writeBytes(concat(new byte[] {1, (byte) (name.length + 8), 2, (byte) name.length}, name, new byte[] {3, 1, (byte) -55, 4, 1, 4}));
            }
            reply = tlv.toByteArray();
        } else if (op == ShadowDmi.OP_BRIDGE_WIFI_CONNECT) {
            int zero = 0;
            while (p[zero] != 0) zero++;
            String ssid = new String(p, 0, zero), password = new String(p, zero + 1, p.length - zero - 1);
            if (password.equals(wifiPasswords.get(ssid))) connectedWifi = ssid;
            else { status = 18; afi = 1; }   // refused
        } else if (op == ShadowDmi.OP_DEVICE_IDENTIFY) {   // no login needed
            identified++;
        } else if (op == ShadowDmi.OP_AUTHORITY_LOGIN) {
            loggedIn = Arrays.equals(p, loginToken);
            if (!loggedIn) { status = 18; afi = 108; }   // AFI error: signature
        } else if (op != ShadowDmi.OP_CONNECT && op != ShadowDmi.OP_DISCONNECT && !loggedIn) {
            status = 18;
            afi = 64;   // AFI error: permission
        } else if (op == ShadowDmi.OP_LOCK_OPERATE) {
            setLocked(p[0] == 3);   // 2 unlock, 3 lock
        }
        if (status == 0 && reply.length == 0) reply = dmiInformation(op, p);
        if (status == 0 && op >= ShadowDmi.OP_TIME_GET_LOCALTIME) reply = keypad(op, p);
        send(concat(new byte[] {(byte) (op | 0x80), (byte) status, (byte) afi, (byte) reply.length, (byte) (reply.length >> 8)}, reply));
        if (op == ShadowDmi.OP_DISCONNECT) {   // the lock ends the link
            BluetoothGatt gatt = this.gatt;
            post(() -> shadowOf(gatt).notifyDisconnection(mac));
        }
    }

    /** Device information, firmware upgrade mode and time zone; returns the reply's payload. */
    private byte[] dmiInformation(int op, byte[] p) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (op == ShadowDmi.OP_DEVICE_GET_INFORMATION) {   // product 3: a V3 lock
            reply.writeBytes(new byte[] {3, 1, 0, 0, (byte) firmware[0], (byte) firmware[1], (byte) firmware[2]});
            reply.writeBytes("standin".getBytes());
        } else if (op == ShadowDmi.OP_DEVICE_ACTIVATE_DFU_MODE) {
            dfuMode = true;
        } else if (op == ShadowDmi.OP_TIME_SET_TIME_ZONE) {   // the first TLV: the offset
            timeZoneOffset = number(p, 2, p[1] & 0xFF);
        }
        return reply.toByteArray();
    }

    /** A little endian number of length bytes (4 bytes: signed). */
    private static int number(byte[] b, int from, int length) {
        int n = 0;
        for (int i = 0; i < length; i++) n |= (b[from + i] & 0xFF) << (8 * i);
        return n;
    }

    // ------------------------------------------------------------------ keypads, PIN codes, pairing

    /** the digits of each enabled PIN code, by slot (1..20) */
    private final Map<Integer, String> pinCodes = new TreeMap<>();
    /** time rules by handle: the PIN slot, then from and to (year, month, day, hour, minute, weekdays, daily hour, minute) */
    private final Map<Integer, int[][]> rules = new TreeMap<>();
    /** PIN code settings by tag: 1 status (1 active, 2 inactive), 2 easy locking */
    private final Map<Integer, Integer> pinSettings = new HashMap<>(Map.of(1, 1, 2, 0));
    /** paired devices by role (1 the lock a keypad serves, 2 a lock's keypad): serial, product */
    private final Map<Integer, byte[]> pairings = new HashMap<>();
    private int nextRule = 1;

    /** The enabled PIN codes, slot -> digits; the PIN settings, tag -> value. */
    public Map<Integer, String> pinCodes() { return pinCodes; }
    public Map<Integer, Integer> pinSettings() { return pinSettings; }

    /** Stores a PIN code, with a rule "yyyy-MM-dd HH:mm - yyyy-MM-dd HH:mm" (or none). */
    public void setPinCode(int slot, String digits, String rule) {
        pinCodes.put(slot, digits);
        if (rule == null) return;
        int[] n = Arrays.stream(rule.split("\\D+")).mapToInt(Integer::parseInt).toArray();
        rules.put(nextRule++, new int[][] {{slot}, {n[0], n[1], n[2], n[3], n[4], 0, 0, 0}, {n[5], n[6], n[7], n[8], n[9], 0, 0, 0}});
    }

    /** The rule of a PIN slot as setPinCode takes it, or null. */
    public String ruleOf(int slot) {
        for (int[][] r : rules.values()) {
            if (r[0][0] == slot) return String.format("%04d-%02d-%02d %02d:%02d - %04d-%02d-%02d %02d:%02d",
                    r[1][0], r[1][1], r[1][2], r[1][3], r[1][4], r[2][0], r[2][1], r[2][2], r[2][3], r[2][4]);
        }
        return null;
    }

    /** The serial ("aa:bb:..") of the device paired in the role, or null. */
    public String pairedWith(int role) {
        byte[] paired = pairings.get(role);
        return paired == null ? null : HexFormat.ofDelimiter(":").formatHex(paired, 0, 6);
    }

    private byte[] keypad(int op, byte[] p) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (op == ShadowDmi.OP_TIME_GET_LOCALTIME) {
            java.time.LocalDateTime t = java.time.LocalDateTime.now();
            reply.writeBytes(new byte[] {(byte) t.getYear(), (byte) (t.getYear() >> 8), (byte) t.getMonthValue(), (byte) t.getDayOfMonth(),
                    (byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond(), (byte) t.getDayOfWeek().getValue()});
        } else if (op == ShadowDmi.OP_AUTHORITY_SET_PAIRED) {   // role {1 serial, 2 product}; a zero serial unpairs
            byte[] serial = Arrays.copyOfRange(p, 4, 10);
            if (Arrays.equals(serial, new byte[6])) pairings.remove((int) p[0]);
            else pairings.put((int) p[0], concat(serial, new byte[] {p[12]}));
        } else if (op == ShadowDmi.OP_AUTHORITY_GET_PAIRED) {
            for (int role = 1; role <= 2; role++) {
                byte[] paired = pairings.getOrDefault(role, new byte[7]);
                reply.writeBytes(tlv(role, concat(tlv(1, Arrays.copyOf(paired, 6)), tlv(2, new byte[] {paired[6]}))));
            }
        } else if (op == ShadowDmi.OP_PIN_GET_SETTINGS) {
            for (int i = 0; i < p.length; i += 2) reply.writeBytes(tlv(p[i], new byte[] {(byte) (int) pinSettings.getOrDefault((int) p[i], 0)}));
        } else if (op == ShadowDmi.OP_PIN_SET_SETTINGS) {
            for (int i = 0; i + 1 < p.length; i += 2 + p[i + 1]) pinSettings.put((int) p[i], number(p, i + 2, p[i + 1]));
        } else if (op == ShadowDmi.OP_PIN_GET_CODES) {   // id 06 01 00 02 00 03 00 per slot
            for (int i = 0; i < p.length; i += 8) {
                String digits = pinCodes.get((int) p[i]);
                byte[] d = new byte[digits == null ? 0 : digits.length()];
                for (int k = 0; k < d.length; k++) d[k] = (byte) (digits.charAt(k) - '0');
                reply.writeBytes(tlv(p[i], concat(tlv(3, new byte[] {(byte) (digits == null ? 1 : 2)}), tlv(1, d))));
            }
        } else if (op == ShadowDmi.OP_PIN_SET_CODES) {   // id {3 status, 1 digits} per slot: status 2 enabled, 1 cleared
            for (int i = 0; i + 1 < p.length; i += 2 + (p[i + 1] & 0xFF)) {
                int slot = p[i], status = 0;
                StringBuilder digits = new StringBuilder();
                for (int j = i + 2; j < i + 2 + (p[i + 1] & 0xFF); j += 2 + p[j + 1]) {
                    if (p[j] == 3) status = p[j + 2];
                    if (p[j] == 1) for (int k = 0; k < p[j + 1]; k++) digits.append(p[j + 2 + k]);
                }
                if (status == 2) pinCodes.put(slot, digits.toString());
                else pinCodes.remove(slot);   // its rules stay, as the app never deletes them
            }
        } else if (op == ShadowDmi.OP_PIN_CREATE_RULE) {   // 1 from, 2 to, 12 slot, 11 handle
            int[][] rule = new int[3][];
            for (int i = 0; i + 1 < p.length; i += 2 + p[i + 1]) {
                if (p[i] == 12) rule[0] = new int[] {number(p, i + 2, p[i + 1])};
                if (p[i] == 1 || p[i] == 2) {   // 3 year .. 7 minute, 8 weekdays, 9 daily hour, 10 minute
                    rule[p[i]] = new int[8];
                    for (int j = i + 2; j < i + 2 + p[i + 1]; j += 2 + p[j + 1]) rule[p[i]][p[j] - 3] = number(p, j + 2, p[j + 1]);
                }
            }
            rules.put(nextRule, rule);
            reply.writeBytes(new byte[] {(byte) nextRule, (byte) (nextRule++ >> 8)});
        } else if (op == ShadowDmi.OP_PIN_GET_RULES) {
            rules.forEach((handle, r) -> {
                if (r[0][0] == p[0]) reply.writeBytes(tlv(0, concat(tlv(1, ruleTime(r[1])), tlv(2, ruleTime(r[2])), tlv(11, new byte[] {(byte) (int) handle}))));
            });
        }
        return reply.toByteArray();
    }

    private static byte[] ruleTime(int[] t) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 8; i++) out.writeBytes(tlv(3 + i, t[i] > 0xFF ? new byte[] {(byte) t[i], (byte) (t[i] >> 8)} : new byte[] {(byte) t[i]}));
        return out.toByteArray();
    }

    private static byte[] tlv(int tag, byte[] value) { return concat(new byte[] {(byte) tag, (byte) value.length}, value); }

    /**
     * The bridge's PIN code operations on this lock, as the server stand-in runs them
     * (setPinCodeRadio): [operation, arguments...] -> the job's result.
     */
    public Map<String, Object> bridge(java.util.List<String> request) {
        Map<String, Object> result = new LinkedHashMap<>();
        String operation = request.get(0);
        if (operation.equals("afi.pin-codes.get-pin-codes")) {
            java.util.List<Object> codes = new ArrayList<>();
            pinCodes.forEach((slot, digits) -> codes.add(Map.of("identifier", slot, "digits", digits)));
            result.put("pin_codes", codes);
        } else if (operation.equals("afi.pin-codes.set-pin-code")) {   // identifier, "Enabled" | "Cleared", digits
            if (request.get(2).equals("Enabled")) pinCodes.put(Integer.parseInt(request.get(1)), request.get(3));
            else pinCodes.remove(Integer.parseInt(request.get(1)));
        } else if (operation.equals("afi.pin-codes.get-time-restriction-rules")) {
            java.util.List<Object> list = new ArrayList<>();
            rules.forEach((handle, r) -> {
                if (r[0][0] == Integer.parseInt(request.get(1))) list.add(Map.of("handle", handle, "from", ruleJson(r[1]), "to", ruleJson(r[2])));
            });
            result.put("rules", list);
        }
        return result;
    }

    private static Map<String, Object> ruleJson(int[] t) {
        return Map.of("year", t[0], "month", t[1], "day_of_month", t[2], "hour", t[3], "minute", t[4], "weekday", t[5], "week_hour", t[6], "week_minute", t[7]);
    }

    // ------------------------------------------------------------------ helpers

    private static BluetoothAdapter adapter() { return BluetoothAdapter.getDefaultAdapter(); }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private static byte[] b64(Object s) { return s == null ? null : Base64.getDecoder().decode((String) s); }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** AES-128-CBC, IV 0, no padding: the advertisement and the MWM session cipher. */
    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
