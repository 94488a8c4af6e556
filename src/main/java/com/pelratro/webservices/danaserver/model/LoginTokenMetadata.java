/*
 * Metadata of a LoginToken, a list of LoginTokenMetadataPermissions read from the permissions key
 * that is null rather than empty when the key is missing.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class LoginTokenMetadata
{
	@SerializedName( "permissions" )
	private List<LoginTokenMetadataPermissions> permissions = null;

	@ApiModelProperty( value = "" )
	public List<LoginTokenMetadataPermissions> getPermissions()
	{
		return permissions;
	}
}
