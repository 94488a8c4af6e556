/*
 * Firmware part of EkeyV3KeyProduct, holding firmware_version and pcb_version as the strings
 * given, with no parsing into numbers.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

public class EkeyV3KeyProductFirmware
{
	@SerializedName( "firmware_version" )
	private String firmwareVersion = null;

	@SerializedName( "pcb_version" )
	private String pcbVersion = null;

	@ApiModelProperty( value = "" )
	public String getFirmwareVersion()
	{
		return firmwareVersion;
	}

	@ApiModelProperty( value = "" )
	public String getPcbVersion()
	{
		return pcbVersion;
	}
}
