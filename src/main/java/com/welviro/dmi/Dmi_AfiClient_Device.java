package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiDeviceInformation;
import com.welviro.dmi.models.DmiStatus;

import org.jdeferred.Promise;

/**
 * Functions to handle the device
 */
public class Dmi_AfiClient_Device extends Dmi_AfiClient
{
	/**
	 * Disconnects the current device (if any).
	 */
	public static Promise<DmiStatus, DmiException, Void> disconnect()
	{
		return Dmi_jdeferred.disconnectJD();
	}

	/**
	 * Identify a device.
	 */
	public static Promise<DmiStatus, DmiException, Void> identify()
	{
		return Dmi_jdeferred.identifyJd();
	}

	/**
	 * The device will switch in to DFU mode.
	 */
	public static Promise<DmiStatus, DmiException, Void> enableDfuMode()
	{
		return Dmi_jdeferred.enableDfuModeJd();
	}

	/**
	 * The device will initiate switching the network state to the given new state.
	 */
	public static Promise<DmiStatus, DmiException, Void> extensionModuleInitiateSetNetworkState( final int newState )
	{
		return Dmi_jdeferred.extensionModuleInitiateSetNetworkStateJd( newState );
	}

	/**
	 * Get general information about the device.
	 */
	public static Promise<DmiDeviceInformation, DmiException, Void> getDeviceInformation()
	{
		return Dmi_jdeferred.deviceGetInformationJd();
	}

	/**
	 * Continuation versions return the int result of the request and report the outcome through
	 * the continuation.
	 */
	public static int identify( Dmi.BasicContinuation continuation )
	{
		return Dmi.getInstance().identify( continuation );
	}

	/**
	 * Switches the device into DFU mode and reports the status through the continuation.
	 */
	public static int enableDfuModeWithContinuation( Dmi.BasicContinuation continuation )
	{
		return Dmi.getInstance().enableDfuMode( continuation );
	}

	/**
	 * The new state is passed on unchanged to the extension module request.
	 */
	public static int extensionModuleInitiateSetNetworkState( final int newState, final Dmi.BasicContinuation continuation )
	{
		return Dmi.getInstance().extensionModuleInitiateSetNetworkState( newState, continuation );
	}

	/**
	 * The continuation receives the parsed device information.
	 */
	public static int getDeviceInformation( Dmi.BasicDeviceInformationContinuation continuation )
	{
		return Dmi.getInstance().deviceGetInformation( continuation );
	}
}
