package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

/**
 * Network address (DMI serial number) the server assigns to this phone.
 */
public class ClientAddress
{
	/**
	 * Stays null when the answer has no serial_number field.
	 */
	@SerializedName( "serial_number" )
	private String serialNumber = null;

	@ApiModelProperty( value = "" )
	public String getSerialNumber()
	{
		return serialNumber;
	}
}
