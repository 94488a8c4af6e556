/*
 * Holds the numeric vocabulary for talking to an MWM device: one-byte class codes, per-class
 * command codes, payload field offsets and lengths, low-level serial control bytes, and display
 * strings for returned values. There are no methods and no mutable state beyond two non-final
 * strings, so other code builds and parses frames by reading these values directly. By the index
 * constants, a frame carries its class at index 0 and its command at index 1, so a command code
 * only means something together with a class code; 0x01, for example, is a command in many
 * classes. Each command's offsets start at 0, and Java bytes are signed, so codes written as 0x80
 * or above hold negative values.
 */
package com.prirevel.protocols.mwm;

/**
 * Every byte and int member is static final with a constant initializer, so each is a compile-time
 * constant that can serve as a switch case label and is inlined into callers; changing a value
 * means recompiling the code that uses it.
 */
public class MWMApi {
    /**
     * Casting 0xFF to byte gives -1, the same value as WAK below; an incoming value read as an int
     * from 0 to 255 must be masked with & 0xFF and compared to this constant masked the same way,
     * or 255 will never equal -1.
     */
    public final static byte MWM_DEBUG_CLASS = (byte) 0xFF;

    /**
     * Class codes run 0x01 to 0x07 and 0x0A to 0x11, with the Bluetooth code 0x0B declared last;
     * nothing here uses 0x08 or 0x09.
     */
    public final static byte MWM_LOCK_CLASS = (byte) 0x01;
    public final static byte MWM_PIN_CLASS = (byte) 0x02;
    public final static byte MWM_BASIC_CLASS = (byte) 0x03;
    public final static byte MWM_BATTERY_CLASS = (byte) 0x04;
    public final static byte MWM_TIME_CLASS = (byte) 0x05;
    public final static byte MWM_LOG_CLASS = (byte) 0x06;
    public final static byte MWM_ZW_CLASS = (byte) 0x07;
    public final static byte MWM_SECURE_CLASS = (byte) 0x0A;
    public final static byte MWM_CUSTOMIZED_CLASS = (byte) 0x0C;
    public final static byte MWM_NOTIFICATION_CLASS = (byte) 0x0D;
    public final static byte MWM_NORDIC_CLASS = (byte) 0x0E;
    public final static byte MWM_SCHEDULE_CLASS = (byte) 0x0F;
    public final static byte MWM_ACCESSORIES_CLASS = (byte) 0x10;
    public final static byte MWM_RELAY_CLASS = (byte) 0x11;
    public final static byte MWM_BLUETOOTH_CLASS = (byte) 0x0B;


    /**
     * Declared out of order; by value the frame reads class at 0, command at 1, then the byte with
     * this name at 2.
     */
    public final static byte MWM_PACKAGE_PIN_IDX = 2;
    public final static byte MWM_PACKAGE_CLASS_IDX = 0;
    public final static byte MWM_PACKAGE_CMD_IDX = 1;

    public final static byte EVT_ID_UNIVERSAL_SETTINGS_V2_RETURNED = 8;

    /*****************************************************************************************************/
    /*********************** low level serial connection  ***********************/
    /*****************************************************************************************************/

    public final static byte SOF = 1;
    /**
     * Above 0x7F these bytes are negative in Java: WAK is -1 and REA 0xAA is -86, so byte-to-int
     * comparisons need masking as with the debug class.
     */
    public final static byte WAK = (byte) 0xFF;
    public final static byte REA = (byte) 0xAA;
    public final static byte NAK = (byte) 0x15;
    public final static byte BOF = (byte) 0x07;
    public final static byte ACK = (byte) 0x06;
    public final static byte QOF = (byte) 0x08;
    /**
     * The error bytes ERR0 to ERR6 are consecutive, 0xE0 to 0xE6, which as signed bytes are -32 to
     * -26; ERRE, 0xEE, is -18 and does not continue the run.
     */
    public final static byte ERR0 = (byte) 0xE0;
    public final static byte ERR1 = (byte) 0xE1;
    public final static byte ERR2 = (byte) 0xE2;
    public final static byte ERR3 = (byte) 0xE3;
    public final static byte ERR4 = (byte) 0xE4;
    public final static byte ERR5 = (byte) 0xE5;
    public final static byte ERR6 = (byte) 0xE6;
    public final static byte ERRE = (byte) 0xEE;
    public final static byte INP = (byte) 0x04;
    public final static byte LTO = (byte) 0x03;

    /**
     * Labels for the three sound settings; they sit with the serial bytes but are plain display
     * strings like the other return value names.
     */
    public final static String MWMAPI_RETURN_VALUE_NAME_BASIC_SETTING_ERROR_SOUND = "Error Sound";
    public final static String MWMAPI_RETURN_VALUE_NAME_BASIC_SETTING_LATCH_SOUND = "Latch Sound";
    public final static String MWMAPI_RETURN_VALUE_NAME_BASIC_SETTING_UNLATCH_SOUND = "Unlatch Sound";


    /*****************************************************************************************************/
    /*********************** MWM COMMANDS  ***********************/
    /*****************************************************************************************************/

    public final static String MWMAPI_RETURN_VALUE_NAME_BASIC_ID = "Device ID";
    /**
     * Together with the device ID label declared just above, these name the values returned by the
     * BASIC identity and version commands.
     */
    public final static String MWMAPI_RETURN_VALUE_NAME_BASIC_MCU_VERSION = "MWM Version";
    public final static String MWMAPI_RETURN_VALUE_NAME_BASIC_BLUERADIO_VERSION = "BlueRadio Version";

    public final static String MWMAPI_RETURN_VALUE_NAME_BLUETOOTH_SCAN = "BLE Scan";
    public final static String MWMAPI_RETURN_VALUE_NAME_BLUETOOTH_IBEACON = "BLE iBeacon";
    public final static String MWMAPI_RETURN_VALUE_NAME_BLUETOOTH_CONNECTION = "BLE Conn";
    public final static String MWMAPI_RETURN_VALUE_NAME_BLUETOOTH_ADVERTISING = "BLE Adv";
    public final static String MWMAPI_RETURN_VALUE_NAME_BLUETOOTH_ANTENNA = "BLE Antenna";

