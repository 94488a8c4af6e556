/*
 * Classifies a byte burst from the device by its first byte. Single-byte status codes map straight
 * to event ids. A burst starting with 0x01 is a length-prefixed frame: it is checked for
 * completeness, then decoded by command class, command and up to three sub-command levels.
 * handleInput is the only entry point, and it wraps the outcome in an MWMPacket whose handler
 * state tells the caller whether the frame is incomplete, decoded or an error. Ids below 100 are
 * results and ids above 100 are errors, and that split decides which kind of packet comes back.
 * SetEventID only logs the chosen id through the name table built in the static block.
 */
package com.prirevel.protocols.mwm;

import com.prirevel.utils.ByteUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Handling input to distinguish incomplete packets from complete packets
 * and making sense of the input.
 */
public class MWMHandler {

    /**
     * Handler states stored on the returned packet: 0 is an error, 2 is a decoded input and 3
     * means more bytes are needed before the frame can be decoded; 1 is not used here.
     */
    public static final int MWM_HANDLER_ERR = 0;
    public static final int MWM_HANDLER_DONE = 2;
    public static final int MWM_HANDLER_INCOMPLETE = MWM_HANDLER_DONE + 1;
    /**
     * Result ids run upward from 0 by one. For example, READY is 1, INTRO_RETURNED is 2 and
     * CONFIRM_IDENTIFY_RETURNED is 18. All of them must stay below EVT_ERR_OFFSET, because
     * handleInput treats any id at or above it as an error.
     */
    public static final int EVT_ID_NONE = 0;
    public static final int EVT_ID_READY = 1;
    public static final int EVT_ID_INTRO_RETURNED = EVT_ID_READY + 1;
    public static final int EVT_ID_SLEK_RETURNED = EVT_ID_INTRO_RETURNED + 1;
    public static final int EVT_ID_ACK_RECEIVED = EVT_ID_SLEK_RETURNED + 1;
    public static final int EVT_ID_PLCIR_LOGIN = EVT_ID_ACK_RECEIVED + 1;
    public static final int EVT_ID_PLCIR_NEW_SLEK = EVT_ID_PLCIR_LOGIN + 1;
    public static final int EVT_ID_NONCE_RECEIVED = EVT_ID_PLCIR_NEW_SLEK + 1;
    public static final int EVT_ID_CHALLENGE_OK = EVT_ID_NONCE_RECEIVED + 1;
    public static final int EVT_ID_LOCK_CMD_RETURNED = EVT_ID_CHALLENGE_OK + 1;
    public static final int EVT_ID_LOCK_SETUP_RETURNED = EVT_ID_LOCK_CMD_RETURNED + 1;
    
    public static final int EVT_ID_BATTERY_VAL_RETURNED = EVT_ID_LOCK_SETUP_RETURNED + 1;
    public static final int EVT_ID_BLUETOOTH_VAL_RETURNED = EVT_ID_BATTERY_VAL_RETURNED + 1;

    public static final int EVT_ID_KEY_RESET_RETURNED = EVT_ID_BLUETOOTH_VAL_RETURNED + 1;
    public static final int EVT_ID_FACTORY_RESET_RETURNED = EVT_ID_KEY_RESET_RETURNED + 1;
    public static final int EVT_ID_ZWAVE_BASIC_RETURNED = EVT_ID_FACTORY_RESET_RETURNED + 1;
    public static final int EVT_ID_ROTATION_SENSOR_RETURNED = EVT_ID_ZWAVE_BASIC_RETURNED + 1;
    public static final int EVT_ID_ZWAVE_REMOTE_RETURNED = EVT_ID_ROTATION_SENSOR_RETURNED + 1;
    public static final int EVT_ID_CONFIRM_IDENTIFY_RETURNED = EVT_ID_ZWAVE_REMOTE_RETURNED + 1;
    
