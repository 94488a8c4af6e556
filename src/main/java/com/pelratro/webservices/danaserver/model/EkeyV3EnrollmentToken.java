/*
 * Read-only answer model exposing the enrollment_token bytes, which stay null until Gson fills
 * them from that key.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

public class EkeyV3EnrollmentToken
{
	@SerializedName( "enrollment_token" )
	private byte[] enrollmentToken = null;

	@ApiModelProperty( value = "" )
	public byte[] getEnrollmentToken()
	{
		return enrollmentToken;
	}
}
