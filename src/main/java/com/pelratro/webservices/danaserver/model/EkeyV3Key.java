/*
 * Read-only Gson model of a V3 key. Strings and byte arrays come straight from their JSON keys,
 * while user, permissions and product are read into nested model objects. Each getter returns the
 * stored reference, so the caller shares lists and arrays with this object.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * A V3 key of the user's key list.
 */
public class EkeyV3Key
{
	@SerializedName( "serial_number" )
	private String serialNumber = null;

	@SerializedName( "name" )
	private String name = null;

	@SerializedName( "advertising_key" )
	private byte[] advertisingKey = null;

	@SerializedName( "login_token" )
	private byte[] loginToken = null;

	@SerializedName( "timezone" )
	private String timezone = null;

	@SerializedName( "user" )
	private EkeyV3KeyUser user = null;

	/**
	 * A missing permissions key leaves null, not an empty list, so callers have to check for null
	 * before iterating.
	 */
	@SerializedName( "permissions" )
	private List<EkeyV3KeyPermissions> permissions = null;

	/**
	 * product holds a further firmware object, reached as getProduct().getFirmware().
	 */
	@SerializedName( "product" )
	private EkeyV3KeyProduct product = null;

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
	public byte[] getAdvertisingKey()
	{
		return advertisingKey;
	}

	@ApiModelProperty( value = "" )
	public byte[] getLoginToken()
	{
		return loginToken;
	}

	@ApiModelProperty( value = "" )
	public String getTimezone()
	{
		return timezone;
	}

	@ApiModelProperty( value = "" )
	public EkeyV3KeyUser getUser()
	{
		return user;
	}

	@ApiModelProperty( value = "" )
	public List<EkeyV3KeyPermissions> getPermissions()
	{
		return permissions;
	}

	@ApiModelProperty( value = "" )
	public EkeyV3KeyProduct getProduct()
	{
		return product;
	}
}