    /**
     * Adds 3 instead of 1, so PIN_RETURN is 21 and the values 19 and 20 belong to no constant.
     */
    public static final int EVT_ID_PIN_RETURN = EVT_ID_CONFIRM_IDENTIFY_RETURNED + 3;
    public static final int EVT_ID_PIN_KEYPAD_APPROVAL = EVT_ID_PIN_RETURN + 1;
    public static final int EVT_ID_PIN_KEY_FOB_APPROVAL = EVT_ID_PIN_KEYPAD_APPROVAL + 1;
    public static final int EVT_ID_SCHEDULE_SAT = EVT_ID_PIN_KEY_FOB_APPROVAL + 1;
    public static final int EVT_ID_SCHEDULE_REMOVED = EVT_ID_SCHEDULE_SAT + 1;
    public static final int EVT_ID_TIMEZONE_DST_SAT = EVT_ID_SCHEDULE_REMOVED + 1;


    public static final int EVT_ID_UNIVERSAL_SETTINGS_V1_RETURNED= EVT_ID_TIMEZONE_DST_SAT + 1;
    public static final int EVT_ID_ENCRYPTED_SECURE_PACKET_RECEIVED = EVT_ID_UNIVERSAL_SETTINGS_V1_RETURNED + 1;
    /**
     * Takes the same value as ENCRYPTED_SECURE_PACKET_RECEIVED (28), so an event id of 28 compares
     * equal to both constants.
     */
    public static final int EVT_ID_UNIVERSAL_SETTINGS_V2_RETURNED = EVT_ID_ENCRYPTED_SECURE_PACKET_RECEIVED;

    /**
     * Error ids are 101 to 110; handleInput compares against this offset to choose between a
     * result packet and an error packet.
     */
    public static final int EVT_ERR_OFFSET = 100;
    public static final int EVT_ID_ERR_INV_PACKAGE = EVT_ERR_OFFSET + 1;
    public static final int EVT_ID_ERR_TIMEOUT = EVT_ERR_OFFSET + 2;
    public static final int EVT_ID_ERR_INVALID_PIN = EVT_ERR_OFFSET + 3;
    public static final int EVT_ID_ERR_ENCRYPTION = EVT_ERR_OFFSET + 4;
    public static final int EVT_ID_ERR_PERMISSION = EVT_ERR_OFFSET + 5;
    public static final int EVT_ID_UNEXPECTED_CMD = EVT_ERR_OFFSET + 6;
    public static final int EVT_ID_ERR_PLCIR = EVT_ERR_OFFSET + 7;
    public static final int EVT_ID_ERR_CHALLENGE = EVT_ERR_OFFSET + 8;
    public static final int EVT_ID_ERR_UNSUP_CLASS = EVT_ERR_OFFSET + 9;
    public static final int EVT_ID_ERR_UNSUP_CMD = EVT_ERR_OFFSET + 10;
    /**
     * Replaced in the static block by an unmodifiable map, so ids can only be looked up, and a
     * lookup for an id that was never put in returns null.
     */
    private static Map<Integer, String> EventIDStrings = new HashMap<Integer, String>();