    // BLUETOOTH class Commands
    public final static byte MWM_BLUETOOTH_SET_CONFIG_VALUES_CMD = (byte) 0x01;
    /**
     * The set payload is 7 bytes with the type at offset 0 and the value from offset 1, leaving up
     * to 6 bytes (offsets 1 to 6) for the value; the return payload has the same size and layout.
     */
    public final static byte MWM_BLUETOOTH_SET_CONFIG_VALUES_PAYLOAD_BYTES = 7;

    public final static byte MWM_BLUETOOTH_GET_CONFIG_VALUES_CMD = (byte) 0x02;
    /**
     * A get request carries no payload, only the class and command bytes.
     */
    public final static byte MWM_BLUETOOTH_GET_CONFIG_VALUES_PAYLOAD_BYTES = 0;

    public final static byte MWM_BLUETOOTH_RETURN_CONFIG_VALUES_CMD = (byte) 0x03;
    public final static byte MWM_BLUETOOTH_RETURN_CONFIG_VALUES_PAYLOAD_BYTES = 7;

    /**
     * These two offsets are shared by the set and return config payloads.
     */
    public final static byte MWM_BLUETOOTH_CONFIG_VALUE_TYPE_OFFSET = 0;
    public final static byte MWM_BLUETOOTH_CONFIG_VALUE_VALUE_OFFSET = 1;

    // Debug Commands
    public final static byte MWM_DEBUG_PRINTF_CMD = (byte) 0x01;
    /**
     * The text starts at the first payload byte.
     */
    public final static byte MWM_DEBUG_PRINTF_OFFSET_TEXT = 0;
    /**
     * A negative count cannot be used as an array length, so any reader must handle this value
     * before sizing a buffer; the same holds for the one-byte variant below.
     */
    public final static byte MWM_DEBUG_PRINTF_PAYLOAD_BYTES = -1;

    public final static byte MWM_DEBUG_PRINTF_1BYTE_CMD = (byte) 0x02;
    /**
     * In the one-byte variant a single variable byte comes first at offset 0 and the text starts
     * at offset 1.
     */
    public final static byte MWM_DEBUG_PRINTF_1BYTE_OFFSET_VARIABLE = 0;
    public final static byte MWM_DEBUG_PRINTF_1BYTE_OFFSET_TEXT = 1;
    public final static byte MWM_DEBUG_PRINTF_1BYTE_PAYLOAD_BYTES = -1;

    // LOCK class Commands
    public final static byte MWM_LOCK_SET_STATE_CMD = (byte) 0x01;
    /**
     * The state is one byte at offset 0 and takes MWM_LOCK_STATE_UNLATCH (0) or
     * MWM_LOCK_STATE_LATCH (1).
     */
    public final static byte MWM_LOCK_SET_STATE_OFFSET_STATE = 0;
    public final static byte MWM_LOCK_SET_STATE_PAYLOAD_BYTES = 1;

    public final static byte MWM_LOCK_GET_STATE_CMD = (byte) 0x02;
    public final static byte MWM_LOCK_GET_STATE_PAYLOAD_BYTES = 0;

    public final static byte MWM_LOCK_RETURN_STATE_CMD = (byte) 0x03;
    public final static byte MWM_LOCK_RETURN_STATE_OFFSET_STATE = 0;
    public final static byte MWM_LOCK_RETURN_STATE_PAYLOAD_BYTES = 1;

    public final static byte MWM_LOCK_SET_SETUP_CMD = (byte) 0x04;
    /**
     * The set-setup payload is 7 bytes, one per field: params 0, dir 1, speed 2, mode 3, degrees
     * 4, NC time 5, sound 6; SOUND is declared before NC_TIME but sits after it by value.
     */
    public final static byte MWM_LOCK_SET_SETUP_OFFSET_PARAMS = 0; // Invert + Rotation Mode
    public final static byte MWM_LOCK_SET_SETUP_OFFSET_DIR = 1;
    public final static byte MWM_LOCK_SET_SETUP_OFFSET_SPEED = 2;
    public final static byte MWM_LOCK_SET_SETUP_OFFSET_MODE = 3; //admin + open.
    public final static byte MWM_LOCK_SET_SETUP_OFFSET_DEGREES = 4;
    public final static byte MWM_LOCK_SET_SETUP_OFFSET_SOUND = 6;
    public final static byte MWM_LOCK_SET_SETUP_OFFSET_NC_TIME = 5;
    public final static byte MWM_LOCK_SET_SETUP_PAYLOAD_BYTES = 7;

    public final static byte MWM_LOCK_GET_SETUP_CMD = (byte) 0x05;
    /**
     * A get-setup request sends the single params byte at offset 0.
     */
    public final static byte MWM_LOCK_GET_SETUP_OFFSET_PARAMS = 0; // Invert + Rotation Mode
    public final static byte MWM_LOCK_GET_SETUP_PAYLOAD_BYTES = 1;


    public final static byte MWM_LOCK_RETURN_SETUP_CMD = (byte) 0x06;
    /**
     * Uses the same offsets as the set layout for params through degrees and for sound.
     */
    public final static byte MWM_LOCK_RETURN_SETUP_OFFSET_PARAMS = 0; // Invert + Rotation Mode
    public final static byte MWM_LOCK_RETURN_SETUP_OFFSET_DIR = 1;
    public final static byte MWM_LOCK_RETURN_SETUP_OFFSET_SPEED = 2;
    public final static byte MWM_LOCK_RETURN_SETUP_OFFSET_MODE = 3; //admin + open.
    public final static byte MWM_LOCK_RETURN_SETUP_OFFSET_DEGREES = 4;
    public final static byte MWM_LOCK_RETURN_SETUP_OFFSET_SOUND = 6;
    public final static byte MWM_LOCK_RETURN_SETUP_PAYLOAD_BYTES = 5;

    /**
     * This one is an int while the other two point types are bytes, so passing it where a byte is
     * expected needs a cast; the three types number 0 to 2.
     */
    public final static int MWM_LOCK_ROTATION_END_POINT_TYPE = 1;
    public final static byte MWM_LOCK_ROTATION_STATE_POINT_TYPE = 0;
    public final static byte MWM_LOCK_ROTATION_AUTO_CALIBRATE_TYPE = 2;

    /**
     * The rotation point command 0x07 is answered by 0x08, following the pattern of a return code
     * one above its request.
     */
    public final static byte MWM_LOCK_ROTATION_POINT_CMD = (byte) 0x07;

    public final static byte MWM_LOCK_ROTATION_POINT_RETURN_CMD = (byte) 0x08;

