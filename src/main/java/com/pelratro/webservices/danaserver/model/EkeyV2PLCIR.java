/*
 * Read-only Gson model of one key entry. Each field is filled from the JSON key in its
 * SerializedName and exposed by a getter, and stays null when the answer lacks that key. The
 * nested link object is read into EkeyV2PLCIRLink.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

/**
 * A V2 key (PLCIR) of the user's key list; flags and numbers arrive as strings.
 */
public class EkeyV2PLCIR
{
	@SerializedName( "mac" )
	private String mac = null;

	@SerializedName( "alias" )
	private String alias = null;

	@SerializedName( "mcu" )
	private String mcu = null;

	@SerializedName( "designid" )
	private String designid = null;

	/**
	 * The byte-array getters return the stored array itself, not a copy, so a caller that changes
	 * it changes this object.
	 */
	@SerializedName( "advertisingkey" )
	private byte[] advertisingkey = null;

	/**
	 * The field keeps the exact name PLEK of its JSON key, so its getter is getPLEK.
	 */
	@SerializedName( "PLEK" )
	private byte[] PLEK = null;

	@SerializedName( "payload" )
	private byte[] payload = null;

	/**
	 * canDelete, canShare and canRemote are Strings here, while EkeyV3KeyUser holds can_share and
	 * can_remote as Integers, so code reading both key models cannot treat these values alike.
	 */
	@SerializedName( "can_delete" )
	private String canDelete = null;

	@SerializedName( "can_share" )
	private String canShare = null;

	@SerializedName( "can_remote" )
	private String canRemote = null;

	/**
	 * permissions is a single String, whereas EkeyV3Key reads the same key into a list of objects.
	 */
	@SerializedName( "permissions" )
	private String permissions = null;

	@SerializedName( "external_type" )
	private String externalType = null;

	@SerializedName( "link" )
	private EkeyV2PLCIRLink link = null;

	@ApiModelProperty( value = "" )
	public String getMac()
	{
		return mac;
	}

	@ApiModelProperty( value = "" )
	public String getAlias()
	{
		return alias;
	}

	@ApiModelProperty( value = "" )
	public String getMcu()
	{
		return mcu;
	}

	@ApiModelProperty( value = "" )
	public String getDesignid()
	{
		return designid;
	}

	@ApiModelProperty( value = "" )
	public byte[] getAdvertisingkey()
	{
		return advertisingkey;
	}

	@ApiModelProperty( value = "" )
	public byte[] getPLEK()
	{
		return PLEK;
	}

	@ApiModelProperty( value = "" )
	public byte[] getPayload()
	{
		return payload;
	}

	@ApiModelProperty( value = "" )
	public String getCanDelete()
	{
		return canDelete;
	}

	@ApiModelProperty( value = "" )
	public String getCanShare()
	{
		return canShare;
	}

	@ApiModelProperty( value = "" )
	public String getCanRemote()
	{
		return canRemote;
	}

	@ApiModelProperty( value = "" )
	public String getPermissions()
	{
		return permissions;
	}

	@ApiModelProperty( value = "" )
	public String getExternalType()
	{
		return externalType;
	}

	@ApiModelProperty( value = "" )
	public EkeyV2PLCIRLink getLink()
	{
		return link;
	}
}
