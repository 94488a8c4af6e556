/*
 * Wraps one DevicesV1Device read from the device key, so getDevice returns null when that key is
 * absent.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

/**
 * A device paired to a bridge.
 */
public class PairedDevice
{
	@SerializedName( "device" )
	private DevicesV1Device device = null;

	@ApiModelProperty( value = "" )
	public DevicesV1Device getDevice()
	{
		return device;
	}
}
