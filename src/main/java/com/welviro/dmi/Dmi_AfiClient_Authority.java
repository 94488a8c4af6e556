/*
 * Static entry points for authority operations on a connected device: login, enrollment,
 * disenrollment and paired-device settings. Most operations come in two forms. One returns a
 * jdeferred Promise built by Dmi_jdeferred; the other passes a continuation to the Dmi singleton
 * and returns that call's int result. Connecting and disconnecting are inherited from
 * Dmi_AfiClient.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DevicePairing;
import com.welviro.dmi.models.DmiDisenrollmentToken;
import com.welviro.dmi.models.DmiEnrollmentToken;
import com.welviro.dmi.models.DmiStatus;

import org.jdeferred.Promise;

public class Dmi_AfiClient_Authority extends Dmi_AfiClient
{
	/**
	 * Tag numbers for the identity fields a paired device reports; the two tags are distinct
	 * values.
	 */
	public static final int AFI_AUTHORITY_PAIRED_DEVICE_TAG_SERIAL_NUMBER = 1; ///< Parameter for reported identity
	public static final int AFI_AUTHORITY_PAIRED_DEVICE_TAG_PRODUCT_IDENTFIER = 2; ///< Parameter for reported identity
	/**
	 * Identifier values telling apart the two danapad device kinds; they share numbers with the
	 * tags above but belong to a separate set.
	 */
	public static final int AFI_AUTHORITY_PAIRED_DEVICE_IDENTIFIER_DANAPAD_SERVER = 1; ///< Identifies a danapad server device
	public static final int AFI_AUTHORITY_PAIRED_DEVICE_IDENTIFIER_DANAPAD_CLIENT = 2; ///< Identifies a danapad client device

	public static Promise<DmiStatus, DmiException, Void> login( final byte[] afiChallenge )
	{
		return Dmi_jdeferred.afiLoginJd( afiChallenge );
	}

	public static Promise<DmiEnrollmentToken, DmiException, Void> enroll( final byte[] afiCredentials )
	{
		return Dmi_jdeferred.enrollJd( afiCredentials );
	}

	public static Promise<DmiStatus, DmiException, Void> enrollConfirm( final byte[] afiEnrollmentToken )
	{
		return Dmi_jdeferred.enrollConfirmJd( afiEnrollmentToken );
	}

	public static Promise<DmiDisenrollmentToken, DmiException, Void> disenroll()
	{
		return Dmi_jdeferred.disenrollJd();
	}

	/**
	 * Paired-device settings exist only in the Promise form; there is no continuation overload.
	 */
	public static Promise<DmiStatus, DmiException, Void> setPairedDevice( DevicePairing afiPairedDevice )
	{
		return Dmi_jdeferred.setPairedDevice( afiPairedDevice );
	}

	public static Promise<DevicePairing, DmiException, Void> getPairedDevice()
	{
		return Dmi_jdeferred.getPairedDevice();
	}

	/**
	 * Continuation form: the returned int comes straight from Dmi.afiLogin, while the status
	 * reaches the continuation.
	 */
	public static int login( byte[] challenge, Dmi.BasicContinuation continuation )
	{
		return Dmi.getInstance().afiLogin( challenge, continuation );
	}

	/**
	 * The enrollment result arrives as raw bytes through a BasicArrayContinuation, where the
	 * Promise form yields a DmiEnrollmentToken instead.
	 */
	public static int enroll( final byte[] afiCredentials, Dmi.BasicArrayContinuation continuation )
	{
		return Dmi.getInstance().enroll( afiCredentials, continuation );
	}

	public static int enrollConfirm( byte[] enrollmentToken, Dmi.BasicContinuation continuation )
	{
		return Dmi.getInstance().enrollConfirm( enrollmentToken, continuation );
	}

	/**
	 * Like enroll, the result comes back as raw bytes through an array continuation.
	 */
	public static int disenroll( Dmi.BasicArrayContinuation continuation )
	{
		return Dmi.getInstance().disenroll( continuation );
	}
}
