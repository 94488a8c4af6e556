/*
 * Adapts an EkeyV2PLCIR model to the DLV2Key API. getInstance picks an alias and a V1 or V2 type,
 * builds the key with a fixed JSON, then stores the model. Every getter reads that stored model,
 * so a key made with the package-private constructor alone has a null mKey.
 */
package com.prirevel.keys;

import com.pelratro.webservices.danaserver.model.EkeyV2PLCIR;

public class V2Key extends DLV2Key {

    private EkeyV2PLCIR mKey;

    V2Key(String simpleJson, String mac, String alias, DLKey.DLKeyType keytype) {
        super(simpleJson, mac, alias, keytype);
    }

    public static V2Key getInstance(EkeyV2PLCIR v2Key) {
        // Falls back to the MAC when the alias is null, empty, or the text null in any case, e.g.
        // "NULL".
        String alias = (v2Key.getAlias() != null && !v2Key.getAlias().equalsIgnoreCase("") && !v2Key.getAlias().equalsIgnoreCase("null")) ? v2Key.getAlias() : v2Key.getMac();

        DLKey.DLKeyType type;
        // Keys on very old MCUs are typed V1; canAutoCalibrate uses the same test to refuse them.
        if (DLV2Key.reallyOldMCU(v2Key.getMcu())) {
            type = DLKey.DLKeyType.V1;
        } else {
            type = DLKey.DLKeyType.V2;
        }
        String advertising_key = "{\"advertising_key\": \"empty\"}";
        V2Key key = new V2Key(advertising_key, v2Key.getMac(), alias, type);
        key.setEkeyV3KeyAndInitProperties(v2Key);
        return key;
    }

    private void setEkeyV3KeyAndInitProperties(EkeyV2PLCIR ekeyV3Key) {
        mKey = ekeyV3Key;
    }

    @Override
    public String getTimeZoneReadable() {
        return mKey.getLink().getTimezone();
    }

    @Override
    public DLUserPermission getPermissions() {
        // The permission bits are parsed once per getPermissions call; bit 4 allows configure and
        // bit 16 allows log access, so "20" enables both and "4" only configure. A non-numeric
        // string throws NumberFormatException.
        int permissions_byte = Integer.parseInt(mKey.getPermissions()) & ~0;
        return new DLUserPermission() {
            @Override
            public boolean getCanDelete() {
                // The delete, share and remote flags are parsed again on every call; any positive
                // number means true.
                return Integer.parseInt(mKey.getCanDelete()) > 0;
            }

            @Override
            public boolean canShare() {
                return Integer.parseInt(mKey.getCanShare()) > 0;
            }

            @Override
            public boolean canLockConfigure() {
                return (permissions_byte & 4) > 0;
            }

            @Override
            public boolean canSeeLog() {
                return (permissions_byte & 16) > 0;
            }

            @Override
            public boolean canRemoteOperate() {
                return Integer.parseInt(mKey.getCanRemote()) > 0;
            }
        };
    }

    @Override
    public byte[] getAdvertisementDecryptionKey() {
        return mKey.getAdvertisingkey();
    }

    @Override
    public boolean canAutoCalibrate() {
        return !reallyOldMCU(mKey.getMcu());
    }

    @Override
    @Deprecated
    public int getUserTypeExternal() {
        return Integer.parseInt(mKey.getExternalType());
    }

    @Override
    public byte[] getPLEKBytes() {
        return mKey.getPLEK();
    }

    @Override
    public byte[] getPayloadBytes() {
        return mKey.getPayload();
    }

    @Override
    public String getMCU() {
        return mKey.getMcu();
    }

    @Override
    public int getDesignid() {
        return Integer.parseInt(mKey.getDesignid());
    }
}
