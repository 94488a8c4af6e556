/*
 * Device information result. The constructor turns the raw hardware and firmware triples into
 * Version objects and turns a product type code into a DeviceModel. The string getters render a
 * version as major.minor.revision, for example 2.10.3. toString combines the model with both
 * versions.
 */
package com.welviro.dmi.models;

public class DmiDeviceInformation extends DmiStatus{
    private Version hwVersionObject;
    private Version fwVersionObject;
    private DeviceModel dmiProduct;


    public String getHardwarewVersion(){
        return this.hwVersionObject.toString();
    }

    public String getFirmwareVersion(){
        return this.fwVersionObject.toString();
    }

    public Version getFwVersionObject() {
        return fwVersionObject;
    }

    public DeviceModel getDmiProduct() {
        return dmiProduct;
    }

    public DmiDeviceInformation(int dmiStatusValue, int dmi_product_type, int hw_major, int hw_minor, int hw_revision,
                                int fw_major, int fw_minor, int fw_revision, String code_string){
        super(dmiStatusValue);
        this.hwVersionObject = new Version(hw_major, hw_minor, hw_revision);
        this.fwVersionObject = new Version(fw_major, fw_minor, fw_revision);
        // Only codes 3 and 5 are mapped. Any other code becomes DMI_UNKNOWN_SUBTYPE, even one such
        // as 4 that equals the ordinal of another entry.
        if (dmi_product_type == 3){
            this.dmiProduct = DmiDeviceInformation.DeviceModel.DMI_V3;
        } else if (dmi_product_type == 5){
            this.dmiProduct = DmiDeviceInformation.DeviceModel.DMI_UM_V3;
        } else {
            this.dmiProduct = DmiDeviceInformation.DeviceModel.DMI_UNKNOWN_SUBTYPE;
        }
    }

    /**
     * The entry order gives DMI_V3 ordinal 3 and DMI_UM_V3 ordinal 5, the same values the
     * constructor checks. The reserved entries hold positions 1, 2 and 7.
     */
    enum DeviceModel{
        DMI_UNKNOWN_SUBTYPE, reserved_ordinal1, reserved_ordinal2, DMI_V3, DMI_BRIDGE,
        DMI_UM_V3, DMI_DANAPAD, reserved_ordinal7
    };

    @Override
    public String toString(){
        return "DmiDeviceInformation: { dmi product type: "+dmiProduct+", HW version: "+hwVersionObject.toString()+
                ", FW version: "+fwVersionObject.toString();
    }

    /**
     * Non-static inner class, so each Version is tied to an enclosing DmiDeviceInformation
     * instance.
     */
    public class Version{
        int major;
        int minor;
        int revision;

        public Version(int major, int minor, int revision){
            this.major = major;
            this.minor = minor;
            this.revision = revision;
        }

        public int getMajor(){
            return major;
        }

        public int getMinor(){
            return minor;
        }

        public int getRevision(){
            return revision;
        }

        public String toString(){
            return this.major+"."+minor+"."+revision;
        }
    }

}