    public final static byte MWM_LOCK_STATE_UNLATCH = (byte) 0x00;
    public final static byte MWM_LOCK_STATE_LATCH = (byte) 0x01;
    /**
     * The config byte numbers 2 to 6 equal the set-setup offsets for speed, mode, degrees, NC time
     * and sound; INVERT is 1, which matches the dir offset rather than params at 0.
     */
    public final static byte MWM_LOCK_CONFIG_BYTE_INVERT = 1;
    public final static byte MWM_LOCK_CONFIG_BYTE_SPEED = 2;
    public final static byte MWM_LOCK_CONFIG_BYTE_MODE = 3;//admin + open.
    public final static byte MWM_LOCK_CONFIG_BYTE_DEGREES = 4;
    public final static byte MWM_LOCK_CONFIG_BYTE_NC_TIME = 5;
    public final static byte MWM_LOCK_CONFIG_BYTE_SOUND = 6;

    /**
     * The literal 00 has a leading zero, which Java reads as octal; for zero the value is
     * unchanged, but a value such as 010 written this way would mean 8.
     */
    public final static byte MWM_LOCK_CONFIG_BYTE_INVERT_DEFAULT = 00;
    public final static byte MWM_LOCK_CONFIG_BYTE_SPEED_DEFAULT = 3;
    public final static byte MWM_LOCK_CONFIG_BYTE_MODE_DEFAULT = 1;//open
    public final static byte MWM_LOCK_CONFIG_BYTE_DEGREES_DEFAULT = 9;
    public final static byte MWM_LOCK_CONFIG_BYTE_SOUND_DEFAULT = 1;
    public final static byte MWM_LOCK_CONFIG_BYTE_NC_TIME_DEFAULT = 0;

    /**
     * Universal settings V1 use set 0x09, get 0x0A and return 0x0B; V2 continues with set 0x0C and
     * get 0x0D.
     */
    public final static byte MWM_LOCK_SET_SETTINGS_UNIVERSAL_V1_CMD = (byte) 0x09;

    public final static byte MWM_LOCK_GET_SETTINGS_UNIVERSAL_V1_CMD = (byte) 0x0A;

    public final static byte MWM_LOCK_RETURN_SETTINGS_UNIVERSAL_V1 = (byte) 0x0B;

    public final static byte MWM_LOCK_SET_SETTINGS_UNIVERSAL_V2_CMD = (byte) 0x0C;

    public final static byte MWM_LOCK_GET_SETTINGS_UNIVERSAL_V2_CMD = (byte) 0x0D;

    // PIN class Commands
    public final static byte MWM_PIN_SET_CMD = (byte) 0x01;
    /**
     * The set payload is 9 bytes: the PIN slot index at offset 0 and the new PIN in the 8 bytes
     * from offset 1 to 8.
     */
    public final static byte MWM_PIN_SET_OFFSET_PIN_INDEX = 0;
    public final static byte MWM_PIN_SET_OFFSET_NEW_PIN = 1;
    public final static byte MWM_PIN_SET_PAYLOAD_BYTES = 9;

    public final static byte MWM_PIN_GET_CMD = (byte) 0x02;
    /**
     * A get request names one PIN slot in a single byte.
     */
    public final static byte MWM_PIN_GET_OFFSET_PIN_INDEX = 0;
    public final static byte MWM_PIN_GET_PAYLOAD_BYTES = 1;

    public final static byte MWM_PIN_RETURN_CMD = (byte) 0x03;
    /**
     * The return payload is 10 bytes: index at 0, status at 1, and the PIN in the 8 bytes from
     * offset 2 to 9, one byte further along than in the set layout.
     */
    public final static byte MWM_PIN_RETURN_OFFSET_PIN_INDEX = 0;
    public final static byte MWM_PIN_RETURN_OFFSET_STATUS_INDEX = 1;
    public final static byte MWM_PIN_RETURN_OFFSET_NEW_PIN = 2;
    public final static byte MWM_PIN_RETURN_PAYLOAD_BYTES = 10;

    public final static byte MWM_PIN_DELETE_CMD = (byte) 0x04;
    /**
     * Delete, like get, carries only the one-byte slot index.
     */
    public final static byte MWM_PIN_DELETE_OFFSET_PIN_INDEX = 0;
    public final static byte MWM_PIN_DELETE_PAYLOAD_BYTES = 1;

    /**
     * Date and week commands: set date 0x05, set week 0x06, get date 0x07, return date 0x08, get
     * week 0x0A, return week 0x0B.
     */
    public final static byte MWM_PIN_SET_DATE_CMD = (byte) 0x05;

    public final static byte MWM_PIN_SET_WEEK_CMD = (byte) 0x06;

    public final static byte MWM_PIN_GET_DATE_CMD = (byte) 0x07;

    public final static byte MWM_PIN_RETURN_DATE_CMD = (byte) 0x08;

    public final static byte MWM_PIN_RETURN_WEEK_CMD = (byte) 0x0B;

    public final static byte MWM_PIN_GET_WEEK_CMD = (byte) 0x0A;

    /**
     * The PIN schedule set 0x0C is answered by 0x0D.
     */
    public final static byte MWM_PIN_SCHEDULE_SET_CMD = (byte) 0x0C;

    public final static byte MWM_PIN_SCHEDULE_SET_RETURN_CMD = (byte) 0x0D;

    /**
     * The 10-digit set and get use 0x0E and 0x0F, after every other PIN command code.
     */
    public final static byte MWM_PIN_SET_10DIGIT_CMD = (byte) 0x0E;

    public final static byte MWM_PIN_GET_10DIGIT_CMD = (byte) 0x0F;

    // BASIC class Commands
    public final static byte MWM_BASIC_GET_SETTING_CMD = (byte) 0x07;
    /**
     * A get-setting request names one setting in a single byte; the return and set payloads add
     * its value after it, making 2 bytes each (setting at 0, value at 1).
     */
    public final static byte MWM_BASIC_GET_SETTING_OFFSET_SETTING = 0;
    public final static byte MWM_BASIC_GET_SETTING_PAYLOAD_BYTES = 1;

    public final static byte MWM_BASIC_RETURN_SETTING_CMD = (byte) 0x08;
    public final static byte MWM_BASIC_RETURN_SETTING_OFFSET_SETTING = 0;
    public final static byte MWM_BASIC_RETURN_SETTING_OFFSET_VALUE = 1;
    public final static byte MWM_BASIC_RETURN_SETTING_PAYLOAD_BYTES = 2;

