package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiStatus;

import org.jdeferred.Promise;

/**
 * Static entry points for the connection, shared by the Authority, Bridge, Device and Lock
 * clients.
 */
public class Dmi_AfiClient
{


	private static Dmi.BasicContinuation mContinuation;
	private static boolean mConnected;

	public static Promise<DmiStatus, DmiException, Void> connect( Dmi_SerialNumber danaSerialNumber )
	{
		return Dmi_jdeferred.connectJD( danaSerialNumber );
	}

	public static Promise<DmiStatus, DmiException, Void> disconnect()
	{
		return Dmi_jdeferred.disconnectJD();
	}

	/**
	 * A second connect while connected calls the continuation at once with status 0 and does not
	 * reach the device.
	 */
	public static int connect( Dmi_SerialNumber serialNumber, Dmi.BasicContinuation continuation )
	{
		if( !mConnected )
		{
			// Only one continuation is kept, so a connect started before the previous callback
			// arrives replaces it.
			mContinuation = continuation;
			DanaUtils.d( "not Connected, connecting... " );
			return Dmi.getInstance().connect( serialNumber, new Dmi.BasicContinuation()
			{
				@Override
				public void run( int status )
				{
					DanaUtils.d( "run... dmi connect callback, status: " + status );
					// Only status 0 marks the client as connected.
					mConnected = ( status == 0 );
					mContinuation.run( status );
				}
			} );
		}
		else
		{
			DanaUtils.d( "Already Connected, !connecting... " );
			continuation.run( 0 );
			return 0;
		}
	}

	/**
	 * Disconnects the current device (if any).
	 *
	 * @param continuation called with the result of the disconnect, only if a connection is active
	 *
	 * @return 0 if no connection is active, otherwise the result of the disconnect request
	 */
	public static int disconnect( Dmi.BasicContinuation continuation )
	{
		// The flag is cleared before the request, so a failed disconnect still leaves the client
		// marked as disconnected.
		if( mConnected )
		{
			mConnected = false;
			return Dmi.getInstance().disconnect( continuation );
		}
		else
		{
			// When not connected the continuation is never called.
			return 0;
		}
	}

	/**
	 * Returns the last set error.
	 */
	public static int lastAfiError()
	{
		return Dmi.getInstance().getLastAfiError();
	}


	/* Callback functions for the lock mechanism event notifications. */
	public interface Event_LockMechanismCallbacks
	{
		void onLockMechanismAutoCalibrationStarted( int status );

		void onLockMechanismAutoCalibrationEnded( int status );

		void onLockMechanismOperationStarted( int desiredPosition, int targetPosition );

		void onLockMechanismOperationEnded( int targetPosition, int status );

		void onLockMechanismBlocked();

		void onLockMechanismStateUpdated( int position, int batteryLevel );
	}
}