    static {
        // The table is filled in a local map and then wrapped, so the shared field is never seen
        // half-filled or writable. Ids left out still work; they only log by number.
        Map<Integer, String> aMap = new HashMap<Integer, String>();
        aMap.put(EVT_ID_NONE, "EVT_ID_NONE");
        aMap.put(EVT_ID_READY, "EVT_ID_READY");
        aMap.put(EVT_ID_INTRO_RETURNED, "EVT_ID_INTRO_RETURNED");
        aMap.put(EVT_ID_SLEK_RETURNED, "EVT_ID_SLEK_RETURNED");
        aMap.put(EVT_ID_ACK_RECEIVED, "EVT_ID_ACK_RECEIVED");
        aMap.put(EVT_ID_PLCIR_LOGIN, "EVT_ID_PLCIR_LOGIN");
        aMap.put(EVT_ID_PLCIR_NEW_SLEK, "EVT_ID_PLCIR_NEW_SLEK");
        aMap.put(EVT_ID_NONCE_RECEIVED, "EVT_ID_NONCE_RECEIVED");
        aMap.put(EVT_ID_CHALLENGE_OK, "EVT_ID_CHALLENGE_OK");
        aMap.put(EVT_ID_LOCK_CMD_RETURNED, "EVT_ID_LOCK_CMD_RETURNED");
        aMap.put(EVT_ID_LOCK_SETUP_RETURNED, "EVT_ID_LOCK_SETUP_RETURNED");
        aMap.put(EVT_ID_BATTERY_VAL_RETURNED, "EVT_ID_BATTERY_VAL_RETURNED");
        aMap.put(EVT_ID_BLUETOOTH_VAL_RETURNED, "EVT_ID_BLUETOOTH_VAL_RETURNED");
        aMap.put(EVT_ID_KEY_RESET_RETURNED, "EVT_ID_KEY_RESET_RETURNED");
        aMap.put(EVT_ID_FACTORY_RESET_RETURNED, "EVT_ID_FACTORY_RESET_RETURNED");
        aMap.put(EVT_ID_ROTATION_SENSOR_RETURNED, "EVT_ID_ROTATION_SENSOR_RETURNED");
        aMap.put(EVT_ID_ZWAVE_REMOTE_RETURNED, "EVT_ID_ZWAVE_REMOTE_RETURNED");
        aMap.put(EVT_ID_CONFIRM_IDENTIFY_RETURNED, "EVT_ID_CONFIRM_IDENTIFY_RETURNED");

        aMap.put(EVT_ID_PIN_RETURN, "EVT_ID_PIN_RETURN");
        aMap.put(EVT_ID_PIN_KEYPAD_APPROVAL, "EVT_ID_PIN_KEYPAD_APPROVAL");
        aMap.put(EVT_ID_SCHEDULE_SAT, "EVT_ID_SCHEDULE_SAT");
        aMap.put(EVT_ID_UNIVERSAL_SETTINGS_V1_RETURNED, "EVT_ID_UNIVERSAL_SETTINGS_V1_RETURNED");

        aMap.put(EVT_ID_ENCRYPTED_SECURE_PACKET_RECEIVED, "EVT_ID_ENCRYPTED_SECURE_PACKET_RECEIVED");
        aMap.put(EVT_ID_ERR_INV_PACKAGE, "EVT_ID_ERR_INV_PACKAGE");
        aMap.put(EVT_ID_ERR_TIMEOUT, "EVT_ID_ERR_TIMEOUT");
        aMap.put(EVT_ID_ERR_INVALID_PIN, "EVT_ID_ERR_INVALID_PIN");
        aMap.put(EVT_ID_ERR_ENCRYPTION, "EVT_ID_ERR_ENCRYPTION");
        aMap.put(EVT_ID_ERR_PERMISSION, "EVT_ID_ERR_PERMISSION");
        aMap.put(EVT_ID_UNEXPECTED_CMD, "EVT_ID_UNEXPECTED_CMD");
        aMap.put(EVT_ID_ERR_PLCIR, "EVT_ID_ERR_PLCIR");
        aMap.put(EVT_ID_ERR_CHALLENGE, "EVT_ID_ERR_CHALLENGE");
        aMap.put(EVT_ID_ERR_UNSUP_CLASS, "EVT_ID_ERR_UNSUP_CLASS");
        aMap.put(EVT_ID_ERR_UNSUP_CMD, "EVT_ID_ERR_UNSUP_CMD");
        EventIDStrings = Collections.unmodifiableMap(aMap);
    }

