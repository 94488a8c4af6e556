/*
 * Holds one transition as boxed values read from unix_timestamp and offset, so either one is null
 * when its key is missing.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

/**
 * From unixTimestamp on, the UTC offset is offset seconds.
 */
public class TimezoneInformationTransition
{
	/**
	 * This is a Long, so values beyond the int range fit, while offset stays an Integer.
	 */
	@SerializedName( "unix_timestamp" )
	private Long unixTimestamp = null;

	@SerializedName( "offset" )
	private Integer offset = null;

	@ApiModelProperty( value = "" )
	public Long getUnixTimestamp()
	{
		return unixTimestamp;
	}

	@ApiModelProperty( value = "" )
	public Integer getOffset()
	{
		return offset;
	}
}
