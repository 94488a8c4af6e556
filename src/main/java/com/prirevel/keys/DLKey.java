/*
 * Abstract base for a lock key built from a server JSON record, a device id and an alias, with a
 * version type that getInstance uses to pick the V1/V2 or V3 subclass. Subclasses read fields
 * through the protected JSON helpers, which reparse the stored string on each call and return null
 * or -1 when a key is missing or the text is not valid JSON. Static firmware checks classify
 * version strings as old by substring match.
 */
package com.prirevel.keys;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DLKey implements Parcelable

{
    protected DLKeyType dlKeyType;

    protected String json;
    protected String deviceId;
    protected String alias;

    public enum DLKeyType {
        V2, V3, V1;

        /**
         * Matches by ordinal in declaration order, so 0 gives V2, 1 gives V3 and 2 gives V1; any
         * other value gives null. The subclasses write ordinal() into a Parcel and read it back
         * here.
         */
        public static DLKeyType enumFromInt(int value) {
            if (V1.ordinal() == value) {
                return V1;
            }

            if (V2.ordinal() == value) {
                return V2;
            }

            if (V3.ordinal() == value) {
                return V3;
            }

            return null;
        }
    }

    public abstract DLUserPermission getPermissions();

    @Override
    public String toString()
    {
        return "DLKey "+ alias +", type: "+ dlKeyType +", id: "+ deviceId;
    }

    public abstract byte[] getAdvertisementDecryptionKey();

    public abstract boolean canAutoCalibrate();

    public abstract int getUserTypeExternal();

    public abstract String getTimeZoneReadable();

    public String getDeviceId() {
        return deviceId;
    }

    public String getAlias() {
        // A null alias is replaced by the device id and stored, so toString can show null only
        // until this has been called.
        if (alias == null) alias = deviceId;
        return alias;
    }

    public DLKeyType getType(){
        return dlKeyType;
    }

    protected DLKey(String json, String deviceId, String alias, DLKeyType type)
    {
        this.json = json;
        this.deviceId = deviceId;
        this.alias = alias;
        this.dlKeyType = type;
    }
    public static DLKey getInstance(String json, String deviceId, String alias, DLKeyType type)
    {
        // V1 and V2 keys share the DLV2Key class; the type passed in is kept, so getType still
        // tells them apart.
        if (type.equals(DLKeyType.V2) || type.equals(DLKeyType.V1))
        {
            return new DLV2Key(json, deviceId, alias, type);
        }else if(type.equals(DLKeyType.V3)){
            return new DLV3Key(json, deviceId, alias, type);
        }else{
            return null;
        }
    }

    public String getJsonObjectAsString(){
        return json;
    }

    protected JSONObject getJsonObject(String key){
        try {
            JSONObject jsonData = new JSONObject(getJsonObjectAsString());
            return jsonData.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected String getJsonString(String key){
        try {
            JSONObject jsonData = new JSONObject(getJsonObjectAsString());
            return jsonData.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected int getJsonInt(String key){
        try {
            JSONObject jsonData = new JSONObject(getJsonObjectAsString());
            return jsonData.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // -1 signals a missing or non-integer value, so callers test with > 0 or >= 0.
        return -1;
    }

    private static String[] oldFirmWareVersions = new String[]{"v2.1.5", "v2.1.4"};
    private static String[] reallyOldFirmWareVersions = new String[]{"v2.1.3", "v2.1.2", "v2.1.1", "v2.1.0", "v2.0.15"};

    public static boolean oldMCU(String version) {
        // A missing version counts as old. Matching is by substring, so "v2.1.4-b" is old through
        // the first list and "v2.1.2" through reallyOldMCU, which this method also consults.
        if (version == null || version.isEmpty()) return true;
        for (String v : oldFirmWareVersions) {
            if (version.contains(v))
                return true;
        }
        return reallyOldMCU(version);
    }

    protected static boolean reallyOldMCU(String version) {
        if (version == null || version.isEmpty()) return true;
        for (String v : reallyOldFirmWareVersions) {
            if (version.contains(v))
                return true;
        }
        return false;
    }
}
