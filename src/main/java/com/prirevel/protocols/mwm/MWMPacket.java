/*
 * Builds, serialises, parses and decrypts frames exchanged with the lock, and reads typed results
 * out of a received frame's payload. A plain frame is 0x01, a length byte, command class, command,
 * payload, then a checksum; packets are built by the byte-based constructors and sent with
 * asByteArray, or built from session-key ciphertext with asEncryptedByteArray. Received bytes go
 * through the byte[] constructor, which checks the checksum, and encrypted replies are then
 * rebuilt with the (packet, sessionKey) constructor. The MWM.MWMResult getters read fixed payload
 * offsets, and several return data only after setEventId has given the matching event id.
 */
package com.prirevel.protocols.mwm;

import android.util.Base64;

import com.prirevel.devices.models.DanaDevice;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.utils.ByteUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A packet send or received to/from the MWM lock.
 * <p>
 * This lock has a few different structures.
 */

class MWMPacket implements MWM.MWMResult {

    /**
     * Cached Base64 form of the new key; filled on the first getNewBase64encodedSlek call and
     * returned unchanged afterwards.
     */
    String slek;

    private int checkSum[];
    private int securepayLoad[];
    private int PLCIR[];
    private int packetType[];
    private int payLoadlen;
    private int PLEK[];
    private int TSMB[];
    private byte CurrentEncryptionkey[];

    /**
     * Raw 16 key bytes; getNewSlek overwrites them only when eventId is 3 and otherwise returns
     * whatever was stored before, possibly null.
     */
    byte slekBytes[];

    private boolean useEncryption = false;
    private boolean useOfflineEncryption = false;

    // MWM packet information
    private byte[] payLoad;
    private int packetLength;
    private int XOR;
    private byte commandClass;
    private byte command;
    /**
     * Set by the caller; getNonce and getSessionKey answer only for 7, getNewSlek refreshes only
     * for 3.
     */
    private int eventId;
    /**
     * Zero means success in getStatus; any other value is mapped through
     * DanaDevice.Status.statusFromMWMError.
     */
    private int errorEventId;
    private byte errorCodeFromLock;
    private int handlerState;

    MWMPacket(byte commandClass, byte command) {
        // The length counts the length byte, class and command, so a packet with no payload has
        // length 3 and the whole frame is length + 2 bytes.
        packetLength = 3;
        this.commandClass = commandClass;
        this.command = command;
        this.payLoad = new byte[]{};
        this.XOR = calcXOR();
    }

    MWMPacket(byte commandClass, byte command, byte subcommand) {
        packetLength = 4;
        this.commandClass = commandClass;
        this.command = command;
        this.payLoad = new byte[]{subcommand};
        this.XOR = calcXOR();
    }

    MWMPacket(byte commandClass, byte command, byte[] payLoad) {
        // Length is payload size plus 3, for example a 5-byte payload gives 8 and a 10-byte frame.
        this.packetLength = payLoad.length + 3;
        this.commandClass = commandClass;
        this.command = command;
        this.payLoad = Arrays.copyOfRange(payLoad, 0, payLoad.length);
        this.XOR = calcXOR();
    }

    /**
     * The caller's length is trusted and the array is kept without copying; calcXOR reads
     * packetLength - 3 payload bytes, so the array must hold at least that many.
     */
    MWMPacket(byte commandClass, byte command, byte[] payLoad, int packetLength) {
        this.packetLength = packetLength;
        this.commandClass = commandClass;
        this.command = command;
        this.payLoad = payLoad;
        this.XOR = calcXOR();
    }

