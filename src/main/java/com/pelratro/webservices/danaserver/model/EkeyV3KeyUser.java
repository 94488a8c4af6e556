/*
 * User part of an EkeyV3Key. can_share and can_remote are boxed Integers, so an absent key stays
 * null and unboxing it throws NullPointerException.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

public class EkeyV3KeyUser
{
	@SerializedName( "can_share" )
	private Integer canShare = null;

	@SerializedName( "can_remote" )
	private Integer canRemote = null;

	@ApiModelProperty( value = "" )
	public Integer getCanShare()
	{
		return canShare;
	}

	@ApiModelProperty( value = "" )
	public Integer getCanRemote()
	{
		return canRemote;
	}
}
