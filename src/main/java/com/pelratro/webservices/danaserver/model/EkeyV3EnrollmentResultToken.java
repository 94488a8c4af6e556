/*
 * Write-only request model whose chained setter stores the given array without copying and returns
 * this, ready to be serialized under enrollment_result_token.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

public class EkeyV3EnrollmentResultToken
{
	@SerializedName( "enrollment_result_token" )
	private byte[] enrollmentResultToken = null;

	public EkeyV3EnrollmentResultToken enrollmentResultToken( byte[] enrollmentResultToken )
	{
		this.enrollmentResultToken = enrollmentResultToken;
		return this;
	}
}
