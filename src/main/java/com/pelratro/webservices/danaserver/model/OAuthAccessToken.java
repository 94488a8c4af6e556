/*
 * Model that Gson can fill and a caller can also build with chained setters. Each setter stores
 * its value and returns this, and the matching getter reads that value back.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

/**
 * Tokens answered by the OAuth 2 token endpoint.
 */
public class OAuthAccessToken
{
	@SerializedName( "access_token" )
	private String accessToken = null;

	/**
	 * expires_in is kept as the boxed number given, null when it is omitted, and no time of
	 * receipt is stored beside it.
	 */
	@SerializedName( "expires_in" )
	private Integer expiresIn = null;

	@SerializedName( "refresh_token" )
	private String refreshToken = null;

	public OAuthAccessToken accessToken( String accessToken )
	{
		this.accessToken = accessToken;
		return this;
	}

	@ApiModelProperty( value = "" )
	public String getAccessToken()
	{
		return accessToken;
	}

	public OAuthAccessToken expiresIn( Integer expiresIn )
	{
		this.expiresIn = expiresIn;
		return this;
	}

	@ApiModelProperty( value = "" )
	public Integer getExpiresIn()
	{
		return expiresIn;
	}

	public OAuthAccessToken refreshToken( String refreshToken )
	{
		this.refreshToken = refreshToken;
		return this;
	}

	@ApiModelProperty( value = "" )
	public String getRefreshToken()
	{
		return refreshToken;
	}
}
