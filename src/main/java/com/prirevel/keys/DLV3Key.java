/*
 * Key for V3 locks whose JSON nests user rights under "user" and product data under "product",
 * with a "permissions" array of objects with ids and an optional "paired" array. The Base64
 * advertising key is decoded once at construction. Every other getter reparses the JSON, prints
 * the stack trace and returns null, false or 0 when a field is missing. Permissions and product
 * details are exposed through anonymous views built on each call. The Parcel format matches
 * DLV2Key: a "::"-joined json, id and alias string followed by the type ordinal.
 */
package com.prirevel.keys;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.pelratro.webservices.danaserver.model.LoginToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DLV3Key extends DLKey
{
    /**
     * Null when the JSON has no "advertising_key" entry.
     */
    protected byte[] advertising_key;

    /**
     * Firmware and Product are read-only views over the "product" object, and each getter looks up
     * its field afresh.
     */
    public interface Firmware{
        String getFirmware_version();
        String getPcb_version();
    }
    public interface Product{
        String getName();
        String getType();
        Firmware getFirmware();
    }

    public static DLV3Key getInstance(LoginToken token){
        // Construction from a login token is delegated entirely to DLV3LoginToken.
        return DLV3LoginToken.getInstance(token);
    }

    DLV3Key(String json, String deviceId, String alias, DLKeyType type)
    {
        super(json, deviceId, alias, type);

        setAdvertisementDecryptionKey();
    }

    private void setAdvertisementDecryptionKey(){
        try {
            JSONObject jsonObject = new JSONObject(getJsonObjectAsString());
            if (jsonObject.has("advertising_key")) {
                advertising_key = Base64.decode(super.getJsonString("advertising_key"), Base64.DEFAULT);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public String getUserId(){
        try {
            // Reads user_id from the nested "user" object; a JSONException from a missing field is
            // printed and gives null.
            return super.getJsonObject("user").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public DLUserPermission getPermissions(){
        return new DLUserPermission() {
            @Override
            public boolean getCanDelete() {
                try {
                    // Reads "can_delete" from the nested "user" object, unlike V2, where the flags
                    // are top-level fields.
                    return (DLV3Key.super.getJsonObject("user").getInt("can_delete") > 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public boolean canShare() {
                // Calling canShare on a V3 key always throws, so code holding a DLUserPermission
                // of unknown origin cannot rely on it.
                throw new RuntimeException("this is deprecated");
            }

            @Override
            public boolean canLockConfigure() {
                try {
                    JSONArray permissions = new JSONObject(getJsonObjectAsString()).getJSONArray("permissions");
                    int permId;
                    for(int i = 0; i< permissions.length();i++){
                        permId = permissions.getJSONObject(i).getInt("id");
                        MLog.d(deviceId,", permission id = ",permId);
                        // Unlike the V2 bit mask, any entry with id 4 or 9 grants lock
                        // configuration: ids [2, 9] return true at the second entry, while [2, 3]
                        // fall through to false.
                        if (permId == 4 || permId == 9) return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public boolean canSeeLog() {
                try {
                    // Log access is decided here by the user's "can_share" flag.
                    return (DLV3Key.super.getJsonObject("user").getInt("can_share") > 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public boolean canRemoteOperate() {
                try {
                    // A paired parent device also grants remote operation, even when "can_remote"
                    // is 0 or less.
                    return ((DLV3Key.super.getJsonObject("user").getInt("can_remote") > 0) || (getPairedDevice() != null));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
    }

    public String getPairedDevice(){
        try{
            JSONObject data = new JSONObject(getJsonObjectAsString());
            if(data.has("paired")){
                JSONObject parent;
                // Only the first "paired" entry is checked. A missing "paired", an empty array or
                // a first entry without "parent" gives null.
                JSONArray paired = data.getJSONArray("paired");
                if(paired.length() > 0){
                    parent = paired.getJSONObject(0);
                    if(parent.has("parent")){
                        MLog.d("DLV3Key has paired device parent: ",parent.getJSONObject("parent").getString("serial_number"));
                        return parent.getJSONObject("parent").getString("serial_number");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  null;
    }

    public byte[] getAdvertisementDecryptionKey(){
        return advertising_key;
    }

    @Override
    public boolean canAutoCalibrate() {
        // True only for one fixed product type, matched ignoring case, when the key also has a
        // "permissions" entry with id 4 or 9.
        return  getProduct().getType().equalsIgnoreCase("pelratro") && getPermissions().canLockConfigure();
    }

    @Override
    public int getUserTypeExternal() {
        try {
            // Reads user.external.source and falls back to 0, not the -1 that DLV2Key returns for
            // a missing value.
            return super.getJsonObject("user").getJSONObject("external").getInt("source");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static Collection<? extends DLKey> parseJson3DLKeysList(JSONArray keysJsonArray) {
        List<DLV3Key> dlV3keyList = new ArrayList<>();
        for (int i = 0; i< keysJsonArray.length(); i++){
            try {
                JSONObject keysJson = keysJsonArray.getJSONObject(i);
                // Entries without "serial_number" or "name" are skipped. The serial number becomes
                // the device id and the name the alias, and the type is always V3.
                DLV3Key key = new DLV3Key(keysJson.toString(), keysJson.getString("serial_number"), keysJson.getString("name"), DLKeyType.V3);
                MLog.i("3dlKey id: ", key.getDeviceId());
                dlV3keyList.add(key);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return dlV3keyList;
    }

    private String getLoginToken(){
        return super.getJsonString("login_token");
    }

    public byte[] getLoginTokenBytes(){
        // The login token is stored as Base64 text under "login_token" and is decoded on each
        // call.
        return Base64.decode(getLoginToken(), Base64.DEFAULT);
    }

    public static final Parcelable.Creator<DLV3Key> CREATOR = new Parcelable.Creator<DLV3Key>() {
        public DLV3Key createFromParcel(Parcel in) {
            DLV3Key v3key;
            if (in != null) {
                // peek at the data string, then rewind so the constructor reads it again
                int start = in.dataPosition();
                String data = in.readString();
                // Same three-part check as in DLV2Key; fewer parts make the creator return null
                // instead of building a key.
                if (data != null && data.split("::", -1).length > 2){
                    in.setDataPosition(start);
                    v3key = new DLV3Key(in);
                }else {
                    v3key = null;
                }
            }else {
                v3key = null;
            }
            return v3key;
        }

        public DLV3Key[] newArray(int size) {
            return new DLV3Key[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int ignored) {
        // getAlias replaces a null alias with the device id before it is written.
        out.writeString(json+ "::" +getDeviceId()+"::"+ getAlias());
        out.writeInt(dlKeyType.ordinal());
    }

    /**
     * Retrieve from a Parcel.
     *
     * @param in The Parcel
     */
    public DLV3Key(Parcel in) {
        this(in.readString().split("::", -1), DLKeyType.enumFromInt(in.readInt()));
    }

    // parts holds json, device id and alias as written by writeToParcel
    private DLV3Key(String[] parts, DLKeyType type) {
        super(parts[0], parts[1], parts[2], type);
        setAdvertisementDecryptionKey();
    }

    @Override
    public String getTimeZoneReadable(){
        // Here the timezone is a top-level field, read directly from the JSON.
        return getJsonString("timezone");
    }

    public Product getProduct(){
        // Each call builds a new view; nothing is cached, and every getter reads the stored JSON
        // again.
        return new Product() {
            @Override
            public String getName(){
                try {
                    return DLV3Key.super.getJsonObject("product").getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public String getType(){
                try {
                    return DLV3Key.super.getJsonObject("product").getString("type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public Firmware getFirmware(){
                return new Firmware() {
                    @Override
                    public String getFirmware_version() {
                        try {
                            return DLV3Key.super.getJsonObject("product").getJSONObject("firmware").getString("firmware_version");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public String getPcb_version() {
                        try {
                            return DLV3Key.super.getJsonObject("product").getJSONObject("firmware").getString("pcb_version");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                };
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
