/*
 * Request body holding one name, set through a chained setter that returns this.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

public class EkeyV3UpdateDevice
{
	@SerializedName( "name" )
	private String name = null;

	public EkeyV3UpdateDevice name( String name )
	{
		this.name = name;
		return this;
	}
}
