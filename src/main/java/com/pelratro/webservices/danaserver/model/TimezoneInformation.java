/*
 * Gson model that pairs a current offset with a list of TimezoneInformationTransition entries,
 * both boxed and null when their keys are missing.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Current UTC offset of a device's timezone (seconds) and its coming transitions.
 */
public class TimezoneInformation
{
	@SerializedName( "offset" )
	private Integer offset = null;

	/**
	 * The list keeps the order the JSON gives, since this class does no sorting.
	 */
	@SerializedName( "transitions" )
	private List<TimezoneInformationTransition> transitions = null;

	@ApiModelProperty( value = "" )
	public Integer getOffset()
	{
		return offset;
	}

	@ApiModelProperty( value = "" )
	public List<TimezoneInformationTransition> getTransitions()
	{
		return transitions;
	}
}
