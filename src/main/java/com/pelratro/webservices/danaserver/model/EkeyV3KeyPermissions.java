/*
 * One element of the permissions list of EkeyV3Key, holding only the id string from the id key.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

public class EkeyV3KeyPermissions
{
	@SerializedName( "id" )
	private String id = null;

	@ApiModelProperty( value = "" )
	public String getId()
	{
		return id;
	}
}