    /**
     * handle raw input from mwm and map it to an event
     *
     * @param rawInput
     * @return the packet carrying the event id and handler state
     */
    public static MWMPacket handleInput(byte[] rawInput) {

        // Stays EVT_ID_NONE (0) when no case sets it. For example, the 0xff byte leaves it at 0,
        // which still counts as a success further down.
        int event = EVT_ID_NONE;
        MWMPacket reply;
        // rawInput must hold at least one byte, or this read throws. Each case constant is cast to
        // byte because Java bytes are signed: 0xaa as an int is 170 and could never equal a byte,
        // while (byte) 0xaa is -86.
        switch (rawInput[0]) {

            case ((byte) (0xaa)):
                MLog.i("MWMApi.REA");
                event = SetEventID(EVT_ID_READY);
                break;
            // Many single status bytes share EVT_ID_ERR_INV_PACKAGE: 0x15, 0xee, 0x07, 0x08 and
            // 0xe0 to 0xe4. Only 0xe5 (permission), 0xe6 (encryption), 0x04 (invalid PIN) and 0x03
            // (timeout) get their own error ids.
            case ((byte) (0x15)):
                MLog.i("MWMApi.NAK");
                event = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case ((byte) (0x06)):
                MLog.i("MWMApi.ACK");
                event = SetEventID(EVT_ID_ACK_RECEIVED);
                break;
            // No event is set, so the input ends as a success with event id 0 and state
            // MWM_HANDLER_DONE.
            case ((byte) (0xff)):
                MLog.i("MWMApi.WAK");
                break;
            case ((byte) (0x04)):
                MLog.i("MWMApi.INP");
                event = SetEventID(EVT_ID_ERR_INVALID_PIN);
                break;
            case ((byte) (0xee)):
                MLog.i("MWMApi.ERRE");
                event = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case ((byte) (0x07)):
                MLog.i("MWMApi.BOF");
                event = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case ((byte) (0x08)):
                MLog.i("MWMApi.QOF");
                event = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case ((byte) (0x03)):
                MLog.i("MWMApi.LTO");
                event = SetEventID(EVT_ID_ERR_TIMEOUT);
                break;
            case ((byte) (0xe0)):
                MLog.i("MWMApi.ERR0");
                event = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case ((byte) (0xe1)):
                MLog.i("MWMApi.ERR1");
                event = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case ((byte) (0xe2)):
                MLog.i("MWMApi.ERR2");
                event = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case ((byte) (0xe3)):
                MLog.i("MWMApi.ERR3");
                event = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case ((byte) (0xe4)):
                MLog.i("MWMApi.ERR4");
                event = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case ((byte) (0xe5)):
                MLog.i("MWMApi.ERR5");
                event = SetEventID(EVT_ID_ERR_PERMISSION);
                break;
            case ((byte) (0xe6)):
                MLog.i("MWMApi.ERR6");
                event = SetEventID(EVT_ID_ERR_ENCRYPTION);
                break;
            case ((byte) (0x01)):
                // The packet is built before the length check so that an incomplete reply still
                // carries the bytes received so far.
                reply = new MWMPacket(rawInput);
                // Only the length byte is checked here: a complete frame is the 0x01 start byte,
                // the length byte and then exactly rawInput[1] more bytes. Example: 01 05 followed
                // by five bytes is 7 bytes in all. The byte is read unsigned, so lengths from 0x80
                // up to 0xff count as well. A lone start byte is still incomplete.
                if (rawInput.length < 2 || rawInput.length != (rawInput[1] & 0xff) + 2) {
                    // packet is not complete yet, the caller decides how to go on
                    reply.setHandlerState(MWMHandler.MWM_HANDLER_INCOMPLETE);
                    // Returns early, so the event logic below never runs on a partial frame and no
                    // event id is set.
                    return reply;
                }
                // The packet getters supply the class and command fields. Every class other than
                // 0x03 and 0x0A is reported as an invalid package.
                switch (reply.getCommandClass()) {
                    case 0x03: // intro class
                        event = EVT_ID_NONE;
                        switch (reply.getCommand()) {
                            case 0x0A:
                                event = SetEventID(EVT_ID_INTRO_RETURNED);
                                break;
                            case 0x0C:
                                // Sub-command 0 means key reset; every other value means factory
                                // reset.
                                switch (reply.getSubCommand()) {
                                    case 0x00:
                                        event = SetEventID(EVT_ID_KEY_RESET_RETURNED);
                                        break;
                                    default:
                                        event = SetEventID(EVT_ID_FACTORY_RESET_RETURNED);
                                        break;
                                }
                                break;
                            case 0x12:
                                event = SetEventID(EVT_ID_CONFIRM_IDENTIFY_RETURNED);
                                break;
                        }
                        break;
                    case 0x0A: // PLCIR class
                        event = EVT_ID_NONE;
                        switch (reply.getCommand()) {
                            case 0x01:
                                if (reply.getSubCommand() == 0) {
                                    // Only sub-command 0 is handled; any other sub-command leaves
                                    // the event at NONE.
                                    MLog.i("Encrypted Command Received ", reply.getPacketLength());

                                    int[] buffer = new int[128];

                                    // The copy is bounded three ways: the packet length minus 4,
                                    // the 128-entry buffer and the payload length minus one
                                    // (because of the i + 1 index). For example, a packet length
                                    // of 20 with a 30-byte payload copies 16 entries, payload[1]
                                    // to payload[16].
                                    for (int i = 0; i < reply.getPacketLength() - 4
                                            && i < buffer.length
                                            && i + 1 < reply.getPayLoad().length; i++) {
                                        buffer[i] = reply.getPayLoad()[i+1];  // remove first byte and leave crc bytes
                                    }

                                    // Set directly rather than through SetEventID, so this path
                                    // writes no "Setting event id" log line.
                                    event = EVT_ID_ENCRYPTED_SECURE_PACKET_RECEIVED;
                                }
                                break;
                            case 0x03:
                                if (reply.getSubCommand() == 0) {
                                    event = SetEventID(EVT_ID_SLEK_RETURNED);
                                }
                                break;
                            case 0x05:
                                // Sub-commands 0, 1 and 2 all count as a received nonce; any other
                                // value falls through with the event still at NONE.
                                switch (reply.getSubCommand()) {
                                    case 0x00:
                                        event = SetEventID(EVT_ID_NONCE_RECEIVED);
                                        break;
                                    case 0x01:
                                        event = SetEventID(EVT_ID_NONCE_RECEIVED);
                                        break;
                                    case 0x02:
                                        event = SetEventID(EVT_ID_NONCE_RECEIVED);
                                        break;
                                }
                                break;
                            case 0x07:
                                // Sub-command 1 is the only success. Any other value yields
                                // EVT_ID_ERR_CHALLENGE (108), which sends the input down the error
                                // branch at the end.
                                if (reply.getSubCommand() == 1) {
                                    event = SetEventID(EVT_ID_CHALLENGE_OK);
                                } else {
                                    event = SetEventID(EVT_ID_ERR_CHALLENGE);
                                }
                                break;
                            case 0x0B:
                                // Only sub-command 1 is decoded. Inside it, a sub-sub-command
                                // other than 1 is a PLCIR error, and a sub-sub-sub-command other
                                // than 1 or 2 leaves the event at NONE.
                                if (reply.getSubCommand() == 1) {
                                    if (reply.getSubSubCommand() != 1) {
                                        event = SetEventID(EVT_ID_ERR_PLCIR);
                                    } else {
                                        switch (reply.getSubSubSubCommand()) {
                                            case 0x01:
                                                event = SetEventID(EVT_ID_PLCIR_LOGIN);
                                                break;
                                            case 0x02:
                                                event = SetEventID(EVT_ID_PLCIR_NEW_SLEK);
                                                break;
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                    default:
                        MLog.e("Invalid MWM Package Received: " + reply.toString());
                        event = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                        break;
                }
                // Reached when a recognised class held a command or sub-command that no case
                // matched. Example: class 0x03 with command 0x0B becomes EVT_ID_UNEXPECTED_CMD
                // (106).
                if (event == EVT_ID_NONE) {
                    MLog.e("Unexpected package received.");
                    event = SetEventID(EVT_ID_UNEXPECTED_CMD);
                }
                break;

            default:
                // Logs the whole burst in hex because its first byte matched no known status or
                // frame start.
                MLog.i("MWMApi.default", ", burst: " + ByteUtils.byteArrayToHexString(rawInput));
                event = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
        }

        // Every result id is below 100 and every error id is 101 to 110, so this single comparison
        // splits the two. Example: first byte 0x03 gives 102, which takes the else branch.
        if (event < EVT_ERR_OFFSET) {
            // we are good
            reply = new MWMPacket(rawInput);
            reply.setEventId(event);
            reply.setHandlerState(MWM_HANDLER_DONE);
        } else {
            // try to make sense of the error...
            reply = new MWMPacket(rawInput[0], (byte) 0);
            reply.setErrorCodeFromLock(rawInput[0]);
            reply.setErrorEventId(event);
            reply.setHandlerState(MWM_HANDLER_ERR);
        }
        return reply;
    }
    /**
     * Returns its argument unchanged and exists only to log the choice. An id missing from the
     * name table logs as "eventid: " followed by the number instead of a name.
     */
    private static int SetEventID(int eventID) {
        String eventDesc = EventIDStrings.get(eventID);
        MLog.i("Setting event id: " , eventDesc != null?eventDesc :"eventid: " + eventID);
        return eventID;
    }
}
