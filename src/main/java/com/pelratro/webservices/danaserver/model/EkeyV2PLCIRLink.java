/*
 * Nested link object of EkeyV2PLCIR that holds only the timezone string read from the timezone
 * key.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

public class EkeyV2PLCIRLink
{
	@SerializedName( "timezone" )
	private String timezone = null;

	@ApiModelProperty( value = "" )
	public String getTimezone()
	{
		return timezone;
	}
}