    public final static byte MWM_BASIC_SET_SETTING_CMD = (byte) 0x06;
    public final static byte MWM_BASIC_SET_SETTING_OFFSET_SETTING = 0;
    public final static byte MWM_BASIC_SET_SETTING_OFFSET_VALUE = 1;
    public final static byte MWM_BASIC_SET_SETTING_PAYLOAD_BYTES = 2;

    public final static byte MWM_BASIC_GET_VERSION_CMD = (byte) 0x04;
    /**
     * The version type byte at offset 0 takes one of the selectors below: MCU 0, BlueRadio 1,
     * release count 2.
     */
    public final static byte MWM_BASIC_GET_VERSION_TYPE_OFFSET = 0;
    public final static byte MWM_BASIC_GET_VERSION_PAYLOAD_BYTES = 1;

    public final static byte MWM_BASIC_VERSION_TYPE_MCU = (byte) 0x00;
    public final static byte MWM_BASIC_VERSION_TYPE_BLUERADIO = (byte) 0x01;
    public final static byte MWM_BASIC_VERSION_TYPE_RELEASE_COUNT = (byte) 0x02;

    /**
     * The version reply uses command 0x05, one above the 0x04 request.
     */
    public final static byte MWM_BASIC_RETURN_VERSION_CMD = (byte) 0x05;

    public final static byte MWM_BASIC_GET_ID_CMD = (byte) 0x02;
    /**
     * The ID request has no payload; the ID returned by 0x03 and sent with set 0x01 fills 6 bytes,
     * offsets 0 to 5.
     */
    public final static byte MWM_BASIC_GET_ID_PAYLOAD_BYTES = 0;

    public final static byte MWM_BASIC_RETURN_ID_CMD = (byte) 0x03;
    public final static byte MWM_BASIC_RETURN_ID_OFFSET_ID = 0;
    public final static byte MWM_BASIC_RETURN_ID_PAYLOAD_BYTES = 6;

    public final static byte MWM_BASIC_SET_ID_CMD = (byte) 0x01;
    public final static byte MWM_BASIC_SET_ID_OFFSET_ID = 0;
    public final static byte MWM_BASIC_SET_ID_PAYLOAD_BYTES = 6;

    /**
     * Reset 0x0B takes a type of KEY 0 or FACTORY 1 and is answered by 0x0C.
     */
    public final static byte MWM_BASIC_RESET_CMD = (byte) 0x0B;
    public final static byte MWM_BASIC_RESET_TYPE_KEY = 0;
    public final static byte MWM_BASIC_RESET_TYPE_FACTORY = 1;

    public final static byte MWM_BASIC_RESET_RETURN_CMD = (byte) 0x0C;

    /**
     * Intro 0x09 is answered by 0x0A; its two types are normal 0 and show-off 1.
     */
    public final static byte MWM_BASIC_INTRO_CMD = (byte) 0x09;
    public final static byte MWM_BASIC_RETURN_INTRO = (byte) 0x0A;
    public final static byte MWM_BASIC_INTRO_TYPE_NORMAL = (byte) 0x00;
    public final static byte MWM_BASIC_INTRO_SHOW_OFF = (byte) 0x01;

    /**
     * The approval codes pair up, with request on the odd value and confirm one above it: keypad
     * 0x01 and 0x02, key fob 0x03 and 0x04.
     */
    public final static byte MWM_CONFIRM_KEYPAD_APPROVAL_CMD = (byte) 0x02;
    public final static byte MWM_CONFIRM_KEY_FOB_APPROVAL_CMD = (byte) 0x04;

    public final static byte MWM_REQUEST_KEYPAD_APPROVAL_CMD = (byte) 0x01;
    public final static byte MWM_REQUEST_KEY_FOB_APPROVAL_CMD = (byte) 0x03;

    /**
     * Info type selectors 0 to 3 go with get-info 0x0D, answered by return-info 0x0E.
     */
    public final static byte MWM_BASIC_INFO_TYPE_DESIGN_ID = (byte) 0x00;
    public final static byte MWM_BASIC_INFO_TYPE_FW_IDS = (byte) 0x01;
    public final static byte MWM_BASIC_INFO_TYPE_INTRO_FLAGS = (byte) 0x02;
    public final static byte MWM_BASIC_INFO_TYPE_ALL_FLAGS = (byte) 0x03;

    public final static byte MWM_BASIC_GET_INFO = (byte) 0x0D;
    public final static byte MWM_BASIC_RETURN_INFO = (byte) 0x0E;

    /**
     * Identify request 0x11 is answered by confirm 0x12.
     */
    public final static byte MWM_BASIC_REQUEST_IDENTIFY_CMD = (byte) 0x11;
    public final static byte MWM_BASIC_CONFIRM_IDENTIFY_CMD = (byte) 0x12;

    /**
     * Seven NVM setting values numbered 0 to 6 in declaration order.
     */
    public final static byte MWM_BASIC_NVM_BIT_SETTINGS_ZWAVE_ENABLED = (byte) 0x00;
    public final static byte MWM_BASIC_NVM_BIT_SETTINGS_WATCH_ENABLED = (byte) 0x01;
    public final static byte MWM_BASIC_NVM_BIT_SETTINGS_TOUCH_KEY_ENABLED = (byte) 0x02;
    public final static byte MWM_BASIC_NVM_BIT_SETTINGS_BLE_WKUP_PIN_ENABLED = (byte) 0x03;
    public final static byte MWM_BASIC_NVM_BIT_SETTINGS_BLE_ENABLED = (byte) 0x04;
    public final static byte MWM_BASIC_NVM_BIT_SETTINGS_IBEACON_ENABLED = (byte) 0x05;
    public final static byte MWM_BASIC_NVM_BIT_SETTINGS_ZW_500_ENABLED = (byte) 0x06;

    /**
     * These two strings are public static but not final, so any code can reassign them at run time
     * and every later reader sees the new value.
     */
    public static String MWM_USER_LEVEL_ADMIN = "ADMIN";
    public static String MWM_USER_LEVEL_OPEN = "OPEN";

    // TIME class Commands

    public final static byte MWM_TIME_CMD_GET_TIME_ZONE_AND_DST = (byte) 0x0B;

