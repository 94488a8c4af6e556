/*
 * Request body passed to updateDeviceByIdentificationAsync. It is built through chained setters
 * that each store a value and return this, as in new
 * UserV1ClientDevice().platformName(PlatformNameEnum.ANDROID).receivePushNotifications(true). It
 * has no getters, so only serialization reads the fields.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

/**
 * A phone registered for push notifications.
 */
public class UserV1ClientDevice
{
	/**
	 * ANDROID is the only constant, and its SerializedName makes Gson write it as the JSON string
	 * android.
	 */
	public enum PlatformNameEnum
	{
		@SerializedName( "android" )
		ANDROID
	}

	@SerializedName( "platform_name" )
	private PlatformNameEnum platformName = null;

	@SerializedName( "platform_version" )
	private String platformVersion = null;

	@SerializedName( "platform_model" )
	private String platformModel = null;

	@SerializedName( "application_version" )
	private String applicationVersion = null;

	/**
	 * The field is a boxed Boolean, so leaving it unset keeps null distinct from false.
	 */
	@SerializedName( "receive_push_notifications" )
	private Boolean receivePushNotifications = null;

	@SerializedName( "push_notification_registration" )
	private String pushNotificationRegistration = null;

	public UserV1ClientDevice platformName( PlatformNameEnum platformName )
	{
		this.platformName = platformName;
		return this;
	}

	public UserV1ClientDevice platformVersion( String platformVersion )
	{
		this.platformVersion = platformVersion;
		return this;
	}

	public UserV1ClientDevice platformModel( String platformModel )
	{
		this.platformModel = platformModel;
		return this;
	}

	public UserV1ClientDevice applicationVersion( String applicationVersion )
	{
		this.applicationVersion = applicationVersion;
		return this;
	}

	public UserV1ClientDevice receivePushNotifications( Boolean receivePushNotifications )
	{
		this.receivePushNotifications = receivePushNotifications;
		return this;
	}

	public UserV1ClientDevice pushNotificationRegistration( String pushNotificationRegistration )
	{
		this.pushNotificationRegistration = pushNotificationRegistration;
		return this;
	}
}
