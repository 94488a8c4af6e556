/*
 * Exposes the universal-module operations as static calls in two styles: the promise-returning
 * methods hand each request to Dmi_jdeferred, and the continuation-taking methods forward to the
 * Dmi.getInstance() singleton and pass back the int it returns. The nested types describe what
 * those requests carry: input and output IDs, operation values, and per-output pulse settings.
 * Pulse settings are turned into nested TLV records for sending and rebuilt from TLV bytes on
 * reply. IOValue turns the fixed-width state replies into maps keyed by ID. The outer class keeps
 * no fields of its own.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiInputGetStates;
import com.welviro.dmi.models.DmiOutputGetSettings;
import com.welviro.dmi.models.DmiOutputGetStates;
import com.welviro.dmi.models.DmiStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Promise;

@SuppressWarnings("WeakerAccess")
public class Dmi_AfiClient_UMV3 extends Dmi_AfiClient {

    public static Promise<DmiStatus, DmiException, Void> unlock() {
        return Dmi_jdeferred.unLockJd();
    }

    public static Promise<DmiStatus, DmiException, Void> lock() {
        return Dmi_jdeferred.lockJd();
    }

    public static Promise<DmiStatus, DmiException, Void> setOutputSettings(List<UniversalOutputSetting> toBeSetSettings) {
        return Dmi_jdeferred.outputsSetSettingJd(toBeSetSettings);
    }

    public static Promise<DmiOutputGetSettings, DmiException, Void> getOutputSettings(List<OutputID> outputID) {
        return Dmi_jdeferred.outputsGetSettingsJd(outputID);
    }

    public static Promise<DmiStatus, DmiException, Void> operateOutputs(Map<OutputID, OutPutOperationValue> map) {
        return Dmi_jdeferred.outputsOperateJd(map);
    }

    public static Promise<DmiOutputGetStates, DmiException, Void> getOutputStates(List<OutputID> outputID) {
        return Dmi_jdeferred.outputsGetStatesJd(outputID);
    }

    public static Promise<DmiInputGetStates, DmiException, Void> getInputStates(List<InputID> inputID) {
        return Dmi_jdeferred.inputsGetStatesJd(inputID);
    }

    @Deprecated
    public static int unlock(final Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().unLock(continuation);
    }

    @Deprecated
    public static int lock(final Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().lock(continuation);
    }

    public static int setOutputSettings(List<UniversalOutputSetting> toBeSetSettings, final Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().outputsSetSetting(toBeSetSettings, continuation);
    }


    /**
     * Timed output goes through the lock settings rather than an output call. Only the AUTO_LATCH
     * entry is put in the map, as 1 when setLatch is true and 0 otherwise.
     */
    public static int setTimedOutput(boolean setLatch, final Dmi.BasicContinuation continuation) {
        Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settings = new HashMap<>();
        settings.put(Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING.AUTO_LATCH, setLatch ? 1 : 0);
        return Dmi.getInstance().setLockSettings(settings, continuation);
    }

    public static int getOutputSettings(List<OutputID> outputID, final Dmi.BasicArrayContinuation continuation) {
        return Dmi.getInstance().outputsGetSettings(outputID, continuation);
    }

    public static int operateOutputs(Map<OutputID, OutPutOperationValue> map, final Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().outputsOperate(map, continuation);
    }

    public static int getOutputStates(List<OutputID> outputID, final Dmi.BasicArrayContinuation continuation) {
        return Dmi.getInstance().outputsGetStates(outputID, continuation);
    }

    public static int getInputStates(List<InputID> outputID, final Dmi.BasicArrayContinuation continuation) {
        return Dmi.getInstance().inputsGetStates(outputID, continuation);
    }

    public enum OutPutOperationValue {
        none, Set_Low, Set_High, Predefined
    }

    /**
     * Pairs one output with its pulse delay and pulse time, both 0 by default. The setters return
     * this, so calls chain, e.g. new
     * UniversalOutputSetting(id).setValueForPulseDelay(100).setValueForPulseTime(500).
     */
    public static class UniversalOutputSetting {
        static final int TAG_PULSE_DELAY = 1;
        static final int TAG_PULSE_TIME = 2;
        public final OutputID outputId;

        private int valueForPulseDelay;
        private int valueForPulseTime;

        public UniversalOutputSetting(OutputID id) {
            this.outputId = id;
            this.valueForPulseDelay = 0;
            this.valueForPulseTime = 0;
        }

        public UniversalOutputSetting(OutputID id, int valueForPulseDelay, int valueForPulseTime) {
            this.outputId = id;
            this.valueForPulseDelay = valueForPulseDelay;
            this.valueForPulseTime = valueForPulseTime;
        }

        public int getValueForPulseDelay() {
            return valueForPulseDelay;
        }

        public UniversalOutputSetting setValueForPulseDelay(int valueForPulseDelay) {
            this.valueForPulseDelay = valueForPulseDelay;
            return this;
        }

        public int getValueForPulseTime() {
            return valueForPulseTime;
        }

        public UniversalOutputSetting setValueForPulseTime(int valueForPulseTime) {
            this.valueForPulseTime = valueForPulseTime;
            return this;
        }

        /**
         * Reads one top-level TLV per output: the tag is the output ID, and the value is itself a
         * TLV list holding the delay under tag 1 and the time under tag 2 as little-endian
         * numbers. Both child tags have to be present.
         */
        public static List<UniversalOutputSetting> parseOutputSettings(byte[] data) {
            List<UniversalOutputSetting> list = new ArrayList<>();
            TLV decoded = new TLV(data);
            for (TLV t : decoded) {
                // The tag is cut to one byte before lookup, so only 1 to 3 give a real ID and
                // anything else, such as 0 or 4, becomes none; a tag of 257 would also map to
                // Output_Id_1.
                OutputID outputID = OutputID.fromByte((byte) t.tag);
                int delay = t.valueAsTLV().getTLvFromTag(TAG_PULSE_DELAY).valueAsNumber();
                int time = t.valueAsTLV().getTLvFromTag(TAG_PULSE_TIME).valueAsNumber();
                String d = t.toOutputIDDebugString();
                UniversalOutputSetting newSetting = new UniversalOutputSetting(outputID, delay, time);
                list.add(newSetting);
            }
            return list;
        }

        /**
         * The tag is the ID's ordinal, which matches fromByte because none sits at ordinal 0. For
         * example, Output_Id_2 with delay 100 and time 500 becomes tag 2 holding children (1, 100)
         * and (2, 500). A null or none ID yields an empty array, so it adds no bytes when several
         * settings are joined.
         */
        byte[] getAsTlvBytes() {
            if (outputId == null || outputId == OutputID.none) return new byte[0];
            TLV delay = new TLV(TAG_PULSE_DELAY, valueForPulseDelay);
            TLV time = new TLV(TAG_PULSE_TIME, valueForPulseTime);

            TLV topTLv = new TLV(outputId.ordinal(), delay, time);
            return topTLv.asBytes();
        }

        /**
         * Same encoding as getAsTlvBytes, kept as a TLV object; here a null or none ID yields
         * null, which callers building a list have to check for.
         */
        TLV getAsTlvs() {
            if (outputId == null || outputId == OutputID.none) return null;
            TLV delay = new TLV(TAG_PULSE_DELAY, valueForPulseDelay);
            TLV time = new TLV(TAG_PULSE_TIME, valueForPulseTime);
            return new TLV(outputId.ordinal(), delay, time);
        }
    }


    public enum IOValue {
        none, Low, High;
        /**
         * Byte 1 is Low and 2 is High; every other value, including 0, falls back to none.
         */
        static IOValue fromByte(byte b) {
            switch (b) {
                case 1:
                    return Low;
                case 2:
                    return High;
            }
            return none;
        }

        /**
         * A map containing Input ID as key and IOValue is returned.
         * Each Input state is described by 5 bytes, first byte is Input ID, 3-byte padding, fifth byte is IO State
         * @param data bytes from DMI
         */
        public static Map<InputID, IOValue> parseInputStates(byte[] data) {
            // Only whole 5-byte records are read: a 12-byte array gives records at offsets 0 and 5
            // and ignores the last 2 bytes, and an empty array gives an empty map. A repeated ID
            // keeps the last state seen, and unknown IDs all collapse onto the single key none.
            Map<InputID, IOValue> map = new HashMap<>();
            int count = 0;
            while (data.length >= count + 5) {
                byte id = data[count];
                byte state = data[count + 3 + 1];
                map.put(InputID.fromByte(id), IOValue.fromByte(state));
                count += 5;
            }
            return map;
        }

        /**
         * Uses the same 5-byte records as parseInputStates (ID at offset 0, state at offset 4),
         * keyed by OutputID instead.
         */
        public static Map<OutputID, IOValue> parseOutputStates(byte[] data) {
            Map<OutputID, IOValue> map = new HashMap<>();
            int count = 0;
            while (data.length >= count + 5) {
                byte id = data[count];
                byte state = data[count + 3 + 1];
                map.put(OutputID.fromByte(id), IOValue.fromByte(state));
                count += 5;
            }
            return map;
        }
    }

    public enum OutputID {
        none, Output_Id_1, Output_Id_2, Output_Id_3;
        /**
         * Values 1 to 3 select the matching output; anything else, including 0 and negative bytes,
         * returns none.
         */
        static OutputID fromByte(byte b) {
            switch (b) {
                case 1:
                    return Output_Id_1;
                case 2:
                    return Output_Id_2;
                case 3:
                    return Output_Id_3;
            }
            return none;
        }
    }

    public enum InputID {
        none, Input_Id_1, Input_Id_2, Input_Id_3;
        /**
         * Same mapping as OutputID.fromByte, applied to inputs.
         */
        static public InputID fromByte(byte b) {
            switch (b) {
                case 1:
                    return Input_Id_1;
                case 2:
                    return Input_Id_2;
                case 3:
                    return Input_Id_3;
            }
            return none;
        }
    }
}