    /**
     * Time zone and DST: set 0x0A, get 0x0B, return 0x0C.
     */
    public final static byte MWM_TIME_CMD_SET_TIME_ZONE_AND_DST = (byte) 0x0A;

    public final static byte MWM_TIME_CMD_RETURN_TIME_ZONE_AND_DST = (byte) 0x0C;

    // WATCH class Commands
    public final static byte MWM_WATCH_SET_TIME_CMD = (byte) 0x01;
    /**
     * The set-time payload is 4 bytes: time type at offset 0 and the time value in the 3 bytes
     * from offset 1 to 3.
     */
    public final static byte MWM_WATCH_SET_TIME_OFFSET_TIME_TYPE = 0;
    public final static byte MWM_WATCH_SET_TIME_OFFSET_TIME_VALUE = 1;
    public final static byte MWM_WATCH_SET_TIME_PAYLOAD_BYTES = 4;

    public final static byte MWM_WATCH_GET_TIME_CMD = (byte) 0x02;
    /**
     * A get-time request sends only the one-byte time type.
     */
    public final static byte MWM_WATCH_GET_TIME_OFFSET_TIME_TYPE = 0;
    public final static byte MWM_WATCH_GET_TIME_PAYLOAD_BYTES = 1;

    public final static byte MWM_WATCH_RETURN_TIME_CMD = (byte) 0x03;
    /**
     * The return carries no type byte, so the 4-byte time value fills offsets 0 to 3.
     */
    public final static byte MWM_WATCH_RETURN_TIME_OFFSET_TIME_VALUE = 0;
    public final static byte MWM_WATCH_RETURN_TIME_PAYLOAD_BYTES = 4;

    public final static byte MWM_WATCH_GET_TIMEOUT_CMD = (byte) 0x05;
    /**
     * A get-timeout request has an empty payload.
     */
    public final static byte MWM_WATCH_GET_TIMEOUT_PAYLOAD_BYTES = 0;

    public final static byte MWM_WATCH_SET_TIMEOUT_CMD = (byte) 0x04;
    /**
     * The max-errors byte comes first at offset 0 even though it is declared second; the timeout
     * takes the 2 bytes at offsets 1 and 2 of the 3-byte payload.
     */
    public final static byte MWM_WATCH_SET_TIMEOUT_OFFSET_TIMEOUT = 1;
    public final static byte MWM_WATCH_SET_TIMEOUT_OFFSET_MAX_ERRRORS = 0;
    public final static byte MWM_WATCH_SET_TIMEOUT_PAYLOAD_BYTES = 3;

    public final static byte MWM_WATCH_RETURN_TIMEOUT_CMD = (byte) 0x06;
    /**
     * The timeout return uses the same 3-byte layout as the set.
     */
    public final static byte MWM_WATCH_RETURN_TIMEOUT_OFFSET_TIMEOUT = 1;
    public final static byte MWM_WATCH_RETURN_TIMEOUT_OFFSET_MAX_ERRRORS = 0;
    public final static byte MWM_WATCH_RETURN_TIMEOUT_PAYLOAD_BYTES = 3;

    public final static byte MWM_WATCH_SET_CAL_TIME_CMD = (byte) 0x07;
    /**
     * The calibration payload is 5 bytes: type at offset 0 and a 4-byte time value at offsets 1 to
     * 4; the return uses the same layout and the get sends only the type.
     */
    public final static byte MWM_WATCH_SET_CAL_TIME_OFFSET_TYPE = 0;
    public final static byte MWM_WATCH_SET_CAL_TIME_OFFSET_TIME_VALUE = 1;
    public final static byte MWM_WATCH_SET_CAL_TIME_PAYLOAD_BYTES = 5;

    public final static byte MWM_WATCH_GET_CAL_TIME_CMD = (byte) 0x08;
    public final static byte MWM_WATCH_GET_CAL_TIME_OFFSET_TYPE = 0;
    public final static byte MWM_WATCH_GET_CAL_TIME_PAYLOAD_BYTES = 1;

    public final static byte MWM_WATCH_RETURN_CAL_TIME_CMD = (byte) 0x09;
    public final static byte MWM_WATCH_RETURN_CAL_TIME_OFFSET_TYPE = 0;
    public final static byte MWM_WATCH_RETURN_CAL_TIME_OFFSET_TIME_VALUE = 1;
    public final static byte MWM_WATCH_RETURN_CAL_TIME_PAYLOAD_BYTES = 5;

    //BATTERY Class Commands
    public final static byte MWM_BATTERY_MIN_VALUE = 0;
    /**
     * Together with MIN_VALUE at 0, these selectors run 0 to 8, nine in all.
     */
    public final static byte MWM_BATTERY_MAX_VALUE = 1;
    public final static byte MWM_BATTERY_ADC_REG_VALUE = 2;
    public final static byte MWM_BATTERY_PERCENT_VALUE = 3;
    public final static byte MWM_BATTERY_VOLTAGE_VALUE = 4;
    public final static byte MWM_BATTERY_ALARM_VALUE = 5;
    public final static byte MWM_BATTERY_SPECIAL = 6;
    public final static byte MWM_BATTERY_TYPE = 7;
    public final static byte MWM_BATTERY_ALARM_PCT = 8;

    /**
     * Labels for returned battery values; the _LOG variant gives a lower-case key beside the
     * display label.
     */
    public final static String MWMAPI_RETURN_VALUE_NAME_BATTERY_MIN_VALUE = "Battery Min";
    public final static String MWMAPI_RETURN_VALUE_NAME_BATTERY_MAX_VALUE = "Battery Max";
    public final static String MWMAPI_RETURN_VALUE_NAME_BATTERY_REG_VALUE = "Battery Reg";
    public final static String MWMAPI_RETURN_VALUE_NAME_BATTERY_PERCENT_VALUE = "Battery Percent";
    public final static String MWMAPI_RETURN_VALUE_NAME_BATTERY_PERCENT_VALUE_LOG = "batterylevel";
    public final static String MWMAPI_RETURN_VALUE_NAME_BATTERY_VOLTAGE_VALUE = "Battery Voltage";
    public final static String MWMAPI_RETURN_VALUE_NAME_BATTERY_ALARM_VALUE = "Battery Alarm";
    public final static String MWMAPI_RETURN_VALUE_NAME_BATTERY_TYPE = "Battery Type";
    public final static String MWMAPI_RETURN_VALUE_NAME_BATTERY_ALARM_PCT = "Battery Alarm Pct";

