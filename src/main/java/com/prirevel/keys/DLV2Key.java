/*
 * Key for V1 and V2 locks whose JSON carries flat fields such as mac, alias, mcu, payload and a
 * permissions bit mask. The advertisement key is decoded from Base64 once at construction, from
 * JSON or from a Parcel, while every other getter reparses the JSON on each call.
 * parseJson2DLKeysList builds keys from a server array and chooses V1 when the mcu version is
 * really old. The Parcel format packs json, id and alias into one "::"-joined string followed by
 * the type ordinal.
 */
package com.prirevel.keys;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DLV2Key extends DLKey
{
    /**
     * Stays null when the JSON has no "advertisingkey" entry or cannot be parsed.
     */
    private byte[] advertisementKey;

    DLV2Key(String json, String deviceId, String alias, DLKeyType type)
    {
        super(json, deviceId, alias,  type);

        setAdvertisementKey();
    }

    private void setAdvertisementKey(){
        try {
            JSONObject jsonObject = new JSONObject(getJsonObjectAsString());
            if (jsonObject.has("advertisingkey")) {
                this.advertisementKey = Base64.decode(super.getJsonString("advertisingkey"), Base64.DEFAULT);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public String getTimeZoneReadable(){
        try {
            // The timezone sits inside a nested "link" object here, unlike V3, where it is a
            // top-level field.
            return getJsonObject("link").getString("timezone");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public DLUserPermission getPermissions(){
        return new DLUserPermission() {
            @Override
            public boolean getCanDelete() {
                // getJsonInt yields -1 for a missing field, so an absent flag reads as false.
                return DLV2Key.super.getJsonInt("can_delete") > 0;
            }

            @Override
            public boolean canShare() {
                return DLV2Key.super.getJsonInt("can_share") > 0;
            }

            @Override
            public boolean canLockConfigure() {
                // "permissions" is a bit mask; a missing value (-1) is treated as no permissions, so
                // this and canSeeLog return false.
                return DLV2Key.super.getJsonInt("permissions") >= 0 && (DLV2Key.super.getJsonInt("permissions") & 4) > 0;
            }

            @Override
            public boolean canSeeLog() {
                // Bit 16 of the mask: permissions 20 (4 + 16) makes both this and canLockConfigure
                // true, while 8 makes both false.
                return DLV2Key.super.getJsonInt("permissions") >= 0 && (DLV2Key.super.getJsonInt("permissions") & 16) > 0;
            }

            @Override
            public boolean canRemoteOperate() {
                return DLV2Key.super.getJsonInt("can_remote") > 0;
            }
        };
    }

    public byte[] getAdvertisementDecryptionKey(){
        return this.advertisementKey;
    }

    @Override
    public boolean canAutoCalibrate() {
        // getMCU returns null when "mcu" is missing, and reallyOldMCU treats null as really old,
        // so such keys cannot auto-calibrate.
        return !reallyOldMCU(getMCU());
    }

    @Override
    public int getUserTypeExternal() {
        return super.getJsonInt("external_type");
    }

    public String getPLEK(){
        return super.getJsonString("PLEK");
    }

    public byte[] getPLEKBytes(){
        return Base64.decode(getPLEK(), Base64.DEFAULT);
    }

    public byte[] getPayloadBytes(){
        return Base64.decode(getPayload(), Base64.DEFAULT);
    }

    public String getPayload(){
        return super.getJsonString("payload");
    }

    public String getMCU(){
        return super.getJsonString("mcu");
    }

    public int getDesignid(){
        return super.getJsonInt("designid");
    }

    public static Collection<? extends DLKey> parseJson2DLKeysList(JSONArray keysJsonArray) {
        List<DLV2Key> dlKeyList = new ArrayList<>();
        for (int i = 0; i < keysJsonArray.length(); i++) {
            try {
                JSONObject keysJson = keysJsonArray.getJSONObject(i);
                // An entry missing "mac", "alias" or "mcu" throws JSONException and is skipped, so
                // the result can be shorter than the array while the remaining entries still load.
                DLV2Key key = new DLV2Key(keysJson.toString(), keysJson.getString("mac"), keysJson.getString("alias"), reallyOldMCU(keysJson.getString("mcu")) ? DLKeyType.V1 : DLKeyType.V2);
                MLog.i("2dlKey mac: ", key.getDeviceId());
                dlKeyList.add(key);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return dlKeyList;
    }

    public static final Parcelable.Creator<DLV2Key> CREATOR = new Parcelable.Creator<DLV2Key>() {
        public DLV2Key createFromParcel(Parcel in) {
            DLV2Key v2Key;
            if (in != null) {
                // peek at the data string, then rewind so the constructor reads it again
                int start = in.dataPosition();
                String data = in.readString();
                // Requires at least three "::" parts; the -1 limit keeps trailing empty strings,
                // so an empty alias still counts as a part.
                if (data != null && data.split("::", -1).length > 2){
                    in.setDataPosition(start);
                    v2Key = new DLV2Key(in);
                }else {
                    v2Key = null;
                }
            }else {
                v2Key = null;
            }
            return v2Key;
        }

        public DLV2Key[] newArray(int size) {
            return new DLV2Key[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int ignored) {
        // getAlias substitutes the device id for a null alias, and both separators are always
        // written, so the reader finds three parts.
        out.writeString(json+"::"+getDeviceId() +"::"+ getAlias());
        out.writeInt(dlKeyType.ordinal());
    }

    /**
     * Retrieve from a Parcel.
     *
     * @param in The Parcel
     */
    public DLV2Key(Parcel in) {
        // Reads in the order writeToParcel wrote: the joined string first, then the type ordinal.
        this(in.readString().split("::", -1), DLKeyType.enumFromInt(in.readInt()));
    }

    // parts holds json, device id and alias as written by writeToParcel
    private DLV2Key(String[] parts, DLKeyType type) {
        super(parts[0], parts[1], parts[2], type);
        setAdvertisementKey();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
