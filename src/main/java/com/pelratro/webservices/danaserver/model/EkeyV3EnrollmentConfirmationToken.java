/*
 * Read-only answer model carrying the enrollment_confirmation_token bytes. The getter hands back
 * the stored array itself, so a caller's changes show in this object.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

public class EkeyV3EnrollmentConfirmationToken
{
	@SerializedName( "enrollment_confirmation_token" )
	private byte[] enrollmentConfirmationToken = null;

	@ApiModelProperty( value = "" )
	public byte[] getEnrollmentConfirmationToken()
	{
		return enrollmentConfirmationToken;
	}
}
