/*
 * Presents a LoginToken as a V3 key. The constructor gives the superclass a fixed JSON from
 * getSimpleJson along with the device serial number and name. It then keeps the token, caches its
 * permission list and sets advertising_key to the token's broadcast key. hasPermission maps
 * permission names onto the DLUserPermission flags. The other getters read the token on each call,
 * except the firmware values, which come from the inherited JSON.
 */
package com.prirevel.keys;

import com.pelratro.webservices.danaserver.model.LoginToken;
import com.pelratro.webservices.danaserver.model.LoginTokenMetadataPermissions;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class DLV3LoginToken extends DLV3Key {
    private LoginToken mToken;

    /**
     * Taken from the token metadata once, in the constructor; hasPermission iterates it, so a null
     * list would throw.
     */
    private final List<LoginTokenMetadataPermissions> permissions;

    protected DLV3LoginToken(LoginToken token) {
        // getSimpleJson is static so it can run inside the super call, before mToken is set; the
        // token and its device must be non-null here.
        super(getSimpleJson("8bdLPF6mlxnr+i40zBtgRA=="), token.getDevice().getSerialNumber(), token.getDevice().getName(), DLKey.DLKeyType.V3);
        mToken = token;
        this.permissions = token.getMetadata().getPermissions();
        // Set after super() returns, so the inherited advertising_key ends up holding the token's
        // broadcast key.
        advertising_key = token.getBroadcastKey();
    }

    public static DLV3LoginToken getInstance(LoginToken token) {
        return new DLV3LoginToken(token);
    }

    @Override
    public DLUserPermission getPermissions() {
        // Delete needs afi_disenroll; share, configure and log each accept afi_lock_configure or
        // afi_outputs_set_settings; remote operation needs afi_outputs_set_settings only. Each
        // method rescans the list on every call.
        return new DLUserPermission() {
            @Override
            public boolean getCanDelete() {
                return hasPermission("afi_disenroll");
            }

            @Override
            public boolean canShare() {
                return hasPermission("afi_lock_configure") || hasPermission("afi_outputs_set_settings");
            }

            @Override
            public boolean canLockConfigure() {
                return hasPermission("afi_lock_configure") || hasPermission("afi_outputs_set_settings");
            }

            @Override
            public boolean canSeeLog() {
                return hasPermission("afi_lock_configure") || hasPermission("afi_outputs_set_settings");
            }

            @Override
            public boolean canRemoteOperate() {
                return hasPermission("afi_outputs_set_settings");
            }
        };
    }

    /**
     * Linear, case-insensitive match on permission names that logs each name it visits; e.g. a
     * list holding AFI_Disenroll makes hasPermission("afi_disenroll") true, and an empty list
     * gives false.
     */
    public boolean hasPermission(String name) {
        for (LoginTokenMetadataPermissions permission : permissions) {
            MLog.d("permission ", permission.getName());
            if (permission.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canAutoCalibrate() {
        // Narrower than canLockConfigure: afi_outputs_set_settings alone does not allow
        // auto-calibration.
        return hasPermission("afi_lock_configure");
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "DLV3LoginToken %s, type: %s, id: %s", mToken.getDevice().getName(), mToken.getDevice().getDeviceType(), mToken.getDevice().getSerialNumber());
    }

    @Override
    public DLKeyType getType() {
        return DLKeyType.V3;
    }

    @Override
    public String getJsonObjectAsString() {
        return json;
    }

    @Override
    public Product getProduct() {
        return new Product() {
            @Override
            public String getName() {
                return mToken.getDevice().getDeviceType();
            }

            @Override
            public String getType() {
                return mToken.getDevice().getDeviceType();
            }

            @Override
            public Firmware getFirmware() {
                return new Firmware() {
                    @Override
                    public String getFirmware_version() {
                        // Walks product, then firmware, then firmware_version in the inherited
                        // JSON; a missing level throws JSONException, which is printed and turned
                        // into a null return, so callers must handle null.
                        try {
                            return getJsonObject("product").getJSONObject("firmware").getString("firmware_version");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public String getPcb_version() {
                        try {
                            return getJsonObject("product").getJSONObject("firmware").getString("pcb_version");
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
    public byte[] getLoginTokenBytes() {
        return mToken.getBlob();
    }

    @Override
    public byte[] getAdvertisementDecryptionKey() {
        return mToken.getBroadcastKey();
    }

    @Override
    public String getDeviceId() {
        return mToken.getDevice().getSerialNumber();
    }

    @Override
    public String getAlias() {
        return mToken.getDevice().getName();
    }

    // Minimal placeholder key JSON carrying only the given advertising key
    private static String getSimpleJson(String advertisingKey) {
        // Only the %s is filled, with advertisingKey; the serial number and name inside are fixed
        // text, while the token's real ones go to the superclass as separate arguments.
        return String.format("{  \n" +
                "         \"serial_number\":\"9b:61:86:d5:76:8a\",\n" +
                "         \"name\":\"V3 76:8a\",\n" +
                "         \"advertising_key\":\"%s\",\n" +
                "         \"data\":[  \n\n" +
                "         ]\n" +
                "      }", advertisingKey);
    }

    @Override
    public int getUserTypeExternal() {
        return 0;
    }
}
