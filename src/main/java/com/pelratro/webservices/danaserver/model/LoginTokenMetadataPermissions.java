/*
 * One permission entry of LoginTokenMetadata, carrying only the name string from the name key.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

public class LoginTokenMetadataPermissions
{
	@SerializedName( "name" )
	private String name = null;

	@ApiModelProperty( value = "" )
	public String getName()
	{
		return name;
	}
}
