/*
 * Adapts an EkeyV3Key model to the DLV3Key API. getInstance chooses an alias and builds the key
 * with a JSON whose advertising_key is empty. It then stores the model and copies the model's
 * advertising key into the inherited field. Permissions mix numeric permission ids, looked up by
 * hasPermission, with the user's share and remote counts. canAutoCalibrate combines the product
 * type with configure rights.
 */
package com.prirevel.keys;

import com.pelratro.webservices.danaserver.model.EkeyV3Key;
import com.pelratro.webservices.danaserver.model.EkeyV3KeyPermissions;

public class V3Key extends DLV3Key {

    private EkeyV3Key mKey;

    V3Key(String simpleJson, String device_id, String alias, DLKeyType keytype) {
        super(simpleJson, device_id, alias, keytype);
    }

    public static V3Key getInstance(EkeyV3Key ekeyV3Key) {
        // Falls back to the serial number when the name is null, empty, or the text null in any
        // case.
        String alias = (ekeyV3Key.getName() != null && !ekeyV3Key.getName().equalsIgnoreCase("") && !ekeyV3Key.getName().equalsIgnoreCase("null")) ? ekeyV3Key.getName() : ekeyV3Key.getSerialNumber();
        String advertising_key = "{\"advertising_key\": \"\"}";
        V3Key key = new V3Key(advertising_key, ekeyV3Key.getSerialNumber(), alias, DLKeyType.V3);
        key.setEkeyV3KeyAndInitProperties(ekeyV3Key);
        return key;
    }

    private void setEkeyV3KeyAndInitProperties(EkeyV3Key ekeyV3Key) {
        mKey = ekeyV3Key;
        // Runs after the superclass constructor, setting the inherited advertising_key from the
        // model.
        super.advertising_key = ekeyV3Key.getAdvertisingKey();
    }

    @Override
    public byte[] getLoginTokenBytes() {
        return mKey.getLoginToken();
    }

    @Override
    public DLUserPermission getPermissions() {
        return new DLUserPermission() {
            @Override
            public boolean getCanDelete() {
                // Delete needs id 7 and configure needs id 4 or 9, while log access follows the
                // share count rather than an id.
                return hasPermission("7");
            }

            @Override
            public boolean canShare() {
                return mKey.getUser().getCanShare() > 0;
            }

            @Override
            public boolean canLockConfigure() {
                return hasPermission("4") || hasPermission("9");
            }

            @Override
            public boolean canSeeLog() {
                return mKey.getUser().getCanShare() > 0;
            }

            @Override
            public boolean canRemoteOperate() {
                return mKey.getUser().getCanRemote() > 0;
            }
        };
    }

    private boolean hasPermission(String id) {
        // Ids are compared as strings, ignoring case, so "07" does not match "7"; an empty list
        // gives false.
        for (EkeyV3KeyPermissions permission : mKey.getPermissions()) {
            if (permission.getId().equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canAutoCalibrate() {
        // Only products whose type is "pelratro", ignoring case, can auto-calibrate, and the user
        // also needs configure rights.
        return getProduct().getType().equalsIgnoreCase("pelratro") && getPermissions().canLockConfigure();
    }

    @Override
    public String getTimeZoneReadable() {
        return mKey.getTimezone();
    }

    @Override
    public Product getProduct() {
        // Each getter reads through mKey on every call, so the product reflects the stored model
        // at call time.
        return new Product() {
            @Override
            public String getName() {
                return mKey.getProduct().getName();
            }

            @Override
            public String getType() {
                return mKey.getProduct().getType();
            }

            @Override
            public Firmware getFirmware() {
                return new Firmware() {
                    @Override
                    public String getFirmware_version() {
                        return mKey.getProduct().getFirmware().getFirmwareVersion();
                    }

                    @Override
                    public String getPcb_version() {
                        return mKey.getProduct().getFirmware().getPcbVersion();
                    }
                };
            }
        };
    }

    @Override
    public int getUserTypeExternal() {
        // Always 0 for V3 keys.
        return 0;
    }

}
