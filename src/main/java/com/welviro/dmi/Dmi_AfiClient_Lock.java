package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiLockGetMechanismSettings;
import com.welviro.dmi.models.DmiStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.Promise;

/**
 * General functions to operate the lock mechanism, e.g., to lock and unlock the lock.
 */

public class Dmi_AfiClient_Lock extends Dmi_AfiClient
{
	/* values for use with functions below */
	private static int AFI_LOCK_MECHANISM_CALIBRATION_POINT_UNLOCKED = 0;
	/**
	 * Values sent to the device to choose which calibration point is stored.
	 */
	private static int AFI_LOCK_MECHANISM_CALIBRATION_POINT_LOCKED = 1;

	/**
	 * Stores the current position of the mechanism as the locked position.
	 */
	public static Promise<DmiStatus, DmiException, Void> setCalibrationPoint_LockedPosition()
	{
		return Dmi_jdeferred.setCalibrationPointJd( AFI_LOCK_MECHANISM_CALIBRATION_POINT_LOCKED );
	}

	public static Promise<DmiStatus, DmiException, Void> setCalibrationPoint_UnlockedPosition()
	{
		return Dmi_jdeferred.setCalibrationPointJd( AFI_LOCK_MECHANISM_CALIBRATION_POINT_UNLOCKED );
	}

	/**
	 * Initiate auto-calibration of this lock.
	 */
	public static Promise<DmiStatus, DmiException, Void> autoCalibrate()
	{
		return Dmi_jdeferred.initiateAutoCalibrationJd();
	}

	public static Promise<DmiStatus, DmiException, Void> unlock()
	{
		return Dmi_jdeferred.unLockJd();
	}

	public static Promise<DmiStatus, DmiException, Void> lock()
	{
		return Dmi_jdeferred.lockJd();
	}

	/**
	 * Read lock mechanism settings from the lock.
	 *
	 * @param settings List of settings to get
	 */
	public static Promise<DmiLockGetMechanismSettings, DmiException, Void> getSettings( Set<AFI_LOCK_MECHANISM_SETTING> settings )
	{
		return Dmi_jdeferred.getLockSettingsJd( settings );
	}

	/**
	 * Write one or more settings to the lock.
	 *
	 * @param lockMechanismSettings lock mechanism settings that will be set to the lock
	 */
	public static Promise<DmiStatus, DmiException, Void> setSettings( Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> lockMechanismSettings )
	{
		Promise<DmiStatus, DmiException, Void> promise = Dmi_jdeferred.setLockSettingsjd( lockMechanismSettings );
		return promise;
	}

	public static int setCalibrationPoint_LockedPosition( Dmi.BasicContinuation continuation )
	{
		return Dmi.getInstance().setCalibrationPoint( AFI_LOCK_MECHANISM_CALIBRATION_POINT_LOCKED, continuation );
	}

	public static int setCalibrationPoint_UnlockedPosition( Dmi.BasicContinuation continuation )
	{
		return Dmi.getInstance().setCalibrationPoint( AFI_LOCK_MECHANISM_CALIBRATION_POINT_UNLOCKED, continuation );
	}

	public static int autoCalibrate( Dmi.BasicContinuation continuation )
	{
		return Dmi.getInstance().initiateAutoCalibration( continuation );
	}

	public static int unlock( Dmi.BasicContinuation continuation )
	{
		return Dmi.getInstance().unLock( continuation );
	}

	public static int lock( Dmi.BasicContinuation continuation )
	{
		return Dmi.getInstance().lock( continuation );
	}

	/**
	 * Modifies the caller's set by removing none, so the set must be mutable.
	 */
	public static int getSettings( Set<AFI_LOCK_MECHANISM_SETTING> settings, Dmi.BasicSettingsEnumMapContinuation continuation )
	{
		DanaUtils.d( "settings to get: ", settings );

		/* remove the invalid setting */
		settings.remove( AFI_LOCK_MECHANISM_SETTING.none );

		/* store for later activation */
		enumMapContinuation = continuation;
		final Dmi.BasicSettingsEnumMapContinuation callerContinuation = continuation;
		// The continuation is captured per call, so a second call made before the first
		// reply arrives does not replace the first caller's continuation.
		arrayContinuation = new Dmi.BasicArrayContinuation()
		{
			@Override
			public void run( int status, byte[] settings )
			{
				// Assumes the reply array is never null; a null reply would throw here.
				DanaUtils.d( "getSettings bytes returned: length: ", settings.length, ", [ ", DanaUtils.byteArrayToHexString( settings ), " ]" );

				Map<AFI_LOCK_MECHANISM_SETTING, Integer> enumMap = new HashMap<>();

				// An empty reply gives an empty map, which still goes to the continuation with its
				// status.
				if( settings.length > 0 )
				{
					TLV tlv = new TLV( settings );
					for( TLV s : tlv )
					{
						// Tag 0 is skipped; unknown positive tags map to none, and a later equal
						// key overwrites an earlier one.
						if( s.tag > 0 )
						{
							enumMap.put( AFI_LOCK_MECHANISM_SETTING.fromInt( s.tag ), s.valueAsNumber() );
						}
					}
				}

				callerContinuation.run( status, enumMap );
			}
		};

		return Dmi.getInstance().getLockSettings( settings, arrayContinuation );
	}

	static Dmi.BasicSettingsEnumMapContinuation enumMapContinuation;
	static Dmi.BasicArrayContinuation arrayContinuation;

	public static int setSettings( Map<AFI_LOCK_MECHANISM_SETTING, Integer> settings, Dmi.BasicContinuation continuation )
	{
		DanaUtils.d( "setSettings, settings: ", settings );
		return Dmi.getInstance().setLockSettings( settings, continuation );
	}

	/**
	 * The declaration order matches the wire tags, from SPEED as 1 to BLOCKED_TO_BLOCKED as 5,
	 * with none left out of them.
	 */
	public enum AFI_LOCK_MECHANISM_SETTING
	{
		/** Invalid setting */ none,
		SPEED,
		AUTO_LATCH,
		BRAKE_AND_GO_BACK,
		TWIST_ASSIST,
		BLOCKED_TO_BLOCKED;

		/** List of all settings except none */
		public static List<AFI_LOCK_MECHANISM_SETTING> allSettings()
		{
			List<AFI_LOCK_MECHANISM_SETTING> list = new ArrayList<>();
			list.add( SPEED );
			list.add( AUTO_LATCH );
			list.add( BRAKE_AND_GO_BACK );
			list.add( TWIST_ASSIST );
			list.add( BLOCKED_TO_BLOCKED );
			return list;
		}

		/** convenience mapping from integer tag to AFI_LOCK_MECHANISM_SETTING, none if unknown */
		public static AFI_LOCK_MECHANISM_SETTING fromInt( int value )
		{
			// Must stay in step with the tags the device sends; an unknown value gives none
			// instead of throwing.
			switch( value )
			{
				case 1:
					return SPEED;
				case 2:
					return AUTO_LATCH;
				case 3:
					return BRAKE_AND_GO_BACK;
				case 4:
					return TWIST_ASSIST;
				case 5:
					return BLOCKED_TO_BLOCKED;
			}
			return none;
		}
	}
}
