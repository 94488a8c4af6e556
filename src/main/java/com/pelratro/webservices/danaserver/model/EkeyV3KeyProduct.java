/*
 * Product part of an EkeyV3Key, made of name and type strings plus a nested firmware object.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

public class EkeyV3KeyProduct
{
	@SerializedName( "name" )
	private String name = null;

	@SerializedName( "type" )
	private String type = null;

	/**
	 * This is null when the answer has no firmware key, and getFirmware().getFirmwareVersion()
	 * then throws NullPointerException.
	 */
	@SerializedName( "firmware" )
	private EkeyV3KeyProductFirmware firmware = null;

	@ApiModelProperty( value = "" )
	public String getName()
	{
		return name;
	}

	@ApiModelProperty( value = "" )
	public String getType()
	{
		return type;
	}

	@ApiModelProperty( value = "" )
	public EkeyV3KeyProductFirmware getFirmware()
	{
		return firmware;
	}
}
