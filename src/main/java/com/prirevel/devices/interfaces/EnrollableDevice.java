/*
 * Identifiable device that can also be enrolled, given an Android Context, a MAC string and a
 * continuation.
 */
package com.prirevel.devices.interfaces;

import android.content.Context;

import com.prirevel.devices.models.DanaDevice;

public interface EnrollableDevice extends IdentifiableDevice {

    void enrollDevice(Context context, String mac, DanaDevice.Continuation continuation);
}
