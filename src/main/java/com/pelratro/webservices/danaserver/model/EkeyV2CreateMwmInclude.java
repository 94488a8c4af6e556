/*
 * Request model built through chained setters, each of which stores its value and returns this, as
 * in new EkeyV2CreateMwmInclude().slek(k).mcu(m).alias(a). The class has no getters, so only
 * serialization reads the fields, under their SerializedName keys.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

/**
 * Data the server needs to include an MWM lock.
 */
public class EkeyV2CreateMwmInclude
{
	@SerializedName( "slek" )
	private byte[] slek = null;

	@SerializedName( "mcu" )
	private String mcu = null;

	@SerializedName( "alias" )
	private String alias = null;

	@SerializedName( "rf" )
	private String rf = null;

	/**
	 * designid is an Integer here, while EkeyV2PLCIR holds designid as a String.
	 */
	@SerializedName( "designid" )
	private Integer designid = null;

	public EkeyV2CreateMwmInclude slek( byte[] slek )
	{
		this.slek = slek;
		return this;
	}

	public EkeyV2CreateMwmInclude mcu( String mcu )
	{
		this.mcu = mcu;
		return this;
	}

	public EkeyV2CreateMwmInclude alias( String alias )
	{
		this.alias = alias;
		return this;
	}

	public EkeyV2CreateMwmInclude rf( String rf )
	{
		this.rf = rf;
		return this;
	}

	public EkeyV2CreateMwmInclude designid( Integer designid )
	{
		this.designid = designid;
		return this;
	}
}
