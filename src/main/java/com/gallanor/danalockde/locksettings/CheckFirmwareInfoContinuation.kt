/*
 * Handles the device info result for the lock with the given serial and passes the firmware
 * version to the pairing activity. Every result first disconnects BLE through the activity's
 * service. On failure, it hides loading and toasts the status. On success with a version, it
 * caches it and calls checklatestFW. A success with no version does nothing further. Loading
 * indicator, toast and the checklatestFW call all run inside runOnUiThread.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DMIDevice
import com.prirevel.devices.models.DanaDevice
import com.gallanor.danalockde.MainActivity

class CheckFirmwareInfoContinuation internal constructor (private val activity: LockSettingsDanapadPairingActivity, private val serial: String) : DMIDevice.DeviceInfoContinuation() {

    override fun run(status: DanaDevice.Status, product: DLDevice.DeviceModel?, hardwareVersion: String?, firmwareVersion: String?, firmwareId: String?) {
        activity.mService?.bleDisconnect()
        if (status != DanaDevice.Status.OKAY) {
            System.out.println("NEWFWDEBUG failed to get DMIDevice.getDeviceInfo")
            activity.runOnUiThread {
                activity.hideloading()
                Toast.makeText(activity.applicationContext, "failed to load lockinfo, $status", Toast.LENGTH_SHORT).show()
            }
        } else {
            System.out.println("NEWFWDEBUG got DMIDevice.getLockSettings")
            if (firmwareVersion != null) {
                // The cache key is upper-cased, so "ab12" and "AB12" share one entry.
                MainActivity.mAllDevices_FirmwareVersion[serial.toUpperCase()] = firmwareVersion
                activity.runOnUiThread {
                    activity.hideloading()
                    activity.checklatestFW(firmwareVersion, serial)
                }
            }
        }
    }

}