    /**
     * Default alarm percentage 50 and battery type 0; 50 fits in a signed byte, whose range ends
     * at 127.
     */
    public final static byte MWM_BATTERY_CONFIG_BYTE_BATTERY_ALARM_PCT_DEFAULT = 50;
    public final static byte MWM_BATTERY_CONFIG_BYTE_BATTERY_TYPE_DEFAULT = 0;

    public final static byte MWM_BATTERY_SET_VALUE_CMD = (byte) 0x01;
    /**
     * The set payload is 3 bytes: a type selector at offset 0 and a 2-byte value at offsets 1 and
     * 2; the return uses the same layout and the get sends only the type.
     */
    public final static byte MWM_BATTERY_SET_VALUE_OFFSET_TYPE = 0;
    public final static byte MWM_BATTERY_SET_VALUE_OFFSET_VALUE = 1;
    public final static byte MWM_BATTERY_SET_VALUE_PAYLOAD_BYTES = 3;

    public final static byte MWM_BATTERY_GET_VALUE_CMD = (byte) 0x02;
    public final static byte MWM_BATTERY_GET_VALUE_OFFSET_TYPE = 0;
    public final static byte MWM_BATTERY_GET_VALUE_PAYLOAD_BYTES = 1;

    public final static byte MWM_BATTERY_RETURN_VALUE_CMD = (byte) 0x03;
    public final static byte MWM_BATTERY_RETURN_VALUE_OFFSET_TYPE = 0;
    public final static byte MWM_BATTERY_RETURN_VALUE_OFFSET_VALUE = 1;
    public final static byte MWM_BATTERY_RETURN_VALUE_PAYLOAD_BYTES = 3;

    //ZW command class
    public final static byte MWM_ZW_ZVAWE_REMOTE_CMD = (byte) 0x03;

    /**
     * The remote command 0x03 is answered by 0x04; its subcommands number exclusion 0 and
     * inclusion 1, which differs from the basic types below, where inclusion is 2 and exclusion 3.
     */
    public final static byte MWM_ZW_REMOTE_RETURN = (byte) 0x04;

    public final static byte MWM_ZW_REMOTE_SUBCMD_EXCLUSION = (byte) 0x00;
    public final static byte MWM_ZW_REMOTE_SUBCMD_INCLUSION = (byte) 0x01;

    /**
     * Basic types run 1 to 7, with no type at 0.
     */
    public final static byte MWM_ZW_BASIC_TYPE_NODE_INFO = (byte) 0x01;
    public final static byte MWM_ZW_BASIC_TYPE_INCLUSION = (byte) 0x02;
    public final static byte MWM_ZW_BASIC_TYPE_EXCLUSION = (byte) 0x03;
    public final static byte MWM_ZW_BASIC_TYPE_ENROLLED = (byte) 0x04;
    public final static byte MWM_ZW_BASIC_TYPE_RELEASED = (byte) 0x05;
    public final static byte MWM_ZW_BASIC_TYPE_PING = (byte) 0x06;
    public final static byte MWM_ZW_BASIC_TYPE_PING_500 = (byte) 0x07;

    public final static byte MWM_ZW_BASIC_SEND_CMD = (byte) 0x01;
    /**
     * The basic send and return payloads are each a single type byte at offset 0.
     */
    public final static byte MWM_ZW_BASIC_SEND_OFFSET_BASIC_TYPE = 0;
    public final static byte MWM_ZW_BASIC_SEND_PAYLOAD_BYTES = 1;

    public final static byte MWM_ZW_BASIC_RETURN_CMD = (byte) 0x02;
    public final static byte MWM_ZW_BASIC_RETURN_OFFSET_BASIC_TYPE = 0;
    public final static byte MWM_ZW_BASIC_RETURN_PAYLOAD_BYTES = 1;

    //Logs + error count.
    public final static byte MWM_LOG_GET_COUNTERS_CMD = (byte) 0x04;
    /**
     * The counter request has no payload; the reply holds three 2-byte counters: latch at offsets
     * 0 and 1, unlatch at 2 and 3, error at 4 and 5, 6 bytes in all.
     */
    public final static byte MWM_LOG_GET_COUNTERS_PAYLOAD_BYTES = 0;

    public final static byte MWM_LOG_RETURN_COUNTERS_CMD = (byte) 0x05;
    public final static byte MWM_LOG_RETURN_COUNTERS_OFFSET_LATCH_COUNT = 0;
    public final static byte MWM_LOG_RETURN_COUNTERS_OFFSET_UNLATCH_COUNT = 2;
    public final static byte MWM_LOG_RETURN_COUNTERS_OFFSET_ERROR_COUNT = 4;
    public final static byte MWM_LOG_RETURN_COUNTERS_PAYLOAD_BYTES = 6;

    public final static byte MWM_LOG_ARRAY_GET_CMD = (byte) 0x05;
    public final static byte MWM_LOG_ARRAY_RETURN_CMD = (byte) 0x06;

    /**
     * Display labels for timeout, log, lock-state and watch values; the _LOG variants are
     * lower-case keys, e.g. "Latch Count" beside "latchcount".
     */
    public final static String MWMAPI_RETURN_VALUE_NAME_TIMEOUT_TIME = "Timeout time";
    public final static String MWMAPI_RETURN_VALUE_NAME_TIMEOUT_ERRORS = "Timeout errors";
    public final static String MWMAPI_RETURN_VALUE_NAME_LOG_LATCH_COUNT = "Latch Count";
    public final static String MWMAPI_RETURN_VALUE_NAME_LOG_LATCH_COUNT_LOG = "latchcount";
    public final static String MWMAPI_RETURN_VALUE_NAME_LOG_UNLATCH_COUNT = "Unlatch Count";
    public final static String MWMAPI_RETURN_VALUE_NAME_LOG_UNLATCH_COUNT_LOG = "unlatchcount";
    public final static String MWMAPI_RETURN_VALUE_NAME_LOG_ERROR_COUNT = "Error Count";
    public final static String MWMAPI_RETURN_VALUE_NAME_LOG_ERROR_COUNT_LOG = "errorcount";
    public final static String MWMAPI_RETURN_VALUE_NAME_LOG_ARRAY = "Log Array";
    public final static String MWMAPI_RETURN_VALUE_NAME_LOCK_STATE = "Lock State";
    public final static String MWMAPI_RETURN_VALUE_NAME_LOCK_STATE_LOG = "lockstatus";
    public final static String MWMAPI_RETURN_VALUE_NAME_TIME_STATE = "Time State";
    public final static String MWMAPI_RETURN_VALUE_NAME_TIME_STATE_LOG = "time status";
    public final static String MWMAPI_RETURN_VALUE_NAME_WATCH_TIME = "Watch Time";
    public final static String MWMAPI_RETURN_VALUE_NAME_WATCH_TIME_LOG = "locktime";

