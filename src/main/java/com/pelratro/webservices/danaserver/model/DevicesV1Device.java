/*
 * Read-only Gson model of a device in which serial_number, name and device_type map onto three
 * String fields. Any key the JSON lacks leaves its field null.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

/**
 * A device as described by the devices v1 API.
 */
public class DevicesV1Device
{
	/**
	 * With no setters, these fields are filled only by deserialization.
	 */
	@SerializedName( "serial_number" )
	private String serialNumber = null;

	@SerializedName( "name" )
	private String name = null;

	@SerializedName( "device_type" )
	private String deviceType = null;

	@ApiModelProperty( value = "" )
	public String getSerialNumber()
	{
		return serialNumber;
	}

	@ApiModelProperty( value = "" )
	public String getName()
	{
		return name;
	}

	@ApiModelProperty( value = "" )
	public String getDeviceType()
	{
		return deviceType;
	}
}