    MWMPacket(MWMPacket packet, byte[] sessionKey) {

        // for decrypting incomming messages, MWM encrypted message
        byte tracePacket[] = new byte[128];
        // An encrypted frame carries class 10, command 1 and payload byte 0 before the ciphertext,
        // so ciphertext starts at payload index 1 and packetLength - 4 equals the ciphertext size.
        for (int index = 0; index < packet.getPacketLength() - 4; index++) {
            tracePacket[index] = packet.getPayLoad()[index + 1];
        }

        // decryption with a zero IV
        byte ivfinit[] = new byte[16];
        Arrays.fill(ivfinit, (byte) 0x00);

        byte resuldecrypt[] = null;
        try {
            // The 128-byte buffer is a multiple of 16, as AES/CBC/NoPadding requires; bytes past
            // the received ciphertext stay zero.
            resuldecrypt = decrypt(tracePacket, sessionKey, ivfinit);
            MLog.i("cihpiertextToDecrypt.length: ", tracePacket.length, ", resuldecrypt.length: ", resuldecrypt.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Decrypted plaintext is laid out as asEncryptedByteArray builds it: class, command, then
        // payload.
        commandClass = resuldecrypt[0];
        command = resuldecrypt[1];

        // Only 14 payload bytes are kept, so the rebuilt packet has the first 16 plaintext bytes
        // and a length of 16.
        payLoadlen = 14;
        packetLength = payLoadlen + 2;

        payLoad = new byte[payLoadlen];
        System.arraycopy(resuldecrypt, 2, payLoad, 0, payLoadlen);
        this.XOR = calcXOR();

    }


    MWMPacket(byte[] data) {
        // A one-byte frame keeps only that byte as command class; payLoad stays null, so payload
        // getters cannot be used on it.
        if (data.length == 1) {
            commandClass = data[0];
            packetLength = 1;
        } else {
            // When the structure check returns -1 or 0 no field is set and the packet keeps its
            // defaults.
            if (checkpacketstructure(data) == 1) {
                packetLength = data[1];
                commandClass = data[2];
                command = data[3];
                // The checksum sits at index packetLength + 1, and the payload is indexes 4 to
                // packetLength, i.e. packetLength - 3 bytes.
                XOR = data[packetLength + 1];
                payLoad = Arrays.copyOfRange(data, 4, packetLength + 1);
            }
        }

    }

    @Override
    public byte[] getNonce() {
        // Payload byte 0 is skipped and the next 16 bytes are the nonce.
        if (eventId == 7) {
            byte[] nonce = new byte[16];
            System.arraycopy(getPayLoad(), 1, nonce, 0, 16);
            return nonce;
        }
        return null;
    }

    @Override
    public byte[] getSessionKey(byte[] nonce1, byte[] nonce2) {
        // The session key is the two nonces combined with ByteUtils.xor.
        if (eventId == 7) {
            return ByteUtils.xor(nonce1, nonce2);
        }
        return null;
    }

    @Override
    public DanaDevice.Status getStatus() {
        // Handler states only affect logging; the returned status depends only on errorEventId.
        if (handlerState == 2) {
            MLog.e("MWM status: Handler_Done");

        } else if (handlerState != 3 && handlerState != 0) {
            MLog.e("MWM status: Handler_Error == 0? " + handlerState, ", errorEventId: ", errorEventId);
        }

        if (errorEventId == 0) {
            return DanaDevice.Status.OKAY;
        } else {
            return DanaDevice.Status.statusFromMWMError(errorEventId);
        }
    }

    @Override
    public Map<LockSetting, Integer> getSettings() {
        byte[] oesCurrentSettings = getPayLoad();
        Map<LockSetting, Integer> map = new HashMap<>();
        MLog.d("getSettings Payload: ", ByteUtils.byteArrayToHexString(oesCurrentSettings));
        // Offsets are fixed: byte 0 and byte 3 are skipped, and each value is read unsigned, so
        // 0xFF gives 255.
        map.put(LockSetting.DIRECTION, (oesCurrentSettings[1] & 0xFF));
        map.put(LockSetting.SPEED, (oesCurrentSettings[2] & 0xFF));
        map.put(LockSetting.DEGREES, (oesCurrentSettings[4] & 0xFF));
        map.put(LockSetting.AUTO_LOCK_TIMER, (oesCurrentSettings[5] & 0xFF));
        map.put(LockSetting.SOUND, (oesCurrentSettings[6] & 0xFF));
        map.put(LockSetting.TWIST_ASSIST, (oesCurrentSettings[7] & 0xFF));
        map.put(LockSetting.BRAKE_AND_GO_BACK, (oesCurrentSettings[8] & 0xFF));
        map.put(LockSetting.BLOCKED_TO_BLOCKED, (oesCurrentSettings[9] & 0xFF));
        return map;
    }

    @Override
    public MWM.LockLogItem getLogItem() {
        // The anonymous item reads the payload on each call, so later setPayLoad calls change what
        // it reports.
        return new MWM.LockLogItem() {
            @Override
            public long getLockTime() {
                return ByteUtils.quadrupelBytesToLong(getPayLoad()[1], getPayLoad()[2], getPayLoad()[3], getPayLoad()[4]);
            }

            @Override
            public int getBatteryValue() {
                // Byte 5 is not read; battery comes from byte 6 as an unsigned value.
                return (int)(getPayLoad()[6] & 0xFF);
            }

            @Override
            public int getLatches() {
                return ByteUtils.duppelBytesToInt(getPayLoad()[7], getPayLoad()[8]);
            }

            @Override
            public int getUnlatches() {
                return ByteUtils.duppelBytesToInt(getPayLoad()[9], getPayLoad()[10]);
            }

            @Override
            public int getErrors() {
                return ByteUtils.duppelBytesToInt(getPayLoad()[11], getPayLoad()[12]);
            }
        };
    }

    @Override
    public Map<LockSetting, Integer> getUMV1Settings() {
        byte[] data = getPayLoad();
        Map<LockSetting, Integer> map = new HashMap<>();
        map.put(LockSetting.RELAY_1_TIME_ACTIVE, (int)(data[0] & 0xFF));
        map.put(LockSetting.SOUND, (int)(data[1] & 0xFF));
        return map;
    }

    @Override
    public Map<LockSetting, Integer> getUMV2Settings() {
        Map<LockSetting, Integer> map = new HashMap<>();
        byte[] payload = getPayLoad();
        MLog.e("payload: ", ByteUtils.byteArrayToHexString(payload));
        map.put(LockSetting.UMV2_MODE, payload[0] & 0xFF);
        map.put(LockSetting.VOUT_TIME_DELAY, payload[1] & 0xFF);
        map.put(LockSetting.VOUT_TIME_ACTIVE, payload[2] & 0xFF);
        map.put(LockSetting.RELAY_1_TIME_DELAY, payload[3] & 0xFF);
        map.put(LockSetting.RELAY_1_TIME_ACTIVE, payload[4] & 0xFF);
        map.put(LockSetting.RELAY_2_TIME_DELAY, payload[5] & 0xFF);
        map.put(LockSetting.RELAY_2_TIME_ACTIVE, payload[6] & 0xFF);
        return map;
    }

    @Override
    public MWM.IntroInfo getBasicIntroInfo() {
        return new MWM.IntroInfo(getPayLoad());
    }

    /**
     * Key bytes come from payload indexes 1 to 16 when eventId is 3.
     */
    private byte[] getNewSlek() {
        if (eventId == 3) {
            slekBytes = new byte[16];
            System.arraycopy(getPayLoad(), 1, slekBytes, 0, 16);
        }

        return slekBytes;
    }

    @Override
    public byte[] getNewSlekAsBytes() {
        return getNewSlek();
    }

    @Override
    public String getNewBase64encodedSlek() {
        // ensure that new slek is here, if not create one.
        if (slek == null) {
            // Base64 type is 0 as not specified
            slek = new String(Base64.encode(getNewSlek(), 0));
        }
        return slek;
    }

    /**
     * Returns the MAC as lowercase hex, two characters per byte (0x0A becomes "0a"), or null when
     * the key or algorithm is rejected.
     */
    public static String hmacDigest(byte[] msg, byte[] keys, String algo) {

        String digest = null;
        try {
            SecretKeySpec key = new SecretKeySpec((keys), algo);
            Mac mac = Mac.getInstance(algo);
            mac.init(key);

            byte[] bytes = mac.doFinal(msg);

            StringBuffer hash = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                String hex = Integer.toHexString(0xFF & bytes[i]);
                // Integer.toHexString drops the leading zero of values below 16, so it is added
                // back to keep each byte two characters wide.
                if (hex.length() == 1) {
                    hash.append('0');
                }
                hash.append(hex);
            }
            digest = hash.toString();
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    private byte[] encrypt(byte[] cleartext, byte[] secret, byte[] iv) throws Exception {
        // NoPadding requires the input length to be a multiple of 16; callers pad with zeros
        // before encrypting.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec keyspec = new SecretKeySpec(secret, "AES");
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        return cipher.doFinal(cleartext);
    }

    private byte[] decrypt(byte[] ciphertext, byte[] secret, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec keyspec = new SecretKeySpec(secret, "AES");
        IvParameterSpec ivspec = new IvParameterSpec(iv);

        cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        return cipher.doFinal(ciphertext);
    }


    /**
     * Expects an even-length string of hex digits; "1f" gives the single byte 0x1F.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


    /**
     * Returns -1 when the array size disagrees with its length byte, 0 when the start byte is not
     * 0x01 or the checksum fails, and 1 when the frame is valid.
     */
    private static int checkpacketstructure(byte[] data) {

        byte xorval = (byte) 0xff;
        int packetLength = data[1];

        MLog.i("packetLength: ", packetLength, ", data.len: ", data.length, ", ", ByteUtils.byteArrayToHexString(data));

        if (data.length != packetLength + 2) {
            return -1;
        }

        // index starts at 1 to skip the identifier byte for the checksum calculation
        for (int index = 1; index <= packetLength + 1; index++) {
            xorval = (byte) (xorval ^ data[index]);
        }

        MLog.i("data[0]: ", data[0], ", xorval: ", xorval, ", data[-1]: ", data[data.length - 1]);
        if (data[0] != 0x01 || xorval != 0x00) {
            MLog.e("Checksum error");
            return 0;
        }
        return 1;
    }

    private int calcXOR() {
        // _performs Xor operation on the packet fields and payload
        int xor = 0xff ^ packetLength ^ commandClass ^ command;

        // The payload holds packetLength - 3 bytes, the length having counted length, class and
        // command.
        for (int index = 0; index < packetLength - 3; index++) {
            xor = xor ^ payLoad[index];
        }
        XOR = xor;
        return xor;
    }

    /**
     * Frame layout is 0x01, length, class, command, payload, checksum, for a total of packetLength
     * + 2 bytes.
     */
    byte[] asByteArray() {
        //_converts the values to an array

        byte payLoadInBytes[] = new byte[packetLength + 2];
        payLoadInBytes[0] = 0x01;
        payLoadInBytes[1] = (byte) (packetLength & 0xff);
        payLoadInBytes[2] = commandClass;
        payLoadInBytes[3] = command;


        for (int index = 0; index < packetLength - 3; index++) {
            payLoadInBytes[index + 4] = payLoad[index];
        }

        // For class 0x02, command 0x05 and no payload: ~3 is 0xFC, 0xFC ^ 0x02 ^ 0x05 is 0xFB;
        // 0xFF ^ 0x03 ^ 0x02 ^ 0x05 ^ 0xFB is 0, so the structure check accepts it.
        payLoadInBytes[packetLength + 1] = xor();  // obtain the calculated XOR

        return payLoadInBytes;
    }

    /**
     * Byte form of calcXOR used when framing; ~packetLength has the same low byte as 0xFF ^
     * packetLength, and it also updates the XOR field.
     */
    private byte xor() {
        // _performs Xor operation on the packet
        byte xor = (byte) (~packetLength ^ commandClass
                ^ command);

        for (int index = 0; index < packetLength - 3; index++) {
            xor = (byte) (xor ^ payLoad[index]);
        }
        XOR = xor;
        return xor;
    }

    byte[] asEncryptedByteArray(byte[] sessionKey) {
        // Packet Encapsulation for Data Communication
        // step1: extract the command class, command and data

        int payloadSize = 16 * (int) (Math.ceil(((payLoad.length + 2) / 16.0F)));
        // Class and command take two bytes, so a 3-byte payload rounds up to 16 and a 15-byte
        // payload to 32.
        payloadSize = Math.max(payloadSize, 16);
        byte[] cihpiertextToencrypt = new byte[payloadSize];

        cihpiertextToencrypt[0] = commandClass;
        cihpiertextToencrypt[1] = command;

        for (int i = 0; i < payLoad.length; i++) {
            cihpiertextToencrypt[i + 2] = payLoad[i];
        }

        // step2: encrypt

        byte ivfinit[] = new byte[16];
        Arrays.fill(ivfinit, (byte) 0x00);

        byte resuldecrypt[] = null;
        try {
            // The zero IV must match the one used by the decrypting constructor, or the first
            // block of the reply would not decrypt to the same plaintext.
            resuldecrypt = encrypt(cihpiertextToencrypt, sessionKey, ivfinit);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // step3: framing the protocol
        byte returnval[] = new byte[payloadSize + 6];

        returnval[0] = 0x01;
        // The length byte covers the length byte, the three header bytes and the ciphertext; the
        // cast keeps only the low 8 bits, so it is exact only while 4 + payloadSize is at most
        // 255.
        returnval[1] = (byte) (4 + payloadSize);
        // Class 10, command 1 and a zero payload byte precede the ciphertext; the decrypting
        // constructor skips that zero byte.
        returnval[2] = 10;
        returnval[3] = 1;
        returnval[4] = 0;
        System.arraycopy(resuldecrypt, 0, returnval, 5, payloadSize);

        int checksum = 0xff;

        // XORs indexes 1 to length - 2 from a start of 0xFF, the same rule checkpacketstructure
        // uses to verify received frames.
        for (int i = 0; i < returnval.length - 2; i++) {
            checksum = checksum ^ returnval[i + 1];
        }
        returnval[returnval.length - 1] = (byte) (checksum & 0xff);

        MLog.i("\n, plaintexttoencrypt : ", ByteUtils.byteArrayToHexString(cihpiertextToencrypt),
                "\n, resulencrypt : ", ByteUtils.byteArrayToHexString(resuldecrypt),
                "\n, returnval : ",
                ByteUtils.byteArrayToHexString(returnval));

        return returnval;
    }


    int[] getencryptedpacketint() {
        return PLEK;
    }


    int[] getPacketType() {
        return packetType;
    }

    void setPacketType(int dt) {
        packetType = new int[1];
        packetType[0] = dt;
    }

    int[] getTSMB() {
        return TSMB;
    }

    void setTSMB(int tsmb[]) {
        TSMB = tsmb;
    }

    int[] getCheckSum() {
        return checkSum;
    }

    void setCheckSum(int checkSum[]) {
        this.checkSum = checkSum;
    }

    int[] getPLCIRIntArray() {
        return PLCIR;
    }

    void setPLCIR(int PLCIR[]) {
        this.PLCIR = PLCIR;
    }

    int[] getSecurepayLoad() {
        return securepayLoad;
    }

    void setSecurepayLoad(int securepayLoad[]) {
        this.securepayLoad = securepayLoad;
    }

    int getPacketLength() {
        return packetLength;
    }

    void setPacketLength(int packetLength) {
        this.packetLength = packetLength;
    }

    int getXOR() {
        return XOR;
    }

    void setXOR(int xor) {
        this.XOR = xor;
    }

    int getCommandClass() {
        return commandClass;
    }

    public void setCommandClass(byte commandClass) {
        this.commandClass = commandClass;
    }

    //returns the first payload item
    int getSubCommand() {
        // Reads payload index 0; packets built with no payload have an empty array, so this throws
        // for them.
        return payLoad[0];
    }

    int getSubSubCommand() {
        return payLoad[1];
    }

    int getSubSubSubCommand() {
        return payLoad[2];
    }

    int getCommand() {
        return command;
    }

    public void setCommand(byte command) {
        this.command = command;
    }

    byte[] getPayLoad() {
        return payLoad;
    }

    void setPayLoad(byte payLoad[]) {
        this.payLoad = payLoad;
    }

    @Override
    public String toString() {
        return "MWMPacket class: " + Integer.toHexString(commandClass) + ", cmd: " + Integer.toHexString(command) +
                ", eventId: " + eventId;
    }

    byte[] getCurrentEncryptionkey() {
        return CurrentEncryptionkey;
    }

    void setCurrentEncryptionkey(byte[] currentEncryptionkey) {
        this.CurrentEncryptionkey = currentEncryptionkey;
    }

    boolean isUseEncryption() {
        return useEncryption;
    }

    boolean isUseOfflineEncryption() {
        return useOfflineEncryption;
    }

    void setUseEncryption(boolean useEncryption) {
        this.useEncryption = useEncryption;
    }

    void setUseOfflineEncryption(boolean useOfflineEncryption) {
        this.useOfflineEncryption = useOfflineEncryption;
    }

    void setHandlerState(int handlerState) {
        this.handlerState = handlerState;
    }

    int getHandlerState() {
        return handlerState;
    }

    /**
     * Stores the error id that getStatus maps to a status; the parameter name does not refer to
     * the eventId field.
     */
    void setErrorEventId(int eventId) {
        this.errorEventId = eventId;
    }


    void setEventId(int eventId) {
        this.eventId = eventId;
    }

    int getEventId() {
        return eventId;
    }

    void setErrorCodeFromLock(byte code) {

        this.errorCodeFromLock = code;
    }

}
