/*
 * Read-only Gson model that groups a DevicesV1Device, its LoginTokenMetadata and two byte arrays
 * read from broadcast_key and blob.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

/**
 * Login token for one device, with the key that decrypts its broadcasts.
 */
public class LoginToken
{
	@SerializedName( "device" )
	private DevicesV1Device device = null;

	@SerializedName( "metadata" )
	private LoginTokenMetadata metadata = null;

	@SerializedName( "broadcast_key" )
	private byte[] broadcastKey = null;

	/**
	 * Like broadcastKey, blob is returned by reference, so a caller that changes the array changes
	 * this token.
	 */
	@SerializedName( "blob" )
	private byte[] blob = null;

	@ApiModelProperty( value = "" )
	public DevicesV1Device getDevice()
	{
		return device;
	}

	@ApiModelProperty( value = "" )
	public LoginTokenMetadata getMetadata()
	{
		return metadata;
	}

	@ApiModelProperty( value = "" )
	public byte[] getBroadcastKey()
	{
		return broadcastKey;
	}

	@ApiModelProperty( value = "" )
	public byte[] getBlob()
	{
		return blob;
	}
}