    /**
     * Labels for the lock settings returned by the device.
     */
    public final static String MWMAPI_RETURN_VALUE_NAME_LOCK_SETTING_SPEED = "Lock Speed";
    public final static String MWMAPI_RETURN_VALUE_NAME_LOCK_SETTING_MODE = "Lock Mode";
    public final static String MWMAPI_RETURN_VALUE_NAME_LOCK_SETTING_DEGREES = "Lock Degrees";
    public final static String MWMAPI_RETURN_VALUE_NAME_LOCK_SETTING_SOUND = "Lock Sound";
    public final static String MWMAPI_RETURN_VALUE_NAME_LOCK_SETTING_UNLATCHHOLD = "Lock UnlatchHold&Brake";
    public final static String MWMAPI_RETURN_VALUE_NAME_LOCK_SETTING_TURNANDGO = "Lock Turn&Go";
    public final static String MWMAPI_RETURN_VALUE_NAME_LOCK_SETTING_DIRECTION = "Latch Direction";
    public final static String MWMAPI_RETURN_VALUE_NAME_LOCK_SETTING_ASYNC = "Lock Async";
    public final static String MWMAPI_RETURN_VALUE_NAME_LOCK_SETTING_NC_TIME = "Lock NC Time";

    /**
     * Section titles for each group of returned values.
     */
    public final static String MWMAPI_RETURN_VALUE_NAME_TITLE_BLUETOOTH = "BLUETOOTH";
    public final static String MWMAPI_RETURN_VALUE_NAME_TITLE_BASIC = "BASIC";
    public final static String MWMAPI_RETURN_VALUE_NAME_TITLE_LOCK = "LOCK";
    public final static String MWMAPI_RETURN_VALUE_NAME_TITLE_LOG = "LOG";
    public final static String MWMAPI_RETURN_VALUE_NAME_TITLE_BATTERY = "BATTERY";
    public final static String MWMAPI_RETURN_VALUE_NAME_TITLE_WATCH = "WATCH";


    //Customized Class
    public final static byte MWM_CUSTOMIZED_GET_LOCK_STATE_CMD = (byte) 0x02;

    /**
     * Offsets in the returned lock state: state at 0, a 4-byte time at 1 to 4, time status at 5,
     * battery at 6, latch count at 7 and 8, unlatch count at 9 and 10, error count from 11.
     */
    public final static byte MWM_CUSTOMIZED_RETURN_LOCK_STATE_CMD = (byte) 0x03;
    public final static byte MWM_CUSTOMIZED_LOCK_STATE_STATE_OFFSET = 0;
    public final static byte MWM_CUSTOMIZED_LOCK_STATE_TIME_OFFSET = 1;
    public final static byte MWM_CUSTOMIZED_LOCK_STATE_TIME_STATUS_OFFSET = 5;
    public final static byte MWM_CUSTOMIZED_LOCK_STATE_BATTERY_OFFSET = 6;
    public final static byte MWM_CUSTOMIZED_LOCK_STATE_LATCH_COUNT_OFFSET = 7;
    public final static byte MWM_CUSTOMIZED_LOCK_STATE_UNLATCH_COUNT_OFFSET = 9;
    public final static byte MWM_CUSTOMIZED_LOCK_STATE_ERROR_COUNT_OFFSET = 11;

    public final static byte MWM_CUSTOMIZED_SET_LOCK_STATE_CMD = (byte) 0x01;
    /**
     * Setting the lock state sends the state at offset 0 with the time starting at offset 1,
     * matching the start of the returned layout.
     */
    public final static byte MWM_CUSTOMIZED_SET_LOCK_STATE_STATE_OFFSET = 0;
    public final static byte MWM_CUSTOMIZED_SET_LOCK_STATE_TIME_OFFSET = 1;


    /**
     * Offsets are declared out of numeric order: direction 0, latch duration 1, unlatch duration
     * 2, mode 3, speed 4, duration steps 5, NC time 7, then the three sounds at 9, 10 and 11; no
     * field is named at 6 or 8.
     */
    public final static byte MWM_CUSTOMIZED_BASIC_SETTINGS_DIRECTION_OFFSET = 0;
    public final static byte MWM_CUSTOMIZED_BASIC_SETTINGS_LATCH_DURATION_OFFSET = 1;
    public final static byte MWM_CUSTOMIZED_BASIC_SETTINGS_UNLATCH_DURATION_OFFSET = 2;
    public final static byte MWM_CUSTOMIZED_BASIC_SETTINGS_SPEED_OFFSET = 4;
    public final static byte MWM_CUSTOMIZED_BASIC_SETTINGS_DURATION_STEPS_OFFSET = 5;
    public final static byte MWM_CUSTOMIZED_BASIC_SETTINGS_MODE_OFFSET = 3;
    public final static byte MWM_CUSTOMIZED_BASIC_SETTINGS_NC_TIME_OFFSET = 7;
    public final static byte MWM_CUSTOMIZED_BASIC_SETTINGS_LATCH_SOUND_OFFSET = 9;
    public final static byte MWM_CUSTOMIZED_BASIC_SETTINGS_UNLATCH_SOUND_OFFSET = 10;
    public final static byte MWM_CUSTOMIZED_BASIC_SETTINGS_ERROR_SOUND_OFFSET = 11;


    /**
     * The notify code 0x01 is answered by the ack 0x02.
     */
    public final static byte MWM_NOTIFICATION_NOTIFY_CMD = (byte) 0x01;

    public final static byte MWM_NOTIFICATION_ACK_CMD = (byte) 0x02;

    /**
     * Each request code is answered by the next value: start 0x01 and 0x02, setup 0x03 and 0x04,
     * connection 0x05 and 0x06.
     */
    public final static byte MWM_NORDIC_START_CMD = (byte) 0x01;

    public final static byte MWM_NORDIC_START_RETURN_CMD = (byte) 0x02;

    public final static byte MWM_NORDIC_SETUP_CMD = (byte) 0x03;

    public final static byte MWM_NORDIC_SETUP_RETURN_CMD = (byte) 0x04;

    public final static byte MWM_NORDIC_CONNECTION_CMD = (byte) 0x05;

    /**
     * Connection values 0 to 3; the first two are named as states and the last two as actions.
     */
    public final static byte MWM_NORDIC_CONNECTION_DISCONNECTED = (byte) 0x00;

    public final static byte MWM_NORDIC_CONNECTION_CONNECTED = (byte) 0x01;

    public final static byte MWM_NORDIC_CONNECTION_DISCONNECT = (byte) 0x02;

    public final static byte MWM_NORDIC_CONNECTION_CONNECT = (byte) 0x03;

    public final static byte MWM_NORDIC_CONNECTION_RETURN_CMD = (byte) 0x06;

    //schedules
    public final static byte MWM_SCHEDULE_SUPPORTED_GET_CMD = (byte) 0x01;
    /**
     * Schedule requests and replies: supported 0x01 and 0x02, set 0x03, get 0x04 answered by 0x05,
     * remove 0x06 and 0x07, state set 0x09 and get 0x0A answered by 0x0B.
     */
    public final static byte MWM_SCHEDULE_SUPPORTED_RETURN_CMD = (byte) 0x02;

    public final static byte MWM_SCHEDULE_SET_CMD = (byte) 0x03;
    public final static byte MWM_SCHEDULE_GET_CMD = (byte) 0x04;
    public final static byte MWM_SCHEDULE_RETURN_CMD = (byte) 0x05;

    public final static byte MWM_SCHEDULE_REMOVE_CMD = (byte) 0x06;
    public final static byte MWM_SCHEDULE_REMOVE_RETURN_CMD = (byte) 0x07;

    public final static byte MWM_SCHEDULE_STATE_SET_CMD = (byte) 0x09;
    public final static byte MWM_SCHEDULE_STATE_GET_CMD = (byte) 0x0A;
    public final static byte MWM_SCHEDULE_STATE_RETURN_CMD = (byte) 0x0B;

    //relay
    public final static byte MWM_RELAY_SET_STATE_UNIVERSAL_V2_CMD = (byte) 0x01;
    /**
     * Each relay request is followed by its return code: set state 0x01 and 0x02, get states 0x03
     * and 0x04, then set 0x05 and get 0x06 both answered by 0x07.
     */
    public final static byte MWM_RELAY_STATE_UNIVERSAL_V2_RETURN_CMD = (byte) 0x02;
    public final static byte MWM_RELAY_GET_STATES_UNIVERSAL_V2_CMD = (byte) 0x03;
    public final static byte MWM_RELAY_STATES_UNIVERSAL_V2_RETURN_CMD = (byte) 0x04;

    public final static byte MWM_RELAY_SET_SETTINGS_UNIVERSAL_V2_CMD = (byte) 0x05;
    public final static byte MWM_RELAY_GET_SETTINGS_UNIVERSAL_V2_CMD = (byte) 0x06;
    public final static byte MWM_RELAY_SETTINGS_UNIVERSAL_V2_RETURN_CMD = (byte) 0x07;

    /**
     * Secure requests and replies: EK get 0x02 and return 0x03, nonce get 0x04 and return 0x05,
     * response send 0x06 and return 0x07; the packet command 0x01 is answered by 0x0B.
     */
    public final static byte MWM_SECURE_PACKET_CMD = (byte) 0x01;
    public final static byte MWM_SECURE_GET_EK_CMD = (byte) 0x02;
    public final static byte MWM_SECURE_RETURN_EK_CMD = (byte) 0x03;
    public final static byte MWM_SECURE_GET_NONCE_CMD = (byte) 0x04;
    public final static byte MWM_SECURE_RETURN_NONCE_CMD = (byte) 0x05;
    public final static byte MWM_SECURE_SEND_RESPONSE_CMD = (byte) 0x06;
    public final static byte MWN_SECURE_RETURN_RESPONSE_CMD = (byte) 0x07;

    public final static byte MWM_SECURE_PACKET_RETURN_CMD = (byte) 0x0B;

    /**
     * Packet types are command 0 and PLCIR 1; the return types further down reuse the same
     * numbers.
     */
    public final static byte MWM_SECURE_PACKET_TYPE_COMMAND = (byte) 0x00;
    public final static byte MWM_SECURE_PACKET_TYPE_PLCIR = (byte) 0x01;

    /**
     * EK types are online 0 and offline 1; the nonce types add an uncrypted type at 2.
     */
    public final static byte MWM_SECURE_EK_TYPE_ONLINE = (byte) 0x00;
    public final static byte MWM_SECURE_EK_TYPE_OFFLINE = (byte) 0x01;

    public final static byte MWM_SECURE_NONCE_TYPE_ONLINE = (byte) 0x00;
    public final static byte MWM_SECURE_NONCE_TYPE_OFFLINE = (byte) 0x01;
    public final static byte MWM_SECURE_NONCE_TYPE_UNCRYPTED = (byte) 0x02;

    /**
     * Success is 1 and fail is 0, so a zero byte in the reply means failure; the packet return
     * codes below use the same pair.
     */
    public final static byte MWN_SECURE_RETURN_RESPONSE_SUCCES = (byte) 0x01;
    public final static byte MWN_SECURE_RETURN_RESPONSE_FAIL = (byte) 0x00;


    public final static byte MWM_SECURE_PACKET_RETURN_TYPE_COMMAND = (byte) 0x00;
    public final static byte MWM_SECURE_PACKET_RETURN_TYPE_PLCIR = (byte) 0x01;

    public final static byte MWM_SECURE_PACKET_RETURN_SUCCESS = (byte) 0x01;
    public final static byte MWM_SECURE_PACKET_RETURN_FAIL = (byte) 0x00;

    /**
     * The two PLCIR packet kinds are login 0x01 and new key 0x02.
     */
    public final static byte MWM_SECURE_PACKET_PLCIR_PACKET_LOGIN = (byte) 0x01;

    public final static byte MWM_SECURE_PACKET_PLCIR_PACKET_NEW_KEY = (byte) 0x02;

}
